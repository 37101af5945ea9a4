/*
 * Changes how the entity render dispatcher draws each entity by hooking five points of one render
 * call. At the head, hidden puppet players and stealthed entities are cancelled; every other
 * entity is recorded in RenderingEntityTracker. Just before the inner EntityRenderer.render,
 * mounted-horse rotations, the passenger offset and the boss-slam pose are applied, and just after
 * it they are undone in reverse order. Before popPose the ground footprint boxes and team
 * indicators are drawn. At the tail the restore calls are repeated and the tracker is cleared. The
 * crosshair pick that drives the looked-at indicator is cached per game tick and camera ray, so
 * the many render calls of one frame share a single raycast.
 */
package minelio.hundred_years_war.client.mixins;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.client.config.ClientModConfig;
import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.client.freecam.config.keys.HotKeyManager;
import minelio.hundred_years_war.client.freecam.selection.SelectionHandler;
import minelio.hundred_years_war.client.freecam.selection.TargetInfo;
import minelio.hundred_years_war.client.freecam.ui.wheel.CommandWheelHandler;
import minelio.hundred_years_war.client.navy.NavyShipSelection;
import minelio.hundred_years_war.client.render.EntityFootprintRenderer;
import minelio.hundred_years_war.client.render.PuppetPlayerRenderHelper;
import minelio.hundred_years_war.client.render.StealthRenderHelper;
import minelio.hundred_years_war.client.render.TeamIndicatorRenderer;
import minelio.hundred_years_war.client.utils.ClientRelationHelper;
import minelio.hundred_years_war.client.utils.CommandPickSanitizer;
import minelio.hundred_years_war.client.utils.MountedHorseVisualRotationHelper;
import minelio.hundred_years_war.client.utils.RenderingEntityTracker;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderBossEntity;
import minelio.hundred_years_war.main.entity.entities.puppets.IPuppet;
import minelio.hundred_years_war.main.entity.utils.MarchIntent;

/**
 * Every hook targets the same render overload, so all of them receive the same entity, tickDelta
 * and poseStack for a given call.
 */
@Mixin(EntityRenderDispatcher.class)
public abstract class EntityRenderDispatcherMixin {
    /**
     * Length in blocks of the crosshair ray: the ray ends at eye + look * 50, and only entities
     * hit within that segment can get the looked-at indicator.
     */
    @Unique
    private static final double LOOKED_AT_INDICATOR_PICK_DISTANCE = 50.0;

    /**
     * Cache of the last crosshair pick; valid only while the game time, eye position and look
     * vector all match the values stored below.
     */
    @Unique private boolean hyw$lookedAtIndicatorCacheValid = false;
    /**
     * Starts at Long.MIN_VALUE so no real game time can match before the first pick is stored.
     */
    @Unique private long hyw$lookedAtIndicatorGameTime = Long.MIN_VALUE;
    @Unique private Vec3 hyw$lookedAtIndicatorEyePosition = null;
    @Unique private Vec3 hyw$lookedAtIndicatorLookVector = null;
    /**
     * Result of the cached pick; null means no combat entity was hit, and a cached null is
     * returned as-is.
     */
    @Unique private Entity hyw$lookedAtIndicatorEntity = null;
    
    /**
     * Cancelling at HEAD skips the whole vanilla render and, with it, every later hook here,
     * including the tail cleanup.
     */
    @Inject(method = "render(Lnet/minecraft/world/entity/Entity;DDDFFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V", at = @At("HEAD"), cancellable = true)
    private <E extends Entity> void onRenderHead(E entity, double x, double y, double z, float yaw, float tickDelta, PoseStack poseStack, MultiBufferSource multiBufferSource, int light, CallbackInfo ci) {
        // 检查是否应该隐藏傀儡玩家
        if (PuppetPlayerRenderHelper.shouldHide(entity)) {
            // The tail hook will not run after a cancel, so the tracker is cleared here to avoid
            // leaving a stale current entity behind.
            RenderingEntityTracker.clearCurrentRenderingEntity();
            ci.cancel();
            return;
        }
        if (StealthRenderHelper.shouldSkipStealthRender(entity)) {
            RenderingEntityTracker.clearCurrentRenderingEntity();
            ci.cancel();
            return;
        }
        // 记录当前正在渲染的实体
        RenderingEntityTracker.setCurrentRenderingEntity(entity);
    }

    /**
     * Runs right before the entity renderer draws, so rotation changes and pose-stack offsets made
     * here affect only this entity's model.
     */
    @Inject(
            method = "render(Lnet/minecraft/world/entity/Entity;DDDFFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/entity/EntityRenderer;render(Lnet/minecraft/world/entity/Entity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
                    shift = At.Shift.BEFORE
            )
    )
    private <E extends Entity> void hyw$applyVisualRotationBeforeEntityRender(
            E entity,
            double x,
            double y,
            double z,
            float yaw,
            float tickDelta,
            PoseStack poseStack,
            MultiBufferSource multiBufferSource,
            int light,
            CallbackInfo ci
    ) {
        // Preview renders are left untouched. For combat entities the mount's rotation is applied
        // first, then the passenger offset is pushed onto the pose stack, then the entity's own
        // visual rotation.
        if (!RenderingEntityTracker.isPreviewRendering() && entity instanceof BaseCombatEntity combatEntity) {
            if (combatEntity.getVehicle() instanceof AbstractHorse horse) {
                MountedHorseVisualRotationHelper.applyMountedHorseVisualRotation(horse);
                MountedHorseVisualRotationHelper.applyPassengerHorseRenderOffset(combatEntity, poseStack, tickDelta);
            }
            combatEntity.applyVisualRotationForRender(tickDelta);
        } else if (!RenderingEntityTracker.isPreviewRendering() && entity instanceof AbstractHorse horse) {
            MountedHorseVisualRotationHelper.applyMountedHorseVisualRotation(horse);
        }

        // The slam transform is applied only while the boss is slamming; the after-render hook
        // tests the same condition to undo it.
        if (!RenderingEntityTracker.isPreviewRendering()
                && entity instanceof LivingEntity livingEntity
                && livingEntity.getVehicle() instanceof DesertRaiderBossEntity boss
                && boss.isSlamming()) {
            applyBossSlamPassengerTransform(livingEntity, boss, poseStack, tickDelta);
        }
    }

    /**
     * Mirror of the before-render hook: everything applied there is undone here, after the model
     * is drawn and before the rest of render continues.
     */
    @Inject(
            method = "render(Lnet/minecraft/world/entity/Entity;DDDFFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/entity/EntityRenderer;render(Lnet/minecraft/world/entity/Entity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
                    shift = At.Shift.AFTER
            )
    )
    private <E extends Entity> void hyw$restoreVisualRotationAfterEntityRender(
            E entity,
            double x,
            double y,
            double z,
            float yaw,
            float tickDelta,
            PoseStack poseStack,
            MultiBufferSource multiBufferSource,
            int light,
            CallbackInfo ci
    ) {
        // Called before the rotation restore below, so the facing it records is the visual
        // rotation that was just drawn.
        if (!RenderingEntityTracker.isPreviewRendering()) {
            EntityFootprintRenderer.captureFacing(entity, tickDelta);
        }

        // Undone in the reverse order of application: own rotation first, then the pose-stack
        // offset, then the horse's rotation.
        if (!RenderingEntityTracker.isPreviewRendering() && entity instanceof BaseCombatEntity combatEntity) {
            combatEntity.restoreVisualRotationAfterRender();
            if (combatEntity.getVehicle() instanceof AbstractHorse horse) {
                MountedHorseVisualRotationHelper.restorePassengerHorseRenderOffset(combatEntity, poseStack);
                MountedHorseVisualRotationHelper.restoreMountedHorseVisualRotation(horse);
            }
        } else if (!RenderingEntityTracker.isPreviewRendering() && entity instanceof AbstractHorse horse) {
            MountedHorseVisualRotationHelper.restoreMountedHorseVisualRotation(horse);
        }

        // Undoes the slam pose only if the same condition still holds; the pose-stack changes must
        // cancel exactly, or later drawing in this render call is shifted.
        if (!RenderingEntityTracker.isPreviewRendering()
                && entity instanceof LivingEntity livingEntity
                && livingEntity.getVehicle() instanceof DesertRaiderBossEntity boss
                && boss.isSlamming()) {
            restoreBossSlamPassengerTransform(livingEntity, boss, poseStack, tickDelta);
        }
    }

    /**
     * Runs just before render pops its pose, so footprints and indicators are drawn in the
     * entity's translated frame.
     */
    @Inject(method = "render(Lnet/minecraft/world/entity/Entity;DDDFFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;popPose()V", shift = At.Shift.BEFORE))
    private <E extends Entity> void onRender(E entity, double x, double y, double z, float yaw, float tickDelta, PoseStack poseStack, MultiBufferSource multiBufferSource, int light, CallbackInfo ci) {
        // Dead entities never get boxes or indicators.
        if(!entity.isAlive()) return;
        boolean teamColorMode = HotKeyManager.getTeamColorMode();
        // Command effects show while freecam is on or while the command wheel asks for them.
        boolean shouldRenderCommandEffect = Freecam.isEnabled()
                || CommandWheelHandler.getInstance().shouldRenderCommandEffect();
        boolean shouldRenderLookedAtIndicator = isLookedAtPickEntity(entity);

        // The selection box method re-checks each case itself; this outer test only avoids the
        // call when none of the three can apply.
        if (shouldRenderCommandEffect || teamColorMode || shouldRenderLookedAtIndicator) {
            // 渲染实体脚下的选中框体及队伍标识
            renderSelectedEntityBaseBox(entity, poseStack, multiBufferSource, tickDelta);
        }

        // Attack and follow outlines appear only in command mode, never from team color mode or
        // the crosshair alone.
        if (shouldRenderCommandEffect) {
            // 渲染攻击目标实体的红色框
            renderTargetedEntityBaseBox(entity, poseStack, multiBufferSource, tickDelta);

            // 渲染跟随目标实体的绿色框
            renderFollowedEntityBaseBox(entity, poseStack, multiBufferSource, tickDelta);
        }
    }
    /**
     * Repeats the restore calls of the after-render hook for combat entities and horses, then
     * clears the tracker that the head hook set.
     */
    @Inject(method = "render(Lnet/minecraft/world/entity/Entity;DDDFFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("TAIL"))
    private <E extends Entity> void onRenderTail(E entity, double x, double y, double z, float yaw, float tickDelta, PoseStack poseStack, MultiBufferSource multiBufferSource, int light, CallbackInfo ci){
        if (!RenderingEntityTracker.isPreviewRendering() && entity instanceof BaseCombatEntity combatEntity) {
            combatEntity.restoreVisualRotationAfterRender();
            if (combatEntity.getVehicle() instanceof AbstractHorse horse) {
                MountedHorseVisualRotationHelper.restorePassengerHorseRenderOffset(combatEntity, poseStack);
                MountedHorseVisualRotationHelper.restoreMountedHorseVisualRotation(horse);
            }
        } else if (!RenderingEntityTracker.isPreviewRendering() && entity instanceof AbstractHorse horse) {
            MountedHorseVisualRotationHelper.restoreMountedHorseVisualRotation(horse);
        }
        // 清除当前渲染的实体记录
        RenderingEntityTracker.clearCurrentRenderingEntity();
    }

    /**
     * 渲染实体脚下的选中框体及队伍标识
     */
    @Unique
    private void renderSelectedEntityBaseBox(Entity entity, PoseStack poseStack, MultiBufferSource multiBufferSource, float partialTick) {
        // Team color mode takes precedence over the crosshair indicator: when the team box is
        // drawn, renderLookedAtIndicator is false, so TeamIndicatorRenderer runs at most once per
        // entity.
        boolean selected = isSelectionBoxSelected(entity);
        boolean teamColorMode = HotKeyManager.getTeamColorMode();
        boolean shouldRenderCommandEffect = Freecam.isEnabled() || CommandWheelHandler.getInstance().shouldRenderCommandEffect();
        boolean renderTeamColorBox = teamColorMode && entity instanceof BaseCombatEntity;
        boolean renderLookedAtIndicator = !renderTeamColorBox && isLookedAtPickEntity(entity);
        boolean renderSelectedBaseBox = selected && shouldRenderCommandEffect;

        // Example: team color mode off, crosshair not on the entity, entity selected but freecam
        // and wheel idle, so all three flags are false and nothing is drawn.
        if (!renderSelectedBaseBox && !renderTeamColorBox && !renderLookedAtIndicator) {
            return;
        }

        // The indicator is told whether the entity is selected, even when the selection footprint
        // itself is not drawn.
        if (renderTeamColorBox || renderLookedAtIndicator) {
            // 队伍配色模式下或准星命中实体时渲染队伍标识
            TeamIndicatorRenderer.render(entity, poseStack, multiBufferSource, selected);
        }

        // The footprint needs both selection and command mode; the team indicator alone does not
        // draw it.
        if (!renderSelectedBaseBox) {
            return;
        }

        // 根据队伍关系获取颜色
        float[] color = ClientRelationHelper.getInstance().getRelationColor(entity);

        // 渲染脚印框体
        EntityFootprintRenderer.render(entity, poseStack, multiBufferSource.getBuffer(RenderType.lines()), partialTick,
                0.08, color[0], color[1], color[2]);
    }

    /**
     * 渲染攻击目标实体的红色底部效果
     */
    @Unique
    private void renderTargetedEntityBaseBox(Entity entity, PoseStack poseStack, MultiBufferSource multiBufferSource, float partialTick) {
        // Attack targets get a pure red footprint (1, 0, 0).
        if (isTargeted(entity)) {
            EntityFootprintRenderer.render(entity, poseStack, multiBufferSource.getBuffer(RenderType.lines()), partialTick,
                    0.13, 1.0f, 0.0f, 0.0f);
        }
    }

    /**
     * 检查Entity是否在当前选中的实体列表中
     */
    @Unique
    private boolean isSelected(Entity entity) {
        // Uses the real selection only, ignoring any command-wheel preview; the attacker and
        // follower checks rely on this.
        return SelectionHandler.getInstance().getSelectedEntities().contains(entity);
    }

    /**
     * 选择预览激活时使用预览选择状态，否则使用真实选中状态。
     */
    @Unique
    private boolean isSelectionBoxSelected(Entity entity) {
        // While the wheel shows a selection preview, boxes follow the previewed set, so the real
        // selection can differ from what is drawn.
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        if (handler.isSelectionPreviewActive()) {
            return handler.isPreviewSelectionEntity(entity);
        }
        return isSelected(entity);
    }

    @Unique
    private boolean isLookedAtPickEntity(Entity entity) {
        // Only combat entities can be looked-at targets, matching the BaseCombatEntity filter in
        // the pick itself.
        if (!ClientModConfig.shouldRenderTeamIndicatorOnLookedAtEntity() || !(entity instanceof BaseCombatEntity)) {
            return false;
        }
        // Identity comparison against the cached pick, so every entity drawn in the same frame
        // reuses one raycast.
        return getLookedAtIndicatorEntity() == entity;
    }

    @Unique
    private Entity getLookedAtIndicatorEntity() {
        Minecraft minecraft = Minecraft.getInstance();
        // Turning the option off or leaving the world also drops the cache, so a stale entity is
        // not returned when the option comes back.
        if (!ClientModConfig.shouldRenderTeamIndicatorOnLookedAtEntity() || minecraft.player == null || minecraft.level == null) {
            hyw$lookedAtIndicatorCacheValid = false;
            hyw$lookedAtIndicatorEntity = null;
            return null;
        }

        Player player = minecraft.player;
        Camera camera = minecraft.gameRenderer.getMainCamera();
        Vec3 eyePos = camera.getPosition();
        // Camera position and rotation are used rather than the player's, so the pick follows the
        // view, including freecam.
        Vec3 lookVec = Vec3.directionFromRotation(camera.getXRot(), camera.getYRot());
        long gameTime = minecraft.level.getGameTime();
        // Cache hit needs the same tick and a ray moved by less than sqrt(1e-7), about 0.00032
        // blocks, in both eye position and look direction; any larger camera motion within a tick
        // triggers a fresh pick.
        if (hyw$lookedAtIndicatorCacheValid
                && hyw$lookedAtIndicatorGameTime == gameTime
                && isSameLookedAtIndicatorRay(hyw$lookedAtIndicatorEyePosition, eyePos)
                && isSameLookedAtIndicatorRay(hyw$lookedAtIndicatorLookVector, lookVec)) {
            return hyw$lookedAtIndicatorEntity;
        }

        // The key is stored before the search, so a null result is cached as well.
        hyw$lookedAtIndicatorCacheValid = true;
        hyw$lookedAtIndicatorGameTime = gameTime;
        hyw$lookedAtIndicatorEyePosition = eyePos;
        hyw$lookedAtIndicatorLookVector = lookVec;
        hyw$lookedAtIndicatorEntity = findLookedAtIndicatorEntity(minecraft, player, eyePos, lookVec);
        return hyw$lookedAtIndicatorEntity;
    }

    @Unique
    private boolean isSameLookedAtIndicatorRay(Vec3 cached, Vec3 current) {
        // A null on either side never matches, so the first pick after the cache is reset always
        // recomputes.
        return cached != null && current != null && cached.distanceToSqr(current) < 1.0e-7;
    }

    @Unique
    private Entity findLookedAtIndicatorEntity(Minecraft minecraft, Player player, Vec3 eyePos, Vec3 lookVec) {
        // End point of the segment; the look vector is a unit direction, so it lies 50 blocks from
        // the eye.
        Vec3 targetPos = eyePos.add(
                lookVec.x * LOOKED_AT_INDICATOR_PICK_DISTANCE,
                lookVec.y * LOOKED_AT_INDICATOR_PICK_DISTANCE,
                lookVec.z * LOOKED_AT_INDICATOR_PICK_DISTANCE
        );
        // Block ray uses collider shapes and ignores fluids; its hit limits how far an entity may
        // be.
        BlockHitResult blockResult = minecraft.level.clip(new ClipContext(
                eyePos,
                targetPos,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player
        ));
        // The sanitizer may replace the block hit; a null result means no entity is reported for
        // this ray at all.
        blockResult = CommandPickSanitizer.sanitizeBlockHitResult(minecraft.level, player, eyePos, targetPos, blockResult);
        if (blockResult == null) {
            return null;
        }
        // Squared distances throughout. A MISS leaves the limit at MAX_VALUE, so any entity along
        // the 50-block segment can win.
        double blockDistance = Double.MAX_VALUE;
        if (blockResult.getType() != HitResult.Type.MISS) {
            blockDistance = eyePos.distanceToSqr(blockResult.getLocation());
        }

        Entity closestEntity = null;
        double closestDistance = Double.MAX_VALUE;
        // The box spanning the segment is grown by 1 block on each side so entities near the ray's
        // ends are still gathered.
        AABB searchBox = new AABB(eyePos, targetPos).inflate(1.0);
        List<Entity> entities = NavyShipSelection.candidates(minecraft.level, player, searchBox);
        for (Entity candidate : entities) {
            // Dead or non-pickable entities and non-combat entities are skipped before the more
            // costly per-entity clip.
            if (!(candidate instanceof BaseCombatEntity) || !candidate.isAlive() || !candidate.isPickable()) {
                continue;
            }
            Optional<Vec3> hitPos = NavyShipSelection.clip(
                    candidate,
                    eyePos,
                    targetPos,
                    NavyShipSelection.partialTick(),
                    0.3
            );
            if (hitPos.isEmpty()) {
                continue;
            }
            double distance = eyePos.distanceToSqr(hitPos.get());
            // Closest hit in front of any block wins. Example: block hit at 10 blocks gives a
            // limit of 100; an entity at 8 blocks (64) is kept, one at 12 blocks (144) is
            // rejected.
            if (distance < closestDistance && distance < blockDistance) {
                closestEntity = candidate;
                closestDistance = distance;
            }
        }
        return closestEntity;
    }

    /**
     * 检查Entity是否在任何选中实体的攻击目标列表中
     */
    @Unique
    private boolean isTargeted(Entity entity) {
        // A selected unit's combat march intent marks the entity first; the per-target scan below
        // skips march commands, so the two sources never overlap.
        if (isMarchIntentTarget(entity, true)) {
            return true;
        }
        // A puppet is matched through its owner player, because the targets stored in the map can
        // be that player.
        Entity entityToCheck = getEntityToCheck(entity);

        Map<Entity, CopyOnWriteArraySet<TargetInfo>> combinedTargetMap = SelectionHandler.getInstance().getCombinedTargetMap();

        // The map can hold entries from units that are no longer selected, so each attacker is
        // also checked with isSelected.
        for (Map.Entry<Entity, CopyOnWriteArraySet<TargetInfo>> entry : combinedTargetMap.entrySet()) {
            Entity attacker = entry.getKey();
            CopyOnWriteArraySet<TargetInfo> targets = entry.getValue();

            // 检查该实体是否以这个实体为攻击目标
            for (TargetInfo targetInfo : targets) {
                // Only plain "entityTarget" entries count; march-command entries are left to
                // isMarchIntentTarget.
                if (!targetInfo.isMarchCommand() && "entityTarget".equals(targetInfo.getType()) 
                        && entityToCheck.equals(targetInfo.getHywTarget()) && isSelected(attacker)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 渲染跟随目标实体的绿色底部效果
     */
    @Unique
    private void renderFollowedEntityBaseBox(Entity entity, PoseStack poseStack, MultiBufferSource multiBufferSource, float partialTick) {
        // Follow targets get a pure green footprint (0, 1, 0), drawn farther out than the red and
        // selection boxes.
        if (isFollowed(entity)) {
            EntityFootprintRenderer.render(entity, poseStack, multiBufferSource.getBuffer(RenderType.lines()), partialTick,
                    0.18, 0.0f, 1.0f, 0.0f);
        }
    }

    /**
     * 检查Entity是否在任何选中实体的跟随目标列表中
     */
    @Unique
    private boolean isFollowed(Entity entity) {
        // With combat false, FOLLOW, WAIT and DESTINATION intents all mark the target green.
        if (isMarchIntentTarget(entity, false)) {
            return true;
        }
        Entity entityToCheck = getEntityToCheck(entity);

        Map<Entity, CopyOnWriteArraySet<TargetInfo>> combinedTargetMap = SelectionHandler.getInstance().getCombinedTargetMap();

        for (Map.Entry<Entity, CopyOnWriteArraySet<TargetInfo>> entry : combinedTargetMap.entrySet()) {
            Entity follower = entry.getKey();
            CopyOnWriteArraySet<TargetInfo> followedEntities = entry.getValue();

            // 检查该实体是否以这个实体为跟随目标
            for (TargetInfo targetInfo : followedEntities) {
                // Same scan as isTargeted, but for "followTarget" entries and with a selected
                // follower.
                if (!targetInfo.isMarchCommand() && "followTarget".equals(targetInfo.getType()) 
                        && entityToCheck.equals(targetInfo.getHywTarget()) && isSelected(follower)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Unique
    private boolean isMarchIntentTarget(Entity entity, boolean combat) {
        SelectionHandler selection = SelectionHandler.getInstance();
        // Both the entity and its represented owner are accepted, so a puppet is marked when its
        // owner is the intent's target.
        Entity represented = getEntityToCheck(entity);
        for (Entity source : selection.getSelectedEntities()) {
            // Dead, removed or other-level sources are ignored, so a unit left behind in another
            // dimension marks nothing here.
            if (!source.isAlive() || source.isRemoved() || source.level() != entity.level()) {
                continue;
            }
            MarchIntent intent = selection.getMarchIntent(source);
            // Intents without a UUID are skipped, because the UUID check below is needed to
            // confirm the looked-up entity.
            if (intent == null || intent.entityUuid() == null) {
                continue;
            }
            // combat true matches only COMBAT; combat false matches FOLLOW, WAIT or DESTINATION.
            boolean matchesKind = combat
                    ? intent.kind() == MarchIntent.Kind.COMBAT
                    : intent.kind() == MarchIntent.Kind.FOLLOW
                            || intent.kind() == MarchIntent.Kind.WAIT
                            || intent.kind() == MarchIntent.Kind.DESTINATION;
            if (!matchesKind) {
                continue;
            }
            // Looked up by numeric id, then accepted only if its UUID equals the intent's, so a
            // different entity later holding the same id is not marked.
            Entity target = source.level().getEntity(intent.entityId());
            if (target != null
                    && target.isAlive()
                    && !target.isRemoved()
                    && target.level() == entity.level()
                    && intent.entityUuid().equals(target.getUUID())
                    && (target == entity || target == represented)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取应该检查的实体（如果是傀儡则返回ownerPlayer，否则返回原实体）
     */
    @Unique
    private Entity getEntityToCheck(Entity entity) {
        // Falls back to the puppet itself when it has no owner UUID or the owner is not in the
        // loaded level.
        if (entity instanceof IPuppet puppet) {
            UUID ownerUUID = puppet.getOwnerUUID();
            if (ownerUUID != null) {
                Player ownerPlayer = findPlayerByUUID(ownerUUID);
                if (ownerPlayer != null) {
                    return ownerPlayer;
                }
            }
        }
        return entity;
    }

    /**
     * Moves the passenger to its slam seat, then rotates about a pivot at half its height: a yaw
     * correction, then a 180° flip about Z, so the model turns over around its middle.
     */
    @Unique
    private void applyBossSlamPassengerTransform(
            LivingEntity passenger,
            DesertRaiderBossEntity boss,
            PoseStack poseStack,
            float partialTick) {
        Vec3 offset = getBossSlamPassengerRenderOffset(passenger, boss, partialTick);
        float facingCorrection = getBossSlamPassengerFacingCorrection(passenger, boss, partialTick);
        poseStack.translate(offset.x, offset.y, offset.z);

        double pivotY = passenger.getBbHeight() * 0.5;
        poseStack.translate(0.0, pivotY, 0.0);
        poseStack.mulPose(Axis.YP.rotationDegrees(facingCorrection));
        poseStack.mulPose(Axis.ZP.rotationDegrees(180.0f));
        poseStack.translate(0.0, -pivotY, 0.0);
    }

    /**
     * Exact inverse of applyBossSlamPassengerTransform in reverse order. It recomputes the yaw and
     * offset, so those inputs must not change between the before and after hooks, or the pose
     * stack is left shifted.
     */
    private void restoreBossSlamPassengerTransform(
            LivingEntity passenger,
            DesertRaiderBossEntity boss,
            PoseStack poseStack,
            float partialTick) {
        float facingCorrection = getBossSlamPassengerFacingCorrection(passenger, boss, partialTick);

        double pivotY = passenger.getBbHeight() * 0.5;
        poseStack.translate(0.0, pivotY, 0.0);
        poseStack.mulPose(Axis.ZP.rotationDegrees(-180.0f));
        poseStack.mulPose(Axis.YP.rotationDegrees(-facingCorrection));
        poseStack.translate(0.0, -pivotY, 0.0);

        Vec3 offset = getBossSlamPassengerRenderOffset(passenger, boss, partialTick);
        poseStack.translate(-offset.x, -offset.y, -offset.z);
    }

    /**
     * Seat point 0.82 blocks ahead of the boss along its visual yaw. Its height is 1.55 above the
     * boss's feet minus half the passenger height, putting the passenger's center at 1.55; a
     * 1.8-tall passenger ends at boss.y + 0.65.
     */
    private Vec3 getBossSlamPassengerRenderOffset(
            LivingEntity passenger,
            DesertRaiderBossEntity boss,
            float partialTick) {
        Vec3 passengerPosition = getInterpolatedEntityPosition(passenger, partialTick);
        Vec3 bossPosition = getInterpolatedEntityPosition(boss, partialTick);
        float yaw = getBossSlamVisualYaw(boss, partialTick);
        Vec3 forward = Vec3.directionFromRotation(0.0f, yaw);
        Vec3 desiredPosition = new Vec3(
                bossPosition.x + forward.x * 0.82,
                bossPosition.y + 1.55 - passenger.getBbHeight() * 0.5,
                bossPosition.z + forward.z * 0.82);
        // Returned as a delta from the passenger's interpolated position, because the pose stack
        // is already at the passenger.
        return desiredPosition.subtract(passengerPosition);
    }

    /**
     * Blends the previous tick position with the current one by partialTick, matching what is
     * drawn this frame.
     */
    private Vec3 getInterpolatedEntityPosition(Entity entity, float partialTick) {
        return new Vec3(
                Mth.lerp(partialTick, entity.xo, entity.getX()),
                Mth.lerp(partialTick, entity.yo, entity.getY()),
                Mth.lerp(partialTick, entity.zo, entity.getZ()));
    }

    /**
     * Example: boss yaw 30 gives desired wrap(210) = -150. With passenger yaw 10 the result is
     * wrap(360 + 150 - 10) = wrap(500) = 140.
     */
    private float getBossSlamPassengerFacingCorrection(
            LivingEntity passenger,
            DesertRaiderBossEntity boss,
            float partialTick) {
        float currentYaw = getPassengerVisualBodyYaw(passenger, partialTick);
        float desiredYaw = Mth.wrapDegrees(getBossSlamVisualYaw(boss, partialTick) + 180.0f);
        return Mth.wrapDegrees(360.0f - desiredYaw - currentYaw);
    }

    /**
     * rotLerp blends along the shorter arc, so a turn crossing ±180° does not spin the long way
     * round.
     */
    private float getBossSlamVisualYaw(DesertRaiderBossEntity boss, float partialTick) {
        return Mth.rotLerp(partialTick, boss.getVisualBodyRotPrevious(), boss.getVisualBodyRotCurrent());
    }

    /**
     * Combat passengers use their visual body rotation; other living entities fall back to the
     * vanilla body yaw.
     */
    private float getPassengerVisualBodyYaw(LivingEntity passenger, float partialTick) {
        if (passenger instanceof BaseCombatEntity combatPassenger) {
            return Mth.rotLerp(
                    partialTick,
                    combatPassenger.getVisualBodyRotPrevious(),
                    combatPassenger.getVisualBodyRotCurrent());
        }
        return Mth.rotLerp(partialTick, passenger.yBodyRotO, passenger.yBodyRot);
    }

    /**
     * 根据UUID查找Player实体
     */
    @Unique
    private Player findPlayerByUUID(UUID uuid) {
        // Linear scan of the loaded players; null when there is no level or the owner is not
        // present.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) {
            for (Player player : mc.level.players()) {
                if (uuid.equals(player.getUUID())) {
                    return player;
                }
            }
        }
        return null;
    }
}
