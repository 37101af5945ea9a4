/*
 * Collects and logs timing diagnostics for navigation commands and their path searches, and does
 * nothing while HywLogger.ENABLE_NAV_PATH_PERF is off. A command opens a batch with one order per
 * unit, and bindGoal ties each order to the goal that carries it out. Each search is a trace
 * bracketed by begin and finish, and pathReady and installed link a finished Path to the mob that
 * follows it. steering and observeMotion then stamp the first steering input and the first real
 * movement. All bookkeeping sits in static maps bounded by capacity limits; the server tick purges
 * them, ends stale orders and prints batch progress, and reset bumps a generation so earlier
 * traces stop counting as live.
 */
package minelio.hundred_years_war.main.entity.navigation.navy;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyPlatformService;
import minelio.hundred_years_war.main.entity.goals.PrioritizedGoal;
import minelio.hundred_years_war.main.entity.pathing.PathingBudget;
import minelio.hundred_years_war.main.utils.HywLogger;

public final class NavyPathPerf {
    /**
     * Once this many batches are registered, the oldest one (the first in insertion order) is
     * retired before a new one is added.
     */
    private static final int MAX_BATCHES = 64;
    /**
     * Once this many searches are unfinished, the oldest one is finished with outcome
     * "diagnostic_capacity" before a new one is tracked.
     */
    private static final int MAX_SEARCHES = 4096;
    /**
     * Caps orders per batch, with extra units counted in Batch.omitted, and also caps how many
     * finished search durations a batch keeps for its percentiles.
     */
    private static final int MAX_MEMBERS = 4096;
    /**
     * 600 seconds in nanoseconds; tick force-finishes searches and retires batches older than
     * this.
     */
    private static final long RETENTION_NANOS = 600_000_000_000L;
    /**
     * Most recent order per unit. Weak keys let unloaded mobs drop out without explicit cleanup.
     */
    private static final Map<Mob, Order> LATEST = new WeakHashMap<>();
    /**
     * Goal instance to order, filled by bindGoal; order() reads it for units that are running a
     * commanded goal.
     */
    private static final Map<Goal, Order> GOALS = new WeakHashMap<>();
    /**
     * Insertion-ordered, so the first value is always the oldest batch, which is the one evicted
     * on capacity.
     */
    private static final Map<Long, Batch> BATCHES = new LinkedHashMap<>();
    /**
     * Unfinished traces by id, also insertion-ordered so the capacity eviction in begin hits the
     * oldest search.
     */
    private static final Map<Long, Trace> SEARCHES = new LinkedHashMap<>();
    /**
     * Links a path to the search that produced it, with the nanoTime at which it became ready.
     */
    private record ReadyPath(Trace trace, long readyAt) {}

    /**
     * Weak on the Path key, so entries vanish once navigation drops the path object.
     */
    private static final Map<Path, ReadyPath> PATHS = new WeakHashMap<>();
    /**
     * The path execution each mob is currently timed against; execution() discards it when the
     * mob's path changes.
     */
    private static final Map<Mob, Execution> EXECUTIONS = new WeakHashMap<>();
    /**
     * Per-thread trace set by Scope; begin takes it as the parent of a nested search and reuses
     * its order.
     */
    private static final ThreadLocal<Trace> ACTIVE = new ThreadLocal<>();
    /**
     * Shared counter for Batch and Trace ids, so ids never collide and start at 1, leaving 0 to
     * mean "none" in batchId and Trace.parent.
     */
    private static long sequence;
    /**
     * Compared against Trace.epoch by live() and pathReady to reject traces created before the
     * last reset.
     */
    private static long generation;

    private NavyPathPerf() {
    }

    /**
     * Accumulates elapsed nanoseconds and the number of timed calls under one stage name.
     */
    private static final class Timing { long nanos; long calls; }

    /**
     * Detects a unit's first real movement as a horizontal shift in surface-local coordinates on a
     * single ship surface, so a unit that only rides a moving ship does not count as moving.
     */
    static final class MotionSample {
        private NavyAnchor sample;
        /**
         * MIN_VALUE guarantees the first observed tick never equals the stored one.
         */
        private long sampleTick = Long.MIN_VALUE;

        MotionSample() {
        }

        MotionSample(NavyAnchor sample, long tick) {
            this.sample = sample;
            this.sampleTick = tick;
        }

        /**
         * Reports true only on a later tick than the stored sample, while steered, with the same
         * ship and surface, and a squared horizontal shift above 0.0004. Example: a sample at
         * local x 0 and current at x 0.03 gives 0.0009, so true. Without steering the sample is
         * simply rebased and false is returned, and the first call on a default instance only
         * records a baseline.
         */
        boolean observe(NavyAnchor current, long tick, boolean steered) {
            // 转向期间在同一表面上保留基准样本，使累计的局部水平位移能被识别。
            if (current == null) return false;
            boolean moved = sampleTick != tick && steered && displaced(sample, current);
            if (!steered || !sameSurface(sample, current)) {
                sample = current;
                sampleTick = tick;
            }
            return moved;
        }
    }

    /**
     * One command issued to a set of units, with aggregated stage timings and counts from its
     * finished searches.
     */
    private static final class Batch {
        final long id = ++sequence;
        final long started = System.nanoTime();
        final String kind;
        final boolean queued;
        final List<Order> members = new ArrayList<>();
        final Map<String, Timing> finishedStages = new LinkedHashMap<>();
        final Map<String, Long> finishedCounts = new LinkedHashMap<>();
        final List<Long> searchTimes = new ArrayList<>();
        /**
         * Overworld game tick of the last progress summary, used for the 20-tick reporting
         * interval in tick.
         */
        long lastReport;
        int omitted;
        /**
         * Set by tick once no member is still pending a response; begin clears it again when a
         * unit turns naval, so summaries resume.
         */
        boolean responseComplete;

        Batch(String kind, boolean queued) {
            this.kind = kind;
            this.queued = queued;
        }
    }

    /**
     * One unit's share of a batch. Its long timestamps are System.nanoTime values where 0 means
     * "not reached yet", which since() prints as -1.
     */
    private static final class Order {
        final Batch batch;
        final WeakReference<Mob> mob;
        final String unit;
        final long tick;
        final Map<String, Timing> preparation = new LinkedHashMap<>();
        long dispatched;
        long firstSearch;
        long ready;
        long installed;
        long steering;
        long moved;
        int searches;
        int probes;
        int failed;
        int partial;
        int cancelled;
        final MotionSample motion = new MotionSample();
        /**
         * Last unregistered ground path seen by groundTick, so the same path is not reported as
         * installed again on every tick.
         */
        WeakReference<Path> groundPath;
        /**
         * Outcome passed to the first end call; once set, the order no longer resolves through
         * order() and counts as ended in summaries.
         */
        String terminal;
        /**
         * Set by bindGoal. Unbound orders are resolved only while nonGoalConfigured still holds.
         */
        boolean bound;
        boolean naval;

        Order(Batch batch, Mob mob) {
            this.batch = batch;
            this.mob = new WeakReference<>(mob);
            unit = mob.getUUID().toString();
            tick = mob.level().getGameTime();
            // Naval is decided up front from a "navy_" kind prefix or from the body currently
            // standing on a navy platform; begin sets it to true later when the unit starts a
            // search.
            naval = batch.kind.startsWith("navy_") || NavyPlatformService.anchor(DeckTraversal.body(mob)) != null;
        }
    }


    /**
     * One mob following one ready path, with steering and motion times measured from the moment
     * the path was installed.
     */
    private static final class Execution {
        final Trace trace;
        final ReadyPath ready;
        final String kind;
        final long installed = System.nanoTime();
        long steering;
        long moved;
        final MotionSample motion;

        Execution(ReadyPath ready, Mob mob, String kind) {
            this.ready = ready;
            this.kind = kind;
            trace = ready.trace;
            var body = DeckTraversal.body(mob);
            NavyAnchor sample = NavyPlatformService.anchor(body);
            // Off a platform, a shore anchor at the body position becomes the baseline, so the
            // motion check still has a sample to compare against.
            if (sample == null) sample = NavyAnchor.shore(body.position());
            motion = new MotionSample(sample, mob.level().getGameTime());
        }
    }

    /**
     * One path search. started and finishedAt are nanoTime values; tick is the game time of the
     * mob's level at creation.
     */
    public static final class Trace {
        final long id = ++sequence;
        /**
         * Snapshot of generation; a later reset makes this trace permanently not live.
         */
        final long epoch = generation;
        final long started = System.nanoTime();
        final long tick;
        final long parent;
        final String kind;
        final String unit;
        final String dimension;
        final WeakReference<Mob> mob;
        final Order order;
        /**
         * A search is a probe when its kind contains "probe" or when its parent is a probe, so
         * nested searches inherit the flag.
         */
        final boolean probe;
        final Map<String, Timing> timings = new LinkedHashMap<>();
        final Map<String, Long> counts = new LinkedHashMap<>();
        final Map<String, Object> details = new LinkedHashMap<>();
        long lastReport;
        long finishedAt;
        boolean finished;

        Trace(Mob mob, String kind, Trace parent, Order order) {
            this.mob = new WeakReference<>(mob);
            this.kind = kind;
            this.order = order;
            this.parent = parent == null ? 0L : parent.id;
            this.probe = kind.contains("probe") || parent != null && parent.probe;
            unit = mob.getUUID().toString();
            dimension = mob.level().dimension().location().toString();
            tick = mob.level().getGameTime();
            // Starting lastReport at the creation tick delays the first progress report by 100
            // game ticks.
            lastReport = tick;
        }
    }

    /**
     * Clears every registry and increments generation, so Trace objects still held by callers fail
     * live() and pathReady. ACTIVE is cleared only for the calling thread.
     */
    public static void reset() {
        generation++;
        LATEST.clear();
        GOALS.clear();
        BATCHES.clear();
        SEARCHES.clear();
        PATHS.clear();
        EXECUTIONS.clear();
        ACTIVE.remove();
    }

    public static boolean enabled() {
        return HywLogger.ENABLE_NAV_PATH_PERF;
    }

    public static void beginBatch(Collection<? extends Mob> units, String kind) {
        beginBatch(units, kind, false);
    }

    public static void beginBatch(Collection<? extends Mob> units, String kind, boolean queued) {
        // A disabled logger or an empty collection creates nothing.
        if (!HywLogger.ENABLE_NAV_PATH_PERF || units.isEmpty()) return;
        var batch = new Batch(kind, queued);
        var seen = new HashSet<UUID>();
        for (var mob : units) {
            // Null, client-side and duplicate-UUID entries are skipped and are counted neither as
            // members nor as omitted.
            if (mob == null || mob.level().isClientSide || !seen.add(mob.getUUID())) continue;
            if (batch.members.size() >= MAX_MEMBERS) {
                batch.omitted++;
                continue;
            }
            var previous = LATEST.get(mob);
            // A new immediate command ends the unit's previous order as "superseded" only if it
            // was never bound to a goal and has not ended; a queued command leaves the earlier
            // order running.
            if (!queued && previous != null && !previous.bound && previous.terminal == null) end(previous, "superseded");
            var order = new Order(batch, mob);
            batch.members.add(order);
            LATEST.put(mob, order);
        }
        // When every unit was skipped the batch is neither registered nor logged, although its id
        // has already been consumed.
        if (batch.members.isEmpty()) return;
        if (BATCHES.size() >= MAX_BATCHES) retire(BATCHES.values().iterator().next(), "capacity");
        BATCHES.put(batch.id, batch);
        HywLogger.LOGGER.info("[NavPathPerf] event=batch_begin batch={} kind={} queued={} selected={} omitted={}",
                batch.id, kind, queued, batch.members.size(), batch.omitted);
    }

    /**
     * Binds only when the unit's latest order was created in this same game tick and has not
     * ended; dispatched and the goal_queued event are recorded only on the first binding.
     */
    public static void bindGoal(Mob mob, Goal goal) {
        if (!HywLogger.ENABLE_NAV_PATH_PERF) return;
        var order = LATEST.get(mob);
        if (order == null || order.tick != mob.level().getGameTime() || order.terminal != null) return;
        GOALS.put(goal, order);
        order.bound = true;
        if (order.dispatched == 0L) {
            order.dispatched = System.nanoTime();
            unitEvent(order, "goal_queued", "goal=" + goal.getClass().getSimpleName());
        }
    }

    public static void goalEnded(Mob mob, Goal goal, String outcome) {
        if (!HywLogger.ENABLE_NAV_PATH_PERF || goal == null) return;
        var order = GOALS.get(goal);
        // Only when the goal's order is still the mob's current order does it take one last motion
        // sample before ending, so movement in the final tick can still produce first_motion.
        if (order != null && order == order(mob)) {
            var body = DeckTraversal.body(mob);
            var surface = NavyPlatformService.anchor(body);
            observeMotion(mob, surface == null ? NavyAnchor.shore(body.position()) : surface);
        }
        // The goal mapping is removed whether or not an order was found, before the order is ended
        // with the given outcome.
        GOALS.remove(goal);
        if (order != null) end(order, outcome);
    }

    /**
     * A unit running a commanded goal resolves through that goal's binding and may get null if the
     * goal was never bound; otherwise the latest order is used only while it is unbound,
     * immediate, not ended and still configured as follow or patrol.
     */
    private static Order order(Mob mob) {
        if (mob instanceof BaseCombatEntity unit && unit.getCurrentCommandedGoal() != null) {
            return GOALS.get(unit.getCurrentCommandedGoal().goal);
        }
        var order = LATEST.get(mob);
        if (order == null || order.bound || order.batch.queued || order.terminal != null) return null;
        return nonGoalConfigured(mob, order) ? order : null;
    }

    private static boolean nonGoalConfigured(Mob mob, Order order) {
        if (!(mob instanceof BaseCombatEntity unit)) return false;
        // 跟随/巡逻命令未绑定目标时，以单位自身的跟随目标或巡逻点判定命令仍然有效。
        if (order.batch.kind.contains("follow")) return unit.getActiveFollowTargetEntity() != null;
        // "follow" is matched case-sensitively, while "patrol" is matched after lowering the kind.
        if (order.batch.kind.toLowerCase(Locale.ROOT).contains("patrol")) {
            return !unit.getPatrolPoints().isEmpty() || !unit.getNavyPatrolPoints().isEmpty();
        }
        return false;
    }

    /**
     * Preparation time is only attributed during the order's creation tick, and a start of 0 is
     * ignored.
     */
    public static void preparation(Mob mob, String stage, long start) {
        if (!HywLogger.ENABLE_NAV_PATH_PERF || start == 0L) return;
        var order = LATEST.get(mob);
        if (order != null && order.tick == mob.level().getGameTime()) add(order.preparation, stage, start);
    }

    /**
     * Ends the order as "rejected:" plus the reason, but only within the tick the order was
     * created.
     */
    public static void rejected(Mob mob, String reason) {
        if (!HywLogger.ENABLE_NAV_PATH_PERF) return;
        var order = LATEST.get(mob);
        if (order != null && order.tick == mob.level().getGameTime()) end(order, "rejected:" + reason);
    }


    /**
     * Returns null when disabled or on the client; the other trace methods all treat null as not
     * live, so callers can pass the result on without checking.
     */
    public static Trace begin(Mob mob, String kind) {
        if (!HywLogger.ENABLE_NAV_PATH_PERF || mob.level().isClientSide) return null;
        var current = current();
        // A search started inside an active scope inherits the enclosing trace's order, so nested
        // searches count toward the same unit order.
        var order = current == null ? order(mob) : current.order;
        var trace = new Trace(mob, kind, current, order);
        if (SEARCHES.size() >= MAX_SEARCHES) finish(SEARCHES.values().iterator().next(), "diagnostic_capacity");
        SEARCHES.put(trace.id, trace);
        if (order != null) {
            // 首次发起导航搜索的单位重新纳入批次反应统计。
            if (!order.naval) order.batch.responseComplete = false;
            order.naval = true;
            order.searches++;
            if (trace.probe) order.probes++;
            else if (order.firstSearch == 0L) order.firstSearch = trace.started;
        }
        HywLogger.LOGGER.info("[NavPathPerf] event=search_begin batch={} unit={} search={} parent={} kind={} tick={} dimension={}",
                batchId(trace), trace.unit, trace.id, trace.parent, kind, trace.tick, trace.dimension);
        return trace;
    }

    /**
     * A trace is live only while logging is enabled, it belongs to the current generation and
     * finish has not run on it.
     */
    static boolean live(Trace trace) {
        return HywLogger.ENABLE_NAV_PATH_PERF && trace != null && trace.epoch == generation && !trace.finished;
    }

    /**
     * Returning 0 for a dead trace pairs with stage ignoring a start of 0, so timing code around a
     * finished or null trace records nothing.
     */
    public static long clock(Trace trace) {
        return live(trace) ? System.nanoTime() : 0L;
    }

    public static Trace current() {
        if (!HywLogger.ENABLE_NAV_PATH_PERF) return null;
        var trace = ACTIVE.get();
        return live(trace) ? trace : null;
    }

    public static void stage(Trace trace, String name, long start) {
        if (!live(trace) || start == 0L) return;
        add(trace.timings, name, start);
    }

    /**
     * Clamps negative elapsed time to zero, then adds to the named stage, creating it on first
     * use.
     */
    private static void add(Map<String, Timing> timings, String name, long start) {
        var timing = timings.computeIfAbsent(name, ignored -> new Timing());
        timing.nanos += Math.max(0L, System.nanoTime() - start);
        timing.calls++;
    }

    public static void count(Trace trace, String name, long value) {
        // Counts accumulate by sum under the same name, while details overwrite earlier values.
        if (live(trace)) trace.counts.merge(name, value, Long::sum);
    }

    public static void detail(Trace trace, String name, Object value) {
        if (live(trace)) trace.details.put(name, value);
    }

    /**
     * Sets the thread's active trace for the duration of a try-with-resources block and restores
     * the previous one on close; nested scopes must close in reverse order or the wrong trace is
     * restored.
     */
    public static final class Scope implements AutoCloseable {
        private static final Scope NOOP = new Scope(null, false);
        private final Trace previous;
        private final boolean active;

        private Scope(Trace trace, boolean active) {
            this.active = active;
            previous = active ? ACTIVE.get() : null;
            if (active) ACTIVE.set(trace);
        }

        @Override
        public void close() {
            if (!active) return;
            if (previous == null) ACTIVE.remove();
            else ACTIVE.set(previous);
        }
    }

    /**
     * A live trace becomes active. A dead trace returns the shared no-op scope when nothing is
     * active, but when an outer trace is active it installs null, hiding the outer trace from
     * nested begin calls until the scope closes.
     */
    public static Scope activate(Trace trace) {
        if (live(trace)) return new Scope(trace, true);
        return ACTIVE.get() == null ? Scope.NOOP : new Scope(null, true);
    }

    /**
     * Only the first call on a live trace has any effect. The search_end report is written before
     * finished is set, and the trace leaves SEARCHES.
     */
    public static void finish(Trace trace, String outcome) {
        if (!live(trace)) return;
        trace.finishedAt = System.nanoTime();
        report(trace, "search_end", outcome);
        trace.finished = true;
        SEARCHES.remove(trace.id);
        // Classification order matters: a "cancel" outcome wins first, then canReach false splits
        // into partial or failed by routeNodes, then outcome substrings decide. Example: canReach
        // false with routeNodes 5 counts as partial even when the outcome is "failed".
        if (trace.order != null && !trace.probe) {
            // 探针搜索不计入命令的取消/失败/部分达成统计。
            if (outcome.contains("cancel")) trace.order.cancelled++;
            else if (Boolean.FALSE.equals(trace.details.get("canReach"))) {
                // 不可达但已有路线节点时记为部分达成。
                if (trace.details.get("routeNodes") instanceof Number nodes && nodes.intValue() > 0) {
                    trace.order.partial++;
                } else trace.order.failed++;
            } else if (outcome.contains("fail") || outcome.contains("no_route") || outcome.contains("unavailable")) {
                trace.order.failed++;
            }
        }
        // Stage and count totals, prefixed by the trace kind, merge into the batch only while it
        // is still registered; durations stop being kept once MAX_MEMBERS are stored.
        if (trace.order != null && BATCHES.containsKey(trace.order.batch.id)) {
            var batch = trace.order.batch;
            mergeStages(batch.finishedStages, trace.timings, trace.kind + ".");
            trace.counts.forEach((key, value) -> batch.finishedCounts.merge(trace.kind + "." + key, value, Long::sum));
            if (batch.searchTimes.size() < MAX_MEMBERS) batch.searchTimes.add(System.nanoTime() - trace.started);
        }
    }

    private static long batchId(Trace trace) {
        return trace.order == null ? 0L : trace.order.batch.id;
    }

    /**
     * Uses -1 ticks and "unloaded" for the budget once the mob has been garbage-collected.
     */
    private static void report(Trace trace, String event, String outcome) {
        var mob = trace.mob.get();
        HywLogger.LOGGER.info("[NavPathPerf] event={} batch={} unit={} search={} parent={} kind={} outcome={} wallMs={} ticks={} stagesMs={} calls={} counts={} details={} budget={}",
                event, batchId(trace), trace.unit, trace.id, trace.parent, trace.kind, outcome,
                ms(System.nanoTime() - trace.started), mob == null ? -1L : mob.level().getGameTime() - trace.tick,
                durations(trace.timings), calls(trace.timings), trace.counts, trace.details,
                mob == null ? "unloaded" : PathingBudget.debugSummary(mob.level()));
    }

    /**
     * Checks the generation but not finished, so a path from an already finished search still
     * registers. Hybrid legs get their own entry via putIfAbsent, which keeps a leg's earlier
     * record when it already has one.
     */
    public static void pathReady(Trace trace, Path path) {
        if (!HywLogger.ENABLE_NAV_PATH_PERF || trace == null || trace.epoch != generation || path == null) return;
        long now = System.nanoTime();
        PATHS.put(path, new ReadyPath(trace, now));
        if (path instanceof NavyHybridPath hybrid) {
            for (var leg : hybrid.legs()) PATHS.putIfAbsent(leg, new ReadyPath(trace, now));
        }
    }

    /**
     * Times whatever path the mob's navigation owner currently holds.
     */
    public static void installed(Mob mob, String kind) {
        installed(mob, NavyNavigation.pathOwner(mob).getPath(), kind);
    }

    public static void installed(Mob mob, Path path, String kind) {
        if (!HywLogger.ENABLE_NAV_PATH_PERF) return;
        var ready = PATHS.get(path);
        // A path without a current-generation ready record drops any running execution for the
        // mob.
        if (ready == null || ready.trace.epoch != generation) {
            EXECUTIONS.remove(mob);
        } else {
            var previous = EXECUTIONS.get(mob);
            // A new execution starts only when the ready record differs, so installing the same
            // path again keeps the original install time.
            if (previous == null || previous.ready != ready) {
                var execution = new Execution(ready, mob, kind);
                EXECUTIONS.put(mob, execution);
                executionEvent(execution, "path_installed", "");
            }
        }
        var order = order(mob);
        if (order == null) return;
        long now = System.nanoTime();
        // Both ready and installed are stamped together at the order's first install, and later
        // installs do not move them.
        if (order.ready == 0L) order.ready = now;
        if (order.installed == 0L) order.installed = now;
        // Only paths that are neither DeckPath nor NavyHybridPath get the extended ground dump.
        boolean ground = path != null && !(path instanceof DeckPath) && !(path instanceof NavyHybridPath);
        unitEvent(order, "path_installed", "route=" + kind + (ground ? " details=" + groundInstallDetails(mob, path) : ""));
    }

    /**
     * Snapshots the actor, its traversal body and both move controls, plus the commanded goal
     * class, for diagnosing ground paths that install but do not move.
     */
    private static Map<String, Object> groundInstallDetails(Mob mob, Path path) {
        var body = DeckTraversal.body(mob);
        var details = groundPathDetails(path, body);
        details.put("actorPos", mob.position());
        details.put("actorSize", List.of(mob.getBbWidth(), mob.getBbHeight()));
        details.put("body", body.getUUID());
        details.put("bodyPos", body.position());
        details.put("bodySize", List.of(body.getBbWidth(), body.getBbHeight()));
        details.put("onGround", body.onGround());
        details.put("inWater", body.isInWater());
        details.put("step", DeckTraversal.step(mob));
        MoveControl control = mob.getMoveControl();
        details.put("wanted", new Vec3(control.getWantedX(), control.getWantedY(), control.getWantedZ()));
        details.put("hasWanted", control.hasWanted());
        details.put("wantedSpeed", control.getSpeedModifier());
        if (body != mob && body instanceof Mob steeringBody) {
            MoveControl bodyControl = steeringBody.getMoveControl();
            details.put("bodyWanted", new Vec3(bodyControl.getWantedX(), bodyControl.getWantedY(), bodyControl.getWantedZ()));
            details.put("bodyHasWanted", bodyControl.hasWanted());
            details.put("bodyWantedSpeed", bodyControl.getSpeedModifier());
        }
        // The commanding unit is the mob itself, or failing that its first passenger when that
        // passenger is a BaseCombatEntity.
        BaseCombatEntity unit = mob instanceof BaseCombatEntity baseUnit ? baseUnit
                : mob.getFirstPassenger() instanceof BaseCombatEntity rider ? rider
                : null;
        PrioritizedGoal goal = unit == null ? null : unit.getCurrentCommandedGoal();
        details.put("goal", goal == null ? null : goal.goal.getClass().getName());
        return details;
    }

    /**
     * Describes a path's progress as seen from the given body, for the ground install log.
     */
    static Map<String, Object> groundPathDetails(Path path, Entity body) {
        var details = new LinkedHashMap<String, Object>();
        int index = path.getNextNodeIndex();
        int count = path.getNodeCount();
        details.put("pathClass", path.getClass().getName());
        details.put("index", index);
        details.put("count", count);
        // nextNode and next are null when the index is outside the node range, for example a
        // finished path whose index equals its node count.
        details.put("nextNode", index >= 0 && index < count ? path.getNode(index).asBlockPos() : null);
        details.put("next", index >= 0 && index < count ? path.getNextEntityPos(body) : null);
        details.put("target", path.getTarget());
        details.put("end", path.getEndNode() == null ? null : path.getEndNode().asBlockPos());
        details.put("canReach", path.canReach());
        details.put("done", path.isDone());
        return details;
    }

    /**
     * Per-tick hook for ground movement that applies only to manual move orders still resolving
     * through order().
     */
    public static void groundTick(Mob mob, Path path) {
        if (!HywLogger.ENABLE_NAV_PATH_PERF) return;
        var order = order(mob);
        if (order == null || order.terminal != null || !manualMove(order.batch.kind)) return;
        if (path == null) path = NavyNavigation.pathOwner(mob).getPath();
        var body = DeckTraversal.body(mob);
        var surface = NavyPlatformService.actualAnchor(body);
        if (surface == null) surface = NavyAnchor.shore(body.position());
        observeMotion(mob, surface);
        boolean ground = path != null && !(path instanceof DeckPath);
        // The first time an unregistered non-deck path is seen, it is logged as a "ground"
        // install; groundPath stops the same path from being logged again each tick.
        if (ground && PATHS.get(path) == null
                && (order.groundPath == null || order.groundPath.get() != path)) {
            order.groundPath = new WeakReference<>(path);
            installed(mob, path, "ground");
        }
        var control = mob.getMoveControl();
        // path.isDone() is only reached when ground is true, so a null path is never dereferenced.
        boolean steering = groundInput(
                ground && !path.isDone(), control.hasWanted(), control.getSpeedModifier());
        if (body != mob && body instanceof Mob steeringBody) {
            var carrierControl = steeringBody.getMoveControl();
            // 载体自身的移动控制也计入转向输入。
            steering |= groundInput(
                    ground && !path.isDone(), carrierControl.hasWanted(),
                    carrierControl.getSpeedModifier());
        }
        // Only a true result is recorded; steering ignores false.
        steering(mob, steering);
    }


    /**
     * Steering counts only with an active path, a wanted position and a positive finite speed.
     * Example: speed NaN or 0.0 gives false even while a target is wanted.
     */
    static boolean groundInput(boolean activePath, boolean wanted, double speed) {
        return activePath && wanted && Double.isFinite(speed) && speed > 0.0;
    }

    /**
     * "navy_move" is matched case-insensitively, the other two kinds only exactly.
     */
    private static boolean manualMove(String kind) {
        return "move".equals(kind) || "staff_move".equals(kind) || "navy_move".equalsIgnoreCase(kind);
    }

    static boolean responseMember(String kind, boolean naval) {
        // 批次反应统计只包含水路单位和手动移动命令。
        return naval || manualMove(kind);
    }

    /**
     * Example: a "move" order with moved 0 and no terminal is pending; once it moves or ends it is
     * not. A non-naval order in another kind is never pending.
     */
    static boolean responsePending(String kind, boolean naval, long moved, String terminal) {
        return responseMember(kind, naval) && moved == 0L && terminal == null;
    }

    /**
     * Stamps first steering separately for the path execution and for the unit order, each only
     * once.
     */
    public static void steering(Mob mob, boolean clear) {
        if (!HywLogger.ENABLE_NAV_PATH_PERF || !clear) return;
        var execution = execution(mob);
        if (execution != null && execution.steering == 0L) {
            execution.steering = System.nanoTime();
            executionEvent(execution, "first_steering", "");
        }
        var order = order(mob);
        if (order != null && order.steering == 0L) {
            order.steering = System.nanoTime();
            unitEvent(order, "first_steering", "");
        }
    }


    public static void replanned(Mob mob, String reason, NavyAnchor from,
                                 NavyAnchor target, int leg, Vec3 next) {
        if (!enabled()) return;
        String detail = "reason=" + reason + " from=" + from + " target=" + target
                + " leg=" + leg + " next=" + next;
        var execution = execution(mob);
        // With a running execution the replan is logged against that search only, and no unit
        // event follows.
        if (execution != null) {
            executionEvent(execution, "route_replan", detail);
            return;
        }
        var order = order(mob);
        // 无法归属到批次时只输出单条事件。
        if (order == null) {
            HywLogger.LOGGER.info("[NavPathPerf] event=route_replan batch=0 unit={} {}",
                    mob.getUUID(), detail);
            return;
        }
        unitEvent(order, "route_replan", detail);
    }


    /**
     * Execution and order motion are tracked independently. Each uses its own steering stamp, so
     * motion is never counted before steering has been recorded.
     */
    public static void observeMotion(Mob mob, NavyAnchor current) {
        if (!HywLogger.ENABLE_NAV_PATH_PERF) return;
        if (current == null) return;
        long tick = mob.level().getGameTime();
        var execution = execution(mob);
        if (execution != null && execution.moved == 0L
                && execution.motion.observe(current, tick, execution.steering != 0L)) {
            execution.moved = System.nanoTime();
            executionEvent(execution, "first_motion", "basis=surface_local_horizontal");
        }
        var order = order(mob);
        if (order == null || order.moved != 0L) return;
        if (order.motion.observe(current, tick, order.steering != 0L)) {
            order.moved = System.nanoTime();
            unitEvent(order, "first_motion", "basis=surface_local_horizontal");
        }
    }

    /**
     * Returns the mob's execution only while the path the navigation owner holds still maps to the
     * same ready record; otherwise it drops and returns null.
     */
    private static Execution execution(Mob mob) {
        var execution = EXECUTIONS.get(mob);
        // 当前路径不再对应该执行记录时将其丢弃。
        if (execution != null && PATHS.get(NavyNavigation.pathOwner(mob).getPath()) != execution.ready) {
            EXECUTIONS.remove(mob);
            return null;
        }
        return execution;
    }

    // 只在同一船体与表面上比较局部坐标的水平位移。
    private static boolean sameSurface(NavyAnchor a, NavyAnchor b) {
        return a != null && a.ship().equals(b.ship()) && a.surface().equals(b.surface());
    }

    /**
     * The threshold of 0.0004 in squared distance means a horizontal shift of more than 0.02
     * blocks within one surface.
     */
    private static boolean displaced(NavyAnchor previous, NavyAnchor current) {
        return sameSurface(previous, current)
                && previous.local().subtract(current.local()).horizontalDistanceSqr() > 0.0004;
    }

    /**
     * Unreached steering or motion is printed as -1; the other times are measured from the search
     * start and from readiness to install.
     */
    private static void executionEvent(Execution execution, String event, String detail) {
        var trace = execution.trace;
        HywLogger.LOGGER.info("[NavPathPerf] event={} scope=search batch={} unit={} search={} parent={} searchToInstallMs={} readyToInstallMs={} installToSteeringMs={} installToMotionMs={} route={} {}",
                event, batchId(trace), trace.unit, trace.id, trace.parent,
                ms(execution.installed - trace.started), ms(execution.installed - execution.ready.readyAt),
                execution.steering == 0L ? -1.0 : ms(execution.steering - execution.installed),
                execution.moved == 0L ? -1.0 : ms(execution.moved - execution.installed),
                execution.kind, detail);
    }

    /**
     * Idempotent: the first outcome wins and later calls neither overwrite it nor log again.
     */
    private static void end(Order order, String outcome) {
        if (order.terminal != null) return;
        order.terminal = outcome;
        unitEvent(order, "order_end", "outcome=" + outcome);
    }

    /**
     * All phase times are measured from the batch start via since(), with -1 for phases not
     * reached; ticks is -1 once the mob is gone.
     */
    private static void unitEvent(Order order, String event, String detail) {
        var mob = order.mob.get();
        HywLogger.LOGGER.info("[NavPathPerf] event={} scope=unit batch={} unit={} wallMs={} ticks={} dispatchMs={} firstSearchMs={} installedMs={} steeringMs={} motionMs={} preparationMs={} preparationCalls={} {}",
                event, order.batch.id, order.unit, ms(System.nanoTime() - order.batch.started),
                mob == null ? -1L : mob.level().getGameTime() - order.tick, since(order, order.dispatched),
                since(order, order.firstSearch), since(order, order.installed), since(order, order.steering),
                since(order, order.moved), durations(order.preparation), calls(order.preparation), detail);
    }

    /**
     * Iterates over copies because finish and retire remove entries from the maps being walked.
     */
    public static void tick(MinecraftServer server) {
        if (!HywLogger.ENABLE_NAV_PATH_PERF) return;
        long now = System.nanoTime();
        for (var trace : new ArrayList<>(SEARCHES.values())) {
            var mob = trace.mob.get();
            if (mob == null || mob.isRemoved()) {
                finish(trace, "entity_unloaded");
            } else if (now - trace.started > RETENTION_NANOS) {
                // 超出诊断保留时长的搜索被强制结束。
                finish(trace, "diagnostic_retention");
            } else {
                long tick = mob.level().getGameTime();
                // Pending searches report progress every 100 game ticks of their own mob's level.
                if (tick - trace.lastReport >= 100L) {
                    trace.lastReport = tick;
                    report(trace, "search_progress", "pending");
                }
            }
        }
        for (var batch : new ArrayList<>(BATCHES.values())) {
            // 已过下发刻度仍未绑定目标、且非跟随/巡逻配置的命令记为未下发。
            for (var order : batch.members) {
                var mob = order.mob.get();
                // An order whose mob is gone ends as "entity_unloaded".
                if (order.terminal == null && (mob == null || mob.isRemoved())) end(order, "entity_unloaded");
                else if (order.terminal == null && !order.bound
                        && mob.level().getGameTime() > order.tick && !nonGoalConfigured(mob, order)) {
                    end(order, "not_active_or_not_dispatched");
                }
            }
            if (now - batch.started > RETENTION_NANOS) {
                // 超出保留时长的批次直接退休，不再输出进度。
                retire(batch, "retention");
                continue;
            }
            // 所有需统计的成员都已移动或结束时，批次反应完成。
            boolean done = batch.members.stream().noneMatch(member -> responsePending(
                    batch.kind, member.naval, member.moved, member.terminal));
            // The progress interval uses overworld time, whatever dimension the units are in.
            long dayTick = server.overworld().getGameTime();
            // 未完成时每 20 刻输出一次进度。
            if (!batch.responseComplete && (done || dayTick - batch.lastReport >= 20L)) {
                batch.lastReport = dayTick;
                batchReport(batch, done ? "response_complete" : "progress");
            }
            // Set after the report, so "response_complete" is printed once unless begin reopens
            // the batch.
            if (done) batch.responseComplete = true;
        }
    }

    /**
     * Writes a final summary and unregisters the batch. Removing its orders from LATEST and GOALS
     * stops order() from resolving them, so later unit events no longer reach them.
     */
    private static void retire(Batch batch, String reason) {
        batchReport(batch, "diagnostic_" + reason);
        BATCHES.remove(batch.id);
        LATEST.values().removeIf(order -> order.batch == batch);
        GOALS.values().removeIf(order -> order.batch == batch);
        // 退休后的批次不再接收搜索结束时的汇总。
        batch.members.clear();
        batch.finishedStages.clear();
        batch.finishedCounts.clear();
        batch.searchTimes.clear();
    }

    /**
     * Prints one summary line; stage totals combine finished searches with the partial timings of
     * this batch's searches that are still running.
     */
    private static void batchReport(Batch batch, String state) {
        int searching = 0;
        int first = 0;
        int installed = 0;
        int moving = 0;
        int finished = 0;
        int attempts = 0;
        int probes = 0;
        int failed = 0;
        int partial = 0;
        int cancelled = 0;
        int tracked = 0;
        var waiting = new ArrayList<String>();
        var installedTimes = new ArrayList<Long>();
        var motionTimes = new ArrayList<Long>();
        var preparation = new LinkedHashMap<String, Timing>();
        var stages = new LinkedHashMap<String, Timing>();
        mergeStages(stages, batch.finishedStages, "");
        for (var trace : SEARCHES.values()) {
            if (trace.order != null && trace.order.batch == batch) mergeStages(stages, trace.timings, trace.kind + ".");
        }
        for (var order : batch.members) {
            if (order.naval) tracked++;
            if (responseMember(batch.kind, order.naval)) searching++;
            if (order.firstSearch != 0L) first++;
            // "installed" counts orders with a ready time, measured from the batch start.
            if (order.ready != 0L) {
                installed++;
                installedTimes.add(order.ready - batch.started);
            }
            if (order.moved != 0L) {
                moving++;
                motionTimes.add(order.moved - batch.started);
            }
            if (order.terminal != null) finished++;
            else if (responsePending(batch.kind, order.naval, order.moved, order.terminal)) waiting.add(order.unit);
            attempts += order.searches;
            probes += order.probes;
            failed += order.failed;
            partial += order.partial;
            cancelled += order.cancelled;
            order.preparation.forEach((key, value) -> {
                var sum = preparation.computeIfAbsent(key, ignored -> new Timing());
                sum.nanos += value.nanos;
                sum.calls += value.calls;
            });
        }
        HywLogger.LOGGER.info("[NavPathPerf] event=batch_summary batch={} kind={} state={} wallMs={} selected={} responseTracked={} navalTracked={} otherDomain={} omitted={} searchStarted={} installed={} moving={} ended={} pending={} searches={} probes={} failedAttempts={} partialAttempts={} cancelledAttempts={} installedP50P95MaxMs={} motionP50P95MaxMs={} finishedSearchP50P95MaxMs={} preparationMs={} stagesMs={} finishedCounts={} pendingUnits={}",
                batch.id, batch.kind, state, ms(System.nanoTime() - batch.started), batch.members.size(),
                searching, tracked, batch.members.size() - tracked, batch.omitted,
                first, installed, moving, finished, waiting.size(), attempts, probes, failed, partial, cancelled,
                percentiles(installedTimes), percentiles(motionTimes), percentiles(batch.searchTimes),
                durations(preparation), durations(stages), batch.finishedCounts,
                waiting);
    }

    private static void mergeStages(Map<String, Timing> into, Map<String, Timing> from, String prefix) {
        from.forEach((key, value) -> {
            var sum = into.computeIfAbsent(prefix + key, ignored -> new Timing());
            sum.nanos += value.nanos;
            sum.calls += value.calls;
        });
    }

    /**
     * Nearest-rank p50, p95 and max in milliseconds; it sorts the given list in place, so
     * batch.searchTimes is reordered.
     */
    private static List<Double> percentiles(List<Long> values) {
        if (values.isEmpty()) return List.of();
        values.sort(Long::compare);
        // Example with 5 values: p50 takes index ceil(2.5)-1 = 2 and p95 takes index ceil(4.75)-1
        // = 4, which equals the max.
        return List.of(ms(values.get((int) Math.ceil(values.size() * 0.50) - 1)),
                ms(values.get((int) Math.ceil(values.size() * 0.95) - 1)), ms(values.get(values.size() - 1)));
    }

    private static Map<String, Double> durations(Map<String, Timing> timings) {
        var result = new LinkedHashMap<String, Double>();
        timings.forEach((key, value) -> result.put(key, ms(value.nanos)));
        return result;
    }

    private static Map<String, Long> calls(Map<String, Timing> timings) {
        var result = new LinkedHashMap<String, Long>();
        timings.forEach((key, value) -> result.put(key, value.calls));
        return result;
    }

    /**
     * Elapsed milliseconds since the batch started, or -1 when the timestamp is still 0.
     */
    private static double since(Order order, long time) {
        return time == 0L ? -1.0 : ms(time - order.batch.started);
    }

    /**
     * Rounds to whole microseconds, then converts to milliseconds. Example: 1,234,567 ns becomes
     * round(1234.567) = 1235, then 1.235 ms.
     */
    private static double ms(long nanos) {
        return Math.round(nanos / 1000.0) / 1000.0;
    }
}
