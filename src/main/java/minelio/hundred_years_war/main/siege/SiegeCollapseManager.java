/*
 * Queues siege impacts per server and, on each server tick, advances them in slices bounded by
 * search count, falling blocks, active debris and wall-clock time. A caller starts an impact,
 * reports each block about to break and each broken block, then calls finish; only then does the
 * impact start searching. Each impact grows seeds from broken blocks' neighbours, runs a search
 * over current block states, and when that ends DETACHED runs a second search over pre-impact
 * states; only a GROUNDED result turns the component into falling blocks, lowest first. Block
 * changes reported by the level either force the current search to restart or, when they arrive
 * off the server thread, end the affected impacts.
 */
package minelio.hundred_years_war.main.siege;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;

import minelio.hundred_years_war.main.config.ServerModConfig;

/**
 * Turns blocks cut off by siege impacts into falling debris, processed in
 * time- and count-limited slices on each server tick.
 */
public final class SiegeCollapseManager {
    /**
     * Tag put on every falling block this class spawns.
     */
    public static final String DEBRIS_TAG = "hyw_siege_debris";
    /**
     * Counts queued impacts plus the one being stepped.
     */
    private static final int MAX_PENDING_IMPACTS = 32;
    /**
     * 20 × 60 = 1200 game ticks, after which an impact stops regardless of progress.
     */
    private static final long MAX_AGE_TICKS = 20L * 60L;
    /**
     * One State per server, created on demand and dropped once it has no jobs and no tracked
     * debris.
     */
    private static final Map<MinecraftServer, State> STATES = new ConcurrentHashMap<>();

    private SiegeCollapseManager() {
    }

    /**
     * Returns null when the feature is off, when called off the server thread, or when 32 impacts
     * are already pending; otherwise the returned impact is queued but waits for finish before any
     * work.
     */
    public static Impact beginImpact(ServerLevel level, BlockPos center, float maxHardness) {
        ServerModConfig config = ServerModConfig.INSTANCE;
        if (!config.enableSiegeCollapse || !level.getServer().isSameThread()) return null;
        State state = STATES.computeIfAbsent(level.getServer(), ignored -> new State());
        int active = state.jobs.size() + (state.active == null ? 0 : 1);
        if (active >= MAX_PENDING_IMPACTS) return null;
        Impact impact = new Impact(level, center, maxHardness, config);
        state.jobs.addLast(impact);
        return impact;
    }

    /**
     * Returns at once when the server has no state, so changes cost nothing while no impact or
     * debris exists.
     */
    public static void onBlockStateChange(ServerLevel level, BlockPos pos, BlockState oldState) {
        MinecraftServer server = level.getServer();
        if (!STATES.containsKey(server)) return;
        // Off-thread changes are not replayed; a task on the server thread instead ends every
        // impact whose area contains the position.
        if (!server.isSameThread()) {
            BlockPos immutable = pos.immutable();
            server.tell(new TickTask(server.getTickCount(), () -> invalidate(level, immutable)));
            return;
        }
        State state = STATES.get(server);
        if (state == null) return;
        // The active impact is notified as well as queued ones, since tick takes it out of the
        // queue while stepping it.
        if (state.active != null) state.active.changed(level, pos, oldState);
        for (Impact impact : state.jobs) impact.changed(level, pos, oldState);
    }

    private static void invalidate(ServerLevel level, BlockPos pos) {
        State state = STATES.get(level.getServer());
        if (state == null) return;
        if (state.active != null && state.active.contains(level, pos)) state.active.done = true;
        for (Impact impact : state.jobs) if (impact.contains(level, pos)) impact.done = true;
    }

    /**
     * Steps queued impacts round-robin: each job takes one step, then goes back to the end of the
     * queue unless done.
     */
    public static void tick(MinecraftServer server) {
        State state = STATES.get(server);
        if (state == null) return;
        ServerModConfig config = ServerModConfig.INSTANCE;
        // Debris that has landed or been removed stops counting toward the active-debris cap.
        state.falling.removeIf(Entity::isRemoved);
        if (!config.enableSiegeCollapse) {
            // Disabling the feature drops queued impacts; debris already
            // falling is left alone.
            state.jobs.clear();
        }

        // Config values are clamped; for example a checks-per-tick setting of 10 becomes 32.
        int maxChecks = clamp(config.siegeCollapseChecksPerTick, 32, 8192);
        int maxFalls = clamp(config.siegeCollapseBlocksPerTick, 1, 64);
        int maxActive = clamp(config.siegeCollapseMaxActiveFallingBlocks, 16, 1024);
        double budgetMilliseconds = config.siegeCollapseBudgetMillis;
        if (!Double.isFinite(budgetMilliseconds)) budgetMilliseconds = 2.0D;
        // The budget is an absolute deadline: a 2.0 ms setting gives now plus 2,000,000 ns;
        // settings are clamped to 0.1–10 ms and non-finite ones become 2 ms.
        long budgetNanos = System.nanoTime() + (long) (Math.max(0.1D, Math.min(10.0D, budgetMilliseconds)) * 1_000_000.0D);

        int noProgress = 0;
        while (maxChecks-- > 0 && !state.jobs.isEmpty() && System.nanoTime() < budgetNanos) {
            Impact impact = state.jobs.removeFirst();
            state.active = impact;
            // Falls stop for the rest of the tick once maxFalls reaches zero or tracked debris
            // hits maxActive; blocks spawned this tick count immediately.
            boolean allowFalls = maxFalls > 0 && state.falling.size() < maxActive;
            int result;
            try {
                result = impact.step(state, allowFalls);
            } finally {
                state.active = null;
            }
            // Re-queued before the stall check, so jobs.size() includes this job.
            if (!impact.done) state.jobs.addLast(impact);
            if (result > 0) {
                maxFalls--;
                noProgress = 0;
            } else if (result < 0) {
                noProgress++;
            } else {
                noProgress = 0;
            }
            // Stop once every queued job in a row has reported it is blocked,
            // rather than cycling through them again this tick.
            if (noProgress >= state.jobs.size()) break;
        }
        // The state is discarded once idle; a later impact or tracked debris creates a fresh one.
        if (state.jobs.isEmpty() && state.falling.isEmpty()) STATES.remove(server);
    }

    public static void stop(MinecraftServer server) {
        STATES.remove(server);
    }

    /**
     * Registers debris on the server thread so it counts toward the active-debris cap.
     */
    public static void track(FallingBlockEntity entity) {
        if (entity.level() instanceof ServerLevel level && level.getServer().isSameThread()) {
            STATES.computeIfAbsent(level.getServer(), ignored -> new State()).falling.add(entity);
        }
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Shared between tick and the change callbacks; all access happens on the server thread.
     */
    private static final class State {
        final ArrayDeque<Impact> jobs = new ArrayDeque<>();
        final Set<FallingBlockEntity> falling = new HashSet<>();
        Impact active;
    }

    /**
     * One impact's collapse job; each step does one unit of work so tick can interleave many
     * impacts.
     */
    public static final class Impact {
        private final ServerLevel level;
        private final BlockPos center;
        private final float maxHardness;
        private final int radius;
        private final int maxBlocks;
        private final int maxChecks;
        private final long createdAt;
        /**
         * First-seen state of every position broken or changed, used as the pre-impact view for
         * the grounded search.
         */
        private final Map<BlockPos, BlockState> before = new HashMap<>();
        /**
         * Every seed ever added; restart re-queues all of them.
         */
        private final Set<BlockPos> seeds = new HashSet<>();
        /**
         * Seeds and component blocks already handled, so each starts at most one search between
         * restarts.
         */
        private final Set<BlockPos> examined = new HashSet<>();
        private final ArrayDeque<BlockPos> pendingSeeds = new ArrayDeque<>();
        /**
         * Current states read by the active component search; a later change to any of them marks
         * the plan stale, and fallNext requires each block to still match.
         */
        private final Map<BlockPos, BlockState> observed = new HashMap<>();

        private SiegeCollapseSearch component;
        private SiegeCollapseSearch support;
        /**
         * Component blocks awaiting their fall, lowest first; non-null means the search phase is
         * over.
         */
        private ArrayDeque<BlockPos> ready;
        private Set<BlockPos> componentPositions;
        /**
         * Position being removed by this impact, so the resulting change callback does not restart
         * the search.
         */
        private BlockPos ownRemoval;
        private boolean dirty;
        private boolean sealed;
        private boolean done;
        private int checks;
        private int fallen;

        /**
         * Radius is clamped to 4–48, block cap to 1–4096 and search nodes to 256–131072.
         */
        private Impact(ServerLevel level, BlockPos center, float maxHardness, ServerModConfig config) {
            this.level = level;
            this.center = center.immutable();
            this.maxHardness = maxHardness;
            this.radius = clamp(config.siegeCollapseRadius, 4, 48);
            this.maxBlocks = clamp(config.siegeCollapseMaxBlocks, 1, 4096);
            this.maxChecks = clamp(config.siegeCollapseMaxSearchNodes, 256, 131072);
            this.createdAt = level.getGameTime();
        }

        /**
         * Keeps only the first state for a position, so a block broken twice remembers its state
         * before the impact.
         */
        public void beforeBreaking(BlockPos pos, BlockState oldState) {
            if (done) return;
            before.putIfAbsent(pos.immutable(), oldState);
        }

        /**
         * Ignored once the impact is done.
         */
        public void destroyed(BlockPos pos) {
            if (done) return;
            addSeeds(pos);
        }

        /**
         * After sealing no more blocks are expected; an impact that produced no seeds ends
         * immediately.
         */
        public void finish() {
            sealed = true;
            dirty = true;
            if (seeds.isEmpty()) done = true;
        }

        /**
         * Adds the six face neighbours that lie in the collapse cube and are not already seeds.
         */
        private void addSeeds(BlockPos pos) {
            for (Direction direction : Direction.values()) {
                BlockPos next = pos.relative(direction);
                if (!inCollapseRange(next) || !seeds.add(next)) continue;
                pendingSeeds.addLast(next);
            }
        }

        /**
         * Wider than the collapse cube by one block in x and z, with no lower y limit; with radius
         * 8, an x offset of 9 and any depth below the center both count.
         */
        private boolean contains(ServerLevel other, BlockPos pos) {
            return other == level
                    && Math.abs(pos.getX() - center.getX()) <= radius + 1
                    && Math.abs(pos.getZ() - center.getZ()) <= radius + 1
                    && pos.getY() <= center.getY() + radius + 1;
        }

        /**
         * A cube: with radius 8, offsets of −8 to 8 on all three axes.
         */
        private boolean inCollapseRange(BlockPos pos) {
            return Math.abs(pos.getX() - center.getX()) <= radius
                    && Math.abs(pos.getY() - center.getY()) <= radius
                    && Math.abs(pos.getZ() - center.getZ()) <= radius;
        }

        /**
         * Records pre-change states and marks the current search stale when it depends on the
         * changed position.
         */
        private void changed(ServerLevel changedLevel, BlockPos pos, BlockState oldState) {
            if (done || !contains(changedLevel, pos)) return;
            // Once the snapshot holds maxChecks positions, any further new position ends the
            // impact.
            if (before.size() >= maxChecks && !before.containsKey(pos)) {
                done = true;
                return;
            }
            before.putIfAbsent(pos.immutable(), oldState);
            // Only a change to a block already sampled by the current search
            // (and not caused by this impact's own removal) forces a restart.
            if (!pos.equals(ownRemoval)) {
                if (observed.containsKey(pos)) dirty = true;
            }
        }

        /**
         * Uses getChunkNow, so an unloaded chunk yields null instead of being loaded; x >> 4 maps
         * block to chunk coordinates, e.g. −17 to −2.
         */
        private BlockState loadedState(BlockPos pos) {
            if (level.isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
            LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
            return chunk == null ? null : chunk.getBlockState(pos);
        }

        /**
         * With cumulative false, reads current states inside the collapse cube and records them in
         * observed; with cumulative true, reads pre-impact states across the wider contains area.
         */
        private SiegeCollapseSearch.Cell read(BlockPos pos, boolean cumulative) {
            if (level.isOutsideBuildHeight(pos)) return SiegeCollapseSearch.Cell.EMPTY;

            // Positions outside the impact area are reported as unknown; the
            // pre-impact read may reach slightly beyond the collapse range.
            if (!contains(level, pos) || !cumulative && !inCollapseRange(pos)) {
                return SiegeCollapseSearch.Cell.UNKNOWN;
            }

            BlockState current = loadedState(pos);
            if (current == null) return SiegeCollapseSearch.Cell.UNKNOWN;
            BlockState priorState = cumulative ? before.getOrDefault(pos, current) : current;
            if (!cumulative) observed.put(pos, current);
            if (FallingBlock.isFree(priorState)) return SiegeCollapseSearch.Cell.EMPTY;
            // Bedrock or the lowest buildable layer counts as foundation.
            if (priorState.is(Blocks.BEDROCK) || pos.getY() == level.getMinBuildHeight()) {
                return SiegeCollapseSearch.Cell.FOUNDATION;
            }
            return movable(priorState, pos) ? SiegeCollapseSearch.Cell.MOVABLE : SiegeCollapseSearch.Cell.FIXED;
        }

        /**
         * Excludes block entities, blocks with negative hardness or hardness above the impact's
         * limit, two-part blocks, beds and piston parts.
         */
        private boolean movable(BlockState state, BlockPos pos) {
            float hardness = state.getDestroySpeed(level, pos);
            return !state.hasBlockEntity()
                    && hardness >= 0.0F
                    && hardness <= maxHardness
                    && !state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                    && !state.hasProperty(BlockStateProperties.BED_PART)
                    && !state.is(Blocks.MOVING_PISTON)
                    && !state.is(Blocks.PISTON_HEAD);
        }

        /**
         * Discards all search progress and re-queues every seed, including seeds from earlier
         * falls.
         */
        private void restart() {
            dirty = false;
            component = null;
            support = null;
            ready = null;
            componentPositions = null;
            observed.clear();
            examined.clear();
            pendingSeeds.clear();
            pendingSeeds.addAll(seeds);
        }

        /**
         * Returns 1 when a block fell, −1 when the job cannot proceed yet (not finished, or falls
         * not allowed), and 0 for any other progress or completion.
         */
        private int step(State state, boolean allowFalls) {
            if (done) return 0;
            if (!sealed) return -1;
            // Age, total search steps and total fallen blocks each cap the impact.
            if (level.getGameTime() - createdAt > MAX_AGE_TICKS || checks >= maxChecks || fallen >= maxBlocks) {
                done = true;
                return 0;
            }
            if (dirty) restart();

            if (ready != null) {
                if (!allowFalls) return -1;
                return fallNext(state);
            }

            // Counts every search step, including seed pops and support steps, toward maxChecks.
            checks++;
            if (component == null) {
                BlockPos seed = pendingSeeds.pollFirst();
                if (seed == null) {
                    done = true;
                    return 0;
                }
                // A seed already examined uses up this step without starting a search.
                if (examined.add(seed)) {
                    observed.clear();
                    component = new SiegeCollapseSearch(this::read, seed, false, maxBlocks - fallen);
                }
                return 0;
            }

            if (component.result() == SiegeCollapseSearch.Result.SEARCHING) {
                component.step();
                return 0;
            }
            if (component.result() != SiegeCollapseSearch.Result.DETACHED) {
                finishComponent();
                return 0;
            }
            // Seeded from the component's first block and given a block limit of 0.
            if (support == null) {
                support = new SiegeCollapseSearch(this::read, component.blocks().get(0), true, 0);
            }
            if (support.result() == SiegeCollapseSearch.Result.SEARCHING) support.step();
            if (support.result() == SiegeCollapseSearch.Result.GROUNDED) {
                // Sorted by y, then x, then z, so lower blocks fall before the ones resting on
                // them.
                List<BlockPos> bottomUp = new ArrayList<>(component.blocks());
                bottomUp.sort(Comparator.comparingInt(Vec3i::getY)
                        .thenComparingInt(Vec3i::getX)
                        .thenComparingInt(Vec3i::getZ));
                ready = new ArrayDeque<>(bottomUp);
                componentPositions = new HashSet<>(bottomUp);
            } else if (support.result() != SiegeCollapseSearch.Result.SEARCHING) {
                // The support search ended without a grounded result: leave
                // this component in place.
                finishComponent();
            }
            return 0;
        }

        /**
         * Drops the next ready block only if it still matches what the search saw and every
         * neighbour is either part of the component or free.
         */
        private int fallNext(State state) {
            BlockPos pos = ready.peekFirst();
            BlockState expected = observed.get(pos);
            BlockState current = loadedState(pos);
            // BlockState objects are shared per state, so an identity comparison detects any
            // change since the search read it.
            if (current == null || current != expected || !movable(current, pos)) {
                dirty = true;
                return 0;
            }

            // Every neighbour must be loaded and either belong to this
            // component or be free; otherwise replan.
            for (Direction direction : Direction.values()) {
                BlockPos support = pos.relative(direction);
                BlockState supportState = loadedState(support);
                if (supportState == null || (!componentPositions.contains(support) && !FallingBlock.isFree(supportState))) {
                    dirty = true;
                    return 0;
                }
            }

            FallingBlockEntity entity;
            // Cleared in finally, so a failure during the fall cannot leave it set.
            ownRemoval = pos;
            try {
                entity = FallingBlockEntity.fall(level, pos, current);
                // A successful fall leaves the block's fluid form in its place and the entity
                // registered in the level; otherwise the debris is discarded and the impact ends.
                if (loadedState(pos) != current.getFluidState().createLegacyBlock()
                        || level.getEntity(entity.getUUID()) != entity) {
                    entity.discard();
                    if (loadedState(pos) == current.getFluidState().createLegacyBlock()) {
                        // The block was removed but the debris did not
                        // survive: put the block back.
                        level.setBlock(pos, current, Block.UPDATE_ALL);
                    }
                    done = true;
                    return 0;
                }
                entity.dropItem = false;
                entity.addTag(DEBRIS_TAG);
            } finally {
                ownRemoval = null;
            }
            // Tracked so tick can cap active debris and keep the state alive while it falls.
            state.falling.add(entity);
            ready.removeFirst();
            componentPositions.remove(pos);
            fallen++;
            // Neighbours of the vacated cell become new seeds.
            addSeeds(pos);
            if (ready.isEmpty()) finishComponent();
            return 1;
        }

        /**
         * Marks the component's blocks examined so seeds inside it do not start another search
         * until the next restart.
         */
        private void finishComponent() {
            if (component != null) examined.addAll(component.blocks());
            component = null;
            support = null;
            ready = null;
            componentPositions = null;
            observed.clear();
        }
    }
}
