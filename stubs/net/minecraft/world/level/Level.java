// Stand-in for net.minecraft.world.level.Level: an in-memory level: chunks of 16^3 sections, block entities and entities, with the vanilla query and update methods.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;

public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));
    public static final int MAX_LEVEL_SIZE = 30000000;
    public static final int TICKS_PER_DAY = 24000;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    protected final ResourceKey<Level> dimension;
    protected final DimensionType dimensionType;
    protected final Data levelData;
    private final WorldBorder worldBorder = new WorldBorder();
    private final ChunkSource defaultChunkSource = new MemoryChunkSource();
    /** Entities by UUID, in the order they were added. */
    protected final Map<UUID, Entity> entitiesByUuid = new LinkedHashMap<>();
    protected final Int2ObjectOpenHashMap<Entity> entitiesById = new Int2ObjectOpenHashMap<>();
    private DamageSources damageSources;

    protected Level() { this(OVERWORLD, true); }

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) { this(dimension, DimensionType.OVERWORLD, isClientSide); }

    protected Level(ResourceKey<Level> dimension, DimensionType type, boolean isClientSide) {
        this.dimension = dimension;
        this.dimensionType = type;
        this.isClientSide = isClientSide;
        this.levelData = new Data();
    }

    // ---- identity ----
    public ResourceKey<Level> dimension() { return dimension; }

    @Override public DimensionType dimensionType() { return dimensionType; }


    @Override public boolean isClientSide() { return isClientSide; }

    @Override public int getHeight() { return dimensionType.height(); }

    @Override public int getMinBuildHeight() { return dimensionType.minY(); }

    @Override public MinecraftServer getServer() { return null; }

    @Override public RegistryAccess registryAccess() { return RegistryAccess.BUILTIN; }
    public net.minecraft.world.flag.FeatureFlagSet enabledFeatures() { return net.minecraft.world.flag.FeatureFlagSet.of(); }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess());
        return damageSources;
    }

    @Override public RandomSource getRandom() { return random; }

    @Override public LevelData getLevelData() { return levelData; }

    @Override public WorldBorder getWorldBorder() { return worldBorder; }

    @Override public ChunkSource getChunkSource() { return defaultChunkSource; }

    public LevelLightEngine getLightEngine() { return getChunkSource().getLightEngine(); }

    @Override public BiomeManager getBiomeManager() { return BiomeManager.EMPTY; }

    @Override public int getSeaLevel() { return 63; }

    /**
     * Always 0 in this stub; in Minecraft the value tracks the time of day, rain and thunder.
     */
    @Override public int getSkyDarken() { return 0; }

    public long getGameTime() { return levelData.gameTime; }

    public long getDayTime() { return levelData.dayTime; }

    public void setDayTime(long time) { levelData.dayTime = time; }

    /**
     * Decided by day time in this stub: in a dimension without a ceiling, a day time of 30000
     * gives floorMod 6000, under 12300, so true. Minecraft instead needs a dimension without fixed
     * time and a sky darkening below 4.
     */
    public boolean isDay() { return !dimensionType.hasCeiling() && Math.floorMod(getDayTime(), TICKS_PER_DAY) < 12300; }

    /**
     * Reads the stored flag. In Minecraft, raining means a rain level above 0.2, and thundering
     * also needs sky light and no ceiling, which this stub never checks.
     */
    public boolean isRaining() { return levelData.raining; }

    public boolean isThundering() { return levelData.thundering; }

    public GameRules getGameRules() { return levelData.rules; }

    @Override public Difficulty getDifficulty() { return levelData.difficulty; }

    public boolean isDebug() { return false; }


    private static boolean isInWorldBoundsHorizontal(BlockPos pos) {
        return pos.getX() >= -MAX_LEVEL_SIZE && pos.getZ() >= -MAX_LEVEL_SIZE && pos.getX() < MAX_LEVEL_SIZE && pos.getZ() < MAX_LEVEL_SIZE;
    }

    public boolean isInWorldBounds(BlockPos pos) { return !isOutsideBuildHeight(pos) && isInWorldBoundsHorizontal(pos); }

    public boolean isLoaded(BlockPos pos) { return isInWorldBounds(pos) && getChunkSource().hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    @Override
    public LevelChunk getChunk(int x, int z) { return (LevelChunk) getChunk(x, z, ChunkStatus.FULL, true); }

    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create) {
        ChunkAccess chunk = getChunkSource().getChunk(x, z, status, create);
        if (chunk == null && create) throw new IllegalStateException("Should always be able to create a chunk!");
        return chunk;
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        if (x < -MAX_LEVEL_SIZE || z < -MAX_LEVEL_SIZE || x >= MAX_LEVEL_SIZE || z >= MAX_LEVEL_SIZE) return getSeaLevel() + 1;
        if (!hasChunk(x >> 4, z >> 4)) return getMinBuildHeight();
        return getChunk(x >> 4, z >> 4).getHeight(type, x & 15, z & 15) + 1;
    }

    // ---- blocks ----
    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.VOID_AIR.defaultBlockState();
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return net.minecraft.world.level.material.Fluids.EMPTY.defaultFluidState();
        return getChunkAt(pos).getFluidState(pos);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        if (!isClientSide && isDebug()) return false;
        LevelChunk chunk = getChunkAt(pos);
        BlockState old = chunk.setBlockState(pos, state, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        if (old == null) return false;
        BlockState now = getBlockState(pos);
        if (now == state) {
            if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, old, state, flags);
            // Unlike Minecraft's server side, neighbours that read an analog output signal
            // (comparators) get no extra update here.
            if ((flags & Block.UPDATE_NEIGHBORS) != 0) updateNeighborsAt(pos, old.getBlock());
            if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
                int nf = flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS);
                // Only the six direct neighbours get shape updates here, in Direction.values()
                // order (down, up, north, south, west, east). Minecraft uses west, east, north,
                // south, down, up and also runs the indirect shape updates of the old and new
                // states. It calls destroyBlock only on the server side, whereas this loop calls
                // it on the client too.
                for (Direction d : Direction.values()) {
                    BlockPos np = pos.relative(d);
                    BlockState neighbor = getBlockState(np);
                    BlockState updated = neighbor.updateShape(d.getOpposite(), state, this, np, pos);
                    if (updated != neighbor) {
                        if (updated.isAir()) destroyBlock(np, (nf & Block.UPDATE_SUPPRESS_DROPS) == 0, null, recursionLeft - 1);
                        else setBlock(np, updated, nf & ~Block.UPDATE_SUPPRESS_DROPS, recursionLeft - 1);
                    }
                }
            }
            onBlockStateChange(pos, old, now);
        }
        return true;
    }

    public void onBlockStateChange(BlockPos pos, BlockState oldState, BlockState newState) {}

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    public void updateNeighborsAt(BlockPos pos, Block block) {
        // Neighbours are told at once and in nested calls, in Direction.values() order. Minecraft
        // uses west, east, down, up, north, south, and on the server it queues chained updates
        // with a limit.
        for (Direction d : Direction.values()) neighborChanged(pos.relative(d), block, pos);
    }

    public void neighborChanged(BlockPos pos, Block block, BlockPos fromPos) {
        if (isClientSide || !isLoaded(pos)) return;
        getBlockState(pos).handleNeighborChanged(this, pos, block, fromPos, false);
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        FluidState fluid = getFluidState(pos);
        return setBlock(pos, fluid.createLegacyBlock(), Block.UPDATE_ALL | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity entity, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        FluidState fluid = getFluidState(pos);
        // Unlike Minecraft, fire blocks also send event 2001 here. The drops skip the block's
        // after-break effects, such as experience, and no destroy game event follows a successful
        // set.
        levelEvent(2001, pos, Block.getId(state));
        if (drop && this instanceof ServerLevel server) { // the block's drops fall where it stood
            for (ItemStack stack : Block.getDrops(state, server, pos, getBlockEntity(pos), entity, ItemStack.EMPTY)) Block.popResource(this, pos, stack);
        }
        return setBlock(pos, fluid.createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
    }

    @Override
    public boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }

    public boolean mayInteract(Player player, BlockPos pos) { return true; }

    /**
     * Compared with the MOTION_BLOCKING height in this stub; Minecraft compares the sky light at
     * the position with the maximum light level.
     */
    public boolean canSeeSky(BlockPos pos) { return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()); }

    private final net.minecraft.world.item.crafting.RecipeManager recipeManager = new net.minecraft.world.item.crafting.RecipeManager();

    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() { return recipeManager; }

    // ---- block entities ----
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return null;
        if (!isClientSide && !hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) return null;
        return getChunkAt(pos).getBlockEntity(pos, LevelChunk.EntityCreationType.IMMEDIATE);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        if (!isOutsideBuildHeight(pos)) getChunkAt(pos).addAndRegisterBlockEntity(blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        if (!isOutsideBuildHeight(pos)) getChunkAt(pos).removeBlockEntity(pos);
    }

    public void blockEntityChanged(BlockPos pos) {
        if (hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) getChunkAt(pos).setUnsaved(true);
    }

    /** Runs the tickers of the block entities in every loaded chunk. */
    protected void tickBlockEntities() {
        if (getChunkSource() instanceof Loaded loaded) {
            for (LevelChunk chunk : new ArrayList<>(loaded.loadedChunks())) chunk.tickBlockEntities();
        }
    }

    // ---- entities ----
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved()) return false;
        if (entitiesByUuid.containsKey(entity.getUUID())) return false;
        entity.setLevel(this);
        entitiesByUuid.put(entity.getUUID(), entity);
        entitiesById.put(entity.getId(), entity);
        return true;
    }

    /** Drops removed entities from the level's lists. */
    protected void purgeRemovedEntities() {
        entitiesByUuid.values().removeIf(e -> {
            if (!e.isRemoved()) return false;
            entitiesById.remove(e.getId());
            return true;
        });
    }

    public Entity getEntity(int id) {
        Entity e = entitiesById.get(id);
        return e == null || e.isRemoved() ? null : e;
    }

    public Entity getEntity(UUID uuid) {
        Entity e = entitiesByUuid.get(uuid);
        return e == null || e.isRemoved() ? null : e;
    }

    public Iterable<Entity> getAllEntities() {
        List<Entity> list = new ArrayList<>();
        for (Entity e : entitiesByUuid.values()) if (!e.isRemoved()) list.add(e);
        return list;
    }

    @Override
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> result = new ArrayList<>();
        for (Entity e : entitiesByUuid.values()) {
            // Minecraft also adds the parts of an ender dragon that meet the box and pass the
            // predicate; this stub returns whole entities only.
            if (e == except || e.isRemoved() || !e.getBoundingBox().intersects(box)) continue;
            if (predicate == null || predicate.test(e)) result.add(e);
        }
        return result;
    }

    @Override
    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate) {
        List<T> result = new ArrayList<>();
        for (Entity e : entitiesByUuid.values()) {
            if (e.isRemoved() || !e.getBoundingBox().intersects(box)) continue;
            T t = test.tryCast(e);
            if (t != null && (predicate == null || predicate.test(t))) result.add(t);
        }
        return result;
    }

    @Override
    public List<? extends Player> players() {
        List<Player> list = new ArrayList<>();
        for (Entity e : entitiesByUuid.values()) if (e instanceof Player p && !p.isRemoved()) list.add(p);
        return list;
    }

    /** Ticks one entity that rides nothing, then its passengers (as the vanilla level's entity loop does). */
    public void guardEntityTick(java.util.function.Consumer<Entity> tick, Entity entity) {
        // Only runtime exceptions are caught here, wrapped in a plain RuntimeException naming the
        // entity. Minecraft catches any Throwable and throws a crash report.
        try {
            tick.accept(entity);
        } catch (RuntimeException e) {
            throw new RuntimeException("Ticking entity " + entity, e);
        }
    }

    protected void tickNonPassenger(Entity entity) {
        entity.setOldPosAndRot();
        entity.tickCount++;
        entity.tick();
        for (Entity passenger : new ArrayList<>(entity.getPassengers())) tickPassenger(entity, passenger);
    }

    private void tickPassenger(Entity vehicle, Entity passenger) {
        if (passenger.isRemoved() || passenger.getVehicle() != vehicle) {
            passenger.stopRiding();
            return;
        }
        passenger.setOldPosAndRot();
        passenger.tickCount++;
        passenger.rideTick();
        for (Entity p : new ArrayList<>(passenger.getPassengers())) tickPassenger(passenger, p);
    }

    /** One pass of the entity loop: ticks every entity that is not riding, then drops removed ones. */
    public void tickEntities() {
        // Unlike Minecraft's server level, there is no despawn check, frozen-tick test or
        // ticking-range test first: every live entity that is not riding ticks on each pass.
        for (Entity e : new ArrayList<>(entitiesByUuid.values())) {
            if (e.isRemoved()) continue;
            if (e.isPassenger()) {
                Entity vehicle = e.getVehicle();
                if (vehicle != null && !vehicle.isRemoved() && vehicle.hasPassenger(e)) continue;
                e.stopRiding();
            }
            guardEntityTick(this::tickNonPassenger, e);
        }
        purgeRemovedEntities();
    }

    // ---- effects (a sound goes to playSeededSound, the rest has no output) ----
    @Override
    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(player, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, sound, source, volume, pitch);
    }

    public void playSound(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(player, x, y, z, BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound), source, volume, pitch);
    }

    public void playSound(Player player, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        playSeededSound(player, x, y, z, sound, source, volume, pitch, random.nextLong());
    }

    /** Played for everyone who hears it but the given player: the server sends it to its players, the client plays it. */
    public void playSeededSound(Player player, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch, long seed) {}

    /**
     * Does nothing in this stub; Minecraft passes this on to the entity-bound seeded sound with a
     * random seed.
     */
    public void playSound(Player player, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {}

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
    public void addParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {}


    @Override
    public void levelEvent(Player player, int type, BlockPos pos, int data) {}

    public void broadcastEntityEvent(Entity entity, byte event) {}

    // ---- explosions ----
    public Explosion explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return explode(source, x, y, z, radius, false, interaction);
    }

    public Explosion explode(Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        return explode(source, null, x, y, z, radius, fire, interaction);
    }

    public Explosion explode(Entity source, DamageSource damageSource, Object damageCalculator, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        Explosion.BlockInteraction blocks = switch (interaction) {
            case NONE -> Explosion.BlockInteraction.KEEP;
            case TRIGGER -> Explosion.BlockInteraction.TRIGGER_BLOCK;
            // BLOCK, MOB and TNT all become DESTROY here, and the damage calculator is ignored.
            // Minecraft picks DESTROY or DESTROY_WITH_DECAY from the game rules, and it gives KEEP
            // for MOB when mobGriefing is off.
            default -> Explosion.BlockInteraction.DESTROY;
        };
        Explosion explosion = new Explosion(this, source, damageSource, x, y, z, radius, fire, blocks);
        explosion.explode();
        explosion.finalizeExplosion(true);
        return explosion;
    }

    private Explosion explode(Entity source, DamageSource damageSource, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        return explode(source, damageSource, null, x, y, z, radius, fire, interaction);
    }

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT, TRIGGER }

    @Override
    public void close() {}

    @Override
    public String toString() { return getClass().getSimpleName() + "[" + dimension.location() + "]"; }

    // ---- in-memory chunk storage ----
    /** A chunk source that knows its loaded chunks. */
    public interface Loaded {
        Collection<LevelChunk> loadedChunks();
    }

    /** Chunks kept in memory, created empty (or by fillNewChunk) the first time they are asked for with create=true. */
    protected class MemoryChunkSource extends ChunkSource implements Loaded {
        private final Long2ObjectLinkedOpenHashMap<LevelChunk> chunks = new Long2ObjectLinkedOpenHashMap<>();

        @Override
        public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
            long key = ChunkPos.asLong(x, z);
            LevelChunk chunk = chunks.get(key);
            if (chunk == null && load) {
                chunk = new LevelChunk(Level.this, new ChunkPos(x, z));
                chunks.put(key, chunk);
                fillNewChunk(chunk);
                chunk.setLoaded(true);
            }
            return chunk;
        }

        @Override public boolean hasChunk(int x, int z) { return chunks.containsKey(ChunkPos.asLong(x, z)); }

        @Override public void tick(BooleanSupplier hasTimeLeft, boolean tickChunks) {}


        @Override public int getLoadedChunksCount() { return chunks.size(); }

        @Override public LevelLightEngine getLightEngine() { return LevelLightEngine.EMPTY; }

        @Override public Collection<LevelChunk> loadedChunks() { return chunks.values(); }

        /** Unloads a chunk: it leaves the map and its block entities are removed. */
        public void drop(ChunkPos pos) {
            LevelChunk chunk = chunks.remove(pos.toLong());
            if (chunk != null) chunk.getBlockEntities().values().forEach(BlockEntity::setRemoved);
        }
    }

    /** Fills a chunk the first time it is created; the base level leaves it empty. */
    protected void fillNewChunk(LevelChunk chunk) {}

    /** The level's mutable data: time, spawn, weather, rules, difficulty. */
    public static class Data implements LevelData {
        long gameTime;
        long dayTime;
        BlockPos spawnPos = BlockPos.ZERO;
        float spawnAngle;
        boolean raining;
        boolean thundering;
        boolean hardcore;
        final GameRules rules = new GameRules();
        Difficulty difficulty = Difficulty.NORMAL;
        boolean difficultyLocked;

        @Override public BlockPos getSpawnPos() { return spawnPos; }
        @Override public float getSpawnAngle() { return spawnAngle; }
        @Override public long getGameTime() { return gameTime; }
        @Override public long getDayTime() { return dayTime; }
        @Override public boolean isThundering() { return thundering; }
        @Override public boolean isRaining() { return raining; }
        @Override public void setRaining(boolean raining) { this.raining = raining; }
        @Override public boolean isHardcore() { return hardcore; }
        @Override public GameRules getGameRules() { return rules; }
        @Override public Difficulty getDifficulty() { return difficulty; }
        @Override public boolean isDifficultyLocked() { return difficultyLocked; }

        public void setGameTime(long time) { this.gameTime = time; }
        public void setDayTime(long time) { this.dayTime = time; }
        public void setSpawn(BlockPos pos, float angle) { this.spawnPos = pos.immutable(); this.spawnAngle = angle; }
    }
}
