/*
 * Attaches optional NavyBounds to every VoxelShape and, when they are present, makes the shape
 * behave as a ship. Movement clipping and box listing are answered from the bounds instead of the
 * voxel data. Moving the shape carries shifted bounds onto the result, so offset copies stay ship
 * shapes. Shapes without bounds behave exactly as before, and the overlap mixin reads the same
 * field through NavyShapeAccess.
 */
package minelio.hundred_years_war.main.mixins;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyBounds;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyShapeAccess;
import minelio.hundred_years_war.main.entity.entities.navy.collision.ShipPart;

@Mixin(VoxelShape.class)
public abstract class NavyVoxelShapeMixin implements NavyShapeAccess {
    /**
     * Null for ordinary shapes; only hyw$setNavyBounds gives it a value.
     */
    @Unique
    private NavyBounds hyw$navyBounds;

    @Override
    public NavyBounds hyw$getNavyBounds() {
        return this.hyw$navyBounds;
    }

    @Override
    public void hyw$setNavyBounds(NavyBounds value) {
        this.hyw$navyBounds = value;
    }

    /**
     * Clipping of a box's movement along one axis is delegated wholesale to clipMovement,
     * bypassing the voxel faces.
     */
    @Inject(method = "collide(Lnet/minecraft/core/Direction$Axis;Lnet/minecraft/world/phys/AABB;D)D", at = @At("HEAD"), cancellable = true)
    private void hyw$clipShip(Direction.Axis axis, AABB box, double movement, CallbackInfoReturnable<Double> cir) {
        if (this.hyw$navyBounds != null) {
            cir.setReturnValue(this.hyw$navyBounds.clipMovement(axis, box, movement));
        }
    }

    /**
     * Each ship part contributes its envelope box, so the overlap test and other toAabbs callers
     * see one box per part.
     */
    @Inject(method = "toAabbs()Ljava/util/List;", at = @At("HEAD"), cancellable = true)
    private void hyw$shipParts(CallbackInfoReturnable<List<AABB>> cir) {
        if (this.hyw$navyBounds != null) {
            cir.setReturnValue(this.hyw$navyBounds.parts().stream().map(ShipPart::envelope).toList());
        }
    }

    @Inject(method = "move(DDD)Lnet/minecraft/world/phys/shapes/VoxelShape;", at = @At("RETURN"))
    private void hyw$moveShipShape(double x, double y, double z, CallbackInfoReturnable<VoxelShape> cir) {
        // Bounds do not follow the shape on their own, so the same x, y, z offset is applied to
        // them and stored on the returned shape.
        if (this.hyw$navyBounds != null) {
            ((NavyShapeAccess) cir.getReturnValue()).hyw$setNavyBounds((NavyBounds) this.hyw$navyBounds.move(x, y, z));
        }
    }
}
