// Stand-in for net.minecraft.world.damagesource.DamageTypes: the host type the mod compiles and runs against.
package net.minecraft.world.damagesource;

public interface DamageTypes {
}
