// Stand-in for net.minecraft.world.item.crafting.RecipeType: the host type the mod compiles and runs against.
package net.minecraft.world.item.crafting;

public interface RecipeType<T> {
}
