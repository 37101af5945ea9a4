// Stand-in for io.redspace.ironsspellbooks.api.magic.MagicData (Iron's Spells 'n Spellbooks): an entity's casting state, here the spell it casts and its level.
package io.redspace.ironsspellbooks.api.magic;

import java.util.Map;
import java.util.WeakHashMap;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.SpellData;
import net.minecraft.world.entity.LivingEntity;

public class MagicData {
    private static final Map<LivingEntity, MagicData> DATA = new WeakHashMap<>();
    private SpellData castingSpell = SpellData.EMPTY;

    /** Kept per entity, for any living entity. */
    public static synchronized MagicData getPlayerMagicData(LivingEntity entity) {
        return DATA.computeIfAbsent(entity, e -> new MagicData());
    }

    /** The duration, source and slot only matter to the mod's own casting screens and are not kept here. */
    public void initiateCast(AbstractSpell spell, int level, int duration, CastSource castSource, String castingEquipmentSlot) {
        this.castingSpell = new SpellData(spell, level, false);
    }

    public boolean isCasting() {
        return castingSpell != SpellData.EMPTY;
    }

    public SpellData getCastingSpell() {
        return castingSpell;
    }

    public void resetCastingState() {
        castingSpell = SpellData.EMPTY;
    }
}
