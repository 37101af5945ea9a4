/*
 * Keeps per-player recruitment progress for the whole server: a reputation score clamped to
 * 0..1500, a combat reputation budget and a set of unlock tags, plus campaign reward receipts that
 * each pay only once. The get method shares one instance through the overworld's data storage, and
 * canRecruitUnit reads it to gate desert raider units by unlock tag. Mutators mark the data dirty
 * so the normal SavedData save persists it. grantCampaignReward also writes the same NBT payload
 * straight to the world's data folder at once. Serialization walks playerUnlocks, so every player
 * with reputation or a budget must also have an entry there.
 */
package minelio.hundred_years_war.main.recruitment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

import minelio.hundred_years_war.main.recruitment.data.RecruitmentConfig;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.RewardDataFiles;

public class RecruitmentUnlockData extends SavedData {
    public static final String UNLOCK_DESERT_RAIDER = "desert_raider";
    public static final String UNLOCK_DESERT_RAIDER_ASSASSIN = "desert_raider_assassin";
    private static final String DATA_NAME = "hundred_years_war_recruitment_unlocks";
    private static final String DESERT_RAIDER_RACE = "desert_raider";
    private static final String DESERT_RAIDER_ASSASSIN_UNIT = "desert_raider_assassin";
    private static final Set<String> DESERT_RAIDER_UNLOCK_EXCLUDED_UNITS = Set.of(
            "desert_raider_assassin_chief", "desert_raider_boss");
    /**
     * Every write path keeps reputation in 0..1500. combatBudgets holds one budget per player,
     * created on that player's first combat grant.
     */
    private final Map<UUID, Integer> reputation = new HashMap<>(); private final Map<UUID, CombatReputationBudget> combatBudgets = new HashMap<>();
    private final Set<String> campaignRewardReceipts = new HashSet<>();
    /**
     * Its key set decides which players save writes, so reputation or a budget held by a player
     * missing here would be dropped on save.
     */
    private final Map<UUID, Set<String>> playerUnlocks = new HashMap<>();

    public RecruitmentUnlockData() {
    }

    public RecruitmentUnlockData(CompoundTag tag, HolderLookup.Provider registries) {
        // Type id 8 reads a list of string tags and 10 a list of compound tags; a missing or
        // mistyped list comes back empty.
        ListTag receipts = tag.getList("CampaignRewardReceipts", Tag.TAG_STRING);
        for (int i = 0; i < receipts.size(); i++) campaignRewardReceipts.add(receipts.getString(i));
        ListTag entries = tag.getList("Players", Tag.TAG_COMPOUND);
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entryTag = entries.getCompound(i);
            // Entries without a UUID are skipped entirely. Stored reputation is clamped again, so
            // an edited file holding 2000 loads as 1500.
            if (entryTag.hasUUID("PlayerUuid")) {
                reputation.put(entryTag.getUUID("PlayerUuid"), Math.max(0, Math.min(1500, entryTag.getInt("Reputation"))));
                if (entryTag.contains("CombatReputationBudget", Tag.TAG_COMPOUND))
                    combatBudgets.put(entryTag.getUUID("PlayerUuid"), new CombatReputationBudget(entryTag.getCompound("CombatReputationBudget")));
                Set<String> unlocks = new HashSet<>();
                ListTag unlockTags = entryTag.getList("Unlocks", Tag.TAG_STRING);
                for (int j = 0; j < unlockTags.size(); j++) {
                    String unlock = unlockTags.getString(j);
                    // Blank unlock strings are dropped so they never count as a held unlock.
                    if (!unlock.isBlank()) {
                        unlocks.add(unlock);
                    }
                }
                playerUnlocks.put(entryTag.getUUID("PlayerUuid"), unlocks);
            }
        }
    }

    @Override
    public synchronized CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag entries = new ListTag();
        // Only players present in playerUnlocks are written, with reputation defaulting to 0 when
        // none is stored.
        for (Map.Entry<UUID, Set<String>> entry : playerUnlocks.entrySet()) {
            CompoundTag entryTag = new CompoundTag();
            entryTag.putUUID("PlayerUuid", entry.getKey());
            entryTag.putInt("Reputation", reputation.getOrDefault(entry.getKey(), 0));
            CombatReputationBudget budget = combatBudgets.get(entry.getKey());
            if (budget != null) entryTag.put("CombatReputationBudget", budget.save());
            ListTag unlockTags = new ListTag();
            for (String unlock : entry.getValue()) {
                unlockTags.add(StringTag.valueOf(unlock));
            }
            entryTag.put("Unlocks", unlockTags);
            entries.add(entryTag);
        }
        tag.put("Players", entries);
        ListTag receipts = new ListTag();
        campaignRewardReceipts.forEach(receipt -> receipts.add(StringTag.valueOf(receipt)));
        tag.put("CampaignRewardReceipts", receipts);
        return tag;
    }

    public static RecruitmentUnlockData get(ServerLevel world) {
        // Resolves to the overworld whenever a server is attached, so every dimension shares one
        // instance saved under DATA_NAME.
        ServerLevel storageLevel = world.getServer() != null ? world.getServer().overworld() : world;
        DimensionDataStorage storage = storageLevel.getDataStorage();
        return storage.computeIfAbsent(
                new SavedData.Factory<>(RecruitmentUnlockData::new, RecruitmentUnlockData::new, null),
                DATA_NAME
        );
    }

    public synchronized boolean unlock(UUID playerUuid, String unlockKey) {
        Set<String> unlocks = playerUnlocks.computeIfAbsent(playerUuid, ignored -> new HashSet<>());
        // A duplicate unlock returns false without marking dirty, so repeated grants cause no
        // extra save.
        if (!unlocks.add(unlockKey)) {
            return false;
        }
        setDirty();
        return true;
    }

    public int reputation(UUID player) {
        return reputation.getOrDefault(player, 0);
    }

    /**
     * The sum is done in long so very large amounts cannot wrap, e.g. 1400 + 200 gives 1500 and
     * 100 - 300 gives 0. The empty unlock set is created only so save includes this player.
     */
    public synchronized void addReputation(UUID player, int amount) {
        playerUnlocks.computeIfAbsent(player, ignored -> new HashSet<>());
        reputation.put(player, (int) Math.max(0, Math.min(1500, reputation(player) + (long) amount)));
        setDirty();
    }

    public synchronized int grantCombatReputation(UUID player, int amount, boolean ordinaryMonster, long tick) {
        // Caps the request at the headroom below 1500, e.g. reputation 1450 and amount 100 request
        // 50. Negative amounts become 0 and return before any budget is created.
        int requested = Math.min(Math.max(0, amount), 1500 - reputation(player));
        if (requested == 0) return 0;
        playerUnlocks.computeIfAbsent(player, ignored -> new HashSet<>());
        CombatReputationBudget budget = combatBudgets.computeIfAbsent(player, ignored -> new CombatReputationBudget());
        // The budget decides how much of the request is granted, and that amount goes through
        // addReputation. The data is marked dirty even when the budget grants nothing.
        int awarded = budget.claim(requested, ordinaryMonster, tick);
        if (awarded > 0) addReputation(player, awarded);
        setDirty();
        return awarded;
    }

    public synchronized boolean grantCampaignReward(ServerLevel level, UUID campaign, UUID player, int amount) {
        // The campaign:player receipt makes each reward pay once per pair. A repeat call adds
        // nothing but still rewrites the file and returns the write result.
        String receipt = campaign + ":" + player;
        if (campaignRewardReceipts.add(receipt)) addReputation(player, amount);
        Path destination = level.getServer().getWorldPath(LevelResource.ROOT)
                .resolve("data").resolve("hundred_years_war_recruitment_unlocks.dat");
        return writeRewardData(destination, level.registryAccess());
    }

    public synchronized void save(File file, HolderLookup.Provider registries) {
        // Dirty is cleared only after a successful write, so a failed write is tried again on the
        // next save.
        if (isDirty() && writeRewardData(file.toPath(), registries)) setDirty(false);
    }

    private boolean writeRewardData(Path destination, HolderLookup.Provider registries) {
        // Wraps the payload under a "data" key and stamps the current data version, so the save
        // method and grantCampaignReward write the same layout.
        CompoundTag root = new CompoundTag();
        root.put("data", save(new CompoundTag(), registries));
        NbtUtils.addCurrentDataVersion(root);
        try {
            RewardDataFiles.write(destination, root);
            return true;
        } catch (IOException exception) {
            HywLogger.LOGGER.error("Cannot save recruitment reward data", exception);
            return false;
        }
    }

    /**
     * Returns an immutable copy, so callers cannot change stored unlocks through it.
     */
    public Set<String> tags(UUID player) { return Set.copyOf(playerUnlocks.getOrDefault(player, Set.of())); }

    public boolean hasUnlock(UUID playerUuid, String unlockKey) {
        Set<String> unlocks = playerUnlocks.get(playerUuid);
        return unlocks != null && unlocks.contains(unlockKey);
    }

    public static boolean canRecruitUnit(Player player, RecruitmentConfig.UnitTypeConfig unitType) {
        String requiredUnlock = getRequiredUnlock(unitType);
        // Units with no required unlock, and creative players, are always allowed. On a level that
        // is not a ServerLevel the check returns false.
        if (requiredUnlock == null || player.isCreative()) {
            return true;
        }
        if (!(player.level() instanceof ServerLevel serverLevel)) {
            return false;
        }
        return get(serverLevel).hasUnlock(player.getUUID(), requiredUnlock);
    }

    private static String getRequiredUnlock(RecruitmentConfig.UnitTypeConfig unitType) {
        // Only the normalized desert_raider race is gated. The assassin needs its own unlock, the
        // listed chief and boss need none, and every other unit of that race needs the general
        // desert_raider unlock.
        String raceId = RecruitmentConfigManager.normalizeRaceId(unitType.getRaceId());
        if (!DESERT_RAIDER_RACE.equals(raceId)) {
            return null;
        }
        String unitId = unitType.getId();
        if (DESERT_RAIDER_ASSASSIN_UNIT.equals(unitId)) {
            return UNLOCK_DESERT_RAIDER_ASSASSIN;
        }
        if (DESERT_RAIDER_UNLOCK_EXCLUDED_UNITS.contains(unitId)) {
            return null;
        }
        return UNLOCK_DESERT_RAIDER;
    }
}
