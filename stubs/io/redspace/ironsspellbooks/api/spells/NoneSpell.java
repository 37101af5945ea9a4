// Stand-in for io.redspace.ironsspellbooks.api.spells.NoneSpell (Iron's Spells 'n Spellbooks): the spell of an unknown id; it has no cast and no animation.
package io.redspace.ironsspellbooks.api.spells;

public class NoneSpell extends AbstractSpell {
    public NoneSpell() {
        super("none", CastType.NONE, 0, 0, 0.0F);
    }
}
