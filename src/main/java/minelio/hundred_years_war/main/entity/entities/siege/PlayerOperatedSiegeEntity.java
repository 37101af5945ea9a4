/*
 * Lets one player ride a siege engine and drive and fire it directly, pushing the AI aside while
 * they do. startPlayerOperation mounts the player, clears every AI target and movement order, and
 * stores the player's entity id in synced data. The operator is then looked up again on each call,
 * from the passengers that match that id. Each control packet goes to handlePlayerControlInput,
 * which clamps and timestamps the input and checks the aim point on the server with block and
 * entity ray tests; tick and travel then use that input and hold AI motion at zero. A separate
 * player action cooldown acts as a floor under the attack cooldown, so cancelling, stopping or
 * reloading never shortens a reload.
 */
package minelio.hundred_years_war.main.entity.entities.siege;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.utils.PathfindingUtil;
import minelio.hundred_years_war.main.entity.utils.PlayerOperatedVehicle;
import minelio.hundred_years_war.main.entity.utils.SiegeAudioController;
import minelio.hundred_years_war.main.item.BaseScrollItem;
import minelio.hundred_years_war.main.item.CampaignSetupItem;
import minelio.hundred_years_war.main.network.packets.EntityControlScreenPacket;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public abstract class PlayerOperatedSiegeEntity extends BaseCombatEntity implements PlayerOperatedVehicle {
    private final SiegeAudioController siegeAudio = new SiegeAudioController(this);
    /**
     * Synced id of the operating player, or -1 when there is none. Only the id is stored, so it
     * names an operator only while that entity is still a living passenger.
     */
    private static final EntityDataAccessor<Integer> PLAYER_OPERATOR_ID =
            SynchedEntityData.defineId(PlayerOperatedSiegeEntity.class, EntityDataSerializers.INT);
    /**
     * Movement input older than this many ticks counts as released: hasPlayerMovementInput ignores
     * it and tick clears it, so a client that stops sending packets leaves the vehicle standing.
     */
    private static final int INPUT_TIMEOUT_TICKS = 10;
    /**
     * Last checked aim point in world coordinates, or null when the latest pick was rejected or
     * input was cleared.
     */
    private Vec3 playerAimPosition;
    private float playerForward;
    private float playerStrafe;
    private float playerMoveYaw;
    /**
     * Value of tickCount when the last accepted control packet arrived.
     */
    private int lastPlayerInputTick;
    /**
     * Ticks until the player may fire again. It is counted down in tick, saved to NBT and held as
     * a floor under the attack cooldown.
     */
    private int playerActionCooldown;

    protected PlayerOperatedSiegeEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(PLAYER_OPERATOR_ID, -1);
    }

    @Override
    public Player getPlayerOperator() {
        // Returns null when the id no longer matches a living player among the passengers, for
        // example after a dismount or death.
        int operatorId = this.entityData.get(PLAYER_OPERATOR_ID);
        for (Entity passenger : this.getPassengers()) {
            if (passenger.getId() == operatorId && passenger instanceof Player player && player.isAlive()) return player;
        }
        return null;
    }

    @Override
    public boolean isPlayerOperating() {
        return this.getPlayerOperator() != null;
    }

    @Override
    public boolean isPlayerOperating(Player player) {
        return player != null && player == this.getPlayerOperator();
    }

    @Override
    public boolean isMoveAttackCommandActive() {
        return !this.isPlayerOperating() && super.isMoveAttackCommandActive();
    }

    @Override
    public boolean startPlayerOperation(Player player) {
        // Fails when a different player already operates; the same player calling again passes and
        // runs the reset below once more.
        if (!this.canPlayerUseSiege(player) || this.getPlayerOperator() != null && !this.isPlayerOperating(player)) return false;
        // The player is mounted before any state changes, so a failed startRiding leaves the
        // vehicle untouched.
        if (player.getVehicle() != this && !player.startRiding(this)) return false;
        this.clearPlayerInput();
        // Keeps the current reload, so dismounting and remounting never skips it.
        this.cancelAttackCyclePreservingCooldown();
        if (this instanceof PositionAttackable weapon) weapon.setPositionTarget(null);
        if (this instanceof UnloadPassengerable vehicle) vehicle.setUnloadTarget(null);
        // These setters receive null, which the target overrides below still accept while
        // operated.
        this.setCastleGateTarget(null); this.setTarget(null); this.setHywTarget(null); this.setForceMoveOnly(false);
        this.stopPlayerConflictingMovement();
        this.entityData.set(PLAYER_OPERATOR_ID, player.getId());
        // Operating the vehicle makes the player its owner; stopPlayerOperation does not reset
        // this.
        this.setOwnerUUID(player.getUUID());
        this.onPlayerOperationStarted();
        return true;
    }

    protected void onPlayerOperationStarted() { }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        boolean hasScroll = player.getItemInHand(hand).getItem() instanceof BaseScrollItem;
        boolean hasConquestToolMainHand = player.getItemInHand(hand).getItem() instanceof CampaignSetupItem conquestTool && conquestTool.isBinder();
        // The offhand binder is checked only on the main-hand call, so it is counted once per
        // click.
        boolean hasConquestToolOffhand = hand == InteractionHand.MAIN_HAND && player.getOffhandItem().getItem() instanceof CampaignSetupItem conquestTool && conquestTool.isBinder();
        // Scrolls and binder tools keep the default interaction path.
        if (hasScroll || hasConquestToolMainHand || hasConquestToolOffhand) {
            return super.mobInteract(player, hand);
        }

        // A plain right-click on a neutral uncrewed siege engine opens the entity control screen.
        if (!player.isShiftKeyDown() && this.isNeutralUncrewedSiegeWeapon()) {
            if (player instanceof ServerPlayer serverPlayer) {
                EntityControlScreenPacket.send(serverPlayer, this, true);
            }
            // sidedSuccess reports success on the client and consume on the server; the packet is
            // sent only from the server.
            return InteractionResult.sidedSuccess(this.level().isClientSide);
        }
        return super.mobInteract(player, hand);
    }

    @Override
    public boolean hasEntityControlUiMountAction() {
        return true;
    }

    @Override
    public boolean handleEntityControlUiMount(Player player) {
        // Mounts the player without starting operation; a player who already operates stays seated
        // but stops operating, and true is returned in both cases.
        if (!this.canPlayerUseSiege(player)) return false;
        if (player.getVehicle() != this && !player.startRiding(this)) return false;
        // Mounting while already operating ends the player operation.
        if (this.isPlayerOperating(player)) {
            this.stopPlayerOperation();
        }
        return true;
    }

    private boolean canPlayerUseSiege(Player player) {
        // Server only. The player must be riding or within 8 blocks (64 squared), and must either
        // have control over the vehicle or find it neutral and uncrewed.
        return !this.level().isClientSide
                && player != null && player.isAlive() && !player.isSpectator() && player.level() == this.level()
                && this.isAlive() && !this.isArmyRecallFrozen() && (player.getVehicle() == this || this.distanceToSqr(player) <= 8.0 * 8.0)
                && (ServerRelationHelper.hasControlOver(player, this)
                || (this.isNeutralUncrewedSiegeWeapon()));
    }

    public double getPlayerPickRange() {
        Player operator = this.getPlayerOperator();
        // With no operator the range is the attack reach, but never below 8 blocks.
        if (operator == null) return Math.max(8.0, this.getAttackReach());
        return this.limitPlayerPickRange(operator.getEyePosition(), operator.getViewVector(1f));
    }

    /**
     * Caps the pick range at the distance where the ray leaves the vehicle's horizontal (XZ)
     * attack circle; falls back to the maximum range when the ray is vertical, misses the
     * circle or exits behind the eye.
     */
    private double limitPlayerPickRange(Vec3 eye, Vec3 direction) {
        double maximum = Math.max(8.0, this.getAttackReach());
        double originX = eye.x - this.getX(), originZ = eye.z - this.getZ(), horizontal = direction.x * direction.x + direction.z * direction.z;
        if (horizontal < 1.0e-8) return maximum;
        double dot = originX * direction.x + originZ * direction.z, radius = this.getAttackReach();
        // Solves |o + t·d|² = r² in XZ as a·t² + 2·dot·t + c = 0, with a the horizontal length
        // squared of d and c = |o|² − r²; this line is the reduced discriminant.
        double discriminant = dot * dot - horizontal * (originX * originX + originZ * originZ - radius * radius);
        if (discriminant < 0) return maximum;
        // The + root is where the ray leaves the circle. Example: eye at the vehicle centre, reach
        // 20, level unit direction gives 20/1 = 20; pitched 60° down (d.x = 0.5) gives 10/0.25 =
        // 40, capped at 20. With reach 3 the result is min(8, 3) = 3.
        double near = (-dot + Math.sqrt(discriminant)) / horizontal;
        return near > 0 ? Math.min(maximum, near) : maximum;
    }

    public Vec3 getPlayerAimPosition() {
        return this.isPlayerOperating() ? this.playerAimPosition : null;
    }

    protected boolean hasPlayerMovementInput() {
        // Input within ±0.001 on both axes counts as no movement.
        return this.isPlayerOperating() && this.tickCount - this.lastPlayerInputTick <= INPUT_TIMEOUT_TICKS
                && (Math.abs(this.playerForward) > 0.001f || Math.abs(this.playerStrafe) > 0.001f);
    }

    @Override
    public void handlePlayerControlInput(Player player, Vec3 target, int targetEntityId, float forward, float strafe, float yaw, boolean primary) {
        // Non-finite values are dropped whole, so NaN never reaches the stored yaw or the clamps.
        if (this.level().isClientSide || !this.isPlayerOperating(player) || this.isArmyRecallFrozen() || !ServerRelationHelper.hasControlOver(player, this)
                || !Float.isFinite(forward) || !Float.isFinite(strafe) || !Float.isFinite(yaw)) return;
        this.playerForward = Mth.clamp(forward, -1f, 1f);
        this.playerStrafe = Mth.clamp(strafe, -1f, 1f);
        // wrapDegrees brings the yaw into the −180..180 range.
        this.playerMoveYaw = Mth.wrapDegrees(yaw);
        this.lastPlayerInputTick = this.tickCount;
        // The aim is refreshed on every packet, even when not firing, so getSiegeTargetPosition
        // follows the player's view.
        this.playerAimPosition = this.validatePlayerPick(player, target, targetEntityId);
        if (!primary || this.playerAimPosition == null || this.getAttackCoolDown() > 0 || this.playerActionCooldown > 0
                || !this.canExecuteCombatLogic() || !this.isEffectiveAi()) return;
        if (!(this instanceof SiegeTowerEntity)) {
            // Siege towers skip the horizontal reach check; other engines refuse aims outside the XZ circle.
            double dx = this.playerAimPosition.x - this.getX(), dz = this.playerAimPosition.z - this.getZ();
            double radius = this.getAttackReach();
            // Compared in squared distance with a 1.0e-4 margin. With reach 10, an aim at dx 6, dz
            // 8 gives exactly 100 and passes; dz 8.01 gives 100.16 and is refused.
            if (dx * dx + dz * dz > radius * radius + 1.0e-4) return;
        }
        if (this.performPlayerPrimaryAction(this.playerAimPosition)) {
            int duration = Math.max(0, this.resolveAttackAnimationTime());
            // The cooldown covers reload plus animation, minimum 1; for example a 40-tick reload
            // and a 12-tick animation give 52 ticks.
            this.playerActionCooldown = Math.max(1, this.getAttackCoolDownDuration() + duration);
            this.setAttackCoolDown(Math.max(this.getAttackCoolDown(), this.playerActionCooldown));
            this.setAttacking(true); this.setStartAttacking(true); this.setAttackAnimationTime(duration); this.setAttackDamageTick(-1);
        }
    }

    private Vec3 validatePlayerPick(Player player, Vec3 requestedTarget, int targetEntityId) {
        // The client's target serves only as a direction and a distance limit. The result is the
        // nearest of the requested point, the first block hit and the claimed entity's hitbox.
        if (requestedTarget == null || !Double.isFinite(requestedTarget.x) || !Double.isFinite(requestedTarget.y) || !Double.isFinite(requestedTarget.z)) return null;
        Vec3 eye = player.getEyePosition(), requestedDelta = requestedTarget.subtract(eye);
        // Siege towers use the full pick range of the operator's current view; other engines
        // measure along the requested ray itself.
        double maxRange = this instanceof SiegeTowerEntity ? this.getPlayerPickRange()
                : this.limitPlayerPickRange(eye, requestedDelta.normalize());
        // A zero-length delta is rejected because it has no direction. The +1 margin lets range 20
        // accept up to 21 blocks (441 squared).
        if (requestedDelta.lengthSqr() < 1.0e-8 || requestedDelta.lengthSqr() > (maxRange + 1.0) * (maxRange + 1.0)) return null;
        if (!this.level().hasChunkAt(BlockPos.containing(eye))) return null;
        // Stop the ray just before the first block in an unloaded chunk.
        BlockPos firstUnloaded = BlockGetter.traverseBlocks(eye, requestedTarget, this.level(),
                (world, pos) -> world.hasChunkAt(pos) ? null : pos.immutable(), world -> null);
        Vec3 clipEnd = requestedTarget;
        if (firstUnloaded != null) {
            Optional<Vec3> hit = new AABB(firstUnloaded).clip(eye, requestedTarget);
            if (hit.isEmpty()) return null;
            // Backs off 1.0e-4 along the ray so the clip ends before the unloaded block.
            clipEnd = hit.get().subtract(requestedDelta.normalize().scale(1.0e-4));
        }
        // Blocks are tested by outline shape, fluids are ignored, and the player is the collision
        // context.
        BlockHitResult blockHit = this.level().clip(new ClipContext(eye, clipEnd, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        Vec3 target = blockHit.getType() == HitResult.Type.MISS ? requestedTarget : blockHit.getLocation();
        // A non-negative id is the client's claim of an entity hit. It counts only if the entity
        // is pickable, still in the world, outside this vehicle's stack and hit by the ray, and no
        // farther than the block hit (1.0e-4 margin), so entities behind walls are refused.
        if (targetEntityId >= 0) {
            Entity hitEntity = this.level().getEntity(targetEntityId);
            if (hitEntity != null && hitEntity != this && hitEntity.isPickable() && !hitEntity.isRemoved()
                    && hitEntity.getRootVehicle() != this.getRootVehicle()) {
                Optional<Vec3> hit = hitEntity.getBoundingBox().inflate(hitEntity.getPickRadius()).clip(eye, clipEnd);
                if (hit.isPresent() && eye.distanceToSqr(hit.get()) <= eye.distanceToSqr(target) + 1.0e-4) target = hit.get();
            }
        }
        return target;
    }

    protected boolean performPlayerPrimaryAction(Vec3 targetPosition) {
        // Returns true only when a shot was fired, because the caller starts the cooldown only
        // then. Engines that are not PositionAttackable do nothing unless a subclass overrides
        // this.
        if (this instanceof PositionAttackable weapon) {
            double dx = targetPosition.x - this.getX(), dz = targetPosition.z - this.getZ(), radius = this.getAttackReach();
            if (dx * dx + dz * dz > radius * radius + 1.0e-4 || !weapon.canFireAtPosition(targetPosition)) return false;
            weapon.performPositionAttack(targetPosition, 1.0f);
            return true;
        }
        return false;
    }

    @Override
    protected Vec3 getSiegeTargetPosition() {
        // While operated the aim point, which may be null, replaces the AI's siege target.
        return this.isPlayerOperating() ? this.playerAimPosition : super.getSiegeTargetPosition();
    }

    @Override
    public void setTarget(LivingEntity target) {
        // New targets are ignored while a player operates the vehicle.
        if (target != null && this.isPlayerOperating()) return;
        super.setTarget(target);
    }

    @Override
    public void setHywTarget(LivingEntity target) {
        if (target != null && this.isPlayerOperating()) return;
        super.setHywTarget(target);
    }

    @Override
    public void tick() {
        if (!this.level().isClientSide) {
            // The player cooldown runs only on the server and pauses while the army recall freeze
            // is on.
            if (this.playerActionCooldown > 0 && !this.isArmyRecallFrozen()) this.playerActionCooldown--;
            this.setAttackCoolDown(Math.max(this.getAttackCoolDown(), this.playerActionCooldown));
            // Clears a stored id that no longer resolves to a living passenger, so the synced data
            // never names a gone operator.
            if (this.entityData.get(PLAYER_OPERATOR_ID) != -1 && this.getPlayerOperator() == null) this.stopPlayerOperation();
            if (this.isPlayerOperating()) {
                if (this.tickCount - this.lastPlayerInputTick > INPUT_TIMEOUT_TICKS) this.clearPlayerInput();
                // Movement is stopped both before and after super.tick, so AI logic running inside
                // it cannot leave a path or move target behind.
                this.stopPlayerConflictingMovement();
            }
        }
        super.tick();
        this.siegeAudio.tick();
        if (!this.level().isClientSide && this.isPlayerOperating()) {
            this.stopPlayerConflictingMovement();
            if (this.isArmyRecallFrozen()) this.clearPlayerInput();
            // For example, a 12-tick animation clears the attack flags about 24 ticks after
            // firing.
            if (!this.isArmyRecallFrozen() && this.getAttackAnimationTime() > 0 && this.tickCount % 2 == 0) {
                // While operated, the attack animation counts down every other tick.
                this.setAttackAnimationTime(this.getAttackAnimationTime() - 1);
                if (this.getAttackAnimationTime() == 0) { this.setAttacking(false); this.setStartAttacking(false); }
            }
        }
    }

    @Override
    public void remove(Entity.RemovalReason removalReason) {
        // Sounds are stopped before removal so none keep playing for a removed entity.
        this.siegeAudio.stopAll();
        super.remove(removalReason);
    }

    private void stopPlayerConflictingMovement() {
        this.getNavigation().stop();
        this.stopCrossDomainMovement();
        PathfindingUtil.clearMovement(this);
        // Pins the move target at the current position with speed 0 and zeroes the mob's strafe,
        // vertical and forward inputs.
        this.getMoveControl().setWantedPosition(this.getX(), this.getY(), this.getZ(), 0.0);
        this.setXxa(0f); this.setYya(0f); this.setZza(0f);
    }

    @Override
    public void travel(Vec3 travelVector) {
        if (!this.isPlayerOperating()) { super.travel(travelVector); return; }
        // Movement of an operated vehicle happens only on the server.
        if (this.level().isClientSide) return;
        boolean canMove = this.hasPlayerMovementInput() && !this.isArmyRecallFrozen();
        this.setSpeed((float) this.getAttributeValue(Attributes.MOVEMENT_SPEED));
        // The body yaw is swapped for the player's move yaw so the parent treats (strafe, forward)
        // as relative to the player's heading, then restored so steering never turns the vehicle's
        // facing.
        float previousYaw = this.getYRot(); this.setYRot(this.playerMoveYaw);
        Vec3 localInput = canMove ? new Vec3(this.playerStrafe, 0.0, this.playerForward) : Vec3.ZERO;
        super.travel(localInput); this.setYRot(previousYaw);
    }

    @Override
    protected void removePassenger(Entity passenger) {
        // A passenger that is not a player maps to null, which is never the operator.
        if (this.isPlayerOperating(passenger instanceof Player player ? player : null)) this.stopPlayerOperation();
        super.removePassenger(passenger);
    }

    private void stopPlayerOperation() {
        // The id is cleared first, so the calls below already see the vehicle as not operated.
        this.entityData.set(PLAYER_OPERATOR_ID, -1);
        this.clearPlayerInput(); this.cancelAttackCyclePreservingCooldown();
        if (this instanceof UnloadPassengerable vehicle) vehicle.setUnloadTarget(null);
        this.stopPlayerConflictingMovement();
    }

    private void clearPlayerInput() {
        this.playerForward = 0f; this.playerStrafe = 0f; this.playerAimPosition = null;
    }

    private void cancelAttackCyclePreservingCooldown() {
        // Afterwards the cooldown is at least its value before the call and at least
        // playerActionCooldown; for example 30 and 10 give 30.
        int cooldown = this.getAttackCoolDown();
        this.cancelAttackCycle();
        this.setAttackCoolDown(Math.max(cooldown, this.playerActionCooldown));
    }

    @Override
    protected void cancelAttackCycle() {
        super.cancelAttackCycle();
        // While a player cooldown runs, cancelling sets the attack cooldown to it.
        if (this.playerActionCooldown > 0) this.setAttackCoolDown(this.playerActionCooldown);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        // Only the cooldown is saved; the operator is not.
        compound.putInt("PlayerSiegeActionCooldown", this.playerActionCooldown);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        this.playerActionCooldown = Math.max(0, compound.getInt("PlayerSiegeActionCooldown"));
        // Operation never survives a reload: the id is reset, input is cleared, and a negative
        // stored cooldown becomes 0.
        this.entityData.set(PLAYER_OPERATOR_ID, -1); this.clearPlayerInput();
    }
}
