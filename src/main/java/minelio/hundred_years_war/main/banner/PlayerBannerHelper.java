/*
 * Builds and reads banner stacks as a base colour plus an ordered list of pattern layers. A
 * banner is the banner item of its base colour with the banner patterns component; pattern ids are
 * looked up in the banner pattern registry of the given registries, and ids it does not know are
 * left out. Used for player banners, the fixed English and French heraldry and ship sails.
 */
package minelio.hundred_years_war.main.banner;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BannerPatternLayers;

public final class PlayerBannerHelper {
    private PlayerBannerHelper() {
    }

    /** One layer of a banner: the pattern's registry id and its dye colour. */
    public record BannerLayer(ResourceLocation patternId, DyeColor color) {
    }

    public static ItemStack createBanner(HolderLookup.Provider registries, DyeColor baseColor, List<BannerLayer> layers) {
        DyeColor base = baseColor == null ? DyeColor.WHITE : baseColor;
        ItemStack banner = new ItemStack(bannerItem(base));
        if (layers == null || layers.isEmpty() || registries == null) {
            return banner;
        }
        HolderLookup.RegistryLookup<BannerPattern> patterns = registries.lookupOrThrow(Registries.BANNER_PATTERN);
        List<BannerPatternLayers.Layer> built = new ArrayList<>();
        for (BannerLayer layer : layers) {
            if (layer == null || layer.patternId() == null) {
                continue;
            }
            patterns.get(ResourceKey.create(Registries.BANNER_PATTERN, layer.patternId())).ifPresent(pattern ->
                    built.add(new BannerPatternLayers.Layer(pattern, layer.color() == null ? DyeColor.WHITE : layer.color())));
        }
        if (!built.isEmpty()) {
            banner.set(DataComponents.BANNER_PATTERNS, new BannerPatternLayers(built));
        }
        return banner;
    }

    /** The vanilla banner item of the colour, minecraft:<colour>_banner. */
    private static Item bannerItem(DyeColor color) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace(color.getName() + "_banner"));
        return item instanceof BannerItem ? item : Items.WHITE_BANNER;
    }

    /** A plain white banner, the banner of owners who have not designed one. */
    public static ItemStack createDefaultBanner() {
        return createBanner(null, DyeColor.WHITE, List.of());
    }

    /** The banner item's colour, else a base colour component, else white. */
    public static DyeColor getBaseColor(ItemStack stack) {
        if (stack != null && stack.getItem() instanceof BannerItem bannerItem) {
            return bannerItem.getColor();
        }
        DyeColor color = stack == null ? null : stack.get(DataComponents.BASE_COLOR);
        return color == null ? DyeColor.WHITE : color;
    }

    /** The stack's pattern layers in order; patterns without a registry id are skipped. */
    public static List<BannerLayer> getLayers(ItemStack stack) {
        List<BannerLayer> layers = new ArrayList<>();
        if (stack == null) {
            return layers;
        }
        BannerPatternLayers patterns = stack.getOrDefault(DataComponents.BANNER_PATTERNS, BannerPatternLayers.EMPTY);
        for (BannerPatternLayers.Layer layer : patterns.layers()) {
            Holder<BannerPattern> pattern = layer.pattern();
            pattern.unwrapKey().ifPresent(key -> layers.add(new BannerLayer(key.location(), layer.color())));
        }
        return layers;
    }
}
