/*
 * A blast-on-impact projectile that damages and weakens nearby enemies of its owner, and can
 * optionally break blocks. On the server, tick ends its life after 240 ticks, and onHit runs the
 * area damage, gate check, block breaking and sound before discarding it. On the client, tick
 * records recent positions into a 16-slot ring buffer, which getTrailPosition reads back to
 * interpolate points along the recent flight path. The canBreakBlocks flag is set through
 * BlockBreakable and is kept in the entity's save data.
 */
package minelio.hundred_years_war.main.entity.entities.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.gate.CastleGateEntity;
import minelio.hundred_years_war.main.utils.BlockBreakHandler;
import minelio.hundred_years_war.main.utils.CombatTargetingHelper;
import minelio.hundred_years_war.main.utils.ProjectileHitUtils;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class SoulCoffinBoltEntity extends AbstractArrow implements BlockBreakable {
    public static final double GRAVITY = 0.05D;
    private static final double BLAST_RADIUS = 5.0D;
    private boolean canBreakBlocks;
    private static final int TRAIL_CAPACITY = 16;
    /**
     * Ring buffer of client-side positions, created lazily. trailCursor is the next slot to write,
     * so the newest point sits at trailCursor - 1. trailSize counts valid entries, up to
     * TRAIL_CAPACITY.
     */
    private Vec3[] clientTrail;
    private int trailCursor;
    private int trailSize;

    public SoulCoffinBoltEntity(EntityType<? extends SoulCoffinBoltEntity> type, Level level) {
        super(type, level);
        this.pickup = Pickup.DISALLOWED;
    }

    @Override
    public void tick() {
        // The position is captured before super.tick moves the entity, so the trail gets the
        // segment travelled during this tick.
        Vec3 previous = this.position();
        super.tick();
        // super.tick may discard the bolt on impact, and a dead bolt must not record a trail point
        // or be discarded a second time.
        if (!this.isAlive()) {
            return;
        }
        if (this.level().isClientSide) {
            this.recordTrail(previous);
        }
        // 240 ticks is 12 seconds at 20 ticks per second.
        if (!this.level().isClientSide && this.tickCount > 240) {
            this.discard();
        }
    }

    private void recordTrail(Vec3 previous) {
        // A jump of more than 8 blocks, either within this tick or since the last stored point,
        // counts as a teleport or resync. The buffer then restarts, so no trail segment is drawn
        // across the gap.
        boolean discontinuity = previous.distanceToSqr(this.position()) > 8.0D * 8.0D
                || this.clientTrail != null && this.trailSize > 0
                && this.clientTrail[(this.trailCursor - 1 + TRAIL_CAPACITY) % TRAIL_CAPACITY]
                .distanceToSqr(previous) > 8.0D * 8.0D;
        if (this.clientTrail == null || discontinuity) {
            this.clientTrail = new Vec3[TRAIL_CAPACITY];
            // After a jump, slot 0 gets the current position instead of the stale previous one.
            // Slot 1 also gets it just below, so the restarted trail has zero length. Either way,
            // trailCursor becomes 2 and trailSize becomes 2.
            this.clientTrail[0] = discontinuity ? this.position() : previous;
            this.trailCursor = 1;
            this.trailSize = 1;
        }
        this.clientTrail[this.trailCursor] = this.position();
        this.trailCursor = (this.trailCursor + 1) % TRAIL_CAPACITY;
        this.trailSize = Math.min(this.trailSize + 1, TRAIL_CAPACITY);
    }

    public Vec3 getTrailPosition(float ticksAgo, float partialTick) {
        if (this.clientTrail == null || this.trailSize == 0) {
            return new Vec3(
                    Mth.lerp(partialTick, this.xOld, this.getX()),
                    Mth.lerp(partialTick, this.yOld, this.getY()),
                    Mth.lerp(partialTick, this.zOld, this.getZ())
            );
        }
        // age is measured in ticks back from the newest point. For example, ticksAgo 0 with
        // partialTick 0.25 gives age 0.75, so the result lies 75% of the way from the newest point
        // toward the one before it. partialTick 1 gives exactly the newest point. Clamping keeps
        // age inside the stored history.
        float age = Mth.clamp(ticksAgo + 1.0F - partialTick, 0.0F, this.trailSize - 1.0F);
        int newer = Mth.floor(age);
        int older = Math.min(newer + 1, this.trailSize - 1);
        // Adding TRAIL_CAPACITY keeps the index non-negative before the modulo when the cursor
        // wraps around.
        Vec3 from = this.clientTrail[(this.trailCursor - 1 - newer + TRAIL_CAPACITY) % TRAIL_CAPACITY];
        Vec3 to = this.clientTrail[(this.trailCursor - 1 - older + TRAIL_CAPACITY) % TRAIL_CAPACITY];
        return from.lerp(to, age - newer);
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // The culling box is widened by 7 blocks on every side, so the entity is still rendered
        // while nearby space around it is on screen.
        return super.getBoundingBoxForCulling().inflate(7.0D);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The argument is already a squared distance, so the limit is 256 blocks.
        return distance < 256.0D * 256.0D;
    }

    private boolean canDamage(LivingEntity target, BaseCombatEntity source) {
        return target != source
                && target.isAlive()
                && !target.isSpectator()
                && !ServerRelationHelper.isTargetingDisabled(source, target)
                && !ServerRelationHelper.shouldCancelFriendlyDamage(source, target)
                && !CombatTargetingHelper.isHostileAllyTarget(source, target)
                && !CombatTargetingHelper.shouldIgnoreAsIndependentCombatTarget(target);
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        if (!super.canHitEntity(entity)) {
            return false;
        }
        // Non-living entities are hit as normal. Living ones are hit only when the owner is a
        // BaseCombatEntity that canDamage them, so an ownerless bolt passes through every living
        // entity.
        return !(entity instanceof LivingEntity living)
                || this.getOwner() instanceof BaseCombatEntity source && this.canDamage(living, source);
    }

    @Override
    protected void onHit(HitResult hit) {
        // super.onHit is not called, so all damage comes from the blast below rather than from a
        // normal arrow hit.
        if (!this.isAlive() || !(this.level() instanceof ServerLevel server) || hit.getType() == HitResult.Type.MISS) {
            return;
        }

        Vec3 center = ProjectileHitUtils.getPreciseHitLocation(hit, this);
        // Snapping to the precise hit point makes the blast, block breaking and sound all start
        // from the impact.
        this.setPos(center);
        boolean blockedByProtectedGate = false;
        if (hit instanceof EntityHitResult entityHit && entityHit.getEntity() instanceof CastleGateEntity gate) {
            // A gate that refuses the hit disables block breaking for this impact. The blast still
            // runs.
            blockedByProtectedGate = !gate.hurtBySoulShell(this);
        }
        if (this.getOwner() instanceof BaseCombatEntity source) {
            // The query box is a cube. The exact sphere test against each target's nearest box
            // point follows.
            for (LivingEntity target : server.getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(BLAST_RADIUS))) {
                if (!this.canDamage(target, source)) {
                    continue;
                }

                AABB bounds = target.getBoundingBox();
                // The point of the target's box closest to the blast center lets a large mob that
                // is partly inside the radius still be hit.
                Vec3 closest = new Vec3(
                        Mth.clamp(center.x, bounds.minX, bounds.maxX),
                        Mth.clamp(center.y, bounds.minY, bounds.maxY),
                        Mth.clamp(center.z, bounds.minZ, bounds.maxZ)
                );
                double distance = closest.distanceToSqr(center);
                if (distance > BLAST_RADIUS * BLAST_RADIUS) {
                    continue;
                }

                // Damage falls linearly, from the full base damage at contact to half at the
                // 5-block edge. For example, with a base of 20 and the nearest point 3 blocks
                // away, the factor is 0.7, giving 14 damage.
                float factor = (float) (1.0D - Math.sqrt(distance) / 10.0D);
                boolean hurt = target.hurt(this.damageSources().indirectMagic(this, source), (float) this.getBaseDamage() * factor);
                if (hurt) {
                    // Weakness is applied only when the hurt actually lands, for 80 ticks at level
                    // I.
                    target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 0));
                }
            }
        }

        if (this.canBreakBlocks && !blockedByProtectedGate) {
            BlockBreakHandler.getInstance().handleBlockBreaking(this, server, center);
        }
        this.playSound(SoundEvents.SOUL_ESCAPE.value(), 4.0F, 0.55F);
        this.discard();
    }

    @Override
    protected ItemStack getDefaultPickupItem() {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean canBreakBlocks() {
        return this.canBreakBlocks;
    }

    @Override
    public void setCanBreakBlocks(boolean enabled) {
        this.canBreakBlocks = enabled;
    }

    /**
     * These fixed break limits are exposed through BlockBreakable to the handler that receives
     * this entity in onHit.
     */
    @Override
    public float getBreakRadius() {
        return 3.0F;
    }

    @Override
    public float getMaxBreakableHardness() {
        return 30.0F;
    }

    @Override
    public int getMaxBreakableBlocks() {
        return 3;
    }

    @Override
    public float getBaseBreakProbability() {
        return 1.0F;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("SoulShellCanBreakBlocks", this.canBreakBlocks);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A save without the key reads as false, so block breaking is off by default.
        this.canBreakBlocks = tag.getBoolean("SoulShellCanBreakBlocks");
    }
}
