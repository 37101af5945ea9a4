/*
 * Write-ahead log that moves a stored unit into the world exactly once. Before a stored unit's
 * entity is added to a level, prepare writes a record (operation id, unit, army, dimension, exact
 * landing position and the unit's epoch) to data/hyw_army_world_handoff.dat; only when that write
 * succeeded may the entity be spawned. committed or spawnFailed then settle the record in memory,
 * and tick makes the outcome durable (a checkpoint of ArmyData for commits, a rewrite of the log
 * for failures) before dropping it. A record still prepared when the server stopped is uncertain:
 * the entity may or may not have reached the saved world. Such a unit is not released again until
 * either its entity turns up with the recorded epoch (adopt, which completes the handoff) or an
 * operator confirms with "/hyw_army_world retry <unit> <operation> confirm_not_spawned" that it
 * never spawned; that retry raises the unit's epoch so a copy appearing later is removed as stale.
 */
package minelio.hundred_years_war.main.army;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.RewardDataFiles;

/** 单位进入世界的预写日志：先持久化再生成，保证恰好一次。 */
final class ArmyWorldHandoff {
    /** Ticks between two ArmyData checkpoints made to settle committed records. */
    private static final int COMMIT_INTERVAL_TICKS = 20;
    /** Two landings closer than this (squared, horizontal) collide. */
    private static final double LANDING_CLEARANCE_SQR = 1.0D;

    private enum State {
        /** Written (or being written) before the spawn; the spawn follows in the same tick. */
        PREPARED,
        /** Found prepared on load: the spawn's outcome is unknown. */
        UNCERTAIN,
        /** The entity was added; waits for an ArmyData checkpoint. */
        COMMITTED,
        /** The spawn did not happen; waits for the log rewrite. */
        FAILED
    }

    private static final class Record {
        final UUID operation;
        final UUID unit;
        final UUID army;
        final String dimension;
        final Vec3 position;
        final long epoch;
        State state;
        boolean durable;

        Record(UUID operation, UUID unit, UUID army, String dimension, Vec3 position, long epoch, State state) {
            this.operation = operation;
            this.unit = unit;
            this.army = army;
            this.dimension = dimension;
            this.position = position;
            this.epoch = epoch;
            this.state = state;
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Operation", operation);
            tag.putUUID("Unit", unit);
            if (army != null) tag.putUUID("Army", army);
            tag.putString("Dimension", dimension);
            ArmyData.writePosition(tag, position);
            tag.putLong("Epoch", epoch);
            tag.putString("State", state.name());
            tag.putBoolean("Durable", durable);
            return tag;
        }
    }

    private final ArmyData data;
    private final MinecraftServer server;
    private final Path file;
    /** Open records by unit id; a unit has at most one. */
    private final Map<UUID, Record> records = new LinkedHashMap<>();
    /** The log on disk no longer matches the records. */
    private boolean logDirty;
    private long nextCommitAt;

    ArmyWorldHandoff(ArmyData data, MinecraftServer server) {
        this.data = data;
        this.server = server;
        this.file = server.getWorldPath(LevelResource.ROOT).resolve("data").resolve("hyw_army_world_handoff.dat");
        load();
    }

    /**
     * Every record left on disk was written before a spawn whose end was not saved, so it comes
     * back uncertain, except commits the saved ArmyData already shows.
     */
    private void load() {
        if (!Files.exists(file)) return;
        try {
            CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            for (Tag value : root.getList("Records", Tag.TAG_COMPOUND)) {
                CompoundTag tag = (CompoundTag) value;
                if (!tag.hasUUID("Operation") || !tag.hasUUID("Unit")) continue;
                Record record = new Record(tag.getUUID("Operation"), tag.getUUID("Unit"), ArmyData.uuid(tag, "Army"),
                        tag.getString("Dimension"), ArmyData.readPosition(tag), tag.getLong("Epoch"), State.UNCERTAIN);
                record.durable = true;
                records.put(record.unit, record);
            }
        } catch (IOException | RuntimeException exception) {
            HywLogger.LOGGER.error("ArmyWorldHandoff: cannot read {}", file, exception);
        }
    }

    /**
     * Called for every observed entity of a unit. An entity carrying the epoch of the unit's open
     * record is the spawned copy: a unit still recorded as stored is put in the world and the
     * record counts as committed.
     */
    void adopt(ArmyData.Unit unit, BaseCombatEntity entity, UUID owner) {
        Record record = records.get(unit.id);
        if (record == null || record.state == State.FAILED || entity.getArmyEpoch() != record.epoch) return;
        if (unit.presence == ArmyData.Presence.STORED) {
            unit.presence = ArmyData.Presence.WORLD;
            unit.entity = new CompoundTag();
            unit.problem = "";
            HywLogger.LOGGER.info("ArmyWorldHandoff: adopted unit {} of operation {} (owner {})", unit.id, record.operation, owner);
        }
        record.state = State.COMMITTED;
        unit.worldOperation = record.operation;
        data.setDirty();
    }

    /**
     * False while an earlier handoff of the unit is unsettled: uncertain, or settled only in
     * memory. A prepared record of this session does not block, its landing is simply reused.
     */
    boolean readyForAttempt(ArmyData.Unit unit, ArmyData.Army army) {
        Record record = records.get(unit.id);
        if (record == null || record.state == State.PREPARED) return true;
        unit.problem = record.state == State.UNCERTAIN ? "world_handoff_uncertain" : "world_handoff_saving";
        return false;
    }

    /** The recorded landing of the unit, or the given fallback when there is none. */
    Vec3 landing(ArmyData.Unit unit, Vec3 fallback) {
        Record record = records.get(unit.id);
        return record != null && record.state != State.FAILED ? record.position : fallback;
    }

    /** Landing of a prepared record, which the next attempt must use exactly; null if none. */
    Vec3 preparedLanding(ArmyData.Unit unit) {
        Record record = records.get(unit.id);
        return record != null && record.state == State.PREPARED ? record.position : null;
    }

    /** A durably prepared landing is a promise: it is used as written, without a new search. */
    boolean forcedLanding(ArmyData.Unit unit) {
        Record record = records.get(unit.id);
        return record != null && record.state == State.PREPARED && record.durable;
    }

    /** False when another unit's open record lands on the same spot of the dimension. */
    boolean landingAvailable(ArmyData.Unit unit, String dimension, BaseCombatEntity entity, Vec3 position) {
        double clearance = Math.max(LANDING_CLEARANCE_SQR,
                entity == null ? 0.0D : (double) entity.getBbWidth() * entity.getBbWidth());
        for (Record record : records.values()) {
            if (record.unit.equals(unit.id) || record.state == State.FAILED
                    || !record.dimension.equals(dimension)) continue;
            if (ArmyManager.horizontalDistanceSquared(record.position, position) < clearance
                    && Math.abs(record.position.y - position.y) < 2.0D) return false;
        }
        return true;
    }

    /**
     * Writes the record before the spawn. Returns false when the log could not be written; the
     * record then stays prepared in memory so the next attempt reuses its landing.
     */
    boolean prepare(ArmyData.Unit unit, ArmyData.Army army, String dimension, Vec3 position, BaseCombatEntity candidate) {
        Record record = records.get(unit.id);
        if (record == null || record.state != State.PREPARED) {
            record = new Record(UUID.randomUUID(), unit.id, army.id, dimension, position, unit.epoch, State.PREPARED);
            records.put(unit.id, record);
            logDirty = true;
        }
        if (!record.durable) {
            if (!writeLog()) {
                unit.problem = "world_handoff_saving";
                return false;
            }
        }
        unit.worldOperation = record.operation;
        return true;
    }

    /** The entity was added; the record stays open until ArmyData is saved with it. */
    void committed(ArmyData.Unit unit, ArmyData.Army army) {
        Record record = records.get(unit.id);
        if (record == null) return;
        record.state = State.COMMITTED;
        data.setDirty();
    }

    /** The spawn did not happen; the record is dropped once the log is rewritten. */
    void spawnFailed(ArmyData.Unit unit) {
        Record record = records.get(unit.id);
        if (record == null) return;
        if (!record.durable) {
            records.remove(unit.id);
            unit.worldOperation = null;
            return;
        }
        record.state = State.FAILED;
        logDirty = true;
    }

    /**
     * True when no unit of the army has an open record, so everything it landed is saved.
     */
    boolean batchDurable(ArmyData.Army army) {
        for (Record record : records.values()) {
            if (army.id.equals(record.army)) return false;
        }
        return true;
    }

    boolean hasRecordsForArmies(Collection<UUID> armies) {
        for (Record record : records.values()) {
            if (record.army != null && armies.contains(record.army)) return true;
        }
        return false;
    }

    /**
     * Operator confirmation that the unit's uncertain or prepared operation never spawned. The
     * unit's epoch is raised so a late copy is stale, and the change is saved before the record
     * goes. False when no such record exists, the unit is gone, an entity with its id is loaded,
     * or the raised epoch cannot be saved.
     */
    boolean retry(UUID unitId, UUID operation) {
        Record record = records.get(unitId);
        ArmyData.Unit unit = data.units.get(unitId);
        if (record == null || unit == null || !record.operation.equals(operation)
                || record.state != State.UNCERTAIN && record.state != State.PREPARED) return false;
        for (ServerLevel level : server.getAllLevels()) {
            if (level.getEntity(unitId) != null) return false;
        }
        long epochBefore = unit.epoch;
        UUID operationBefore = unit.worldOperation;
        String problemBefore = unit.problem;
        ArmyData.Presence presenceBefore = unit.presence;
        unit.epoch++;
        unit.worldOperation = null;
        unit.problem = "";
        if (unit.presence == ArmyData.Presence.WORLD) {
            unit.presence = ArmyData.Presence.STORED;
        }
        if (!data.checkpoint(server)) {
            // The record stays until the raised epoch is on disk; the unit is left as it was.
            unit.epoch = epochBefore;
            unit.worldOperation = operationBefore;
            unit.problem = problemBefore;
            unit.presence = presenceBefore;
            HywLogger.LOGGER.warn("ArmyWorldHandoff: retry of {} not saved yet", unitId);
            return false;
        }
        records.remove(unitId);
        logDirty = true;
        if (!writeLog()) {
            // The record is dropped from the log on disk with the next write.
            HywLogger.LOGGER.warn("ArmyWorldHandoff: retry of {} not saved yet", unitId);
        }
        HywLogger.LOGGER.info("ArmyWorldHandoff: operator retry of unit {} operation {}", unitId, operation);
        return true;
    }

    /** Every open record, in the order they were written. */
    List<CompoundTag> status() {
        List<CompoundTag> result = new ArrayList<>();
        for (Record record : records.values()) result.add(record.save());
        return result;
    }

    /** The unit's open record, or an empty tag. */
    CompoundTag status(UUID unitId) {
        Record record = records.get(unitId);
        return record == null ? new CompoundTag() : record.save();
    }

    /**
     * Drops records the saved data already settles, makes commits durable with an ArmyData
     * checkpoint every 20 ticks, and rewrites the log when it changed.
     */
    void tick() {
        boolean commits = false;
        var iterator = records.values().iterator();
        while (iterator.hasNext()) {
            Record record = iterator.next();
            ArmyData.Unit unit = data.units.get(record.unit);
            boolean settled = unit == null || !unit.alive() || unit.epoch != record.epoch
                    || record.state == State.UNCERTAIN && unit.presence != ArmyData.Presence.STORED;
            if (settled) {
                if (unit != null && record.operation.equals(unit.worldOperation)) unit.worldOperation = null;
                iterator.remove();
                logDirty = true;
            } else if (record.state == State.COMMITTED) {
                commits = true;
            }
        }
        long now = server.getTickCount();
        if (commits && now >= nextCommitAt) {
            nextCommitAt = now + COMMIT_INTERVAL_TICKS;
            settleCommits();
        }
        if (logDirty) writeLog();
    }

    /** A last settlement when the server stops. */
    void close() {
        if (records.values().stream().anyMatch(record -> record.state == State.COMMITTED)) settleCommits();
        if (logDirty) writeLog();
    }

    private void settleCommits() {
        if (!data.checkpoint(server)) return;
        var iterator = records.values().iterator();
        while (iterator.hasNext()) {
            Record record = iterator.next();
            if (record.state != State.COMMITTED) continue;
            ArmyData.Unit unit = data.units.get(record.unit);
            if (unit != null && record.operation.equals(unit.worldOperation)) unit.worldOperation = null;
            iterator.remove();
            logDirty = true;
        }
        data.setDirty();
    }

    /**
     * Writes the open records atomically; failed ones are left out and so dropped. Every record
     * written counts as durable.
     */
    private boolean writeLog() {
        ListTag list = new ListTag();
        List<Record> written = new ArrayList<>();
        for (Record record : records.values()) {
            if (record.state == State.FAILED) continue;
            list.add(record.save());
            written.add(record);
        }
        CompoundTag root = new CompoundTag();
        root.put("Records", list);
        try {
            RewardDataFiles.write(file, root);
        } catch (IOException | RuntimeException exception) {
            HywLogger.LOGGER.error("ArmyWorldHandoff: cannot write {}", file, exception);
            return false;
        }
        for (Record record : written) record.durable = true;
        records.values().removeIf(record -> {
            if (record.state != State.FAILED) return false;
            ArmyData.Unit unit = data.units.get(record.unit);
            if (unit != null && record.operation.equals(unit.worldOperation)) unit.worldOperation = null;
            return true;
        });
        logDirty = false;
        return true;
    }
}
