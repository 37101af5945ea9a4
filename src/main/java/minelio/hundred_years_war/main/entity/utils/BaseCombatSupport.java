/*
 * Supplies the contract for owned, supplied combat units, with default methods that ask
 * UnitTierRegistry about tiers. The owner's entity type and its equipment level give the unit
 * tier. The same level, normalized for a mount's type, chooses the mount's equipment.
 * asLivingEntity is the bridge that every default method uses to reach the real entity.
 */
package minelio.hundred_years_war.main.entity.utils;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;

public interface BaseCombatSupport {
    void setEquipment(int level);

    int getEquipmentLevel();

    default int getUnitTier() {
        return UnitTierRegistry.getUnitTier(this.asLivingEntity().getType(), this.getEquipmentLevel());
    }

    /**
     * The unit's level is first normalized to what the mount type supports. A unit below tier 4
     * never gets a mount of tier 4 or higher.
     */
    default int getEquipmentLevelForMount(EntityType<?> mountType) {
        int requestedLevel = UnitTierRegistry.normalizeTier(mountType, this.getEquipmentLevel());
        // In that case the result is the last level in getSupportedTiers order whose mount tier is
        // below 4. If none qualifies, the mount's default tier is used.
        if (this.getUnitTier() < 4 && UnitTierRegistry.getUnitTier(mountType, requestedLevel) >= 4) {
            int fallbackLevel = UnitTierRegistry.getDefaultTier(mountType);
            for (int level : UnitTierRegistry.getSupportedTiers(mountType)) {
                if (UnitTierRegistry.getUnitTier(mountType, level) < 4) {
                    fallbackLevel = level;
                }
            }
            return fallbackLevel;
        }
        return requestedLevel;
    }

    default int[] getSupportedTiers() {
        return UnitTierRegistry.getSupportedTiers(this.asLivingEntity().getType());
    }

    default int normalizeTier(int tier) {
        return UnitTierRegistry.normalizeTier(this.asLivingEntity().getType(), tier);
    }

    void setEquipmentLevel(int tier);

    void setOwnerUUID(UUID ownerUUID);

    UUID getOwnerUUID();

    void setHomePosition(BlockPos homePosition);

    BlockPos getHomePosition();

    Item getScrollType();

    void addAdditionalSaveData(CompoundTag tag);

    void readAdditionalSaveData(CompoundTag tag);

    LivingEntity asLivingEntity();

    boolean requiresSupply();

    void setRequiresSupply(boolean requiresSupply);

    double getDailySupplyConsumption();

    double getDesiredDistance();

    default UUID getUUID() {
        return this.asLivingEntity().getUUID();
    }

    default BlockPos blockPosition() {
        return this.asLivingEntity().blockPosition();
    }
}
