// Stand-in for net.minecraft.stats.Stats: the host type the mod compiles and runs against.
package net.minecraft.stats;

public class Stats {
}
