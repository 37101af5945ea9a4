// Stand-in for net.minecraft.world.entity.ai.goal.PanicGoal: runs to a random spot right after being hurt or while burning.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;

public class PanicGoal extends Goal {
    protected final PathfinderMob mob;
    protected final double speedModifier;
    protected double posX;
    protected double posY;
    protected double posZ;
    protected boolean isRunning;

    public PanicGoal(PathfinderMob mob, double speedModifier) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (!shouldPanic()) return false;
        // A burning mob gets a random spot too, and this step never fails; Minecraft's PanicGoal
        // first seeks nearby water and may find no position.
        int dx = mob.getRandom().nextInt(11) - 5;
        int dz = mob.getRandom().nextInt(11) - 5;
        BlockPos pos = mob.blockPosition().offset(dx, 0, dz);
        posX = pos.getX() + 0.5D;
        posY = pos.getY();
        posZ = pos.getZ() + 0.5D;
        return true;
    }

    protected boolean shouldPanic() { return mob.getLastHurtByMob() != null && mob.tickCount - mob.getLastHurtByMobTimestamp() < 100 || mob.isOnFire(); }

    public boolean isRunning() { return isRunning; }

    @Override
    public void start() {
        mob.getNavigation().moveTo(posX, posY, posZ, speedModifier);
        isRunning = true;
    }

    @Override
    public void stop() { isRunning = false; }

    @Override
    public boolean canContinueToUse() { return !mob.getNavigation().isDone(); }
}
