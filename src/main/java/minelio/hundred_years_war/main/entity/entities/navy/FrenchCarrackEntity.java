/*
 * Customizable ship on the FRENCH_CARRACK layout that ties its layout, combat profile and static
 * attribute builder to the carrack constants and picks its scroll item by French variant.
 */
package minelio.hundred_years_war.main.entity.entities.navy;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.siege.PositionAttackable;
import minelio.hundred_years_war.main.entity.entities.siege.SiegeMode;
import minelio.hundred_years_war.main.entity.entities.tags.ShipAttacker;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

/**
 * Besides the customizable base, it implements ShipAttacker, PositionAttackable and SiegeMode,
 * which the French galley, transport ship and war cog here do not.
 */
public final class FrenchCarrackEntity extends CustomizableShipEntity
        implements ShipAttacker, PositionAttackable, SiegeMode {

    public FrenchCarrackEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level, GalleyLayout.FRENCH_CARRACK);
    }

    @Override
    protected NavyCombatProfile combatProfile() {
        return NavyCombatProfile.FRENCH_CARRACK;
    }

    /**
     * Must name the same profile constant as combatProfile so the registered attributes and the
     * runtime profile describe one ship.
     */
    public static AttributeSupplier.Builder createGalleyAttributes() {
        return createShipAttributes(NavyCombatProfile.FRENCH_CARRACK);
    }

    @Override
    protected String defaultNameTranslationKey() {
        return "entity.hundred_years_war.carrack";
    }

    @Override
    public Item getScrollType() {
        // The check here is isFrenchVariant rather than the isNationalVariant used by preset
        // ships; anything else gets the generic CARRACK scroll.
        return isFrenchVariant() ? HywItemRegistry.FRENCH_CARRACK.get() : HywItemRegistry.CARRACK.get();
    }
}
