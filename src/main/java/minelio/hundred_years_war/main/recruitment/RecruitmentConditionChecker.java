/*
 * Decides whether a player may recruit a given army level. Creative players always pass. Everyone
 * else must meet every structured requirement (reputation, unlock tags, faction relation), read
 * from world data, and then every string condition on the level. String conditions accept two
 * fixed names, global flags, exp_required_N and player_level_N, and reject anything else.
 */
package minelio.hundred_years_war.main.recruitment;

import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import minelio.hundred_years_war.main.recruitment.data.RecruitmentConfig;
import minelio.hundred_years_war.main.utils.NpcFaction;
import minelio.hundred_years_war.main.utils.RelationSystem;

public class RecruitmentConditionChecker {

    /**
     * Flags set through setGlobalCondition are checked before the prefix rules, so a flag with a
     * name like "exp_required_10" overrides the parsed check.
     */
    private static final Map<String, Boolean> globalConditions = new HashMap<>();

    public static boolean checkConditions(Player player, RecruitmentConfig.ArmyLevelConfig armyLevel) {
        if (player != null && player.isCreative()) {
            return true;
        }
        // Requirements are checked before conditions, so a failed requirement rejects the level
        // without evaluating any condition.
        if (!checkRequirements(player, armyLevel.getRequirements())) {
            return false;
        }
        List<String> conditions = armyLevel.getConditions();
        if (conditions == null || conditions.isEmpty()) {
            return true;
        }
        for (String condition : conditions) {
            if (!checkSingleCondition(player, condition)) {
                return false;
            }
        }
        return true;
    }

    public static boolean checkRequirements(Player player, Map<String, JsonElement> requirements) {
        if (player != null && player.isCreative()) {
            return true;
        }
        if (requirements == null || requirements.isEmpty()) {
            return true;
        }
        // Non-empty requirements need a ServerPlayer to reach world data, so a null or client-side
        // player always fails them.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }
        RecruitmentUnlockData data = RecruitmentUnlockData.get(serverPlayer.serverLevel());
        try {
            for (Map.Entry<String, JsonElement> entry : requirements.entrySet()) {
                String key = entry.getKey();
                JsonElement value = entry.getValue();
                // Examples: "reputation": 10 passes when reputation is at least 10, and "tag:x":
                // false passes only when unlock x is absent. "relation:id": 5 needs at least 5
                // relation points with that faction, and an unknown faction or any other key
                // fails.
                if ("reputation".equals(key)) {
                    if (data.reputation(player.getUUID()) < value.getAsInt()) {
                        return false;
                    }
                } else if (key.startsWith("tag:")) {
                    if (data.hasUnlock(player.getUUID(), key.substring(4)) != value.getAsBoolean()) {
                        return false;
                    }
                } else if (key.startsWith("relation:")) {
                    NpcFaction faction = NpcFaction.byId(key.substring("relation:".length()));
                    if (faction == null
                            || RelationSystem.getRelationPoints(player.getUUID(), faction.uuid()) < value.getAsInt()) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
            return true;
        }
        catch (RuntimeException invalid) {
            return false;
        }
    }

    private static boolean checkSingleCondition(Player player, String condition) {
        if ("allow_level_4_army_summoning".equals(condition) ||
            "allow_necromancy_summoning".equals(condition)) {
            return true;
        }
        if (globalConditions.containsKey(condition)) {
            return globalConditions.get(condition);
        }
        if (player == null) {
            return false;
        }
        // "exp_required_150" requires at least 150 total experience points; a suffix that is not a
        // number fails the condition.
        if (condition.startsWith("exp_required_")) {
            try {
                int requiredExp = Integer.parseInt(condition.substring("exp_required_".length()));
                int playerExp = getTotalExperience(player);
                return playerExp >= requiredExp;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        if (condition.startsWith("player_level_")) {
            try {
                int requiredLevel = Integer.parseInt(condition.substring("player_level_".length()));
                return player.experienceLevel >= requiredLevel;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    public static void setGlobalCondition(String condition, boolean value) {
        globalConditions.put(condition, value);
    }

    public static boolean getGlobalCondition(String condition) {
        return globalConditions.getOrDefault(condition, false);
    }

    /**
     * Total points equal the points needed to reach the current level plus the filled fraction of
     * the current level's cost, truncated to an int.
     */
    private static int getTotalExperience(Player player) {
        int currentExp = (int)(player.experienceProgress * player.getXpNeededForNextLevel()) +
                        getTotalExperienceForLevel(player.experienceLevel);
        return currentExp;
    }

    /**
     * A three-part quadratic: level 16 gives 256 + 96 = 352, level 17 gives 722.5 - 688.5 + 360 =
     * 394, and level 32 gives 4608 - 5200 + 2220 = 1628, with the double results truncated by the
     * cast.
     */
    private static int getTotalExperienceForLevel(int level) {
        if (level < 0) return 0;
        if (level <= 16) {
            return level * level + 6 * level;
        } else if (level <= 31) {
            return (int)(2.5 * level * level - 40.5 * level + 360);
        } else {
            return (int)(4.5 * level * level - 162.5 * level + 2220);
        }
    }
}
