/*
 * Tracks, on the client, the command staff held in the main hand and the combat entities whose
 * UUIDs are stored in its "TeamEntityUUIDs" NBT list. From those entities it derives the render
 * markers (a move block, an attack-move block, an attack entity) out of the target map kept by
 * SelectionHandler. clientTick drives everything each tick. It refreshes the held staff, rebuilds
 * the team set and the markers, then merges living, controllable team members into the regular
 * selection list. It remembers which UUIDs it added so it can take them out again when they leave
 * the team or the staff is put away. Whenever that merge changes the list, the selection is resent
 * to the server.
 */
package minelio.hundred_years_war.client.item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.client.freecam.selection.SelectionHandler;
import minelio.hundred_years_war.client.freecam.selection.TargetInfo;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.item.CommandStaffItem;
import minelio.hundred_years_war.main.utils.FormationTypes;
import minelio.hundred_years_war.main.utils.ItemStackNbtCompat;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

public class CommandStaffHandler {

    /**
     * Created on the first getInstance call and never replaced, so all the state below is shared
     * by every caller.
     */
    private static CommandStaffHandler instance;
    /**
     * Holds the stack returned by getMainHandItem, so NBT reads follow the held item; null
     * whenever the main hand holds no command staff.
     */
    private ItemStack currentCommandStaff;
    /**
     * Only entities in the client's current render list can be present, so a team member whose
     * UUID is in the NBT but is not loaded is absent here.
     */
    private final Set<BaseCombatEntity> teamEntities = new HashSet<>();
    /**
     * Only UUIDs this handler itself pushed into the regular selection are recorded, in insertion
     * order. Entities the player selected some other way never appear here and are never removed
     * by the bridge.
     */
    private final Set<UUID> temporarySelectionEntityIds = new LinkedHashSet<>();
    /**
     * Set by suppressTargetRenderUntilNextCommand and cleared by every target setter and whenever
     * the staff leaves the main hand.
     */
    private boolean suppressRenderFromNbt = false;

    private BlockPos targetBlockPos;
    private Entity attackTargetEntity;
    private BlockPos attackMoveBlockPos;

    private CommandStaffHandler() {
    }

    /**
     * Lazy creation without synchronization: whichever caller arrives first creates the single
     * instance.
     */
    public static CommandStaffHandler getInstance() {
        if (instance == null) {
            instance = new CommandStaffHandler();
        }
        return instance;
    }

    /**
     * The team set must be rebuilt before the render targets, because updateRenderTargets looks up
     * targets per team entity. Because this runs every tick, values passed to the setters are
     * overwritten by the next rebuild while a staff is held.
     */
    public void updateCurrentCommandStaff(Player player) {
        ItemStack mainHandItem = player.getMainHandItem();

        if (!mainHandItem.isEmpty() && mainHandItem.getItem() instanceof CommandStaffItem) {
            currentCommandStaff = mainHandItem;
            updateTeamEntities();
            updateRenderTargets();
        } else {
            currentCommandStaff = null;
            teamEntities.clear();
            clearRenderData();
            suppressRenderFromNbt = false;
        }
    }

    /**
     * Tag type 9 is the NBT list id and 8 the string id, so a list whose elements are not strings
     * reads as empty. Example: a list holding two UUIDs where only one entity is loaded leaves one
     * entity in the set.
     */
    private void updateTeamEntities() {
        teamEntities.clear();

        Minecraft mc = Minecraft.getInstance();
        if (currentCommandStaff == null || mc.level == null) return;

        if (!ItemStackNbtCompat.hasTag(currentCommandStaff)) return;
        if (!ItemStackNbtCompat.getTag(currentCommandStaff).contains("TeamEntityUUIDs", Tag.TAG_LIST)) {
            return;
        }

        List<UUID> teamUUIDs = new ArrayList<>();
        ListTag uuidList = ItemStackNbtCompat.getTag(currentCommandStaff).getList("TeamEntityUUIDs", Tag.TAG_STRING);
        for (int i = 0; i < uuidList.size(); i++) {
            String uuidString = uuidList.getString(i);
            // A malformed string makes UUID.fromString throw here, whereas getTeamEntityIds skips
            // such entries.
            teamUUIDs.add(UUID.fromString(uuidString));
        }

        // teamUUIDs is a List, so each contains call is a linear scan, and the cost grows with
        // loaded entities times team size.
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (entity instanceof BaseCombatEntity && teamUUIDs.contains(entity.getUUID())) {
                teamEntities.add((BaseCombatEntity) entity);
            }
        }
    }

    /**
     * For each category the first match wins, following the iteration order of the HashSet and of
     * each target set. Example: if A has "target" at (10,64,5) and B has "formTarget" at
     * (20,64,5), whichever is visited first fills targetBlockPos and the other is ignored. Types
     * not named in the switch are skipped.
     */
    private void updateRenderTargets() {
        targetBlockPos = null;
        attackTargetEntity = null;
        attackMoveBlockPos = null;
        if (suppressRenderFromNbt) return;

        for (BaseCombatEntity entity : teamEntities) {
            CopyOnWriteArraySet<TargetInfo> targets =
                    SelectionHandler.getInstance().getCombinedTargetMap().get(entity);
            
            if (targets == null) continue;

            for (TargetInfo target : targets) {
                switch (target.getType()) {
                    case "target":
                    case "formTarget":
                        if (targetBlockPos == null) {
                            targetBlockPos = target.getPosition();
                        }
                        break;
                    case "attackTarget":
                    case "formAttackTarget":
                        if (attackMoveBlockPos == null) {
                            attackMoveBlockPos = target.getPosition();
                        }
                        break;
                    case "entityTarget":
                        if (attackTargetEntity == null) {
                            attackTargetEntity = target.getHywTarget();
                        }
                        break;
                }
            }
        }
    }

    public void setTargetBlockPos(BlockPos pos) {
        suppressRenderFromNbt = false;
        this.targetBlockPos = pos;
    }

    public void setAttackMoveBlockPos(BlockPos pos) {
        suppressRenderFromNbt = false;
        this.attackMoveBlockPos = pos;
    }

    /**
     * The entity argument is not stored; all three markers end up null.
     */
    public void setTargetEntity(Entity entity) {
        suppressRenderFromNbt = false;
        this.targetBlockPos = null;
        this.attackMoveBlockPos = null;
        this.attackTargetEntity = null;

    }

    /**
     * An entity attack replaces both block markers, so only the entity marker remains until the
     * next rebuild.
     */
    public void setAttackTargetEntity(Entity entity) {
        suppressRenderFromNbt = false;
        this.targetBlockPos = null;
        this.attackMoveBlockPos = null;
        this.attackTargetEntity = entity;
    }

    public BlockPos getTargetBlockPos() {
        return targetBlockPos;
    }

    /**
     * attackTarget chooses between the attack-move types and the plain move types. The first
     * matching target that has a navy anchor is converted to a world position at the client's
     * partial tick. Returns null when no loaded team member has such a target.
     */
    public Vec3 getNavyTarget(boolean attackTarget) {
        for (BaseCombatEntity entity : teamEntities) {
            CopyOnWriteArraySet<TargetInfo> targets =
                    SelectionHandler.getInstance().getCombinedTargetMap().get(entity);
            if (targets == null) continue;
            for (TargetInfo target : targets) {
                boolean typeMatch = attackTarget
                        ? target.getType().equals("attackTarget") || target.getType().equals("formAttackTarget")
                        : target.getType().equals("target") || target.getType().equals("formTarget");
                if (typeMatch && target.getNavyAnchor() != null) {
                    return target.getNavyAnchor().world(entity.level(), SableEntityRotationCompat.getClientPartialTick());
                }
            }
        }
        return null;
    }

    public BlockPos getAttackMoveBlockPos() {
        return attackMoveBlockPos;
    }

    public Entity getAttackTargetEntity() {
        return attackTargetEntity;
    }

    /**
     * Returns the live set, which is cleared and refilled every tick; callers that modify it
     * change this handler's state.
     */
    public Set<BaseCombatEntity> getTeamEntities() {
        return teamEntities;
    }

    /**
     * Unlike getTeamEntities, this reads UUIDs straight from NBT, so it includes members that are
     * not loaded. Unparseable strings are skipped, and the result is an immutable empty list when
     * there is no staff, tag or list.
     */
    public List<UUID> getTeamEntityIds() {
        if (currentCommandStaff == null || !ItemStackNbtCompat.hasTag(currentCommandStaff)) {
            return Collections.emptyList();
        }
        CompoundTag nbt = ItemStackNbtCompat.getTag(currentCommandStaff);
        if (nbt == null) return Collections.emptyList();
        if (!nbt.contains("TeamEntityUUIDs", Tag.TAG_LIST)) return Collections.emptyList();

        ListTag uuidList = nbt.getList("TeamEntityUUIDs", Tag.TAG_STRING);
        List<UUID> ids = new ArrayList<>();
        for (int i = 0; i < uuidList.size(); i++) {
            String uuidString = uuidList.getString(i);
            try {
                ids.add(UUID.fromString(uuidString));
            } catch (Exception ignored) {}
        }
        return ids;
    }

    public boolean hasActiveFormationInTeam() {
        for (BaseCombatEntity entity : teamEntities) {
            // && binds tighter than ||, so a combined formation alone is enough, while a group id
            // also needs an active formation type.
            if (entity.hasCombinedFormation() || entity.getFormationGroupId() != null && FormationTypes.isActive(entity.getFormationType())) {
                return true;
            }
        }
        return false;
    }

    public boolean isEntityInTeam(Entity entity) {
        return entity instanceof BaseCombatEntity && teamEntities.contains(entity);
    }

    public void clearRenderData() {
        targetBlockPos = null;
        attackMoveBlockPos = null;
        attackTargetEntity = null;
    }

    /**
     * Clears the markers now; they stay cleared until a target setter runs or the staff leaves
     * the main hand.
     */
    public void suppressTargetRenderUntilNextCommand() {
        suppressRenderFromNbt = true;
        clearRenderData();
    }

    public void clientTick() {
        Minecraft mc = Minecraft.getInstance();
        // With no player, the bridge records are forgotten without touching the selection list.
        if (mc.player == null) {
            temporarySelectionEntityIds.clear();
            return;
        }

        updateCurrentCommandStaff(mc.player);
        // Must run after updateCurrentCommandStaff, since it reads the freshly set staff and the
        // rebuilt team set.
        syncSelectionBridgeToRegularSelection();
    }

    private void syncSelectionBridgeToRegularSelection() {
        if (currentCommandStaff == null) {
            // Putting the staff away removes every bridge-added entity and resends the selection
            // if anything was removed.
            clearTemporaryBridgeSelection(true);
            return;
        }

        SelectionHandler selectionHandler = SelectionHandler.getInstance();
        List<Entity> selectedEntities = selectionHandler.getSelectedEntities();
        if (selectedEntities == null) {
            temporarySelectionEntityIds.clear();
            return;
        }

        boolean changed = false;
        Set<UUID> currentTeamIds = new LinkedHashSet<>();

        for (BaseCombatEntity teamEntity : teamEntities) {
            // Dead or uncontrolled members are not added to currentTeamIds, so the second pass
            // removes them if the bridge had added them.
            if (teamEntity == null || !teamEntity.isAlive() || !selectionHandler.hasControl(teamEntity)) {
                continue;
            }
            UUID entityId = teamEntity.getUUID();
            currentTeamIds.add(entityId);
            // Members that are already selected are not recorded, so the bridge never deselects
            // something the player chose.
            if (!selectedEntities.contains(teamEntity)) {
                selectedEntities.add(teamEntity);
                temporarySelectionEntityIds.add(entityId);
                // Patrol points are requested only for newly added members that have no entry yet.
                if (!selectionHandler.getPatrolPointsMap().containsKey(teamEntity)) {
                    ClientPacketHandler.sendPatrolPointsRequestPacket(teamEntity);
                }
                changed = true;
            }
        }

        // Example: X was added by the bridge and then dies. X is missing from currentTeamIds, so
        // removeIf drops it from the selection, its id leaves the set, and a packet follows.
        Iterator<UUID> iterator = temporarySelectionEntityIds.iterator();
        while (iterator.hasNext()) {
            UUID temporaryId = iterator.next();
            if (currentTeamIds.contains(temporaryId)) {
                continue;
            }
            boolean removed = selectedEntities.removeIf(entity -> temporaryId.equals(entity.getUUID()));
            // The id is forgotten even if the player had already deselected X; in that case
            // removed is false and no packet is sent for it.
            iterator.remove();
            if (removed) {
                changed = true;
            }
        }

        // Sending only on change keeps a steady state from producing a packet every tick.
        if (changed) {
            syncSelectionPacket(selectionHandler, selectedEntities);
        }
    }

    private void clearTemporaryBridgeSelection(boolean syncPacket) {
        if (temporarySelectionEntityIds.isEmpty()) {
            return;
        }

        SelectionHandler selectionHandler = SelectionHandler.getInstance();
        List<Entity> selectedEntities = selectionHandler.getSelectedEntities();
        boolean changed = false;
        if (selectedEntities != null) {
            // removeIf reports whether anything was actually removed, which decides whether a
            // packet is needed.
            changed = selectedEntities.removeIf(entity -> temporarySelectionEntityIds.contains(entity.getUUID()));
        }
        temporarySelectionEntityIds.clear();

        if (syncPacket && changed) {
            syncSelectionPacket(selectionHandler, selectedEntities);
        }
    }

    /**
     * Keeps only controllable BaseCombatEntity instances, de-duplicated in selection order.
     * Example: [A, B, A, pig] with A and B controlled sends [A, B].
     */
    private void syncSelectionPacket(SelectionHandler selectionHandler, List<Entity> selectedEntities) {
        if (selectedEntities == null) {
            return;
        }
        Set<UUID> selectedIds = new LinkedHashSet<>();
        for (Entity entity : selectedEntities) {
            if (entity instanceof BaseCombatEntity && selectionHandler.hasControl(entity)) {
                selectedIds.add(entity.getUUID());
            }
        }
        ClientPacketHandler.sendSelectionPacket(new ArrayList<>(selectedIds));
    }
}
