/*
 * Fixed spell entry read from JSON. The getters keep levels at 1 or above while preserving null
 * for unset bounds.
 */
package minelio.hundred_years_war.main.entity.utils.json;

public class EquipmentSpellData {
    private String id;
    /**
     * Defaults to 1 when absent, and getLevel also lifts 0 or negative values to 1.
     */
    private int level = 1;
    private boolean use_tier_level;
    private boolean locked;
    private Integer index;
    private Integer min_level;
    private Integer max_level;

    public String getId() {
        return id;
    }

    public int getLevel() {
        return Math.max(level, 1);
    }

    public boolean usesTierLevel() {
        return use_tier_level;
    }

    public boolean isLocked() {
        return locked;
    }

    public Integer getIndex() {
        return index;
    }

    public Integer getMinLevel() {
        // A min_level of 0 becomes 1, while null stays null so an unset bound remains visible.
        return min_level == null ? null : Math.max(min_level, 1);
    }

    public Integer getMaxLevel() {
        return max_level == null ? null : Math.max(max_level, 1);
    }
}
