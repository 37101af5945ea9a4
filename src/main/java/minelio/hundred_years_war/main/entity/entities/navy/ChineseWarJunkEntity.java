/*
 * Chinese war junk preset that fixes the layout, the CHINESE_WAR_JUNK combat and attribute
 * profile, the scroll item per national variant, and the generic war_junk name key.
 * CarrackBroadside.applies does not accept this profile.
 */
package minelio.hundred_years_war.main.entity.entities.navy;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.registry.HywItemRegistry;

/** Chinese war junk. */
public final class ChineseWarJunkEntity extends PresetShipEntity {
	public ChineseWarJunkEntity(final EntityType<? extends PathfinderMob> type, final Level level) {
		super(type, level, GalleyLayout.CHINESE_WAR_JUNK);
	}

	@Override
	protected NavyCombatProfile combatProfile() { return NavyCombatProfile.CHINESE_WAR_JUNK; }

	public static AttributeSupplier.Builder createGalleyAttributes() {
		return createShipAttributes(NavyCombatProfile.CHINESE_WAR_JUNK);
	}

	@Override
	public Item getScrollType() {
		// isNationalVariant picks the Chinese war junk scroll; otherwise the generic WAR_JUNK item
		// is used.
		return this.isNationalVariant() ? HywItemRegistry.CHINESE_WAR_JUNK.get() : HywItemRegistry.WAR_JUNK.get();
	}

	@Override
	protected String defaultNameTranslationKey() { return "entity.hundred_years_war.war_junk"; }
}
