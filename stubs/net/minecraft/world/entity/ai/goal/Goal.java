// Stand-in for net.minecraft.world.entity.ai.goal.Goal: the host type the mod compiles and runs against.
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {
}
