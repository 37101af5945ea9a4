/*
 * Configures the horseman as a light lancer rider with equipment levels 1 to 3. Attributes come
 * from the light lancer builder, and each level maps to its own scroll. Its default charge weapon
 * is a pike whose material depends on level. Lance stacks found as the intrinsic charge weapon are
 * converted to the matching pike charge item, and the armour hooks are turned off.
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

public class JapaneseHorsemanEntity extends MountedLightLancerRiderEntity {

    public JapaneseHorsemanEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return MountedLightLancerRiderEntity.createMountedLightLancerRiderAttributes();
    }

    @Override
    public void setEquipmentLevel(int level) {
        // Clamps into 1..3: 0 becomes 1 and 4 becomes 3.
        super.setEquipmentLevel(Math.max(1, Math.min(3, level)));
    }

    @Override
    protected String getEquipmentJsonPath() {
        return "hundred_years_war:hyw/npc/japanese_horseman/" + ServerModConfig.getCurrentEquipmentFileName();
    }

    @Override
    public int getSkinCounts() {
        return 2;
    }

    @Override
    public Item getScrollType() {
        // Unknown levels fall back to the level 1 scroll.
        return switch (getEquipmentLevel()) {
            case 1 -> HywItemRegistry.SCROLL_JAPANESE_HORSEMAN_1.get();
            case 2 -> HywItemRegistry.SCROLL_JAPANESE_HORSEMAN_2.get();
            case 3 -> HywItemRegistry.SCROLL_JAPANESE_HORSEMAN_3.get();
            default -> HywItemRegistry.SCROLL_JAPANESE_HORSEMAN_1.get();
        };
    }

    @Override
    protected ItemStack getDefaultChargeWeapon() {
        // Level 1 or below gives a wooden pike charge, and levels 2 and 3 give the iron one.
        return new ItemStack(getEquipmentLevel() <= 1
                ? HywItemRegistry.WOODEN_PIKE_CHARGE.get()
                : HywItemRegistry.IRON_PIKE_CHARGE.get());
    }

    @Override
    protected ItemStack migrateIntrinsicChargeWeapon(ItemStack chargeWeapon) {
        // transmuteCopy builds a stack of the new item with this stack's count and components, so
        // a wooden or iron lance becomes the pike charge of the same material without losing its
        // data.
        if (chargeWeapon.is(HywItemRegistry.WOODEN_LANCE.get())) {
            return chargeWeapon.transmuteCopy(HywItemRegistry.WOODEN_PIKE_CHARGE.get());
        }
        if (chargeWeapon.is(HywItemRegistry.IRON_LANCE.get())) {
            return chargeWeapon.transmuteCopy(HywItemRegistry.IRON_PIKE_CHARGE.get());
        }
        // Any other stack, including one that already holds a pike charge, is returned as the same
        // instance unchanged.
        return chargeWeapon;
    }

    /**
     * All three armour hooks return false for this unit.
     */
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
