// Stand-in for net.minecraft.world.level.pathfinder.WalkNodeEvaluator: walking nodes: steps up to the mob's step height, drops down to its fall distance, doors, fences and water.
package net.minecraft.world.level.pathfinder;

import java.util.EnumSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public class WalkNodeEvaluator extends NodeEvaluator {
    private static final double DEFAULT_MOB_JUMP_HEIGHT = 1.125;
    private float oldWaterCost;
    private final Node[] reusableNeighbors = new Node[Direction.Plane.HORIZONTAL.length()];

    @Override
    public void prepare(PathNavigationRegion region, Mob mob) {
        super.prepare(region, mob);
        this.oldWaterCost = mob.getPathfindingMalus(PathType.WATER);
    }

    @Override
    public void done() {
        mob.setPathfindingMalus(PathType.WATER, oldWaterCost);
        super.done();
    }

    @Override
    public Node getStart() {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int y = mob.getBlockY();
        BlockState state = currentContext.getBlockState(pos.set(mob.getX(), y, mob.getZ()));
        {
            if (canFloat() && mob.isInWater()) {
                while (true) {
                    if (!state.is(Blocks.WATER) && state.getFluidState() != net.minecraft.world.level.material.Fluids.WATER.getSource(false)) { y--; break; }
                    state = currentContext.getBlockState(pos.set(mob.getX(), ++y, mob.getZ()));
                }
            } else if (mob.onGround()) {
                y = Mth.floor(mob.getY() + 0.5);
            } else {
                pos.set(mob.getX(), mob.getY() + 1.0, mob.getZ());
                while (pos.getY() > currentContext.level().getMinBuildHeight()) {
                    y = pos.getY();
                    pos.setY(pos.getY() - 1);
                    BlockState below = currentContext.getBlockState(pos);
                    if (!below.isAir() && !below.isPathfindable(PathComputationType.LAND)) break;
                }
            }
        }
        BlockPos start = mob.blockPosition();
        if (!canStartAt(pos.set(start.getX(), y, start.getZ()))) {
            AABB box = mob.getBoundingBox();
            if (canStartAt(pos.set(box.minX, y, box.minZ)) || canStartAt(pos.set(box.minX, y, box.maxZ))
                    || canStartAt(pos.set(box.maxX, y, box.minZ)) || canStartAt(pos.set(box.maxX, y, box.maxZ))) {
                return getStartNode(pos);
            }
        }
        return getStartNode(new BlockPos(start.getX(), y, start.getZ()));
    }

    protected Node getStartNode(BlockPos pos) {
        Node node = getNode(pos);
        node.type = getCachedPathType(node.x, node.y, node.z);
        node.costMalus = mob.getPathfindingMalus(node.type);
        return node;
    }

    protected boolean canStartAt(BlockPos pos) {
        PathType type = getCachedPathType(pos.getX(), pos.getY(), pos.getZ());
        return type != PathType.OPEN && mob.getPathfindingMalus(type) >= 0.0F;
    }

    @Override
    public Target getTarget(double x, double y, double z) { return getTargetNodeAt(x, y, z); }

    @Override
    public int getNeighbors(Node[] out, Node node) {
        int count = 0;
        int maxUp = 0;
        PathType above = getCachedPathType(node.x, node.y + 1, node.z);
        PathType here = getCachedPathType(node.x, node.y, node.z);
        if (mob.getPathfindingMalus(above) >= 0.0F && here != PathType.STICKY_HONEY) maxUp = Mth.floor(Math.max(1.0F, mob.maxUpStep()));
        double floor = getFloorLevel(new BlockPos(node.x, node.y, node.z));
        for (Direction d : Direction.Plane.HORIZONTAL) {
            Node n = findAcceptedNode(node.x + d.getStepX(), node.y, node.z + d.getStepZ(), maxUp, floor, d, here);
            reusableNeighbors[d.get2DDataValue()] = n;
            if (isNeighborValid(n, node)) out[count++] = n;
        }
        for (Direction d : Direction.Plane.HORIZONTAL) {
            Direction cw = d.getClockWise();
            if (isDiagonalValid(node, reusableNeighbors[d.get2DDataValue()], reusableNeighbors[cw.get2DDataValue()])) {
                Node diag = findAcceptedNode(node.x + d.getStepX() + cw.getStepX(), node.y, node.z + d.getStepZ() + cw.getStepZ(), maxUp, floor, d, here);
                if (isDiagonalValid(diag)) out[count++] = diag;
            }
        }
        return count;
    }

    protected boolean isNeighborValid(Node neighbor, Node node) {
        return neighbor != null && !neighbor.closed && (neighbor.costMalus >= 0.0F || node.costMalus < 0.0F);
    }

    protected boolean isDiagonalValid(Node root, Node xNode, Node zNode) {
        if (zNode == null || xNode == null || zNode.y > root.y || xNode.y > root.y) return false;
        if (xNode.type == PathType.WALKABLE_DOOR || zNode.type == PathType.WALKABLE_DOOR) return false;
        boolean thinFence = zNode.type == PathType.FENCE && xNode.type == PathType.FENCE && mob.getBbWidth() < 0.5;
        return (zNode.y < root.y || zNode.costMalus >= 0.0F || thinFence) && (xNode.y < root.y || xNode.costMalus >= 0.0F || thinFence);
    }

    protected boolean isDiagonalValid(Node node) {
        if (node == null || node.closed) return false;
        return node.type != PathType.WALKABLE_DOOR && node.costMalus >= 0.0F;
    }

    private static boolean doesBlockHavePartialCollision(PathType type) {
        return type == PathType.FENCE || type == PathType.DOOR_WOOD_CLOSED || type == PathType.DOOR_IRON_CLOSED;
    }

    private boolean canReachWithoutCollision(Node node) {
        AABB box = mob.getBoundingBox();
        Vec3 delta = new Vec3(node.x - mob.getX() + box.getXsize() / 2.0, node.y - mob.getY() + box.getYsize() / 2.0, node.z - mob.getZ() + box.getZsize() / 2.0);
        int steps = Mth.ceil(delta.length() / box.getSize());
        delta = delta.scale(1.0F / steps);
        for (int i = 1; i <= steps; i++) {
            box = box.move(delta);
            if (hasCollisions(box)) return false;
        }
        return true;
    }

    protected double getFloorLevel(BlockPos pos) {
        BlockGetter level = currentContext.level();
        return (canFloat() || isAmphibious()) && level.getFluidState(pos).is(FluidTags.WATER) ? pos.getY() + 0.5 : getFloorLevel(level, pos);
    }

    public static double getFloorLevel(BlockGetter level, BlockPos pos) {
        BlockPos below = pos.below();
        VoxelShape shape = level.getBlockState(below).getCollisionShape(level, below);
        return below.getY() + (shape.isEmpty() ? 0.0 : shape.max(Direction.Axis.Y));
    }

    protected boolean isAmphibious() { return false; }

    private double getMobJumpHeight() { return Math.max(DEFAULT_MOB_JUMP_HEIGHT, mob.maxUpStep()); }

    protected Node findAcceptedNode(int x, int y, int z, int verticalDeltaLimit, double nodeFloorLevel, Direction direction, PathType currentType) {
        Node node = null;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        double floor = getFloorLevel(pos.set(x, y, z));
        if (floor - nodeFloorLevel > getMobJumpHeight()) return null;
        PathType type = getCachedPathType(x, y, z);
        float malus = mob.getPathfindingMalus(type);
        if (malus >= 0.0F) node = getNodeAndUpdateCostToMax(x, y, z, type, malus);
        if (doesBlockHavePartialCollision(currentType) && node != null && node.costMalus >= 0.0F && !canReachWithoutCollision(node)) node = null;
        if (type != PathType.WALKABLE && (!isAmphibious() || type != PathType.WATER)) {
            if ((node == null || node.costMalus < 0.0F) && verticalDeltaLimit > 0 && (type != PathType.FENCE || canWalkOverFences())
                    && type != PathType.UNPASSABLE_RAIL && type != PathType.TRAPDOOR && type != PathType.POWDER_SNOW) {
                node = tryJumpOn(x, y, z, verticalDeltaLimit, nodeFloorLevel, direction, currentType);
            } else if (!isAmphibious() && type == PathType.WATER && !canFloat()) {
                node = tryFindFirstNonWaterBelow(x, y, z, node);
            } else if (type == PathType.OPEN) {
                node = tryFindFirstGroundNodeBelow(x, y, z);
            } else if (doesBlockHavePartialCollision(type) && node == null) {
                node = getClosedNode(x, y, z, type);
            }
        }
        return node;
    }

    private Node tryJumpOn(int x, int y, int z, int verticalDeltaLimit, double nodeFloorLevel, Direction direction, PathType currentType) {
        Node node = findAcceptedNode(x, y + 1, z, verticalDeltaLimit - 1, nodeFloorLevel, direction, currentType);
        if (node == null) return null;
        if (mob.getBbWidth() >= 1.0F) return node;
        if (node.type != PathType.OPEN && node.type != PathType.WALKABLE) return node;
        double cx = x - direction.getStepX() + 0.5, cz = z - direction.getStepZ() + 0.5;
        double half = mob.getBbWidth() / 2.0;
        AABB box = new AABB(cx - half, getFloorLevel(currentContext.level(), new BlockPos((int) Math.floor(cx), y + 1, (int) Math.floor(cz))) + 0.001,
                cz - half, cx + half, mob.getBbHeight() + getFloorLevel(currentContext.level(), node.asBlockPos()) - 0.002, cz + half);
        return hasCollisions(box) ? null : node;
    }

    private Node tryFindFirstNonWaterBelow(int x, int y, int z, Node node) {
        y--;
        while (y > mob.level().getMinBuildHeight()) {
            PathType type = getCachedPathType(x, y, z);
            if (type != PathType.WATER) return node;
            node = getNodeAndUpdateCostToMax(x, y, z, type, mob.getPathfindingMalus(type));
            y--;
        }
        return node;
    }

    private Node tryFindFirstGroundNodeBelow(int x, int y, int z) {
        for (int i = y - 1; i >= mob.level().getMinBuildHeight(); i--) {
            if (y - i > mob.getMaxFallDistance()) return getBlockedNode(x, i, z);
            PathType type = getCachedPathType(x, i, z);
            float malus = mob.getPathfindingMalus(type);
            if (type != PathType.OPEN) {
                if (malus >= 0.0F) return getNodeAndUpdateCostToMax(x, i, z, type, malus);
                return getBlockedNode(x, i, z);
            }
        }
        return getBlockedNode(x, y, z);
    }

    private Node getNodeAndUpdateCostToMax(int x, int y, int z, PathType type, float malus) {
        Node node = getNode(x, y, z);
        node.type = type;
        node.costMalus = Math.max(node.costMalus, malus);
        return node;
    }

    private Node getBlockedNode(int x, int y, int z) {
        Node node = getNode(x, y, z);
        node.type = PathType.BLOCKED;
        node.costMalus = -1.0F;
        return node;
    }

    private Node getClosedNode(int x, int y, int z, PathType type) {
        Node node = getNode(x, y, z);
        node.closed = true;
        node.type = type;
        node.costMalus = type.getMalus();
        return node;
    }

    /**
     * Each box is tested against the level again, while the game remembers the collision result
     * per box for the rest of the run.
     */
    private boolean hasCollisions(AABB box) { return !currentContext.level().noCollision(mob, box); }

    /**
     * Nothing is cached: every call recomputes the type from block states, while the game keeps a
     * per-position map for one pathfinding run and clears it in done.
     */
    protected PathType getCachedPathType(int x, int y, int z) { return getPathTypeOfMob(currentContext, x, y, z, mob); }

    @Override
    public PathType getPathTypeOfMob(PathfindingContext context, int x, int y, int z, Mob mob) {
        Set<PathType> types = getPathTypeWithinMobBB(context, x, y, z);
        if (types.contains(PathType.FENCE)) return PathType.FENCE;
        if (types.contains(PathType.UNPASSABLE_RAIL)) return PathType.UNPASSABLE_RAIL;
        PathType best = PathType.BLOCKED;
        for (PathType t : types) {
            if (mob.getPathfindingMalus(t) < 0.0F) return t;
            if (mob.getPathfindingMalus(t) >= mob.getPathfindingMalus(best)) best = t;
        }
        return entityWidth <= 1 && best != PathType.OPEN && mob.getPathfindingMalus(best) == 0.0F && types.size() == 1 ? types.iterator().next() : best;
    }

    public Set<PathType> getPathTypeWithinMobBB(PathfindingContext context, int x, int y, int z) {
        EnumSet<PathType> set = EnumSet.noneOf(PathType.class);
        for (int i = 0; i < entityWidth; i++) for (int j = 0; j < entityHeight; j++) for (int k = 0; k < entityDepth; k++) {
            PathType t = getPathType(context, x + i, y + j, z + k);
            if (t == PathType.DOOR_WOOD_CLOSED && canOpenDoors() && canPassDoors()) t = PathType.WALKABLE_DOOR;
            if (t == PathType.DOOR_OPEN && !canPassDoors()) t = PathType.BLOCKED;
            // Rails never become UNPASSABLE_RAIL here; the game does this for a rail cell when
            // neither the mob's own cell nor the cell below it is a rail.
            set.add(t);
        }
        return set;
    }

    @Override
    public PathType getPathType(PathfindingContext context, int x, int y, int z) {
        return getPathTypeStatic(context, new BlockPos.MutableBlockPos(x, y, z));
    }

    public static PathType getPathTypeStatic(Mob mob, BlockPos pos) {
        return getPathTypeStatic(new PathfindingContext(mob.level(), mob), pos.mutable());
    }

    public static PathType getPathTypeStatic(PathfindingContext context, BlockPos.MutableBlockPos pos) {
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        PathType type = context.getPathTypeFromState(x, y, z);
        if (type != PathType.OPEN || y < context.level().getMinBuildHeight() + 1) return type;
        return switch (context.getPathTypeFromState(x, y - 1, z)) {
            case OPEN, WATER, LAVA, WALKABLE -> PathType.OPEN;
            case DAMAGE_FIRE -> PathType.DAMAGE_FIRE;
            case DAMAGE_OTHER -> PathType.DAMAGE_OTHER;
            case STICKY_HONEY -> PathType.STICKY_HONEY;
            case POWDER_SNOW -> PathType.DANGER_POWDER_SNOW;
            case DAMAGE_CAUTIOUS -> PathType.DAMAGE_CAUTIOUS;
            case TRAPDOOR -> PathType.DANGER_TRAPDOOR;
            default -> checkNeighbourBlocks(context, x, y, z, PathType.WALKABLE);
        };
    }

    public static PathType checkNeighbourBlocks(PathfindingContext context, int x, int y, int z, PathType fallback) {
        for (int i = -1; i <= 1; i++) for (int j = -1; j <= 1; j++) for (int k = -1; k <= 1; k++) {
            if (i == 0 && k == 0) continue;
            PathType t = context.getPathTypeFromState(x + i, y + j, z + k);
            if (t == PathType.DAMAGE_OTHER) return PathType.DANGER_OTHER;
            if (t == PathType.DAMAGE_FIRE || t == PathType.LAVA) return PathType.DANGER_FIRE;
            if (t == PathType.WATER) return PathType.WATER_BORDER;
            if (t == PathType.DAMAGE_CAUTIOUS) return PathType.DAMAGE_CAUTIOUS;
        }
        return fallback;
    }

    protected static PathType getPathTypeFromState(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return PathType.OPEN;
        if (state.getBlock() instanceof TrapDoorBlock) return PathType.TRAPDOOR;
        if (state.is(Blocks.POWDER_SNOW)) return PathType.POWDER_SNOW;
        // Only cactus gives DAMAGE_OTHER, and no block gives RAIL, STICKY_HONEY, COCOA or
        // DAMAGE_CAUTIOUS here; the game also maps sweet berry bushes, rails, honey blocks, cocoa,
        // wither roses and pointed dripstone to those types.
        if (state.is(Blocks.CACTUS)) return PathType.DAMAGE_OTHER;
        FluidState fluid = state.getFluidState();
        if (fluid.is(FluidTags.LAVA)) return PathType.LAVA;
        if (isBurningBlock(state)) return PathType.DAMAGE_FIRE;
        // Every closed door, iron ones too, gives DOOR_WOOD_CLOSED in this stub; the game gives
        // DOOR_IRON_CLOSED for doors that can't be opened by hand.
        if (state.getBlock() instanceof DoorBlock door) {
            if (door.isOpen(state)) return PathType.DOOR_OPEN;
            return PathType.DOOR_WOOD_CLOSED;
        }
        if (state.is(BlockTags.LEAVES)) return PathType.LEAVES;
        // Only closed fence gates give FENCE; the game also gives FENCE for blocks tagged as
        // fences or walls, which here fall through to the pathfindable check.
        if (state.getBlock() instanceof FenceGateBlock && !state.getValue(FenceGateBlock.OPEN)) return PathType.FENCE;
        if (!state.isPathfindable(PathComputationType.LAND)) return PathType.BLOCKED;
        return fluid.is(FluidTags.WATER) ? PathType.WATER : PathType.OPEN;
    }

    /** Whether the cell is open for a mob standing in the collision getter (used by the context helper). */
    static boolean isOpen(CollisionGetter level, BlockPos pos) { return getPathTypeFromState(level, pos) == PathType.OPEN; }
}
