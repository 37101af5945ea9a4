/*
 * A ShieldItem subclass whose description id never depends on stack data: it always returns the
 * item's base id, so every stack shows the same name.
 */
package minelio.hundred_years_war.main.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;

/**
 * 本模组统一的盾牌物品。
 */
public class HywShieldItem extends ShieldItem {
    public HywShieldItem(Properties properties) {
        super(properties);
    }

    // 名称不随物品堆叠的数据变化
    @Override
    public String getDescriptionId(ItemStack stack) {
        return this.getDescriptionId();
    }
}
