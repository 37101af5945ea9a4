// Stand-in for io.redspace.ironsspellbooks.api.spells.ISpellContainerMutable (Iron's Spells 'n Spellbooks): a spell container being filled.
package io.redspace.ironsspellbooks.api.spells;

public interface ISpellContainerMutable extends ISpellContainer {
    /** False when the index is outside the container or the spell is the none spell. */
    boolean addSpellAtIndex(AbstractSpell spell, int level, int index, boolean locked);

    ISpellContainer toImmutable();
}
