/*
 * Controls how this mod's combat sounds reach the sound engine. Each tick, if unit combat sounds
 * are off in the client config, any that are playing are stopped. When play reaches its first
 * getVolume call, disabled or inaudible managed sounds are cancelled and spear sounds are capped
 * at five at once. Other managed sounds must reserve a slot from CombatSoundCooldowns. At RETURN,
 * the pending-spear entry is dropped and CombatSoundCooldowns is told whether the sound got a
 * channel.
 */
package minelio.hundred_years_war.client.mixins;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Listener;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.client.config.ClientModConfig;
import minelio.hundred_years_war.client.sound.CombatSoundCooldowns;

@Mixin(SoundEngine.class)
public abstract class CombatSoundEngineMixin {
    /**
     * Keyed by object identity, so two instances that compare equal are still counted separately.
     * An entry exists only from the reservation point until play returns; the value only marks
     * presence.
     */
    @Unique
    private final Map<SoundInstance, Boolean> hyw$pendingSpearSounds = new IdentityHashMap<>();

    @Unique
    private static boolean hyw$isSpearSound(SoundInstance sound) {
        // Only the spear thrust and light cavalry impact sounds in the mod's namespace count
        // toward the spear cap.
        return sound != null
                && "hundred_years_war".equals(sound.getLocation().getNamespace())
                && ("unit_spear_thrust".equals(sound.getLocation().getPath())
                || "unit_light_cavalry_impact".equals(sound.getLocation().getPath()));
    }

    @Unique
    private static boolean hyw$isAddedCombatSound(SoundInstance sound) {
        if (sound == null || !"hundred_years_war".equals(sound.getLocation().getNamespace())) {
            return false;
        }
        // Every listed path is cut off when combat sounds are disabled; any other sound in the
        // namespace is unaffected.
        return switch (sound.getLocation().getPath()) {
            case "unit_charge_male", "unit_charge_female",
                 "unit_war_cry_male", "unit_war_cry_female",
                 "unit_hurt_male", "unit_hurt_female",
                 "unit_weapon_slash", "unit_weapon_clash",
                 "unit_lance_hit", "unit_spear_thrust", "unit_light_cavalry_impact" -> true;
            default -> false;
        };
    }

    @Shadow @Final private Listener listener;

    @Shadow @Final private Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel;

    @Inject(method = "tick(Z)V", at = @At("HEAD"))
    private void hyw$stopDisabledCombatSounds(boolean paused, CallbackInfo ci) {
        if (ClientModConfig.INSTANCE.enableUnitCombatSounds) {
            return;
        }
        // Only running channels are stopped; stop is queued through each channel handle instead of
        // being called directly.
        this.instanceToChannel.forEach((sound, channel) -> {
            if (hyw$isAddedCombatSound(sound) && !channel.isStopped()) {
                channel.execute(Channel::stop);
            }
        });
    }

    /**
     * Placeholder body for the shadow; the shadow binds calls to SoundEngine's real method, so
     * this body never runs.
     */
    @Shadow
    private float calculateVolume(float volume, SoundSource source) {
        throw new AssertionError();
    }

    /**
     * Injected at the first getVolume call in play, so cancelling skips channel creation for this
     * sound.
     */
    @Inject(method = "play(Lnet/minecraft/client/resources/sounds/SoundInstance;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/resources/sounds/SoundInstance;getVolume()F", ordinal = 0),
            cancellable = true)
    private void hyw$reserveAudibleSample(SoundInstance sound, CallbackInfo ci) {
        // Disabled combat sounds are cancelled before any range or cooldown work.
        if (!ClientModConfig.INSTANCE.enableUnitCombatSounds && hyw$isAddedCombatSound(sound)) {
            ci.cancel();
            return;
        }
        boolean spear = hyw$isSpearSound(sound);
        // Sounds that are neither spear sounds nor managed by the cooldowns pass through
        // untouched.
        if (!spear && !CombatSoundCooldowns.manages(sound.getLocation())) {
            return;
        }

        float volume = sound.getVolume();
        // Audible radius grows with volume but never drops below the base attenuation distance:
        // with distance 16, volume 0.5 gives 16 blocks and volume 2 gives 32.
        double range = Math.max(volume, 1.0f) * sound.getSound().getAttenuationDistance();
        // Relative and non-attenuated sounds always count as in range; otherwise squared distance
        // is compared with range squared, avoiding a square root.
        boolean inRange =
                sound.isRelative()
                || sound.getAttenuation() == SoundInstance.Attenuation.NONE
                || this.listener.getTransform().position()
                        .distanceToSqr(new Vec3(sound.getX(), sound.getY(), sound.getZ())) < range * range;
        // Rejected before reserving, so a sound nobody could hear never uses up a cooldown or
        // spear slot.
        if (!inRange || this.listener.getGain() <= 0.0f || this.calculateVolume(volume, sound.getSource()) <= 0.0f) {
            ci.cancel();
            return;
        }

        // At most five spear sounds may play or be starting at once
        if (spear) {
            // Running spear sounds already in the pending map are excluded so no sound is counted
            // twice.
            long active = this.instanceToChannel.entrySet().stream()
                    .filter(entry -> hyw$isSpearSound(entry.getKey())
                            && !entry.getValue().isStopped()
                            && !this.hyw$pendingSpearSounds.containsKey(entry.getKey()))
                    .count();
            // 3 running plus 2 pending is 5, so the new sound is cancelled; 3 plus 1 gives 4, so
            // it is allowed and marked pending.
            if (active + this.hyw$pendingSpearSounds.size() >= 5L) {
                ci.cancel();
                return;
            }
            this.hyw$pendingSpearSounds.put(sound, Boolean.TRUE);
            return;
        }

        // False means no slot is free for this sound, so play is cancelled.
        if (!CombatSoundCooldowns.reserve(sound)) {
            ci.cancel();
        }
    }

    @Inject(method = "play(Lnet/minecraft/client/resources/sounds/SoundInstance;)V", at = @At("RETURN"))
    private void hyw$finishSample(SoundInstance sound, CallbackInfo ci) {
        // Removed whether or not play created a channel, so pending entries never pile up.
        this.hyw$pendingSpearSounds.remove(sound);
        // True only when play registered a channel for this instance; a null sound reports false.
        CombatSoundCooldowns.finish(sound, sound != null && this.instanceToChannel.containsKey(sound));
    }
}
