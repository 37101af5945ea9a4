/*
 * Builds the scroll placement box of a rider together with its mount, measured from the rider's
 * position, using a separate mount made by a factory that is never added to the world. The box
 * starts from the rider's own body; when mounted, it adds the mount's body and a box for the rider
 * at its seat, and for heavy camel cavalry on a multi-rider camel also a box for each possible
 * rear crew type. Seat geometry is modeled for single-rider camels, vanilla-style camels and other
 * horses in turn. Any mount type, scale or seat value that cannot be measured returns null,
 * meaning no preview.
 */
package minelio.hundred_years_war.main.entity.entities.mounted;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityAttachment;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.HywCamelEntity;
import minelio.hundred_years_war.main.entity.entities.HywHorseEntity;
import minelio.hundred_years_war.main.entity.entities.HywSkeletonHorseEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderCrossbowmanEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderHandgonneManEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderHeavyCamelCavalryEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderMatchlockManEntity;
import minelio.hundred_years_war.main.entity.utils.BaseCombatSupport;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;

final class ScrollMountPlacementBounds {
    private ScrollMountPlacementBounds() {
    }

    @Nullable
    static AABB preview(BaseCombatEntity rider, boolean enabled, Supplier<AbstractHorse> factory,
                        @Nullable CompoundTag savedHorseData) {
        // Without a mount the rider's body alone is the result.
        AABB bounds = ScrollPlacementBounds.localBody(rider);
        if (!enabled) {
            return bounds;
        }
        AbstractHorse mount = factory.get();
        // Compares exact classes, so a subclass of these mounts also returns null.
        if (mount == null || !knownSeat(mount)) {
            return null;
        }
        // The preview mount must not point back at a rider, since it is never part of the live
        // pairing.
        if (mount instanceof HywCamelEntity camel) {
            camel.setRiderEntity(null);
        } else if (mount instanceof HywHorseEntity horse) {
            horse.setRiderEntity(null);
        }
        // Saved data or equipment can change the mount's size, so it is applied before the mount
        // is measured.
        if (savedHorseData != null) {
            MountedHorseData.restore(mount, savedHorseData);
        } else if (mount instanceof BaseCombatSupport equipSupport) {
            equipSupport.setEquipment(rider.getEquipmentLevelForMount(mount.getType()));
        }
        // Checked after restoring, because the saved data may set a scale that is not finite or is
        // zero.
        if (!Float.isFinite(mount.getScale()) || mount.getScale() <= 0.0f) {
            return null;
        }
        bounds = bounds.minmax(ScrollPlacementBounds.localBody(mount));
        AABB front = passengerBounds(mount, rider, false);
        if (front == null) {
            return null;
        }
        bounds = bounds.minmax(front);
        // A camel in multi-rider mode can carry any of three crew types behind the rider, so the
        // box takes in the largest of them.
        if (rider instanceof DesertRaiderHeavyCamelCavalryEntity
                && mount instanceof HywCamelEntity camelMount && !camelMount.isSingleRiderMode()) {
            // Cover every possible rear crew passenger.
            List<EntityType<? extends BaseCombatEntity>> types = List.of(
                    HywEntityRegistry.DESERT_RAIDER_CROSSBOWMAN.get(),
                    HywEntityRegistry.DESERT_RAIDER_HANDGONNE_MAN.get(),
                    HywEntityRegistry.DESERT_RAIDER_MATCHLOCK_MAN.get());
            for (EntityType<? extends BaseCombatEntity> type : types) {
                BaseCombatEntity passenger = type.create(rider.level());
                if (passenger == null) {
                    return null;
                }
                // Each candidate gets the rider's equipment level before its seat box is measured.
                passenger.setEquipment(rider.getEquipmentLevel());
                AABB rear = passengerBounds(mount, passenger, true);
                if (rear == null) {
                    return null;
                }
                bounds = bounds.minmax(rear);
            }
        }
        return bounds;
    }

    private static boolean knownSeat(AbstractHorse mount) {
        Class<?> type = mount.getClass();
        return type == HywHorseEntity.class || type == HywSkeletonHorseEntity.class
                || type == HywCamelEntity.class;
    }

    @Nullable
    private static AABB passengerBounds(AbstractHorse mount, LivingEntity rider, boolean rear) {
        // The rider's vehicle attachment point, turned by its yaw; its height is subtracted from
        // the seat height and its horizontal length added to the radius.
        Vec3 attachment = rider.getDimensions(rider.getPose()).attachments()
                .get(EntityAttachment.VEHICLE, 0, rider.getYRot());
        double minY;
        double maxY;
        double radius;
        if (mount instanceof HywCamelEntity camel && camel.isSingleRiderMode()) {
            // Cover both the cached and the pose-derived height.
            double scale = camel.getScale();
            double cachedHeight = camel.getBbHeight();
            double restoredHeight = camel.getDimensions(camel.getPose()).height();
            // Worked example: scale 1, standing, attachment y 0.6 gives offset 0.22 - 0.6 = -0.38;
            // a height of 2.375 then gives 2.375 * 0.75 - 0.38 = 1.40125.
            double offset = scale * (0.22 + (camel.isCamelSitting() ? 0.2 : 0.0)) - attachment.y;
            minY = Math.min(cachedHeight, restoredHeight) * 0.75 + offset;
            maxY = Math.max(cachedHeight, restoredHeight) * 0.75 + offset;
            radius = Math.hypot(attachment.x, attachment.z);
        // Camels use a seat height derived from pose and scale, widened during pose transitions.
        } else if (mount instanceof Camel vanillaCamel) {
            double scale = vanillaCamel.getScale() * vanillaCamel.getAgeScale();
            double base = vanillaCamel.getDimensions(vanillaCamel.getPose()).height()
                    - 0.375 * scale - attachment.y;
            minY = maxY = base + (vanillaCamel.isCamelSitting() ? scale * 0.2 : 0.0);
            if (vanillaCamel.isInPoseTransition()) {
                // During a pose change the range spans both poses: sitting covers base + 0.2s up
                // to base + 1.43s, standing covers base - 1.23s up to base.
                minY = vanillaCamel.isCamelSitting() ? base + scale * 0.2 : base - scale * 1.23;
                maxY = vanillaCamel.isCamelSitting() ? base + scale * 1.43 : base;
            }
            // The rear seat reaches further from the camel's center than the front seat.
            radius = (rear ? 0.7 : 0.5) * scale + Math.hypot(attachment.x, attachment.z);
        } else {
            Vec3 seat = mount.getPassengerRidingPosition(rider)
                    .subtract(mount.position());
            // Radius is the larger of the seat's horizontal distance and 0.7 times a non-negative
            // stand animation, e.g. seat offset 0.3 and full stand animation 1.0 give 0.7, plus
            // the attachment's horizontal length.
            radius = Math.max(Math.hypot(seat.x, seat.z),
                    0.7 * Math.max(0.0f, mount.getStandAnim(0.0f)))
                    + Math.hypot(attachment.x, attachment.z);
            minY = maxY = seat.y - attachment.y;
        }
        return atSeat(rider, radius, minY, maxY);
    }

    @Nullable
    private static AABB atSeat(LivingEntity rider, double radius, double minY, double maxY) {
        // Returns null for a non-finite value, a negative radius, or a height range whose bottom
        // lies above its top.
        if (!Double.isFinite(radius) || !Double.isFinite(minY) || !Double.isFinite(maxY)
                || radius < 0.0 || minY > maxY) {
            return null;
        }
        AABB body = ScrollPlacementBounds.localBody(rider);
        // Widens the rider body by the radius on every horizontal side and lifts its bottom by
        // minY and its top by maxY, e.g. body -0.3..0.3 by 0..1.8 with radius 0.5 and height 1.4
        // gives -0.8..0.8 by 1.4..3.2, before the 0.0001 padding.
        return new AABB(body.minX - radius, body.minY + minY, body.minZ - radius,
                body.maxX + radius, body.maxY + maxY, body.maxZ + radius).inflate(0.0001);
    }
}
