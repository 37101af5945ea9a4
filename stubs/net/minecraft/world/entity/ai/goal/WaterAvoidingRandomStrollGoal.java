// Stand-in for net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal: the host type the mod compiles and runs against.
package net.minecraft.world.entity.ai.goal;

public class WaterAvoidingRandomStrollGoal extends RandomStrollGoal {
}
