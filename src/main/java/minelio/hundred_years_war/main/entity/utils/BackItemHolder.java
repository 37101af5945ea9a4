/*
 * Lets an entity expose one back item, which is rendered only when it is non-empty.
 */
package minelio.hundred_years_war.main.entity.utils;

import net.minecraft.world.item.ItemStack;

public interface BackItemHolder {
    ItemStack getBackItem();
    void setBackItem(ItemStack backItem);

    default boolean shouldRenderBackItem() {
        return !getBackItem().isEmpty();
    }
}
