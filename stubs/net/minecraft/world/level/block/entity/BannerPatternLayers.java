// Stand-in for net.minecraft.world.level.block.entity.BannerPatternLayers: the ordered pattern layers on a banner or shield.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;

public record BannerPatternLayers(List<Layer> layers) {
    public static final BannerPatternLayers EMPTY = new BannerPatternLayers(List.of());

    public BannerPatternLayers removeLast() { return new BannerPatternLayers(List.copyOf(layers.subList(0, Math.max(0, layers.size() - 1)))); }

    /** NBT form: a list of {pattern: asset id, color: dye name}. */
    public static Tag save(BannerPatternLayers value) {
        ListTag list = new ListTag();
        for (Layer layer : value.layers) {
            CompoundTag t = new CompoundTag();
            t.putString("pattern", layer.pattern().value().assetId().toString());
            t.putString("color", layer.color().getSerializedName());
            list.add(t);
        }
        return list;
    }

    /**
     * Unlike Minecraft, which looks patterns up in a registry, this builds a direct holder from
     * the id with a derived translation key, so an id with no registered pattern still gives a
     * layer.
     */
    public static BannerPatternLayers load(Tag tag) {
        List<Layer> layers = new ArrayList<>();
        if (tag instanceof ListTag list) {
            for (int i = 0; i < list.size(); i++) {
                CompoundTag t = list.getCompound(i);
                ResourceLocation id = ResourceLocation.tryParse(t.getString("pattern"));
                if (id == null) continue;
                BannerPattern pattern = new BannerPattern(id, "block." + id.getNamespace() + ".banner." + id.getPath());
                layers.add(new Layer(Holder.direct(pattern), DyeColor.byName(t.getString("color"), DyeColor.WHITE)));
            }
        }
        return new BannerPatternLayers(List.copyOf(layers));
    }

    public record Layer(Holder<BannerPattern> pattern, DyeColor color) {}

    public static class Builder {
        private final List<Layer> layers = new ArrayList<>();

        public Builder add(Holder<BannerPattern> pattern, DyeColor color) { layers.add(new Layer(pattern, color)); return this; }

        public Builder add(Layer layer) { layers.add(layer); return this; }

        public Builder addAll(BannerPatternLayers other) { layers.addAll(other.layers); return this; }

        public BannerPatternLayers build() { return new BannerPatternLayers(List.copyOf(layers)); }
    }
}
