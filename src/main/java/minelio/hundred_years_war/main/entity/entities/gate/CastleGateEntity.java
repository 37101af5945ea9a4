/*
 * Runs a claimable castle gate entity whose panel slides between closed (progress 0) and fully
 * open (progress 1), with its size, facing, health, progress and ownership kept in synced entity
 * data so clients see the same shape. Each server tick first checks that the surrounding chunks
 * are ready. It then lets living participants in the capture zone settle ownership through the
 * capture order. Friendly and hostile occupants of the outside and inside trigger zones set an
 * open timer that raises or lowers the panel by 0.025 per tick. Health drops only from direct
 * melee hits by hostile mobs or players that reach the panel over a clear line, or from
 * block-breaking soul coffin shells, and the gate is removed at zero. Bounds come from GateBounds
 * and are rebuilt on every synced change, and the gate is registered in GateIndex each tick and
 * unregistered on removal.
 */
package minelio.hundred_years_war.main.entity.entities.gate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.army.ArmyManager;
import minelio.hundred_years_war.main.army.CampaignRelations;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.pavise.PaviseEntity;
import minelio.hundred_years_war.main.entity.entities.projectile.SoulCoffinBoltEntity;
import minelio.hundred_years_war.main.entity.entities.tags.NonCombatUnit;
import minelio.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.main.entity.utils.MeleeCapableRangedAttacker;
import minelio.hundred_years_war.main.generation.group.StructureGroupManager;
import minelio.hundred_years_war.main.item.UpwardCastleGateItem;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.registry.HywSoundRegistry;
import minelio.hundred_years_war.main.utils.HywDamageModifierHelper;
import minelio.hundred_years_war.main.utils.PuppetUtils;
import minelio.hundred_years_war.main.utils.RelationIdentity;
import minelio.hundred_years_war.main.utils.RelationSystem.RelationType;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;
import minelio.hundred_years_war.main.utils.SpecialRelationSubjects;

/**
 * A retractable castle gate that opens for friendly units and can be claimed and breached.
 * <p>
 * The panel shape is used for blocking and collision.
 */
public class CastleGateEntity extends Entity {
    /**
     * Starting health, and the upper bound applied when a saved health value is read back.
     */
    public static final float MAX_HEALTH = 200.0F;
    private static final EntityDataAccessor<Float> HEALTH = SynchedEntityData.defineId(
            CastleGateEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> WIDTH = SynchedEntityData.defineId(
            CastleGateEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> HEIGHT = SynchedEntityData.defineId(
            CastleGateEntity.class, EntityDataSerializers.INT);
    /**
     * Outside face stored as the Direction's 3D data value; loading replaces any vertical value
     * with SOUTH.
     */
    private static final EntityDataAccessor<Integer> OUTSIDE = SynchedEntityData.defineId(
            CastleGateEntity.class, EntityDataSerializers.INT);
    /**
     * Opening fraction: 0 is shut and 1 is fully open, and any value below 1 still counts as
     * closed for combat.
     */
    private static final EntityDataAccessor<Float> PROGRESS = SynchedEntityData.defineId(
            CastleGateEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> CLAIMED = SynchedEntityData.defineId(
            CastleGateEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * An empty owner on a claimed gate is shown as wild by ownerLabel and never matches anyone in
     * isFriendly or isHostile.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.defineId(
            CastleGateEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<String> OWNER_NAME = SynchedEntityData.defineId(
            CastleGateEntity.class, EntityDataSerializers.STRING);
    /**
     * Sign of the last progress change, and 0 whenever the gate rests at either end or its area is
     * not loaded.
     */
    private static final EntityDataAccessor<Integer> MOTION = SynchedEntityData.defineId(
            CastleGateEntity.class, EntityDataSerializers.INT);

    /**
     * Holds capture state across ticks; capture feeds it the current participants every server
     * tick.
     */
    private final GateCaptureOrder captureOrder = new GateCaptureOrder();
    /**
     * Player who placed the gate; while it is unclaimed, only this player may pick it up without
     * creative mode or operator rights.
     */
    private UUID creator;
    /**
     * Progress at the start of the current tick, the lower end of the render interpolation.
     */
    private float previousProgress;
    /**
     * Ticks left before the panel starts closing; while it is positive, each tick raises the
     * panel.
     */
    private int closeDelay;
    /**
     * Game time of the last PROGRESS sync, read on the client by getMotion.
     */
    private long lastProgressUpdateTime;

    public CastleGateEntity(EntityType<? extends CastleGateEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
        // Marks the gate as something that blocks block placement inside its box.
        blocksBuilding = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(HEALTH, MAX_HEALTH);
        builder.define(WIDTH, 3);
        builder.define(HEIGHT, 3);
        builder.define(OUTSIDE, Direction.SOUTH.get3DDataValue());
        builder.define(PROGRESS, 0F);
        builder.define(MOTION, 0);
        builder.define(CLAIMED, false);
        builder.define(OWNER, Optional.empty());
        builder.define(OWNER_NAME, "");
    }

    /**
     * Built fresh on every call from the current position and synced values, so changes to width,
     * height or facing take effect immediately.
     */
    public GateGeometry geometry() {
        return new GateGeometry(position(), getEntityData().get(WIDTH), getEntityData().get(HEIGHT),
                Direction.from3DDataValue(getEntityData().get(OUTSIDE)));
    }

    /**
     * Copies size and facing into synced data and records the placing player, who must be non-null
     * because its UUID is read. Bounds are refreshed after setPos so the box matches the new
     * origin.
     */
    public void initialize(GateGeometry geometry, Player player) {
        getEntityData().set(WIDTH, geometry.width());
        getEntityData().set(HEIGHT, geometry.height());
        getEntityData().set(OUTSIDE, geometry.outside().get3DDataValue());
        creator = player.getUUID();
        setPos(geometry.origin());
        refreshBounds();
    }

    public float getHealth() {
        return getEntityData().get(HEALTH);
    }

    @Override
    protected boolean couldAcceptPassenger() {
        return false;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return false;
    }

    /**
     * Whether the gate is intact and not fully open, so it still blocks passage.
     */
    public boolean isClosedForCombat() {
        return isAlive() && getProgress() < 1F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0F;
    }

    /**
     * Whether the unit can break a gate by melee: non-combat and siege units cannot, and ranged
     * units only when they are {@link MeleeCapableRangedAttacker}s not currently using their ranged attack.
     */
    public static boolean hasBreachCapability(BaseCombatEntity entity) {
        return entity != null
                && !(entity instanceof NonCombatUnit)
                && !(entity instanceof SiegeUnit)
                && (!(entity instanceof RangedAttackMob)
                || entity instanceof MeleeCapableRangedAttacker melee && !melee.isUsingRanged());
    }

    /**
     * Whether the attacker is a living, hostile, breach-capable unit in this level that may target
     * this closed gate.
     */
    public boolean canBeBreachedBy(BaseCombatEntity attacker) {
        return attacker != null
                && attacker.isAlive()
                && attacker.level() == level()
                && isClosedForCombat()
                && isHostile(attacker)
                && !ServerRelationHelper.isTargetingDisabled(attacker, this)
                && hasBreachCapability(attacker);
    }

    /**
     * The point on the current panel closest to the attacker's eye, kept just inside its bounds.
     */
    public Vec3 meleeContactPoint(Entity attacker) {
        Vec3 eye = attacker.getEyePosition();
        // Each axis of the eye is clamped 0.01 inside the panel at its current progress. For
        // example, an eye at x 10.7 against a panel spanning x 8 to 10 gives x 9.99.
        AABB panel = geometry().panel(getProgress());
        return new Vec3(
                Mth.clamp(eye.x, panel.minX + 0.01D, panel.maxX - 0.01D),
                Mth.clamp(eye.y, panel.minY + 0.01D, panel.maxY - 0.01D),
                Mth.clamp(eye.z, panel.minZ + 0.01D, panel.maxZ - 0.01D));
    }

    /**
     * The stand-off position in front of the gate on the attacker's side.
     */
    public Vec3 approachPosition(Entity attacker) {
        // A mounted attacker is placed by its vehicle's position and width.
        Entity anchor = attacker.getVehicle() != null ? attacker.getVehicle() : attacker;
        return approachPosition(anchor.position(), anchor.getBbWidth() / 2D);
    }

    /**
     * Returns a spot on the attacker's side of the gate plane, pushed out along the normal and
     * clamped sideways so the unit stays within the opening.
     */
    public Vec3 approachPosition(Vec3 presentPosition, double horizontalHalfWidth) {
        GateGeometry geometry = geometry();

        // Keep clear of the gate's surface and within the width of the opening.
        double requiredStandoff = Math.max(0.3D,
                horizontalHalfWidth) + 0.75D;
        double insideAllowance = geometry.width() / 2D - 0.5D - 0.05D;
        double normalDistance = Math.min(insideAllowance, requiredStandoff);
        double maximumOffset = geometry.width() / 2D - 0.5D - normalDistance;
        // When the geometry reports alongX, the normal is the Z axis, so the side is taken from Z
        // and the clamp applies to X; otherwise the axes swap.
        if (geometry.alongX()) {
            // A position exactly on the gate plane counts as the positive side.
            double side = presentPosition.z >= getZ() ? 1D : -1D;
            return new Vec3(
                    Mth.clamp(presentPosition.x, getX() - maximumOffset, getX() + maximumOffset),
                    getY(), getZ() + side * (0.25D + normalDistance));
        }
        double side = presentPosition.x >= getX() ? 1D : -1D;
        return new Vec3(
                getX() + side * (0.25D + normalDistance), getY(),
                Mth.clamp(presentPosition.z, getZ() - maximumOffset, getZ() + maximumOffset));
    }

    /**
     * Whether the line from the attacker's eye to the contact point is loaded and not blocked by
     * blocks, other gates or this gate's frame.
     */
    public boolean hasClearMeleeLine(Entity attacker) {
        // Fails when any chunk under the line is not loaded, so the later clip and gate query
        // never touch missing chunks. Chunk coordinates are block coordinates shifted right by 4.
        Vec3 origin = attacker.getEyePosition();
        Vec3 panelTarget = meleeContactPoint(attacker);
        AABB traceLoad = new AABB(origin, panelTarget).inflate(0.01D);
        for (int chunkX = Mth.floor(traceLoad.minX) >> 4; chunkX <= Mth.floor(traceLoad.maxX) >> 4; chunkX++) {
            for (int chunkZ = Mth.floor(traceLoad.minZ) >> 4; chunkZ <= Mth.floor(traceLoad.maxZ) >> 4; chunkZ++) {
                if (!level().hasChunk(chunkX, chunkZ)) {
                    return false;
                }
            }
        }

        // Block collision shapes block the line, while fluids are ignored.
        BlockHitResult blockHit = level().clip(new ClipContext(origin, panelTarget,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, attacker));
        if (blockHit.getType() != HitResult.Type.MISS) {
            return false;
        }

        // Squared distances are compared, and a frame hit must be at least 0.001 closer than the
        // panel point, so touching the panel's own edge does not count.
        double panelDistance = origin.distanceToSqr(panelTarget);
        // Any other gate whose box the segment crosses blocks the line, whatever its open state.
        for (CastleGateEntity gate : GateIndex.query(level(), traceLoad)) {
            if (gate == this) {
                // This gate's panel is the target; only its frame blocks the line.
                for (AABB frame : geometry().frame()) {
                    Optional<Vec3> frameHit = frame.clip(origin, panelTarget);
                    if (frameHit.isPresent() && origin.distanceToSqr(frameHit.get()) < panelDistance - 0.001D) {
                        return false;
                    }
                }
            } else if (gate.getBoundingBox().clip(origin, panelTarget).isPresent()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the attacker may breach the gate and reaches the panel within its attack reach over a
     * clear line.
     */
    public boolean canMeleeHit(BaseCombatEntity attacker) {
        if (!canBeBreachedBy(attacker)) {
            return false;
        }
        // Reach must be finite and positive, and it is compared squared: a reach of 3 allows
        // squared distances up to 9 from eye to contact point.
        double reach = attacker.getAttackReach();
        return Double.isFinite(reach)
                && reach > 0D
                && attacker.getEyePosition().distanceToSqr(meleeContactPoint(attacker)) <= reach * reach
                && hasClearMeleeLine(attacker);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Rejects client calls, gates that are already fully open, invulnerability, and non-finite
        // or non-positive amounts before the source is inspected.
        if (level().isClientSide || !isClosedForCombat() || isInvulnerableTo(source) || !Float.isFinite(amount) || amount <= 0F) {
            return false;
        }
        if (!source.is(DamageTypes.MOB_ATTACK) && !source.is(DamageTypes.PLAYER_ATTACK)) {
            // Only melee strikes from mobs or players damage the gate.
            return false;
        }
        // The direct entity must be the attacker itself, which excludes thrown or fired damage.
        // Because isHostile is false for unclaimed gates, nothing damages an unclaimed gate
        // through this path.
        if (source.is(DamageTypeTags.IS_PROJECTILE) || source.is(DamageTypeTags.IS_EXPLOSION)
                || source.getDirectEntity() != source.getEntity()
                || !(source.getEntity() instanceof LivingEntity participant)
                || !isHostile(participant)) {
            return false;
        }
        boolean canMelee;
        // Combat units need full breach checks plus permission to attack; players use a fixed
        // 3-block reach (9 squared) and a clear line, without breach-capability rules; any other
        // living entity is refused.
        if (participant instanceof BaseCombatEntity combat) {
            canMelee = canMeleeHit(combat) && PuppetUtils.mayAttack(combat);
        } else if (participant instanceof Player) {
            canMelee = participant.getEyePosition().distanceToSqr(meleeContactPoint(participant)) <= 9D
                    && hasClearMeleeLine(participant);
        } else {
            return false;
        }
        if (!canMelee) {
            return false;
        }

        // Modifiers may reduce the amount to zero or less, so the amount is checked again before
        // it is applied.
        amount = HywDamageModifierHelper.applyHywOutgoingDamageModifiers(amount, source, true);
        if (!Float.isFinite(amount) || amount <= 0F) {
            return false;
        }
        // Health is floored at 0, and reaching 0 removes the gate as killed in the same call.
        getEntityData().set(HEALTH, Math.max(0F, getHealth() - amount));
        markHurt();
        playSound(getHealth() > 0F ? SoundEvents.WOOD_HIT : SoundEvents.WOOD_BREAK, 1F, 0.8F);
        if (getHealth() <= 0F) {
            remove(RemovalReason.KILLED);
        }
        return true;
    }

    /**
     * Damages the gate with a block-breaking soul coffin shell fired by a hostile unit, attributing
     * the damage to the shooter.
     */
    public boolean hurtBySoulShell(SoulCoffinBoltEntity shell) {
        // Requires a live, closed gate in the same level as a block-breaking shell, whose owner is
        // a hostile combat unit in this level that may attack and has targeting enabled.
        if (level().isClientSide || !isAlive() || !isClosedForCombat() || shell == null
                || shell.level() != level() || !shell.canBreakBlocks()
                || !(shell.getOwner() instanceof BaseCombatEntity owner)
                || owner.level() != level() || !isHostile(owner)
                || ServerRelationHelper.isTargetingDisabled(owner, this)
                || !PuppetUtils.mayAttack(owner)) {
            return false;
        }

        // The source names the shell as the direct entity and its owner as the cause, so the
        // invulnerability check and damage modifiers see the shooter.
        DamageSource source = damageSources().indirectMagic(shell, owner);
        if (isInvulnerableTo(source)) {
            return false;
        }
        float amount = HywDamageModifierHelper.applyHywOutgoingDamageModifiers(
                (float) shell.getBaseDamage(), source, false);
        if (!Float.isFinite(amount) || amount <= 0F) {
            return false;
        }
        getEntityData().set(HEALTH, Math.max(0F, getHealth() - amount));
        markHurt();
        playSound(getHealth() > 0F ? net.minecraft.sounds.SoundEvents.WOOD_HIT
                : net.minecraft.sounds.SoundEvents.WOOD_BREAK, 1F, 0.8F);
        if (getHealth() <= 0F) {
            remove(RemovalReason.KILLED);
        }
        return true;
    }

    public float getProgress() {
        return getEntityData().get(PROGRESS);
    }

    /**
     * On the client, reports no motion once progress updates have stopped for 10 ticks.
     */
    public int getMotion() {
        // The server always returns the synced value, so only clients drop stale motion after a
        // pause in progress updates.
        return level().isClientSide && level().getGameTime() - lastProgressUpdateTime >= 10L
                ? 0 : getEntityData().get(MOTION);
    }

    public Vec3 soundPosition() {
        // Centre of the panel at its current progress, used as the origin of the open and closed
        // sounds.
        return geometry().panel(getProgress()).getCenter();
    }

    public float renderProgress(float partialTick) {
        // With a previous progress of 0.5, a current progress of 0.525 and a partial tick of 0.4,
        // this yields 0.51.
        return Mth.lerp(partialTick, previousProgress, getProgress());
    }

    public boolean isClaimed() {
        return getEntityData().get(CLAIMED);
    }

    /**
     * An unclaimed gate has an unknown identity; a claimed gate with no owner passes null to
     * RelationIdentity.owner.
     */
    public RelationIdentity getRelationIdentity() {
        return isClaimed()
                ? RelationIdentity.owner(getEntityData().get(OWNER).orElse(null))
                : RelationIdentity.unknown();
    }

    public Component ownerLabel() {
        // Checks run in order: unclaimed, then the special hostile subject, then a missing owner,
        // and only then the stored name.
        if (!isClaimed()) {
            return Component.translatable("gate.hundred_years_war.unclaimed");
        }
        if (SpecialRelationSubjects.isHostile(getEntityData().get(OWNER).orElse(null))) {
            return Component.translatable("relation.special.hostile");
        }
        if (getEntityData().get(OWNER).isEmpty()) {
            return Component.translatable("gate.hundred_years_war.wild");
        }
        return Component.literal(getEntityData().get(OWNER_NAME));
    }

    /**
     * Returns false for unclaimed gates, unknown identities or a missing owner on either side. A
     * shared owner grants access, then a non-null campaign decision for this block's structure
     * group overrides relations. Otherwise hostility in either direction denies access, and
     * friendly or control in either direction grants it.
     */
    public boolean isFriendly(Entity occupant) {
        if (!isClaimed()) {
            return false;
        }
        RelationIdentity occupantIdentity = ServerRelationHelper.getRelationIdentity(occupant);
        if (!occupantIdentity.isKnown()) {
            return false;
        }
        UUID gateOwner = getEntityData().get(OWNER).orElse(null);
        UUID occupantOwner = occupantIdentity.ownerUUID();
        if (gateOwner == null || occupantOwner == null) {
            return false;
        }
        if (Objects.equals(gateOwner, occupantOwner)) {
            return true;
        }
        if (level() instanceof ServerLevel serverLevel) {
            UUID group = StructureGroupManager.get(serverLevel)
                    .campaignGroupAt(blockPosition());
            if (group != null) {
                Boolean campaignDecision = ArmyManager.get(serverLevel.getServer())
                        .campaigns.structureGroupGateAccess(group, gateOwner, occupantOwner);
                if (campaignDecision != null) return campaignDecision;
            }
        }
        RelationType ownerToOccupant = CampaignRelations.getRelation(gateOwner, occupantOwner);
        RelationType occupantToOwner = CampaignRelations.getRelation(occupantOwner, gateOwner);
        if (ownerToOccupant == RelationType.HOSTILE || occupantToOwner == RelationType.HOSTILE) return false;
        return ownerToOccupant == RelationType.FRIENDLY || occupantToOwner == RelationType.FRIENDLY
                || ownerToOccupant == RelationType.CONTROL || occupantToOwner == RelationType.CONTROL;
    }

    /**
     * Mirrors isFriendly without the campaign group lookup; same-owner pairs are never hostile,
     * and either side marking the other HOSTILE is enough.
     */
    private boolean isHostile(Entity occupant) {
        if (!isClaimed()) {
            return false;
        }
        RelationIdentity occupantIdentity = ServerRelationHelper.getRelationIdentity(occupant);
        if (!occupantIdentity.isKnown()) {
            return false;
        }
        UUID gateOwner = getEntityData().get(OWNER).orElse(null);
        UUID occupantOwner = occupantIdentity.ownerUUID();
        if (gateOwner == null || occupantOwner == null || Objects.equals(gateOwner, occupantOwner)) {
            return false;
        }
        return CampaignRelations.getRelation(gateOwner, occupantOwner) == RelationType.HOSTILE
                || CampaignRelations.getRelation(occupantOwner, gateOwner) == RelationType.HOSTILE;
    }

    /**
     * Counts only living, non-spectator, non-pavise entities that resolve to an owner UUID, for
     * capture and trigger checks.
     */
    private static boolean participant(LivingEntity entity) {
        return entity.isAlive() && !entity.isSpectator()
                && !(entity instanceof PaviseEntity)
                && ServerRelationHelper.getRelationIdentity(entity).hasOwnerUUID();
    }

    private void capture(List<LivingEntity> occupants) {
        // Keyed by entity UUID, so the capture order sees each entity once and the winner can be
        // mapped back to its entity.
        Map<UUID, LivingEntity> participants = new HashMap<>();
        occupants.forEach(entity -> participants.put(entity.getUUID(), entity));
        UUID winner = captureOrder.update(participants.keySet(),
                uuid -> isFriendly(participants.get(uuid)));
        // A null winner leaves ownership unchanged this tick.
        if (winner == null) {
            return;
        }

        RelationIdentity owner = ServerRelationHelper.getRelationIdentity(participants.get(winner));
        getEntityData().set(OWNER, Optional.ofNullable(owner.ownerUUID()));
        getEntityData().set(CLAIMED, true);
        // The name is taken from the owner while that player is in this level, otherwise from the
        // owner's UUID string, and is empty when there is no owner UUID.
        Player master = owner.hasOwnerUUID() ? level().getPlayerByUUID(owner.ownerUUID()) : null;
        getEntityData().set(OWNER_NAME, master != null ? master.getGameProfile().getName()
                : owner.hasOwnerUUID() ? owner.ownerUUID().toString() : "");
    }

    /**
     * Beyond chunk presence, the server also requires each chunk's entities to be loaded and the
     * chunk's corner block to be entity-ticking, so the occupant queries in tick see the full
     * population.
     */
    private boolean areaLoaded(AABB area) {
        for (int chunkX = Mth.floor(area.minX) >> 4; chunkX <= Mth.floor(area.maxX) >> 4; chunkX++) {
            for (int chunkZ = Mth.floor(area.minZ) >> 4; chunkZ <= Mth.floor(area.maxZ) >> 4; chunkZ++) {
                if (!level().hasChunk(chunkX, chunkZ)) {
                    return false;
                }
                if (level() instanceof ServerLevel serverLevel
                        && (!serverLevel.areEntitiesLoaded(ChunkPos.asLong(chunkX, chunkZ))
                        || !serverLevel.isPositionEntityTicking(new BlockPos(chunkX << 4, 0, chunkZ << 4)))) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void tick() {
        super.tick();
        // A gate whose health has reached zero is removed here if the damage path has not already
        // done so.
        if (!isAlive()) {
            remove(RemovalReason.KILLED);
            return;
        }
        clearFire();
        setDeltaMovement(Vec3.ZERO);
        // Recorded before progress changes, so renderProgress interpolates from last tick's value.
        previousProgress = getProgress();
        // Runs on both sides every tick, keeping the gate registered for queries such as
        // hasClearMeleeLine.
        GateIndex.add(this);
        if (level().isClientSide) {
            return;
        }

        GateGeometry geometry = geometry();
        // Covers the union of the capture zone, trigger bounds and envelope; if any part is not
        // ready, the gate freezes in place with motion reported as 0.
        if (!areaLoaded(geometry.captureZone().minmax(geometry.triggerBounds()).minmax(geometry.envelope()))) {
            getEntityData().set(MOTION, 0);
            return;
        }
        // Capture runs before the trigger queries, so friendliness this tick uses the newly
        // settled owner.
        capture(level().getEntitiesOfClass(LivingEntity.class, geometry.captureZone(), CastleGateEntity::participant));
        List<LivingEntity> outsideTriggerOccupants = level().getEntitiesOfClass(LivingEntity.class,
                geometry.outsideTriggerZone(), CastleGateEntity::participant);
        boolean outsideFriendly = outsideTriggerOccupants.stream().anyMatch(this::isFriendly);
        boolean hostileTriggered = outsideTriggerOccupants.stream().anyMatch(this::isHostile);
        boolean insideFriendly = level().getEntitiesOfClass(LivingEntity.class,
                geometry.insideTriggerZone(), CastleGateEntity::participant).stream().anyMatch(this::isFriendly);

        boolean shouldOpen = GateOpeningRules.shouldOpen(insideFriendly, outsideFriendly, hostileTriggered);
        // An open request refills the timer to 30 ticks. When blocksInsideOpening applies, the
        // timer is cleared so closing starts at once; otherwise it counts down.
        if (shouldOpen) {
            // Keep the gate open for a while after the last request.
            closeDelay = 30;
        } else if (GateOpeningRules.blocksInsideOpening(outsideFriendly, hostileTriggered)) {
            closeDelay = 0;
        } else if (closeDelay > 0) {
            closeDelay--;
        }
        // A step of 0.025 takes 40 ticks to go from shut to fully open, and the clamp keeps
        // progress within 0 to 1.
        float targetProgress = Mth.clamp(getProgress() + (closeDelay > 0 ? 0.025F : -0.025F), 0F, 1F);
        if (targetProgress < getProgress()) {
            // Box swept by the closing step between the new and current panel, widened by 0.10.
            AABB closingSwept = geometry.panel(targetProgress).minmax(geometry.panel(getProgress())).inflate(0.10D);
            if (!level().getEntitiesOfClass(LivingEntity.class, closingSwept,
                    entity -> entity.isAlive() && !entity.isSpectator()).isEmpty()) {
                // Do not close onto a living entity; hold position and retry later.
                closeDelay = 20;
                targetProgress = getProgress();
            }
        }
        // Compared against the old progress, so the end sound plays only on the tick the gate
        // reaches an end.
        boolean finishedAscending = targetProgress >= 1F && getProgress() < 1F;
        boolean finishedDescending = targetProgress <= 0F && getProgress() > 0F;
        // Inside the open range, motion is the sign of the step; at either end it is 0.
        getEntityData().set(MOTION, targetProgress > 0F && targetProgress < 1F
                ? Float.compare(targetProgress, getProgress()) : 0);
        getEntityData().set(PROGRESS, targetProgress);
        if ((finishedAscending || finishedDescending) && !isSilent()) {
            Vec3 sound = soundPosition();
            level().playSound(null, sound.x, sound.y, sound.z,
                    finishedAscending ? HywSoundRegistry.castleGateOpened()
                            : HywSoundRegistry.castleGateClosed(), SoundSource.BLOCKS, 1F, 1F);
        }
    }

    private void refreshBounds() {
        // Rebuilds the collision box from the current geometry and progress.
        setBoundingBox(new GateBounds(geometry(), getProgress()));
    }

    @Override
    protected AABB makeBoundingBox() {
        // Falls back to the default box while entityData is not yet assigned.
        return this.entityData == null ? super.makeBoundingBox() : new GateBounds(geometry(), getProgress());
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> data) {
        super.onSyncedDataUpdated(data);
        // Only progress syncs refresh the client's motion timestamp, but any synced change
        // rebuilds bounds because width, height, facing and progress all shape the box.
        if (data.equals(PROGRESS)) {
            lastProgressUpdateTime = level().getGameTime();
        }
        refreshBounds();
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean canBeCollidedWith() {
        return !isRemoved();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    public net.minecraft.world.level.material.PushReaction getPistonPushReaction() {
        return net.minecraft.world.level.material.PushReaction.IGNORE;
    }

    @Override
    public void push(double x, double y, double z) {
        // Gates are never pushed.
    }

    @Override
    public void remove(RemovalReason reason) {
        // Unregisters from GateIndex first; discard also passes through here.
        GateIndex.remove(this);
        super.remove(reason);
    }

    public InteractionResult interact(Player player, InteractionHand hand) {
        // Only an empty hand interacts; the server acts only when the player's targeted gate, as
        // reported by UpwardCastleGateItem, is this one.
        if (!player.getItemInHand(hand).isEmpty()) {
            return InteractionResult.PASS;
        }
        if (!level().isClientSide && UpwardCastleGateItem.targetedGate(player) == this) {
            useGate(player);
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    public void useGate(Player player) {
        if (level().isClientSide || isRemoved()) {
            return;
        }
        // Spectators and players who cannot build are refused unless they hold operator level 2.
        if (player.isSpectator() || !(player.mayBuild() || player.hasPermissions(2))) {
            player.displayClientMessage(Component.translatable("gate.hundred_years_war.denied"), true);
            return;
        }
        if (player.isShiftKeyDown()) {
            UUID owner = getEntityData().get(OWNER).orElse(null);
            // Creative players and level 2 operators may always remove; otherwise the creator may
            // remove an unclaimed gate and only the owner may remove a claimed one.
            boolean canRemove = player.getAbilities().instabuild || player.hasPermissions(2)
                    || (!isClaimed() ? player.getUUID().equals(creator) : player.getUUID().equals(owner));
            if (canRemove) {
                discard();
                // Non-creative players get the gate item back, dropped at their feet if the
                // inventory is full.
                if (!player.getAbilities().instabuild) {
                    ItemStack stack = new ItemStack(HywItemRegistry.UPWARD_CASTLE_GATE.get());
                    if (!player.addItem(stack)) {
                        player.drop(stack, false);
                    }
                }
                player.displayClientMessage(Component.translatable("gate.hundred_years_war.removed"), true);
            } else {
                player.displayClientMessage(Component.translatable("gate.hundred_years_war.denied"), true);
            }
        } else {
            // Without sneaking, the interaction only reports the owner label.
            player.displayClientMessage(Component.translatable("gate.hundred_years_war.owner", ownerLabel()), true);
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("HywGateHealth", getHealth());
        tag.putInt("Width", geometry().width());
        tag.putInt("Height", geometry().height());
        tag.putInt("Outside", getEntityData().get(OUTSIDE));
        tag.putFloat("Progress", getProgress());
        // Marker that lets loading tell current saves apart from ones where a claimed gate may
        // lack an owner UUID.
        tag.putBoolean("HywOwnershipV2", true);
        tag.putBoolean("Claimed", isClaimed());
        tag.putString("OwnerName", getEntityData().get(OWNER_NAME));
        getEntityData().get(OWNER).ifPresent(uuid -> tag.putUUID("Owner", uuid));
        if (creator != null) {
            tag.putUUID("Creator", creator);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Missing or non-finite health becomes full health, and other values are clamped to 0 to
        // MAX_HEALTH.
        float savedHealth = tag.contains("HywGateHealth") ? tag.getFloat("HywGateHealth") : MAX_HEALTH;
        getEntityData().set(HEALTH, Float.isFinite(savedHealth) ? Mth.clamp(savedHealth, 0F, MAX_HEALTH) : MAX_HEALTH);
        // Missing size keys read as 0 and clamp up to 3; width is capped at 32 and height at 16.
        getEntityData().set(WIDTH, Mth.clamp(tag.getInt("Width"), 3, 32));
        getEntityData().set(HEIGHT, Mth.clamp(tag.getInt("Height"), 3, 16));
        Direction outside = Direction.from3DDataValue(tag.getInt("Outside"));
        getEntityData().set(OUTSIDE, (outside.getAxis().isHorizontal() ? outside : Direction.SOUTH).get3DDataValue());
        // Non-finite progress loads as shut, and other values are clamped to 0 to 1.
        float savedProgress = tag.getFloat("Progress");
        getEntityData().set(PROGRESS, Float.isFinite(savedProgress) ? Mth.clamp(savedProgress, 0F, 1F) : 0F);
        previousProgress = getProgress();
        getEntityData().set(CLAIMED, tag.getBoolean("Claimed"));
        // An explicit owner UUID wins. A claimed save without the V2 marker is assigned the
        // special hostile subject, and anything else has no owner.
        getEntityData().set(OWNER, tag.hasUUID("Owner")
                ? Optional.of(tag.getUUID("Owner"))
                : tag.getBoolean("Claimed") && !tag.getBoolean("HywOwnershipV2")
                ? Optional.of(SpecialRelationSubjects.HOSTILE)
                : Optional.empty());
        getEntityData().set(OWNER_NAME, tag.getString("OwnerName"));
        creator = tag.hasUUID("Creator") ? tag.getUUID("Creator") : null;
        // A freshly loaded gate starts with a full timer, so it rises for up to 30 ticks unless
        // the opening rules clear the timer.
        closeDelay = 30;
        refreshBounds();
    }
}
