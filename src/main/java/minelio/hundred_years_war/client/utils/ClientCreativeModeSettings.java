/*
 * Holds the client's creative-mode summoning settings in static fields: whether summons are
 * friendly, whether all units can be controlled, and the scroll summon config. The friendly flag
 * and the config's owner are kept in step. Setting the flag rewrites the owner to the local player
 * or to the hostile subject, and setting a config derives the flag from its owner. Server sync
 * through applySync overwrites the flags directly, without that derivation.
 */
package minelio.hundred_years_war.client.utils;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.main.item.BaseScrollItem;
import minelio.hundred_years_war.main.item.ConquerorsStaffItem;
import minelio.hundred_years_war.main.utils.ScrollSummonConfig;
import minelio.hundred_years_war.main.utils.SpecialRelationSubjects;

public final class ClientCreativeModeSettings {

    /**
     * Both flags start true until a sync or a setter changes them.
     */
    private static boolean summonFriendly = true;
    private static boolean controlAllUnits = true;
    private static ScrollSummonConfig scrollSummonConfig;

    private ClientCreativeModeSettings() {
    }

    public static boolean isSummonFriendly() {
        return summonFriendly;
    }

    public static void setSummonFriendly(boolean value) {
        summonFriendly = value;
        // With no local player, choosing friendly stores a null owner.
        getScrollSummonConfig().setOwnerUUID(value ? getLocalPlayerUUID() : SpecialRelationSubjects.HOSTILE);
    }

    public static boolean canControlAllUnits() {
        return controlAllUnits;
    }

    public static void setControlAllUnits(boolean value) {
        controlAllUnits = value;
    }

    public static void applySync(boolean summonFriendlyValue, boolean controlAllValue) {
        summonFriendly = summonFriendlyValue;
        controlAllUnits = controlAllValue;
    }

    public static void applySync(boolean summonFriendlyValue, boolean controlAllValue, ScrollSummonConfig config) {
        summonFriendly = summonFriendlyValue;
        controlAllUnits = controlAllValue;
        // A null config is stored as null and is rebuilt lazily on the next getScrollSummonConfig
        // call.
        scrollSummonConfig = config == null ? null : config.copy();
    }

    /**
     * Lazily creates a default config for the local player. If no player exists yet, the default
     * gets a null UUID and is kept for later calls.
     */
    public static ScrollSummonConfig getScrollSummonConfig() {
        if (scrollSummonConfig == null) {
            scrollSummonConfig = ScrollSummonConfig.defaultFor(getLocalPlayerUUID());
        }
        return scrollSummonConfig;
    }

    public static void setScrollSummonConfig(ScrollSummonConfig config) {
        scrollSummonConfig = config == null ? ScrollSummonConfig.defaultFor(getLocalPlayerUUID()) : config.copy();
        UUID ownerUUID = scrollSummonConfig.getOwnerUUID();
        UUID playerUUID = getLocalPlayerUUID();
        // The flag becomes true only when the owner equals the local player's UUID. A null owner
        // or an absent player makes it false.
        summonFriendly = ownerUUID != null && ownerUUID.equals(playerUUID);
    }

    /**
     * True only when summons go to a third party, meaning the owner is set, is not the hostile
     * subject and is not the local player. With no local player it returns false.
     */
    public static boolean hasCustomScrollSummonOwner() {
        UUID ownerUUID = getScrollSummonConfig().getOwnerUUID();
        UUID playerUUID = getLocalPlayerUUID();
        return ownerUUID != null
                && !SpecialRelationSubjects.isHostile(ownerUUID)
                && playerUUID != null
                && !ownerUUID.equals(playerUUID);
    }

    /**
     * Only a player in creative mode holding a BaseScrollItem or ConquerorsStaffItem in either
     * hand sees the indicator.
     */
    public static boolean shouldShowSummonIndicator() {
        var mc = Minecraft.getInstance();
        if (mc.player != null && mc.player.isCreative()) {
            var main = mc.player.getMainHandItem();
            var off = mc.player.getOffhandItem();
            return isSummonItem(main) || isSummonItem(off);
        }
        return false;
    }

    private static boolean isSummonItem(ItemStack stack) {
        if (stack.isEmpty()) return false;
        return stack.getItem() instanceof BaseScrollItem ||
                stack.getItem() instanceof ConquerorsStaffItem;
    }

    private static UUID getLocalPlayerUUID() {
        var mc = Minecraft.getInstance();
        return mc.player == null ? null : mc.player.getUUID();
    }
}
