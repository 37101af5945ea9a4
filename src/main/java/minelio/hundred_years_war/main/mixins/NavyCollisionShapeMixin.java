/*
 * Makes the shared shape-overlap test judge ship-backed shapes by their NavyBounds instead of
 * their voxel data. Only AND joins are intercepted, and pairs where neither shape carries bounds
 * fall through to the normal computation. When both sides are ships, NavyBounds.intersects
 * decides. When only one is, the other shape's boxes are tested against the ship one at a time.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyBounds;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyShapeAccess;

@Mixin(Shapes.class)
public abstract class NavyCollisionShapeMixin {
    @Inject(method = "joinIsNotEmpty(Lnet/minecraft/world/phys/shapes/VoxelShape;Lnet/minecraft/world/phys/shapes/VoxelShape;Lnet/minecraft/world/phys/shapes/BooleanOp;)Z", at = @At("HEAD"), cancellable = true)
    private static void hyw$shipOverlap(VoxelShape first, VoxelShape second, BooleanOp operation, CallbackInfoReturnable<Boolean> cir) {
        // Only intersection queries are answered here; every other BooleanOp keeps the normal
        // result.
        if (operation != BooleanOp.AND) {
            return;
        }
        NavyBounds a = NavyShapeAccess.bounds(first);
        NavyBounds b = NavyShapeAccess.bounds(second);
        if (a == null && b == null) {
            return;
        }
        if (a != null && b != null) {
            cir.setReturnValue(a.intersects(b));
            return;
        }
        // Exactly one side is a ship here. Against a block shape of two boxes, true is returned as
        // soon as either box meets the ship, and false only after both miss. An empty shape yields
        // no boxes, so it never overlaps.
        NavyBounds ship = a != null ? a : b;
        for (AABB box : (a != null ? second : first).toAabbs()) {
            if (ship.intersects(box)) {
                cir.setReturnValue(true);
                return;
            }
        }
        cir.setReturnValue(false);
    }
}
