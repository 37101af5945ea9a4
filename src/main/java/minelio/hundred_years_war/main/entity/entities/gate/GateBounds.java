/*
 * Represents a gate's collision as one envelope box for coarse checks plus a fixed list of part
 * boxes for precise ones: the three frame pieces and the panel at a given progress. Callers that
 * only see an AABB still get per-part answers, because the intersection, containment and ray-clip
 * overrides consult the parts. The move and inflate overrides rebuild the envelope and the parts
 * together, so the two stay aligned.
 */
package minelio.hundred_years_war.main.entity.entities.gate;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Envelope box whose collision and intersection tests use the separate frame and panel parts. */
public final class GateBounds extends AABB {
    /**
     * Never changes after construction: the public path stores a List.copyOf result, and move and
     * inflate store Stream.toList results.
     */
    private final List<AABB> parts;
    /**
     * Union of the parts, built on first use; because the parts never change, the cache never
     * needs clearing.
     */
    private VoxelShape cachedShape;

    public GateBounds(GateGeometry geometry, float progress) {
        this(geometry.envelope(), parts(geometry, progress));
    }

    private GateBounds(AABB envelope, List<AABB> parts) {
        super(envelope.minX, envelope.minY, envelope.minZ, envelope.maxX, envelope.maxY, envelope.maxZ);
        this.parts = parts;
    }

    private static List<AABB> parts(GateGeometry geometry, float progress) {
        List<AABB> result = new ArrayList<>(geometry.frame());
        // The panel goes in after the frame boxes, so every gate box has frame pieces first and
        // the panel last.
        result.add(geometry.panel(progress));
        return List.copyOf(result);
    }

    public VoxelShape collisionShape() {
        if (cachedShape != null) return cachedShape;
        VoxelShape result = Shapes.empty();
        for (AABB part : parts) result = Shapes.or(result, Shapes.create(part));
        cachedShape = result;
        return result;
    }

    /**
     * Each part is inflated by the same amounts as the envelope, so the per-part tests match the
     * enlarged box.
     */
    @Override public AABB inflate(double x, double y, double z) { return new GateBounds(super.inflate(x, y, z), parts.stream().map(p -> p.inflate(x, y, z)).toList()); }
    /**
     * Returns the start point when it lies inside any part; otherwise the hit nearest to from
     * among all parts, by squared distance. A segment that only crosses empty space inside the
     * envelope returns empty.
     */
    @Override public Optional<Vec3> clip(Vec3 from, Vec3 to) { Vec3 closest = null; for (AABB part : parts) { if (part.contains(from)) return Optional.of(from); Vec3 hit = part.clip(from, to).orElse(null); if (hit != null && (closest == null || from.distanceToSqr(hit) < from.distanceToSqr(closest))) closest = hit; } return Optional.ofNullable(closest); }
    /**
     * Two gate boxes intersect only if some pair of their parts overlaps; any other box goes to
     * the coordinate overload, which tests it against each part.
     */
    @Override public boolean intersects(AABB other) { if (other instanceof GateBounds gate) { for (AABB part : parts) for (AABB otherPart : gate.parts) if (part.intersects(otherPart)) return true; return false; } return intersects(other.minX, other.minY, other.minZ, other.maxX, other.maxY, other.maxZ); }
    @Override public boolean intersects(double x0, double y0, double z0, double x1, double y1, double z1) { for (AABB part : parts) if (part.intersects(x0, y0, z0, x1, y1, z1)) return true; return false; }
    @Override public boolean contains(Vec3 point) { return contains(point.x, point.y, point.z); }
    /**
     * A point in a gap of the envelope, such as the open doorway, counts as outside.
     */
    @Override public boolean contains(double x, double y, double z) { for (AABB part : parts) if (part.contains(x, y, z)) return true; return false; }
    @Override public AABB move(double x, double y, double z) { return new GateBounds(super.move(x, y, z), parts.stream().map(p -> p.move(x, y, z)).toList()); }
}
