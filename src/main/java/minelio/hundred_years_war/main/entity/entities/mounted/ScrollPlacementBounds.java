/*
 * Computes the space a unit needs when it is placed from a scroll, as a box relative to its
 * position. Entities that implement the interface supply their own bounds, including a mount; any
 * other entity uses its local body box. Current passengers are added from FollowEntityGoal's
 * teleport prediction. Every failure becomes a Preview with a null box and a reason string, so
 * callers never see a runtime exception.
 */
package minelio.hundred_years_war.main.entity.entities.mounted;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.goals.FollowEntityGoal;

/**
 * Units that expose a complete placement preview for scroll placement,
 * relative to their position. Null bounds mean no valid preview.
 */
public interface ScrollPlacementBounds {
    /**
     * Preview result: the body bounds, or null with the reason it is unavailable.
     */
    record Preview(@Nullable AABB body, String reason) {}

    /**
     * Implementations return a box relative to their own position, or null when no preview can be
     * made.
     */
    @Nullable
    AABB scrollPlacementBounds();

    /**
     * Placement bounds of the entity, or null if no valid preview exists.
     */
    @Nullable
    static AABB of(LivingEntity entity) {
        // Drops the reason and keeps only the box, so a failed preview gives null.
        return preview(entity).body();
    }

    static Preview preview(LivingEntity entity) {
        try {
            // Zero, negative or non-finite scales are rejected before any box is measured.
            if (!Float.isFinite(entity.getScale()) || entity.getScale() <= 0.0f) {
                return new Preview(null, "invalid_scale");
            }
            AABB bounds = entity instanceof ScrollPlacementBounds cavalry
                    ? cavalry.scrollPlacementBounds() : localBody(entity);
            if (bounds == null) {
                return new Preview(null, "mount_body_unavailable");
            }
            // If passenger seats cannot be predicted, the whole preview fails instead of leaving
            // the passengers out.
            if (!entity.getPassengers().isEmpty()) {
                List<FollowEntityGoal.TeleportBody> bodies =
                        FollowEntityGoal.predictTeleportBodies(entity, Vec3.ZERO);
                if (bodies == null) {
                    return new Preview(null, "passenger_seat_unpredictable");
                }
                for (FollowEntityGoal.TeleportBody passengerBody : bodies) {
                    bounds = bounds.minmax(passengerBody.targetBox());
                }
            }
            // The merged box must be finite and have a positive size on all three axes, or the
            // preview is rejected.
            return finite(bounds) ? new Preview(bounds, "valid") : new Preview(null, "invalid_body_envelope");
        } catch (RuntimeException exception) {
            return new Preview(null, "preview_exception_"
                    + exception.getClass().getSimpleName());
        }
    }

    /**
     * Moves the current box to the origin and unions it with the box of the pose dimensions, so
     * the result covers both if they differ.
     */
    static AABB localBody(Entity entity) {
        // Bounding box relative to the entity's position, widened to its pose dimensions.
        return entity.getBoundingBox()
                .move(entity.position().scale(-1.0))
                .minmax(entity.getDimensions(entity.getPose())
                        .makeBoundingBox(0.0, 0.0, 0.0));
    }

    /**
     * A box of zero thickness on any axis counts as invalid just like one with NaN or infinite
     * corners.
     */
    private static boolean finite(AABB box) {
        return Double.isFinite(box.minX) && Double.isFinite(box.minY)
                && Double.isFinite(box.minZ) && Double.isFinite(box.maxX)
                && Double.isFinite(box.maxY) && Double.isFinite(box.maxZ)
                && box.getXsize() > 0.0 && box.getYsize() > 0.0 && box.getZsize() > 0.0;
    }
}
