// Stand-in for io.redspace.ironsspellbooks.api.spells.CastSource (Iron's Spells 'n Spellbooks): what a cast comes from.
package io.redspace.ironsspellbooks.api.spells;

public enum CastSource {
    MOB
}
