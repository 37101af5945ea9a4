/*
 * Decides what the creative tab shows for content that is hidden until the player unlocks it. A
 * protected entry is replaced by a placeholder stack (the generic unknown item, or for unit scrolls
 * the unknown scroll of the scroll's equipment level) marked in its custom data with the real
 * item id and, for scrolls, the unit's race. The placeholder stays until the client reports the
 * item unlocked or spoiler protection is switched off. Both answers live in client-only classes,
 * so they are looked up reflectively, like SpoilerUnknownItem's tooltip helper; where they are
 * absent (a dedicated server) everything counts as revealed. The server tells each player of a
 * protected item the first time they carry it (sendUnlocks, every server tick).
 */
package minelio.hundred_years_war.main.spoiler;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import minelio.hundred_years_war.main.entity.utils.UnitDescriptionHelper;
import minelio.hundred_years_war.main.item.BaseScrollItem;
import minelio.hundred_years_war.main.item.SpoilerUnknownItem;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.HywLogger;

public final class SpoilerProtectionRegistry {
    /** Custom-data key holding the id of the item a placeholder stands for. */
    private static final String PLACEHOLDER_KEY = "HywSpoilerPlaceholder";
    /** Custom-data key set on scroll placeholders. */
    private static final String SCROLL_KEY = "HywSpoilerScroll";
    /** Custom-data key holding a scroll placeholder's race id. */
    private static final String RACE_KEY = "HywSpoilerRace";
    private static final String CLIENT_CONFIG = "minelio.hundred_years_war.client.config.ClientModConfig";
    private static final String CLIENT_UNLOCKS = "minelio.hundred_years_war.client.spoiler.ClientSpoilerUnlocks";
    /** The items the creative tab passes through createCreativeStack: the ones it may hide. */
    private static final Set<Item> PROTECTED = ConcurrentHashMap.newKeySet();
    /** "player uuid item id" of each unlock already sent. */
    private static final Set<String> SENT = ConcurrentHashMap.newKeySet();

    private SpoilerProtectionRegistry() {
    }

    /**
     * The stack the creative tab lists for the item: the item itself once revealed, otherwise a
     * placeholder. Scrolls of equipment level 1 or less use the first unknown scroll, level 4 and
     * above the fourth.
     */
    public static ItemStack createCreativeStack(Item item, Item unknownItem, Item scroll1, Item scroll2, Item scroll3, Item scroll4) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        PROTECTED.add(item);
        if (id == null || isRevealed(id)) {
            return new ItemStack(item);
        }
        CompoundTag marker = new CompoundTag();
        marker.putString(PLACEHOLDER_KEY, id.toString());
        Item placeholder = unknownItem;
        if (item instanceof BaseScrollItem<?> scroll) {
            int level = scroll.getEquipmentLevel();
            placeholder = level <= 1 ? scroll1 : level == 2 ? scroll2 : level == 3 ? scroll3 : scroll4;
            marker.putBoolean(SCROLL_KEY, true);
            String race = UnitDescriptionHelper.getRaceId(scroll.getEntityType());
            if (race != null && !race.isBlank()) {
                marker.putString(RACE_KEY, race);
            }
        }
        ItemStack stack = new ItemStack(placeholder);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(marker));
        return stack;
    }

    /**
     * Sends the player the unlock of each protected item they carry, the first time they have it. The mod's tab is
     * built once first if nothing built it yet, so the server knows the protected items without a client.
     */
    public static void sendUnlocks(ServerPlayer player) {
        if (PROTECTED.isEmpty()) {
            HywItemRegistry.HYW_TAB.get().buildContents(new CreativeModeTab.ItemDisplayParameters(player.level().enabledFeatures(), false, player.level().registryAccess()));
        }
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            Item item = player.getInventory().getItem(slot).getItem();
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
            if (PROTECTED.contains(item) && SENT.add(player.getUUID() + " " + id)) {
                ServerPacketHandler.sendSpoilerUnlock(player, id);
            }
        }
    }

    /** True for a spoiler placeholder item carrying the placeholder marker. */
    public static boolean isPlaceholderStack(ItemStack stack) {
        return stack != null && !stack.isEmpty() && stack.getItem() instanceof SpoilerUnknownItem
                && marker(stack).contains(PLACEHOLDER_KEY);
    }

    public static boolean isPlaceholderScroll(ItemStack stack) {
        return isPlaceholderStack(stack) && marker(stack).getBoolean(SCROLL_KEY);
    }

    /** Race id stored on a scroll placeholder, or null. */
    public static String getPlaceholderRace(ItemStack stack) {
        if (!isPlaceholderScroll(stack)) {
            return null;
        }
        CompoundTag marker = marker(stack);
        return marker.contains(RACE_KEY) ? marker.getString(RACE_KEY) : null;
    }

    private static CompoundTag marker(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? new CompoundTag() : data.getUnsafe();
    }

    /**
     * Protection off, or the client's unlock list naming the item, reveals it. Without the client
     * classes nothing is hidden.
     */
    private static boolean isRevealed(ResourceLocation id) {
        try {
            Class<?> config = Class.forName(CLIENT_CONFIG);
            Method enabled = config.getMethod("isSpoilerProtectionEnabled");
            if (!(Boolean) enabled.invoke(null)) {
                return true;
            }
        } catch (ReflectiveOperationException | LinkageError e) {
            return true;
        }
        try {
            Class<?> unlocks = Class.forName(CLIENT_UNLOCKS);
            Method isUnlocked = unlocks.getMethod("isUnlocked", ResourceLocation.class);
            return (Boolean) isUnlocked.invoke(null, id);
        } catch (ReflectiveOperationException | LinkageError e) {
            HywLogger.LOGGER.debug("SpoilerProtectionRegistry: no client unlock list, {} stays hidden", id);
            return false;
        }
    }
}
