/*
 * Gives item stacks the single NBT tag they had before data components, backed by the
 * minecraft:custom_data component. getOrCreateTag and getTag hand out the component's own tag, so
 * changes made to it stay on the stack, as the legacy tag did. A copied stack shares its
 * component with the original, so before a tag is handed out the stack is given a component of
 * its own (tracked per stack instance), and a change never leaks into another stack. setTag
 * stores a copy, and an empty tag removes the component so that stacks without extra data still
 * compare equal. An empty stack never gets a component: it is shared, so its getOrCreateTag
 * returns a detached tag.
 */
package minelio.hundred_years_war.main.utils;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class ItemStackNbtCompat {
    private ItemStackNbtCompat() {
    }

    public static boolean hasTag(ItemStack stack) {
        return stack != null && !stack.isEmpty() && stack.has(DataComponents.CUSTOM_DATA);
    }

    /** The component each stack instance owns; weak keys, compared by identity. */
    private static final Map<ItemStack, CustomData> OWNED = Collections.synchronizedMap(new WeakHashMap<>());

    /** The live tag, or null when the stack has none. */
    @SuppressWarnings("deprecation")
    public static CompoundTag getTag(ItemStack stack) {
        if (!hasTag(stack)) {
            return null;
        }
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        synchronized (OWNED) {
            if (OWNED.get(stack) != data) {
                data = CustomData.of(data.getUnsafe());
                stack.set(DataComponents.CUSTOM_DATA, data);
                OWNED.put(stack, data);
            }
        }
        return data.getUnsafe();
    }

    public static CompoundTag getOrCreateTag(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return new CompoundTag();
        }
        if (!stack.has(DataComponents.CUSTOM_DATA)) {
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(new CompoundTag()));
        }
        return getTag(stack);
    }

    public static void setTag(ItemStack stack, CompoundTag tag) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        if (tag == null || tag.isEmpty()) {
            stack.remove(DataComponents.CUSTOM_DATA);
        } else {
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
    }

    /** A copy of the block entity data a block item carries, or null. */
    public static CompoundTag getBlockEntityTag(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        CustomData data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        return data == null ? null : data.copyTag();
    }
}
