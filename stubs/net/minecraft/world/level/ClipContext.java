// Stand-in for net.minecraft.world.level.ClipContext: the host type the mod compiles and runs against.
package net.minecraft.world.level;

public class ClipContext {
}
