/*
 * Chinese transport preset that fixes the layout, the CHINESE_TRANSPORT_SHIP combat and attribute
 * profile, and the scroll item per national variant. Its name key is the generic transport_ship_2
 * one.
 */
package minelio.hundred_years_war.main.entity.entities.navy;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.registry.HywItemRegistry;

/** Chinese transport ship. */
public final class ChineseTransportShipEntity extends PresetShipEntity {
	public ChineseTransportShipEntity(final EntityType<? extends PathfinderMob> type, final Level level) {
		super(type, level, GalleyLayout.CHINESE_TRANSPORT_SHIP);
	}

	@Override
	protected NavyCombatProfile combatProfile() { return NavyCombatProfile.CHINESE_TRANSPORT_SHIP; }

	public static AttributeSupplier.Builder createGalleyAttributes() {
		return createShipAttributes(NavyCombatProfile.CHINESE_TRANSPORT_SHIP);
	}

	@Override
	public Item getScrollType() {
		// The non-national scroll is TRANSPORT_SHIP_2, the same name the translation key below
		// uses.
		return this.isNationalVariant() ? HywItemRegistry.CHINESE_TRANSPORT_SHIP.get() : HywItemRegistry.TRANSPORT_SHIP_2.get();
	}

	@Override
	protected String defaultNameTranslationKey() { return "entity.hundred_years_war.transport_ship_2"; }
}
