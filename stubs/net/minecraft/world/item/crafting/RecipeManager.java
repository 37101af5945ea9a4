// Stand-in for net.minecraft.world.item.crafting.RecipeManager: the loaded recipes by type (none are loaded here unless added).
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

/**
 * Filled only via add; vanilla loads recipes from data packs.
 */
public class RecipeManager {
    private final List<RecipeHolder<?>> recipes = new ArrayList<>();
    private final List<RecipeType<?>> types = new ArrayList<>();

    public <T> void add(RecipeType<T> type, RecipeHolder<T> recipe) { types.add(type); recipes.add(recipe); }

    @SuppressWarnings("unchecked")
    public <T> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        List<RecipeHolder<T>> list = new ArrayList<>();
        for (int i = 0; i < recipes.size(); i++) if (types.get(i) == type) list.add((RecipeHolder<T>) recipes.get(i));
        return list;
    }
}
