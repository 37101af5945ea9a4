/*
 * Builds each French unit's equipment path from its id and the configured file name, for example
 * "hundred_years_war:hyw/npc/archer/" plus that file name.
 */
package minelio.hundred_years_war.main.entity.entities.french;

import minelio.hundred_years_war.main.config.ServerModConfig;

public interface FrenchUnit {
    String getFrenchEquipmentId();

    default String getFrenchEquipmentPath() {
        return "hundred_years_war:hyw/npc/" + getFrenchEquipmentId() + "/" + ServerModConfig.getCurrentEquipmentFileName();
    }
}
