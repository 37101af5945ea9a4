// Stand-in for net.minecraft.world.item.DyeItem: a dye of one colour.
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.Map;

/**
 * Unlike Minecraft's, cannot dye sheep and lacks byColor.
 */
public class DyeItem extends Item {
    private static final Map<DyeColor, DyeItem> ITEM_BY_COLOR = new EnumMap<>(DyeColor.class);
    private final DyeColor dyeColor;

    public DyeItem(DyeColor dyeColor, Properties properties) { super(properties); this.dyeColor = dyeColor; ITEM_BY_COLOR.put(dyeColor, this); }

    public DyeColor getDyeColor() { return dyeColor; }

}
