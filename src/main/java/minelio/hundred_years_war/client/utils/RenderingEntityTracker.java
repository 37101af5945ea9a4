/*
 * Remembers which entity the render dispatcher is drawing right now, so models, layers and mixins
 * deep inside the draw can ask for it, and whether the current draw is a GUI preview (an entity
 * shown in a screen) rather than the world. Preview draws skip per-entity animation state, LOD and
 * cached meshes. Both values are per thread, since only the render thread draws entities.
 */
package minelio.hundred_years_war.client.utils;

public final class RenderingEntityTracker {
    private static final ThreadLocal<Object> CURRENT_ENTITY = new ThreadLocal<>();
    /**
     * Nesting depth of runWithPreviewRendering calls, so a nested preview keeps the flag on until
     * the outermost one returns.
     */
    private static final ThreadLocal<int[]> PREVIEW_DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    private RenderingEntityTracker() {
    }

    public static void setCurrentRenderingEntity(Object entity) {
        CURRENT_ENTITY.set(entity);
    }

    public static Object getCurrentRenderingEntity() {
        return CURRENT_ENTITY.get();
    }

    public static void clearCurrentRenderingEntity() {
        CURRENT_ENTITY.remove();
    }

    public static boolean isPreviewRendering() {
        return PREVIEW_DEPTH.get()[0] > 0;
    }

    /**
     * Runs the action with the preview flag on; the flag is restored even if the action throws.
     */
    public static void runWithPreviewRendering(Runnable action) {
        int[] depth = PREVIEW_DEPTH.get();
        depth[0]++;
        try {
            action.run();
        } finally {
            depth[0]--;
        }
    }

    /**
     * Render optimisations (held-item LOD) are switched off by the hyw.disableHeldItemLod system
     * property, in the same way hyw.disableEntityVbo switches off the cached entity meshes.
     */
    public static boolean isOptimizationSuppressed() {
        return Boolean.getBoolean("hyw.disableHeldItemLod");
    }
}
