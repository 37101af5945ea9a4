/*
 * Ship entity on the ENGLISH_TRANSPORT_SHIP layout whose combat profile and static attribute
 * builder share the ENGLISH_TRANSPORT_SHIP profile, with the scroll item chosen by national
 * variant.
 */
package minelio.hundred_years_war.main.entity.entities.navy;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.registry.HywItemRegistry;

public final class EnglishTransportShipEntity extends PresetShipEntity {

    public EnglishTransportShipEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level, GalleyLayout.ENGLISH_TRANSPORT_SHIP);
    }

    @Override
    protected NavyCombatProfile combatProfile() {
        return NavyCombatProfile.ENGLISH_TRANSPORT_SHIP;
    }

    /**
     * Uses the same profile constant as combatProfile, so registered attributes and runtime combat
     * values come from one source.
     */
    public static AttributeSupplier.Builder createGalleyAttributes() {
        return createShipAttributes(NavyCombatProfile.ENGLISH_TRANSPORT_SHIP);
    }

    @Override
    public Item getScrollType() {
        // Non-national ships fall back to TRANSPORT_SHIP_4, the item that matches the
        // transport_ship_4 default name key.
        return isNationalVariant() ? HywItemRegistry.ENGLISH_TRANSPORT_SHIP.get() : HywItemRegistry.TRANSPORT_SHIP_4.get();
    }

    @Override
    protected String defaultNameTranslationKey() {
        return "entity.hundred_years_war.transport_ship_4";
    }
}
