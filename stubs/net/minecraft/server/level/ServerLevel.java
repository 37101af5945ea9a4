// Stand-in for net.minecraft.server.level.ServerLevel: a server-side in-memory level with its chunk cache, players, saved data (data/ folder) and tick.
package net.minecraft.server.level;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final StructureManager structureManager;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final long seed;
    private int emptyTime;
    private boolean noSave;

    /** An overworld-like level with the flat floor generator. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) { this(server, dimension, new FlatLevelSource(), 0L); }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, ChunkGenerator generator, long seed) {
        // The dimension type is always the overworld's here, whatever dimension key is passed; in
        // the game each level takes the type of its own dimension.
        super(dimension, DimensionType.OVERWORLD, false);
        this.server = server;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(this, generator);
        this.dataStorage = new DimensionDataStorage(dataFolder(server, dimension).toFile(), null, registryAccess());
        this.structureManager = new StructureManager(this, server == null ? null : server.getWorldData().worldGenOptions(), null);
        int floor = generator.getBaseHeight(0, 0, net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, this, chunkSource.randomState());
        // The spawn is fixed here at x 0, z 0, on the generator's base height at that column, with
        // angle 0.
        levelData.setSpawn(new BlockPos(0, floor, 0), 0.0F);
    }

    private static Path dataFolder(MinecraftServer server, ResourceKey<Level> dimension) { return levelFolder(server, dimension).resolve("data"); }

    /** The level's folder: the world folder for the overworld, dimensions/NAMESPACE/PATH in it for the others. */
    private static Path levelFolder(MinecraftServer server, ResourceKey<Level> dimension) {
        // With no server, the level folder is run/world under the working directory.
        Path root = server == null ? new File("run/world").toPath() : server.getWorldPath(LevelResource.ROOT);
        if (dimension != OVERWORLD) root = root.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
        return root;
    }

    @Override public MinecraftServer getServer() { return server; }

    @Override public ServerChunkCache getChunkSource() { return chunkSource; }

    @Override public RegistryAccess registryAccess() { return server != null ? server.registryAccess() : super.registryAccess(); }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    public StructureManager structureManager() { return structureManager; }

    public StructureTemplateManager getStructureManager() { return server.getStructureManager(); }

    private final net.minecraft.world.entity.ai.village.poi.PoiManager poiManager = new net.minecraft.world.entity.ai.village.poi.PoiManager();

    public net.minecraft.world.entity.ai.village.poi.PoiManager getPoiManager() { return poiManager; }

    public long getSeed() { return seed; }

    public BlockPos getSharedSpawnPos() {
        BlockPos spawn = levelData.getSpawnPos();
        return getWorldBorder().isWithinBounds(spawn) ? spawn : getWorldBorder().clampToBounds(getWorldBorder().getCenterX(), 0.0, getWorldBorder().getCenterZ());
    }

    public float getSharedSpawnAngle() { return levelData.getSpawnAngle(); }

    public void setDayTime(long time) { levelData.setDayTime(time); }

    public boolean noSave() { return noSave; }

    public void resetEmptyTime() { emptyTime = 0; }

    // ---- players and entities ----
    @Override
    public List<ServerPlayer> players() { return players; }


    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> predicate) {
        List<ServerPlayer> list = new ArrayList<>();
        for (ServerPlayer p : players) if (predicate.test(p)) list.add(p);
        return list;
    }

    public void addNewPlayer(ServerPlayer player) { addPlayer(player); }

    public void addRespawnedPlayer(ServerPlayer player) { addPlayer(player); }

    public void addDuringTeleport(Entity entity) {
        if (entity instanceof ServerPlayer player) addPlayer(player); else addFreshEntity(entity);
    }

    private void addPlayer(ServerPlayer player) {
        Entity existing = getEntity(player.getUUID());
        if (existing != null && existing != player) removePlayerImmediately((ServerPlayer) existing, Entity.RemovalReason.DISCARDED);
        if (!players.contains(player)) players.add(player);
        entitiesByUuid.put(player.getUUID(), player);
        entitiesById.put(player.getId(), player);
        player.setLevel(this);
        loadAround(player.chunkPosition());
    }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
        players.remove(player);
        entitiesByUuid.remove(player.getUUID());
        entitiesById.remove(player.getId());
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity instanceof ServerPlayer player) { addPlayer(player); return true; }
        return super.addFreshEntity(entity);
    }

    public void addFreshEntityWithPassengers(Entity entity) {
        addFreshEntity(entity);
        for (Entity p : entity.getPassengers()) addFreshEntityWithPassengers(p);
    }

    public boolean tryAddFreshEntityWithPassengers(Entity entity) {
        if (entity.getSelfAndPassengers().map(Entity::getUUID).anyMatch(uuid -> getEntity(uuid) != null)) return false;
        addFreshEntityWithPassengers(entity);
        return true;
    }

    @Override
    public Entity getEntity(UUID uuid) { return super.getEntity(uuid); }

    /**
     * Only whether the chunk is loaded is checked here; the game asks its entity manager whether
     * the position is entity-ticking.
     */
    public boolean isPositionEntityTicking(BlockPos pos) { return chunkSource.hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    public boolean areEntitiesLoaded(long chunkPos) { return chunkSource.isPositionTicking(chunkPos); }

    public boolean isNaturalSpawningAllowed(BlockPos pos) { return isPositionEntityTicking(pos); }

    public boolean isNaturalSpawningAllowed(ChunkPos pos) { return chunkSource.hasChunk(pos.x, pos.z); }

    /** A block changed for the clients: the chunk cache sends it to the players that see it. */
    @Override
    public void sendBlockUpdated(BlockPos pos, net.minecraft.world.level.block.state.BlockState oldState, net.minecraft.world.level.block.state.BlockState newState, int flags) {
        chunkSource.blockChanged(pos);
    }

    // ---- effects ----
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return 0; }

    /**
     * Nothing is sent to the player and the result is always false; the game sends the particle
     * packet to a player in range and returns true when it does.
     */
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean force, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return false; }

    /** The sound packet goes to each of this level's players within the sound's range but the given one (who played it on its client). */
    @Override
    public void playSeededSound(Player player, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch, long seed) {
        double range = sound.value().getRange(volume);
        ClientboundSoundPacket packet = new ClientboundSoundPacket(sound, source, x, y, z, volume, pitch, seed);
        for (ServerPlayer p : players) if (p != player && p.distanceToSqr(x, y, z) < range * range) p.connection.send(packet);
    }

    // ---- tick and save ----
    /** Loads the chunks within view distance of a chunk. */
    private void loadAround(ChunkPos center) {
        int r = chunkSource.chunkMap.viewDistance;
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) chunkSource.getChunk(center.x + dx, center.z + dz, true);
    }

    /** Loads the chunks around the spawn point (done once when the server starts). */
    public void prepareSpawnChunks() { loadAround(new ChunkPos(getSharedSpawnPos())); }

    /** One level tick: time, chunks around players, block entities, entities. */
    public void tick(BooleanSupplier hasTimeLeft) {
        getWorldBorder().tick();
        levelData.setGameTime(levelData.getGameTime() + 1L);
        if (getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_DAYLIGHT)) levelData.setDayTime(levelData.getDayTime() + 1L);
        for (ServerPlayer p : new ArrayList<>(players)) if (!p.isRemoved()) { loadAround(p.chunkPosition()); chunkSource.move(p); }
        // The empty counter only counts here, and entities tick every time however long the level
        // has been empty; the game stops entity ticks once a level has stayed empty for 300 ticks.
        if (players.isEmpty()) emptyTime++; else emptyTime = 0;
        chunkSource.tick(hasTimeLeft, true);
        tickBlockEntities();
        tickEntities();
    }

    /** The chunk's random ticks: in each section that holds randomly ticking blocks, randomTickSpeed positions picked at random get their block's random tick. */
    public void tickChunk(LevelChunk chunk, int randomTickSpeed) {
        // Only block random ticks run here; there are no fluid random ticks, lightning, snow or
        // ice as in the game's chunk tick.
        LevelChunkSection[] sections = chunk.getSections();
        for (int i = 0; i < sections.length; i++) {
            if (!sections[i].isRandomlyTicking()) continue;
            for (int n = 0; n < randomTickSpeed; n++) {
                int xyz = random.nextInt(4096);
                BlockState state = sections[i].getBlockState(xyz & 15, xyz >> 8, (xyz >> 4) & 15);
                if (state.isRandomlyTicking()) state.randomTick(this, new BlockPos(chunk.getPos().getMinBlockX() + (xyz & 15), chunk.getMinBuildHeight() + (i << 4) + (xyz >> 8), chunk.getPos().getMinBlockZ() + ((xyz >> 4) & 15)), random);
            }
        }
    }

    /** Saves the level's saved data and its entities (chunk blocks live in memory only). */
    public void save(Object progressListener, boolean flush, boolean skipSave) {
        if (skipSave) return;
        chunkSource.save(flush);
        saveEntities();
        dataStorage.save();
    }

    /** Writes every entity that rides nothing, with its passengers, by its own save code to entities.dat in the level's folder. */
    private void saveEntities() {
        // All entities go into one entities.dat file here, whereas the game stores entities per
        // chunk in region files.
        ListTag list = new ListTag();
        for (Entity entity : getAllEntities()) {
            CompoundTag tag = new CompoundTag();
            if (!entity.isPassenger() && entity.save(tag)) list.add(tag);
        }
        CompoundTag file = new CompoundTag();
        file.put("Entities", list);
        try {
            Files.createDirectories(levelFolder(server, dimension));
            NbtIo.writeCompressed(file, levelFolder(server, dimension).resolve("entities.dat"));
        } catch (IOException e) {
            throw new UncheckedIOException("saving the entities of " + this, e);
        }
    }

    /** Creates the entities saved in entities.dat by their types, loads each from its tag and adds it with its passengers (the first tick's entity load). */
    public void loadEntities() {
        Path file = levelFolder(server, dimension).resolve("entities.dat");
        if (!Files.exists(file)) return;
        ListTag list;
        try {
            list = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getList("Entities", Tag.TAG_COMPOUND);
        } catch (IOException e) {
            throw new UncheckedIOException("loading the entities of " + this, e);
        }
        for (int i = 0; i < list.size(); i++) {
            Entity entity = EntityType.loadEntityRecursive(list.getCompound(i), this, e -> e);
            if (entity != null) addFreshEntityWithPassengers(entity);
        }
    }

    public List<LevelChunk> loadedChunks() { return new ArrayList<>(chunkSource.loadedChunks()); }

    @Override
    public String toString() { return "ServerLevel[" + dimension.location() + "]"; }
}
