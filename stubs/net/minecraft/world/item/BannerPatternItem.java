// Stand-in for net.minecraft.world.item.BannerPatternItem: an item that unlocks the banner patterns of a tag on the loom.
package net.minecraft.world.item;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.entity.BannerPattern;

public class BannerPatternItem extends Item {
    private final TagKey<BannerPattern> bannerPattern;

    public BannerPatternItem(TagKey<BannerPattern> bannerPattern, Properties properties) { super(properties); this.bannerPattern = bannerPattern; }

}
