/*
 * Chinese junk preset that fixes the layout, the CHINESE_JUNK combat and attribute profile, the
 * scroll item per national variant, and the generic junk name key. CarrackBroadside.applies does
 * not accept this profile.
 */
package minelio.hundred_years_war.main.entity.entities.navy;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.registry.HywItemRegistry;

/** Chinese junk. */
public final class ChineseJunkEntity extends PresetShipEntity {
	public ChineseJunkEntity(final EntityType<? extends PathfinderMob> type, final Level level) {
		super(type, level, GalleyLayout.CHINESE_JUNK);
	}

	@Override
	protected NavyCombatProfile combatProfile() { return NavyCombatProfile.CHINESE_JUNK; }

	public static AttributeSupplier.Builder createGalleyAttributes() {
		return createShipAttributes(NavyCombatProfile.CHINESE_JUNK);
	}

	@Override
	public Item getScrollType() {
		// isNationalVariant chooses between the Chinese junk scroll and the generic junk scroll.
		return this.isNationalVariant() ? HywItemRegistry.CHINESE_JUNK.get() : HywItemRegistry.JUNK.get();
	}

	@Override
	protected String defaultNameTranslationKey() { return "entity.hundred_years_war.junk"; }
}
