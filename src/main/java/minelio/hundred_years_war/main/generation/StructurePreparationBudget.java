/*
 * Bounds how much server-thread time structure preparation may take per server tick, and how many
 * worker lanes terrain sampling may use. Work that must run on the server thread (reading loaded
 * chunks, copying structure starts) is submitted as a job of small steps: each step returns true
 * once the job is done, and steps run only while the current tick's budget lasts, the rest waiting
 * for the next tick. Locate searches use deadline and charge to spend from the same budget. Jobs
 * are drained through server.execute when submitted and again from the materialization tick, so a
 * job left over at the end of one tick continues on the next.
 */
package minelio.hundred_years_war.main.generation;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;

import minelio.hundred_years_war.main.utils.HywLogger;

/** Per-tick server-thread budget for generation preparation. */
public final class StructurePreparationBudget {
    /** Upper bound of parallel terrain sampling lanes; sessions size their generator arrays by it. */
    public static final int MAX_TERRAIN_LANES = 4;
    /** Server-thread time that preparation may spend in one server tick. */
    private static final long TICK_BUDGET_NANOS = 8_000_000L;

    /** Counters a caller can pass to submit to see how its jobs were served. */
    public static final class QueueTimings {
        private final LongAdder jobs = new LongAdder();
        private final LongAdder steps = new LongAdder();
        private final LongAdder queueNanos = new LongAdder();
        private final LongAdder executionNanos = new LongAdder();

        public long jobs() { return jobs.sum(); }
        public long steps() { return steps.sum(); }
        /** Time jobs waited between submission and their first step. */
        public long queueNanos() { return queueNanos.sum(); }
        public long executionNanos() { return executionNanos.sum(); }
    }

    private static final class Job {
        final BooleanSupplier step;
        final QueueTimings timings;
        final CompletableFuture<Void> future = new CompletableFuture<>();
        final long submittedAt = System.nanoTime();
        boolean started;

        Job(BooleanSupplier step, QueueTimings timings) {
            this.step = step;
            this.timings = timings;
        }
    }

    private static final Deque<Job> JOBS = new ArrayDeque<>();
    private static int budgetTick = Integer.MIN_VALUE;
    private static long spentNanos;
    private static boolean drainScheduled;

    private StructurePreparationBudget() {
    }

    /** Half the processors, at least one and at most MAX_TERRAIN_LANES. */
    public static int terrainLanes(MinecraftServer server) {
        int processors = Runtime.getRuntime().availableProcessors();
        return Math.max(1, Math.min(MAX_TERRAIN_LANES, processors / 2));
    }

    /** System.nanoTime value at which the current tick's remaining budget runs out. */
    public static synchronized long deadline(MinecraftServer server) {
        rollTick(server);
        return System.nanoTime() + Math.max(0L, TICK_BUDGET_NANOS - spentNanos);
    }

    /** Charges the time since started (a System.nanoTime value) to the current tick. */
    public static synchronized void charge(MinecraftServer server, long started) {
        rollTick(server);
        spentNanos += Math.max(0L, System.nanoTime() - started);
    }

    public static CompletableFuture<Void> submit(MinecraftServer server, BooleanSupplier step) {
        return submit(server, step, null);
    }

    /**
     * Queues a job whose steps run on the server thread under the tick budget. The future
     * completes when a step returns true, fails when a step throws, and a cancelled future drops
     * the job before its next step.
     */
    public static CompletableFuture<Void> submit(MinecraftServer server, BooleanSupplier step, QueueTimings timings) {
        Job job = new Job(step, timings);
        if (timings != null) {
            timings.jobs.increment();
        }
        boolean schedule;
        synchronized (StructurePreparationBudget.class) {
            JOBS.addLast(job);
            schedule = !drainScheduled;
            drainScheduled = true;
        }
        if (schedule && server != null) {
            server.execute(() -> {
                synchronized (StructurePreparationBudget.class) {
                    drainScheduled = false;
                }
                runQueued(server);
            });
        }
        return job.future;
    }

    /**
     * Runs queued steps on the server thread until the queue is empty or this tick's budget is
     * spent. Every job gets at least its first step per call, so no job starves.
     */
    public static void runQueued(MinecraftServer server) {
        if (server == null || !server.isSameThread()) {
            return;
        }
        long started = System.nanoTime();
        long deadline = deadline(server);
        try {
            while (true) {
                Job job;
                synchronized (StructurePreparationBudget.class) {
                    job = JOBS.pollFirst();
                }
                if (job == null) {
                    return;
                }
                if (job.future.isDone()) {
                    continue;
                }
                if (System.nanoTime() >= deadline && job.started) {
                    synchronized (StructurePreparationBudget.class) {
                        JOBS.addFirst(job);
                    }
                    return;
                }
                runStep(job);
                if (!job.future.isDone()) {
                    synchronized (StructurePreparationBudget.class) {
                        JOBS.addLast(job);
                    }
                }
            }
        } finally {
            charge(server, started);
        }
    }

    private static void runStep(Job job) {
        long stepStarted = System.nanoTime();
        if (!job.started) {
            job.started = true;
            if (job.timings != null) job.timings.queueNanos.add(stepStarted - job.submittedAt);
        }
        try {
            if (job.step.getAsBoolean()) {
                job.future.complete(null);
            }
        } catch (Throwable failure) {
            job.future.completeExceptionally(failure);
            if (!(failure instanceof java.util.concurrent.CancellationException)) {
                HywLogger.LOGGER.debug("Structure preparation step failed", failure);
            }
        } finally {
            if (job.timings != null) {
                job.timings.steps.increment();
                job.timings.executionNanos.add(System.nanoTime() - stepStarted);
            }
        }
    }

    /** A new server tick resets the spent time. */
    private static void rollTick(MinecraftServer server) {
        int tick = server == null ? 0 : server.getTickCount();
        if (tick != budgetTick) {
            budgetTick = tick;
            spentNanos = 0L;
        }
    }
}
