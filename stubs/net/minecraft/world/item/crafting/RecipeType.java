// Stand-in for net.minecraft.world.item.crafting.RecipeType: a kind of recipe.
package net.minecraft.world.item.crafting;

public interface RecipeType<T> {
    /**
     * Unregistered here; the game registers it.
     */
    RecipeType<CraftingRecipe> CRAFTING = simple("crafting");

    static <T> RecipeType<T> simple(String name) {
        return new RecipeType<>() {
            @Override public String toString() { return name; }
        };
    }
}
