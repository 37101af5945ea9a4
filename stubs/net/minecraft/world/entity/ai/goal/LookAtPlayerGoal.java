// Stand-in for net.minecraft.world.entity.ai.goal.LookAtPlayerGoal: the host type the mod compiles and runs against.
package net.minecraft.world.entity.ai.goal;

public class LookAtPlayerGoal extends Goal {
}
