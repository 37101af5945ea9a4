// Stand-in for net.minecraft.world.level.material.Fluid: a fluid kind (registered in BuiltInRegistries.FLUID).
package net.minecraft.world.level.material;

public class Fluid {
}
