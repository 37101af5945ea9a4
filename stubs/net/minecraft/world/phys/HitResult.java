// Stand-in for net.minecraft.world.phys.HitResult: the host type the mod compiles and runs against.
package net.minecraft.world.phys;

public abstract class HitResult {
}
