/*
 * Keeps a per-server on/off flag for base combat AI, stored as membership in one shared set.
 */
package minelio.hundred_years_war.main.entity.utils;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

public final class BaseCombatAiControl {
    /**
     * Weak keys let a stopped server drop out of the set once nothing else references it. The
     * synchronized wrapper guards single add, remove and contains calls.
     */
    private static final Set<MinecraftServer> DISABLED_SERVERS =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private BaseCombatAiControl() {
    }

    public static boolean isDisabled(MinecraftServer server) {
        return server != null && DISABLED_SERVERS.contains(server);
    }

    public static void setDisabled(MinecraftServer server, boolean disabled) {
        if (disabled) {
            DISABLED_SERVERS.add(server);
        } else {
            DISABLED_SERVERS.remove(server);
        }
    }

    public static boolean toggle(MinecraftServer server) {
        // Locking the set's own mutex makes the contains-then-set pair atomic. The nested calls
        // inside setDisabled re-enter the same lock.
        synchronized (DISABLED_SERVERS) {
            boolean newState = !DISABLED_SERVERS.contains(server);
            setDisabled(server, newState);
            return newState;
        }
    }
}
