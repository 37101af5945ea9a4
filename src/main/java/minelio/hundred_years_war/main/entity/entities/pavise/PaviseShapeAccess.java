/*
 * Lets code that holds only a VoxelShape get back the PaviseBounds it was built from; bounds gives
 * null for shapes that do not implement this interface.
 */
package minelio.hundred_years_war.main.entity.entities.pavise;

import net.minecraft.world.phys.shapes.VoxelShape;

/** Links a VoxelShape to the pavise bounds it was built from. */
public interface PaviseShapeAccess {
    PaviseBounds hyw$getPaviseBounds();

    void hyw$setPaviseBounds(PaviseBounds bounds);

    static PaviseBounds bounds(VoxelShape shape) {
        return shape instanceof PaviseShapeAccess access ? access.hyw$getPaviseBounds() : null;
    }
}
