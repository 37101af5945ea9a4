/*
 * Iron shot of cannons, bombards and ship guns, and the base of the culverin ball and the great
 * cannonball. On its first impact on the server it bursts: a blast without block damage, a fifth
 * of its damage to every valid enemy of its owning unit within the splash radius, and, while its
 * shooter is in siege mode, blocks broken around the impact through BlockBreakHandler. It then
 * disappears. Subclasses change the burst size and the block-breaking limits.
 */
package minelio.hundred_years_war.main.entity.entities.projectile;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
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
import minelio.hundred_years_war.main.utils.BlockBreakHandler;
import minelio.hundred_years_war.main.utils.ProjectileHitUtils;

public class CannonballEntity extends AbstractArrow implements BlockBreakable {
    private boolean canBreakBlocks;

    public CannonballEntity(EntityType<? extends CannonballEntity> entityType, LivingEntity shooter, Level level) {
        super(entityType, shooter, level, new ItemStack(HywItemRegistry.BULLET.get()), null);
    }

    public CannonballEntity(EntityType<? extends CannonballEntity> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * Blast strength of the burst; it never breaks blocks itself.
     */
    protected float getExplosionPower() {
        return 1.0F;
    }

    protected double getSplashRadius() {
        return 3.0D;
    }

    @Override
    protected void onHit(HitResult hitResult) {
        boolean wasRemoved = this.isRemoved();
        super.onHit(hitResult);
        if (this.level().isClientSide || hitResult.getType() == HitResult.Type.MISS || wasRemoved) {
            return;
        }
        Vec3 hitPos = ProjectileHitUtils.getPreciseHitLocation(hitResult, this);
        if (getExplosionPower() > 0.0F) {
            this.level().explode(this, hitPos.x, hitPos.y, hitPos.z, getExplosionPower(), false, Level.ExplosionInteraction.NONE);
        }
        applySplashDamage(hitPos);
        if (this.canBreakBlocks) {
            BlockBreakHandler.getInstance().handleBlockBreaking(this, this.level(), hitPos);
        }
        if (this.level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.EXPLOSION, hitPos.x, hitPos.y, hitPos.z, 1, 0.0, 0.0, 0.0, 0.0);
        }
        this.discard();
    }

    /**
     * Splash hits only what the owning unit may attack, so a shot into a melee does not hurt its
     * own side.
     */
    private void applySplashDamage(Vec3 hitPos) {
        if (!(this.getOwner() instanceof BaseCombatEntity owner)) {
            return;
        }
        float damage = (float) this.getBaseDamage() * 0.2F;
        double radius = getSplashRadius();
        for (LivingEntity victim : this.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(hitPos, hitPos).inflate(radius),
                entity -> entity != owner && entity.isAlive() && owner.isValidTarget(entity)
                        && entity.distanceToSqr(hitPos) <= radius * radius)) {
            victim.hurt(this.damageSources().explosion(this, owner), damage);
        }
    }

    @Override
    protected ItemStack getDefaultPickupItem() {
        return ItemStack.EMPTY;
    }

    @Override
    protected SoundEvent getDefaultHitGroundSoundEvent() {
        return SoundEvents.ANVIL_LAND;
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
        return 0.8F;
    }
}
