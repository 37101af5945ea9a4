/*
 * Light lancer rider with levels 1 to 3, which choose both its scroll item and its charge weapon:
 * a wooden pike at level 1 and an iron pike at 2 and 3. Older wooden or iron lance stacks are
 * migrated to the matching pike. Gear comes from a per-unit folder plus the configured file name,
 * and armour is hidden and locked.
 */
package minelio.hundred_years_war.main.entity.entities.eastasia;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.mounted.MountedLightLancerRiderEntity;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

/**
 * East-Asian light cavalry.
 * Level 1 carries a wooden pike; levels 2-3 carry iron pikes.
 */
public class ChineseLightCavalryEntity extends MountedLightLancerRiderEntity {

    public ChineseLightCavalryEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return MountedLightLancerRiderEntity.createMountedLightLancerRiderAttributes();
    }

    @Override
    public void setEquipmentLevel(int level) {
        // Clamps into 1..3: 5 becomes 3, 2 stays 2, and 0 or negatives become 1.
        super.setEquipmentLevel(level >= 3 ? 3 : (level >= 2 ? 2 : 1));
    }

    @Override
    public Item getScrollType() {
        // Level 1 and any out-of-range value share the default arm.
        return switch (getEquipmentLevel()) {
            case 2 -> HywItemRegistry.SCROLL_CHINESE_LIGHT_CAVALRY_2.get();
            case 3 -> HywItemRegistry.SCROLL_CHINESE_LIGHT_CAVALRY_3.get();
            default -> HywItemRegistry.SCROLL_CHINESE_LIGHT_CAVALRY_1.get();
        };
    }

    @Override
    protected String getEquipmentJsonPath() {
        return "hundred_years_war:hyw/npc/chinese_light_cavalry/"
                + ServerModConfig.getCurrentEquipmentFileName();
    }

    @Override
    protected ItemStack getDefaultChargeWeapon() {
        // The test is <= 1 rather than == 1, so any level below 2 gets the wooden pike.
        return new ItemStack(getEquipmentLevel() <= 1 ? HywItemRegistry.WOODEN_PIKE_CHARGE.get() : HywItemRegistry.IRON_PIKE_CHARGE.get());
    }

    @Override
    protected ItemStack migrateIntrinsicChargeWeapon(ItemStack weapon) {
        final Item replacement;
        // Only the two lance items are mapped; any other stack is returned as is, not copied.
        if (weapon.is(HywItemRegistry.WOODEN_LANCE.get())) {
            replacement = HywItemRegistry.WOODEN_PIKE_CHARGE.get();
        } else if (weapon.is(HywItemRegistry.IRON_LANCE.get())) {
            replacement = HywItemRegistry.IRON_PIKE_CHARGE.get();
        } else {
            return weapon;
        }
        // transmuteCopy gives a new stack of the replacement item that keeps the original's count
        // and components.
        return weapon.transmuteCopy(replacement);
    }

    @Override
    public int getSkinCounts() {
        return 3;
    }

    @Override
    protected boolean showIntrinsicArmorByDefault() {
        return false;
    }

    @Override
    protected boolean allowArmorReplacement() {
        return false;
    }

    @Override
    protected boolean allowArmorVisibilityToggle() {
        return false;
    }
}
