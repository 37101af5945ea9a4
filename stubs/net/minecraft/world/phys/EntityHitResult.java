// Stand-in for net.minecraft.world.phys.EntityHitResult: the host type the mod compiles and runs against.
package net.minecraft.world.phys;

public class EntityHitResult extends HitResult {
}
