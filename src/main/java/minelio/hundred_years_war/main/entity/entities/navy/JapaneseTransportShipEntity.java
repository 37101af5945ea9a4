/*
 * Binds one concrete ship entity to a fixed layout, a combat profile and a scroll item. The layout
 * goes to the base constructor once. combatProfile and createGalleyAttributes read the same
 * profile constant, so the entity's stats and its attribute builder agree.
 */
package minelio.hundred_years_war.main.entity.entities.navy;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.registry.HywItemRegistry;

public final class JapaneseTransportShipEntity extends PresetShipEntity {
    public JapaneseTransportShipEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level, GalleyLayout.JAPANESE_TRANSPORT_SHIP);
    }

    @Override
    protected NavyCombatProfile combatProfile() {
        return NavyCombatProfile.JAPANESE_TRANSPORT_SHIP;
    }

    public static AttributeSupplier.Builder createGalleyAttributes() {
        return createShipAttributes(NavyCombatProfile.JAPANESE_TRANSPORT_SHIP);
    }

    @Override
    public Item getScrollType() {
        // The national variant yields its own scroll item. Any other instance yields the generic
        // TRANSPORT_SHIP_3 scroll, whose name matches the default translation key below.
        return isNationalVariant() ? HywItemRegistry.JAPANESE_TRANSPORT_SHIP.get() : HywItemRegistry.TRANSPORT_SHIP_3.get();
    }

    @Override
    protected String defaultNameTranslationKey() {
        return "entity.hundred_years_war.transport_ship_3";
    }
}
