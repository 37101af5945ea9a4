/*
 * Customizable ship on the FRENCH_GALLEASS layout that ties its layout, combat profile and static
 * attribute builder to the galleass constants and picks its scroll item by French variant.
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
 * Like the French carrack, it adds ShipAttacker, PositionAttackable and SiegeMode on top of the
 * customizable base.
 */
public final class FrenchGalleassEntity extends CustomizableShipEntity
        implements ShipAttacker, PositionAttackable, SiegeMode {

    public FrenchGalleassEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level, GalleyLayout.FRENCH_GALLEASS);
    }

    @Override
    protected NavyCombatProfile combatProfile() {
        return NavyCombatProfile.FRENCH_GALLEASS;
    }

    /**
     * Must name the same profile constant as combatProfile so the registered attributes and the
     * runtime profile stay matched.
     */
    public static AttributeSupplier.Builder createGalleyAttributes() {
        return createShipAttributes(NavyCombatProfile.FRENCH_GALLEASS);
    }

    @Override
    protected String defaultNameTranslationKey() {
        return "entity.hundred_years_war.galleass";
    }

    @Override
    public Item getScrollType() {
        // French variants get the FRENCH_GALLEASS scroll; every other variant gets the generic
        // GALLEASS scroll.
        return isFrenchVariant() ? HywItemRegistry.FRENCH_GALLEASS.get() : HywItemRegistry.GALLEASS.get();
    }
}
