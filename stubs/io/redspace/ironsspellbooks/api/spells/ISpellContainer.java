// Stand-in for io.redspace.ironsspellbooks.api.spells.ISpellContainer (Iron's Spells 'n Spellbooks): the spells an item holds, kept in the item's spell container data component.
package io.redspace.ironsspellbooks.api.spells;

import java.util.List;

import io.redspace.ironsspellbooks.registries.ComponentRegistry;
import net.minecraft.world.item.ItemStack;

public interface ISpellContainer {
    static boolean isSpellContainer(ItemStack stack) {
        return stack != null && stack.has(ComponentRegistry.SPELL_CONTAINER);
    }

    /** Null when the item holds no spell container. */
    static ISpellContainer get(ItemStack stack) {
        return stack == null ? null : stack.get(ComponentRegistry.SPELL_CONTAINER);
    }

    static ISpellContainer create(int maxSpells, boolean spellWheel, boolean mustEquip) {
        return new SpellContainer(maxSpells, spellWheel, mustEquip);
    }

    /** The filled slots, by index. */
    List<SpellSlot> getActiveSpells();

    SpellData getSpellAtIndex(int index);

    int getMaxSpellCount();

    ISpellContainerMutable mutableCopy();
}
