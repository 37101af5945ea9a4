// Stand-in for net.minecraft.world.level.block.SoundType: the host type the mod compiles and runs against.
package net.minecraft.world.level.block;

public class SoundType {
}
