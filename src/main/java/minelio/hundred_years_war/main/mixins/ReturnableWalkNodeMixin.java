/*
 * Post-filters the neighbours vanilla WalkNodeEvaluator found for a node. Mounted ground traversal
 * filters first when it applies. ReturnableGround then keeps only edges it allows, judged by both
 * nodes' floor levels, the mob's return height and whether it may climb. Ladder-aware evaluators
 * are left untouched.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.entity.navigation.LadderAwareNodeEvaluator;
import minelio.hundred_years_war.main.entity.pathing.MountedGroundTraversal;
import minelio.hundred_years_war.main.entity.pathing.ReturnableGround;

@Mixin(WalkNodeEvaluator.class)
public abstract class ReturnableWalkNodeMixin extends NodeEvaluator {
    @Shadow protected abstract double getFloorLevel(BlockPos pos);

    @Inject(method = "getNeighbors([Lnet/minecraft/world/level/pathfinder/Node;Lnet/minecraft/world/level/pathfinder/Node;)I", at = @At("RETURN"), cancellable = true)
    private void hyw$filterIrreversibleDrops(Node[] nodes, Node current, CallbackInfoReturnable<Integer> cir) {
        if ((Object) this instanceof LadderAwareNodeEvaluator) return;
        int count = cir.getReturnValueI();
        // Door passage counts only when the mob can both open and pass doors. The floor of a node
        // is measured over the whole entity footprint.
        if (MountedGroundTraversal.applies(mob)) count = MountedGroundTraversal.filter(currentContext.level(), mob, current, nodes, count, entityWidth, entityDepth, canOpenDoors() && canPassDoors(), node -> MountedGroundTraversal.footprintFloor(node, entityWidth, entityDepth, this::getFloorLevel), null, null);
        if (!ReturnableGround.applies(mob)) { cir.setReturnValue(count); return; }
        // Accepted nodes are packed to the front of the array in their original order. Slots past
        // the new count keep stale entries, and only the returned count tells callers how many are
        // valid.
        int accepted = 0; double floor = getFloorLevel(current.asBlockPos());
        for (int i = 0; i < count; i++) {
            Node next = nodes[i];
            // Null entries are dropped.
            if (next != null && ReturnableGround.edgeAllowed(currentContext.level(), current.asBlockPos(), next.asBlockPos(), floor, getFloorLevel(next.asBlockPos()), ReturnableGround.returnHeight(mob), ReturnableGround.allowsClimbing(mob))) nodes[accepted++] = next;
        }
        cir.setReturnValue(accepted);
    }
}
