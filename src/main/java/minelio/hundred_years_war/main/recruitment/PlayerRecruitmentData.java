/*
 * Keeps each player's current recruitment choice of category, unit type and level in a static
 * in-memory map keyed by UUID. An entry is created on first lookup and removed only by
 * clearPlayerData. Changing the category resets the unit type to that category's default and the
 * level to 1, and changing the unit type also resets the level to 1. The display key comes from
 * the recruitment config when a matching level exists and is otherwise built from the unit type
 * and level.
 */
package minelio.hundred_years_war.main.recruitment;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;

import minelio.hundred_years_war.main.recruitment.data.RecruitmentConfig;

public class PlayerRecruitmentData {

    private static final Map<UUID, RecruitmentSelection> playerConfigs = new HashMap<>();

    /**
     * The defaults match the "melee_infantry" case of resetToDefaultForCategory.
     */
    public static class RecruitmentSelection {

        private String categoryId = "melee_infantry";
        private String unitTypeId = "militia";
        private int level = 1;

        public String getCategoryId() {
            return categoryId;
        }

        public void setCategoryId(String categoryId) {
            this.categoryId = categoryId;
        }

        public String getUnitTypeId() {
            return unitTypeId;
        }

        public void setUnitTypeId(String unitTypeId) {
            this.unitTypeId = unitTypeId;
        }

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        /**
         * Fallback example: unit type "archer" at level 2 with no config entry gives
         * "army.hundred_years_war.archer_ii".
         */
        public String getDisplayTranslationKey() {
            RecruitmentConfig.ArmyLevelConfig config =
                RecruitmentConfigManager.getArmyLevelConfig(categoryId, unitTypeId, level);
            if (config != null) {
                return config.getTranslationKey();
            }
            String levelRoman = intToRoman(level);
            return "army.hundred_years_war." + unitTypeId + "_" + levelRoman.toLowerCase();
        }

        /**
         * Only levels 1 to 4 become numerals; any other level stays decimal, so level 5 yields a
         * suffix of "_5".
         */
        private String intToRoman(int num) {
            return switch (num) {
                case 1 -> "I";
                case 2 -> "II";
                case 3 -> "III";
                case 4 -> "IV";
                default -> String.valueOf(num);
            };
        }
    }

    public static RecruitmentSelection getPlayerSelection(Player player) {
        UUID playerUUID = player.getUUID();
        // computeIfAbsent guarantees a selection for every caller, and the update methods below
        // change that stored object in place.
        return playerConfigs.computeIfAbsent(playerUUID, k -> new RecruitmentSelection());
    }

    /**
     * The given object replaces the stored one, and later update calls change that same instance.
     */
    public static void setPlayerSelection(Player player, RecruitmentSelection selection) {
        UUID playerUUID = player.getUUID();
        playerConfigs.put(playerUUID, selection);
    }

    public static void updatePlayerCategory(Player player, String categoryId) {
        RecruitmentSelection selection = getPlayerSelection(player);
        selection.setCategoryId(categoryId);
        // The category is set first and the reset then overwrites the unit type and level, so the
        // old unit never survives a category change.
        resetToDefaultForCategory(selection, categoryId);
    }

    public static void updatePlayerUnitType(Player player, String unitTypeId) {
        RecruitmentSelection selection = getPlayerSelection(player);
        selection.setUnitTypeId(unitTypeId);
        selection.setLevel(1);
    }

    public static void updatePlayerLevel(Player player, int level) {
        RecruitmentSelection selection = getPlayerSelection(player);
        // No range check is made; any level is stored, and getDisplayTranslationKey falls back to
        // a built key when the config has no entry for it.
        selection.setLevel(level);
    }

    private static void resetToDefaultForCategory(RecruitmentSelection selection, String categoryId) {
        switch (categoryId) {
            case "melee_infantry":
                selection.setUnitTypeId("militia");
                break;
            case "melee_cavalry":
                selection.setUnitTypeId("mounted_light_lancer");
                break;
            case "ranged_infantry":
                selection.setUnitTypeId("archer");
                break;
            case "ranged_cavalry":
                selection.setUnitTypeId("mounted_archer");
                break;
            case "siege":
                selection.setUnitTypeId("battering_ram");
                break;
            case "worker":
                selection.setUnitTypeId("lumberjack");
                break;
            case "special":
                selection.setUnitTypeId("horse");
                break;
            // An unrecognised category id is still stored as the category, but it gets the militia
            // unit.
            default:
                selection.setUnitTypeId("militia");
                break;
        }
        selection.setLevel(1);
    }

    public static String getPlayerDisplayKey(Player player) {
        RecruitmentSelection selection = getPlayerSelection(player);
        return selection.getDisplayTranslationKey();
    }

    public static void clearPlayerData(UUID playerUUID) {
        playerConfigs.remove(playerUUID);
    }
}
