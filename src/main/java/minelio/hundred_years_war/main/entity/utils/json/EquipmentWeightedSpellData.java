/*
 * One weighted spell choice for a spell pool. Boxed fields let absence show as null, and level
 * values are lifted to at least 1.
 */
package minelio.hundred_years_war.main.entity.utils.json;

public class EquipmentWeightedSpellData {
    private String id;
    private double weight = 1.0;
    private Boolean locked;
    private Integer index;
    private Integer level;
    private Integer min_level;
    private Integer max_level;

    public String getId() {
        return id;
    }

    public double getWeight() {
        return weight;
    }

    public boolean isLocked() {
        // An absent locked value counts as true, so only an explicit false unlocks. This differs
        // from EquipmentSpellData, where an absent value means false.
        return locked == null || locked;
    }

    public Integer getIndex() {
        return index;
    }

    public Integer getLevel() {
        return level == null ? null : Math.max(level, 1);
    }

    public Integer getMinLevel() {
        return min_level == null ? null : Math.max(min_level, 1);
    }

    public Integer getMaxLevel() {
        return max_level == null ? null : Math.max(max_level, 1);
    }
}
