/*
 * Worker that tends the fields of the nearest farming workstation: at the workstation it swings
 * its hoe and triggers the workstation's work, which harvests and replants inside its range.
 */
package minelio.hundred_years_war.main.entity.entities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.blocks.workstation.FarmingWorkstationBlockEntity;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class FarmerEntity extends BaseWorkerEntity {
    public FarmerEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * Builds the attribute set for the farmer type: the default mob attributes with a 16-block
     * follow range, walk speed 0.25, 1 attack damage, 20 health, and no armour or knockback
     * resistance.
     */
    public static AttributeSupplier.Builder createFarmerAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 16.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0);
    }

    @Override
    public BlockPos findNearestWorkstation() {
        // Only farming workstation block entities inside the shared worker search range count, so
        // a fishing workstation next to the farmer is never chosen.
        return findNearestBlockEntity(FarmingWorkstationBlockEntity.class, WORKSTATION_SEARCH_RANGE);
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        // Added after the base worker goals at priority 3. The goal receives the workstation class
        // to look for and triggerWork as the action to run on the block entity it finds.
        this.goalSelector.addGoal(3, new WorkAtWorkstationGoal<>(this, FarmingWorkstationBlockEntity.class, FarmingWorkstationBlockEntity::triggerWork));
    }

    @Override
    protected void setDefaultEquipment() {
        // The loadout is fixed: a hoe goes in the main hand and the off hand is cleared, replacing
        // whatever either slot held.
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_HOE));
        setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.FARMER_SCROLL.get();
    }

    @Override
    public int getSkinCounts() {
        // The farmer has two skin variants to pick from.
        return 2;
    }
}
