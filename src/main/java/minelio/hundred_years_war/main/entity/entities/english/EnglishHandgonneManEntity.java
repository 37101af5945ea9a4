/*
 * Defines an English handgonne man on top of the generic handgonne man, reusing its attributes and
 * answering false to all three armor hooks. The equipment level selects both the scroll item and
 * the skin count, following the same level layout as the crossbowman. Its id feeds EnglishUnit's
 * equipment path.
 */
package minelio.hundred_years_war.main.entity.entities.english;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.HandgonneManEntity;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class EnglishHandgonneManEntity extends HandgonneManEntity implements EnglishUnit {

    public EnglishHandgonneManEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return HandgonneManEntity.createHandgonneManAttributes();
    }

    @Override
    public String getEnglishEquipmentId() {
        return "english_handgonne_man";
    }

    @Override
    public Item getScrollType() {
        // Levels 0, 1, 2 and 4 have scrolls; level 3 and any other value return null.
        return switch (getEquipmentLevel()) {
            case 0 -> HywItemRegistry.SCROLL_ENGLISH_HANDGONNE_MAN.get();
            case 1 -> HywItemRegistry.SCROLL_ENGLISH_HANDGONNE_MAN_1.get();
            case 2 -> HywItemRegistry.SCROLL_ENGLISH_HANDGONNE_MAN_2.get();
            case 4 -> HywItemRegistry.SCROLL_ENGLISH_HANDGONNE_MAN_LEATHER.get();
            default -> null;
        };
    }

    @Override
    public int getSkinCounts() {
        // Level 2 gives 3 skins, and all other levels give 2; for example, level 4 gives 2.
        return getEquipmentLevel() == 2 ? 3 : 2;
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
