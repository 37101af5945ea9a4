/*
 * A Path with a flag for whether group logic manages it. It places entities at nodes using the
 * footprint width of their collision size target.
 */
package minelio.hundred_years_war.main.entity.pathing;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

public class GroupPath extends Path {
    private final boolean groupManaged;

    public GroupPath(List<Node> nodes, BlockPos target, boolean reached) {
        this(nodes, target, reached, true);
    }

    public GroupPath(List<Node> nodes, BlockPos target, boolean reached,
                     boolean groupManaged) {
        super(nodes, target, reached);
        this.groupManaged = groupManaged;
    }

    public boolean isGroupManaged() {
        return groupManaged;
    }

    /**
     * The copy keeps the next-node index but uses the three-argument constructor, so it is always
     * group-managed whatever this path's flag is.
     */
    public GroupPath copyWithProgress() {
        List<Node> nodes = new ArrayList<>(getNodeCount());
        for (int i = 0; i < getNodeCount(); i++) nodes.add(getNode(i));
        GroupPath copy = new GroupPath(nodes, getTarget(), canReach());
        copy.setNextNodeIndex(getNextNodeIndex());
        return copy;
    }

    @Override
    public Vec3 getEntityPosAtNode(Entity entity, int index) {
        Node node = this.getNode(index);
        // A BaseCombatEntity uses its collision size target's width when it has one.
        double width = entity.getBbWidth();
        if (entity instanceof BaseCombatEntity bce) {
            Entity spaceTarget = bce.getCollisionSizeTarget();
            if (spaceTarget != null) width = spaceTarget.getBbWidth();
        }
        // Truncating width + 1.0 gives 1 for width 0.6 and 2 for width 1.4. Half the resulting
        // width centres the entity on its footprint.
        double offset = MarchFollowConstraint.width(entity, (int)(width + 1.0)) * 0.5;
        // Only entities with a march profile pass their footprint to the floor-level lookup.
        double y = MarchFollowConstraint.profile(entity) == null
            ? PathNodeSurfaceHelper.getFloorLevel(entity.level(), node.asBlockPos())
            : PathNodeSurfaceHelper.getFloorLevel(entity.level(), node.asBlockPos(), (int)(offset * 2.0));
        return new Vec3(node.x + offset, y, node.z + offset);
    }
}
