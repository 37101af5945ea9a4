/*
 * Keeps the army recovery copy on each server player and saves it with the player's data, so a
 * possession interrupted by a crash or logout can be undone when the player is next seen.
 */
package minelio.hundred_years_war.main.mixins;

import minelio.hundred_years_war.main.army.ArmyPlayerState;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
public abstract class ServerPlayerArmyStateMixin implements ArmyPlayerState {
    @Unique
    private CompoundTag hyw$armyRecovery = new CompoundTag();

    @Override
    public CompoundTag hyw$getArmyRecovery() {
        return hyw$armyRecovery;
    }

    @Override
    public void hyw$setArmyRecovery(CompoundTag recovery) {
        hyw$armyRecovery = recovery == null ? new CompoundTag() : recovery;
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void hyw$saveArmyRecovery(CompoundTag tag, CallbackInfo ci) {
        if (!hyw$armyRecovery.isEmpty()) tag.put("HywArmyRecovery", hyw$armyRecovery.copy());
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void hyw$loadArmyRecovery(CompoundTag tag, CallbackInfo ci) {
        hyw$armyRecovery = tag.getCompound("HywArmyRecovery");
    }
}
