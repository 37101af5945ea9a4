/*
 * Lets one structure preparation at a time work in each level: a natural generation, a structure
 * group or a locate search holds the level's slot while it prepares terrain and probes, and every
 * other operation waits until it is released. Acquiring again with the current owner succeeds, so
 * an owner may call tryAcquire every tick. Owners are compared with equals, which lets UUID
 * operation ids and search objects share the slot.
 */
package minelio.hundred_years_war.main.generation;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

/** One preparation slot per level. */
public final class StructurePreparationCoordinator {
    /** Weak keys, so an unloaded level does not keep its owner alive. */
    private static final Map<ServerLevel, Object> OWNERS = new WeakHashMap<>();

    private StructurePreparationCoordinator() {
    }

    public static synchronized boolean tryAcquire(ServerLevel level, Object operation) {
        if (level == null || operation == null) {
            return false;
        }
        Object owner = OWNERS.get(level);
        if (owner == null) {
            OWNERS.put(level, operation);
            return true;
        }
        return owner.equals(operation);
    }

    /** True when the slot is free or already held by this operation. */
    public static synchronized boolean isAvailable(ServerLevel level, Object operation) {
        if (level == null) {
            return false;
        }
        Object owner = OWNERS.get(level);
        return owner == null || owner.equals(operation);
    }

    /** Frees the level's slot only when this operation holds it. */
    public static synchronized void release(ServerLevel level, Object operation) {
        if (level != null && operation != null && Objects.equals(OWNERS.get(level), operation)) {
            OWNERS.remove(level);
        }
    }

    /** Frees whichever level's slot this operation holds. */
    public static synchronized void release(Object operation) {
        if (operation == null) {
            return;
        }
        Iterator<Map.Entry<ServerLevel, Object>> iterator = OWNERS.entrySet().iterator();
        while (iterator.hasNext()) {
            if (operation.equals(iterator.next().getValue())) {
                iterator.remove();
            }
        }
    }

    public static synchronized void clearAll() {
        OWNERS.clear();
    }
}
