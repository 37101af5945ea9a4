/*
 * The optional whitelist that limits who may use HYW RTS freecam. The flag and the names live in
 * ServerModConfig (enableRtsFreecamWhitelist, rtsFreecamWhitelist) and every change is written
 * back with ServerModConfig.save(). Names are compared without regard to case and stored trimmed,
 * keeping the first spelling. While the whitelist is off everyone may use freecam.
 */
package minelio.hundred_years_war.main.config;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.utils.HywLogger;

public final class RtsFreecamServerConfig {
    private static final Object LOCK = new Object();

    private RtsFreecamServerConfig() {
    }

    /**
     * ServerModConfig.load() has already read the two keys; this only drops blank and duplicate
     * names that a direct field assignment could have left, and logs the state.
     */
    public static void load() {
        synchronized (LOCK) {
            List<String> normalized = new ArrayList<>();
            for (String name : ServerModConfig.INSTANCE.rtsFreecamWhitelist) {
                String trimmed = name == null ? "" : name.trim();
                if (!trimmed.isEmpty() && indexOf(normalized, trimmed) < 0) {
                    normalized.add(trimmed);
                }
            }
            ServerModConfig.INSTANCE.rtsFreecamWhitelist = normalized;
            HywLogger.LOGGER.info("RTS freecam whitelist {} with {} entries",
                    ServerModConfig.INSTANCE.enableRtsFreecamWhitelist ? "enabled" : "disabled", normalized.size());
        }
    }

    public static boolean isWhitelistEnabled() {
        return ServerModConfig.INSTANCE.enableRtsFreecamWhitelist;
    }

    public static List<String> getWhitelistSnapshot() {
        synchronized (LOCK) {
            return List.copyOf(ServerModConfig.INSTANCE.rtsFreecamWhitelist);
        }
    }

    /** Returns whether the flag changed; the file is written only then. */
    public static boolean setWhitelistEnabled(boolean enabled) {
        synchronized (LOCK) {
            if (ServerModConfig.INSTANCE.enableRtsFreecamWhitelist == enabled) {
                return false;
            }
            ServerModConfig.INSTANCE.enableRtsFreecamWhitelist = enabled;
            ServerModConfig.save();
            return true;
        }
    }

    /** False for a blank name or one already listed in any case. */
    public static boolean addPlayerName(String name) {
        String trimmed = name == null ? "" : name.trim();
        if (trimmed.isEmpty()) {
            return false;
        }
        synchronized (LOCK) {
            List<String> names = new ArrayList<>(ServerModConfig.INSTANCE.rtsFreecamWhitelist);
            if (indexOf(names, trimmed) >= 0) {
                return false;
            }
            names.add(trimmed);
            ServerModConfig.INSTANCE.rtsFreecamWhitelist = names;
            ServerModConfig.save();
            return true;
        }
    }

    public static boolean removePlayerName(String name) {
        String trimmed = name == null ? "" : name.trim();
        synchronized (LOCK) {
            List<String> names = new ArrayList<>(ServerModConfig.INSTANCE.rtsFreecamWhitelist);
            int index = indexOf(names, trimmed);
            if (trimmed.isEmpty() || index < 0) {
                return false;
            }
            names.remove(index);
            ServerModConfig.INSTANCE.rtsFreecamWhitelist = names;
            ServerModConfig.save();
            return true;
        }
    }

    /** Returns whether there was anything to clear. */
    public static boolean clearWhitelist() {
        synchronized (LOCK) {
            if (ServerModConfig.INSTANCE.rtsFreecamWhitelist.isEmpty()) {
                return false;
            }
            ServerModConfig.INSTANCE.rtsFreecamWhitelist = new ArrayList<>();
            ServerModConfig.save();
            return true;
        }
    }

    /** True while the whitelist is off, otherwise only for a listed player name. */
    public static boolean canUse(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        if (!isWhitelistEnabled()) {
            return true;
        }
        synchronized (LOCK) {
            return indexOf(ServerModConfig.INSTANCE.rtsFreecamWhitelist, player.getGameProfile().getName()) >= 0;
        }
    }

    private static int indexOf(List<String> names, String name) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }
}
