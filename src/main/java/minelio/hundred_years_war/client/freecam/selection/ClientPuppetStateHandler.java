/*
 * Remembers, for each player UUID, whether the player's own puppet was selected and which targets,
 * patrol points and bombard target the SelectionHandler held for it, then later puts them back.
 * Save is called first. Restore fills only slots that are currently missing or empty, and drops a
 * saved entry once something from it was put back. The puppet is found by scanning rendered
 * entities for an IPuppet whose owner UUID matches the player. Target state is kept only while
 * ServerModConfig enables restoring the command queue, and is discarded otherwise.
 */
package minelio.hundred_years_war.client.freecam.selection;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.puppets.IPuppet;

public class ClientPuppetStateHandler {
   /**
    * Only true is ever stored here, and a missing key means the puppet was not selected. Both maps
    * are plain static HashMaps shared by every call.
    */
   private static final Map<UUID, Boolean> playerPuppetSelectionStates = new HashMap();
   private static final Map<UUID, PuppetTargetState> playerPuppetTargetStates = new HashMap();

   public static void savePuppetSelectionState() {
      Minecraft mc = Minecraft.getInstance();
      Player player = mc.player;
      if (player == null) {
         return;
      }

      UUID playerUUID = player.getUUID();

      IPuppet playerPuppet = findPlayerPuppet(playerUUID);
      if (playerPuppet == null) {
         return;
      }
      
      Entity puppetEntity = (Entity)playerPuppet;
      SelectionHandler selectionHandler = SelectionHandler.getInstance();
      
      boolean puppetSelected = false;
      // Matches by identity (==), so only the very same entity instance counts as selected.
      for (Entity selectedEntity : selectionHandler.getSelectedEntities()) {
         if (selectedEntity == puppetEntity) {
            puppetSelected = true;
            break;
         }
      }

      if (puppetSelected) {
         playerPuppetSelectionStates.put(playerUUID, true);
      } else {
         // Removing the entry, rather than storing false, means a later restore will not add the
         // puppet back to the selection.
         playerPuppetSelectionStates.remove(playerUUID);
      }

      // 只有在配置启用时才保存 PuppetTargetState
      if (ServerModConfig.INSTANCE.isRestorePuppetCommandQueue()) {
         savePuppetTargetState(playerUUID, puppetEntity, selectionHandler);
      } else {
         // 如果配置关闭，清除已保存的 PuppetTargetState
         playerPuppetTargetStates.remove(playerUUID);
      }
   }

   private static void savePuppetTargetState(UUID playerUUID, Entity puppetEntity, SelectionHandler selectionHandler) {
      // A puppet with no entry gives null for each of these, which PuppetTargetState turns into an
      // empty collection.
      CopyOnWriteArraySet<TargetInfo> targetInfos = (CopyOnWriteArraySet)selectionHandler.getCombinedTargetMap().get(puppetEntity);
      CopyOnWriteArrayList<BlockPos> patrolPoints = (CopyOnWriteArrayList)selectionHandler.getPatrolPointsMap().get(puppetEntity);
      BlockPos bombardTarget = (BlockPos)selectionHandler.getBombardTargetMap().get(puppetEntity);

      // Saves only if at least one of the three has content. Otherwise any older saved state for
      // this player is dropped.
      if (targetInfos != null && !targetInfos.isEmpty() || patrolPoints != null && !patrolPoints.isEmpty() || bombardTarget != null) {
         PuppetTargetState targetState = new PuppetTargetState(targetInfos, patrolPoints, bombardTarget);
         playerPuppetTargetStates.put(playerUUID, targetState);
      } else {
         playerPuppetTargetStates.remove(playerUUID);
      }
   }

   public static void restorePuppetSelectionState() {
      Minecraft mc = Minecraft.getInstance();
      Player player = mc.player;
      if (player == null) {
         return;
      }

      UUID playerUUID = player.getUUID();

      IPuppet playerPuppet = findPlayerPuppet(playerUUID);
      if (playerPuppet == null) {
         return;
      }
      
      Entity puppetEntity = (Entity)playerPuppet;
      SelectionHandler selectionHandler = SelectionHandler.getInstance();
      
      // 恢复选中状态
      boolean restoredAny = false;
      Boolean wasSelected = (Boolean)playerPuppetSelectionStates.get(playerUUID);
      if (wasSelected != null && wasSelected) {
         // The contains check prevents a duplicate add when the puppet is still selected.
         if (!selectionHandler.getSelectedEntities().contains(puppetEntity)) {
            selectionHandler.getSelectedEntities().add(puppetEntity);
            restoredAny = true;
         }
      }

      
      boolean restoredTargets = false;
      if (ServerModConfig.INSTANCE.isRestorePuppetCommandQueue()) {
         restoredTargets = restorePuppetTargetState(playerUUID, puppetEntity, selectionHandler);
      } else {
         playerPuppetTargetStates.remove(playerUUID);
      }
      restoredAny = restoredAny || restoredTargets;

      // The selection entry is cleared only if something was actually restored. For example, if
      // the puppet is still selected and no targets were restored, the entry stays, and
      // checkAndRestorePuppetSelection keeps retrying.
      if (restoredAny && wasSelected != null && wasSelected) {
         playerPuppetSelectionStates.remove(playerUUID);
      }
   }

   /**
    * Each of the three parts is restored only if the handler's current slot for it is empty, so
    * commands given since the save are not overwritten. Fresh copies are inserted, so the handler
    * never shares the saved collections. If any part is restored, the whole entry is removed, so a
    * part that was skipped is not kept for later.
    */
   private static boolean restorePuppetTargetState(UUID playerUUID, Entity puppetEntity, SelectionHandler selectionHandler) {
      PuppetTargetState targetState = (PuppetTargetState)playerPuppetTargetStates.get(playerUUID);
      if (targetState == null) {
         return false;
      }

      boolean restoredAny = false;
      
      if (!targetState.targetInfos.isEmpty()) {
         CopyOnWriteArraySet<TargetInfo> existingTargets = (CopyOnWriteArraySet)selectionHandler.getCombinedTargetMap().get(puppetEntity);
         if (existingTargets == null || existingTargets.isEmpty()) {
            selectionHandler.getCombinedTargetMap().put(puppetEntity, new CopyOnWriteArraySet(targetState.targetInfos));
            restoredAny = true;
         }
      }

      if (!targetState.patrolPoints.isEmpty()) {
         CopyOnWriteArrayList<BlockPos> existingPatrolPoints = (CopyOnWriteArrayList)selectionHandler.getPatrolPointsMap().get(puppetEntity);
         if (existingPatrolPoints == null || existingPatrolPoints.isEmpty()) {
            selectionHandler.getPatrolPointsMap().put(puppetEntity, new CopyOnWriteArrayList(targetState.patrolPoints));
            restoredAny = true;
         }
      }

      if (targetState.bombardTarget != null) {
         BlockPos existingBombardTarget = (BlockPos)selectionHandler.getBombardTargetMap().get(puppetEntity);
         if (existingBombardTarget == null) {
            selectionHandler.getBombardTargetMap().put(puppetEntity, targetState.bombardTarget);
            restoredAny = true;
         }
      }

      if (restoredAny) {
         playerPuppetTargetStates.remove(playerUUID);
      }

      return restoredAny;
   }

   public static void checkAndRestorePuppetSelection() {
      Minecraft mc = Minecraft.getInstance();
      Player player = mc.player;
      // Retries happen only while freecam is enabled, and only if something is still saved for
      // this player.
      if (player == null || !Freecam.isEnabled()) {
         return;
      }
      UUID playerUUID = player.getUUID();
      
      if (!playerPuppetSelectionStates.containsKey(playerUUID) && !playerPuppetTargetStates.containsKey(playerUUID)) {
         return;
      }
      
      restorePuppetSelectionState();
   }

   /**
    * Returns the first matching puppet in entity order. It returns null when no level is loaded or
    * the puppet is not loaded on the client, which turns save and restore into no-ops.
    */
   private static IPuppet findPlayerPuppet(UUID playerUUID) {
      Minecraft mc = Minecraft.getInstance();
      if (mc.level == null) {
         return null;
      }

      for (Entity entity : mc.level.entitiesForRendering()) {
         if (entity instanceof IPuppet) {
            IPuppet puppet = (IPuppet)entity;
            if (playerUUID.equals(puppet.getOwnerUUID())) {
               return puppet;
            }
         }
      }

      return null;
   }

   public static void clearPlayerState(UUID playerUUID) {
      playerPuppetSelectionStates.remove(playerUUID);
      playerPuppetTargetStates.remove(playerUUID);
   }

   public static void clearAllStates() {
      playerPuppetSelectionStates.clear();
      playerPuppetTargetStates.clear();
   }

   public static boolean hasSavedSelectionState(UUID playerUUID) {
      return playerPuppetSelectionStates.containsKey(playerUUID);
   }

   public static boolean hasSavedTargetState(UUID playerUUID) {
      return playerPuppetTargetStates.containsKey(playerUUID);
   }

   public static boolean hasSavedState(UUID playerUUID) {
      return hasSavedSelectionState(playerUUID) || hasSavedTargetState(playerUUID);
   }

   /**
    * Snapshot of the puppet's orders. The constructor copies both collections, so later changes to
    * the handler's sets do not reach it. The elements themselves are shared.
    */
   private static class PuppetTargetState {
      public final CopyOnWriteArraySet<TargetInfo> targetInfos;
      public final CopyOnWriteArrayList<BlockPos> patrolPoints;
      public final BlockPos bombardTarget;

      public PuppetTargetState(CopyOnWriteArraySet<TargetInfo> targetInfos, CopyOnWriteArrayList<BlockPos> patrolPoints, BlockPos bombardTarget) {
         this.targetInfos = targetInfos != null ? new CopyOnWriteArraySet(targetInfos) : new CopyOnWriteArraySet();
         this.patrolPoints = patrolPoints != null ? new CopyOnWriteArrayList(patrolPoints) : new CopyOnWriteArrayList();
         this.bombardTarget = bombardTarget;
      }
   }
}
