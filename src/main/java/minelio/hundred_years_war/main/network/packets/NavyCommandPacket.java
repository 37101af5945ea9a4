/*
 * Handles a naval order sent from client to server. The record holds the order kind, one or two
 * surface anchors, a queue flag and an optional staff id, and encode and decode write and read
 * them in one fixed order. handle checks the player and the anchors, then branches. BOARD, and
 * CONNECT rerouted to BOARD, queue a boarding goal on one ship. DISCONNECT goes to
 * NavyConnections. The other kinds resolve the first anchor and gather the actors the player
 * controls, then issue ship moves, hull attacks, per-unit move or patrol goals at reserved slots,
 * or bombard and unload targets.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.army.ArmyManager;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyBoardingDebug;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConnections;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyIndex;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyShore;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurface;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurfaceQuery;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyWaterRescue;
import minelio.hundred_years_war.main.entity.entities.siege.PositionAttackable;
import minelio.hundred_years_war.main.entity.entities.siege.UnloadPassengerable;
import minelio.hundred_years_war.main.entity.goals.NavyBoardingGoal;
import minelio.hundred_years_war.main.entity.goals.NavyMoveGoal;
import minelio.hundred_years_war.main.entity.goals.TargetAttackGoal;
import minelio.hundred_years_war.main.entity.navigation.navy.DeckTraversal;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyPathPerf;
import minelio.hundred_years_war.main.entity.pathing.MarchFormationManager;
import minelio.hundred_years_war.main.entity.utils.CombatSurfaceTarget;
import minelio.hundred_years_war.main.entity.utils.FormationManager;
import minelio.hundred_years_war.main.entity.utils.ManualOrderAdmission;
import minelio.hundred_years_war.main.entity.utils.ManualSurfaceMovement;
import minelio.hundred_years_war.main.item.CommandStaffItem;
import minelio.hundred_years_war.main.selection.SelectionSystem;
import minelio.hundred_years_war.main.utils.CombatTargetingHelper;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.ItemStackNbtCompat;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

/**
 * staff is null when the order applies to the player's current selection; otherwise it must match
 * the command staff held in the main hand, whose stored team list then replaces the selection.
 */
public record NavyCommandPacket(Kind kind, NavyAnchor first, NavyAnchor second, boolean queue, UUID staff) {
    public enum Kind { MOVE, ATTACK_MOVE, CONNECT, DISCONNECT, PATROL, BOMBARD, UNLOAD, BOARD }

    /**
     * Builds a selection-based order with no staff id.
     */
    public NavyCommandPacket(Kind kind, NavyAnchor first, NavyAnchor second, boolean queue) {
        this(kind, first, second, queue, null);
    }

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "navy_command");

    /**
     * The optional fields second and staff each get a presence boolean written first, so decode
     * can read them back in the same order; first is always written and so must not be null.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.writeEnum(kind); first.encode(buf); buf.writeBoolean(second != null);
        if (second != null) second.encode(buf);
        buf.writeBoolean(queue); buf.writeBoolean(staff != null);
        if (staff != null) buf.writeUUID(staff);
    }

    /**
     * Reads fields in exactly the order encode writes them; a false presence flag leaves second or
     * staff null.
     */
    public static NavyCommandPacket decode(FriendlyByteBuf buf) {
        Kind kind = buf.readEnum(Kind.class); NavyAnchor first = NavyAnchor.decode(buf);
        NavyAnchor second = buf.readBoolean() ? NavyAnchor.decode(buf) : null;
        boolean queue = buf.readBoolean();
        return new NavyCommandPacket(kind, first, second, queue, buf.readBoolean() ? buf.readUUID() : null);
    }

    /**
     * True only for an ATTACK_MOVE whose two anchors name the same ship, both with surface id
     * equal to that ship id, and whose second anchor has a zero local offset; handle treats this
     * as an order to attack that ship's hull.
     */
    boolean targetsHull() {
        return kind == Kind.ATTACK_MOVE && second != null && !first.isWorld() && first.ship().equals(first.surface())
                && first.ship().equals(second.ship()) && second.ship().equals(second.surface())
                && second.local().equals(Vec3.ZERO);
    }

    public static void handle(ServerPlayer player, NavyCommandPacket packet) {
        // Drops dead or spectating players and anchors with non-finite coordinates before anything
        // is resolved; the second anchor is only checked when present.
        if (player == null || !player.isAlive() || player.isSpectator()
                || !packet.first.finite() || packet.second != null && !packet.second.finite()) return;
        String failure = null;
        if (packet.kind == Kind.BOARD) {
            AbstractGalleyEntity ship = NavyIndex.get(player.level(), packet.first.ship());
            // A ship with locked sailing orders ignores boarding without any message to the
            // player.
            if (ship != null && ship.isSailingOrderLocked()) return;
            // A shore landing is a world anchor whose ship id is NavyAnchor.WORLD; in that case
            // second.local() is used as a world position, both for the range check and for
            // NavyShore.supported.
            boolean shore = packet.second != null && packet.second.isWorld() && packet.second.ship().equals(NavyAnchor.WORLD);
            AbstractGalleyEntity targetShip = packet.second == null || shore ? null
                    : NavyIndex.get(player.level(), packet.second.ship());
            // Only the first failing check sets the message key, so an invalid ship is reported
            // before missing control, range, recall freeze, unsupported shore or the queue limit.
            if (ship == null || packet.second == null || !shore && (targetShip == null || ship == targetShip
                    || !targetShip.isAlive()) || !ship.isAlive()) {
                failure = "invalid_surface";
            } else if (!ServerRelationHelper.hasControlOver(player, ship) || player.distanceToSqr(ship) > 200D * 200D
                    || (shore ? player.position().distanceToSqr(packet.second.local()) > 200D * 200D
                    : player.distanceToSqr(targetShip) > 200D * 200D)) {
                failure = "no_control";
            } else if (ship.isArmyRecallFrozen() || targetShip != null && targetShip.isArmyRecallFrozen()) {
                failure = "unavailable";
            } else if (shore && !NavyShore.supported(player,
                    packet.second.local(), 0.9D, 1.95D)) {
                failure = "invalid_surface";
            } else if (packet.queue && ship.getGoalQueue().stream().filter(o -> o.goal instanceof NavyBoardingGoal)
                    .count() >= 64L) {
                failure = "limit";
            } else {
                // Temporary control is taken before goals change; for a non-queued order the
                // formation manager is notified and the ship's own goals cleared, so the boarding
                // goal replaces the current order rather than following it.
                ArmyManager.get(player.server).beginTemporaryControl(player, List.of(ship));
                if (!packet.queue) {
                    MarchFormationManager.beforeExternalCommandExact(player, List.of(ship));
                    ship.clearOwnCommandedGoals();
                }
                ship.clearPatrolPoints();
                if (ship.isPlayerOperating()) ship.stopPlayerOperation();
                ship.addCustomGoal(0, new NavyBoardingGoal(ship, packet.second, player.getUUID()));
            }
            // The key is the failure suffix appended to a fixed prefix, for example "limit" gives
            // message.hundred_years_war.navy.limit; the true flag shows it on the action bar.
            if (failure != null) {
                player.displayClientMessage(Component.translatable("message.hundred_years_war.navy." + failure), true);
            }
            return;
        } else if (packet.kind == Kind.CONNECT) {
            // A connect request is handled as a boarding order.
            handle(player, new NavyCommandPacket(Kind.BOARD, packet.first, packet.second, packet.queue, packet.staff));
            return;
        } else if (packet.kind == Kind.DISCONNECT) {
            AbstractGalleyEntity ship = NavyIndex.get(player.level(), packet.first.ship());
            // disconnect returns a message key on failure and null on success, so null here means
            // nothing is shown.
            failure = ship == null ? "invalid_surface" : NavyConnections.disconnect(player, ship);
            if (failure != null) {
                player.displayClientMessage(Component.translatable("message.hundred_years_war.navy." + failure), true);
            }
            return;
        }
        NavySurface surface = packet.first.resolve(player.level());
        Vec3 target = packet.first.world(player.level());
        // The remaining kinds need a resolvable surface and a world point within 200 blocks of the
        // player, otherwise the order is dropped silently.
        if (surface == null || target == null || target.distanceToSqr(player.position()) > 200D * 200D) return;
        boolean movementIntent = packet.kind == Kind.MOVE || packet.kind == Kind.ATTACK_MOVE
                || packet.kind == Kind.PATROL;
        // On a deck surface, MOVE, ATTACK_MOVE and PATROL need the point to lie on the hull, while
        // BOMBARD and UNLOAD need a deck point.
        if (surface.isDeck() && (movementIntent
                ? !NavySurfaceQuery.isHullPoint(surface.owner(), target)
                : !NavySurfaceQuery.isDeckPoint(surface.owner(), target))) return;
        // Other surfaces only need the point inside their bounds, widened by 0.02 to allow for
        // points on the boundary.
        if (!surface.isDeck() && !surface.bounds().inflate(0.02D).contains(target)) return;
        // An ATTACK_MOVE with a second anchor is accepted only when it is a hull attack.
        if (packet.kind == Kind.ATTACK_MOVE && packet.second != null && !packet.targetsHull()) return;
        AbstractGalleyEntity hullTarget = packet.targetsHull() ? NavyIndex.get(player.level(), packet.second.ship()) : null;
        // The hull target must be the very ship that owns the clicked surface, alive, not removed
        // and in the player's level.
        if (packet.targetsHull() && (hullTarget == null || hullTarget != surface.owner() || !hullTarget.isAlive()
                || hullTarget.isRemoved() || hullTarget.level() != player.level())) {
            return;
        }
        SelectionSystem.Selection selection = SelectionSystem.getSelection(player);
        selection.refreshEntities();
        // Actors come from the staff's team list when a staff id is given, else from the refreshed
        // selection; after expansion only living actors in this level that the player controls
        // remain.
        List<BaseCombatEntity> actors = MarchFormationManager.expandSelection(player,
                packet.staff == null ? selection.getEntities() : staffSelection(player, packet.staff)).stream()
                .filter(actor -> actor.isAlive() && !actor.isRemoved() && actor.level() == player.level()
                        && ServerRelationHelper.hasControlOver(player, actor)).toList();
        if (packet.kind == Kind.MOVE || packet.kind == Kind.ATTACK_MOVE) {
            // Armed galleys that pass admitsHullAttack attack the hull first; the vessel filter
            // below then leaves out armed ships, so one ship never gets both an attack and a move.
            if (hullTarget != null) issueHullAttacks(player, actors, hullTarget, packet.queue);
            // MOVE asks whether the ship may follow the surface owner, while ATTACK_MOVE asks
            // whether it may move to the anchor itself.
            List<BaseCombatEntity> vessels = actors.stream().filter(actor -> actor instanceof AbstractGalleyEntity
                    && (hullTarget == null || !((AbstractGalleyEntity) actor).hasShipWeapons())
                    && (packet.kind == Kind.MOVE
                    ? ManualOrderAdmission.canFollow(actor, surface.owner())
                    : ManualOrderAdmission.canMove(actor, packet.first))).toList();
            if (!vessels.isEmpty()) {
                NavyPathPerf.beginBatch(vessels, "navy_ship_" + packet.kind.name(), packet.queue);
                ArmyManager.get(player.server).beginTemporaryControl(player, vessels);
                if (!packet.queue) MarchFormationManager.beforeExternalCommandExact(player, vessels);
                // MOVE makes every vessel follow the ship that owns the surface; ATTACK_MOVE moves
                // the vessels in formation groups toward the block containing the target, with the
                // commands that existed before handed to the finishing step.
                if (packet.kind == Kind.MOVE) for (BaseCombatEntity vessel : vessels) {
                    MarchFormationManager.issueOrdinaryFollow(vessel, surface.owner(), packet.queue);
                } else {
                    Set<Goal> previous = ManualSurfaceMovement.existingCommands(vessels);
                    FormationManager.moveByFormationGroups(vessels, BlockPos.containing(target), 3, packet.queue);
                    MarchFormationManager.finishManualMoveDispatch(vessels, previous);
                }
            }
        }
        // Galleys are left out of movement kinds here because they were handled above, but kept
        // for BOMBARD and UNLOAD; only the movement kinds go through admits.
        List<BaseCombatEntity> selected = actors.stream()
                .filter(actor -> !(actor instanceof AbstractGalleyEntity)
                        || packet.kind == Kind.BOMBARD || packet.kind == Kind.UNLOAD)
                .filter(actor -> packet.kind == Kind.BOMBARD || packet.kind == Kind.UNLOAD
                        || admits(actor, packet)).toList();
        if (selected.isEmpty()) return;
        if (packet.kind != Kind.BOMBARD && packet.kind != Kind.UNLOAD) {
            // PATROL is never batched as queued, since a patrol order always rebuilds the patrol
            // route.
            NavyPathPerf.beginBatch(selected, "navy_" + packet.kind.name(),
                    packet.queue && packet.kind != Kind.PATROL);
            // One reservation set is shared by the deck slots and the fallback spiral across all
            // actors of this order, so two units are not given overlapping spots.
            NavySlotReservations reserved = new NavySlotReservations();
            NavyDeckSlots deckSlots = new NavyDeckSlots(packet.first, surface);
            record Placement(BaseCombatEntity unit, NavyAnchor slot) {}
            List<Placement> placements = new ArrayList<>();
            for (BaseCombatEntity actor : selected) {
                String rejection = null;
                long preparedAt = HywLogger.ENABLE_NAV_PATH_PERF ? System.nanoTime() : 0L;
                try {
                    NavyDeckSlots.Attempt attempt = deckSlots.take(actor, reserved);
                    // A supported deck slot is preferred; otherwise the spiral search around the
                    // anchor is used, and a null result rejects the unit.
                    NavyAnchor slot = attempt.supported() ? attempt.anchor() : slot(actor, packet.first, reserved);
                    if (slot == null) {
                        rejection = "slot_unavailable";
                    } else {
                        placements.add(new Placement(actor, slot));
                    }
                } finally {
                    NavyPathPerf.preparation(actor, "slot", preparedAt);
                    if (rejection != null) NavyPathPerf.rejected(actor, rejection);
                }
            }
            if (!placements.isEmpty()) {
                List<BaseCombatEntity> accepted = placements.stream().map(Placement::unit).toList();
                ArmyManager.get(player.server).beginTemporaryControl(player, accepted);
                // PATROL notifies the formation manager even when queued, matching the goal
                // clearing below.
                if (!packet.queue || packet.kind == Kind.PATROL) {
                    MarchFormationManager.beforeExternalCommandExact(player, accepted);
                }
            }
            // Existing commands are captured before new goals are added so the finishing step can
            // tell old orders from the new ones.
            Set<Goal> previousCommands = ManualSurfaceMovement.existingCommands(
                    placements.stream().map(Placement::unit).toList());
            for (Placement placement : placements) {
                BaseCombatEntity actor = placement.unit();
                // A queued patrol keeps patrol goals and clears the rest, and each call appends
                // one naval patrol point, up to 128, so repeated queued patrol orders build a
                // route; a non-queued one clears all commanded goals first.
                if (packet.kind == Kind.PATROL) {
                    if (!packet.queue) actor.clearCommandedGoals();
                    else actor.clearNonPatrolCommandedGoals();
                    actor.getPatrolPoints().clear();
                    if (actor.getNavyPatrolPoints().size() < 128) actor.getNavyPatrolPoints().add(placement.slot());
                } else {
                    if (!packet.queue) actor.clearCommandedGoals();
                    actor.clearPatrolPoints();
                    // ATTACK_MOVE goals go in at priority 3 and MOVE goals at priority 1.
                    actor.addCustomGoal(packet.kind == Kind.ATTACK_MOVE ? 3 : 1,
                            new NavyMoveGoal(actor, placement.slot(), packet.first));
                }
            }
            MarchFormationManager.finishManualMoveDispatch(placements.stream().map(Placement::unit).toList(),
                    previousCommands);
            return;
        }
        boolean unloading = packet.kind == Kind.UNLOAD;
        // UNLOAD keeps only actors that can unload passengers and BOMBARD only actors that can
        // attack a position; the rest are dropped before control is taken.
        selected = selected.stream().filter(actor -> unloading ? actor instanceof UnloadPassengerable
                : actor instanceof PositionAttackable).toList();
        if (selected.isEmpty()) return;
        ArmyManager.get(player.server).beginTemporaryControl(player, selected);
        if (!packet.queue) MarchFormationManager.beforeExternalCommandExact(player, selected);
        for (BaseCombatEntity actor : selected) {
            if (!packet.queue) {
                // Galleys clear only their own commanded goals, while other units clear all
                // commanded goals.
                if (actor instanceof AbstractGalleyEntity vessel) vessel.clearOwnCommandedGoals();
                else actor.clearCommandedGoals();
            }
            actor.clearPatrolPoints();
            // Each actor gets the first anchor as its naval position target, and the unloading
            // flag picks unloading over bombardment.
            actor.getNavyPositionTargets().set(actor, packet.first, unloading);
        }
    }

    /**
     * Gives every armed galley that passes admitsHullAttack an attack goal on the target ship at
     * priority 1; all goals in the batch share one marker batch id.
     */
    private static void issueHullAttacks(ServerPlayer player, List<BaseCombatEntity> actors,
            AbstractGalleyEntity target, boolean queue) {
        List<BaseCombatEntity> armed = actors.stream().filter(actor -> admitsHullAttack(actor, target)).toList();
        if (armed.isEmpty()) return;
        NavyPathPerf.beginBatch(armed, "navy_hull_attack", queue);
        ArmyManager.get(player.server).beginTemporaryControl(player, armed);
        if (!queue) MarchFormationManager.beforeExternalCommandExact(player, armed);
        UUID markerBatch = UUID.randomUUID();
        for (BaseCombatEntity actor : armed) {
            if (!queue) actor.clearOwnCommandedGoals();
            actor.clearPatrolPoints();
            TargetAttackGoal goal = new TargetAttackGoal(actor, 1.0D, actor.getAttackReach(), target);
            goal.setCommandMarkerBatch(markerBatch);
            actor.addCustomGoal(1, goal);
        }
    }

    /**
     * A ship may attack a hull only when it is a galley with ship weapons, is not the target
     * itself, and the target is alive, not removed and in the same level; combat logic must be
     * allowed, and no relation protection, disabled targeting, blacklist or invisibility rule may
     * block it.
     */
    static boolean admitsHullAttack(BaseCombatEntity actor, AbstractGalleyEntity target) {
        return actor instanceof AbstractGalleyEntity vessel && vessel.hasShipWeapons()
                && target != vessel && target.isAlive() && !target.isRemoved() && target.level() == vessel.level()
                && actor.canExecuteCombatLogic() && !ServerRelationHelper.isRelationProtected(actor, target)
                && !CombatTargetingHelper.isCombatTargetingDisabled(actor, target)
                && !CombatTargetingHelper.isBlacklistedTarget(actor, target)
                && !CombatTargetingHelper.shouldRejectInvisibleBaseCombatTarget(actor, target);
    }

    /**
     * Returns ManualOrderAdmission.canMove for the first anchor; the debug details are built
     * lazily in a supplier, and only for refused actors when boarding debug is on.
     */
    private static boolean admits(BaseCombatEntity actor, NavyCommandPacket packet) {
        boolean allowed = ManualOrderAdmission.canMove(actor, packet.first);
        if (!allowed && HywLogger.ENABLE_NAVY_BOARDING_DEBUG) {
            NavyBoardingDebug.state(actor, "manual_order_admission",
                    packet.kind + ":" + packet.first.ship(), () -> {
                NavySurface surface = packet.first.resolve(actor.level());
                return "kind=" + packet.kind + " target=" + packet.first
                        + " source=" + CombatSurfaceTarget.capture(actor)
                        + " relationSubject=" + ServerRelationHelper.getRelationUUID(actor)
                        + " targetRelationSubject=" + (surface == null ? null
                        : ServerRelationHelper.getRelationUUID(surface.owner()))
                        + " friendly=" + (surface != null && NavyWaterRescue.friendly(actor, surface.owner()));
            });
        }
        return allowed;
    }

    /**
     * Returns an empty list unless the main hand holds a command staff whose id matches; entries
     * are read as strings from TeamEntityUUIDs, at most 256, only within 200 blocks, and malformed
     * UUID strings are skipped.
     */
    private static List<BaseCombatEntity> staffSelection(ServerPlayer player, UUID id) {
        ItemStack stack = player.getMainHandItem();
        if (!(stack.getItem() instanceof CommandStaffItem) || !CommandStaffItem.getItemUUID(stack).equals(id)) return List.of();
        CompoundTag tag = ItemStackNbtCompat.getTag(stack);
        if (tag == null) return List.of();
        ListTag ids = tag.getList("TeamEntityUUIDs", Tag.TAG_STRING);
        List<BaseCombatEntity> result = new ArrayList<>();
        for (int i = 0; i < Math.min(256, ids.size()); i++) {
            try {
                Entity entity = player.serverLevel().getEntity(UUID.fromString(ids.getString(i)));
                if (entity instanceof BaseCombatEntity actor && player.distanceToSqr(actor) <= 200D * 200D) {
                    result.add(actor);
                }
            } catch (IllegalArgumentException ignored) { }
        }
        return result;
    }

    /**
     * Searches up to 160 points on a golden-angle spiral around the anchor: radius spacing times
     * sqrt(i), so with spacing 0.8, i=1 sits at 0.8 and i=4 at 1.6. Each point is projected to
     * world space and dropped vertically from 0.4 above to 0.4 below onto the surface bounds. The
     * first contact where the body can stand and which overlaps no reservation is reserved and
     * returned, else null.
     */
    private static NavyAnchor slot(BaseCombatEntity actor, NavyAnchor target, NavySlotReservations reserved) {
        NavySurface surface = target.resolve(actor.level());
        if (surface == null) return null;
        Entity body = DeckTraversal.body(actor);
        // Spacing is the body width plus 0.15 but never below 0.8; a width of 0.6 gives 0.8 and a
        // width of 1.0 gives 1.15.
        double spacing = Math.max(0.8D, body.getBbWidth() + 0.15D);
        for (int i = 0; i < 160; i++) {
            double radius = i == 0 ? 0D : spacing * Math.sqrt(i);
            double angle = i * 2.399963229728653D;
            Vec3 local = target.local().add(Math.cos(angle) * radius, 0D, Math.sin(angle) * radius);
            Vec3 projected = surface.frame().world(local);
            Vec3 contact = surface.bounds().clip(projected.add(0D, 0.4D, 0D), projected.add(0D, -0.4D, 0D)).orElse(null);
            if (contact == null) continue;
            NavyAnchor candidate = new NavyAnchor(target.ship(), target.surface(), surface.frame().local(contact));
            Vec3 feet = NavySurfaceQuery.place(body, candidate);
            if (feet != null && !reserved.overlaps(feet, spacing)) {
                reserved.add(feet, spacing);
                return candidate;
            }
        }
        return null;
    }
}
