/*
 * Top-level Gson target of an equipment file; the levels map is null when the JSON has no levels
 * key.
 */
package minelio.hundred_years_war.main.entity.utils.json;

import java.util.Map;

/**
 * 单位等级对应的装备表。
 */
public class EquipmentData {

    private Map<String, EquipmentLevelData> levels;

    /**
     * 获取各等级对应的装备表
     */
    public Map<String, EquipmentLevelData> getLevels() {
        return levels;
    }


}
