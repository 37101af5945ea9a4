/*
 * Projectile thrown by grenadiers that bursts on its first hit and lives only a limited number of
 * server ticks. While it flies, tick discards it as soon as its owner is gone, dead or frozen by
 * army recall; otherwise tick counts its age and trails smoke. onHit places a blast point just
 * short of the hit location. Every eligible living entity whose center lies within the blast
 * radius is damaged, with the amount falling linearly to half at the edge. Base damage and age are
 * saved and restored, so a reloaded grenade keeps its strength and remaining life.
 */
package minelio.hundred_years_war.main.entity.entities.eastasia;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

/**
 * Thrown bomb that damages living entities within 2.5 blocks of its impact point.
 */
public class ChineseGrenadeEntity extends ThrowableItemProjectile {

    private static final double BLAST_RADIUS = 2.5;
    /**
     * Default strength when no thrower sets one. It is replaced through setBaseDamage.
     */
    private float baseDamage = 6.0f;
    /**
     * Counts server-side ticks since spawn. It is saved so the 80-tick limit survives a reload.
     */
    private int lifeTicks;

    public ChineseGrenadeEntity(EntityType<? extends ChineseGrenadeEntity> type, Level level) {
        super(type, level);
    }

    public ChineseGrenadeEntity(Level level, LivingEntity owner) {
        this(HywEntityRegistry.CHINESE_GRENADE_PROJECTILE.get(), level);
        setOwner(owner);
        // Starts just below the thrower's eye, which is the same point ChineseGrenadierEntity uses
        // to plan the throw.
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
    }

    public void setBaseDamage(float baseDamage) {
        // NaN or infinite values fall back to 6, and negative values become 0, so the stored
        // strength is never negative.
        this.baseDamage = Float.isFinite(baseDamage) ? Math.max(0.0f, baseDamage) : 6.0f;
    }

    @Override
    protected Item getDefaultItem() {
        return HywItemRegistry.CHINESE_GRENADE.get();
    }

    @Override
    protected boolean canHitEntity(Entity target) {
        Entity owner = getOwner();
        // Blocks direct hits on the owner, on anything sharing the owner's vehicle, and on
        // entities that ServerRelationHelper treats as friendly. A grenade without an owner can
        // hit nothing.
        return super.canHitEntity(target)
                && owner != null
                && target != owner
                && !owner.isPassengerOfSameVehicle(target)
                && !ServerRelationHelper.shouldCancelFriendlyDamage(owner, target);
    }

    @Override
    public void tick() {
        if (!level().isClientSide) {
            Entity owner = getOwner();
            // Ownership is checked only on the server. A grenade whose thrower has died, been
            // removed or been recall-frozen is dropped without exploding.
            if (owner == null || owner.isRemoved() || !owner.isAlive()
                    || owner instanceof BaseCombatEntity unit && unit.isArmyRecallFrozen()) {
                discard();
                return;
            }
            // Because of the pre-increment, the grenade lasts 80 server ticks and is discarded on
            // the 81st.
            if (++lifeTicks > 80) {
                discard();
                return;
            }
        }
        super.tick();
        // Smoke is sent every third tick, and only while the grenade still exists after the base
        // tick.
        if (!isRemoved() && level() instanceof ServerLevel serverLevel && tickCount % 3 == 0) {
            serverLevel.sendParticles(ParticleTypes.SMOKE, getX(), getY(), getZ(), 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        // Returns early if the base hit handling already removed the grenade, so the blast runs at
        // most once.
        if (!(level() instanceof ServerLevel serverLevel) || isRemoved()) {
            return;
        }

        Entity owner = getOwner();
        // Moves the blast point 0.05 blocks back from the hit location, against the direction of
        // travel.
        Vec3 center = result.getLocation().subtract(getDeltaMovement().normalize().scale(0.05));
        serverLevel.sendParticles(ParticleTypes.EXPLOSION, center.x, center.y, center.z,
                1, 0.0, 0.0, 0.0, 0.0);
        serverLevel.sendParticles(ParticleTypes.SMOKE, center.x, center.y, center.z,
                16, 0.5, 0.5, 0.5, 0.03);
        serverLevel.playSound(null, center.x, center.y, center.z,
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 4.0f, 1.15f);

        // For the search, the grenade's own box is moved onto the blast point and grown by the
        // radius. The exact distance test below then drops entities in the box corners.
        for (LivingEntity target : serverLevel.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().move(center.subtract(position())).inflate(BLAST_RADIUS))) {
            double distance = target.getBoundingBox().getCenter().distanceTo(center);
            if (distance > BLAST_RADIUS || !EastAsianCombatEffects.canDamage(owner, target)
                    || !EastAsianCombatEffects.hasClearSplashPath(this, center, target)) {
                continue;
            }

            // The impact point keeps full strength and edge targets retain half.
            float amount = baseDamage * (float) (1.0 - 0.5 * distance / BLAST_RADIUS);
            // Example: with a base of 6, a target 1.25 blocks away takes 6 × (1 − 0.25) = 4.5, and
            // a target at 2.5 blocks takes 3.
            target.hurt(damageSources().thrown(this, owner), amount);
        }
        // The grenade is discarded after the blast so it cannot explode a second time.
        discard();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("BlastDamage", baseDamage);
        tag.putInt("GrenadeLife", lifeTicks);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("BlastDamage")) {
            // Read through setBaseDamage so an invalid stored value is cleaned up. If the key is
            // missing, the default of 6 stays.
            setBaseDamage(tag.getFloat("BlastDamage"));
        }
        // A missing key reads as 0, and a negative stored age is raised to 0.
        lifeTicks = Math.max(0, tag.getInt("GrenadeLife"));
    }
}
