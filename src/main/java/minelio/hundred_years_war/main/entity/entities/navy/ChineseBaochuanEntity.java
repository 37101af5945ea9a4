/*
 * Binds the Baochuan to its layout and to the CHINESE_BAOCHUAN combat profile, one of the three
 * that CarrackBroadside.applies accepts. It picks its scroll item from the national-variant flag
 * and uses the generic baochuan name key. combatProfile and createGalleyAttributes must name the
 * same profile constant.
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

/** Chinese Baochuan warship. */
public final class ChineseBaochuanEntity extends PresetShipEntity implements ShipAttacker, PositionAttackable, SiegeMode {
	public ChineseBaochuanEntity(final EntityType<? extends PathfinderMob> type, final Level level) {
		super(type, level, GalleyLayout.CHINESE_BAOCHUAN);
	}

	@Override
	protected NavyCombatProfile combatProfile() { return NavyCombatProfile.CHINESE_BAOCHUAN; }

	public static AttributeSupplier.Builder createGalleyAttributes() {
		return createShipAttributes(NavyCombatProfile.CHINESE_BAOCHUAN);
	}

	@Override
	public Item getScrollType() {
		// A national-variant ship converts to the Chinese-specific scroll item; any other ship
		// converts to the generic Baochuan item.
		return this.isNationalVariant() ? HywItemRegistry.CHINESE_BAOCHUAN.get() : HywItemRegistry.BAOCHUAN.get();
	}

	@Override
	protected String defaultNameTranslationKey() { return "entity.hundred_years_war.baochuan"; }
}
