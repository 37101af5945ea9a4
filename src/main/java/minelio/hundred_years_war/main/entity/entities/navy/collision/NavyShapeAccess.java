/*
 * Lets a voxel shape hold navy bounds through the hyw$ accessors. bounds reads them back and gives
 * null for shapes that do not implement this interface.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import net.minecraft.world.phys.shapes.VoxelShape;

/** Lets voxel shapes carry navy bounds. */
public interface NavyShapeAccess {
    NavyBounds hyw$getNavyBounds();

    void hyw$setNavyBounds(NavyBounds bounds);

    static NavyBounds bounds(VoxelShape shape) {
        return shape instanceof NavyShapeAccess access ? access.hyw$getNavyBounds() : null;
    }
}
