// Stand-in for net.minecraft.world.entity.ai.navigation.GroundPathNavigation: the host type the mod compiles and runs against.
package net.minecraft.world.entity.ai.navigation;

public class GroundPathNavigation extends PathNavigation {
}
