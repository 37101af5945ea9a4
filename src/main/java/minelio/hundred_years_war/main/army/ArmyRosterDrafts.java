/*
 * Keeps one pending roster edit per player: role changes staged for units of a single army,
 * applied only when the player commits. stage checks each requested change against units seen with
 * the draft laid over them (view, members, summary) and records it, while summary recounts roles
 * from that view. close either drops the draft or checks everything again and passes the final
 * role map to the manager. touch timestamps drafts and tick removes idle ones; prune drops changes
 * whose unit has since moved, died or changed owner.
 */
package minelio.hundred_years_war.main.army;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.network.packets.ArmyStatePacket;

final class ArmyRosterDrafts {
    private final ArmyManager manager;

    /**
     * Stores the army and role the unit had when it was staged, next to the target role; prune
     * compares the first two with the live unit to detect changes made elsewhere.
     */
    private record Change(UUID originalArmy, ArmyData.Role originalRole, ArmyData.Role role) {}
    /**
     * A draft belongs to one army; reserveUnlocked latches once the drafted army has been seen
     * full and stays set for as long as the draft lives.
     */
    private static final class Draft { final UUID army; final Map<UUID, Change> changes = new LinkedHashMap<>(); boolean reserveUnlocked; long touched; Draft(UUID army) { this.army = army; } }
    /**
     * Keyed by player UUID, so each player has at most one draft.
     */
    private final Map<UUID, Draft> drafts = new LinkedHashMap<>();

    ArmyRosterDrafts(ArmyManager manager) { this.manager = manager; }

    void clear() { drafts.clear(); }
    void discard(UUID player) { drafts.remove(player); }
    boolean dirty(UUID player) { Draft draft = drafts.get(player); return draft != null && !draft.changes.isEmpty(); }
    UUID editing(UUID player) { Draft draft = drafts.get(player); return draft == null ? null : draft.army; }

    /**
     * Uses overworld game time, the same clock tick compares against; stage refreshes it on every
     * call.
     */
    void touch(UUID player) { Draft draft = drafts.get(player); if (draft != null) draft.touched = manager.server.overworld().getGameTime(); }
    // Drafts left untouched for more than 12000 game ticks expire
    void tick() { long now = manager.server.overworld().getGameTime(); drafts.entrySet().removeIf(entry -> now - entry.getValue().touched > 12000L); }

    /**
     * A change is dropped when its unit is gone, dead or owned by someone else, or no longer has
     * the army and role recorded at staging, so a stale entry never overrides a change made
     * elsewhere.
     */
    private void prune(ServerPlayer player, Draft draft) {
        draft.changes.entrySet().removeIf(entry -> {
            ArmyData.Unit unit = manager.data.units.get(entry.getKey());
            Change change = entry.getValue();
            return unit == null || !unit.alive() || !unit.owner.equals(player.getUUID()) || !Objects.equals(unit.army, change.originalArmy) || unit.role != change.originalRole;
        });
    }

    /**
     * Returns the unit as it would be after commit. Units without a staged change, or not owned by
     * the player, come back as the live object. Otherwise a copy rebuilt from the unit's summary
     * gets the staged role, and its army becomes the draft's army, or null when the role is
     * unassigned.
     */
    ArmyData.Unit view(ServerPlayer player, ArmyData.Unit unit) {
        Draft draft = drafts.get(player.getUUID());
        Change change = draft == null ? null : draft.changes.get(unit.id);
        if (change == null || !unit.owner.equals(player.getUUID())) return unit;
        ArmyData.Unit copy = ArmyData.Unit.fromTag(unit.summary());
        copy.role = change.role;
        copy.army = change.role == ArmyData.Role.UNASSIGNED ? null : draft.army;
        return copy;
    }

    /**
     * Lists live units the player owns whose drafted army is this one, so staged additions count
     * and staged removals don't.
     */
    private List<ArmyData.Unit> members(ServerPlayer player, ArmyData.Army army) {
        return manager.data.units.values().stream().filter(unit -> unit.alive() && unit.owner.equals(player.getUUID())).map(unit -> view(player, unit)).filter(unit -> army.id.equals(unit.army)).toList();
    }

    /**
     * A null entity, or one the player owns, is allowed. An entity with another owner passes only
     * for a naval unit whose galley has no owner, is in the world, matches the unit's epoch, and
     * is unassigned or already in this army.
     */
    private boolean canManage(ServerPlayer player, ArmyData.Army army, ArmyData.Unit unit, BaseCombatEntity actual) {
        if (unit == null || !unit.owner.equals(player.getUUID())) return false;
        if (actual == null || player.getUUID().equals(actual.getOwnerUUID())) return true;
        return unit.naval && actual instanceof AbstractGalleyEntity && actual.getOwnerUUID() == null && unit.presence == ArmyData.Presence.WORLD && actual.getArmyEpoch() == unit.epoch && (unit.army == null || army.id.equals(unit.army));
    }

    /**
     * Starts from the manager's summary and overwrites General and the role counts with drafted
     * values; pruning happens only when the draft is for this army.
     */
    CompoundTag summary(ServerPlayer player, ArmyData.Army army) {
        CompoundTag tag = manager.armySummary(army);
        Draft draft = drafts.get(player.getUUID());
        if (draft != null && draft.army.equals(army.id)) prune(player, draft);
        List<ArmyData.Unit> members = members(player, army);
        // Cleared first, so a drafted roster with no general reports none instead of the stored
        // one.
        tag.remove("General");
        members.stream().filter(unit -> unit.role == ArmyData.Role.GENERAL).findFirst().ifPresent(unit -> tag.putUUID("General", unit.id));
        tag.putInt("Generals", (int) members.stream().filter(unit -> unit.role == ArmyData.Role.GENERAL).count());
        tag.putInt("Residents", (int) members.stream().filter(unit -> unit.role == ArmyData.Role.RESIDENT).count());
        tag.putInt("Reserves", (int) members.stream().filter(unit -> unit.role == ArmyData.Role.RESERVE).count());
        // Full means exactly one general and residents at or above the limit; after that, reserves
        // stay unlocked for the draft even if later changes drop below it.
        boolean full = tag.getInt("Generals") == 1 && tag.getInt("Residents") >= army.residentLimit;
        if (draft != null && draft.army.equals(army.id) && full) draft.reserveUnlocked = true;
        tag.putBoolean("ReserveUnlocked", full || draft != null && draft.army.equals(army.id) && draft.reserveUnlocked);
        tag.putBoolean("DraftDirty", draft != null && draft.army.equals(army.id) && !draft.changes.isEmpty());
        return tag;
    }

    boolean stage(ServerPlayer player, ArmyData.Army army, List<UUID> ids, ArmyData.Role role) {
        Draft draft = drafts.get(player.getUUID());
        // A player with unsaved changes for another army must finish those first; an empty draft
        // for another army is just replaced.
        if (draft != null && !draft.army.equals(army.id) && !draft.changes.isEmpty()) { ArmyManager.message(player, "draft_finish_first"); return false; }
        if (draft == null || !draft.army.equals(army.id)) { draft = new Draft(army.id); drafts.put(player.getUUID(), draft); }
        touch(player.getUUID());
        prune(player, draft);
        CompoundTag counts = summary(player, army);
        // Every role other than general needs the drafted roster to already have a general.
        if (role != ArmyData.Role.GENERAL && !counts.hasUUID("General")) { ArmyManager.message(player, army, "draft_general_first"); return false; }
        // A deployed army only takes a change that names a general for a land army that has none.
        if (army.deployment != ArmyData.Deployment.IDLE && (army.isFleet() || role != ArmyData.Role.GENERAL || army.general != null)) { ArmyManager.message(player, army, "finish_withdrawal"); return false; }
        if (role == ArmyData.Role.RESERVE && !counts.getBoolean("ReserveUnlocked")) { ArmyManager.message(player, army, "draft_reserve_locked"); return false; }
        if (role == ArmyData.Role.GENERAL && ids.size() != 1) { ArmyManager.message(player, army, "assignment_failed"); return false; }
        // The counters start from drafted totals and are updated per accepted unit, so capacity
        // checks see earlier ids of the same request.
        int accepted = 0, residents = counts.getInt("Residents"), reserves = counts.getInt("Reserves"), vacancies = manager.recruitment.vacancies(army);
        boolean capacityRejected = false;
        for (UUID id : ids) {
            ArmyData.Unit unit = manager.data.units.get(id);
            // Skips units that are missing, dead, foreign, busy, possessed or in another army,
            // and, for any role except unassigned, units the army doesn't accept.
            if (unit == null || !unit.alive() || !unit.owner.equals(player.getUUID()) || unit.operation != ArmyData.Operation.NONE || unit.presence == ArmyData.Presence.POSSESSED || (unit.army != null && !army.id.equals(unit.army)) || role != ArmyData.Role.UNASSIGNED && !army.accepts(unit)) continue;
            BaseCombatEntity actual = manager.entity(unit);
            if (!canManage(player, army, unit, actual)) continue;
            if (unit.formation != null && role == ArmyData.Role.UNASSIGNED) { ArmyManager.message(player, "formation_bound"); continue; }
            ArmyData.Unit current = view(player, unit);
            // Skips no-ops: a unit already in the target role in this army, or an unassign for a
            // unit that isn't in this army.
            if (current.role == role && (role == ArmyData.Role.UNASSIGNED || army.id.equals(current.army)) || role == ArmyData.Role.UNASSIGNED && !army.id.equals(current.army)) continue;
            // A free unit asked to become a resident goes to reserve when residents are full: with
            // residentLimit 4 and 4 drafted residents it is staged as RESERVE. It is refused for
            // capacity when reserves are full too, or when residents, reserves and vacancies
            // together already reach the combined limit.
            boolean fillAvailable = role == ArmyData.Role.RESIDENT && current.role == ArmyData.Role.UNASSIGNED && current.army == null;
            ArmyData.Role destination = fillAvailable && residents >= army.residentLimit ? ArmyData.Role.RESERVE : role;
            if (fillAvailable && (destination == ArmyData.Role.RESERVE && reserves >= army.reserveLimit() || residents + reserves + vacancies >= army.residentLimit + army.reserveLimit())) { capacityRejected = true; continue; }
            // A unit going to reserve must have an entity that storage accepts, when it has one.
            if (destination == ArmyData.Role.RESERVE && actual != null && !ArmyEntityStorage.canStore(actual)) { ArmyManager.message(player, "occupied"); continue; }
            if (role == ArmyData.Role.GENERAL) {
                // Promoting a general demotes the drafted current general to resident; if that
                // unit is missing, possessed or busy, the promotion is skipped.
                UUID previous = ArmyData.uuid(summary(player, army), "General");
                if (previous != null && !previous.equals(id)) {
                    ArmyData.Unit old = manager.data.units.get(previous);
                    if (old == null || old.presence == ArmyData.Presence.POSSESSED || old.operation != ArmyData.Operation.NONE) continue;
                    put(draft, old, ArmyData.Role.RESIDENT); residents++;
                }
            }
            // A draft holds at most 2048 changed units; at the cap the loop stops and the
            // remaining ids are not processed.
            if (!draft.changes.containsKey(id) && draft.changes.size() >= 2048) break;
            put(draft, unit, destination);
            if (current.role == ArmyData.Role.RESIDENT) residents--;
            if (current.role == ArmyData.Role.RESERVE) reserves--;
            if (destination == ArmyData.Role.RESIDENT) residents++;
            if (destination == ArmyData.Role.RESERVE) reserves++;
            accepted++;
        }
        // Runs summary again so reserveUnlocked can latch on the state after the whole batch.
        summary(player, army);
        // The capacity message wins over the generic failure, even when other units were accepted.
        if (capacityRejected) ArmyManager.message(player, army, "capacity");
        else if (accepted == 0) ArmyManager.message(player, army, "assignment_failed");
        return accepted > 0;
    }

    /**
     * Staging a unit back to its live role and army cancels its change instead of storing a no-op;
     * the recorded original is taken from the live unit.
     */
    private void put(Draft draft, ArmyData.Unit unit, ArmyData.Role role) {
        if (unit.role == role && (role == ArmyData.Role.UNASSIGNED || draft.army.equals(unit.army))) draft.changes.remove(unit.id);
        else draft.changes.put(unit.id, new Change(unit.army, unit.role, role));
    }

    /**
     * Always replies with a roster_commit packet that echoes request. When discarding or when
     * nothing is staged, the draft is dropped and success is reported.
     */
    void close(ServerPlayer player, boolean discard, String request) {
        Draft draft = drafts.get(player.getUUID());
        CompoundTag response = new CompoundTag();
        response.putString("Kind", "roster_commit");
        response.putString("Request", request);
        String reason = "";
        if (!discard && draft != null && !draft.changes.isEmpty()) {
            ArmyData.Army army = manager.data.armies.get(draft.army);
            if (army == null || !army.owner.equals(player.getUUID()) || army.archived) reason = "no_permission";
            else {
                // Looks up each staged unit's entity once before counting; the returned values are
                // not used here.
                for (UUID id : List.copyOf(draft.changes.keySet())) manager.entity(manager.data.units.get(id));
                CompoundTag counts = summary(player, army);
                response.put("Army", counts);
                // The drafted roster must have exactly one general, stay within the resident and
                // reserve limits, hold only units the army accepts, and leave room for vacancies.
                if (counts.getInt("Generals") != 1 || counts.getInt("Residents") > army.residentLimit || counts.getInt("Reserves") > army.reserveLimit() || members(player, army).stream().anyMatch(unit -> !army.accepts(unit)) || counts.getInt("Residents") + counts.getInt("Reserves") + manager.recruitment.vacancies(army) > army.residentLimit + army.reserveLimit()) reason = "draft_invalid";
                else if (army.deployment != ArmyData.Deployment.IDLE && (army.isFleet() || army.general != null || !draft.changes.values().stream().allMatch(change -> change.role == ArmyData.Role.GENERAL))) reason = "finish_withdrawal";
                else for (UUID id : draft.changes.keySet()) {
                    // Every staged unit is checked again as at staging time; the first failure
                    // stops the commit and leaves the draft in place.
                    ArmyData.Unit unit = manager.data.units.get(id);
                    BaseCombatEntity entity = manager.entity(unit);
                    if (unit == null || !unit.alive() || !unit.owner.equals(player.getUUID()) || unit.presence == ArmyData.Presence.POSSESSED || unit.operation != ArmyData.Operation.NONE || !canManage(player, army, unit, entity)) { reason = "draft_unit_busy"; break; }
                    if (draft.changes.get(id).role == ArmyData.Role.RESERVE && entity != null && !ArmyEntityStorage.canStore(entity)) { reason = "occupied"; break; }
                }
                // Only a fully valid draft is applied, as a unit-to-role map in staging order, and
                // then removed; on failure the draft stays so the player can correct it.
                if (reason.isEmpty()) {
                    Map<UUID, ArmyData.Role> roles = new LinkedHashMap<>();
                    draft.changes.forEach((id, change) -> roles.put(id, change.role));
                    manager.applyRosterDraft(army, roles);
                    drafts.remove(player.getUUID());
                    response.putBoolean("Success", true);
                }
            }
            response.putString("Reason", ArmyManager.messageKey(army, reason));
        } else {
            drafts.remove(player.getUUID());
            response.putBoolean("Success", true);
        }
        ServerPacketHandler.sendArmyState(player, new ArmyStatePacket(response));
    }
}
