// Stand-in for net.minecraft.world.level.border.WorldBorder: the host type the mod compiles and runs against.
package net.minecraft.world.level.border;

public class WorldBorder {
}
