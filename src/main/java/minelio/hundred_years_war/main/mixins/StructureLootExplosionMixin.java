/*
 * Keeps explosions from touching protected structure loot. On the server, at the start of
 * finalizeExplosion, every position for which StructureLootAccess.blocksAutomation returns true is
 * dropped from the explosion's to-blow list.
 */
package minelio.hundred_years_war.main.mixins;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.main.template.capture.StructureLootAccess;

@Mixin(Explosion.class)
public abstract class StructureLootExplosionMixin {
    @Shadow @Final
    private Level level;

    @Shadow
    public abstract List<BlockPos> getToBlow();

    @Inject(method = "finalizeExplosion(Z)V", at = @At("HEAD"))
    private void hyw$protectStructureLoot(boolean particles, CallbackInfo ci) {
        if (!level.isClientSide) {
            // The list is edited in place at HEAD, before the vanilla body walks it, so removed
            // positions are never processed. Client-side explosions keep their list unchanged.
            getToBlow().removeIf(pos -> StructureLootAccess.blocksAutomation(level, pos));
        }
    }
}
