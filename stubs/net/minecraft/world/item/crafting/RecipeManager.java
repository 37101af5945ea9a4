// Stand-in for net.minecraft.world.item.crafting.RecipeManager: the host type the mod compiles and runs against.
package net.minecraft.world.item.crafting;

public class RecipeManager {
}
