/*
 * Gives every English unit one path scheme: each class supplies an id, and the default method
 * joins it with the equipment file name that ServerModConfig reports on each call.
 */
package minelio.hundred_years_war.main.entity.entities.english;

import minelio.hundred_years_war.main.config.ServerModConfig;

public interface EnglishUnit {

    String getEnglishEquipmentId();

    default String getEnglishEquipmentPath() {
        return "hundred_years_war:hyw/npc/" + getEnglishEquipmentId() + "/" + ServerModConfig.getCurrentEquipmentFileName();
    }
}
