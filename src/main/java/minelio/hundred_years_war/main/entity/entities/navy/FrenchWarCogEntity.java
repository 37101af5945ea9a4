/*
 * Customizable ship on the FRENCH_WAR_COG layout that shares the war cog profile between combat
 * and attributes, stores its appearance under its own tag name, and picks its scroll by French
 * variant.
 */
package minelio.hundred_years_war.main.entity.entities.navy;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.registry.HywItemRegistry;

public final class FrenchWarCogEntity extends CustomizableShipEntity {

    public FrenchWarCogEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level, GalleyLayout.FRENCH_WAR_COG);
    }

    @Override
    protected String appearanceTagName() {
        return "CogAppearance";
    }

    @Override
    protected String defaultNameTranslationKey() {
        return "entity.hundred_years_war.cog";
    }

    @Override
    protected NavyCombatProfile combatProfile() {
        return NavyCombatProfile.FRENCH_WAR_COG;
    }

    /**
     * Uses the same profile constant as combatProfile so attributes and combat values stay in
     * step.
     */
    public static AttributeSupplier.Builder createGalleyAttributes() {
        return createShipAttributes(NavyCombatProfile.FRENCH_WAR_COG);
    }

    @Override
    public Item getScrollType() {
        // Non-French variants fall back to the generic COG scroll, matching the cog name key.
        return isFrenchVariant() ? HywItemRegistry.FRENCH_WAR_COG.get() : HywItemRegistry.COG.get();
    }
}
