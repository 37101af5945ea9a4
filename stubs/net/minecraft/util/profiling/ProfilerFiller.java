// Stand-in for net.minecraft.util.profiling.ProfilerFiller: the host type the mod compiles and runs against.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
}
