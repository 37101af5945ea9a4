/*
 * Fire arrow of the nest of bees. A rocket burns for a number of ticks, pushing along its launch
 * direction, then coasts and falls; RocketTrajectoryCalculator encodes the burn length in the
 * launch velocity (burn ticks = velocity x 3), and the motion here follows the same model: it
 * starts at twice the thrust, each burning tick adds the thrust after air drag, and once burnt out
 * it falls with the calculator's gravity. On impact it bursts with a small blast that hurts the
 * valid enemies of its owning unit nearby, and disappears.
 */
package minelio.hundred_years_war.main.entity.entities.projectile;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.ProjectileHitUtils;

public class RocketEntity extends AbstractArrow {
    /**
     * Push per burning tick, the calculator's acceleration factor.
     */
    private static final double THRUST = 0.01D;
    /**
     * Fall per coasting tick, the calculator's gravity (9.81 / 400).
     */
    private static final double COAST_GRAVITY = 9.81D / 400.0D;
    private static final double SPLASH_RADIUS = 2.5D;

    private Vec3 thrustDirection = Vec3.ZERO;
    private int burnTicks;

    public RocketEntity(EntityType<? extends RocketEntity> entityType, LivingEntity shooter, Level level) {
        super(entityType, shooter, level, new ItemStack(HywItemRegistry.BULLET.get()), null);
        this.setNoGravity(true);
    }

    public RocketEntity(EntityType<? extends RocketEntity> entityType, Level level) {
        super(entityType, level);
        this.setNoGravity(true);
    }

    /**
     * Launch from a calculator solution: direction from the vector, burn length from the velocity.
     */
    public void setRocketParamsFromCalculator(float x, float y, float z, float velocity) {
        Vec3 direction = new Vec3(x, y, z);
        if (direction.lengthSqr() < 1.0E-9) {
            return;
        }
        this.thrustDirection = direction.normalize();
        this.burnTicks = Math.max(1, (int) (velocity * 3.0F));
        this.setDeltaMovement(this.thrustDirection.scale(2.0D * THRUST));
    }

    /**
     * Launch from a plain vector whose length is taken as the calculator velocity.
     */
    public void setRocketParams(float x, float y, float z) {
        setRocketParamsFromCalculator(x, y, z, (float) Math.sqrt(x * x + y * y + z * z));
    }

    @Override
    public void tick() {
        super.tick();
        if (this.isRemoved() || this.inGround) {
            return;
        }
        if (burnTicks > 0) {
            burnTicks--;
            this.setDeltaMovement(this.getDeltaMovement().add(thrustDirection.scale(THRUST)));
            if (this.level().isClientSide) {
                this.level().addParticle(ParticleTypes.FLAME, getX(), getY(), getZ(), 0.0, 0.0, 0.0);
            }
        } else {
            this.setDeltaMovement(this.getDeltaMovement().add(0.0D, -COAST_GRAVITY, 0.0D));
        }
        if (this.level().isClientSide) {
            this.level().addParticle(ParticleTypes.SMOKE, getX(), getY(), getZ(), 0.0, 0.0, 0.0);
        }
    }

    @Override
    protected void onHit(HitResult hitResult) {
        boolean wasRemoved = this.isRemoved();
        super.onHit(hitResult);
        if (this.level().isClientSide || hitResult.getType() == HitResult.Type.MISS || wasRemoved) {
            return;
        }
        Vec3 hitPos = ProjectileHitUtils.getPreciseHitLocation(hitResult, this);
        this.level().explode(this, hitPos.x, hitPos.y, hitPos.z, 0.8F, false, Level.ExplosionInteraction.NONE);
        if (this.getOwner() instanceof BaseCombatEntity owner) {
            float damage = (float) this.getBaseDamage() * 0.5F;
            for (LivingEntity victim : this.level().getEntitiesOfClass(LivingEntity.class,
                    new AABB(hitPos, hitPos).inflate(SPLASH_RADIUS),
                    entity -> entity != owner && entity.isAlive() && owner.isValidTarget(entity))) {
                victim.hurt(this.damageSources().explosion(this, owner), damage);
            }
        }
        this.discard();
    }

    @Override
    protected ItemStack getDefaultPickupItem() {
        return ItemStack.EMPTY;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        compound.putInt("BurnTicks", burnTicks);
        compound.putDouble("ThrustX", thrustDirection.x);
        compound.putDouble("ThrustY", thrustDirection.y);
        compound.putDouble("ThrustZ", thrustDirection.z);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        burnTicks = compound.getInt("BurnTicks");
        thrustDirection = new Vec3(compound.getDouble("ThrustX"), compound.getDouble("ThrustY"), compound.getDouble("ThrustZ"));
    }
}
