/*
 * Binds one path search to a debug trace held by MarchSearchDebug, keyed by a derived identity,
 * the entity and a per-instance token, and forwards queue changes, recorded positions and status
 * text only while that trace exists. sync() opens the trace when debugging is enabled for a server
 * level and no trace is open yet, freezing the bounds at that moment. sync(GroupPathfinder) also
 * hooks the finder's queue observer to queue(). finish() writes a last status, closes the trace,
 * detaches the observer and makes every later call a no-op.
 */
package minelio.hundred_years_war.main.entity.pathing;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class PathSearchTrace {
    private final ServerLevel level;
    private final UUID identity;
    private final UUID entity;
    private final String channel;
    /**
     * A fresh object per instance, passed with every debug call alongside the UUIDs, so two traces
     * with the same channel and entity still differ.
     */
    private final Object token = new Object();
    private final Vec3 origin;
    private final Vec3 target;
    private final Supplier<List<BlockPos>> bounds;
    private final Supplier<PathSearchFootprint> footprint;
    private GroupPathfinder attached;
    private boolean finished;
    private List<BlockPos> visibleBounds;

    public PathSearchTrace(Level level, UUID entity, String channel, Vec3 origin, Vec3 target, Supplier<List<BlockPos>> bounds, Supplier<PathSearchFootprint> footprint) {
        // A level that is not a ServerLevel leaves this null, so sync() and enabled() always
        // return false for it.
        this.level = level instanceof ServerLevel server ? server : null;
        this.entity = entity;
        this.channel = channel;
        // Deterministic debug id per channel and entity.
        this.identity = UUID.nameUUIDFromBytes((channel + ":" + entity).getBytes(StandardCharsets.UTF_8));
        this.origin = origin;
        this.target = target;
        this.bounds = bounds;
        this.footprint = footprint;
    }

    public boolean sync() {
        if (finished) {
            return false;
        }
        if (level == null || !MarchSearchDebug.isEnabled(level)) {
            if (attached != null) {
                attached.setQueueObserver(null);
            }
            attached = null;
            visibleBounds = null;
            return false;
        }
        // An open trace is not restarted: sync() returns true only on the call that begins it.
        if (MarchSearchDebug.hasTrace(level, identity, entity, token)) {
            return false;
        }
        // Freeze the planner's computed bounds when the trace begins.
        visibleBounds = List.copyOf(bounds.get());
        MarchSearchDebug.begin(level, identity, entity, token, visibleBounds,
                footprint.get(), channel.endsWith("connector"));
        // Clearing the attachment on a new trace makes sync(GroupPathfinder) re-hook the finder in
        // the same call.
        attached = null;
        return true;
    }

    public void sync(GroupPathfinder finder) {
        sync();
        // The observer is set only once per finder; re-syncing with the same finder leaves it
        // alone.
        if (!enabled() || attached == finder) {
            return;
        }
        finder.setQueueObserver(this::queue);
        attached = finder;
    }

    public boolean enabled() {
        return !finished && level != null && MarchSearchDebug.hasTrace(level, identity, entity, token);
    }

    public void queue(BlockPos pos, boolean added) {
        if (enabled()) {
            MarchSearchDebug.queue(level, identity, entity, token, pos, added);
        }
    }

    public void record(BlockPos pos) {
        if (enabled() && pos != null) {
            MarchSearchDebug.record(level, identity, entity, token, visibleBounds, pos);
        }
    }

    public void status(String state, int expanded, int frontier) {
        if (enabled()) {
            MarchSearchDebug.status(level, identity, entity, token, origin, target, state, expanded, frontier, channel);
        }
    }

    public void finish(String state, int expanded, int frontier) {
        if (finished) {
            return;
        }

        // Write the final status before the trace is closed.
        status(state, expanded, frontier);
        if (enabled()) {
            MarchSearchDebug.finish(level, identity, entity, token);
        }
        // Set only after the final status and finish calls, because enabled() returns false once
        // this flag is true.
        finished = true;
        if (attached != null) {
            attached.setQueueObserver(null);
        }
        attached = null;
    }
}
