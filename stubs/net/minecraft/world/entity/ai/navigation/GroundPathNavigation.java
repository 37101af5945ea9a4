// Stand-in for net.minecraft.world.entity.ai.navigation.GroundPathNavigation: walking navigation over a WalkNodeEvaluator.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.Vec3;

public class GroundPathNavigation extends PathNavigation {

    public GroundPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    @Override
    protected PathFinder createPathFinder(int maxVisitedNodes) {
        nodeEvaluator = new WalkNodeEvaluator();
        nodeEvaluator.setCanPassDoors(true);
        return new PathFinder(nodeEvaluator, maxVisitedNodes);
    }

    @Override
    protected boolean canUpdatePath() { return mob.onGround() || mob.isInWater() || mob.isInLava() || mob.isPassenger(); }

    @Override
    protected Vec3 getTempMobPos() { return new Vec3(mob.getX(), getSurfaceY(), mob.getZ()); }

    @Override
    public Path createPath(BlockPos pos, int accuracy) {
        // There is no loaded-chunk check; Minecraft returns null when the target's chunk is not
        // loaded.
        BlockPos target = pos;
        if (level.getBlockState(pos).isAir()) {
            BlockPos below = pos.below();
            while (below.getY() > level.getMinBuildHeight() && level.getBlockState(below).isAir()) below = below.below();
            if (below.getY() > level.getMinBuildHeight()) return super.createPath(below.above(), accuracy);
            BlockPos up = pos.above();
            while (up.getY() < level.getMaxBuildHeight() && level.getBlockState(up).isAir()) up = up.above();
            target = up;
        }
        if (!level.getBlockState(target).isSolid()) return super.createPath(target, accuracy);
        BlockPos above = target.above();
        while (above.getY() < level.getMaxBuildHeight() && level.getBlockState(above).isSolid()) above = above.above();
        return super.createPath(above, accuracy);
    }

    @Override
    public Path createPath(Entity entity, int accuracy) { return createPath(entity.blockPosition(), accuracy); }

    /**
     * Minecraft's version rises through the water blocks instead when the mob is in water and can
     * float.
     */
    private int getSurfaceY() { return Mth.floor(mob.getY() + 0.5D); }

    public void setCanOpenDoors(boolean canOpenDoors) { nodeEvaluator.setCanOpenDoors(canOpenDoors); }
    public boolean canPassDoors() { return nodeEvaluator.canPassDoors(); }
    public void setCanPassDoors(boolean canPassDoors) { nodeEvaluator.setCanPassDoors(canPassDoors); }
    public boolean canOpenDoors() { return nodeEvaluator.canOpenDoors(); }
    public void setCanWalkOverFences(boolean canWalkOverFences) { nodeEvaluator.setCanWalkOverFences(canWalkOverFences); }
}
