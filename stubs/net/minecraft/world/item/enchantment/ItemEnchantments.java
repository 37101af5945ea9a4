// Stand-in for net.minecraft.world.item.enchantment.ItemEnchantments: enchantments and their levels on a stack.
package net.minecraft.world.item.enchantment;

import java.util.Set;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import net.minecraft.core.Holder;

public class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new Object2IntOpenHashMap<>(), true);
    final Object2IntOpenHashMap<Holder<Enchantment>> enchantments;
    final boolean showInTooltip;

    /**
     * No level check here; the game's constructor throws for a level below 0 or above 255.
     */
    ItemEnchantments(Object2IntOpenHashMap<Holder<Enchantment>> enchantments, boolean showInTooltip) {
        this.enchantments = enchantments; this.showInTooltip = showInTooltip;
    }

    public int getLevel(Holder<Enchantment> enchantment) { return enchantments.getInt(enchantment); }

    public Set<Holder<Enchantment>> keySet() { return java.util.Collections.unmodifiableSet(enchantments.keySet()); }

    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() { return java.util.Collections.unmodifiableSet(enchantments.object2IntEntrySet()); }

    public int size() { return enchantments.size(); }

    public boolean isEmpty() { return enchantments.isEmpty(); }

    public ItemEnchantments withTooltip(boolean show) { return new ItemEnchantments(enchantments, show); }

    /** NBT form: {levels: {id: level}}. */
    public static net.minecraft.nbt.Tag save(ItemEnchantments value) {
        net.minecraft.nbt.CompoundTag levels = new net.minecraft.nbt.CompoundTag();
        // The tooltip flag isn't written, so a hidden-tooltip set loads back shown; the game
        // writes show_in_tooltip when it is false.
        value.enchantments.forEach((holder, level) -> holder.unwrapKey().ifPresent(key -> levels.putInt(key.location().toString(), level)));
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.put("levels", levels);
        return tag;
    }

    /** Reads the NBT form back; an id the enchantment registry does not hold is dropped. */
    public static ItemEnchantments load(net.minecraft.nbt.Tag tag) {
        Object2IntOpenHashMap<Holder<Enchantment>> enchantments = new Object2IntOpenHashMap<>();
        net.minecraft.nbt.CompoundTag levels = tag instanceof net.minecraft.nbt.CompoundTag c ? c.getCompound("levels") : new net.minecraft.nbt.CompoundTag();
        for (String id : levels.getAllKeys()) {
            net.minecraft.resources.ResourceLocation location = net.minecraft.resources.ResourceLocation.tryParse(id);
            // Any stored int is kept, even 0 or 300; the game's reader accepts levels 1 to 255
            // only.
            if (location != null) net.minecraft.core.registries.BuiltInRegistries.ENCHANTMENT.getHolder(location).ifPresent(holder -> enchantments.put(holder, levels.getInt(id)));
        }
        return new ItemEnchantments(enchantments, true);
    }

    @Override public boolean equals(Object o) { return o == this || o instanceof ItemEnchantments e && enchantments.equals(e.enchantments) && showInTooltip == e.showInTooltip; }

    @Override public int hashCode() { return enchantments.hashCode() * 31 + (showInTooltip ? 1 : 0); }

    public static class Mutable {
        private final Object2IntOpenHashMap<Holder<Enchantment>> enchantments;
        private final boolean showInTooltip;

        public Mutable(ItemEnchantments base) { this.enchantments = new Object2IntOpenHashMap<>(base.enchantments); this.showInTooltip = base.showInTooltip; }

        public void set(Holder<Enchantment> enchantment, int level) {
            if (level <= 0) enchantments.removeInt(enchantment); else enchantments.put(enchantment, Math.min(level, 255));
        }

        public void upgrade(Holder<Enchantment> enchantment, int level) {
            if (level > 0) enchantments.merge(enchantment, Math.min(level, 255), Integer::max);
        }

        public int getLevel(Holder<Enchantment> enchantment) { return enchantments.getInt(enchantment); }

        public Set<Holder<Enchantment>> keySet() { return enchantments.keySet(); }

        public ItemEnchantments toImmutable() { return new ItemEnchantments(new Object2IntOpenHashMap<>(enchantments), showInTooltip); }
    }
}
