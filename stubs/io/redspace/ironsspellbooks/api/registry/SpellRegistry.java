// Stand-in for io.redspace.ironsspellbooks.api.registry.SpellRegistry (Iron's Spells 'n Spellbooks): the spell registry; no spell is registered here, since the mod is absent.
package io.redspace.ironsspellbooks.api.registry;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

public final class SpellRegistry {
    private SpellRegistry() {
    }

    public static AbstractSpell getSpell(String spellId) {
        throw new IllegalStateException("Iron's Spells 'n Spellbooks is not loaded, so there is no spell " + spellId);
    }
}
