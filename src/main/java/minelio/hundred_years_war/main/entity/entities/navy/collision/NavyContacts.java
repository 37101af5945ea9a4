/*
 * Moves an axis-aligned body among ship hull parts while also respecting a caller-supplied
 * clipping function for all other collision. The caller-supplied function takes a box and a
 * desired offset and returns the offset it allows. move first nudges the body out of any overlap
 * (separation), then sweeps the wanted motion (sweep), and optionally tries a lift–across–settle
 * step-up when the plain sweep loses horizontal distance. sweep alternates that function with
 * slide until both agree, and slide projects leftover motion along each contact using
 * alongContact. groundHeight and supported decide whether the body stands on something before and
 * after a step.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import java.util.Collection;
import java.util.function.BiFunction;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class NavyContacts {
    /**
     * Gap kept between the body and a hull surface, in blocks; slide backs off by this distance
     * and groundHeight adds it to the landing height.
     */
    private static final double SKIN = 2.0e-5;
    /**
     * Minimum upward normal component for a surface to count as floor; lower normals count as
     * walls, and normals at or below its negative count as ceilings.
     */
    private static final double FLOOR_NORMAL = 0.45;

    private NavyContacts() {
    }

    /**
     * The returned offset always includes the escape from any hull overlap, capped at 0.2 blocks
     * and clipped by external. The step-up branch is used only if it reaches further along the
     * wanted horizontal direction than the ordinary sweep and ends supported and free of hull
     * overlap.
     */
    public static Vec3 move(Collection<NavyBounds> shapes, AABB bounds, Vec3 wanted, double step,
                            boolean stepping, BiFunction<AABB, Vec3, Vec3> external) {
        Vec3 escape = external.apply(bounds, separation(shapes, bounds, 0.2));
        AABB start = bounds.move(escape);
        Vec3 ordinary = sweep(shapes, start, wanted, external);
        // Step-up is only tried for motion that is not rising more than 0.1, has real horizontal
        // intent, was cut short horizontally, and starts on support.
        if (stepping && step > 0.0 && wanted.y <= 0.1 && wanted.horizontalDistanceSqr() > 1.0e-10
                && ordinary.horizontalDistanceSqr() < wanted.horizontalDistanceSqr() - 1.0e-8
                && supported(shapes, start, 0.04, 0.08, external)) {
            Vec3 lift = sweep(shapes, start, new Vec3(0.0, step, 0.0), external);
            Vec3 across = sweep(shapes, start.move(lift), new Vec3(wanted.x, 0.0, wanted.z), external);
            Vec3 settle = sweep(shapes, start.move(lift).move(across),
                    new Vec3(0.0, wanted.y - lift.y, 0.0), external);
            Vec3 candidate = lift.add(across).add(settle);
            double progress = candidate.x * wanted.x + candidate.z * wanted.z;
            double before = ordinary.x * wanted.x + ordinary.z * wanted.z;
            // progress and before are dot products with the wanted horizontal direction, so a
            // sideways slide that goes further but not forward does not win.
            if (candidate.y <= step + 0.001 && progress > before + 1.0e-5
                    && supported(shapes, start.move(candidate), 0.025, 0.06, external)
                    && shapes.stream().noneMatch(shape -> shape.intersects(start.move(candidate).deflate(1.0e-5)))) {
                return escape.add(candidate);
            }
        }
        return escape.add(ordinary);
    }

    /**
     * Support comes either from a hull floor within the window, or from the external function. For
     * the external check the body is raised by up and dropped by up plus down; it must stop early,
     * and its net drop, up + allowed.y, must land within down of the starting height.
     */
    private static boolean supported(Collection<NavyBounds> shapes, AABB body, double up, double down,
                                     BiFunction<AABB, Vec3, Vec3> external) {
        double ground = groundHeight(shapes, body, up, down);
        if (Double.isFinite(ground) && Math.abs(ground - body.minY) < down) return true;

        Vec3 fall = new Vec3(0.0, -up - down, 0.0);
        Vec3 allowed = external.apply(body.move(0.0, up, 0.0), fall);
        return allowed.y > fall.y + 1.0e-7 && Math.abs(up + allowed.y) < down;
    }

    private static Vec3 sweep(Collection<NavyBounds> shapes, AABB body, Vec3 wanted,
                              BiFunction<AABB, Vec3, Vec3> external) {
        Vec3 allowed = external.apply(body, wanted);
        for (int pass = 0; pass < 4; pass++) {
            Vec3 naval = slide(shapes, body, allowed);
            Vec3 checked = external.apply(body, naval);
            // Agreement means the naval slide survives the external clip unchanged. If four passes
            // never agree, the body stays put rather than take a motion that one side rejects.
            if (checked.distanceToSqr(naval) < 1.0e-16) return naval;
            allowed = checked;
        }
        return Vec3.ZERO;
    }

    /**
     * Returns NaN when no floor-like surface is hit. Example: minY 10, up 0.04, down 0.08 gives
     * raised minY 10.04 and fall −0.12; a hit at time 0.5 yields 10.04 − 0.06 + 0.00002 = 9.98002.
     * The horizontal deflate keeps side-touching walls from counting as ground.
     */
    public static double groundHeight(Collection<NavyBounds> shapes, AABB body, double up, double down) {
        AABB raised = body.move(0.0, up, 0.0).deflate(1.0e-6, 0.0, 1.0e-6);
        Vec3 fall = new Vec3(0.0, -up - down, 0.0);
        double highest = Double.NaN;
        for (NavyBounds shape : shapes) {
            for (ShipPart part : shape.queryParts(raised.expandTowards(fall).inflate(SKIN))) {
                ShipPart.Contact hit = part.sweepBody(raised, fall);
                if (hit == null || hit.overlapping() || hit.normal().y < FLOOR_NORMAL) continue;
                double y = raised.minY + fall.y * hit.time() + SKIN;
                if (!Double.isFinite(highest) || y > highest) highest = y;
            }
        }
        return highest;
    }

    /**
     * Each iteration applies only the single largest push, not their sum, and the total length of
     * moved is capped at limit; the last push is scaled down to fit.
     */
    public static Vec3 separation(Collection<NavyBounds> shapes, AABB body, double limit) {
        Vec3 moved = Vec3.ZERO;
        for (int iteration = 0; iteration < 8; iteration++) {
            AABB at = body.move(moved).deflate(1.0e-6);
            Vec3 correction = Vec3.ZERO;
            for (NavyBounds shape : shapes) {
                for (ShipPart part : shape.queryParts(at)) {
                    Vec3 push = part.separation(at);
                    if (push.lengthSqr() > 1.0e-12) {
                        // Steep pushes are resolved sideways; floor-like pushes become a pure lift
                        // of the same depth along the push.
                        if (push.y < push.length() * FLOOR_NORMAL) push = part.horizontalSeparation(at);
                        else push = new Vec3(0.0, push.lengthSqr() / push.y, 0.0);
                    }
                    // Steep pushes are replaced by horizontal separation; floor-like ones by the
                    // lift h = L²/y. Example: push (0.1, 0.2, 0) has L² 0.05 and is floor-like, so
                    // it becomes a lift of 0.25.
                    if (push.lengthSqr() > correction.lengthSqr()) correction = push;
                }
            }
            if (correction.lengthSqr() < 1.0e-12) break;
            double remaining = Math.max(0.0, limit - moved.length());
            if (remaining < 1.0e-6) break;
            moved = moved.add(correction.scale(Math.min(1.0, remaining / correction.length())));
        }
        return moved;
    }

    /**
     * Motion that already points away from or along the normal is returned unchanged.
     */
    public static Vec3 alongContact(Vec3 movement, Vec3 normal) {
        double inward = movement.dot(normal);
        if (inward >= 0.0) return movement;

        // Ceiling: upward motion is dropped first, then only the horizontal part of the normal is
        // used to cancel what still presses into it.
        if (normal.y <= -FLOOR_NORMAL) {
            Vec3 below = new Vec3(movement.x, Math.min(0.0, movement.y), movement.z);
            double intoCeiling = below.dot(normal);
            double horizontal = normal.horizontalDistanceSqr();
            return intoCeiling >= 0.0 || horizontal < 1.0e-12 ? below
                    : below.subtract(new Vec3(normal.x, 0.0, normal.z).scale(intoCeiling / horizontal));
        }
        // Wall: only the horizontal part of the normal is used, so vertical motion is kept.
        if (Math.abs(normal.y) < FLOOR_NORMAL) {
            double horizontal = normal.horizontalDistanceSqr();
            return horizontal < 1.0e-12 ? movement
                    : movement.subtract(new Vec3(normal.x, 0.0, normal.z).scale(inward / horizontal));
        }

        // Floor: only y changes, just enough to zero the dot product. Example: normal (0,1,0) and
        // movement (1,−0.5,0) give inward −0.5 and y 0.
        return new Vec3(movement.x, movement.y - inward / normal.y, movement.z);
    }

    /**
     * Up to six contact-and-redirect rounds. The result is the sum of the free travel before each
     * contact.
     */
    public static Vec3 slide(Collection<NavyBounds> shapes, AABB body, Vec3 wanted) {
        Vec3 moved = Vec3.ZERO;
        Vec3 remaining = wanted;
        for (int iteration = 0; iteration < 6 && remaining.lengthSqr() > 1.0e-12; iteration++) {
            AABB at = body.move(moved);
            ShipPart.Contact first = null;
            for (NavyBounds shape : shapes) {
                for (ShipPart part : shape.queryParts(at.expandTowards(remaining).inflate(SKIN))) {
                    ShipPart.Contact hit = part.sweepBody(at, remaining);
                    if (hit == null) continue;
                    if (hit.overlapping()) {
                        Vec3 push = part.separation(at);
                        if (push.lengthSqr() < 1.0e-12) continue;
                        Vec3 normal = push.scale(1.0 / push.length());
                        // Overlapping parts block only motion heading into their separation
                        // direction, and then act as a contact at time zero.
                        if (remaining.dot(normal) >= -1.0e-10) continue;
                        hit = new ShipPart.Contact(0.0, normal, true);
                    }
                    if (first == null || hit.time() < first.time()) first = hit;
                }
            }
            if (first == null) return moved.add(remaining);

            // The back-off is converted from the SKIN distance into a fraction of remaining, and
            // it never goes below time zero.
            double time = Math.max(0.0, first.time() - SKIN / Math.max(SKIN, remaining.length()));
            moved = moved.add(remaining.scale(time));
            Vec3 rest = remaining.scale(1.0 - time);
            remaining = alongContact(rest, first.normal());
            // If the contact did not change the leftover motion, the loop ends here.
            if (remaining.distanceToSqr(rest) < 1.0e-16) break;
        }
        return moved;
    }
}
