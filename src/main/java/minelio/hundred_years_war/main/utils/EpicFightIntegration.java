/*
 * The mod's side of the optional Epic Fight mod. Whether the mod is present is asked once through
 * ModList; isActivated adds the enableEpicFightCompat switch of the main config. Without the mod
 * nothing is activated, no entity type gets Epic Fight's humanoid attributes and no unit counts
 * as attacking. With it, the mod's own living entity types (not the MISC ones such as gates and
 * siege props) get those attributes, and a unit driven by Epic Fight counts as attacking for its
 * charge sound while it is swinging, the one sign of an attack visible without Epic Fight's API.
 */
package minelio.hundred_years_war.main.utils;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.fml.ModList;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

public final class EpicFightIntegration {
    private static final boolean LOADED = ModList.get().isLoaded("epicfight");

    private EpicFightIntegration() {
    }

    public static boolean isActivated() {
        return LOADED && ServerModConfig.INSTANCE.isEnableEpicFightCompat();
    }

    public static boolean isSupportedEntityType(EntityType<?> type) {
        return LOADED && type != null && type.getCategory() != MobCategory.MISC
                && "hundred_years_war".equals(BuiltInRegistries.ENTITY_TYPE.getKey(type).getNamespace());
    }

    public static boolean isAttackingForGenericCharge(BaseCombatEntity entity) {
        return isActivated() && entity != null && entity.swinging;
    }
}
