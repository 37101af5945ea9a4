/*
 * Accumulates a rotation-independent bound for a model in its local space: the largest horizontal
 * distance from the vertical axis plus the lowest and highest Y reached. Points, spheres and other
 * scaled bounds are folded in through the include methods before visible() is asked. visible()
 * scales the bound to the world, sweeps it over the entity's movement since the last tick, then
 * checks view distance, the frustum and finally a leashed mob's holder. A bound with nothing
 * included stays empty and always counts as visible.
 */
package minelio.hundred_years_war.client.render.mesh;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;

import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

public final class VisualBounds {
    /**
     * Largest hypot(x, z) seen, so the bound covers the model at any yaw; it starts at zero.
     */
    private double radius;
    /**
     * The infinities mark an empty bound; the first include replaces both.
     */
    private double minY = Double.POSITIVE_INFINITY;
    private double maxY = Double.NEGATIVE_INFINITY;

    public void include(double x, double y, double z) {
        radius = Math.max(radius, Math.hypot(x, z));
        minY = Math.min(minY, y);
        maxY = Math.max(maxY, y);
    }

    public void includeSphere(double x, double y, double z, double r) {
        // The sphere's radius is added to its centre's horizontal distance, e.g. a centre at x=3,
        // z=4 with r=1 gives 6.
        radius = Math.max(radius, Math.hypot(x, z) + r);
        minY = Math.min(minY, y - r);
        maxY = Math.max(maxY, y + r);
    }

    /**
     * With a positive scale an empty other changes nothing, since its infinite minY and maxY lose
     * to this bound's values and its zero radius adds nothing.
     */
    public void include(VisualBounds other, double scale) {
        this.radius = Math.max(this.radius, other.radius * scale);
        this.minY = Math.min(this.minY, other.minY * scale);
        this.maxY = Math.max(this.maxY, other.maxY * scale);
    }

    /**
     * Tests the scaled bounds, swept over the entity's movement since the last tick, against the view
     * distance and the frustum.
     */
    public boolean visible(Entity entity, Frustum frustum, double cameraX, double cameraY, double cameraZ,
                           double worldScale, double padding) {
        return visible(entity, frustum, cameraX, cameraY, cameraZ, worldScale, padding, 0.0D);
    }

    public boolean visible(Entity entity, Frustum frustum, double cameraX, double cameraY, double cameraZ,
                           double worldScale, double padding, double extraTopOffset) {
        // Entities flagged noCulling and those in a Sable sub-level skip every test below.
        if (entity.noCulling || SableEntityRotationCompat.isInSableSubLevel(entity)) {
            return true;
        }
        // No points were included, so there is no box to test.
        if (!Double.isFinite(minY)) {
            return true;
        }

        // The top offset moves both the low and the high edge, e.g. minY 0, maxY 2, scale 0.5,
        // padding 0.25 and offset 1 give low 0.75 and high 2.25.
        double r = radius * worldScale + padding;
        double low = minY * worldScale - padding + extraTopOffset;
        double high = maxY * worldScale + padding + extraTopOffset;
        AABB box = new AABB(
            Math.min(entity.xOld, entity.getX()) - r, Math.min(entity.yOld, entity.getY()) + low, Math.min(entity.zOld, entity.getZ()) - r,
            Math.max(entity.xOld, entity.getX()) + r, Math.max(entity.yOld, entity.getY()) + high, Math.max(entity.zOld, entity.getZ()) + r);

        // Average box edge (at least 1) times 64 times the view scale, e.g. a size of 3 gives 192
        // blocks at view scale 1; squares are compared to avoid a square root.
        double distance = Math.max(1.0D, box.getSize()) * 64.0D * Entity.getViewScale();
        if (entity.distanceToSqr(cameraX, cameraY, cameraZ) >= distance * distance) {
            return false;
        }
        if (frustum.isVisible(box)) {
            return true;
        }
        // A mob whose own box is out of view still counts as visible while its leash holder's
        // culling box is in view.
        if (entity instanceof Mob mob && mob.getLeashHolder() != null) {
            Entity holder = mob.getLeashHolder();
            return frustum.isVisible(holder.getBoundingBoxForCulling());
        }
        return false;
    }

    /**
     * Largest absolute reach on any axis; an empty bound returns positive infinity.
     */
    public double extent() {
        return Math.max(radius, Math.max(Math.abs(minY), Math.abs(maxY)));
    }
}
