/*
 * Binds the English carrack to its layout and to the ENGLISH_CARRACK combat profile, which
 * CarrackBroadside.applies accepts. It picks its scroll item from the national-variant flag and
 * uses the generic carrack_2 name key. combatProfile and createGalleyAttributes must name the same
 * profile constant.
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

/** English carrack. */
public final class EnglishCarrackEntity extends PresetShipEntity implements ShipAttacker, PositionAttackable, SiegeMode {
	public EnglishCarrackEntity(final EntityType<? extends PathfinderMob> type, final Level level) {
		super(type, level, GalleyLayout.ENGLISH_CARRACK);
	}

	@Override
	protected NavyCombatProfile combatProfile() { return NavyCombatProfile.ENGLISH_CARRACK; }

	public static AttributeSupplier.Builder createGalleyAttributes() {
		return createShipAttributes(NavyCombatProfile.ENGLISH_CARRACK);
	}

	@Override
	public Item getScrollType() {
		// A national-variant ship converts to the English carrack scroll; any other ship converts
		// to CARRACK_2, the same name the translation key uses.
		return this.isNationalVariant() ? HywItemRegistry.ENGLISH_CARRACK.get() : HywItemRegistry.CARRACK_2.get();
	}

	@Override
	protected String defaultNameTranslationKey() { return "entity.hundred_years_war.carrack_2"; }
}
