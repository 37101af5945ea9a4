/*
 * Keeps two per-player stores keyed by player UUID so a replacement puppet can take over from an
 * old one. The first is a one-shot snapshot of the old puppet's selection status, queued commands,
 * follow target and patrol points. savePuppetState captures it and restorePuppetState consumes it
 * and applies it to the new puppet. The second is a set of squad indices that restorePuppetState
 * reapplies on every call, adding the new puppet to those squads in SelectionSystem's squad lists.
 * Only the squad indices are written to and read back from a compressed NBT file; the snapshots
 * live only in memory.
 */
package minelio.hundred_years_war.main.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.puppets.IPuppet;
import minelio.hundred_years_war.main.entity.goals.CommandedGoal;
import minelio.hundred_years_war.main.entity.goals.MarchFormationGoal;
import minelio.hundred_years_war.main.entity.goals.PrioritizedGoal;
import minelio.hundred_years_war.main.selection.SelectionSystem;

public class PuppetStateHandler {
    
    /**
     * One snapshot per player, not per puppet, so a later save replaces an earlier one;
     * restorePuppetState removes the entry when it reads it.
     */
    private static final Map<UUID, PlayerPuppetState> savedPlayerStates = new ConcurrentHashMap<>();
    
    /**
     * Squad membership kept across restores and saved to disk; every change stores a new
     * PersistentPlayerState instead of mutating the existing set.
     */
    private static final Map<UUID, PersistentPlayerState> persistentPlayerStates = new ConcurrentHashMap<>();
    
    /**
     * The constructor copies the goal queue and patrol list, so later changes to the source
     * entity's collections do not alter the snapshot; followTarget stays a live entity reference
     * and is checked with isRemoved on restore.
     */
    private static class PlayerPuppetState {
        public final boolean wasSelected;
        public final Queue<PrioritizedGoal> goalQueue;
        public final LivingEntity followTarget;
        public final List<BlockPos> patrolPoints;
        
        public PlayerPuppetState(boolean wasSelected, Queue<PrioritizedGoal> goalQueue, 
                               LivingEntity followTarget, List<BlockPos> patrolPoints) {
            this.wasSelected = wasSelected;
            this.goalQueue = new LinkedList<>(goalQueue);
            this.followTarget = followTarget;
            this.patrolPoints = new ArrayList<>(patrolPoints);
        }
    }
    
    /**
     * Callers build a fresh set for each change, and the constructor copies it again, so an
     * instance's set is never shared with a caller.
     */
    private static class PersistentPlayerState {
        public final Set<Integer> squadIndices;
        
        public PersistentPlayerState(Set<Integer> squadIndices) {
            this.squadIndices = new HashSet<>(squadIndices);
        }
    }
    
    /**
     * Compares UUIDs to decide whether the puppet is in the player's current selection, so the
     * test does not depend on object identity.
     */
    public static void savePuppetState(ServerPlayer player, IPuppet puppet) {
        if (puppet == null) return;
        
        Entity puppetEntity = (Entity) puppet;
        UUID playerUUID = player.getUUID();
        UUID puppetUUID = puppetEntity.getUUID();
        
        boolean wasSelected = false;
        SelectionSystem.Selection currentSelection = SelectionSystem.getSelection(player);
        if (currentSelection != null) {
            List<BaseCombatEntity> selectedEntities = currentSelection.getEntities();
            wasSelected = selectedEntities.stream()
                .anyMatch(entity -> entity.getUUID().equals(puppetUUID));
        }
        
        Queue<PrioritizedGoal> goalQueue = new LinkedList<>();
        // A puppet that is not a BaseCombatEntity leaves the queue empty, the follow target null
        // and the patrol list empty.
        if (puppetEntity instanceof BaseCombatEntity baseCombatEntity) {
            // Every goal except MarchFormationGoal is copied, so formation marching is never
            // carried over to the replacement puppet.
            baseCombatEntity.getGoalQueue().stream()
                .filter(entry -> !(entry.goal instanceof MarchFormationGoal))
                .forEach(goalQueue::add);
        }
        
        LivingEntity followTarget = null;
        List<BlockPos> patrolPoints = new ArrayList<>();
        if (puppetEntity instanceof BaseCombatEntity baseCombatEntity) {
            followTarget = baseCombatEntity.getFollowTarget();
            patrolPoints = new ArrayList<>(baseCombatEntity.getPatrolPoints());
        }
        
        // A snapshot is stored only if something is worth restoring; otherwise no put happens and
        // any earlier snapshot for this player stays. Example: an unselected puppet with no goals,
        // no follow target and no patrol points stores nothing.
        if (wasSelected || !goalQueue.isEmpty() || followTarget != null || !patrolPoints.isEmpty()) {
            PlayerPuppetState state = new PlayerPuppetState(wasSelected, goalQueue, followTarget, patrolPoints);
            savedPlayerStates.put(playerUUID, state);
        }
    }
    
    /**
     * The snapshot is applied at most once because it is removed before use, even when the new
     * puppet is not a BaseCombatEntity. Squad restoration below runs whether or not a snapshot
     * existed.
     */
    public static void restorePuppetState(ServerPlayer player, IPuppet newPuppet) {
        if (newPuppet == null) return;
        
        UUID playerUUID = player.getUUID();
        Entity newPuppetEntity = (Entity) newPuppet;
        
        PlayerPuppetState savedState = savedPlayerStates.remove(playerUUID);
        if (savedState != null) {
            if (newPuppetEntity instanceof BaseCombatEntity baseCombatEntity) {
                // A follow target that was removed from the world since the snapshot is skipped,
                // so the new puppet does not follow a dead reference.
                if (savedState.followTarget != null && !savedState.followTarget.isRemoved()) {
                    baseCombatEntity.setFollowTarget(savedState.followTarget);
                }
                
                // The entity's patrol points are cleared and refilled through the list
                // getPatrolPoints returns, so the saved order is kept; an empty saved list leaves
                // the entity's existing points untouched.
                if (!savedState.patrolPoints.isEmpty()) {
                    baseCombatEntity.clearPatrolPoints();
                    List<BlockPos> patrolPoints = baseCombatEntity.getPatrolPoints();
                    for (BlockPos pos : savedState.patrolPoints) {
                        patrolPoints.add(pos);
                    }
                }
            }
            
            // Re-selection only happens if the player still has a selection object; nothing
            // creates one here.
            if (savedState.wasSelected) {
                SelectionSystem.Selection currentSelection = SelectionSystem.getSelection(player);
                if (currentSelection != null && newPuppetEntity instanceof BaseCombatEntity baseCombatEntity) {
                    currentSelection.addEntity(baseCombatEntity);
                }
            }
            
            // Queued commands are restored only when the server config enables it; the snapshot
            // has already been removed, so a disabled setting discards them.
            if (ServerModConfig.INSTANCE.isRestorePuppetCommandQueue() && !savedState.goalQueue.isEmpty() && newPuppetEntity instanceof BaseCombatEntity baseCombatEntity) {
                restoreGoalQueue(baseCombatEntity, savedState.goalQueue);
            }
        }
        
        // The entry is read with get, not removed, so squad membership is reapplied to every later
        // replacement puppet.
        PersistentPlayerState persistentState = persistentPlayerStates.get(playerUUID);
        if (persistentState != null) {
            restoreSquadState(player, newPuppetEntity, persistentState.squadIndices);
        }
    }
    
    /**
     * Pads the player's squad list with nulls until the index exists. Example: a list of size 1
     * with index 3 gets three nulls (size 4), and slot 3 becomes a new squad holding only this
     * puppet. An existing squad is replaced by a new Squad with the old UUIDs plus this one,
     * unless it already contains it.
     */
    private static void restoreSquadState(ServerPlayer player, Entity newPuppetEntity, Set<Integer> squadIndices) {
        if (squadIndices.isEmpty() || !(newPuppetEntity instanceof BaseCombatEntity)) return;

        UUID playerUUID = player.getUUID();
        // computeIfAbsent creates and registers the list if the player has none; the put at the
        // end stores the same list instance again.
        List<SelectionSystem.Squad> playerSquads = SelectionSystem.getSquads().computeIfAbsent(playerUUID, k -> new ArrayList<>());

        for (Integer squadIndex : squadIndices) {
            while (playerSquads.size() <= squadIndex) {
                playerSquads.add(null);
            }
            
            SelectionSystem.Squad squad = playerSquads.get(squadIndex);
            if (squad == null) {
                List<UUID> entityUUIDs = new ArrayList<>();
                entityUUIDs.add(newPuppetEntity.getUUID());
                squad = new SelectionSystem.Squad(entityUUIDs);
                playerSquads.set(squadIndex, squad);
            } else {
                List<UUID> entityUUIDs = new ArrayList<>(squad.getEntityUUIDs());
                if (!entityUUIDs.contains(newPuppetEntity.getUUID())) {
                    entityUUIDs.add(newPuppetEntity.getUUID());
                    SelectionSystem.Squad updatedSquad = new SelectionSystem.Squad(entityUUIDs);
                    playerSquads.set(squadIndex, updatedSquad);
                }
            }
        }

        SelectionSystem.getSquads().put(playerUUID, playerSquads);
    }
    
    /**
     * Clears the entity's queue and moves the saved goal objects into a new queue. Each
     * CommandedGoal is rebound to the new entity, so the snapshot's goal objects now refer to this
     * puppet. executeNextGoal then starts the first one immediately.
     */
    private static void restoreGoalQueue(BaseCombatEntity baseCombatEntity, Queue<PrioritizedGoal> savedGoalQueue) {
        if (savedGoalQueue == null || savedGoalQueue.isEmpty()) return;
        
        baseCombatEntity.clearGoalQueue();
        
        Queue<PrioritizedGoal> updatedGoalQueue = new LinkedList<>();
        for (PrioritizedGoal prioritizedGoal : savedGoalQueue) {
            if (prioritizedGoal.goal instanceof CommandedGoal commandedGoal) {
                commandedGoal.updateEntityReference(baseCombatEntity);
            }
            updatedGoalQueue.add(prioritizedGoal);
        }
        
        baseCombatEntity.setGoalQueue(updatedGoalQueue);
        baseCombatEntity.executeNextGoal();
    }
    
    /**
     * Drops only the temporary snapshot; squad membership for the player is kept.
     */
    public static void clearPlayerState(UUID playerUUID) {
        savedPlayerStates.remove(playerUUID);
    }
    
    /**
     * Clears snapshots for all players but keeps the squad indices that are saved to disk.
     */
    public static void clearAllTemporaryStates() {
        savedPlayerStates.clear();
    }
    
    public static void clearAllStates() {
        savedPlayerStates.clear();
        persistentPlayerStates.clear();
    }
    
    /**
     * True if either store has an entry, so a player with only squad indices counts as having
     * saved state.
     */
    public static boolean hasSavedState(UUID playerUUID) {
        return savedPlayerStates.containsKey(playerUUID) || persistentPlayerStates.containsKey(playerUUID);
    }
    
    /**
     * Writes every player's squad indices as a list of compounds under "PlayerPuppetStates", each
     * with "PlayerUUID" and "SquadIndices" holding the indices as strings. Temporary snapshots are
     * never written.
     */
    public static void savePersistentStates(Path savePath) throws IOException {
        CompoundTag nbt = new CompoundTag();
        ListTag stateList = new ListTag();
        
        for (Map.Entry<UUID, PersistentPlayerState> entry : persistentPlayerStates.entrySet()) {
            UUID playerUUID = entry.getKey();
            PersistentPlayerState state = entry.getValue();
            
            CompoundTag playerData = new CompoundTag();
            playerData.putUUID("PlayerUUID", playerUUID);
            
            ListTag squadIndicesTag = new ListTag();
            for (Integer squadIndex : state.squadIndices) {
                squadIndicesTag.add(StringTag.valueOf(squadIndex.toString()));
            }
            playerData.put("SquadIndices", squadIndicesTag);
            
            stateList.add(playerData);
        }
        
        nbt.put("PlayerPuppetStates", stateList);
        NbtIo.writeCompressed(nbt, savePath);
    }
    
    /**
     * A missing file returns early and keeps the current map. The in-memory map is cleared only
     * after the file was read successfully, so a read error leaves it intact. An IOException is
     * printed and rethrown.
     */
    public static void loadPersistentStates(Path savePath) throws IOException {
        if (!Files.exists(savePath)) {
            return;
        }
        
        try {
            CompoundTag nbt = NbtIo.readCompressed(savePath, NbtAccounter.unlimitedHeap());
            ListTag stateList = nbt.getList("PlayerPuppetStates", Tag.TAG_COMPOUND);
            
            persistentPlayerStates.clear();
            
            for (int i = 0; i < stateList.size(); i++) {
                CompoundTag playerData = stateList.getCompound(i);
                UUID playerUUID = playerData.getUUID("PlayerUUID");
                
                Set<Integer> squadIndices = new HashSet<>();
                ListTag squadIndicesTag = playerData.getList("SquadIndices", Tag.TAG_STRING);
                for (int j = 0; j < squadIndicesTag.size(); j++) {
                    // Indices stored as strings are parsed back with Integer.parseInt; a
                    // non-numeric entry throws NumberFormatException, which is not caught here.
                    squadIndices.add(Integer.parseInt(squadIndicesTag.getString(j)));
                }
                
                PersistentPlayerState state = new PersistentPlayerState(squadIndices);
                persistentPlayerStates.put(playerUUID, state);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * Only adds squadIndex to the player's index set, copying the existing set first; adding an
     * index the player already has leaves the set unchanged.
     */
    public static void updatePuppetSquadState(UUID playerUUID, int squadIndex, List<UUID> entityUUIDs) {
        PersistentPlayerState currentState = persistentPlayerStates.get(playerUUID);
        Set<Integer> squadIndices = currentState != null ? 
            new HashSet<>(currentState.squadIndices) : new HashSet<>();
        
        squadIndices.add(squadIndex);
        
        PersistentPlayerState newState = new PersistentPlayerState(squadIndices);
        persistentPlayerStates.put(playerUUID, newState);
    }
    
    /**
     * When the last index is removed, the player's entry is deleted entirely, so hasSavedState can
     * turn false if no snapshot is held either. An unknown player or index changes nothing.
     */
    public static void removePuppetFromSquad(UUID playerUUID, int squadIndex) {
        PersistentPlayerState currentState = persistentPlayerStates.get(playerUUID);
        if (currentState != null) {
            Set<Integer> squadIndices = new HashSet<>(currentState.squadIndices);
            squadIndices.remove(squadIndex);
            
            if (squadIndices.isEmpty()) {
                persistentPlayerStates.remove(playerUUID);
            } else {
                PersistentPlayerState newState = new PersistentPlayerState(squadIndices);
                persistentPlayerStates.put(playerUUID, newState);
            }
        }
    }
    
    /**
     * Delegates to removePuppetFromSquad with the same arguments.
     */
    public static void clearPuppetSquadState(UUID playerUUID, int squadIndex) {
        removePuppetFromSquad(playerUUID, squadIndex);
    }
    
    /**
     * False for a player with no entry, and also for an index the player never had.
     */
    public static boolean isPuppetInSquad(UUID playerUUID, int squadIndex) {
        PersistentPlayerState state = persistentPlayerStates.get(playerUUID);
        return state != null && state.squadIndices.contains(squadIndex);
    }
}
