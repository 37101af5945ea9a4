/*
 * Handles sneak interactions on the client for units, horses and camels the player may manage.
 * Sneak-attacking a managed combat entity that offers an equipment hint sends a replace request.
 * Sneak-using a recall-capable target runs the normal entity interaction only when the server has
 * said recall is possible. That answer lives in a single-target cache, refreshed by throttled
 * requests and filled by onScrollRecallHintResponse. Permission always comes from creative global
 * control or a CONTROL relation.
 */
package minelio.hundred_years_war.client.utils;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.HywCamelEntity;
import minelio.hundred_years_war.main.entity.entities.HywHorseEntity;
import minelio.hundred_years_war.main.entity.utils.EquipmentInteractionHintAction;
import minelio.hundred_years_war.main.network.packets.ScrollRecallHintResponsePacket;
import minelio.hundred_years_war.main.utils.RelationSystem;

public final class EquipmentReplacementClientHelper {
    /**
     * A cached answer stays fresh for one second, and requests for the same target go out at most
     * once per 150 ms.
     */
    private static final long RECALL_HINT_CACHE_TTL_MS = 1000L;
    private static final long RECALL_HINT_REQUEST_INTERVAL_MS = 150L;

    /**
     * Single-slot cache holding only the last target the server answered for; looking at another
     * target replaces it once that target's answer arrives.
     */
    private static UUID cachedRecallHintTargetUUID;
    private static boolean cachedRecallHintResult;
    private static long cachedRecallHintTimestamp;
    private static UUID lastRecallHintRequestTargetUUID;
    private static long lastRecallHintRequestTimestamp;

    private EquipmentReplacementClientHelper() {
    }

    /**
     * Returns true only after sending the replace request; false means nothing was sent.
     */
    public static boolean tryHandleShiftAttack(Minecraft minecraft) {
        BaseCombatEntity combatEntity = getShiftAttackTarget(minecraft);
        if (combatEntity == null) {
            return false;
        }

        EquipmentInteractionHintAction action = combatEntity.getEquipmentInteractionHintAction(minecraft.player);
        if (action == EquipmentInteractionHintAction.NONE) {
            return false;
        }

        // 潜行攻击向服务端发送当前目标的装备替换请求。
        ClientPacketHandler.sendEquipmentReplaceRequest(combatEntity.getUUID());
        return true;
    }

    /**
     * Each guard returns false. The interaction is attempted only when the cached server answer
     * allows recall and the target stands inside the world border.
     */
    public static boolean tryHandleShiftUse(Minecraft minecraft) {
        if (minecraft == null || minecraft.player == null || minecraft.player.isSpectator()) {
            return false;
        }
        if (!minecraft.player.isShiftKeyDown() || minecraft.player.isHandsBusy()) {
            return false;
        }
        if (!(minecraft.hitResult instanceof EntityHitResult entityHitResult)) {
            return false;
        }

        Entity entity = entityHitResult.getEntity();
        if (!supportsScrollRecallHint(entity) || !hasClientManagementPermission(minecraft, entity)) {
            return false;
        }
        if (!shouldShowScrollRecallHint(minecraft)) {
            return false;
        }

        MultiPlayerGameMode gameMode = minecraft.gameMode;
        if (gameMode == null || minecraft.level == null) {
            return false;
        }
        if (!minecraft.level.getWorldBorder().isWithinBounds(entity.blockPosition())) {
            return false;
        }

        // Tries main hand then off hand, in the order values() lists them. For each hand,
        // interactAt is tried first, and plain interact only if interactAt did not consume the
        // action. The first consuming result ends the loop and swings that hand when the result
        // asks for it.
        for (InteractionHand hand : InteractionHand.values()) {
            InteractionResult result = gameMode.interactAt(minecraft.player, entity, entityHitResult, hand);
            if (!result.consumesAction()) {
                result = gameMode.interact(minecraft.player, entity, hand);
            }

            if (result.consumesAction()) {
                if (result.shouldSwing()) {
                    minecraft.player.swing(hand);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Uses the same permission rule as the actions; each supported entity type decides its own
     * hint, and any other target yields NONE.
     */
    public static EquipmentInteractionHintAction getInteractionHintAction(Minecraft minecraft) {
        if (minecraft == null || minecraft.player == null || minecraft.player.isSpectator()) {
            return EquipmentInteractionHintAction.NONE;
        }

        HitResult hitResult = minecraft.hitResult;
        if (!(hitResult instanceof EntityHitResult entityHitResult)) {
            return EquipmentInteractionHintAction.NONE;
        }

        Entity entity = entityHitResult.getEntity();
        if (!hasClientManagementPermission(minecraft, entity)) {
            return EquipmentInteractionHintAction.NONE;
        }
        if (entity instanceof BaseCombatEntity combatEntity) {
            return combatEntity.getEquipmentInteractionHintAction(minecraft.player);
        }
        if (entity instanceof HywHorseEntity horseEntity) {
            return horseEntity.getEquipmentInteractionHintAction(minecraft.player);
        }
        if (entity instanceof HywCamelEntity camelEntity) {
            return camelEntity.getEquipmentInteractionHintAction(minecraft.player);
        }
        return EquipmentInteractionHintAction.NONE;
    }

    public static boolean shouldShowScrollRecallHint(Minecraft minecraft) {
        if (minecraft == null || minecraft.player == null || minecraft.player.isSpectator()) {
            return false;
        }

        HitResult hitResult = minecraft.hitResult;
        if (!(hitResult instanceof EntityHitResult entityHitResult)) {
            return false;
        }

        Entity entity = entityHitResult.getEntity();
        if (!supportsScrollRecallHint(entity)) {
            return false;
        }

        // 按目标缓存服务端的判定结果，过期后重新请求（请求本身有频率限制）。
        UUID targetUUID = entity.getUUID();
        long now = System.currentTimeMillis();
        // A cached answer for a different target is ignored. Example: the server said true at t=0
        // ms; at t=1200 the cache is stale, so a request goes out, but true is still returned
        // until the new answer arrives. For a new target the result is false until its first
        // answer arrives.
        boolean hasCachedResult = targetUUID.equals(cachedRecallHintTargetUUID);
        boolean cacheFresh = hasCachedResult && now - cachedRecallHintTimestamp <= RECALL_HINT_CACHE_TTL_MS;

        if (!cacheFresh) {
            requestScrollRecallHint(targetUUID, now);
        }

        return hasCachedResult && cachedRecallHintResult;
    }

    /**
     * Overwrites the cache with whatever target the packet names, even if the player now looks
     * elsewhere; the timestamp is local receipt time, not request time.
     */
    public static void onScrollRecallHintResponse(ScrollRecallHintResponsePacket packet) {
        cachedRecallHintTargetUUID = packet.getTargetEntityUUID();
        cachedRecallHintResult = packet.canRecall();
        cachedRecallHintTimestamp = System.currentTimeMillis();
    }

    /**
     * Clears the request throttle as well, so the next hint check sends a request at once.
     */
    public static void invalidateScrollRecallHintCache() {
        cachedRecallHintTargetUUID = null;
        cachedRecallHintResult = false;
        cachedRecallHintTimestamp = 0L;
        lastRecallHintRequestTargetUUID = null;
        lastRecallHintRequestTimestamp = 0L;
    }

    private static boolean hasClientManagementPermission(Minecraft minecraft, Entity entity) {
        if (minecraft == null || minecraft.player == null || entity == null) {
            return false;
        }

        // 创造模式下开启全局控制时，视为可管理所有单位。
        if (minecraft.player.isCreative() && ClientCreativeModeSettings.canControlAllUnits()) {
            return true;
        }

        ClientRelationHelper relationHelper = ClientRelationHelper.getInstance();
        return relationHelper.getRelationWithPlayer(entity) == RelationSystem.RelationType.CONTROL;
    }

    /**
     * The same three entity types that getInteractionHintAction handles.
     */
    private static boolean supportsScrollRecallHint(Entity entity) {
        return entity instanceof BaseCombatEntity
                || entity instanceof HywHorseEntity
                || entity instanceof HywCamelEntity;
    }

    private static BaseCombatEntity getShiftAttackTarget(Minecraft minecraft) {
        if (minecraft == null
                || minecraft.player == null
                || minecraft.player.isSpectator()
                || !minecraft.player.isShiftKeyDown()) {
            return null;
        }
        if (!(minecraft.hitResult instanceof EntityHitResult entityHitResult)) {
            return null;
        }
        if (!(entityHitResult.getEntity() instanceof BaseCombatEntity combatEntity)) {
            return null;
        }
        if (!hasClientManagementPermission(minecraft, combatEntity)) {
            return null;
        }
        return combatEntity;
    }

    /**
     * Throttles only repeat requests for the same target: a new target is requested at once, while
     * the same target within 150 ms is skipped. The target and time are recorded before the packet
     * is sent.
     */
    private static void requestScrollRecallHint(UUID targetUUID, long now) {
        if (targetUUID.equals(lastRecallHintRequestTargetUUID)
                && now - lastRecallHintRequestTimestamp < RECALL_HINT_REQUEST_INTERVAL_MS) {
            return;
        }

        lastRecallHintRequestTargetUUID = targetUUID;
        lastRecallHintRequestTimestamp = now;
        ClientPacketHandler.sendScrollRecallHintRequest(targetUUID);
    }
}
