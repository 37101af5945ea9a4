// Stand-in for net.minecraft.world.item.ItemStack: the host type the mod compiles and runs against.
package net.minecraft.world.item;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.core.HolderLookup;
import java.util.Optional;

public class ItemStack {
    // ---- placeholders appended by the entity helper (vanilla signatures, item + count only) until the ItemStack owner lands the real class ----
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    private final Item item;
    private int count;
    public ItemStack(Item item) { this(item, 1); }
    public ItemStack(Item item, int count) { this.item = item; this.count = count; }
    public boolean isEmpty() { return this == EMPTY || item == null || count <= 0; }
    public Item getItem() { return item; }
    public boolean is(Item other) { return item == other; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { this.count = count; }
    public void grow(int amount) { setCount(count + amount); }
    public void shrink(int amount) { grow(-amount); }
    public ItemStack copy() { return isEmpty() ? EMPTY : new ItemStack(item, count); }
    public ItemStack copyWithCount(int count) { return isEmpty() ? EMPTY : new ItemStack(item, count); }
    public ItemStack copyAndClear() { ItemStack copy = copy(); setCount(0); return copy; }
    public ItemStack split(int amount) { int n = Math.min(amount, getCount()); ItemStack out = copyWithCount(n); shrink(n); return out; }
    public int getMaxStackSize() { return 64; }
    public boolean isStackable() { return getMaxStackSize() > 1; }
    public boolean isDamaged() { return false; }
    public int getUseDuration(LivingEntity entity) { return 0; }
    public void releaseUsing(Level level, LivingEntity entity, int timeLeft) { }
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }
    public Tag save(HolderLookup.Provider provider, Tag prefix) { return prefix; }
    public Tag save(HolderLookup.Provider provider) { return new CompoundTag(); }
    public Tag saveOptional(HolderLookup.Provider provider) { return new CompoundTag(); }
    public static Optional<ItemStack> parse(HolderLookup.Provider provider, Tag tag) { return Optional.empty(); }
    public static ItemStack parseOptional(HolderLookup.Provider provider, CompoundTag tag) { return EMPTY; }
}
