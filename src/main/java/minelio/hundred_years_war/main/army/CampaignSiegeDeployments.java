/*
 * Remembers the siege weapons (cannons, mangonels, trebuchets) a campaign has put into the world,
 * so they can be taken out again when the campaign ends even if their chunk was unloaded at the
 * time. Each record lives in the campaign's own compound under "SiegeDeployments" (Unit, Army,
 * Side, Epoch), so it is saved with ArmyData; load rebuilds the in-memory index from it. During
 * cleanup, cleanupNext removes one weapon per call, loading its chunk first when needed, and gives
 * a weapon whose chunk does not come up within 200 tries over to observe, which removes it as soon
 * as it loads. Weapons tracked here are left out of the ordinary soldier cleanup.
 */
package minelio.hundred_years_war.main.army;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.utils.HywLogger;

/** 记录战役部署到世界中的攻城器械，并在战役结束后逐个清理。 */
final class CampaignSiegeDeployments {
    private static final String KEY = "SiegeDeployments";
    private static final Set<String> SIEGE_TYPES = Set.of(
            "hundred_years_war:cannon", "hundred_years_war:mangonels", "hundred_years_war:trebuchets");
    /** Cleanup tries (one per tick) spent waiting for a weapon's chunk before handing it to observe. */
    private static final int MAX_LOAD_ATTEMPTS = 200;

    private final ArmyManager manager;
    /** Tracked weapon by unit id, pointing at its campaign compound. */
    private final Map<UUID, CompoundTag> campaignByUnit = new HashMap<>();
    /** Cleanup tries spent on each weapon, in memory only. */
    private final Map<UUID, Integer> attempts = new HashMap<>();

    CampaignSiegeDeployments(ArmyManager manager) {
        this.manager = manager;
    }

    /** A unit recorded as in the world, having entered it, whose type is a siege weapon. */
    static boolean knownWorldWeapon(ArmyData.Unit unit) {
        return unit != null && unit.presence == ArmyData.Presence.WORLD && unit.enteredWorld
                && SIEGE_TYPES.contains(unit.type);
    }

    /** Indexes the records already saved in the campaign. */
    void load(CompoundTag campaign) {
        for (Tag value : campaign.getList(KEY, Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) value;
            if (entry.hasUUID("Unit")) campaignByUnit.put(entry.getUUID("Unit"), campaign);
        }
    }

    /** Adds the weapon to the campaign's records once; later calls refresh its epoch. */
    void record(CompoundTag campaign, int side, ArmyData.Army army, ArmyData.Unit unit) {
        if (campaign == null || army == null || unit == null) return;
        ListTag list = campaign.getList(KEY, Tag.TAG_COMPOUND);
        CompoundTag entry = find(list, unit.id);
        if (entry == null) {
            entry = new CompoundTag();
            entry.putUUID("Unit", unit.id);
            list.add(entry);
        }
        entry.putUUID("Army", army.id);
        entry.putInt("Side", side);
        entry.putLong("Epoch", unit.epoch);
        campaign.put(KEY, list);
        campaignByUnit.put(unit.id, campaign);
        manager.data.setDirty();
    }

    /**
     * True when the entity is a tracked weapon of a campaign that no longer runs: it is removed
     * and its record closed, and the caller skips all army bookkeeping. Weapons of running
     * campaigns, and untracked entities, return false.
     */
    boolean observe(BaseCombatEntity entity, ArmyData.Unit unit) {
        CompoundTag campaign = campaignByUnit.get(entity.getUUID());
        if (campaign == null || running(campaign)) return false;
        CompoundTag entry = find(campaign.getList(KEY, Tag.TAG_COMPOUND), entity.getUUID());
        if (entry != null && entry.getLong("Epoch") > entity.getArmyEpoch()) return false;
        retire(campaign, entity.getUUID(), unit, entity);
        return true;
    }

    /**
     * One cleanup step for the side: true while a weapon of that side was removed or is still
     * waiting for its chunk, false once the side has none left.
     */
    boolean cleanupNext(CompoundTag campaign, int side) {
        ListTag list = campaign.getList(KEY, Tag.TAG_COMPOUND);
        for (Tag value : list) {
            CompoundTag entry = (CompoundTag) value;
            if (entry.getInt("Side") != side || entry.getBoolean("Abandoned")) continue;
            UUID id = entry.getUUID("Unit");
            ArmyData.Unit unit = manager.data.units.get(id);
            BaseCombatEntity entity = unit == null ? null : manager.entity(unit);
            if (entity == null && unit != null && unit.presence == ArmyData.Presence.WORLD) {
                ServerLevel level = manager.level(unit.dimension);
                if (level != null && level.getEntity(id) instanceof BaseCombatEntity loaded) entity = loaded;
            }
            if (entity != null || unit == null || unit.presence != ArmyData.Presence.WORLD) {
                retire(campaign, id, unit, entity);
                return true;
            }
            int tries = attempts.merge(id, 1, Integer::sum);
            if (tries > MAX_LOAD_ATTEMPTS) {
                // The weapon stays tracked; observe removes it whenever its chunk loads.
                entry.putBoolean("Abandoned", true);
                unit.presence = ArmyData.Presence.DEAD;
                unit.entity = new CompoundTag();
                unit.operation = ArmyData.Operation.NONE;
                attempts.remove(id);
                manager.invalidateMembership();
                manager.data.setDirty();
                HywLogger.LOGGER.warn("CampaignSiegeDeployments: weapon {} not loaded, removed when it next loads", id);
                return true;
            }
            manager.tickets.request(unit.dimension, BlockPos.containing(unit.position));
            return true;
        }
        return false;
    }

    /** Tracked weapons are cleaned up here, never by the ordinary soldier removal. */
    boolean excludedFromCleanup(ArmyData.Unit unit) {
        return unit != null && campaignByUnit.containsKey(unit.id);
    }

    void clear() {
        campaignByUnit.clear();
        attempts.clear();
    }

    /** Marks the unit dead, removes the entity if given and closes the record. */
    private void retire(CompoundTag campaign, UUID id, ArmyData.Unit unit, BaseCombatEntity entity) {
        if (unit != null) {
            unit.presence = ArmyData.Presence.DEAD;
            unit.entity = new CompoundTag();
            unit.operation = ArmyData.Operation.NONE;
            manager.invalidateMembership();
        }
        if (entity != null && !entity.isRemoved()) ArmyEntityStorage.removeWithPoof(entity);
        ListTag list = campaign.getList(KEY, Tag.TAG_COMPOUND);
        list.removeIf(value -> value instanceof CompoundTag entry && entry.hasUUID("Unit") && entry.getUUID("Unit").equals(id));
        campaign.put(KEY, list);
        campaignByUnit.remove(id);
        attempts.remove(id);
        manager.data.setDirty();
    }

    private static CompoundTag find(ListTag list, UUID id) {
        for (Tag value : list) {
            if (value instanceof CompoundTag entry && entry.hasUUID("Unit") && entry.getUUID("Unit").equals(id)) return entry;
        }
        return null;
    }

    private static boolean running(CompoundTag campaign) {
        String state = campaign.getString("State");
        return state.equals("active") || state.equals("preparing");
    }
}
