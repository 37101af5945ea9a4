/*
 * Per-level equipment table that Gson fills directly from JSON. Field names match the snake_case
 * keys, so renaming a field changes the JSON format it reads. Each list holds the candidate
 * options for one slot. Every getter returns the raw reference, which is null when the key was
 * absent.
 */
package minelio.hundred_years_war.main.entity.utils.json;

import java.util.List;
import java.util.Map;

/**
 * 某个阶级等级对应的装备表。
 */
public class EquipmentLevelData {

    private List<EquipmentOption> main_hand;

    private List<EquipmentOption> off_hand;

    private List<EquipmentOption> head;

    private List<EquipmentOption> chest;

    private List<EquipmentOption> legs;

    private List<EquipmentOption> feet;

    private List<EquipmentOption> horse_armor;

    private List<EquipmentOption> lance_weapon;

    private List<EquipmentOption> main_weapon;

    private List<EquipmentOption> ranged_weapon;

    private List<EquipmentOption> melee_weapon;

    private List<EquipmentOption> off_hand_weapon;

    /**
     * Any further slot lists, keyed by slot name exactly as written in the JSON.
     */
    private Map<String, List<EquipmentOption>> extra_slots;

    public List<EquipmentOption> getMainHand() {
        return main_hand;
    }

    public List<EquipmentOption> getOffHand() {
        return off_hand;
    }

    public List<EquipmentOption> getHead() {
        return head;
    }

    public List<EquipmentOption> getChest() {
        return chest;
    }

    public List<EquipmentOption> getLegs() {
        return legs;
    }

    public List<EquipmentOption> getFeet() {
        return feet;
    }

    public List<EquipmentOption> getHorseArmor() {
        return horse_armor;
    }

    public List<EquipmentOption> getLanceWeapon() {
        return lance_weapon;
    }

    public List<EquipmentOption> getMainWeapon() {
        return main_weapon;
    }

    public List<EquipmentOption> getRangedWeapon() {
        return ranged_weapon;
    }

    public List<EquipmentOption> getMeleeWeapon() {
        return melee_weapon;
    }

    public List<EquipmentOption> getOffHandWeapon() {
        return off_hand_weapon;
    }

    public Map<String, List<EquipmentOption>> getExtraSlots() {
        return extra_slots;
    }

    /**
     * Returns null both when extra_slots is absent and when the key is missing, so callers cannot
     * tell those two cases apart.
     */
    public List<EquipmentOption> getExtraSlotOptions(String slotKey) {
        return extra_slots == null ? null : extra_slots.get(slotKey);
    }
}
