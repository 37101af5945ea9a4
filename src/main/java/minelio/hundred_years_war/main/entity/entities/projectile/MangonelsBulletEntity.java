/*
 * Stone thrown by the mangonel. It lands on a high arc and shatters: splash damage to valid
 * enemies of its owning unit within four blocks and, in siege mode, up to eight blocks broken
 * around the impact. It then disappears.
 */
package minelio.hundred_years_war.main.entity.entities.projectile;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.BlockBreakHandler;
import minelio.hundred_years_war.main.utils.ProjectileHitUtils;

/**
 * Implements BlockBreakable so that BlockBreakHandler can read this stone's flag and limits
 * (radius 2, hardness 30, eight blocks, probability 0.7) when it breaks blocks around the impact.
 */
public class MangonelsBulletEntity extends AbstractArrow implements BlockBreakable {
    /**
     * The splash is a sphere. The box is inflated by 4 on every side, and the squared-distance
     * test against 16 then trims its corners. For example, an entity 3 blocks off in x and 3 in z
     * lies inside the box, but its squared distance is 18, so it is left out.
     */
    private static final double SPLASH_RADIUS = 4.0D;

    /**
     * False until setCanBreakBlocks turns it on; onHit breaks blocks only while it is true.
     */
    private boolean canBreakBlocks;

    public MangonelsBulletEntity(EntityType<? extends MangonelsBulletEntity> entityType, LivingEntity shooter, Level level) {
        super(entityType, shooter, level, new ItemStack(HywItemRegistry.BULLET.get()), null);
    }

    public MangonelsBulletEntity(EntityType<? extends MangonelsBulletEntity> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    protected void onHit(HitResult hitResult) {
        // Read before super.onHit, which can discard the stone on an entity hit. A stone removed
        // by that call still shatters, but one already removed before this hit does not shatter a
        // second time.
        boolean wasRemoved = this.isRemoved();
        super.onHit(hitResult);
        if (this.level().isClientSide || hitResult.getType() == HitResult.Type.MISS || wasRemoved) {
            return;
        }
        // Splash, block breaking and particles are all centred on this one point.
        Vec3 hitPos = ProjectileHitUtils.getPreciseHitLocation(hitResult, this);
        // With no owner, or an owner that is not a BaseCombatEntity, there is no splash, but
        // blocks still break and the effects still play.
        if (this.getOwner() instanceof BaseCombatEntity owner) {
            // Splash is 30% of the base damage, so base 10 gives 3 to each victim. An entity
            // struck directly by super.onHit also takes the splash if it is still alive, a valid
            // target and within range.
            float damage = (float) this.getBaseDamage() * 0.3F;
            for (LivingEntity victim : this.level().getEntitiesOfClass(LivingEntity.class,
                    new AABB(hitPos, hitPos).inflate(SPLASH_RADIUS),
                    entity -> entity != owner && entity.isAlive() && owner.isValidTarget(entity)
                            && entity.distanceToSqr(hitPos) <= SPLASH_RADIUS * SPLASH_RADIUS)) {
                // Counted as a projectile hit from the owner, not as an explosion.
                victim.hurt(this.damageSources().mobProjectile(this, owner), damage);
            }
        }
        if (this.canBreakBlocks) {
            BlockBreakHandler.getInstance().handleBlockBreaking(this, this.level(), hitPos);
        }
        if (this.level() instanceof ServerLevel serverLevel) {
            // Sent from the server so that clients show 20 stone fragments spread 0.5 by 0.3 by
            // 0.5 around the impact.
            serverLevel.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.STONE.defaultBlockState()),
                    hitPos.x, hitPos.y, hitPos.z, 20, 0.5, 0.3, 0.5, 0.1);
        }
        // Played before discard, while the entity is still in the level, at volume 2 and a low
        // pitch of 0.7.
        this.playSound(SoundEvents.STONE_BREAK, 2.0F, 0.7F);
        this.discard();
    }

    @Override
    protected ItemStack getDefaultPickupItem() {
        return ItemStack.EMPTY;
    }

    @Override
    protected SoundEvent getDefaultHitGroundSoundEvent() {
        return SoundEvents.STONE_HIT;
    }

    @Override
    public boolean canBreakBlocks() {
        return canBreakBlocks;
    }

    @Override
    public void setCanBreakBlocks(boolean canBreak) {
        this.canBreakBlocks = canBreak;
    }

    @Override
    public float getBreakRadius() {
        return 2.0F;
    }

    @Override
    public float getMaxBreakableHardness() {
        return 30.0F;
    }

    @Override
    public int getMaxBreakableBlocks() {
        return 8;
    }

    @Override
    public float getBaseBreakProbability() {
        // A lower chance per block than the cannonball's 0.8.
        return 0.7F;
    }
}
