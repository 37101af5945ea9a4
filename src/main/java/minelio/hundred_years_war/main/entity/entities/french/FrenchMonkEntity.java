/*
 * French monk built on the priest base, which supplies behaviour and attributes. It adds an
 * equipment id, a single scroll, and constant false armor hooks.
 */
package minelio.hundred_years_war.main.entity.entities.french;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.PriestEntity;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class FrenchMonkEntity extends PriestEntity implements FrenchUnit {
	public FrenchMonkEntity(EntityType<? extends PathfinderMob> type, Level level) {
		super(type, level);
	}

	public static AttributeSupplier.Builder createAttributes() {
		return PriestEntity.createPriestAttributes();
	}

	@Override
	public String getFrenchEquipmentId() {
		// The id is "priest", not "monk", so this unit resolves equipment under the
		// hyw/npc/priest/ folder.
		return "priest";
	}

	@Override
	public Item getScrollType() {
		// Never reads the equipment level, so every monk returns the same scroll.
		return HywItemRegistry.SCROLL_FRENCH_MONK.get();
	}

	@Override
	protected boolean showIntrinsicArmorByDefault() {
		return false;
	}

	@Override
	protected boolean allowArmorReplacement() {
		return false;
	}

	@Override
	protected boolean allowArmorVisibilityToggle() {
		return false;
	}
}
