/*
 * Customizable ship on the FRENCH_TRANSPORT_SHIP layout whose combat profile and static attribute
 * builder share the FRENCH_TRANSPORT_SHIP profile, with the scroll item chosen by French variant.
 */
package minelio.hundred_years_war.main.entity.entities.navy;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.registry.HywItemRegistry;

public final class FrenchTransportShipEntity extends CustomizableShipEntity {

    public FrenchTransportShipEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level, GalleyLayout.FRENCH_TRANSPORT_SHIP);
    }

    @Override
    protected NavyCombatProfile combatProfile() {
        return NavyCombatProfile.FRENCH_TRANSPORT_SHIP;
    }

    /**
     * Uses the same constant as combatProfile, so base attributes and combat values are read from
     * one profile.
     */
    public static AttributeSupplier.Builder createGalleyAttributes() {
        return createShipAttributes(NavyCombatProfile.FRENCH_TRANSPORT_SHIP);
    }

    @Override
    protected String defaultNameTranslationKey() {
        return "entity.hundred_years_war.transport_ship";
    }

    @Override
    public Item getScrollType() {
        // French variants give the FRENCH_TRANSPORT_SHIP scroll; any other variant falls back to
        // the plain TRANSPORT_SHIP scroll.
        return isFrenchVariant() ? HywItemRegistry.FRENCH_TRANSPORT_SHIP.get() : HywItemRegistry.TRANSPORT_SHIP.get();
    }
}
