// Stand-in for net.minecraft.world.entity.ai.targeting.TargetingConditions: the host type the mod compiles and runs against.
package net.minecraft.world.entity.ai.targeting;

public class TargetingConditions {
}
