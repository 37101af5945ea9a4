/*
 * Binds one concrete ship entity to a fixed layout, a combat profile and a scroll item. The layout
 * is handed to the base constructor. combatProfile and createGalleyAttributes share one constant,
 * so the live stats match the attribute builder.
 */
package minelio.hundred_years_war.main.entity.entities.navy;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.registry.HywItemRegistry;

public final class JapaneseWarJunkEntity extends PresetShipEntity {
    public JapaneseWarJunkEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level, GalleyLayout.JAPANESE_WAR_JUNK);
    }

    @Override
    protected NavyCombatProfile combatProfile() {
        return NavyCombatProfile.JAPANESE_WAR_JUNK;
    }

    public static AttributeSupplier.Builder createGalleyAttributes() {
        return createShipAttributes(NavyCombatProfile.JAPANESE_WAR_JUNK);
    }

    @Override
    public Item getScrollType() {
        // The national variant returns its own scroll item. Otherwise the generic WAR_JUNK_2
        // scroll is used, consistent with the war_junk_2 name key.
        return isNationalVariant() ? HywItemRegistry.JAPANESE_WAR_JUNK.get() : HywItemRegistry.WAR_JUNK_2.get();
    }

    @Override
    protected String defaultNameTranslationKey() {
        return "entity.hundred_years_war.war_junk_2";
    }
}
