// Stand-in for io.redspace.ironsspellbooks.api.spells.SpellSlot (Iron's Spells 'n Spellbooks): one spell, with its level, at an index of a spell container.
package io.redspace.ironsspellbooks.api.spells;

public record SpellSlot(SpellData spellData, int index) {
    public AbstractSpell getSpell() {
        return spellData.getSpell();
    }

    public int getLevel() {
        return spellData.getLevel();
    }
}
