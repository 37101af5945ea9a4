// Stand-in for io.redspace.ironsspellbooks.api.registry.SpellRegistry (Iron's Spells 'n Spellbooks): the spells by id (the ones the mod's code and its editor defaults name); an id it does not know gives the none spell.
package io.redspace.ironsspellbooks.api.registry;

import java.util.HashMap;
import java.util.Map;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.NoneSpell;
import net.minecraft.resources.ResourceLocation;

public final class SpellRegistry {
    private static final NoneSpell NONE = new NoneSpell();
    private static final Map<ResourceLocation, AbstractSpell> SPELLS = new HashMap<>();

    static {
        // name, cast type, cast time in ticks, cooldown in ticks, damage at level 1 (and one more per level)
        register(new AbstractSpell("firebolt", CastType.INSTANT, 0, 30, 4.0F));
        register(new AbstractSpell("magic_missile", CastType.INSTANT, 0, 20, 2.0F));
    }

    private SpellRegistry() {
    }

    private static void register(AbstractSpell spell) {
        SPELLS.put(ResourceLocation.parse(spell.getSpellId()), spell);
    }

    /** The id is parsed as a ResourceLocation, so a bare name falls into the minecraft namespace. */
    public static AbstractSpell getSpell(String spellId) {
        ResourceLocation id = ResourceLocation.tryParse(spellId);
        return id == null ? NONE : getSpell(id);
    }

    public static AbstractSpell getSpell(ResourceLocation spellId) {
        return SPELLS.getOrDefault(spellId, NONE);
    }

    public static NoneSpell none() {
        return NONE;
    }
}
