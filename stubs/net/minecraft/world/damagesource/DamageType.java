// Stand-in for net.minecraft.world.damagesource.DamageType: the host type the mod compiles and runs against.
package net.minecraft.world.damagesource;

public record DamageType() {
}
