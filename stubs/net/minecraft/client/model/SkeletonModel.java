// Stand-in for net.minecraft.client.model.SkeletonModel: the host type the mod compiles and runs against.
package net.minecraft.client.model;

import net.minecraft.world.entity.Mob;

public class SkeletonModel<T extends Mob> extends HumanoidModel<T> {
}
