/*
 * After AbstractSoundInstance.resolve has looked up the weighed events for the instance's
 * location, swaps the chosen sample for one picked by CombatSoundCooldowns when that location is
 * one it manages. Running at RETURN means the replacement overrides vanilla's random pick. The
 * selection uses the instance's own random source, and the shadowed fields give direct access to
 * the location, chosen sound and random.
 */
package minelio.hundred_years_war.client.mixins;

import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.client.sound.CombatSoundCooldowns;

@Mixin(AbstractSoundInstance.class)
public abstract class CombatSoundSelectionMixin {
    @Shadow @Final protected ResourceLocation location;
    @Shadow protected Sound sound;
    @Shadow protected RandomSource random;

    @Inject(method = "resolve(Lnet/minecraft/client/sounds/SoundManager;)Lnet/minecraft/client/sounds/WeighedSoundEvents;",
            at = @At("RETURN"))
    private void hyw$selectAvailableSample(SoundManager manager, CallbackInfoReturnable<WeighedSoundEvents> cir) {
        // A null result means the location has no registered events, so the sample vanilla set is
        // left in place.
        if (CombatSoundCooldowns.manages(this.location) && cir.getReturnValue() != null) {
            this.sound = CombatSoundCooldowns.select(cir.getReturnValue(), this.random);
        }
    }
}
