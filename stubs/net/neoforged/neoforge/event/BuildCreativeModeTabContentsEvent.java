// Stand-in for net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent: fired per creative tab so mods can add or place entries in it.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class BuildCreativeModeTabContentsEvent extends Event implements IModBusEvent {
    /** One entry of the tab with where it shows. */
    public record Entry(ItemStack stack, CreativeModeTab.TabVisibility visibility) {
    }

    private final CreativeModeTab tab;
    private final ResourceKey<CreativeModeTab> tabKey;
    private final List<Entry> entries;

    public BuildCreativeModeTabContentsEvent(CreativeModeTab tab, ResourceKey<CreativeModeTab> tabKey, List<Entry> entries) {
        this.tab = tab;
        this.tabKey = tabKey;
        this.entries = entries;
    }

    public ResourceKey<CreativeModeTab> getTabKey() { return tabKey; }
    public List<Entry> getEntries() { return entries; }

    public void accept(ItemStack stack, CreativeModeTab.TabVisibility visibility) { entries.add(new Entry(stack, visibility)); }

    public void accept(ItemStack stack) { accept(stack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS); }

    /** Puts the new entry right after the first entry like existing (same item and components), or at the end if there is none. */
    public void insertAfter(ItemStack existing, ItemStack newEntry, CreativeModeTab.TabVisibility visibility) {
        int index = indexOf(existing);
        entries.add(index < 0 ? entries.size() : index + 1, new Entry(newEntry, visibility));
    }

    private int indexOf(ItemStack stack) {
        for (int i = 0; i < entries.size(); i++) {
            if (ItemStack.isSameItemSameComponents(entries.get(i).stack(), stack)) return i;
        }
        return -1;
    }

}
