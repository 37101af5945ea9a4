// Stand-in for net.minecraft.world.item.crafting.RecipeHolder: the host type the mod compiles and runs against.
package net.minecraft.world.item.crafting;

public record RecipeHolder<T>() {
}
