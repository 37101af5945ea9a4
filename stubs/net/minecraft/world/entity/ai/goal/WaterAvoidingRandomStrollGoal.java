// Stand-in for net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal: a random stroll that heads for land when in water.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class WaterAvoidingRandomStrollGoal extends RandomStrollGoal {
    public static final float PROBABILITY = 0.001F;
    protected final float probability;

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speedModifier) { this(mob, speedModifier, PROBABILITY); }

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speedModifier, float probability) {
        super(mob, speedModifier);
        this.probability = probability;
    }

    @Override
    protected Vec3 getPosition() {
        // In water this takes the plain random spot; Minecraft's version first searches for land.
        Vec3 pos = super.getPosition();
        if (pos == null) return null;
        if (!mob.isInWater() && mob.getRandom().nextFloat() >= probability && !mob.level().getFluidState(net.minecraft.core.BlockPos.containing(pos)).isEmpty()) return null;
        return pos;
    }
}
