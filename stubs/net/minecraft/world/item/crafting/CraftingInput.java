// Stand-in for net.minecraft.world.item.crafting.CraftingInput: the host type the mod compiles and runs against.
package net.minecraft.world.item.crafting;

public class CraftingInput {
}
