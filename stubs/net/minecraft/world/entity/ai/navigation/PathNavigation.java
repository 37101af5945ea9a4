// Stand-in for net.minecraft.world.entity.ai.navigation.PathNavigation: the host type the mod compiles and runs against.
package net.minecraft.world.entity.ai.navigation;

public abstract class PathNavigation {
}
