// Stand-in for net.minecraft.world.phys.BlockHitResult: the host type the mod compiles and runs against.
package net.minecraft.world.phys;

public class BlockHitResult extends HitResult {
}
