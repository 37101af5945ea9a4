// Stand-in for io.redspace.ironsspellbooks.api.spells.ISpellContainer (Iron's Spells 'n Spellbooks): the spells an item holds; no item carries the mod's spell component here.
package io.redspace.ironsspellbooks.api.spells;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public interface ISpellContainer {
    static ISpellContainer get(ItemStack stack) {
        return null;
    }

    List<SpellSlot> getActiveSpells();
}
