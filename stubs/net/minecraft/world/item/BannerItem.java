// Stand-in for net.minecraft.world.item.BannerItem: a banner of one base colour.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BannerItem extends BlockItem {
    private final DyeColor color;

    public BannerItem(Block block, DyeColor color, Properties properties) { super(block, properties); this.color = color; }

    /**
     * The colour is stored here, whereas Minecraft reads it from the banner block.
     */
    public BannerItem(DyeColor color, Properties properties) { super(net.minecraft.world.level.block.Blocks.AIR, properties); this.color = color; }

    public DyeColor getColor() { return color; }
}
