/*
 * The supply economy, kept in static server-wide state. Sources are players (a personal store of
 * 2000, registered at every login and filled by converting food) and supply points (a store of
 * 10000 shared with units inside the point's range). Units that require supply link themselves to
 * a source through tryEstablishSupply: the nearest supply point in range owned by their owner, an
 * unowned one or one of a friendly owner, else the owner's own store. Every UPKEEP_INTERVAL ticks
 * each linked unit in the ticking level eats its share of its daily consumption (a day being
 * 24000 ticks) from its source. A unit whose source runs dry, or that has none, goes unsupplied:
 * workers go on strike until supply returns, other units starve by one health point (never below
 * one) and their owner is hinted once per upkeep. Every balance change raises the source's balance
 * revision, which SupplyPointBlockEntity and SupplySourceRecovery compare to tell the newer copy.
 * Sources are saved to <world>/supply.dat; supply points whose block is not loaded are held back
 * (not linked, not charged) until SupplySourceRecovery has checked them against the saved chunk.
 * Nothing runs while ServerModConfig.enableSupplySystem is off.
 */
package minelio.hundred_years_war.main.supply;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.BaseWorkerEntity;
import minelio.hundred_years_war.main.entity.utils.BaseCombatSupport;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.RelationSystem;

public final class SupplyManager {
    /** Ticks in one day of consumption. */
    public static final double TICKS_PER_DAY = 24000.0;
    /** Ticks between two upkeep charges: twenty per day. */
    public static final int UPKEEP_INTERVAL = 1200;
    /** Supply gained per nutrition point of converted food. */
    public static final double SUPPLY_PER_NUTRITION = 1.0;
    /** A link not refreshed by its unit for a day is dropped. */
    private static final long RELATION_TIMEOUT = 24000L;

    public enum SupplySourceType {
        PLAYER,
        SUPPLY_POINT
    }

    /**
     * One store of supply. Every change of the balance raises the balance revision by one;
     * restoreSupplyBalance sets both, for a copy known to be newer.
     */
    public static final class SupplySource {
        private final UUID id;
        private final SupplySourceType type;
        private double maxSupply;
        private double supplyValue;
        private long balanceRevision;
        private BlockPos blockPos;
        private ResourceKey<Level> dimension;
        private UUID ownerId;
        private int supplyRange = SupplyPointBlockEntity.DEFAULT_SUPPLY_RANGE;

        SupplySource(UUID id, SupplySourceType type, double maxSupply) {
            this.id = id;
            this.type = type;
            this.maxSupply = maxSupply;
        }

        public UUID getId() { return id; }
        public SupplySourceType getType() { return type; }
        public BlockPos getBlockPos() { return blockPos; }
        public ResourceKey<Level> getDimension() { return dimension; }
        public double getSupplyValue() { return supplyValue; }
        public double getMaxSupply() { return maxSupply; }
        public long getBalanceRevision() { return balanceRevision; }
        public int getSupplyRange() { return supplyRange; }

        /** Clamped to 0..max; a real change raises the revision. */
        public void setSupplyValue(double value) {
            double clamped = Mth.clamp(Double.isFinite(value) ? value : 0.0, 0.0, maxSupply);
            if (Double.compare(clamped, supplyValue) != 0) {
                supplyValue = clamped;
                balanceRevision++;
            }
        }

        public void restoreSupplyBalance(double value, long revision) {
            supplyValue = Mth.clamp(Double.isFinite(value) ? value : 0.0, 0.0, maxSupply);
            balanceRevision = Math.max(0L, revision);
        }

        public void setOwnerId(UUID ownerId) { this.ownerId = ownerId; }

        public void setSupplyRange(int supplyRange) { this.supplyRange = SupplyPointBlockEntity.clampSupplyRange(supplyRange); }

        /** Whether the position lies in a supply point's cube, as SupplyPointBlockEntity.getSupplyArea draws it. */
        boolean covers(Entity entity) {
            if (blockPos == null) {
                return false;
            }
            return entity.getX() >= blockPos.getX() - supplyRange && entity.getX() < blockPos.getX() + supplyRange + 1
                    && entity.getY() >= blockPos.getY() - supplyRange && entity.getY() < blockPos.getY() + supplyRange + 1
                    && entity.getZ() >= blockPos.getZ() - supplyRange && entity.getZ() < blockPos.getZ() + supplyRange + 1;
        }
    }

    /** A unit's link to its source; a null source means the unit looked for one and found none. */
    private static final class Relation {
        UUID sourceId;
        UUID ownerId;
        double dailyConsumption;
        ResourceKey<Level> dimension;
        long lastSeen;
    }

    private static final Map<UUID, SupplySource> sources = new LinkedHashMap<>();
    private static final Map<UUID, Relation> relations = new HashMap<>();

    private SupplyManager() {
    }

    private static boolean enabled() {
        return ServerModConfig.INSTANCE == null || ServerModConfig.INSTANCE.isEnableSupplySystem();
    }

    // ---- sources ----

    /**
     * Registers a source without a position (a player's store). An existing source keeps its
     * balance and only takes the new maximum.
     */
    public static void registerSupplySource(UUID id, SupplySourceType type, double maxSupply) {
        registerSupplySource(id, type, maxSupply, null, null);
    }

    public static void registerSupplySource(UUID id, SupplySourceType type, double maxSupply, BlockPos pos, ResourceKey<Level> dimension) {
        if (id == null || type == null) {
            return;
        }
        SupplySource source = sources.get(id);
        if (source == null || source.type != type) {
            source = new SupplySource(id, type, maxSupply);
            sources.put(id, source);
        }
        source.maxSupply = maxSupply;
        if (source.supplyValue > maxSupply) {
            source.setSupplyValue(maxSupply);
        }
        if (pos != null) {
            source.blockPos = pos.immutable();
        }
        if (dimension != null) {
            source.dimension = dimension;
        }
    }

    public static SupplySource getSupplySource(UUID id) {
        return id == null ? null : sources.get(id);
    }

    /** Drops the source and every link to it; the linked units look for a new source. */
    public static void unregisterSupplySource(UUID id) {
        if (id == null || sources.remove(id) == null) {
            return;
        }
        SupplySourceRecovery.remove(id);
        relations.values().removeIf(relation -> id.equals(relation.sourceId));
    }

    public static void setSupplySourceOwner(UUID sourceId, UUID ownerId) {
        SupplySource source = sources.get(sourceId);
        if (source != null && !java.util.Objects.equals(source.ownerId, ownerId)) {
            source.ownerId = ownerId;
            // Units linked through the old owner re-check on their next call.
            relations.values().removeIf(relation -> sourceId.equals(relation.sourceId));
        }
    }

    /** Supply from one piece of food, by its nutrition. */
    public static double convertFoodToSupply(int nutrition) {
        return Math.max(0, nutrition) * SUPPLY_PER_NUTRITION;
    }

    /** What the units linked to the source eat in one day together. */
    public static double getDailyConsumption(UUID sourceId) {
        double total = 0.0;
        for (Relation relation : relations.values()) {
            if (sourceId != null && sourceId.equals(relation.sourceId)) {
                total += relation.dailyConsumption;
            }
        }
        return total;
    }

    /** How many units are linked to the source. */
    public static int getSuppliedEntityCount(UUID sourceId) {
        int count = 0;
        for (Relation relation : relations.values()) {
            if (sourceId != null && sourceId.equals(relation.sourceId)) {
                count++;
            }
        }
        return count;
    }

    // ---- relations ----

    /**
     * Keeps a unit linked to a source: a link that is still valid is only refreshed, otherwise
     * the best source now is chosen. Cheap enough to call every tick.
     */
    public static void tryEstablishSupply(BaseCombatSupport unit, ServerLevel level) {
        if (unit == null || level == null || !enabled() || !unit.requiresSupply()) {
            return;
        }
        LivingEntity entity = unit.asLivingEntity();
        UUID owner = unit.getOwnerUUID();
        Relation relation = relations.get(entity.getUUID());
        long now = level.getGameTime();
        if (relation != null && relation.sourceId != null && java.util.Objects.equals(relation.ownerId, owner)
                && level.dimension().equals(relation.dimension) && isValidLink(sources.get(relation.sourceId), entity, owner, level)) {
            relation.lastSeen = now;
            relation.dailyConsumption = unit.getDailySupplyConsumption();
            return;
        }
        // A unit without a source is re-checked at most once a second.
        if (relation != null && relation.sourceId == null && now - relation.lastSeen < 20 && now >= relation.lastSeen
                && java.util.Objects.equals(relation.ownerId, owner)) {
            return;
        }
        if (relation == null) {
            relation = new Relation();
            relations.put(entity.getUUID(), relation);
        }
        relation.sourceId = findSource(entity, owner, level);
        relation.ownerId = owner;
        relation.dimension = level.dimension();
        relation.dailyConsumption = unit.getDailySupplyConsumption();
        relation.lastSeen = now;
    }

    private static UUID findSource(LivingEntity entity, UUID owner, ServerLevel level) {
        if (owner == null) {
            return null;
        }
        SupplySource best = null;
        double bestDistance = Double.MAX_VALUE;
        for (SupplySource source : sources.values()) {
            if (source.type != SupplySourceType.SUPPLY_POINT || !isValidLink(source, entity, owner, level)) {
                continue;
            }
            double distance = entity.distanceToSqr(source.blockPos.getX() + 0.5, source.blockPos.getY() + 0.5, source.blockPos.getZ() + 0.5);
            // A point with supply left is always preferred to an empty one.
            boolean better;
            if (best == null) {
                better = true;
            } else if ((source.supplyValue > 0) != (best.supplyValue > 0)) {
                better = source.supplyValue > 0;
            } else {
                better = distance < bestDistance;
            }
            if (better) {
                best = source;
                bestDistance = distance;
            }
        }
        if (best != null && best.supplyValue > 0) {
            return best.id;
        }
        SupplySource own = sources.get(owner);
        if (own != null && own.type == SupplySourceType.PLAYER) {
            return own.id;
        }
        return best != null ? best.id : null;
    }

    private static boolean isValidLink(SupplySource source, LivingEntity entity, UUID owner, ServerLevel level) {
        if (source == null) {
            return false;
        }
        if (source.type == SupplySourceType.PLAYER) {
            return source.id.equals(owner);
        }
        return level.dimension().equals(source.dimension)
                && source.covers(entity)
                && !SupplySourceRecovery.isPending(level, source)
                && mayUse(source.ownerId, owner);
    }

    /** An unowned point serves everyone, an owned one its owner and owners friendly with it. */
    private static boolean mayUse(UUID pointOwner, UUID unitOwner) {
        if (pointOwner == null || pointOwner.equals(unitOwner)) {
            return true;
        }
        RelationSystem.RelationType there = RelationSystem.getRelation(pointOwner, unitOwner);
        RelationSystem.RelationType back = RelationSystem.getRelation(unitOwner, pointOwner);
        if (there == RelationSystem.RelationType.HOSTILE || back == RelationSystem.RelationType.HOSTILE) {
            return false;
        }
        return there == RelationSystem.RelationType.FRIENDLY || there == RelationSystem.RelationType.CONTROL
                || back == RelationSystem.RelationType.FRIENDLY || back == RelationSystem.RelationType.CONTROL;
    }

    /** Forgets the unit's link, as on death, removal or when it no longer needs supply. */
    public static void removeSupplyRelation(UUID entityId) {
        if (entityId != null) {
            relations.remove(entityId);
        }
    }

    // ---- upkeep ----

    /**
     * Runs every tick for each level: once a second it settles the supply points of this
     * dimension that still await recovery, and every UPKEEP_INTERVAL ticks it charges the units of
     * this dimension.
     */
    public static void tick(ServerLevel level) {
        if (!enabled()) {
            return;
        }
        long now = level.getGameTime();
        if (now % 20 == 0) {
            recoverSources(level);
        }
        if (now % UPKEEP_INTERVAL != 0) {
            return;
        }
        Set<UUID> hintedOwners = new HashSet<>();
        Iterator<Map.Entry<UUID, Relation>> iterator = relations.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Relation> entry = iterator.next();
            Relation relation = entry.getValue();
            if (!level.dimension().equals(relation.dimension)) {
                continue;
            }
            if (now - relation.lastSeen > RELATION_TIMEOUT || now < relation.lastSeen - RELATION_TIMEOUT) {
                iterator.remove();
                continue;
            }
            Entity entity = level.getEntity(entry.getKey());
            if (!(entity instanceof LivingEntity living) || !living.isAlive()) {
                continue;
            }
            double charge = relation.dailyConsumption * UPKEEP_INTERVAL / TICKS_PER_DAY;
            SupplySource source = relation.sourceId == null ? null : sources.get(relation.sourceId);
            boolean supplied;
            if (source == null) {
                supplied = false;
            } else if (source.type == SupplySourceType.SUPPLY_POINT && SupplySourceRecovery.isPending(level, source)) {
                // An unverified balance is not touched; the unit is neither charged nor punished.
                continue;
            } else if (source.supplyValue >= charge) {
                source.setSupplyValue(source.supplyValue - charge);
                supplied = true;
            } else {
                source.setSupplyValue(0.0);
                supplied = false;
            }
            applySupplyState(level, living, relation.ownerId, supplied, hintedOwners);
        }
    }

    private static void applySupplyState(ServerLevel level, LivingEntity entity, UUID owner, boolean supplied, Set<UUID> hintedOwners) {
        if (entity instanceof BaseWorkerEntity worker) {
            if (worker.isOnStrike() == supplied) {
                worker.setOnStrike(!supplied);
            }
            return;
        }
        if (supplied) {
            return;
        }
        if (entity.getHealth() > 1.0F) {
            entity.hurt(level.damageSources().starve(), Math.min(1.0F, entity.getHealth() - 1.0F));
        }
        ServerPlayer player = owner == null ? null : level.getServer().getPlayerList().getPlayer(owner);
        if (player != null && hintedOwners.add(owner)) {
            ServerPacketHandler.sendNoSupplyDamageHint(player);
        }
    }

    /**
     * Supply points of this dimension that await recovery: a loaded block that still carries the
     * source's id confirms it, a loaded chunk without it drops the source, and an unloaded chunk
     * is checked against its saved data by SupplySourceRecovery.
     */
    private static void recoverSources(ServerLevel level) {
        for (SupplySource source : new ArrayList<>(sources.values())) {
            if (source.type != SupplySourceType.SUPPLY_POINT || !level.dimension().equals(source.dimension)
                    || source.blockPos == null || !SupplySourceRecovery.isPending(level, source)) {
                continue;
            }
            if (level.getChunkSource().getChunkNow(source.blockPos.getX() >> 4, source.blockPos.getZ() >> 4) != null) {
                if (level.getBlockEntity(source.blockPos) instanceof SupplyPointBlockEntity supplyPoint
                        && supplyPoint.getBlockEntityId().equals(source.id)) {
                    SupplySourceRecovery.markVerified(level, source);
                } else {
                    unregisterSupplySource(source.id);
                }
            } else {
                SupplySourceRecovery.ensureReady(level, source);
            }
        }
    }

    // ---- persistence ----

    /**
     * Reads supply.dat into the registry. Sources already registered by loaded supply points keep
     * their state unless the file holds a newer revision of the balance.
     */
    public static void loadData(MinecraftServer server, Path path) {
        SupplySourceRecovery.start(server);
        relations.clear();
        if (path != null && Files.exists(path)) {
            try {
                CompoundTag root = NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap());
                ListTag list = root.getList("Sources", Tag.TAG_COMPOUND);
                for (int i = 0; i < list.size(); i++) {
                    loadSource(list.getCompound(i));
                }
                HywLogger.LOGGER.info("Loaded {} supply sources from {}", list.size(), path);
            } catch (IOException | RuntimeException e) {
                HywLogger.LOGGER.error("Cannot read supply data from {}", path, e);
            }
        }
        // Supply points whose blocks were loaded before this call are their own authority.
        for (ServerLevel level : server.getAllLevels()) {
            for (SupplySource source : sources.values()) {
                if (source.type == SupplySourceType.SUPPLY_POINT && level.dimension().equals(source.dimension)
                        && source.blockPos != null && level.isLoaded(source.blockPos)
                        && level.getBlockEntity(source.blockPos) instanceof SupplyPointBlockEntity supplyPoint
                        && supplyPoint.getBlockEntityId().equals(source.id)) {
                    SupplySourceRecovery.markVerified(level, source);
                }
            }
        }
    }

    private static void loadSource(CompoundTag tag) {
        if (!tag.hasUUID("Id")) {
            return;
        }
        SupplySourceType type;
        try {
            type = SupplySourceType.valueOf(tag.getString("Type"));
        } catch (IllegalArgumentException e) {
            return;
        }
        UUID id = tag.getUUID("Id");
        SupplySource source = sources.get(id);
        if (source != null) {
            long revision = tag.getLong("Revision");
            if (revision > source.balanceRevision) {
                source.restoreSupplyBalance(tag.getDouble("Value"), revision);
            }
            return;
        }
        source = new SupplySource(id, type, tag.getDouble("Max"));
        source.restoreSupplyBalance(tag.getDouble("Value"), tag.getLong("Revision"));
        if (tag.contains("Pos", Tag.TAG_LONG)) {
            source.blockPos = BlockPos.of(tag.getLong("Pos"));
        }
        if (tag.contains("Dimension", Tag.TAG_STRING)) {
            ResourceLocation dimension = ResourceLocation.tryParse(tag.getString("Dimension"));
            source.dimension = dimension == null ? null : ResourceKey.create(Registries.DIMENSION, dimension);
        }
        source.ownerId = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        if (tag.contains("Range")) {
            source.setSupplyRange(tag.getInt("Range"));
        }
        sources.put(id, source);
    }

    /** Writes every source to the file; links are not saved, units re-link within a second. */
    public static void saveData(MinecraftServer server, Path path) throws IOException {
        ListTag list = new ListTag();
        for (SupplySource source : sources.values()) {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Id", source.id);
            tag.putString("Type", source.type.name());
            tag.putDouble("Max", source.maxSupply);
            tag.putDouble("Value", source.supplyValue);
            tag.putLong("Revision", source.balanceRevision);
            if (source.blockPos != null) {
                tag.putLong("Pos", source.blockPos.asLong());
            }
            if (source.dimension != null) {
                tag.putString("Dimension", source.dimension.location().toString());
            }
            if (source.ownerId != null) {
                tag.putUUID("Owner", source.ownerId);
            }
            tag.putInt("Range", source.supplyRange);
            list.add(tag);
        }
        CompoundTag root = new CompoundTag();
        root.put("Sources", list);
        if (path.getParent() != null) {
            Files.createDirectories(path.getParent());
        }
        NbtIo.writeCompressed(root, path);
    }

    /** Ends the session of this server: recovery stops and the registry empties. */
    public static void stop(MinecraftServer server) {
        SupplySourceRecovery.stop(server);
        sources.clear();
        relations.clear();
    }
}
