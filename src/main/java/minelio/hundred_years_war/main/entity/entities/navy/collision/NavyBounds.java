/*
 * Describes a ship's collision volume as oriented ShipPart boxes behind an axis-aligned envelope,
 * and overrides the AABB tests so callers that see only an AABB get part-accurate answers. An
 * instance takes one of three forms: a leaf holding parts and searching them through a lazily
 * built ShipPartIndex; a posed copy that keeps the bounds it came from as local plus a frame, maps
 * queries into that space and transforms parts only when asked; or a union whose parts list
 * concatenates its children's. Most methods branch on local first, then non-empty children, then
 * the leaf case.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class NavyBounds extends AABB {
    /**
     * Leaf: the parts as given; posed: a PosedParts view; union: a CombinedParts view.
     */
    private final List<ShipPart> parts;
    private final NavyBounds local;
    private final NavyFrame frame;
    private final List<NavyBounds> children;
    private VoxelShape shape;
    /**
     * Both caches are built on first use with double-checked locking, which relies on these
     * volatile reads.
     */
    private volatile ShipPartIndex index;
    private volatile IdentityHashMap<ShipPart, Integer> partIndices;

    public NavyBounds(AABB envelope, List<ShipPart> parts) {
        // The parts are copied, so later changes to the caller's list do not reach these bounds.
        this(envelope, List.copyOf(parts), null, null, List.of());
    }

    private NavyBounds(AABB envelope,
                       List<ShipPart> parts,
                       NavyBounds local,
                       NavyFrame frame,
                       List<NavyBounds> children) {
        super(envelope.minX, envelope.minY, envelope.minZ, envelope.maxX, envelope.maxY, envelope.maxZ);
        this.parts = parts;
        this.local = local;
        this.frame = frame;
        this.children = children;
    }

    public static NavyBounds ofParts(List<ShipPart> parts) {
        // An empty list yields a zero-size box at the origin.
        var envelope = parts.isEmpty() ? new AABB(Vec3.ZERO, Vec3.ZERO) : parts.get(0).envelope();
        for (int i = 1; i < parts.size(); ++i) envelope = envelope.minmax(parts.get(i).envelope());
        return new NavyBounds(envelope, parts);
    }

    /// Keeps the untransformed bounds for queries; parts are transformed lazily on first use.
    public NavyBounds transform(NavyFrame pose) {
        // The envelope is projected from the current envelope, so no part is transformed here.
        return new NavyBounds(project(this, pose, false), new PosedParts(parts, pose), this, pose, List.of());
    }

    public static NavyBounds union(List<NavyBounds> shapes) {
        if (shapes.isEmpty()) return ofParts(List.of());
        // A single shape is returned as it is, so callers may get back the same instance.
        if (shapes.size() == 1) return shapes.get(0);
        var children = List.copyOf(shapes);
        AABB envelope = children.get(0);
        for (int i = 1; i < children.size(); ++i) envelope = envelope.minmax(children.get(i));
        return new NavyBounds(envelope, new CombinedParts(children), null, null, children);
    }

    /**
     * Builds the axis-aligned box around a rotated box, treating x(), y() and z() as the frame's
     * axes: each extent sums the half extents weighted by absolute axis components. A 2 by 2 by 2
     * box turned 45 degrees about Y, with x = (0.707, 0, 0.707) and z = (-0.707, 0, 0.707), gets
     * ex = 0.707 + 0.707 = 1.414, about 2.83 wide.
     */
    private static AABB project(AABB box, NavyFrame pose, boolean inverse) {
        var center = inverse ? pose.local(box.getCenter()) : pose.world(box.getCenter());
        double hx = (box.maxX - box.minX) * 0.5;
        double hy = (box.maxY - box.minY) * 0.5;
        double hz = (box.maxZ - box.minZ) * 0.5;
        var x = pose.x();
        var y = pose.y();
        var z = pose.z();
        // The inverse case reads the same components by row instead of by column, applying the
        // transposed rotation.
        double ex = inverse
                ? Math.abs(x.x) * hx + Math.abs(x.y) * hy + Math.abs(x.z) * hz
                : Math.abs(x.x) * hx + Math.abs(y.x) * hy + Math.abs(z.x) * hz;
        double ey = inverse
                ? Math.abs(y.x) * hx + Math.abs(y.y) * hy + Math.abs(y.z) * hz
                : Math.abs(x.y) * hx + Math.abs(y.y) * hy + Math.abs(z.y) * hz;
        double ez = inverse
                ? Math.abs(z.x) * hx + Math.abs(z.y) * hy + Math.abs(z.z) * hz
                : Math.abs(x.z) * hx + Math.abs(y.z) * hy + Math.abs(z.z) * hz;
        // The 1.0E-7 growth lets a box that only touches this one pass the strict overlap tests.
        return new AABB(center.x - ex, center.y - ey, center.z - ez,
                center.x + ex, center.y + ey, center.z + ez).inflate(1.0E-7);
    }

    /**
     * Transforms each source part on first access and caches it; indices maps each transformed
     * instance back to its position, so partIndex finds a part only after get has produced it.
     * Both methods lock the view, so concurrent readers share one cache.
     */
    private static final class PosedParts extends AbstractList<ShipPart> {
        private final List<ShipPart> source;
        private final NavyFrame frame;
        private final ShipPart[] cache;
        private final IdentityHashMap<ShipPart, Integer> indices = new IdentityHashMap<>();

        private PosedParts(List<ShipPart> source, NavyFrame frame) {
            this.source = source;
            this.frame = frame;
            this.cache = new ShipPart[source.size()];
        }

        @Override public int size() { return cache.length; }

        @Override
        public synchronized ShipPart get(int index) {
            if (cache[index] == null) {
                cache[index] = source.get(index).transform(frame);
                indices.put(cache[index], index);
            }
            return cache[index];
        }

        private synchronized int index(ShipPart part) {
            return indices.getOrDefault(part, -1);
        }
    }

    /**
     * Concatenates the children's parts in order without copying; size is fixed when built.
     */
    private static final class CombinedParts extends AbstractList<ShipPart> {
        private final List<NavyBounds> children;
        private final int size;

        private CombinedParts(List<NavyBounds> children) {
            this.children = children;
            this.size = children.stream().mapToInt(child -> child.parts.size()).sum();
        }

        @Override public int size() { return size; }

        @Override
        public ShipPart get(int index) {
            Objects.checkIndex(index, size);
            // With child sizes 3 and 5, index 4 skips the first child and returns the second
            // child's part 1.
            for (var child : children) {
                if (index < child.parts.size()) return child.parts.get(index);
                index -= child.parts.size();
            }
            throw new IndexOutOfBoundsException();
        }
    }

    public List<ShipPart> parts() {
        return parts;
    }

    /**
     * Parts are matched by identity, not equals; -1 means not found.
     */
    public int partIndex(ShipPart part) {
        if (parts instanceof PosedParts posed) return posed.index(part);
        if (!children.isEmpty()) {
            // Walks children from the last back, lowering offset by each child's size, so offset
            // is that child's first flat position: with sizes 3 and 5 the second starts at 3, the
            // first at 0.
            int offset = parts.size();
            for (int i = children.size() - 1; i >= 0; --i) {
                var child = children.get(i);
                offset -= child.parts.size();
                int local = child.partIndex(part);
                if (local >= 0) return offset + local;
            }
            return -1;
        }
        var known = partIndices;
        // Leaf case: identity map from part to position, built once; a part stored twice keeps its
        // last position.
        if (known == null) synchronized (this) {
            known = partIndices;
            if (known == null) {
                known = new IdentityHashMap<>();
                for (int i = 0; i < parts.size(); ++i) known.put(parts.get(i), i);
                partIndices = known;
            }
        }
        return known.getOrDefault(part, -1);
    }

    public List<ShipPart> queryParts(AABB query) {
        // super gives the plain envelope overlap, rejecting far queries before any part is looked
        // at.
        if (parts.isEmpty() || !super.intersects(query.minX, query.minY, query.minZ,
                query.maxX, query.maxY, query.maxZ)) return List.of();
        if (local == null && children.isEmpty()) return index().query(query);
        var result = new ArrayList<ShipPart>();
        if (local != null) {
            // Projecting the query into local space can enlarge it, so each local hit is swapped
            // for its posed counterpart by position and kept only if its world envelope meets the
            // query; parts.get also records that part for partIndex.
            for (var candidate : local.queryParts(project(query, frame, true))) {
                var world = parts.get(local.partIndex(candidate));
                if (world.envelope().intersects(query)) result.add(world);
            }
        } else for (var child : children) result.addAll(child.queryParts(query));
        return result;
    }

    private ShipPartIndex index() {
        var known = index;
        if (known == null) synchronized (this) {
            known = index;
            if (known == null) index = known = new ShipPartIndex(parts);
        }
        return known;
    }

    public VoxelShape shape() {
        if (shape == null) {
            // The shape is just the envelope box, with these bounds recorded on it through
            // NavyShapeAccess.
            shape = Shapes.create(new AABB(minX, minY, minZ, maxX, maxY, maxZ));
            ((NavyShapeAccess) shape).hyw$setNavyBounds(this);
        }
        return shape;
    }

    public double clipMovement(Direction.Axis axis, AABB body, double amount) {
        var motion = new Vec3(axis == Direction.Axis.X ? amount : 0.0,
                axis == Direction.Axis.Y ? amount : 0.0,
                axis == Direction.Axis.Z ? amount : 0.0);
        // Candidates come from the body stretched along the motion; amount passes through each
        // part's clip in turn and the last result is returned.
        for (var part : queryParts(body.expandTowards(motion).inflate(1.0E-7))) {
            amount = part.clip(axis, body, amount);
        }
        return amount;
    }

    @Override
    public boolean intersects(AABB box) {
        // Two ship bounds: after the envelope test, each candidate part here is compared with the
        // other side's parts near its envelope, stopping at the first exact overlap.
        if (box instanceof NavyBounds other) {
            if (!super.intersects(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ)) return false;
            for (var part : queryParts(box)) {
                for (var otherPart : other.queryParts(part.envelope())) {
                    if (part.intersects(otherPart)) return true;
                }
            }
            return false;
        }
        if (local != null) {
            for (var part : queryParts(box)) if (part.intersects(box)) return true;
            return false;
        }
        if (!children.isEmpty()) {
            for (var child : children) if (child.intersects(box)) return true;
            return false;
        }
        // An empty leaf never intersects; otherwise the part index decides.
        return !parts.isEmpty() && index().intersects(box);
    }

    @Override
    public boolean intersects(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // Routing the coordinate overload through the AABB one gives callers of either the
        // part-level answer.
        return intersects(new AABB(minX, minY, minZ, maxX, maxY, maxZ));
    }

    @Override
    public double distanceToSqr(Vec3 point) {
        // A posed instance measures against its local bounds after mapping the point into the
        // local frame.
        if (local != null) return local.distanceToSqr(frame.local(point));
        if (!children.isEmpty()) {
            double distance = Double.POSITIVE_INFINITY;
            for (var child : children) distance = Math.min(distance, child.distanceToSqr(point));
            return distance;
        }
        double distance = Double.POSITIVE_INFINITY;
        // With no parts the result stays positive infinity.
        for (var part : parts) distance = Math.min(distance, part.distanceToSqr(point));
        return distance;
    }

    @Override
    public boolean contains(Vec3 point) {
        if (local != null) return local.contains(frame.local(point));
        if (!children.isEmpty()) {
            for (var child : children) if (child.contains(point)) return true;
            return false;
        }
        for (var part : parts) if (part.contains(point)) return true;
        return false;
    }

    @Override
    public boolean contains(double x, double y, double z) {
        return contains(new Vec3(x, y, z));
    }

    @Override
    public Optional<Vec3> clip(Vec3 from, Vec3 to) {
        if (local != null) {
            // Clips in the local frame and maps the hit back to world space.
            return local.clip(frame.local(from), frame.local(to)).map(frame::world);
        }
        if (!children.isEmpty()) {
            Vec3 nearest = null;
            for (var child : children) {
                var hit = child.clip(from, to).orElse(null);
                // Keeps the hit closest to from, compared by squared distance.
                if (hit != null && (nearest == null || from.distanceToSqr(hit) < from.distanceToSqr(nearest))) nearest = hit;
            }
            return Optional.ofNullable(nearest);
        }
        Vec3 nearest = null;
        for (var part : parts) {
            var hit = part.clipRay(from, to);
            if (hit != null && (nearest == null || from.distanceToSqr(hit) < from.distanceToSqr(nearest))) nearest = hit;
        }
        return Optional.ofNullable(nearest);
    }

    @Override
    public AABB move(double x, double y, double z) {
        var displacement = new Vec3(x, y, z);
        if (local != null) {
            // Re-poses the local bounds with the origin shifted and axes unchanged, so parts stay
            // untransformed until used.
            return local.transform(new NavyFrame(frame.origin().add(displacement), frame.x(), frame.y(), frame.z()));
        }
        if (!children.isEmpty()) return union(children.stream().map(child -> (NavyBounds) child.move(x, y, z)).toList());
        // A leaf becomes a posed copy using NavyFrame.ship with the displacement and zero angles.
        return transform(NavyFrame.ship(displacement, 0.0F, 0.0F, 0.0F));
    }

    @Override
    public AABB inflate(double x, double y, double z) {
        // Grows each part by the inflation measured along its own axes: a part whose x axis is
        // (0.6, 0, 0.8) gains 0.6x + 0.8z on its x half extent. The result is always a new leaf,
        // and for posed or union bounds every part is materialised first.
        var expanded = parts.stream().map(part -> new ShipPart(part.center(), part.half().add(
                Math.abs(part.x().x) * x + Math.abs(part.x().y) * y + Math.abs(part.x().z) * z,
                Math.abs(part.y().x) * x + Math.abs(part.y().y) * y + Math.abs(part.y().z) * z,
                Math.abs(part.z().x) * x + Math.abs(part.z().y) * y + Math.abs(part.z().z) * z),
                part.x(), part.y(), part.z())).toList();
        // Starts from this envelope inflated like a plain AABB, then widens to cover every grown
        // part.
        var envelope = new AABB(minX - x, minY - y, minZ - z, maxX + x, maxY + y, maxZ + z);
        for (var part : expanded) envelope = envelope.minmax(part.envelope());
        return new NavyBounds(envelope, expanded);
    }
}
