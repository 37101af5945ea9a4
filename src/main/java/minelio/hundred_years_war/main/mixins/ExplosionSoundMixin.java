/*
 * After a vanilla Explosion is finalized, forwards its position and sound holder to
 * ServerPacketHandler.sendFreecamExplosionSound. The shadowed final fields give read access to the
 * explosion's private state.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.main.network.ServerPacketHandler;

@Mixin(Explosion.class)
public abstract class ExplosionSoundMixin {
    @Shadow @Final private Level level;
    @Shadow @Final private double x;
    @Shadow @Final private double y;
    @Shadow @Final private double z;
    @Shadow @Final private Holder<SoundEvent> explosionSound;

    /**
     * TAIL runs after the explosion's own finalize work, whatever the particles flag is.
     */
    @Inject(method = "finalizeExplosion(Z)V", at = @At("TAIL"))
    private void hyw$sendFreecamExplosionSound(boolean particles, CallbackInfo ci) {
        // Explosions finalized on a client level are skipped, because the handler takes a
        // ServerLevel.
        if (this.level instanceof ServerLevel serverLevel) {
            ServerPacketHandler.sendFreecamExplosionSound(serverLevel, this.x, this.y, this.z, this.explosionSound);
        }
    }
}
