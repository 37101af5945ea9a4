/*
 * Spell container settings read from JSON. Every field is boxed, so a key absent from the JSON
 * stays null and callers can tell unset apart from false or 0. No defaults or clamping are applied
 * here; unlike EquipmentSpellData, each getter returns exactly what Gson stored, and callers must
 * handle null for every value.
 */
package minelio.hundred_years_war.main.entity.utils.json;

import java.util.List;

public class EquipmentSpellContainerData {
    private Integer max_spell_count;
    private Boolean spell_wheel;
    private Boolean must_equip;
    private Boolean improved;
    private Integer spell_count_min;
    private Integer spell_count_max;
    private List<EquipmentSpellData> spells;
    private List<EquipmentWeightedSpellData> spell_pool;

    public Integer getMaxSpellCount() {
        return max_spell_count;
    }

    public Boolean getSpellWheel() {
        return spell_wheel;
    }

    public Boolean getMustEquip() {
        return must_equip;
    }

    public Boolean getImproved() {
        return improved;
    }

    public Integer getSpellCountMin() {
        return spell_count_min;
    }

    public Integer getSpellCountMax() {
        return spell_count_max;
    }

    public List<EquipmentSpellData> getSpells() {
        return spells;
    }

    public List<EquipmentWeightedSpellData> getSpellPool() {
        return spell_pool;
    }
}
