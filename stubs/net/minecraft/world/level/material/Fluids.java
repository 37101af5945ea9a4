// Stand-in for net.minecraft.world.level.material.Fluids: the vanilla fluid types.
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;

public class Fluids {
    /**
     * All five fluids here are one Fluid class given a flag and suppliers, unlike vanilla, where
     * water and lava are source and flowing FlowingFluid subclasses and EMPTY is an EmptyFluid.
     */
    public static final Fluid EMPTY = new Fluid(false, () -> Fluids.EMPTY, () -> Fluids.EMPTY, () -> Blocks.AIR.defaultBlockState());
    public static final Fluid FLOWING_WATER = new Fluid(false, () -> Fluids.WATER, () -> Fluids.FLOWING_WATER, () -> Blocks.WATER.defaultBlockState()).tagged(FluidTags.WATER);
    public static final Fluid WATER = new Fluid(true, () -> Fluids.WATER, () -> Fluids.FLOWING_WATER, () -> Blocks.WATER.defaultBlockState()).tagged(FluidTags.WATER);
    public static final Fluid FLOWING_LAVA = new Fluid(false, () -> Fluids.LAVA, () -> Fluids.FLOWING_LAVA, () -> Blocks.LAVA.defaultBlockState()).tagged(FluidTags.LAVA);
    public static final Fluid LAVA = new Fluid(true, () -> Fluids.LAVA, () -> Fluids.FLOWING_LAVA, () -> Blocks.LAVA.defaultBlockState()).tagged(FluidTags.LAVA);

    static {
        net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.FLUID, "empty", EMPTY);
        net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.FLUID, "flowing_water", FLOWING_WATER);
        net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.FLUID, "water", WATER);
        net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.FLUID, "flowing_lava", FLOWING_LAVA);
        net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.FLUID, "lava", LAVA);
    }

    static String nameOf(Fluid fluid) {
        return fluid == EMPTY ? "empty" : fluid == WATER ? "water" : fluid == FLOWING_WATER ? "flowing_water"
                : fluid == LAVA ? "lava" : fluid == FLOWING_LAVA ? "flowing_lava" : fluid.getClass().getSimpleName();
    }
}
