/*
 * Runs the mod's player-death effects once per death. After die stores the last death location, it
 * notifies RecruitmentProgression and emits a lethal CombatBloodEffects burst with zero damage. A
 * per-player flag prevents a second emission if die runs again during the same death. The flag is
 * cleared at the start of any tick in which the player is alive.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.main.recruitment.RecruitmentProgression;
import minelio.hundred_years_war.main.utils.CombatBloodEffects;

@Mixin(ServerPlayer.class)
public abstract class ServerPlayerBloodMixin {

    /**
     * Set when the death effects fire and reset only by the tick hook below, so it spans the whole
     * time the player stays dead.
     */
    @Unique
    private boolean hyw$playerDeathBloodEmitted;

    @Inject(
            method = "die(Lnet/minecraft/world/damagesource/DamageSource;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerPlayer;setLastDeathLocation(Ljava/util/Optional;)V", shift = At.Shift.AFTER))
    private void hyw$emitPlayerDeathBlood(DamageSource source, CallbackInfo ci) {
        ServerPlayer player = (ServerPlayer) (Object) this;

        // Skips calls where the player is not actually dead or dying, and any repeat call within
        // the same death.
        if (!player.isDeadOrDying() || hyw$playerDeathBloodEmitted) {
            return;
        }

        // The flag is set before the callbacks run, so a re-entrant die call made from them is
        // also skipped.
        hyw$playerDeathBloodEmitted = true;
        RecruitmentProgression.onPlayerDeath(player);
        CombatBloodEffects.onDamage(player, source, 0.0f, true);
    }

    @Inject(method = "tick()V", at = @At("HEAD"))
    private void hyw$resetPlayerDeathBlood(CallbackInfo ci) {
        if (((ServerPlayer) (Object) this).isAlive()) {
            hyw$playerDeathBloodEmitted = false;
        }
    }
}
