// Stand-in for io.redspace.ironsspellbooks.api.spells.SpellSlot (Iron's Spells 'n Spellbooks): one spell, with its level, in a spell container.
package io.redspace.ironsspellbooks.api.spells;

public abstract class SpellSlot {
    public abstract AbstractSpell getSpell();

    public abstract int getLevel();
}
