/*
 * Decides whether a player's request aimed at a galley is accepted and whether the player can
 * actually reach it. Request checks depend only on sneaking, the hand used and empty hands.
 * canReach casts the look ray, shortens it at the first block collider and keeps the nearest hull
 * hit. The expected ship must be that hit, with no other pickable non-galley entity in front of
 * it.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;

/** Interaction rules for ship hulls. */
public final class NavyHullInteraction {
    private NavyHullInteraction() {}

    /**
     * The hand argument is unused; the player must not be sneaking and both hands must be empty.
     */
    public static boolean emptyHandUi(Player player, InteractionHand hand) {
        return emptyHandUi(player.isShiftKeyDown(), player.getMainHandItem().isEmpty(), player.getOffhandItem().isEmpty());
    }
    static boolean emptyHandUi(boolean sneaking, boolean mainHandEmpty, boolean offHandEmpty) {
        return !sneaking && mainHandEmpty && offHandEmpty;
    }
    /** A recall needs sneaking with the main hand and both hands empty; otherwise the empty-hand UI rule applies. */
    public static boolean acceptsRequest(Player player, InteractionHand hand, boolean recall) {
        if (!recall) return emptyHandUi(player, hand);
        return player.isShiftKeyDown() && hand == InteractionHand.MAIN_HAND
                && player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty();
    }

    /**
     * Ray-tests each nearby ship's precise hull bounds; the expected ship must be the nearest hit and no other
     * pickable entity may stand in front of it.
     */
    public static boolean canReach(ServerPlayer player, AbstractGalleyEntity expected, double reach) {
        // A non-finite or non-positive reach fails before any ray work.
        if (!Double.isFinite(reach) || reach <= 0.0D) return false;
        Vec3 from = player.getEyePosition();
        Vec3 to = from.add(player.getViewVector(1.0F).scale(reach));
        HitResult block = player.level().clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // nearest is a squared distance, either the full ray length or the block hit; every closer
        // hull hit shrinks it further.
        double nearest = block.getType() == HitResult.Type.MISS ? from.distanceToSqr(to)
                : from.distanceToSqr(block.getLocation());
        AbstractGalleyEntity selected = null;
        AABB search = new AABB(from, to).inflate(0.01D);
        for (AbstractGalleyEntity ship : NavyIndex.query(player.level(), search)) {
            if (!ship.isAlive() || !ship.isPickable()) continue;
            Vec3 point = clipHull(NavyCollision.hullBounds(ship), from, to, nearest);
            // clipHull uses a strict limit, so on a tie the ship found earlier stays selected.
            if (point != null) { nearest = from.distanceToSqr(point); selected = ship; }
        }
        // When no hull is hit, selected is null, so this fails for any non-null expected ship.
        if (selected != expected) return false;
        // Galleys are excluded because their hulls were tested above; only entities closer than
        // the final nearest distance block the reach.
        return ProjectileUtil.getEntityHitResult(player, from, to,
                search.inflate(1.0D), candidate -> !(candidate instanceof AbstractGalleyEntity)
                        && !candidate.isSpectator() && candidate.isPickable(), nearest) == null;
    }

    /**
     * The limit is squared; a hit exactly at it is rejected.
     */
    @Nullable static Vec3 clipHull(NavyBounds hull, Vec3 from, Vec3 to, double limitSqr) {
        Vec3 hit = hull.clip(from, to).orElse(null);
        return hit != null && from.distanceToSqr(hit) < limitSqr ? hit : null;
    }
}
