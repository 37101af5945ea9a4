// Stand-in for net.minecraft.world.entity.ai.goal.RandomStrollGoal: the host type the mod compiles and runs against.
package net.minecraft.world.entity.ai.goal;

public class RandomStrollGoal extends Goal {
}
