/*
 * Server-wide saved state of the army system, kept with the overworld's saved data as
 * data/hundred_years_war_armies.dat. It holds every army and unit record, the bodies and returned
 * items of possession sessions, recruitment contracts, the campaign tag, legacy terrain tables
 * that the map atlas migrates once, and a random map world id that names the map tile folder.
 * ArmyManager and its subsystems read and change the public fields directly and call setDirty;
 * before a change that cannot be undone in the world (a possession swap, a campaign reward) they
 * call checkpoint, which writes the file at once and reports whether that worked. Army and Unit
 * are plain mutable records; save writes them in the layout their load reads, and that same layout
 * is what army screens receive as summaries (Id, Name, Dimension, X/Y/Z, Fleet, Deployment,
 * Presence, Type, ...).
 */
package minelio.hundred_years_war.main.army;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.RewardDataFiles;

public final class ArmyData extends SavedData {
    /** Saved-data name; the file is data/NAME.dat under the world folder. */
    private static final String NAME = "hundred_years_war_armies";
    /**
     * Entity type ids of the ships; a fleet takes only these, a land army none of them.
     */
    private static final Set<String> NAVAL_TYPES = Set.of(
            "hundred_years_war:english_transport_ship", "hundred_years_war:english_hulk",
            "hundred_years_war:english_carrack", "hundred_years_war:english_galley",
            "hundred_years_war:french_transport_ship", "hundred_years_war:french_war_cog",
            "hundred_years_war:french_galleass", "hundred_years_war:french_carrack",
            "hundred_years_war:french_galley", "hundred_years_war:chinese_transport_ship",
            "hundred_years_war:chinese_junk", "hundred_years_war:chinese_war_junk",
            "hundred_years_war:chinese_baochuan", "hundred_years_war:japanese_transport_ship",
            "hundred_years_war:japanese_junk", "hundred_years_war:japanese_war_junk",
            "hundred_years_war:japanese_atakebune");

    public enum Role { GENERAL, RESIDENT, RESERVE, UNASSIGNED }
    /** Where the unit currently is: a live entity, a stored snapshot, a possessed body, or gone. */
    public enum Presence { WORLD, STORED, POSSESSED, DEAD }
    /** Transfer the unit is in the middle of. */
    public enum Operation { NONE, RECALL, RELEASE, STORE, SWAP }
    public enum Deployment { IDLE, DEPLOYED, RECALLING, WITHDRAWING }
    /** World presence of an army: position-only, landing, or fully in the world. */
    public enum WorldPhase { VIRTUAL, MATERIALIZING, MATERIALIZED }

    public final Map<UUID, Army> armies = new LinkedHashMap<>();
    public final Map<UUID, Unit> units = new LinkedHashMap<>();
    /** Saved player state of each running possession, by player. */
    public final Map<UUID, CompoundTag> bodies = new LinkedHashMap<>();
    /** Bodies of finished possessions kept until the player's recovery is applied. */
    public final Map<UUID, CompoundTag> completedBodies = new LinkedHashMap<>();
    /** Player to the session id of the possession it last finished. */
    public final Map<UUID, UUID> completedSessions = new LinkedHashMap<>();
    /** Items owed back to players, handed out when they are next online. */
    public final Map<UUID, ListTag> returnItems = new LinkedHashMap<>();
    /** Recruitment contracts, one compound each. */
    public ListTag recruitment = new ListTag();
    /** Campaign state, one entry per campaign key. */
    public CompoundTag campaigns = new CompoundTag();
    /** Legacy map colours per dimension and chunk, emptied once migrated to tile files. */
    public final Map<String, LinkedHashMap<Long, Integer>> terrain = new LinkedHashMap<>();
    /** Legacy per-chunk colour details per dimension, emptied once migrated. */
    public final Map<String, LinkedHashMap<Long, int[]>> terrainDetails = new LinkedHashMap<>();
    private UUID mapWorldId = UUID.randomUUID();

    public ArmyData() {
    }

    /**
     * Records that fail to load are skipped with a warning, so one bad entry never drops the rest.
     */
    public ArmyData(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag.hasUUID("MapWorldId")) {
            mapWorldId = tag.getUUID("MapWorldId");
        }
        for (Tag entry : tag.getList("Armies", Tag.TAG_COMPOUND)) {
            try {
                Army army = Army.fromTag((CompoundTag) entry);
                armies.put(army.id, army);
            } catch (RuntimeException exception) {
                HywLogger.LOGGER.warn("ArmyData: skipped unreadable army {}", entry, exception);
            }
        }
        for (Tag entry : tag.getList("Units", Tag.TAG_COMPOUND)) {
            try {
                Unit unit = Unit.fromTag((CompoundTag) entry);
                units.put(unit.id, unit);
            } catch (RuntimeException exception) {
                HywLogger.LOGGER.warn("ArmyData: skipped unreadable unit {}", entry, exception);
            }
        }
        loadCompounds(tag.getList("Bodies", Tag.TAG_COMPOUND), bodies);
        loadCompounds(tag.getList("CompletedBodies", Tag.TAG_COMPOUND), completedBodies);
        for (Tag value : tag.getList("CompletedSessions", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) value;
            if (entry.hasUUID("Player") && entry.hasUUID("Session")) {
                completedSessions.put(entry.getUUID("Player"), entry.getUUID("Session"));
            }
        }
        for (Tag value : tag.getList("ReturnItems", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) value;
            if (entry.hasUUID("Player")) {
                returnItems.put(entry.getUUID("Player"), entry.getList("Items", Tag.TAG_COMPOUND));
            }
        }
        recruitment = tag.getList("Recruitment", Tag.TAG_COMPOUND);
        campaigns = tag.getCompound("Campaigns");
        CompoundTag terrainTag = tag.getCompound("Terrain");
        for (String dimension : terrainTag.getAllKeys()) {
            CompoundTag cells = terrainTag.getCompound(dimension);
            long[] keys = cells.getLongArray("Keys");
            int[] colors = cells.getIntArray("Colors");
            LinkedHashMap<Long, Integer> map = new LinkedHashMap<>();
            for (int i = 0; i < Math.min(keys.length, colors.length); i++) {
                map.put(keys[i], colors[i]);
            }
            if (!map.isEmpty()) {
                terrain.put(dimension, map);
            }
        }
        CompoundTag detailTag = tag.getCompound("TerrainDetails");
        for (String dimension : detailTag.getAllKeys()) {
            LinkedHashMap<Long, int[]> map = new LinkedHashMap<>();
            for (Tag value : detailTag.getList(dimension, Tag.TAG_COMPOUND)) {
                CompoundTag entry = (CompoundTag) value;
                map.put(entry.getLong("Chunk"), entry.getIntArray("Colors"));
            }
            if (!map.isEmpty()) {
                terrainDetails.put(dimension, map);
            }
        }
    }

    /** The server's army data, loaded from or created in the overworld's data storage. */
    public static ArmyData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(ArmyData::new, ArmyData::new, null), NAME);
    }

    /** Stable id of this world's map tiles; clients key their tile cache by it. */
    public UUID mapWorldId() {
        return mapWorldId;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putUUID("MapWorldId", mapWorldId);
        ListTag armyList = new ListTag();
        for (Army army : armies.values()) {
            armyList.add(army.save());
        }
        tag.put("Armies", armyList);
        ListTag unitList = new ListTag();
        for (Unit unit : units.values()) {
            unitList.add(unit.save());
        }
        tag.put("Units", unitList);
        tag.put("Bodies", saveCompounds(bodies));
        tag.put("CompletedBodies", saveCompounds(completedBodies));
        ListTag sessions = new ListTag();
        completedSessions.forEach((player, session) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Player", player);
            entry.putUUID("Session", session);
            sessions.add(entry);
        });
        tag.put("CompletedSessions", sessions);
        ListTag items = new ListTag();
        returnItems.forEach((player, list) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Player", player);
            entry.put("Items", list.copy());
            items.add(entry);
        });
        tag.put("ReturnItems", items);
        tag.put("Recruitment", recruitment.copy());
        tag.put("Campaigns", campaigns.copy());
        CompoundTag terrainTag = new CompoundTag();
        terrain.forEach((dimension, cells) -> {
            long[] keys = new long[cells.size()];
            int[] colors = new int[cells.size()];
            int index = 0;
            for (Map.Entry<Long, Integer> cell : cells.entrySet()) {
                keys[index] = cell.getKey();
                colors[index++] = cell.getValue();
            }
            CompoundTag entry = new CompoundTag();
            entry.putLongArray("Keys", keys);
            entry.putIntArray("Colors", colors);
            terrainTag.put(dimension, entry);
        });
        tag.put("Terrain", terrainTag);
        CompoundTag detailTag = new CompoundTag();
        terrainDetails.forEach((dimension, chunks) -> {
            ListTag list = new ListTag();
            chunks.forEach((chunk, colors) -> {
                CompoundTag entry = new CompoundTag();
                entry.putLong("Chunk", chunk);
                entry.putIntArray("Colors", colors);
                list.add(entry);
            });
            detailTag.put(dimension, list);
        });
        tag.put("TerrainDetails", detailTag);
        return tag;
    }

    /**
     * Writes the whole state now, atomically (temporary file, then move), in the layout the data
     * storage reads at start-up. Returns false, keeping the data dirty, when the write fails; the
     * caller then must not go on with the change it wanted to make durable.
     */
    public boolean checkpoint(MinecraftServer server) {
        setDirty();
        Path file = server.getWorldPath(LevelResource.ROOT).resolve("data").resolve(NAME + ".dat");
        try {
            CompoundTag root = new CompoundTag();
            root.put("data", save(new CompoundTag(), server.registryAccess()));
            NbtUtils.addCurrentDataVersion(root);
            RewardDataFiles.write(file, root);
            setDirty(false);
            return true;
        } catch (IOException | RuntimeException exception) {
            HywLogger.LOGGER.error("ArmyData: checkpoint of {} failed", file, exception);
            return false;
        }
    }

    /** The UUID stored under key, or null when the tag has none. */
    public static UUID uuid(CompoundTag tag, String key) {
        return tag != null && tag.hasUUID(key) ? tag.getUUID(key) : null;
    }

    public static Vec3 readPosition(CompoundTag tag) {
        return new Vec3(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
    }

    public static void writePosition(CompoundTag tag, Vec3 position) {
        tag.putDouble("X", position.x);
        tag.putDouble("Y", position.y);
        tag.putDouble("Z", position.z);
    }

    /** True for the entity type id of a ship. */
    public static boolean isNavalType(String type) {
        return type != null && NAVAL_TYPES.contains(type);
    }

    private static void loadCompounds(ListTag list, Map<UUID, CompoundTag> target) {
        for (Tag value : list) {
            CompoundTag entry = (CompoundTag) value;
            if (entry.hasUUID("Key")) {
                target.put(entry.getUUID("Key"), entry.getCompound("Value"));
            }
        }
    }

    private static ListTag saveCompounds(Map<UUID, CompoundTag> source) {
        ListTag list = new ListTag();
        source.forEach((key, value) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Key", key);
            entry.put("Value", value.copy());
            list.add(entry);
        });
        return list;
    }

    private static ListTag saveUuids(Iterable<UUID> ids) {
        ListTag list = new ListTag();
        for (UUID id : ids) {
            list.add(NbtUtils.createUUID(id));
        }
        return list;
    }

    private static List<UUID> loadUuids(CompoundTag tag, String key) {
        List<UUID> ids = new ArrayList<>();
        for (Tag value : tag.getList(key, Tag.TAG_INT_ARRAY)) {
            ids.add(NbtUtils.loadUUID(value));
        }
        return ids;
    }

    private static <E extends Enum<E>> E readEnum(CompoundTag tag, String key, Class<E> type, E fallback) {
        try {
            return tag.contains(key, Tag.TAG_STRING) ? Enum.valueOf(type, tag.getString(key)) : fallback;
        } catch (IllegalArgumentException exception) {
            return fallback;
        }
    }

    private static void putUuid(CompoundTag tag, String key, UUID value) {
        if (value != null) {
            tag.putUUID(key, value);
        }
    }

    private static void putPos(CompoundTag tag, String key, BlockPos value) {
        if (value != null) {
            tag.putLong(key, value.asLong());
        }
    }

    private static BlockPos readPos(CompoundTag tag, String key) {
        return tag.contains(key, Tag.TAG_LONG) ? BlockPos.of(tag.getLong(key)) : null;
    }

    /**
     * One army or fleet: who owns it, where it stands, its general, limits, march route, battle
     * and campaign state. Fleets have their own, smaller limits (configureFleet).
     */
    public static final class Army {
        public final UUID id;
        public UUID owner;
        public String name;
        public String dimension;
        public Vec3 position;
        private boolean fleet;
        /** Unit id of the general, or null while the army has none. */
        public UUID general;
        public boolean archived;
        public boolean autoDeploy;
        public Deployment deployment = Deployment.IDLE;
        /** Current march target, or null. */
        public BlockPos destination;
        /** Further march targets after destination, in order. */
        public final Deque<BlockPos> marchWaypoints = new ArrayDeque<>();
        /** Attack-move flag of each waypoint, parallel to marchWaypoints. */
        public final Deque<Boolean> marchWaypointAttacks = new ArrayDeque<>();
        /** Block of the planted army flag, or null. */
        public BlockPos flag;
        /** Entity id of the planted flag entity, or null. */
        public UUID flagEntity;
        /** Where an autonomous army attacks, or the point it defends. */
        public BlockPos objective;
        public boolean defending;
        /** Saved squad state of the battle controller. */
        public ListTag battleSquads = new ListTag();
        public ArmyReinforcements reinforcements = new ArmyReinforcements();
        /** Number of waves sent so far. */
        public int wave;
        public int waveSize;
        /** Reserve units of the wave now landing. */
        public final Set<UUID> pendingWave = new LinkedHashSet<>();
        public long nextWaveAt;
        /** How many units may stand in the field at once. */
        public int fieldLimit;
        public int residentLimit;
        public long recallCooldownUntil;
        public boolean recallBatchCooling;
        public int withdrawTicks;
        /** Fights on its own (campaign regiments and battles started by the battle controller). */
        public boolean autonomous;
        public boolean npcCampaign;
        /** World-simulation group this army belongs to, or null. */
        public UUID worldGroup;
        public WorldPhase worldPhase = WorldPhase.MATERIALIZED;
        /** False for records from before world phases were saved; the world simulation sets it. */
        public boolean worldPhaseKnown;
        public int worldPlanningTicks;
        public boolean worldAnchorReady;
        public boolean worldDeparted;
        /** Reason the last world deployment failed; empty when none. */
        public String worldDeploymentFailure = "";
        public boolean successionAttackMove;
        public boolean successionCheckpointPending;
        /** Reserves called in to escort a new general, by unit id. */
        public final List<UUID> successionReinforcements = new ArrayList<>();
        public boolean successionResumePending;
        public int campaignReserveCapacity;
        /** Where and in which dimension the last general died, or null. */
        public String deathDimension;
        public Vec3 deathPosition;
        public boolean fleetMarchAttack;
        /** Ships that keep their own march orders instead of the fleet's. */
        public final Set<UUID> fleetMarchOverrides = new LinkedHashSet<>();
        /** The army deployed in formation and is driven by the battle controller. */
        public boolean formationDeployment;

        public Army(UUID id, UUID owner, String name, String dim, Vec3 pos) {
            this.id = id;
            this.owner = owner;
            this.name = name;
            this.dimension = dim;
            this.position = pos;
            this.residentLimit = 16;
            this.fieldLimit = 60;
            this.waveSize = 20;
        }

        public boolean isFleet() {
            return fleet;
        }

        /** Turns a new army into a fleet with the fleet limits. */
        public void configureFleet() {
            fleet = true;
            residentLimit = 4;
            fieldLimit = 8;
            waveSize = 4;
        }

        public int reserveMultiplier() {
            return fleet ? 2 : 5;
        }

        public int reserveLimitForResidents(int residents) {
            return residents * reserveMultiplier();
        }

        /** Reserves allowed besides the residents: the resident limit times the multiplier. */
        public int reserveLimit() {
            return reserveLimitForResidents(residentLimit);
        }

        public int maxFieldLimit() {
            return fleet ? 16 : 120;
        }

        public int minResidentLimit() {
            return fleet ? 1 : 8;
        }

        public int maxResidentLimit() {
            return fleet ? 12 : 64;
        }

        /** Distance from the army position within which the general must stay in battle. */
        public int battleRadius() {
            return fleet ? 160 : 64;
        }

        /** Distance at which an enemy makes an auto-deploying army deploy. */
        public int autoDeployRange() {
            return fleet ? 96 : 48;
        }

        /** Fleets take ships only, land armies anything but ships. */
        public boolean accepts(Unit unit) {
            return unit != null && unit.naval == fleet;
        }

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Id", id);
            putUuid(tag, "Owner", owner);
            tag.putString("Name", name == null ? "" : name);
            tag.putString("Dimension", dimension == null ? "" : dimension);
            writePosition(tag, position == null ? Vec3.ZERO : position);
            tag.putBoolean("Fleet", fleet);
            putUuid(tag, "General", general);
            tag.putBoolean("Archived", archived);
            tag.putBoolean("AutoDeploy", autoDeploy);
            tag.putString("Deployment", deployment.name());
            putPos(tag, "Destination", destination);
            tag.putLongArray("MarchWaypoints", marchWaypoints.stream().mapToLong(BlockPos::asLong).toArray());
            byte[] attacks = new byte[marchWaypointAttacks.size()];
            int index = 0;
            for (Boolean attack : marchWaypointAttacks) {
                attacks[index++] = (byte) (Boolean.TRUE.equals(attack) ? 1 : 0);
            }
            tag.put("MarchWaypointAttacks", new ByteArrayTag(attacks));
            putPos(tag, "Flag", flag);
            putUuid(tag, "FlagEntity", flagEntity);
            putPos(tag, "Objective", objective);
            tag.putBoolean("Defending", defending);
            tag.put("BattleSquads", battleSquads.copy());
            tag.put("Reinforcements", reinforcements.save());
            tag.putInt("Wave", wave);
            tag.putInt("WaveSize", waveSize);
            tag.put("PendingWave", saveUuids(pendingWave));
            tag.putLong("NextWaveAt", nextWaveAt);
            tag.putInt("FieldLimit", fieldLimit);
            tag.putInt("ResidentLimit", residentLimit);
            tag.putLong("RecallCooldownUntil", recallCooldownUntil);
            tag.putBoolean("RecallBatchCooling", recallBatchCooling);
            tag.putInt("WithdrawTicks", withdrawTicks);
            tag.putBoolean("Autonomous", autonomous);
            tag.putBoolean("NpcCampaign", npcCampaign);
            putUuid(tag, "WorldGroup", worldGroup);
            tag.putString("WorldPhase", worldPhase.name());
            tag.putBoolean("WorldPhaseKnown", worldPhaseKnown);
            tag.putInt("WorldPlanningTicks", worldPlanningTicks);
            tag.putBoolean("WorldAnchorReady", worldAnchorReady);
            tag.putBoolean("WorldDeparted", worldDeparted);
            tag.putString("WorldDeploymentFailure", worldDeploymentFailure == null ? "" : worldDeploymentFailure);
            tag.putBoolean("SuccessionAttackMove", successionAttackMove);
            tag.putBoolean("SuccessionCheckpointPending", successionCheckpointPending);
            tag.put("SuccessionReinforcements", saveUuids(successionReinforcements));
            tag.putBoolean("SuccessionResumePending", successionResumePending);
            tag.putInt("CampaignReserveCapacity", campaignReserveCapacity);
            if (deathDimension != null) {
                tag.putString("DeathDimension", deathDimension);
            }
            if (deathPosition != null) {
                CompoundTag death = new CompoundTag();
                writePosition(death, deathPosition);
                tag.put("DeathPosition", death);
            }
            tag.putBoolean("FleetMarchAttack", fleetMarchAttack);
            tag.put("FleetMarchOverrides", saveUuids(fleetMarchOverrides));
            tag.putBoolean("FormationDeployment", formationDeployment);
            return tag;
        }

        static Army fromTag(CompoundTag tag) {
            Army army = new Army(tag.getUUID("Id"), uuid(tag, "Owner"), tag.getString("Name"),
                    tag.getString("Dimension"), readPosition(tag));
            army.fleet = tag.getBoolean("Fleet");
            if (army.fleet) {
                army.configureFleet();
            }
            army.general = uuid(tag, "General");
            army.archived = tag.getBoolean("Archived");
            army.autoDeploy = tag.getBoolean("AutoDeploy");
            army.deployment = readEnum(tag, "Deployment", Deployment.class, Deployment.IDLE);
            army.destination = readPos(tag, "Destination");
            for (long point : tag.getLongArray("MarchWaypoints")) {
                army.marchWaypoints.addLast(BlockPos.of(point));
            }
            byte[] attacks = tag.getByteArray("MarchWaypointAttacks");
            // The two queues stay the same length: missing flags read as plain moves.
            for (int i = 0; i < army.marchWaypoints.size(); i++) {
                army.marchWaypointAttacks.addLast(i < attacks.length && attacks[i] != 0);
            }
            army.flag = readPos(tag, "Flag");
            army.flagEntity = uuid(tag, "FlagEntity");
            army.objective = readPos(tag, "Objective");
            army.defending = tag.getBoolean("Defending");
            army.battleSquads = tag.getList("BattleSquads", Tag.TAG_COMPOUND);
            army.wave = tag.getInt("Wave");
            if (tag.contains("WaveSize")) {
                army.waveSize = tag.getInt("WaveSize");
            }
            army.pendingWave.addAll(loadUuids(tag, "PendingWave"));
            army.nextWaveAt = tag.getLong("NextWaveAt");
            if (tag.contains("FieldLimit")) {
                army.fieldLimit = tag.getInt("FieldLimit");
            }
            if (tag.contains("ResidentLimit")) {
                army.residentLimit = tag.getInt("ResidentLimit");
            }
            army.reinforcements.load(tag.getCompound("Reinforcements"), army.fieldLimit);
            army.recallCooldownUntil = tag.getLong("RecallCooldownUntil");
            army.recallBatchCooling = tag.getBoolean("RecallBatchCooling");
            army.withdrawTicks = tag.getInt("WithdrawTicks");
            army.autonomous = tag.getBoolean("Autonomous");
            army.npcCampaign = tag.getBoolean("NpcCampaign");
            army.worldGroup = uuid(tag, "WorldGroup");
            army.worldPhase = readEnum(tag, "WorldPhase", WorldPhase.class, WorldPhase.MATERIALIZED);
            army.worldPhaseKnown = tag.getBoolean("WorldPhaseKnown");
            army.worldPlanningTicks = tag.getInt("WorldPlanningTicks");
            army.worldAnchorReady = tag.getBoolean("WorldAnchorReady");
            army.worldDeparted = tag.getBoolean("WorldDeparted");
            army.worldDeploymentFailure = tag.getString("WorldDeploymentFailure");
            army.successionAttackMove = tag.getBoolean("SuccessionAttackMove");
            army.successionCheckpointPending = tag.getBoolean("SuccessionCheckpointPending");
            army.successionReinforcements.addAll(loadUuids(tag, "SuccessionReinforcements"));
            army.successionResumePending = tag.getBoolean("SuccessionResumePending");
            army.campaignReserveCapacity = tag.getInt("CampaignReserveCapacity");
            army.deathDimension = tag.contains("DeathDimension", Tag.TAG_STRING) ? tag.getString("DeathDimension") : null;
            army.deathPosition = tag.contains("DeathPosition", Tag.TAG_COMPOUND)
                    ? readPosition(tag.getCompound("DeathPosition")) : null;
            army.fleetMarchAttack = tag.getBoolean("FleetMarchAttack");
            army.fleetMarchOverrides.addAll(loadUuids(tag, "FleetMarchOverrides"));
            army.formationDeployment = tag.getBoolean("FormationDeployment");
            return army;
        }
    }

    /**
     * One soldier or ship of a player or campaign: its army and role, where it is, the stored
     * entity snapshot while it is out of the world, and the bookkeeping of transfers between the
     * world and storage.
     */
    public static final class Unit {
        public final UUID id;
        public UUID owner;
        /** Army the unit belongs to, or null while unassigned. */
        public UUID army;
        public Role role = Role.UNASSIGNED;
        public Presence presence = Presence.WORLD;
        public Operation operation = Operation.NONE;
        /** Entity snapshot while stored; empty while the unit is in the world. */
        public CompoundTag entity = new CompoundTag();
        /** Entity type id, such as hundred_years_war:archer. */
        public String type = "";
        public int equipmentTier;
        /** Formation contract the unit was recruited into, or null. */
        public UUID formation;
        public float health;
        public float maxHealth;
        public CompoundTag inventory = new CompoundTag();
        /** Last known position and dimension. */
        public Vec3 position = Vec3.ZERO;
        public String dimension = "minecraft:overworld";
        /** Experience level of the unit. */
        public int level;
        /**
         * Raised whenever the unit's entity is replaced or dies; an entity whose own epoch is
         * older is a stale copy.
         */
        public long epoch;
        public boolean enteredWorld;
        /** False for records saved before EnteredWorld existed. */
        public boolean enteredWorldKnown = true;
        public int initialLandingStage;
        public int initialAddFailures;
        public boolean naval;
        /** Last problem key shown for the unit; empty when none. */
        public String problem = "";
        /** Unit this one is being swapped with, or null. */
        public UUID swapPartner;
        public int recallTicks;
        public int recallTotal;
        public boolean pendingArmyRecall;
        public boolean releaseAtPosition;
        public boolean unassignAfterRelease;
        public boolean previousNoAi;
        public boolean previousMountNoAi;
        public boolean restoreAiOnLoad;
        public boolean resetOrdersOnLoad;
        public String customName = "";
        /** Open world hand-off operation of the unit, or null. */
        public UUID worldOperation;

        public Unit(UUID id, UUID owner) {
            this.id = id;
            this.owner = owner;
        }

        public boolean alive() {
            return presence != Presence.DEAD;
        }

        /** The record without its entity snapshot and inventory, as sent to army screens. */
        public CompoundTag summary() {
            CompoundTag tag = save();
            tag.remove("Entity");
            tag.remove("Inventory");
            return tag;
        }

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Id", id);
            putUuid(tag, "Owner", owner);
            putUuid(tag, "Army", army);
            tag.putString("Role", role.name());
            tag.putString("Presence", presence.name());
            tag.putString("Operation", operation.name());
            tag.put("Entity", entity.copy());
            tag.putString("Type", type == null ? "" : type);
            tag.putInt("EquipmentTier", equipmentTier);
            putUuid(tag, "Formation", formation);
            tag.putFloat("Health", health);
            tag.putFloat("MaxHealth", maxHealth);
            tag.put("Inventory", inventory.copy());
            writePosition(tag, position == null ? Vec3.ZERO : position);
            tag.putString("Dimension", dimension == null ? "" : dimension);
            tag.putInt("Level", level);
            tag.putLong("Epoch", epoch);
            tag.putBoolean("EnteredWorld", enteredWorld);
            tag.putInt("InitialLandingStage", initialLandingStage);
            tag.putInt("InitialAddFailures", initialAddFailures);
            tag.putBoolean("Naval", naval);
            tag.putString("Problem", problem == null ? "" : problem);
            putUuid(tag, "SwapPartner", swapPartner);
            tag.putInt("RecallTicks", recallTicks);
            tag.putInt("RecallTotal", recallTotal);
            tag.putBoolean("PendingArmyRecall", pendingArmyRecall);
            tag.putBoolean("ReleaseAtPosition", releaseAtPosition);
            tag.putBoolean("UnassignAfterRelease", unassignAfterRelease);
            tag.putBoolean("PreviousNoAi", previousNoAi);
            tag.putBoolean("PreviousMountNoAi", previousMountNoAi);
            tag.putBoolean("RestoreAiOnLoad", restoreAiOnLoad);
            tag.putBoolean("ResetOrdersOnLoad", resetOrdersOnLoad);
            tag.putString("CustomName", customName == null ? "" : customName);
            putUuid(tag, "WorldOperation", worldOperation);
            return tag;
        }

        public static Unit fromTag(CompoundTag tag) {
            Unit unit = new Unit(tag.getUUID("Id"), uuid(tag, "Owner"));
            unit.army = uuid(tag, "Army");
            unit.role = readEnum(tag, "Role", Role.class, Role.UNASSIGNED);
            unit.presence = readEnum(tag, "Presence", Presence.class, Presence.STORED);
            unit.operation = readEnum(tag, "Operation", Operation.class, Operation.NONE);
            unit.entity = tag.getCompound("Entity");
            unit.type = tag.getString("Type");
            unit.equipmentTier = tag.getInt("EquipmentTier");
            unit.formation = uuid(tag, "Formation");
            unit.health = tag.getFloat("Health");
            unit.maxHealth = tag.getFloat("MaxHealth");
            unit.inventory = tag.getCompound("Inventory");
            unit.position = readPosition(tag);
            unit.dimension = tag.getString("Dimension");
            unit.level = tag.getInt("Level");
            unit.epoch = tag.getLong("Epoch");
            unit.enteredWorld = tag.getBoolean("EnteredWorld");
            unit.enteredWorldKnown = tag.contains("EnteredWorld");
            unit.initialLandingStage = tag.getInt("InitialLandingStage");
            unit.initialAddFailures = tag.getInt("InitialAddFailures");
            unit.naval = tag.getBoolean("Naval");
            unit.problem = tag.getString("Problem");
            unit.swapPartner = uuid(tag, "SwapPartner");
            unit.recallTicks = tag.getInt("RecallTicks");
            unit.recallTotal = tag.getInt("RecallTotal");
            unit.pendingArmyRecall = tag.getBoolean("PendingArmyRecall");
            unit.releaseAtPosition = tag.getBoolean("ReleaseAtPosition");
            unit.unassignAfterRelease = tag.getBoolean("UnassignAfterRelease");
            unit.previousNoAi = tag.getBoolean("PreviousNoAi");
            unit.previousMountNoAi = tag.getBoolean("PreviousMountNoAi");
            unit.restoreAiOnLoad = tag.getBoolean("RestoreAiOnLoad");
            unit.resetOrdersOnLoad = tag.getBoolean("ResetOrdersOnLoad");
            unit.customName = tag.getString("CustomName");
            unit.worldOperation = uuid(tag, "WorldOperation");
            return unit;
        }
    }
}
