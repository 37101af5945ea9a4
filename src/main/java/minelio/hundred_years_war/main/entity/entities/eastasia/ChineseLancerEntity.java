/*
 * Mounted lancer rider restricted to equipment levels 2 and 3, each mapped to its own scroll item.
 * Its default charge weapon is a cavalry lance, and gear is read from a per-unit folder plus the
 * configured equipment file name. Armour is never shown by default, replaced or toggled.
 */
package minelio.hundred_years_war.main.entity.entities.eastasia;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.mounted.MountedLancerRiderEntity;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class ChineseLancerEntity extends MountedLancerRiderEntity {

    public ChineseLancerEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return MountedLancerRiderEntity.createMountedLancerRiderAttributes();
    }

    @Override
    public void setEquipmentLevel(int level) {
        // Two tiers only: 3 or more gives 3, and anything lower (including 1, 0 and negatives)
        // gives 2.
        super.setEquipmentLevel(level >= 3 ? 3 : 2);
    }

    @Override
    public Item getScrollType() {
        // Unexpected levels fall back to the level-2 scroll, which matches the floor that
        // setEquipmentLevel enforces.
        return switch (getEquipmentLevel()) {
            case 2 -> HywItemRegistry.SCROLL_CHINESE_LANCER_2.get();
            case 3 -> HywItemRegistry.SCROLL_CHINESE_LANCER_3.get();
            default -> HywItemRegistry.SCROLL_CHINESE_LANCER_2.get();
        };
    }

    @Override
    protected ItemStack getDefaultChargeWeapon() {
        // A new stack is built on every call, so no two callers share one instance.
        return new ItemStack(HywItemRegistry.CHINESE_CAVALRY_LANCE.get());
    }

    @Override
    protected String getEquipmentJsonPath() {
        return "hundred_years_war:hyw/npc/chinese_lancer/"
                + ServerModConfig.getCurrentEquipmentFileName();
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
