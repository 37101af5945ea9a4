/*
 * Snapshots the traits of a unit that shape its ground route, so a path found for one unit can be
 * checked before another unit uses it. The of method builds the snapshot. The accepts method
 * decides whether a producer's path suits this consumer, and sameGeometry compares size limits and
 * classes alone. Record equality lets a search detect that its own unit changed.
 */
package minelio.hundred_years_war.main.entity.pathing;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.pathfinder.PathType;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

/** Entity traits that affect ground path search, compared before a found path is reused. */
record GroundPathReuseProfile(MarchTraversalProfile limits, UUID owner, UUID privateActor, String actorType, String bodyType,
                              double step, double returnHeight, boolean climbs, boolean returning,
                              boolean water, boolean lava, List<Float> maluses) {
    static GroundPathReuseProfile of(BaseCombatEntity unit) {
        // The body is the collision size target, or the unit itself when there is none.
        Entity body = unit.getCollisionSizeTarget() == null ? unit : unit.getCollisionSizeTarget();
        // In a private context the unit's own UUID is stored as privateActor, so accepts rejects
        // reuse in either direction.
        boolean privateContext = MarchFollowConstraint.profile(unit) != null
            || SableEntityRotationCompat.isInSableSubLevel(unit)
            || SableEntityRotationCompat.isInSableSubLevel(body)
            || (!body.getClass().getName().startsWith("net.minecraft.")
                && !body.getClass().getName().startsWith("minelio.hundred_years_war."))
            || !unit.getClass().getName().startsWith("minelio.hundred_years_war.");
        List<Float> maluses = new ArrayList<>();
        // One malus per PathType in enum order. Accepts requires the lists to be exactly equal.
        for (PathType type : PathType.values()) maluses.add(unit.getPathfindingMalus(type));
        return new GroundPathReuseProfile(MarchPathSearch.traversalProfile(List.of(unit)), unit.getOwnerUUID(),
            privateContext ? unit.getUUID() : null, unit.getClass().getName(), body.getClass().getName(),
            unit.maxUpStep(), ReturnableGround.returnHeight(unit), ReturnableGround.allowsClimbing(unit),
            ReturnableGround.applies(unit), body.isInWater(), body.isInLava(), List.copyOf(maluses));
    }

    /** Whether a path found for the producer may be reused by this profile: neither may be private,
     *  and the producer must not have been more capable in any trait that changes the route. */
    boolean accepts(GroundPathReuseProfile producer) {
        // A consumer with step 1.0 may reuse a path from a producer with step 0.6, but not the
        // reverse. Ownership, climbing, returning, water and lava must all match exactly.
        return producer != null && privateActor == null && producer.privateActor == null
            && !limits.restricts(producer.limits) && Objects.equals(owner, producer.owner)
            && step >= producer.step && climbs == producer.climbs && returning == producer.returning
            && (!returning || returnHeight >= producer.returnHeight)
            && water == producer.water && lava == producer.lava
            && maluses.equals(producer.maluses);
    }

    /**
     * Geometry is compared by exact equality alone, and ownership and movement traits are ignored.
     */
    boolean sameGeometry(GroundPathReuseProfile producer) {
        return limits.width() == producer.limits.width() && limits.height() == producer.limits.height()
            && limits.physicalWidth() == producer.limits.physicalWidth()
            && limits.physicalHeight() == producer.limits.physicalHeight()
            && actorType.equals(producer.actorType) && bodyType.equals(producer.bodyType);
    }
}
