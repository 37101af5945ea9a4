/*
 * Accessors for an army recovery tag kept on a player.
 */
package minelio.hundred_years_war.main.army;

import net.minecraft.nbt.CompoundTag;

public interface ArmyPlayerState {
    CompoundTag hyw$getArmyRecovery();
    void hyw$setArmyRecovery(CompoundTag recovery);
}
