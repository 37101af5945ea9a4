/*
 * Turns recruitment cost item ids into registry items and folds every item whose block is in the
 * logs tag into one any-log id. That normalised id is then used to match and count inventory
 * stacks and to build display stacks and names. Ids that cannot be parsed or are not registered
 * resolve to air and count as unsupported.
 */
package minelio.hundred_years_war.main.recruitment;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

public final class RecruitmentMaterialHelper {
    public static final String ANY_LOG_ID = "hundred_years_war:any_log";

    private static final List<Item> LOG_DISPLAY_ITEMS = List.of(
            Items.OAK_LOG, Items.SPRUCE_LOG, Items.BIRCH_LOG, Items.JUNGLE_LOG,
            Items.ACACIA_LOG, Items.DARK_OAK_LOG, Items.MANGROVE_LOG, Items.CHERRY_LOG,
            Items.CRIMSON_STEM, Items.WARPED_STEM
    );

    private RecruitmentMaterialHelper() {}

    /**
     * Blank input gives "". Any log item, such as minecraft:oak_log, gives ANY_LOG_ID. A known
     * item gives its full registry key, so "stone" becomes "minecraft:stone". An unresolvable id
     * is returned unchanged.
     */
    public static String normalizeCostId(String itemId) {
        if (itemId == null || itemId.isBlank()) return "";
        if (ANY_LOG_ID.equals(itemId)) return ANY_LOG_ID;

        Item item = resolveItem(itemId);
        if (item != Items.AIR && isLogItem(item)) {
            return ANY_LOG_ID;
        }
        return item == Items.AIR ? itemId : BuiltInRegistries.ITEM.getKey(item).toString();
    }

    public static boolean matchesCost(ItemStack stack, String itemId) {
        String normalized = normalizeCostId(itemId);
        if (stack.isEmpty() || normalized.isBlank()) return false;
        // Rejects stacks whose data components differ from a fresh stack of the same item, such as
        // renamed or enchanted items.
        if (!ItemStack.isSameItemSameComponents(stack, new ItemStack(stack.getItem()))) return false;

        if (ANY_LOG_ID.equals(normalized)) {
            return isLogItem(stack.getItem());
        }

        Item item = resolveItem(normalized);
        return item != Items.AIR && stack.is(item);
    }

    public static int countMatching(Iterable<ItemStack> stacks, String itemId) {
        int total = 0;
        for (ItemStack stack : stacks) {
            if (matchesCost(stack, itemId)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    public static ItemStack createDisplayStack(String itemId) {
        String normalized = normalizeCostId(itemId);
        if (ANY_LOG_ID.equals(normalized)) {
            // The display switches log every 800 ms and completes the ten-item cycle in 8 seconds.
            // For example, at 4000 ms the index is 5, which shows DARK_OAK_LOG.
            long index = (Util.getMillis() / 800L) % LOG_DISPLAY_ITEMS.size();
            return new ItemStack(LOG_DISPLAY_ITEMS.get((int) index));
        }

        Item item = resolveItem(normalized);
        return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    }

    public static Component getDisplayName(String itemId) {
        String normalized = normalizeCostId(itemId);
        if (ANY_LOG_ID.equals(normalized)) {
            return Component.translatable("recruitment.hundred_years_war.material.any_log");
        }

        Item item = resolveItem(normalized);
        // Unknown ids are shown as the raw input string, not the normalised one.
        return item == Items.AIR ? Component.literal(itemId) : item.getDescription();
    }

    public static boolean isSupportedRecruitmentMaterial(String itemId) {
        String normalized = normalizeCostId(itemId);
        return ANY_LOG_ID.equals(normalized)
                || (!normalized.isBlank() && resolveItem(normalized) != Items.AIR);
    }

    private static Item resolveItem(String itemId) {
        try {
            // ResourceLocation.parse throws on malformed ids, and the default item registry
            // returns air for unknown keys, so both cases end up as air.
            return BuiltInRegistries.ITEM.get(ResourceLocation.parse(itemId));
        } catch (IllegalArgumentException exception) {
            return Items.AIR;
        }
    }

    private static boolean isLogItem(Item item) {
        if (item instanceof BlockItem blockItem) {
            Block block = blockItem.getBlock();
            // Only block items are tested, against their block's default state, so log items that
            // are not block items never match.
            return block.defaultBlockState().is(BlockTags.LOGS);
        }
        return false;
    }
}
