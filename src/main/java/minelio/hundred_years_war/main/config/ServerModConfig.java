/*
 * Holds the server-side gameplay settings in one shared instance and keeps them in step with a
 * JSON5 file under config/hundredyearswar. load() reads that file leniently. It then fills every
 * missing or unreadable key from a freshly built default instance, applies version-based
 * migrations and renamed-key fallbacks, and copies the merged result into INSTANCE field by field.
 * If any default, legacy key, correction or version mismatch played a part in that merge,
 * saveInternal rewrites the whole file from INSTANCE. Only after that is the legacy freecam file
 * handed to ConfigFileMigration. The rest of the program reads settings through INSTANCE's public
 * fields or its getters, some of which clamp.
 */
package minelio.hundred_years_war.main.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.ModList;

import minelio.hundred_years_war.main.utils.ConfigFileMigration;

/**
 * In this class, instances other than INSTANCE serve only as default holders and merge targets;
 * their values reach the rest of the program only by being copied into INSTANCE.
 */
public class ServerModConfig {
    // 单例实例
    public static final ServerModConfig INSTANCE = new ServerModConfig();
    
    // 配置版本号
    private static final int CONFIG_VERSION = 25;
    // Fixed group pathfinding bounds. These are not exposed as config options.
    private static final int GROUP_PATHFINDING_STEPS_PER_TICK = 200;
    private static final int GROUP_PATHFINDING_MAX_EXPANDED_NODES = 160000;
    private static final int GROUP_PATHFINDING_SEARCH_PADDING = 160;
    
    // 配置字段
    private int configVersion = CONFIG_VERSION;
    /**
     * Each initializer is also the fallback for a missing or unreadable key, because
     * mergeWithDefaults takes its defaults from a new instance; changing one changes both the
     * first-run file and the fallback.
     */
    public boolean enableRecruitSystem = true;
    public boolean enableFirstJoinManual = true;
    public boolean enableScrollLootGeneration = true;
    public boolean enableScrollMobDrops = true;
    public boolean allowSoldierRecall = true;
    public boolean allowEquipmentChange = true;
    public boolean dropEquipment = true;
    public boolean enableUnitEquipmentDurability = true;
    public boolean enableUnitEquipmentSelfRepair = true;
    public boolean enableArmorHitSound = true;
    public boolean enableUnitCombatSounds = true;
    /**
     * Sound volumes and chances are stored exactly as read; the 0–1 ranges named in the written
     * file comments are not enforced in this class.
     */
    public double unitVoiceVolume = 0.65;
    public double unitWeaponVolume = 1.0;
    public double unitWeaponClashVolume = 1.0;
    public double unitChargeSoundChance = 0.15;
    public double unitWeaponSlashChance = 0.15;
    public double unitWeaponClashChance = 0.15;
    public double unitWarCryChance = 0.15;
    public double unitHurtSoundChance = 0.15;
    public double unitLanceHitVolume = 1.0;
    public double unitSpearThrustVolume = 1.0;
    public boolean allowSiegeRecall = false;
    public boolean enableSiegeCollapse = true;
    /**
     * The siege collapse values are also taken as read; the ranges in the written file comments
     * are not checked here.
     */
    public int siegeCollapseRadius = 24;
    public int siegeCollapseMaxBlocks = 512;
    public int siegeCollapseMaxSearchNodes = 32_768;
    public int siegeCollapseChecksPerTick = 1_024;
    public int siegeCollapseBlocksPerTick = 16;
    public int siegeCollapseMaxActiveFallingBlocks = 256;
    public double siegeCollapseBudgetMillis = 2.0;
    public boolean enablePlayerPuppets = true;
    public boolean restorePuppetCommandQueue = false;

    public double freecamSurvivalRange = 128.0;
    public double freecamBoundaryWarningDistance = 16.0;
    /**
     * This flag and the whitelist below can be filled from the legacy hyw_freecam.json5 file
     * during load when the main file lacks them.
     */
    public boolean enableRtsFreecamWhitelist = false;
    /**
     * copyFrom replaces this list rather than mutating it; after a load it holds trimmed,
     * non-empty names with no case-insensitive duplicates.
     */
    public List<String> rtsFreecamWhitelist = new ArrayList<>();

    /**
     * Both follow distances are read as given, with no clamping in this class.
     */
    public double followDistanceInner = 5.0;
    public double followDistanceOuter = 15.0;
    public double marchWidth = 2.0;
    public float baseCombatEntityPathfindingRange = 35.0f;
    public int pathfindingTasksPerTick = 10;
    // true = 散开前往；false = 紧凑前往
    public boolean disperseMoveTargets = true;
    public int soldierLevelCap = 99999;
    public boolean enableWorshipMechanism = true;

    // 攻城单位树木破坏配置
    public boolean enableSiegeTreeFelling = true;         // 启用攻城单位树木破坏
    public double siegeTreeFellingExtraRange = 3.0;       // 树木破坏额外索敌范围
    public int siegeTreeFellingInterval = 40;             // 树木索敌间隔
    public double siegeTreeFellingMoveThreshold = 2.0;    // 移动超过此距离时重新搜索树木目标
    public int maxTreeLogCount = 100;                     // 单棵树最大原木数
    public int minTreeLogCount = 1;                       // 单棵树最小原木数
    public int maxTreeHeight = 30;                        // 单棵树最大高度
    public int minTreeHeight = 1;                         // 单棵树最小高度
    public int maxSiegeTreeBlocksPerAction = 50;          // 攻城单位单次破坏方块上限
    public float siegeTreeParticleChance = 0.3f;          // 树叶粉碎粒子生成概率

    public boolean allowMeleeAttackCreeper = false;
    public boolean hostileUnitsFriendlyToEnemy = false;
    public boolean removeHostileUnitsInPeacefulWhenFriendlyToEnemy = false;
    public boolean despawnHostileUnitsWhenFriendlyToEnemy = false;
    public boolean hostileUnitsAggressive = true;
    public boolean enablePlayerFriendlyFire = false;
    public double playerFriendlyFireDamageMultiplier = 0.25;
    public boolean shareExperienceWithPlayer = true;

    public boolean enableBetterCombatCompat = true;
    public boolean enableEpicFightCompat = true;
    public boolean enableEpicKnightsCompat = false;
    public boolean enableNearStructureGeneration = true;
    /** Allows natural/locate placement to overlap vanilla and other mods' structures. */
    public boolean allowNaturalStructureOverlap = false;
    /** Allows manual single buildings and groups to overlap vanilla and other mods' structures. */
    public boolean allowManualStructureOverlap = false;
    /** Shared server-wide main-thread budget for building placement in milliseconds. */
    public double buildingPlacementBudgetMillis = 40.0;
    public boolean enableSupplySystem = true;

    // 配置文件路径
    private static final String CONFIG_FILE = "config/hundredyearswar/hyw_main.json5";
    /**
     * Read only during load, as a source for the two whitelist keys, and passed to
     * ConfigFileMigration.archiveDeprecated once the main file is persisted.
     */
    private static final File LEGACY_FREECAM_CONFIG_FILE =
            ConfigFileMigration.CONFIG_ROOT.resolve("hyw_freecam.json5").toFile();
    
    // Getter方法
    public boolean isEnableRecruitSystem() { return enableRecruitSystem; }
    public boolean isEnableFirstJoinManual() { return enableFirstJoinManual; }
    public boolean isEnableScrollLootGeneration() { return enableScrollLootGeneration; }
    public boolean isEnableScrollMobDrops() { return enableScrollMobDrops; }
    public boolean isAllowSoldierRecall() { return allowSoldierRecall; }
    public boolean isAllowEquipmentChange() { return allowEquipmentChange; }
    public boolean isDropEquipment() { return dropEquipment; }
    public boolean isEnableUnitEquipmentDurability() { return enableUnitEquipmentDurability; }
    public boolean isEnableUnitEquipmentSelfRepair() { return enableUnitEquipmentSelfRepair; }
    public boolean isEnableArmorHitSound() { return enableArmorHitSound; }
    public double getFollowDistanceInner() { return followDistanceInner; }
    /**
     * Non-finite values fall back to 2.0 and all others are clamped to 1–32: 0.5 gives 1.0, 50
     * gives 32.0, and 4.5 is returned unchanged.
     */
    public double getMarchWidth() {
        return Double.isFinite(marchWidth) ? Math.max(1.0, Math.min(32.0, marchWidth)) : 2.0;
    }
    public double getFollowDistanceOuter() { return followDistanceOuter; }
    public float getBaseCombatEntityPathfindingRange() { return baseCombatEntityPathfindingRange; }
    public int getPathfindingTasksPerTick() { return pathfindingTasksPerTick; }
    public int getGroupPathfindingStepsPerTick() { return GROUP_PATHFINDING_STEPS_PER_TICK; }
    public int getGroupPathfindingMaxExpandedNodes() { return GROUP_PATHFINDING_MAX_EXPANDED_NODES; }
    public int getGroupPathfindingSearchPadding() { return GROUP_PATHFINDING_SEARCH_PADDING; }
    public int getSoldierLevelCap() { return soldierLevelCap; }
    public boolean isEnableWorshipMechanism() { return enableWorshipMechanism; }
    public boolean isAllowSiegeRecall() { return allowSiegeRecall; }
    public boolean isAllowMeleeAttackCreeper() { return allowMeleeAttackCreeper; }
    public boolean isHostileUnitsFriendlyToEnemy() { return hostileUnitsFriendlyToEnemy; }
    public boolean isRemoveHostileUnitsInPeacefulWhenFriendlyToEnemy() { return removeHostileUnitsInPeacefulWhenFriendlyToEnemy; }
    public boolean isDespawnHostileUnitsWhenFriendlyToEnemy() { return despawnHostileUnitsWhenFriendlyToEnemy; }
    public boolean isHostileUnitsAggressive() { return hostileUnitsAggressive; }
    public boolean isEnablePlayerFriendlyFire() { return enablePlayerFriendlyFire; }
    public boolean isEnablePlayerPuppets() { return enablePlayerPuppets; }
    public boolean isRestorePuppetCommandQueue() { return restorePuppetCommandQueue; }
    public double getPlayerFriendlyFireDamageMultiplier() { return playerFriendlyFireDamageMultiplier; }
    public boolean isShareExperienceWithPlayer() { return shareExperienceWithPlayer; }
    public boolean isEnableBetterCombatCompat() { return enableBetterCombatCompat; }
    public boolean isEnableEpicFightCompat() { return enableEpicFightCompat; }
    public boolean isEnableEpicKnightsCompat() { return enableEpicKnightsCompat; }
    public boolean isEnableNearStructureGeneration() { return enableNearStructureGeneration; }
    /**
     * Clamps on every read because the public field can be assigned directly after load: 0.2 gives
     * 1.0 and 120 gives 80.0.
     */
    public double getBuildingPlacementBudgetMillis() {
        return Math.max(1.0, Math.min(80.0, buildingPlacementBudgetMillis));
    }
    public boolean isEnableSupplySystem() { return enableSupplySystem; }

    /**
     * 加载配置文件并与默认值合并
     */
    public static void load() {
        // Order matters here: the directory must exist before any write, the merged values must
        // reach INSTANCE before saveInternal serializes INSTANCE, and archiving waits for the save
        // to succeed.
        try {
            ensureConfigDirectory();
            LoadResult result = readAndMergeConfig();
            copyFrom(result.config());
            // Short-circuits, so the file is written only when the merge flagged a rewrite; a
            // complete file at the current version is left untouched, and configPersisted is false
            // only when the write failed.
            boolean configPersisted = !result.rewriteRequired() || saveInternal();
            if (configPersisted) {
                // Archive the legacy file only once the merged config is persisted,
                // keeping it when the rewrite fails.
                ConfigFileMigration.archiveDeprecated(
                        LEGACY_FREECAM_CONFIG_FILE.toPath(),
                        "hyw_main.json5");
            }
            System.out.println("Loaded main config");
        } catch (Exception e) {
            // Reached on any exception from reading, merging, copying or archiving. The defaults
            // below overwrite whatever copyFrom had already applied, and save() then replaces the
            // file on disk with those defaults.
            System.err.println("Error loading main config: " + e.getMessage());
            e.printStackTrace();
            // 使用默认值并保存
            copyFrom(new ServerModConfig());
            // The result of this save is ignored; a failure only shows on stderr.
            save();
        }
    }

    /**
     * 保存配置到文件（允许外部调用）
     */
    public static void save() {
        // Discards saveInternal's success flag, so an outside caller learns of a write failure
        // only through the error output.
        saveInternal();
    }

    /**
     * Builds the whole file text from INSTANCE by hand, which lets each key carry a comment line.
     * Returns true only when the writer closed without an IOException.
     */
    private static boolean saveInternal() {
        try {
            ensureConfigDirectory();
            File configFile = new File(CONFIG_FILE);
            // Files.newBufferedWriter with no options creates or truncates the file; if an
            // IOException is thrown part way through, the file is left holding only what was
            // written so far.
            try (Writer writer = Files.newBufferedWriter(configFile.toPath(), StandardCharsets.UTF_8)) {
                // Stamps the current version into INSTANCE before writing, so the saved file's
                // configVersion equals CONFIG_VERSION and the next load does not flag a rewrite
                // for the version alone.
                INSTANCE.configVersion = CONFIG_VERSION;
                writer.write("{\n");
                writer.write("  // Config file version\n");
                // Every key name written here must match the name read in mergeWithDefaults;
                // otherwise that key looks missing on every load, forces a rewrite each time and
                // resets to its default.
                writer.write("  \"configVersion\": " + INSTANCE.configVersion + ",\n\n");
                writer.write("  // Enable global recruitment system\n");
                writer.write("  \"enableRecruitSystem\": " + INSTANCE.enableRecruitSystem + ",\n\n");
                writer.write("  // Give manual to players on first join\n");
                writer.write("  \"enableFirstJoinManual\": " + INSTANCE.enableFirstJoinManual + ",\n\n");
                writer.write("  // Generate scrolls in treasure chests\n");
                writer.write("  \"enableScrollLootGeneration\": " + INSTANCE.enableScrollLootGeneration + ",\n\n");
                writer.write("  // Allow monsters to drop scrolls\n");
                writer.write("  \"enableScrollMobDrops\": " + INSTANCE.enableScrollMobDrops + ",\n\n");
                writer.write("  // Allow recalling soldiers to inventory (sneak + right click)\n");
                writer.write("  \"allowSoldierRecall\": " + INSTANCE.allowSoldierRecall + ",\n\n");
                writer.write("  // Allow changing soldier equipment (sneak + attack)\n");
                writer.write("  \"allowEquipmentChange\": " + INSTANCE.allowEquipmentChange + ",\n\n");
                writer.write("  // Whether units can drop any equipment under any circumstance\n");
                writer.write("  \"dropEquipment\": " + INSTANCE.dropEquipment + ",\n\n");
                writer.write("  // Whether units use managed equipment durability when attacking or taking hits\n");
                writer.write("  \"enableUnitEquipmentDurability\": " + INSTANCE.enableUnitEquipmentDurability + ",\n\n");
                writer.write("  // Whether units gradually maintain managed equipment back to 50% durability (only works when enableUnitEquipmentDurability is true)\n");
                writer.write("  \"enableUnitEquipmentSelfRepair\": " + INSTANCE.enableUnitEquipmentSelfRepair + ",\n\n");
                writer.write("  // Whether units play armor or horse armor hit sounds when taking damage while protected\n");
                writer.write("  \"enableArmorHitSound\": " + INSTANCE.enableArmorHitSound + ",\n\n");
                writer.write("  // 启用单位战斗音效 / Enable unit combat sounds\n");
                writer.write("  \"enableUnitCombatSounds\": " + INSTANCE.enableUnitCombatSounds + ",\n\n");
                writer.write("  // 人声音量 0–1 / Voice volume\n");
                writer.write("  \"unitVoiceVolume\": " + INSTANCE.unitVoiceVolume + ",\n\n");
                writer.write("  // 劈砍音量 0–1 / Added slash volume\n");
                writer.write("  \"unitWeaponVolume\": " + INSTANCE.unitWeaponVolume + ",\n\n");
                writer.write("  // 碰撞音量 0–1，独立于原格挡声 / Added clash volume\n");
                writer.write("  \"unitWeaponClashVolume\": " + INSTANCE.unitWeaponClashVolume + ",\n\n");
                writer.write("  // 冲锋喊声概率 0–1 / Charge voice chance\n");
                writer.write("  \"unitChargeSoundChance\": " + INSTANCE.unitChargeSoundChance + ",\n\n");
                writer.write("  // 劈砍声概率 0–1；与碰撞声互斥 / Slash chance, exclusive with clash\n");
                writer.write("  \"unitWeaponSlashChance\": " + INSTANCE.unitWeaponSlashChance + ",\n\n");
                writer.write("  // 碰撞声绝对概率 0–1；排除远程/攻城器目标 / Absolute clash chance against eligible targets\n");
                writer.write("  \"unitWeaponClashChance\": " + INSTANCE.unitWeaponClashChance + ",\n\n");
                writer.write("  // 普通与冲锋攻击战吼概率 0–1 / Normal and charge attack war cry chance\n");
                writer.write("  \"unitWarCryChance\": " + INSTANCE.unitWarCryChance + ",\n\n");
                writer.write("  // 长矛突刺音量 0–1；每名玩家最多并行 5 段 / Spear thrust volume, five concurrent voices\n");
                writer.write("  \"unitSpearThrustVolume\": " + INSTANCE.unitSpearThrustVolume + ",\n\n");
                writer.write("  // 骑枪命中音量 0–1（命中必播放，无冷却）/ Guaranteed lance hit volume\n");
                writer.write("  \"unitLanceHitVolume\": " + INSTANCE.unitLanceHitVolume + ",\n\n");
                writer.write("  // 受击语音概率 0–1，仍受玩家采样冷却限制 / Hurt voice chance\n");
                writer.write("  \"unitHurtSoundChance\": " + INSTANCE.unitHurtSoundChance + ",\n\n");
                writer.write("  // Allow recalling siege units to inventory in survival mode (sneak + right click)\n");
                writer.write("  \"allowSiegeRecall\": " + INSTANCE.allowSiegeRecall + ",\n\n");
                writer.write("  // Enable attack-scoped collapse / 启用攻城坍塌\n");
                writer.write("  \"enableSiegeCollapse\": " + INSTANCE.enableSiegeCollapse + ",\n\n");
                writer.write("  // Propagation radius in blocks (4-48) / 坍塌传播半径\n");
                writer.write("  \"siegeCollapseRadius\": " + INSTANCE.siegeCollapseRadius + ",\n\n");
                writer.write("  // Max falling blocks per impact (1-4096) / 单次坍塌方块上限\n");
                writer.write("  \"siegeCollapseMaxBlocks\": " + INSTANCE.siegeCollapseMaxBlocks + ",\n\n");
                writer.write("  // Max cell checks per impact (256-131072) / 单次扫描总预算\n");
                writer.write("  \"siegeCollapseMaxSearchNodes\": " + INSTANCE.siegeCollapseMaxSearchNodes + ",\n\n");
                writer.write("  // Shared cell checks per server tick (32-8192) / 全服每tick扫描预算\n");
                writer.write("  \"siegeCollapseChecksPerTick\": " + INSTANCE.siegeCollapseChecksPerTick + ",\n\n");
                writer.write("  // Shared falling spawns per tick (1-64) / 全服每tick坠落数量\n");
                writer.write("  \"siegeCollapseBlocksPerTick\": " + INSTANCE.siegeCollapseBlocksPerTick + ",\n\n");
                writer.write("  // Tracked active debris cap (16-1024) / 活动坠落方块上限\n");
                writer.write("  \"siegeCollapseMaxActiveFallingBlocks\": " + INSTANCE.siegeCollapseMaxActiveFallingBlocks + ",\n\n");
                writer.write("  // Shared work budget in ms/tick (0.1-10) / 全服每tick耗时预算\n");
                writer.write("  \"siegeCollapseBudgetMillis\": " + INSTANCE.siegeCollapseBudgetMillis + ",\n\n");
                writer.write("  // Allow melee attack creepers\n");
                writer.write("  \"allowMeleeAttackCreeper\": " + INSTANCE.allowMeleeAttackCreeper + ",\n\n");
                writer.write("  // Whether hostile-owned units are friendly to the Enemy faction: they will not fight vanilla/modded Enemy mobs,\n");
                writer.write("  // and the hostile target list / aggressive behavior below will apply only when this is true\n");
                writer.write("  \"hostileUnitsFriendlyToEnemy\": " + INSTANCE.hostileUnitsFriendlyToEnemy + ",\n\n");
                writer.write("  // When true and hostileUnitsFriendlyToEnemy is true, hostile-owned non-siege units are removed in peaceful difficulty\n");
                writer.write("  \"removeHostileUnitsInPeacefulWhenFriendlyToEnemy\": " + INSTANCE.removeHostileUnitsInPeacefulWhenFriendlyToEnemy + ",\n\n");
                writer.write("  // When true and hostileUnitsFriendlyToEnemy is true, hostile-owned non-siege units can naturally despawn\n");
                writer.write("  \"despawnHostileUnitsWhenFriendlyToEnemy\": " + INSTANCE.despawnHostileUnitsWhenFriendlyToEnemy + ",\n\n");
                writer.write("  // Whether hostile-owned units aggressively attack all living entities except natural creatures\n");
                writer.write("  // (Animal / WaterAnimal / AmbientCreature, such as livestock, fish, squid, dolphins, and bats) and Enemy mobs\n");
                writer.write("  \"hostileUnitsAggressive\": " + INSTANCE.hostileUnitsAggressive + ",\n\n");
                writer.write("  // Whether players can damage friendly units. When false, player melee, projectiles and compatible area damage cannot hurt friendly units\n");
                writer.write("  \"enablePlayerFriendlyFire\": " + INSTANCE.enablePlayerFriendlyFire + ",\n\n");
                writer.write("  // Player friendly fire damage multiplier (only used when enablePlayerFriendlyFire is true)\n");
                writer.write("  \"playerFriendlyFireDamageMultiplier\": " + INSTANCE.playerFriendlyFireDamageMultiplier + ",\n\n");
                writer.write("  // Whether soldiers share experience with the player upon killing mobs\n");
                writer.write("  \"shareExperienceWithPlayer\": " + INSTANCE.shareExperienceWithPlayer + ",\n\n");
                writer.write("  // Soldier follow distance configuration\n");
                writer.write("  // Follow distance (inner) - maximum follow distance when idle\n");
                writer.write("  \"followDistanceInner\": " + INSTANCE.followDistanceInner + ",\n");
                writer.write("  // Follow distance (outer) - maximum follow distance during combat\n");
                writer.write("  \"followDistanceOuter\": " + INSTANCE.followDistanceOuter + ",\n\n");
                writer.write("  // 行军宽度（格，1–32）；窄路自动合流 / Preferred march width; merge in narrow passages\n");
                // Written through getMarchWidth, so an out-of-range or non-finite field value
                // reaches the file already clamped; for example 40.0 is written as 32.0.
                writer.write("  \"marchWidth\": " + INSTANCE.getMarchWidth() + ",\n\n");
                writer.write("  \"disperseMoveTargets\": " + INSTANCE.disperseMoveTargets + ",\n\n");
                writer.write("  \"pathfindingTasksPerTick\": " + INSTANCE.pathfindingTasksPerTick + ",\n\n");
                writer.write("  // Base combat entity instant pathfinding range, used for immediate pathfinding when entities are not controlled by long-range pathfinding,\n");
                writer.write("  // such as before long-range paths finish or during formation movement. Higher values make entity pathfinding smarter but impact performance heavily\n");
                writer.write("  // (e.g., 20 supports 500 entities smoothly, 200 causes lag with just 50 entities)\n");
                writer.write("  \"baseCombatEntityPathfindingRange\": " + INSTANCE.baseCombatEntityPathfindingRange + ",\n\n");
                writer.write("  // Soldier level cap\n");
                writer.write("  \"soldierLevelCap\": " + INSTANCE.soldierLevelCap + ",\n\n");
                writer.write("  // Enable worship mechanism (resistance boost and health regeneration based on nearby controlled entities)\n");
                writer.write("  \"enableWorshipMechanism\": " + INSTANCE.enableWorshipMechanism + ",\n\n");
                writer.write("  // Enable player puppets (whether to convert players into controllable units in RTS mode)\n");
                writer.write("  \"enablePlayerPuppets\": " + INSTANCE.enablePlayerPuppets + ",\n\n");
                writer.write("  // Restore puppet command queue when returning to player\n");
                writer.write("  \"restorePuppetCommandQueue\": " + INSTANCE.restorePuppetCommandQueue + ",\n\n");
                writer.write("  // Half-size of the survival freecam cube centered on the player (creative mode ignores this)\n");
                writer.write("  \"freecamSurvivalRange\": " + INSTANCE.freecamSurvivalRange + ",\n");
                writer.write("  // Distance from the cube boundary where the warning border starts rendering\n");
                writer.write("  \"freecamBoundaryWarningDistance\": " + INSTANCE.freecamBoundaryWarningDistance + ",\n\n");
                writer.write("  // Enable the HYW RTSfreecam whitelist. When false, every player may use HYW RTSfreecam\n");
                writer.write("  \"enableRtsFreecamWhitelist\": " + INSTANCE.enableRtsFreecamWhitelist + ",\n\n");
                // Going through a JsonArray and its toString gives quoted, escaped names on one
                // line; a list holding a and b is written as ["a","b"].
                JsonArray whitelist = new JsonArray();
                for (String playerName : INSTANCE.rtsFreecamWhitelist) {
                    whitelist.add(playerName);
                }
                writer.write("  // Player names allowed to use HYW RTSfreecam when the whitelist is enabled\n");
                writer.write("  \"rtsFreecamWhitelist\": " + whitelist + ",\n\n");
                writer.write("  // Enable Better Combat integration for HYW entities (requires Better Combat)\n");
                writer.write("  \"enableBetterCombatCompat\": " + INSTANCE.enableBetterCombatCompat + ",\n\n");
                writer.write("  // Enable Epic Fight integration (requires Epic Fight)\n");
                writer.write("  \"enableEpicFightCompat\": " + INSTANCE.enableEpicFightCompat + ",\n\n");
                writer.write("  // Enable Epic Knights compatibility (use Epic Knights equipment by default)\n");
                writer.write("  \"enableEpicKnightsCompat\": " + INSTANCE.enableEpicKnightsCompat + ",\n\n");
                writer.write("  // Enable automatic nearby structure simulation and materialization\n");
                // The file key is enableStructureGeneration while the field is
                // enableNearStructureGeneration; mergeWithDefaults reads the same file key back.
                writer.write("  \"enableStructureGeneration\": " + INSTANCE.enableNearStructureGeneration + ",\n\n");
                writer.write("  // Allow natural generation and locate to overlap vanilla villages and other mods' structures\n");
                writer.write("  \"allowNaturalStructureOverlap\": " + INSTANCE.allowNaturalStructureOverlap + ",\n");
                writer.write("  // Allow manual single buildings and groups to overlap vanilla and other mods' structures\n");
                writer.write("  // Both options keep HYW building occupancy, terrain checks and saved lifecycle states intact\n");
                writer.write("  \"allowManualStructureOverlap\": " + INSTANCE.allowManualStructureOverlap + ",\n\n");
                writer.write("  // Shared main-thread building placement budget per tick (milliseconds, clamped to 1-80)\n");
                // Written raw, without clamping; the next load clamps it to 1–80, and
                // getBuildingPlacementBudgetMillis clamps it again on every read.
                writer.write("  \"buildingPlacementBudgetMillis\": " + INSTANCE.buildingPlacementBudgetMillis + ",\n\n");
                writer.write("  // Enable supply system (soldiers require supply and suffer penalties when not supplied)\n");
                // The last entry has no trailing comma, which keeps the output strict JSON apart
                // from the // comment lines.
                writer.write("  \"enableSupplySystem\": " + INSTANCE.enableSupplySystem + "\n");
                writer.write("}\n");
                System.out.println("Saved main config");
            }
            return true;
        } catch (IOException e) {
            // Only IOException is caught here; returning false lets load keep the legacy freecam
            // file when the rewrite could not be saved.
            System.err.println("Error saving main config: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Overwrites INSTANCE field by field because INSTANCE is final and other code holds that same
     * reference. A new setting must be added here as well as in mergeWithDefaults and
     * saveInternal, or a load leaves INSTANCE's old value in place.
     */
    private static void copyFrom(ServerModConfig other) {
        INSTANCE.configVersion = other.configVersion;
        INSTANCE.enableRecruitSystem = other.enableRecruitSystem;
        INSTANCE.enableFirstJoinManual = other.enableFirstJoinManual;
        INSTANCE.enableScrollLootGeneration = other.enableScrollLootGeneration;
        INSTANCE.enableScrollMobDrops = other.enableScrollMobDrops;
        INSTANCE.allowSoldierRecall = other.allowSoldierRecall;
        INSTANCE.allowEquipmentChange = other.allowEquipmentChange;
        INSTANCE.dropEquipment = other.dropEquipment;
        INSTANCE.enableUnitEquipmentDurability = other.enableUnitEquipmentDurability;
        INSTANCE.enableUnitEquipmentSelfRepair = other.enableUnitEquipmentSelfRepair;
        INSTANCE.enableArmorHitSound = other.enableArmorHitSound;
        INSTANCE.enableUnitCombatSounds = other.enableUnitCombatSounds;
        INSTANCE.unitVoiceVolume = other.unitVoiceVolume;
        INSTANCE.unitWeaponVolume = other.unitWeaponVolume;
        INSTANCE.unitWeaponClashVolume = other.unitWeaponClashVolume;
        INSTANCE.unitChargeSoundChance = other.unitChargeSoundChance;
        INSTANCE.unitWeaponSlashChance = other.unitWeaponSlashChance;
        INSTANCE.unitWeaponClashChance = other.unitWeaponClashChance;
        INSTANCE.unitWarCryChance = other.unitWarCryChance;
        INSTANCE.unitHurtSoundChance = other.unitHurtSoundChance;
        INSTANCE.unitLanceHitVolume = other.unitLanceHitVolume;
        INSTANCE.unitSpearThrustVolume = other.unitSpearThrustVolume;
        INSTANCE.allowSiegeRecall = other.allowSiegeRecall;
        INSTANCE.enableSiegeCollapse = other.enableSiegeCollapse;
        INSTANCE.siegeCollapseRadius = other.siegeCollapseRadius;
        INSTANCE.siegeCollapseMaxBlocks = other.siegeCollapseMaxBlocks;
        INSTANCE.siegeCollapseMaxSearchNodes = other.siegeCollapseMaxSearchNodes;
        INSTANCE.siegeCollapseChecksPerTick = other.siegeCollapseChecksPerTick;
        INSTANCE.siegeCollapseBlocksPerTick = other.siegeCollapseBlocksPerTick;
        INSTANCE.siegeCollapseMaxActiveFallingBlocks = other.siegeCollapseMaxActiveFallingBlocks;
        INSTANCE.siegeCollapseBudgetMillis = other.siegeCollapseBudgetMillis;
        INSTANCE.followDistanceInner = other.followDistanceInner;
        INSTANCE.followDistanceOuter = other.followDistanceOuter;
        // Copied through the getter, so after a copy INSTANCE.marchWidth is finite and within
        // 1–32.
        INSTANCE.marchWidth = other.getMarchWidth();
        INSTANCE.baseCombatEntityPathfindingRange = other.baseCombatEntityPathfindingRange;
        INSTANCE.pathfindingTasksPerTick = other.pathfindingTasksPerTick;
        INSTANCE.disperseMoveTargets = other.disperseMoveTargets;
        INSTANCE.soldierLevelCap = other.soldierLevelCap;
        INSTANCE.enableWorshipMechanism = other.enableWorshipMechanism;
        INSTANCE.allowMeleeAttackCreeper = other.allowMeleeAttackCreeper;
        INSTANCE.hostileUnitsFriendlyToEnemy = other.hostileUnitsFriendlyToEnemy;
        INSTANCE.removeHostileUnitsInPeacefulWhenFriendlyToEnemy = other.removeHostileUnitsInPeacefulWhenFriendlyToEnemy;
        INSTANCE.despawnHostileUnitsWhenFriendlyToEnemy = other.despawnHostileUnitsWhenFriendlyToEnemy;
        INSTANCE.hostileUnitsAggressive = other.hostileUnitsAggressive;
        INSTANCE.enablePlayerFriendlyFire = other.enablePlayerFriendlyFire;
        INSTANCE.playerFriendlyFireDamageMultiplier = other.playerFriendlyFireDamageMultiplier;
        INSTANCE.shareExperienceWithPlayer = other.shareExperienceWithPlayer;
        INSTANCE.enablePlayerPuppets = other.enablePlayerPuppets;
        INSTANCE.restorePuppetCommandQueue = other.restorePuppetCommandQueue;
        INSTANCE.freecamSurvivalRange = other.freecamSurvivalRange;
        INSTANCE.freecamBoundaryWarningDistance = other.freecamBoundaryWarningDistance;
        INSTANCE.enableRtsFreecamWhitelist = other.enableRtsFreecamWhitelist;
        // A fresh list, so INSTANCE does not share its whitelist object with the instance it was
        // copied from.
        INSTANCE.rtsFreecamWhitelist = new ArrayList<>(other.rtsFreecamWhitelist);
        INSTANCE.enableBetterCombatCompat = other.enableBetterCombatCompat;
        INSTANCE.enableEpicFightCompat = other.enableEpicFightCompat;
        INSTANCE.enableEpicKnightsCompat = other.enableEpicKnightsCompat;
        INSTANCE.enableNearStructureGeneration = other.enableNearStructureGeneration;
        INSTANCE.allowNaturalStructureOverlap = other.allowNaturalStructureOverlap;
        INSTANCE.allowManualStructureOverlap = other.allowManualStructureOverlap;
        INSTANCE.buildingPlacementBudgetMillis = other.buildingPlacementBudgetMillis;
        INSTANCE.enableSupplySystem = other.enableSupplySystem;
    }

    // 确保配置目录存在
    private static void ensureConfigDirectory() {
        // Must name the same directory as the parent of CONFIG_FILE; both paths are relative to
        // the process working directory. A failed mkdirs is silent here, and the later file open
        // then fails with an IOException that saveInternal reports.
        File configDir = new File("config/hundredyearswar");
        if (!configDir.exists()) {
            if (configDir.mkdirs()) {
                System.out.println("Created config/hundredyearswar directory");
            }
        }
    }

    private static LoadResult readAndMergeConfig() {
        // A missing file and an unparseable file both become an empty object, so every key falls
        // back to its default and the merge flags a rewrite; a parsed file keeps its own values.
        File configFile = new File(CONFIG_FILE);
        JsonObject json;
        if (!configFile.exists()) {
            System.out.println("hyw_main.json5 missing, writing defaults");
            json = new JsonObject();
        } else {
            json = parseJson(configFile);
            if (json == null) {
                System.err.println("Failed to parse config file, using defaults and rewriting file");
                json = new JsonObject();
            }
        }

        // Runs before mergeWithDefaults so whitelist keys copied from the legacy file are read as
        // if they had been in the main file; a true result forces a rewrite so they get written
        // there.
        boolean legacyMerged = mergeLegacyFreecamConfig(json);
        MergeResult mergeResult = mergeWithDefaults(json);
        // The version check also catches files that are complete but stamped with another version:
        // a file at 24 or at 26 is rewritten and restamped with CONFIG_VERSION.
        boolean rewrite = legacyMerged
                || mergeResult.requiresRewrite()
                || mergeResult.fileVersion() != CONFIG_VERSION;
        return new LoadResult(mergeResult.config(), rewrite);
    }

    private static JsonObject parseJson(File configFile) {
        // First pass uses Gson with a lenient JsonReader. An exception or a non-object root, such
        // as a bare array, drops through to the text-cleaning second pass instead of failing.
        try (Reader reader = Files.newBufferedReader(configFile.toPath(), StandardCharsets.UTF_8)) {
            JsonReader jsonReader = new JsonReader(reader);
            jsonReader.setLenient(true);
            JsonElement element = JsonParser.parseReader(jsonReader);
            if (element != null && element.isJsonObject()) {
                return element.getAsJsonObject();
            }
        } catch (Exception e) {
            // 尝试处理 JSON5 格式
        }

        try {
            String jsonContent = Files.readString(configFile.toPath(), StandardCharsets.UTF_8);
            // Strips // comments through the end of each line, including the explanatory lines
            // that saveInternal writes.
            jsonContent = jsonContent.replaceAll("(?m)//.*$", "");
            // Quotes bare identifiers followed by a colon, so enableSupplySystem: true becomes
            // "enableSupplySystem": true. An already quoted name is left alone because its closing
            // quote sits between the name and the colon.
            jsonContent = jsonContent.replaceAll("([a-zA-Z_][a-zA-Z0-9_]*):", "\"$1\":");
            // This and the next replacement drop trailing commas before a closing brace or
            // bracket; "x": 1,\n} becomes "x": 1}.
            jsonContent = jsonContent.replaceAll(",\\s*}", "}");
            jsonContent = jsonContent.replaceAll(",\\s*]", "]");
            // Strict parse of the cleaned text. A null result makes readAndMergeConfig start from
            // defaults for the main file, and makes mergeLegacyFreecamConfig ignore the legacy
            // file.
            JsonElement element = JsonParser.parseString(jsonContent);
            if (element == null || !element.isJsonObject()) {
                return null;
            }
            return element.getAsJsonObject();
        } catch (Exception e) {
            System.err.println("Error reading config file " + configFile.getPath() + ": " + e.getMessage());
            return null;
        }
    }

    private static MergeResult mergeWithDefaults(JsonObject json) {
        // Two separate instances: defaults supplies the fallback values and merged receives the
        // result, so writing into merged never changes a fallback consulted later in the same
        // pass.
        ServerModConfig defaults = new ServerModConfig();
        ServerModConfig merged = new ServerModConfig();
        // One flag shared by the whole pass. Any helper that falls back, reads a legacy key or
        // corrects a value sets it, and it is returned as requiresRewrite.
        MergeState state = new MergeState();

        // merged carries CONFIG_VERSION rather than the file's number; the file's number is kept
        // only in fileVersion for the gates below.
        merged.configVersion = CONFIG_VERSION;
        // A missing or non-numeric version reads as 0. That flags a rewrite and makes every
        // version-gated migration below apply.
        int fileVersion = getAsInt(json, "configVersion", 0, state);
        merged.enableRecruitSystem = getAsBoolean(json, "enableRecruitSystem", defaults.enableRecruitSystem, state);
        merged.enableFirstJoinManual = getAsBoolean(json, "enableFirstJoinManual", defaults.enableFirstJoinManual, state);
        merged.enableScrollLootGeneration = getAsBoolean(json, "enableScrollLootGeneration", defaults.enableScrollLootGeneration, state);
        merged.enableScrollMobDrops = getAsBoolean(json, "enableScrollMobDrops", defaults.enableScrollMobDrops, state);
        merged.allowSoldierRecall = getAsBoolean(json, "allowSoldierRecall", defaults.allowSoldierRecall, state);
        merged.allowEquipmentChange = getAsBoolean(json, "allowEquipmentChange", defaults.allowEquipmentChange, state);
        merged.dropEquipment = getAsBoolean(json, "dropEquipment", defaults.dropEquipment, state);
        // Prefers the current key and falls back to enableUnitEquipmentWear; finding only the old
        // key still flags a rewrite, so the file is saved under the new name.
        merged.enableUnitEquipmentDurability = getAsBooleanWithLegacyKey(
                json,
                "enableUnitEquipmentDurability",
                "enableUnitEquipmentWear",
                defaults.enableUnitEquipmentDurability,
                state
        );
        merged.enableUnitEquipmentSelfRepair = getAsBoolean(json, "enableUnitEquipmentSelfRepair", defaults.enableUnitEquipmentSelfRepair, state);
        merged.enableArmorHitSound = getAsBoolean(json, "enableArmorHitSound", defaults.enableArmorHitSound, state);
        merged.enableUnitCombatSounds = getAsBoolean(json, "enableUnitCombatSounds", defaults.enableUnitCombatSounds, state);
        merged.unitVoiceVolume = getAsDouble(json, "unitVoiceVolume", defaults.unitVoiceVolume, state);
        merged.unitWeaponVolume = getAsDouble(json, "unitWeaponVolume", defaults.unitWeaponVolume, state);
        merged.unitWeaponClashVolume = getAsDouble(json, "unitWeaponClashVolume", defaults.unitWeaponClashVolume, state);
        merged.unitChargeSoundChance = getAsDouble(json, "unitChargeSoundChance", defaults.unitChargeSoundChance, state);
        merged.unitWeaponSlashChance = getAsDouble(json, "unitWeaponSlashChance", defaults.unitWeaponSlashChance, state);
        merged.unitWeaponClashChance = getAsDouble(json, "unitWeaponClashChance", defaults.unitWeaponClashChance, state);
        merged.unitWarCryChance = getAsDouble(json, "unitWarCryChance", defaults.unitWarCryChance, state);
        merged.unitHurtSoundChance =
                getAsDouble(json, "unitHurtSoundChance", defaults.unitHurtSoundChance, state);
        merged.unitLanceHitVolume =
                getAsDouble(json, "unitLanceHitVolume", defaults.unitLanceHitVolume, state);
        merged.unitSpearThrustVolume =
                getAsDouble(json, "unitSpearThrustVolume", defaults.unitSpearThrustVolume, state);
        // Gated on the file's version, not on whether the key was present: a version 22 file with
        // unitWeaponVolume 0.4 loads as 1.0, while a version 23 file keeps 0.4. Saving restamps
        // the version, so each file is reset once.
        if (fileVersion < 23) {
            merged.unitWeaponVolume = 1.0;
            merged.unitWeaponClashVolume = 1.0;
            merged.unitLanceHitVolume = 1.0;
            merged.unitSpearThrustVolume = 1.0;
        }
        // A version 18 file with unitWarCryChance 0.6 ends with 0.15. This does not set the merge
        // flag itself; the version mismatch in readAndMergeConfig triggers the rewrite.
        if (fileVersion < 19) {
            // Files older than version 19 get these chances reset to their defaults.
            merged.unitChargeSoundChance = 0.15;
            merged.unitWeaponSlashChance = 0.15;
            merged.unitWeaponClashChance = 0.15;
            merged.unitWarCryChance = 0.15;
            merged.unitHurtSoundChance = 0.15;
        }
        merged.allowSiegeRecall = getAsBoolean(json, "allowSiegeRecall", defaults.allowSiegeRecall, state);
        merged.enableSiegeCollapse = getAsBoolean(json, "enableSiegeCollapse",
                defaults.enableSiegeCollapse, state);
        merged.siegeCollapseRadius = getAsInt(json, "siegeCollapseRadius",
                defaults.siegeCollapseRadius, state);
        merged.siegeCollapseMaxBlocks = getAsInt(json, "siegeCollapseMaxBlocks",
                defaults.siegeCollapseMaxBlocks, state);
        merged.siegeCollapseMaxSearchNodes = getAsInt(json, "siegeCollapseMaxSearchNodes",
                defaults.siegeCollapseMaxSearchNodes, state);
        merged.siegeCollapseChecksPerTick = getAsInt(json, "siegeCollapseChecksPerTick",
                defaults.siegeCollapseChecksPerTick, state);
        merged.siegeCollapseBlocksPerTick = getAsInt(json, "siegeCollapseBlocksPerTick",
                defaults.siegeCollapseBlocksPerTick, state);
        merged.siegeCollapseMaxActiveFallingBlocks = getAsInt(
                json, "siegeCollapseMaxActiveFallingBlocks",
                defaults.siegeCollapseMaxActiveFallingBlocks, state);
        merged.siegeCollapseBudgetMillis = getAsDouble(
                json, "siegeCollapseBudgetMillis",
                defaults.siegeCollapseBudgetMillis, state);
        merged.followDistanceInner = getAsDouble(json, "followDistanceInner", defaults.followDistanceInner, state);
        merged.followDistanceOuter = getAsDouble(json, "followDistanceOuter", defaults.followDistanceOuter, state);
        merged.marchWidth = getAsDouble(json, "marchWidth", defaults.marchWidth, state);
        // Out-of-range and non-finite widths are corrected and flagged so the file receives the
        // corrected value: 0.5 becomes 1.0, 40 becomes 32.0, and NaN becomes 2.0.
        if (!Double.isFinite(merged.marchWidth) || merged.marchWidth < 1.0 || merged.marchWidth > 32.0) {
            merged.marchWidth = merged.getMarchWidth();
            state.usedDefault = true;
        }
        merged.pathfindingTasksPerTick = getAsInt(json, "pathfindingTasksPerTick", defaults.pathfindingTasksPerTick, state);
        merged.disperseMoveTargets = getAsBoolean(json, "disperseMoveTargets", defaults.disperseMoveTargets, state);
        merged.baseCombatEntityPathfindingRange = getAsFloat(json, "baseCombatEntityPathfindingRange", defaults.baseCombatEntityPathfindingRange, state);
        merged.soldierLevelCap = getAsInt(json, "soldierLevelCap", defaults.soldierLevelCap, state);
        merged.enableWorshipMechanism = getAsBoolean(json, "enableWorshipMechanism", defaults.enableWorshipMechanism, state);
        merged.allowMeleeAttackCreeper = getAsBoolean(json, "allowMeleeAttackCreeper", defaults.allowMeleeAttackCreeper, state);
        // Must run before the hostile-unit reads below, because it renames the old nullOwner keys
        // inside json so the plain getAsBoolean calls for the new names pick up the old values.
        migrateHostileConfigKeys(json, state);
        // Needs a dedicated reader because two of this setting's fallback keys carry the inverse
        // meaning; see getHostileUnitsFriendlyToEnemy.
        merged.hostileUnitsFriendlyToEnemy = getHostileUnitsFriendlyToEnemy(json, defaults.hostileUnitsFriendlyToEnemy, state);
        merged.removeHostileUnitsInPeacefulWhenFriendlyToEnemy = getAsBoolean(
                json,
                "removeHostileUnitsInPeacefulWhenFriendlyToEnemy",
                defaults.removeHostileUnitsInPeacefulWhenFriendlyToEnemy,
                state
        );
        merged.despawnHostileUnitsWhenFriendlyToEnemy = getAsBoolean(
                json,
                "despawnHostileUnitsWhenFriendlyToEnemy",
                defaults.despawnHostileUnitsWhenFriendlyToEnemy,
                state
        );
        merged.hostileUnitsAggressive = getAsBoolean(json, "hostileUnitsAggressive", defaults.hostileUnitsAggressive, state);
        merged.enablePlayerFriendlyFire = getAsBoolean(json, "enablePlayerFriendlyFire", defaults.enablePlayerFriendlyFire, state);
        merged.playerFriendlyFireDamageMultiplier = getAsDouble(
                json,
                "playerFriendlyFireDamageMultiplier",
                defaults.playerFriendlyFireDamageMultiplier,
                state
        );
        merged.shareExperienceWithPlayer = getAsBoolean(json, "shareExperienceWithPlayer", defaults.shareExperienceWithPlayer, state);
        // These keys have no field. Their presence alone flags a rewrite, and since saveInternal
        // does not write them, the rewritten file no longer contains them.
        if (json.has("allowLevel4ArmySummoning") || json.has("allowNecromancySummoning")) {
            state.usedDefault = true;
        }
        merged.enablePlayerPuppets = getAsBoolean(json, "enablePlayerPuppets", defaults.enablePlayerPuppets, state);
        merged.restorePuppetCommandQueue = getAsBoolean(json, "restorePuppetCommandQueue", defaults.restorePuppetCommandQueue, state);
        merged.freecamSurvivalRange = getAsDouble(json, "freecamSurvivalRange", defaults.freecamSurvivalRange, state);
        merged.freecamBoundaryWarningDistance = getAsDouble(
                json,
                "freecamBoundaryWarningDistance",
                defaults.freecamBoundaryWarningDistance,
                state
        );
        merged.enableRtsFreecamWhitelist = getAsBoolean(
                json,
                "enableRtsFreecamWhitelist",
                defaults.enableRtsFreecamWhitelist,
                state
        );
        // getAsStringList trims names and removes case-insensitive duplicates; those cleanups do
        // not by themselves flag a rewrite.
        merged.rtsFreecamWhitelist = getAsStringList(
                json,
                "rtsFreecamWhitelist",
                defaults.rtsFreecamWhitelist,
                state
        );
        // Checks enableBetterCombatCompat, then enableBetterCombat, then enableBetterMobCombat;
        // the first key holding a readable boolean wins.
        merged.enableBetterCombatCompat = getAsBooleanWithLegacyKeys(
                json,
                "enableBetterCombatCompat",
                defaults.enableBetterCombatCompat,
                state,
                "enableBetterCombat",
                "enableBetterMobCombat"
        );
        merged.enableEpicFightCompat = getAsBoolean(json, "enableEpicFightCompat", defaults.enableEpicFightCompat, state);
        merged.enableEpicKnightsCompat = getAsBoolean(json, "enableEpicKnightsCompat", defaults.enableEpicKnightsCompat, state);
        // Reads the file key enableStructureGeneration, which is the key saveInternal writes for
        // this field.
        merged.enableNearStructureGeneration = getAsBoolean(json, "enableStructureGeneration", defaults.enableNearStructureGeneration, state);
        merged.allowNaturalStructureOverlap = getAsBoolean(
                json,
                "allowNaturalStructureOverlap",
                defaults.allowNaturalStructureOverlap,
                state
        );
        merged.allowManualStructureOverlap = getAsBoolean(
                json,
                "allowManualStructureOverlap",
                defaults.allowManualStructureOverlap,
                state
        );
        // Clamped to 1–80 when read, without flagging a rewrite. A file value of 200 loads as 80
        // but stays 200 on disk until some other change triggers a rewrite.
        double placementBudgetMillis = Math.max(1.0, Math.min(80.0, getAsDouble(
                json,
                "buildingPlacementBudgetMillis",
                defaults.buildingPlacementBudgetMillis,
                state
        )));
        // A version 14 file holding 20 loads as 40, while one holding 25 keeps 25. The comparison
        // uses a small tolerance instead of == on doubles.
        if (fileVersion < 15 && Math.abs(placementBudgetMillis - 20.0) < 0.0001) {
            // Raise the old default of 20 to the new default once; any other
            // value is kept as the user set it.
            placementBudgetMillis = 40.0;
            state.usedDefault = true;
        }
        merged.buildingPlacementBudgetMillis = placementBudgetMillis;
        merged.enableSupplySystem = getAsBoolean(json, "enableSupplySystem", defaults.enableSupplySystem, state);
        // fileVersion is returned beside the flag so readAndMergeConfig can compare it with
        // CONFIG_VERSION.
        return new MergeResult(merged, state.usedDefault, fileVersion);
    }

    /**
     * Copies the whitelist settings from the legacy freecam file into the main
     * config when the main config does not define them yet.
     */
    private static boolean mergeLegacyFreecamConfig(JsonObject json) {
        // Without a legacy file there is nothing to merge, and this step triggers no rewrite.
        if (!LEGACY_FREECAM_CONFIG_FILE.isFile()) {
            return false;
        }
        boolean merged = false;
        // Uses the same two-pass parser; an unparseable legacy file is skipped rather than failing
        // the load.
        JsonObject legacyJson = parseJson(LEGACY_FREECAM_CONFIG_FILE);
        if (legacyJson != null) {
            // Keys already present in the main file win; a legacy value only fills a gap.
            if (!json.has("enableRtsFreecamWhitelist")
                    && legacyJson.has("enableRtsFreecamWhitelist")) {
                // deepCopy keeps the merged json from sharing element objects with the legacy
                // tree.
                json.add("enableRtsFreecamWhitelist",
                        legacyJson.get("enableRtsFreecamWhitelist").deepCopy());
                merged = true;
            }
            if (!json.has("rtsFreecamWhitelist")
                    && legacyJson.has("rtsFreecamWhitelist")) {
                json.add("rtsFreecamWhitelist",
                        legacyJson.get("rtsFreecamWhitelist").deepCopy());
                merged = true;
            }
        }
        return merged;
    }

    /**
     * A missing or non-array value returns a copy of the default list and flags a rewrite.
     * Non-primitive entries such as objects or JSON null are skipped and also flagged.
     */
    private static List<String> getAsStringList(JsonObject json, String key,
                                                List<String> defaultValue, MergeState state) {
        JsonElement element = json.get(key);
        if (element == null || !element.isJsonArray()) {
            state.usedDefault = true;
            // Returns a copy, so the caller can change the list without touching the default
            // instance's list.
            return new ArrayList<>(defaultValue);
        }
        List<String> values = new ArrayList<>();
        for (JsonElement entry : element.getAsJsonArray()) {
            if (entry == null || !entry.isJsonPrimitive()) {
                state.usedDefault = true;
                continue;
            }
            // Numeric primitives are accepted as well, because getAsString renders them as text.
            String value = entry.getAsString().trim();
            // Drops empty names and later case-insensitive duplicates while keeping the first
            // spelling: ["Alpha", " alpha ", "", "Beta"] yields [Alpha, Beta].
            if (!value.isEmpty()
                    && values.stream().noneMatch(existing -> existing.equalsIgnoreCase(value))) {
                values.add(value);
            }
        }
        return values;
    }

    /**
     * Falls back and flags a rewrite whenever tryGetBoolean returns null; see that method for the
     * forms it accepts.
     */
    private static boolean getAsBoolean(JsonObject json, String key, boolean defaultValue, MergeState state) {
        Boolean value = tryGetBoolean(json, key);
        if (value != null) {
            return value;
        }
        state.usedDefault = true;
        return defaultValue;
    }

    private static boolean getAsBooleanWithLegacyKey(JsonObject json, String key, String legacyKey,
                                                     boolean defaultValue, MergeState state) {
        // The single-legacy-key form of getAsBooleanWithLegacyKeys.
        return getAsBooleanWithLegacyKeys(json, key, defaultValue, state, legacyKey);
    }

    /**
     * Legacy keys are tried in the given order, and a hit still flags a rewrite so the value is
     * saved under the current key. The legacy key stays in json but disappears from disk, because
     * saveInternal writes only current keys.
     */
    private static boolean getAsBooleanWithLegacyKeys(JsonObject json, String key, boolean defaultValue,
                                                      MergeState state, String... legacyKeys) {
        Boolean value = tryGetBoolean(json, key);
        if (value != null) {
            return value;
        }
        for (String legacyKey : legacyKeys) {
            Boolean legacyValue = tryGetBoolean(json, legacyKey);
            if (legacyValue != null) {
                state.usedDefault = true;
                return legacyValue;
            }
        }
        state.usedDefault = true;
        return defaultValue;
    }

    private static void migrateHostileConfigKeys(JsonObject json, MergeState state) {
        // Pairs of old and new key names. An old key's value moves to the new name unless the new
        // name is already set; in that case the new value wins and the old key is simply removed.
        String[][] keys = {
                {"nullOwnerUnitsFriendlyToEnemy", "hostileUnitsFriendlyToEnemy"},
                {"removeNullOwnerUnitsInPeacefulWhenFriendlyToEnemy", "removeHostileUnitsInPeacefulWhenFriendlyToEnemy"},
                {"despawnNullOwnerUnitsWhenFriendlyToEnemy", "despawnHostileUnitsWhenFriendlyToEnemy"},
                {"nullOwnerUnitsAggressive", "hostileUnitsAggressive"}
        };
        for (String[] pair : keys) {
            if (json.has(pair[0])) {
                if (!json.has(pair[1])) {
                    // Re-adds the same element under the new name without copying; the old key is
                    // removed right after, so only one name refers to it.
                    json.add(pair[1], json.get(pair[0]));
                }
                json.remove(pair[0]);
                // Flagged even when the old value was discarded, so the rewritten file drops the
                // old key.
                state.usedDefault = true;
            }
        }
    }

    /**
     * Resolution order is the current key, then nullOwnerUnitsAsEnemy taken as is, then the
     * inverse pair nullOwnerUnitsAttackEnemy and enemyAttackNullOwnerUnits. Any fallback flags a
     * rewrite.
     */
    private static boolean getHostileUnitsFriendlyToEnemy(JsonObject json, boolean defaultValue, MergeState state) {
        Boolean value = tryGetBoolean(json, "hostileUnitsFriendlyToEnemy");
        if (value != null) {
            return value;
        }
        Boolean legacyValue = tryGetBoolean(json, "nullOwnerUnitsAsEnemy");
        if (legacyValue != null) {
            state.usedDefault = true;
            return legacyValue;
        }

        Boolean attackEnemy = tryGetBoolean(json, "nullOwnerUnitsAttackEnemy");
        Boolean enemyAttack = tryGetBoolean(json, "enemyAttackNullOwnerUnits");
        if (attackEnemy == null && enemyAttack == null) {
            state.usedDefault = true;
            return defaultValue;
        }

        state.usedDefault = true;
        // With both inverse keys present, units count as friendly when either side does not
        // attack: attackEnemy true with enemyAttack false gives true, and both true gives false.
        if (attackEnemy != null && enemyAttack != null) {
            return !attackEnemy || !enemyAttack;
        }
        // With only one inverse key present, its negation is used: attackEnemy false on its own
        // gives true.
        return attackEnemy != null ? !attackEnemy : !enemyAttack;
    }

    /**
     * Returns null for a missing key, a non-primitive such as an object, array or JSON null, or a
     * string other than true or false, so callers can tell unusable apart from false. Numbers
     * count as true when their int value is non-zero; getAsInt truncates, so 0.5 reads as false
     * and 2 as true.
     */
    private static Boolean tryGetBoolean(JsonObject json, String key) {
        if (!json.has(key)) {
            return null;
        }
        JsonElement element = json.get(key);
        if (!element.isJsonPrimitive()) {
            return null;
        }

        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            return primitive.getAsInt() != 0;
        }
        if (primitive.isString()) {
            // Trimmed and lower-cased before the comparison, so " TRUE " reads as true.
            String value = primitive.getAsString().trim().toLowerCase();
            if ("true".equals(value) || "false".equals(value)) {
                return Boolean.parseBoolean(value);
            }
        }
        return null;
    }

    /**
     * Falls back and flags a rewrite whenever tryGetInt returns null.
     */
    private static int getAsInt(JsonObject json, String key, int defaultValue, MergeState state) {
        Integer value = tryGetInt(json, key);
        if (value != null) {
            return value;
        }
        state.usedDefault = true;
        return defaultValue;
    }

    /**
     * Accepts JSON numbers and numeric strings. Booleans, other text, objects and arrays return
     * null.
     */
    private static Integer tryGetInt(JsonObject json, String key) {
        if (!json.has(key)) {
            return null;
        }
        JsonElement element = json.get(key);
        if (!element.isJsonPrimitive()) {
            return null;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        try {
            if (primitive.isNumber()) {
                // intValue truncates toward zero, so 3.9 reads as 3.
                return primitive.getAsNumber().intValue();
            }
            if (primitive.isString()) {
                // Strings are parsed as a double, then narrowed by Java's double-to-int
                // conversion: "12.7" becomes 12, a value beyond int range becomes
                // Integer.MAX_VALUE or MIN_VALUE, and "NaN" becomes 0.
                return (int) Double.parseDouble(primitive.getAsString());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }

    /**
     * Falls back and flags a rewrite whenever tryGetDouble returns null.
     */
    private static double getAsDouble(JsonObject json, String key, double defaultValue, MergeState state) {
        Double value = tryGetDouble(json, key);
        if (value != null) {
            return value;
        }
        state.usedDefault = true;
        return defaultValue;
    }

    /**
     * Accepts numbers and numeric strings. Double.parseDouble also accepts text such as "NaN" and
     * "Infinity", and this method passes those through unchanged.
     */
    private static Double tryGetDouble(JsonObject json, String key) {
        if (!json.has(key)) {
            return null;
        }
        JsonElement element = json.get(key);
        if (!element.isJsonPrimitive()) {
            return null;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        try {
            if (primitive.isNumber()) {
                return primitive.getAsNumber().doubleValue();
            }
            if (primitive.isString()) {
                return Double.parseDouble(primitive.getAsString());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }

    /**
     * Reads through tryGetDouble and narrows to float, so a value such as 35.1 loads as the
     * nearest float.
     */
    private static float getAsFloat(JsonObject json, String key, float defaultValue, MergeState state) {
        Double value = tryGetDouble(json, key);
        if (value != null) {
            return value.floatValue();
        }
        state.usedDefault = true;
        return defaultValue;
    }

    /**
     * rewriteRequired combines the merge flag, the legacy freecam merge and the version mismatch
     * into the one decision that load acts on.
     */
    private record LoadResult(ServerModConfig config, boolean rewriteRequired) {}

    /**
     * requiresRewrite is the MergeState flag; fileVersion is the version read from the file, or 0
     * when it was absent.
     */
    private record MergeResult(ServerModConfig config, boolean requiresRewrite, int fileVersion) {}

    /**
     * A mutable holder passed to the static helpers so they can report back. Besides fallbacks, it
     * is set for legacy keys, migrations and corrected values, and it means the file should be
     * rewritten.
     */
    private static class MergeState {
        private boolean usedDefault = false;
    }

    // 获取当前应使用的装备文件名
    public static String getCurrentEquipmentFileName() {
        // Epic Knights equipment is chosen only when the setting is on and a mod with id
        // magistuarmory is loaded; if either is false, the plain equipment.json name is returned.
        boolean useEpicKnights = INSTANCE.isEnableEpicKnightsCompat()
                && ModList.get().isLoaded("magistuarmory");
        return useEpicKnights ? "equipment_epic_knights.json" : "equipment.json";
    }
}
