/*
 * Defines a Wynguard ranger as an English longbowman that inherits its equipment id, longbow,
 * attributes and armor hooks. It overrides only the scroll lookup: level 2 gives the ranger's own
 * scroll, and every other level gives null.
 */
package minelio.hundred_years_war.main.entity.entities.english;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class EnglishWynguardRangerEntity extends EnglishLongbowmanEntity {

    public EnglishWynguardRangerEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override
    public Item getScrollType() {
        return getEquipmentLevel() == 2 ? HywItemRegistry.SCROLL_ENGLISH_WYNGUARD_RANGER_2.get() : null;
    }
}
