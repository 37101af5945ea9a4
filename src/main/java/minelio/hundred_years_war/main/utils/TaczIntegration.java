/*
 * The mod's side of the optional TaCZ gun mod, which HYW gun units (BaseTaczCombatEntity) fire
 * through. Whether TaCZ is present is asked once through ModList. Without it no item is a gun, no
 * gun stack can be made, the gun-unit hooks do nothing and an attack is reported as not handled,
 * so those units fall back to their base behaviour and the scroll tooltip shows no gun lines. With
 * TaCZ loaded, only what vanilla data reveals is used: a TaCZ item that carries a gun id is a gun.
 * Shooting itself needs TaCZ's shooter API, which this build does not reach, so attacks stay
 * unhandled then too.
 */
package minelio.hundred_years_war.main.utils;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

import minelio.hundred_years_war.main.entity.entities.BaseTaczCombatEntity;

public final class TaczIntegration {
    private static final String MOD_ID = "tacz";
    private static final boolean LOADED = ModList.get().isLoaded(MOD_ID);
    /** Reach of a held gun in blocks, used for target and approach ranges. */
    private static final float GUN_ATTACK_REACH = 32.0F;

    private TaczIntegration() {
    }

    /**
     * handled false leaves the unit's burst state untouched; otherwise cooldownTicks is the wait
     * before the next try and shotFired whether a round left the barrel.
     */
    public record AttackResult(boolean handled, int cooldownTicks, boolean shotFired) {
        public static final AttackResult NOT_HANDLED = new AttackResult(false, 0, false);
    }

    public static boolean isModLoaded() {
        return LOADED;
    }

    public static boolean isGunItem(ItemStack stack) {
        if (!LOADED || stack == null || stack.isEmpty()
                || !MOD_ID.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace())) {
            return false;
        }
        CompoundTag tag = ItemStackNbtCompat.getTag(stack);
        return tag != null && tag.contains("GunId");
    }

    public static float getAttackReach(ItemStack stack) {
        return GUN_ATTACK_REACH;
    }

    /** Blank for anything that is not a gun, so swapping between non-guns changes nothing. */
    public static String getGunTrackingKey(ItemStack stack) {
        if (!isGunItem(stack)) {
            return "";
        }
        return BuiltInRegistries.ITEM.getKey(stack.getItem()) + "#" + ItemStackNbtCompat.getTag(stack).getString("GunId");
    }

    public static void prepareNpcGunStack(ItemStack stack) {
    }

    public static void setNpcAiming(BaseTaczCombatEntity shooter, boolean aiming) {
    }

    /** The unit's own spread; the shotgun multiplier would apply to shotgun ammunition. */
    public static float resolveNpcSpreadMultiplier(ItemStack stack, float unitSpreadMultiplier, float shotgunSpreadMultiplier) {
        return unitSpreadMultiplier;
    }

    public static AttackResult performNpcGunAttack(BaseTaczCombatEntity shooter, LivingEntity target,
                                                   float spreadMultiplier, boolean needsGunSetup) {
        return AttackResult.NOT_HANDLED;
    }

    /** HYW gun units carry no reserve ammunition, so TaCZ must not look for it on them. */
    public static boolean shouldBypassReserveAmmoChecks(LivingEntity shooter) {
        return shooter instanceof BaseTaczCombatEntity;
    }

    public static ItemStack createGunItemStack(String gunId, int ammoCount, boolean ammoInBarrel) {
        return ItemStack.EMPTY;
    }

    public static List<Component> buildRecalledScrollGunTooltipLines(CompoundTag entityData) {
        return List.of();
    }
}
