// Stand-in for net.minecraft.world.entity.ai.goal.BreedGoal: the host type the mod compiles and runs against.
package net.minecraft.world.entity.ai.goal;

public class BreedGoal extends Goal {
}
