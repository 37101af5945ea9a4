/*
 * Overrides Path.getEntityPosAtNode for entities that have a march traversal profile, so every
 * unit in the column aims at the same point for a given node. X and z are offset by half the
 * profile's width rather than the entity's own. Y is the floor level that PathNodeSurfaceHelper
 * computes for that width. Entities without a profile fall through to vanilla.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.entity.pathing.MarchFollowConstraint;
import minelio.hundred_years_war.main.entity.pathing.MarchTraversalProfile;
import minelio.hundred_years_war.main.entity.pathing.PathNodeSurfaceHelper;

/** 按行军剖面的共享宽度计算路径节点上的实体位置。 */
@Mixin(Path.class)
public abstract class MarchFollowPathMixin {

    @Shadow public abstract Node getNode(int index);

    @Inject(method = "getEntityPosAtNode(Lnet/minecraft/world/entity/Entity;I)Lnet/minecraft/world/phys/Vec3;",
            at = @At("HEAD"), cancellable = true)
    private void hyw$sharedTraversalCenter(Entity entity, int index, CallbackInfoReturnable<Vec3> callback) {
        MarchTraversalProfile profile = MarchFollowConstraint.profile(entity);
        if (profile == null) return;

        Node node = getNode(index);
        // For example, width 3 gives an offset of 1.5, so a node at x=10 maps to 11.5, the centre
        // of blocks 10 to 12.
        double offset = profile.width() * 0.5;
        callback.setReturnValue(new Vec3(
                node.x + offset,
                PathNodeSurfaceHelper.getFloorLevel(entity.level(), node.asBlockPos(), profile.width()),
                node.z + offset
        ));
    }

}
