/*
 * An arrow-based bolt that deals 5 base damage when fired by an owner, plays the trident sound on
 * hitting ground, and never drops an item. Its flight, hit and save behaviour is left entirely to
 * AbstractArrow. It also has a helper that sends one particle packet directly to every player in
 * the same level within 512 blocks, instead of going through the level's own particle broadcast.
 */
package minelio.hundred_years_war.main.entity.entities.projectile;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class SpringaldBulletEntity extends AbstractArrow {
    public SpringaldBulletEntity(EntityType<? extends SpringaldBulletEntity> entityType, LivingEntity livingEntity, Level level) {
        // Both item stacks given to the arrow base are bullet items, but getDefaultPickupItem
        // still returns EMPTY.
        super(entityType, livingEntity, level, new ItemStack(HywItemRegistry.BULLET.get()), new ItemStack(HywItemRegistry.BULLET.get()));
        this.setBaseDamage(5.0D);
        this.pickup = AbstractArrow.Pickup.DISALLOWED;
    }

    public SpringaldBulletEntity(EntityType<SpringaldBulletEntity> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    protected void onHit(HitResult hitResult) {
        super.onHit(hitResult);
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
        return SoundEvents.TRIDENT_HIT;
    }

    public <T extends ParticleOptions> int sendParticlesToAllNearby(ServerLevel serverLevel, T particleOptions, double x, double y, double z, int count, double xOffset, double yOffset, double zOffset, double speed) {
        // One packet is built and reused for every recipient. The true flag asks clients to show
        // the particles regardless of their normal distance limit.
        ClientboundLevelParticlesPacket packet = new ClientboundLevelParticlesPacket(particleOptions, true, x, y, z, (float)xOffset, (float)yOffset, (float)zOffset, (float)speed, count);
        int sentCount = 0;
        for (ServerPlayer serverPlayer : serverLevel.players()) {
            if (sendParticlesToPlayer(serverLevel, serverPlayer, x, y, z, packet)) {
                sentCount++;
            }
        }
        // The return value counts the players who were sent the packet. It is zero when nobody is
        // in range.
        return sentCount;
    }

    private boolean sendParticlesToPlayer(ServerLevel serverLevel, ServerPlayer serverPlayer, double x, double y, double z, Packet<?> packet) {
        // Players in other dimensions are skipped, since the coordinates only make sense within
        // serverLevel.
        if (serverPlayer.level() != serverLevel) return false;
        double maxDistance = 512.0D;
        double distanceSquared = serverPlayer.position().distanceToSqr(new Vec3(x, y, z));
        // Squared distances are compared to avoid a square root. The limit is 512 blocks, and the
        // boundary itself is excluded.
        if (distanceSquared < maxDistance * maxDistance) {
            serverPlayer.connection.send(packet);
            return true;
        }
        return false;
    }
}
