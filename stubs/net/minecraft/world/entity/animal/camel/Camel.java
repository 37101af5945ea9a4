// Stand-in for net.minecraft.world.entity.animal.camel.Camel: a two-seat rideable animal that can sit down and stand up.
package net.minecraft.world.entity.animal.camel;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.level.Level;

public class Camel extends AbstractHorse {
    private final Brain<Camel> brain = new Brain<>();
    private long lastPoseChangeTick;

    public Camel(EntityType<? extends Camel> type, Level level) {
        super(type, level);
    }

    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createAttributes() {
        return createBaseHorseAttributes().add(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH, 32.0).add(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED, 0.09F).add(net.minecraft.world.entity.ai.attributes.Attributes.JUMP_STRENGTH, 0.42F).add(net.minecraft.world.entity.ai.attributes.Attributes.STEP_HEIGHT, 1.5);
    }

    public Brain<Camel> getBrain() { return brain; }
    public boolean isCamelSitting() { return getPose() == Pose.SITTING; }
    public boolean isInPoseTransition() { return level().getGameTime() - lastPoseChangeTick < (isCamelSitting() ? 40L : 52L); }

    public void standUp() {
        // Only the pose and the tick change here. The game's camel also plays its stand-up sound
        // and emits a game event.
        if (isCamelSitting()) { setPose(Pose.STANDING); lastPoseChangeTick = level().getGameTime(); }
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) { return getPassengers().size() < 2; }

    @Override
    protected net.minecraft.world.phys.Vec3 getPassengerAttachmentPoint(Entity passenger, net.minecraft.world.entity.EntityDimensions dimensions, float scale) {
        // Seat height is a fixed 0.9 of the camel's height here. The game's camel moves its riders
        // with its sitting and walking animation instead.
        int index = Math.max(getPassengers().indexOf(passenger), 0);
        double forward = getPassengers().size() > 1 ? (index == 0 ? 0.5D : -0.7D) * scale : 0.0D;
        double yaw = Math.toRadians(-yBodyRot);
        return new net.minecraft.world.phys.Vec3(Math.sin(yaw) * forward, dimensions.height() * 0.9D * scale, Math.cos(yaw) * forward);
    }

    @Override
    public void tick() {
        super.tick();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putLong("LastPoseTick", lastPoseChangeTick);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        lastPoseChangeTick = tag.getLong("LastPoseTick");
    }
}
