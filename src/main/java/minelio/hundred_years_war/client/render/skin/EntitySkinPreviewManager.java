/*
 * Keeps per-entity preview skin overrides in a static map keyed by entity id, written by the
 * setters and read through getPreviewSkin. An override either names a skin id or, through
 * setDefaultPreviewSkin, forces the default texture; both carry slim-model and hide-armor flags.
 * Clearing removes the entry, and a read returns null when no override exists.
 */
package minelio.hundred_years_war.client.render.skin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stores temporary entity preview skins applied during screen rendering.
 */
public final class EntitySkinPreviewManager {
    /**
     * ConcurrentHashMap allows reads and writes from different threads without extra locking.
     */
    private static final Map<Integer, PreviewSkinState> PREVIEW_SKINS = new ConcurrentHashMap<>();

    private EntitySkinPreviewManager() {
    }

    /**
     * Sets a temporary preview skin for one inspected entity.
     *
     * @param entityId screen preview entity id
     * @param skinId preview skin id; null or empty clears the override
     * @param slimModel whether the preview model should use slim arms
     * @param hideArmor whether the preview model should hide body armor layers
     */
    public static void setPreviewSkin(int entityId, String skinId, boolean slimModel, boolean hideArmor) {
        if (skinId == null || skinId.isEmpty()) {
            PREVIEW_SKINS.remove(entityId);
            return;
        }
        PREVIEW_SKINS.put(entityId, new PreviewSkinState(false, skinId, slimModel, hideArmor));
    }

    /**
     * Forces one inspected entity to render through its default texture path.
     */
    public static void setDefaultPreviewSkin(int entityId, boolean slimModel, boolean hideArmor) {
        // Unlike an empty id passed to setPreviewSkin, which removes the entry, this empty id is
        // stored, with useDefaultTexture set to true.
        PREVIEW_SKINS.put(entityId, new PreviewSkinState(true, "", slimModel, hideArmor));
    }

    /**
     * Clears any temporary preview skin for one inspected entity.
     */
    public static void clearPreviewSkin(int entityId) {
        PREVIEW_SKINS.remove(entityId);
    }

    /**
     * Returns the active preview skin for one inspected entity.
     */
    public static PreviewSkinState getPreviewSkin(int entityId) {
        // Null means no override is set for this id.
        return PREVIEW_SKINS.get(entityId);
    }

    public record PreviewSkinState(boolean useDefaultTexture, String skinId, boolean slimModel, boolean hideArmor) {
    }
}
