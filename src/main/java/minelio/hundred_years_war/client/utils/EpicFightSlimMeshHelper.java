/*
 * Lets mesh lookup during rendering pick the slim-arm mesh for combat entities whose skin asks for
 * it. Render code pushes each entity before drawing and pops it after, on a per-thread stack.
 * getSlimMeshAccessor reads the top entry, consults the skin catalog and resolver, and returns the
 * ALEX field of the reflectively found mesh class, or null to keep the default mesh. Push and pop
 * must stay balanced on each thread.
 */
package minelio.hundred_years_war.client.utils;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.skin.EntitySkinCatalog;

public final class EpicFightSlimMeshHelper {
    private static final String EPIC_FIGHT_MESHES_CLASS = "yesman.epicfight.api.client.model.Meshes";
    /**
     * Pushed for entities that are not combat entities, so a nested render of such an entity hides
     * the outer combat entity instead of inheriting its slim setting.
     */
    private static final Object NO_HYW_ENTITY = new Object();
    private static final ThreadLocal<Deque<Object>> RENDERING_ENTITIES = new ThreadLocal<>();

    private static Object alexMeshAccessor;
    private static boolean alexMeshAccessorResolved;

    private EpicFightSlimMeshHelper() {
    }

    /**
     * Returns its argument unchanged, so the call can be used inline wherever the entity is passed
     * on.
     */
    public static LivingEntity pushRenderingEntity(LivingEntity entity) {
        Deque<Object> stack = RENDERING_ENTITIES.get();
        if (stack == null) {
            stack = new ArrayDeque<>();
            RENDERING_ENTITIES.set(stack);
        }
        stack.push(entity instanceof BaseCombatEntity combatEntity ? combatEntity : NO_HYW_ENTITY);
        return entity;
    }

    /**
     * Removes the thread-local once the stack empties; an unbalanced pop with nothing pushed just
     * clears it.
     */
    public static void popRenderingEntity() {
        Deque<Object> stack = RENDERING_ENTITIES.get();
        if (stack == null || stack.isEmpty()) {
            RENDERING_ENTITIES.remove();
            return;
        }
        stack.pop();
        if (stack.isEmpty()) {
            RENDERING_ENTITIES.remove();
        }
    }

    public static Object getSlimMeshAccessor() {
        BaseCombatEntity entity = getRenderingEntity();
        // Entities the catalog marks as not supporting the slim model always keep the default
        // mesh, whatever their skin says.
        if (entity == null || !EntitySkinCatalog.supportsSlimModel(entity)) {
            return null;
        }

        boolean useSlimModel = EntitySkinResolver.resolveSlimModel(
                entity,
                () -> EntitySkinCatalog.defaultUsesSlimModel(entity)
        );
        return useSlimModel ? getAlexMeshAccessor() : null;
    }

    private static BaseCombatEntity getRenderingEntity() {
        Deque<Object> stack = RENDERING_ENTITIES.get();
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        Object entity = stack.peek();
        return entity instanceof BaseCombatEntity combatEntity ? combatEntity : null;
    }

    private static Object getAlexMeshAccessor() {
        // Resolved only once: a missing class or field, or a linkage failure, caches null, and
        // later calls return null without retrying. The class is loaded without initialisation,
        // but reading its static field initialises it.
        if (!alexMeshAccessorResolved) {
            try {
                Class<?> meshesClass = Class.forName(
                        EPIC_FIGHT_MESHES_CLASS,
                        false,
                        EpicFightSlimMeshHelper.class.getClassLoader()
                );
                Field field = meshesClass.getField("ALEX");
                alexMeshAccessor = field.get(null);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                alexMeshAccessor = null;
            }
            alexMeshAccessorResolved = true;
        }
        return alexMeshAccessor;
    }
}
