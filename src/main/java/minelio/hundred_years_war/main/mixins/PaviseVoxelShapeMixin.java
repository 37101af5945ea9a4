/*
 * Gives every VoxelShape an optional PaviseBounds slot. When it is set, collide along an axis is
 * answered entirely by the bounds' clipMovement, bypassing the voxel logic; when it is null,
 * vanilla behaviour is unchanged.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.entity.entities.pavise.PaviseBounds;
import minelio.hundred_years_war.main.entity.entities.pavise.PaviseShapeAccess;

@Mixin(VoxelShape.class)
public abstract class PaviseVoxelShapeMixin implements PaviseShapeAccess {
    /**
     * Set through PaviseShapeAccess; null for ordinary shapes.
     */
    @Unique private PaviseBounds hyw$paviseBounds;

    public PaviseBounds hyw$getPaviseBounds() { return hyw$paviseBounds; }
    public void hyw$setPaviseBounds(PaviseBounds bounds) { hyw$paviseBounds = bounds; }

    @Inject(method = "collide(Lnet/minecraft/core/Direction$Axis;Lnet/minecraft/world/phys/AABB;D)D", at = @At("HEAD"), cancellable = true)
    private void hyw$continuousPaviseCollision(Direction.Axis axis, AABB box, double movement, CallbackInfoReturnable<Double> cir) {
        if (hyw$paviseBounds != null) cir.setReturnValue(hyw$paviseBounds.clipMovement(axis, box, movement));
    }
}
