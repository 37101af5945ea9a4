// Stand-in for net.minecraft.world.damagesource.DamageSource: the host type the mod compiles and runs against.
package net.minecraft.world.damagesource;

public class DamageSource {
}
