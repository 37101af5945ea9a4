/*
 * Keeps each player's creative-mode summoning preferences in memory, keyed by player UUID and
 * created on first access. The setters work for any player, but isSummonFriendly,
 * canControlAllUnits and hasCustomScrollSummonOwner return false unless the player is a
 * server-side player in creative mode. The summon-friendly flag and the scroll config's owner are
 * kept in step: one setter derives the flag from the owner, and the other sets the owner from the
 * flag. Entries stay until remove is called.
 */
package minelio.hundred_years_war.main.utils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class CreativeModeSettings {
    /**
     * A concurrent map, so lookups and computeIfAbsent calls from different threads stay
     * consistent.
     */
    private static final Map<UUID, Settings> SETTINGS = new ConcurrentHashMap<>();

    private CreativeModeSettings() {
    }

    public static final class Settings {
        /**
         * Both flags start on for a new player.
         */
        private boolean summonFriendly = true;
        private boolean controlAllUnits = true;
        private ScrollSummonConfig scrollSummonConfig;

        public boolean isSummonFriendly() {
            return summonFriendly;
        }

        public void setSummonFriendly(boolean summonFriendly) {
            this.summonFriendly = summonFriendly;
        }

        public boolean isControlAllUnits() {
            return controlAllUnits;
        }

        public void setControlAllUnits(boolean controlAllUnits) {
            this.controlAllUnits = controlAllUnits;
        }

        /**
         * Builds the player's default config lazily on the first read.
         */
        public ScrollSummonConfig getScrollSummonConfig(UUID playerUUID) {
            if (scrollSummonConfig == null) {
                scrollSummonConfig = ScrollSummonConfig.defaultFor(playerUUID);
            }
            return scrollSummonConfig;
        }

        public void setScrollSummonConfig(ScrollSummonConfig scrollSummonConfig, UUID playerUUID) {
            // Keeps a copy so later changes to the caller's object do not leak in; null resets the
            // config to the player's default.
            this.scrollSummonConfig = scrollSummonConfig == null
                    ? ScrollSummonConfig.defaultFor(playerUUID)
                    : scrollSummonConfig.copy();
            UUID ownerUUID = this.scrollSummonConfig.getOwnerUUID();
            // Friendly means the owner is the player; a hostile, custom or null owner turns the
            // flag off.
            this.summonFriendly = ownerUUID != null && ownerUUID.equals(playerUUID);
        }
    }

    private static Settings getSettings(UUID playerId) {
        return SETTINGS.computeIfAbsent(playerId, id -> new Settings());
    }

    public static Settings getSettings(Player player) {
        return getSettings(player.getUUID());
    }

    public static void setSummonFriendly(Player player, boolean friendly) {
        Settings settings = getSettings(player);
        settings.setSummonFriendly(friendly);
        // Friendly makes the player the owner, otherwise the hostile subject becomes owner; either
        // way any custom owner is overwritten.
        settings.getScrollSummonConfig(player.getUUID()).setOwnerUUID(friendly
                ? player.getUUID()
                : SpecialRelationSubjects.HOSTILE);
    }

    public static void setControlAllUnits(Player player, boolean allow) {
        getSettings(player).setControlAllUnits(allow);
    }

    public static boolean isSummonFriendly(Player player) {
        if (player instanceof ServerPlayer && player.isCreative()) {
            return getSettings(player).isSummonFriendly();
        }
        return false;
    }

    public static ScrollSummonConfig getScrollSummonConfig(Player player) {
        return getSettings(player).getScrollSummonConfig(player.getUUID());
    }

    public static void setScrollSummonConfig(Player player, ScrollSummonConfig config) {
        getSettings(player).setScrollSummonConfig(config, player.getUUID());
    }

    /**
     * Custom means the owner is set and is neither the player nor the hostile subject.
     */
    public static boolean hasCustomScrollSummonOwner(Player player) {
        if (!(player instanceof ServerPlayer) || !player.isCreative()) {
            return false;
        }
        var ownerUUID = getScrollSummonConfig(player).getOwnerUUID();
        return ownerUUID != null
                && !SpecialRelationSubjects.isHostile(ownerUUID)
                && !ownerUUID.equals(player.getUUID());
    }

    public static boolean canControlAllUnits(Player player) {
        if (player instanceof ServerPlayer && player.isCreative()) {
            return getSettings(player).isControlAllUnits();
        }
        return false;
    }

    public static void remove(Player player) {
        SETTINGS.remove(player.getUUID());
    }

    public static void sendSummonFeedback(Player player) {
        if (!(player instanceof ServerPlayer) || !player.isCreative()) {
            return;
        }

        boolean custom = hasCustomScrollSummonOwner(player);
        boolean friendly = isSummonFriendly(player);
        // Label and colour follow the same priority: no owner is gray, custom is yellow, friendly
        // is green, and anything else is hostile red. For example, an owner equal to the player
        // gives the friendly key in green.
        var alignment = Component.translatable(getScrollSummonConfig(player).getOwnerUUID() == null
                        ? "gui.hundred_years_war.scroll_summon_config.owner_none"
                        : custom ? "hud.hundred_years_war.creative_summon_relation.custom"
                        : friendly ? "hud.hundred_years_war.creative_summon_relation.friendly"
                        : "hud.hundred_years_war.creative_summon_relation.hostile")
                .withStyle(getScrollSummonConfig(player).getOwnerUUID() == null ? ChatFormatting.GRAY
                        : custom ? ChatFormatting.YELLOW
                        : friendly ? ChatFormatting.GREEN : ChatFormatting.RED);
        Component message = Component.translatable("message.hundred_years_war.creative_summon_state", alignment);
        // Passing true shows the message on the action bar instead of in chat.
        player.displayClientMessage(message, true);
    }
}
