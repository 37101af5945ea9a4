/*
 * A siege projectile that flies like an arrow, then on a server-side impact explodes, applies flat
 * area damage, optionally breaks blocks, shows an explosion particle, and removes itself. Damage
 * reaches only living entities that the owning BaseCombatEntity treats as valid targets. The
 * block-breaking limits come from instance fields that are exposed through BlockBreakable to
 * BlockBreakHandler. Apart from that, the ticking and save-data overrides only delegate to
 * AbstractArrow, so the break flag is not written to the save data.
 */
package minelio.hundred_years_war.main.entity.entities.projectile;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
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

public class TrebuchetsBulletEntity extends AbstractArrow implements BlockBreakable {
    /**
     * Block breaking is off until setCanBreakBlocks is called, and it is only read during onHit.
     */
    private boolean canBreakBlocks = false;
    private float breakRadius = 3.0f;
    private float maxBreakableHardness = 30.0f;
    private int maxBreakableBlocks = 15;
    private float baseBreakProbability = 1.0f;

    public TrebuchetsBulletEntity(EntityType<? extends TrebuchetsBulletEntity> entityType, LivingEntity livingEntity, Level level) {
        super(entityType, livingEntity, level, new ItemStack(HywItemRegistry.BULLET.get()), new ItemStack(HywItemRegistry.BULLET.get()));
    }

    public TrebuchetsBulletEntity(EntityType<TrebuchetsBulletEntity> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    protected void onHit(HitResult hitResult) {
        // The normal arrow hit runs first, including direct damage to a struck entity. The
        // explosion effects below are added on top.
        super.onHit(hitResult);
        if (!this.level().isClientSide && hitResult.getType() != HitResult.Type.MISS) {
            Vec3 hitPos = ProjectileHitUtils.getPreciseHitLocation(hitResult, this);
            
            // 创建1Power爆炸（无方块破坏）
            this.level().explode(this, hitPos.x, hitPos.y, hitPos.z, 1.0f, false, Level.ExplosionInteraction.NONE);
            
            // 对周围范围内的生物造成爆炸伤害
            applyAreaDamage(hitPos);
            
            // 如果有方块破坏能力，则使用方块破坏处理器
            if (this.canBreakBlocks) {
                BlockBreakHandler.getInstance().handleBlockBreaking(this, this.level(), hitPos);
            }
            
            // The check both casts the level safely and guards the particle send, even though the
            // client side was already excluded above.
            if (this.level() instanceof ServerLevel) {
                sendParticlesToAllNearby((ServerLevel) this.level(), ParticleTypes.EXPLOSION_EMITTER,
                        hitPos.x, hitPos.y, hitPos.z, 1, 0.0D, 0.0D, 0.0D, 0.1D);
            }
            // Discarding after the effects keeps the bullet from sticking in the ground or
            // triggering again on a later tick.
            this.discard();
        }
    }

    private void applyAreaDamage(Vec3 hitPos) {
        // The area is a cube reaching 10 blocks along each axis, so a corner target can be up to
        // about 17.3 blocks away. Damage does not fall off with distance.
        double damageRadius = 10.0D; // 设置伤害半径
        // Every target takes 20% of base damage. For example, a base damage of 50 gives 10.
        float damageAmount = (float) this.getBaseDamage() * 0.2f; // 设置伤害量
        AABB damageArea = new AABB(
                hitPos.x - damageRadius, hitPos.y - damageRadius, hitPos.z - damageRadius,
                hitPos.x + damageRadius, hitPos.y + damageRadius, hitPos.z + damageRadius
        );
        Holder<DamageType> explosionDamageType = this.level().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(DamageTypes.EXPLOSION);
        // The bullet is the direct source and its owner is the causing entity, so the damage
        // counts as an explosion caused by the owner.
        DamageSource damageSource = new DamageSource(explosionDamageType, this, this.getOwner());
        
        // Passing this excludes the bullet itself from the query results.
        List<Entity> entities = this.level().getEntities(this, damageArea);
        for (Entity entity : entities) {
            if (entity instanceof LivingEntity && entity != this.getOwner()) {
                // When the owner is not a BaseCombatEntity, including when there is no owner, the
                // area damage hits nothing.
                if (this.getOwner() instanceof BaseCombatEntity && 
                    ((BaseCombatEntity) this.getOwner()).isValidTarget((LivingEntity) entity)) {
                    entity.hurt(damageSource, damageAmount);
                }
            }
        }
    }

    @Override
    public void tick() {
        super.tick();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
    }

    @Override
    protected ItemStack getDefaultPickupItem() {
        return ItemStack.EMPTY;
    }

    @Override
    protected SoundEvent getDefaultHitGroundSoundEvent() {
        return SoundEvents.ANVIL_HIT;
    }

    public <T extends ParticleOptions> int sendParticlesToAllNearby(ServerLevel serverLevel, T particleOptions, double x, double y, double z, int count, double xOffset, double yOffset, double zOffset, double speed) {
        // One packet is built and reused for every recipient, with the flag set so that clients
        // show it regardless of their normal distance limit.
        ClientboundLevelParticlesPacket packet = new ClientboundLevelParticlesPacket(particleOptions, true, x, y, z, (float)xOffset, (float)yOffset, (float)zOffset, (float)speed, count);
        int sentCount = 0;
        for (ServerPlayer serverPlayer : serverLevel.players()) {
            if (sendParticlesToPlayer(serverLevel, serverPlayer, x, y, z, packet)) {
                sentCount++;
            }
        }
        return sentCount;
    }

    private boolean sendParticlesToPlayer(ServerLevel serverLevel, ServerPlayer serverPlayer, double x, double y, double z, Packet<?> packet) {
        // Only players in this same level are counted, and only within 512 blocks, compared as
        // squared distances.
        if (serverPlayer.level() != serverLevel) return false;
        double maxDistance = 512.0D;
        double distanceSquared = serverPlayer.position().distanceToSqr(new Vec3(x, y, z));
        if (distanceSquared < maxDistance * maxDistance) {
            serverPlayer.connection.send(packet);
            return true;
        }
        return false;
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
        return breakRadius;
    }

    @Override
    public float getMaxBreakableHardness() {
        return maxBreakableHardness;
    }

    @Override
    public int getMaxBreakableBlocks() {
        // Up to 15 blocks, five times the soul coffin bolt's limit of 3.
        return maxBreakableBlocks;
    }

    @Override
    public float getBaseBreakProbability() {
        return baseBreakProbability;
    }

}
