/*
 * Keeps landed arrows where the server put them and limits which entities arrows from units and
 * players may hit. On the server, the end of each tick writes the arrow's position and rotation
 * into a synced tag once it lands, and clears the tag when it leaves the ground. On the client,
 * the head of tick and every lerpTo pin the arrow to that tag, and shouldFall stays false until
 * the tag empties. Arrows from units are also discarded after a short grounded life or outside
 * entity-ticking chunks, and canHitEntity refuses friendly targets, pets and ridden horses.
 */
package minelio.hundred_years_war.main.mixins;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.SpectralArrow;

import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

@Mixin(AbstractArrow.class)
public class AbstractArrowMixin {
    /**
     * Cap on the shadowed life counter: the tickDespawn tail discards a unit's arrow once life
     * reaches it, so life 60 means the arrow is removed.
     */
    @Unique private static final int HUNDRED_YEARS_WAR_NPC_ARROW_DESPAWN_TICKS = 60;
    @Shadow private int life;
    @Shadow protected boolean inGround;
    /**
     * An empty tag means no published pose; a non-empty one holds X, Y, Z as doubles and Yaw,
     * Pitch as floats. Only Arrow and SpectralArrow read or write it, though every AbstractArrow
     * carries the key.
     */
    @Unique private static final EntityDataAccessor<CompoundTag> HYW_GROUND_POSE =
            SynchedEntityData.defineId(AbstractArrow.class, EntityDataSerializers.COMPOUND_TAG);
    /**
     * Read once at class load from the JVM system property hyw.debugArrowGround; while it is
     * false, neither logging path writes anything.
     */
    @Unique private static final boolean HYW_DEBUG_GROUND =
            Boolean.getBoolean("hyw.debugArrowGround");
    /**
     * Client-side flag, set on the first pin and cleared when the client sees an empty tag; it
     * gates shouldFall and the client-embed and client-release traces.
     */
    @Unique private boolean hyw$clientEmbedded;
    /**
     * Earliest tickCount at which the next blocked-move log may be written.
     */
    @Unique private int hyw$nextGroundTraceTick;

    @Inject(
            method = "defineSynchedData(Lnet/minecraft/network/syncher/SynchedEntityData$Builder;)V",
            at = @At("RETURN")
    )
    private void hyw$defineGroundPose(final SynchedEntityData.Builder builder, final CallbackInfo ci) {
        // Defined at the return of defineSynchedData so the key exists before any get or set, and
        // a new arrow starts with the empty tag, unpinned.
        builder.define(HYW_GROUND_POSE, new CompoundTag());
    }

    @Inject(method = "tick()V", at = @At("RETURN"))
    private void hyw$publishGroundPose(final CallbackInfo ci) {
        final AbstractArrow arrow = (AbstractArrow) (Object) this;
        if (arrow.level().isClientSide || arrow.isRemoved()
                || !(arrow instanceof Arrow || arrow instanceof SpectralArrow)) return;

        final CompoundTag previous = arrow.getEntityData().get(HYW_GROUND_POSE);
        // Leaving the ground clears a published pose, which clients treat as the signal to release
        // the arrow.
        if (!inGround) {
            if (!previous.isEmpty()) {
                arrow.getEntityData().set(HYW_GROUND_POSE, new CompoundTag());
                hyw$traceGround(arrow, "server-release");
            }
            return;
        }
        // A first pose is published only for arrows shot by a BaseCombatEntity that is also a
        // RangedAttackMob. Once a pose exists it is rewritten only when a coordinate differs
        // exactly.
        if (previous.isEmpty()) {
            final boolean npcArrow = arrow.getOwner() instanceof BaseCombatEntity unit
                    && unit instanceof RangedAttackMob;
            if (!npcArrow) return;
        } else if (previous.getDouble("X") == arrow.getX()
                && previous.getDouble("Y") == arrow.getY()
                && previous.getDouble("Z") == arrow.getZ()) return;
        // Reached only for a new pose or a moved arrow, so an unmoving arrow does not resend the
        // tag every tick.
        final CompoundTag pose = new CompoundTag();
        pose.putDouble("X", arrow.getX());
        pose.putDouble("Y", arrow.getY());
        pose.putDouble("Z", arrow.getZ());
        pose.putFloat("Yaw", arrow.getYRot());
        pose.putFloat("Pitch", arrow.getXRot());
        arrow.getEntityData().set(HYW_GROUND_POSE, pose);
        hyw$traceGround(arrow, "server-embed");
    }

    @Inject(method = "tick()V", at = @At("HEAD"))
    private void hyw$applyGroundPose(final CallbackInfo ci) {
        final AbstractArrow arrow = (AbstractArrow) (Object) this;
        if (!arrow.level().isClientSide
                || !(arrow instanceof Arrow || arrow instanceof SpectralArrow)) return;
        final CompoundTag pose = arrow.getEntityData().get(HYW_GROUND_POSE);
        if (pose.isEmpty()) {
            // Only arrows this client had pinned get inGround reset; others keep their vanilla
            // state.
            if (hyw$clientEmbedded) {
                hyw$clientEmbedded = false;
                inGround = false;
                hyw$traceGround(arrow, "client-release");
            }
            return;
        }
        hyw$pinClientPose(arrow, pose);
    }

    @Inject(method = "lerpTo(DDDFFI)V", at = @At("HEAD"), cancellable = true)
    private void hyw$keepGroundPoseOnMove(
            final double x,
            final double y,
            final double z,
            final float yaw,
            final float pitch,
            final int steps,
            final CallbackInfo ci
    ) {
        final AbstractArrow arrow = (AbstractArrow) (Object) this;
        if (!arrow.level().isClientSide
                || !(arrow instanceof Arrow || arrow instanceof SpectralArrow)) return;
        final CompoundTag pose = arrow.getEntityData().get(HYW_GROUND_POSE);
        if (pose.isEmpty()) return;
        hyw$pinClientPose(arrow, pose);
        // Logs only when the packet target is more than 0.05 blocks away (squared distance
        // 0.0025), and at most once every 20 ticks.
        if (HYW_DEBUG_GROUND && arrow.tickCount >= hyw$nextGroundTraceTick
                && arrow.distanceToSqr(x, y, z) > 0.0025) {
            LoggerFactory.getLogger("hyw.arrowGround").info(
                    "[hyw-arrow-ground] client-blocked-move id={} tick={} ground={} packet=({}, {}, {})",
                    arrow.getId(),
                    arrow.tickCount,
                    arrow.position(),
                    x,
                    y,
                    z
            );
            hyw$nextGroundTraceTick = arrow.tickCount + 20;
        }
        // Cancelling skips the vanilla lerpTo entirely, so the pinned position set just above
        // stands.
        ci.cancel();
    }

    @Unique
    private void hyw$pinClientPose(final AbstractArrow arrow, final CompoundTag pose) {
        // Computed before the flag is set, so the client-embed trace fires once per embed.
        final boolean first = !hyw$clientEmbedded;
        if (first) hyw$traceGround(arrow, "client-embed");
        hyw$clientEmbedded = true;
        inGround = true;
        final double x = pose.getDouble("X");
        final double y = pose.getDouble("Y");
        final double z = pose.getDouble("Z");
        // Exact comparison; setPos is called only when the pose actually differs.
        final boolean moved = arrow.getX() != x || arrow.getY() != y || arrow.getZ() != z;
        if (moved) arrow.setPos(x, y, z);
        arrow.setYRot(pose.getFloat("Yaw"));
        arrow.setXRot(pose.getFloat("Pitch"));
        // On the first pin or after a jump, the previous position and rotation are overwritten so
        // rendering does not interpolate across the gap from the old spot.
        if (first || moved) arrow.setOldPosAndRot();
    }

    @Inject(
            method = "shouldFall()Z",
            at = @At("HEAD"),
            cancellable = true
    )
    private void hyw$awaitServerRelease(final CallbackInfoReturnable<Boolean> cir) {
        // While pinned, the client never drops the arrow on its own; release comes only when the
        // server clears the tag.
        if (hyw$clientEmbedded) cir.setReturnValue(false);
    }

    @Unique
    private void hyw$traceGround(final AbstractArrow arrow, final String event) {
        if (HYW_DEBUG_GROUND) {
            LoggerFactory.getLogger("hyw.arrowGround").info(
                    "[hyw-arrow-ground] {} id={} tick={} pos={} velocity={} embedded={}",
                    event,
                    arrow.getId(),
                    arrow.tickCount,
                    arrow.position(),
                    arrow.getDeltaMovement(),
                    inGround
            );
        }
    }

    @Inject(method = "tickDespawn()V", at = @At("TAIL"))
    private void hundredYearsWar$limitNpcArrowDespawnTime(final CallbackInfo ci) {
        final AbstractArrow arrow = (AbstractArrow) (Object) this;
        if (!(arrow.getOwner() instanceof BaseCombatEntity)) return;
        if (!(arrow.getOwner() instanceof RangedAttackMob)) return;
        if (life >= HUNDRED_YEARS_WAR_NPC_ARROW_DESPAWN_TICKS) arrow.discard();
    }

    @Inject(method = "tick()V", at = @At("TAIL"))
    private void hundredYearsWar$discardInUntickedChunks(final CallbackInfo ci) {
        final AbstractArrow arrow = (AbstractArrow) (Object) this;
        if (arrow.level().isClientSide) return;
        if (!(arrow.getOwner() instanceof BaseCombatEntity)) return;

        final ServerLevel serverLevel = (ServerLevel) arrow.level();
        final BlockPos pos = arrow.blockPosition();
        // A unit's arrow in a chunk that is loaded but not entity-ticking is discarded instead of
        // lingering there.
        if (!serverLevel.isPositionEntityTicking(pos)) arrow.discard();
    }

    @Inject(
            method = "canHitEntity(Lnet/minecraft/world/entity/Entity;)Z",
            at = @At("HEAD"),
            cancellable = true
    )
    private void canHitEntity(final Entity entity, final CallbackInfoReturnable<Boolean> cir) {
        // Get the arrow's owner (who shot it)
        final Entity owner = ((AbstractArrow) (Object) this).getOwner();

        // Cancel friendly fire between the owner and the target
        if (owner != null && ServerRelationHelper.shouldCancelFriendlyDamage(owner, entity)) {
            // Setting the return value cancels the vanilla check and reports that the arrow cannot
            // hit this entity.
            cir.setReturnValue(false);
            return;
        }

        // ==========================================
        // PROTECT TAMED PETS AND MOUNTS
        // ==========================================

        // Prevent targeting tamed animals (e.g. wolves, cats) belonging to allies or the player
        if (entity instanceof final TamableAnimal tamable && tamable.isTame()) {
            final UUID petOwnerUUID = ServerRelationHelper.getRelationUUID(tamable);
            // Pet protection applies only when getRelationUUID returns a non-null UUID. Units then
            // spare any pet not in an enemy relation, and players spare it when
            // shouldCancelFriendlyDamage returns true.
            if (petOwnerUUID != null) {
                if (owner instanceof BaseCombatEntity) {
                    if (!ServerRelationHelper.isEnemyRelation(owner, tamable)) {
                        cir.setReturnValue(false);
                        return;
                    }
                } else if (owner instanceof final Player player && ServerRelationHelper.shouldCancelFriendlyDamage(player, tamable)) {
                    cir.setReturnValue(false);
                    return;
                }
            }
        }

        // Prevent targeting vehicles (like horses) with our units or players riding them
        if (entity instanceof final AbstractHorse horse) {
            // Only riders that are units or players are checked; the first rider that triggers a
            // refusal returns, and the others leave the loop running.
            for (final Entity passenger : horse.getPassengers()) {
                if (passenger instanceof BaseCombatEntity || passenger instanceof Player) {
                    if (owner instanceof BaseCombatEntity) {
                        // A unit's arrow may hit the horse only when this rider is in an enemy or
                        // neutral relation to the owner.
                        if (!ServerRelationHelper.isEnemyRelation(owner, passenger) && !ServerRelationHelper.isNeutralRelation(owner, passenger)) {
                            cir.setReturnValue(false);
                            return;
                        }
                    } else if (owner instanceof final Player player && (ServerRelationHelper.shouldCancelFriendlyDamage(player, horse) || ServerRelationHelper.shouldCancelFriendlyDamage(player, passenger))) {
                        cir.setReturnValue(false);
                        return;
                    }
                }
            }
        }

        // Targets that are neither units nor players, and owners of any other type, fall through
        // with the vanilla result unchanged.
        if (owner instanceof BaseCombatEntity) {
            // Don't allow our archers to hit other registered units or players unless they are Neutral or Enemy
            if (entity instanceof BaseCombatEntity || entity instanceof Player) {
                if (!ServerRelationHelper.isEnemyRelation(owner, entity) && !ServerRelationHelper.isNeutralRelation(owner, entity)) {
                    cir.setReturnValue(false);
                }
            }
        } else if (owner instanceof Player) {
            // Players follow their regular friendly fire rules
            if (entity instanceof BaseCombatEntity || entity instanceof Player) {
                if (ServerRelationHelper.shouldCancelFriendlyDamage(owner, entity)) {
                    cir.setReturnValue(false);
                }
            }
        }
    }
}
