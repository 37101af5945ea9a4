// Stand-in for net.minecraft.world.ticks.ProtoChunkTicks: the host type the mod compiles and runs against.
package net.minecraft.world.ticks;

public class ProtoChunkTicks<T> {
}
