/*
 * Tracks whether each registered supply point source has been confirmed, either by its loaded
 * block entity or by its saved chunk data on disk. markVerified records a live entity as the
 * authority. ensureReady is polled: it starts an asynchronous scan of an unloaded chunk, and on a
 * later call it validates the saved block entity. It then restores a newer saved balance and
 * copies range and owner, or unregisters the source when the saved block is gone or carries
 * another id. All state sits in one static map bound to the server given to start.
 */
package minelio.hundred_years_war.main.supply;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.visitors.CollectFields;
import net.minecraft.nbt.visitors.FieldSelector;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import minelio.hundred_years_war.main.utils.HywLogger;

/**
 * 补给源持久化恢复的有界验证状态机 / Bounded persistence recovery coordinator for supply sources.
 *
 * <p>未验证的补给源通过原版区块扫描读取磁盘上保存的方块实体数据。</p>
 */
public final class SupplySourceRecovery {
    /**
     * At most this many scans run at once; extra requests return false and try again on a later
     * call.
     */
    private static final int MAX_PENDING_SCANS = 8;

    /**
     * eligible compares each level's server against this, so levels of any other server instance
     * are ignored.
     */
    private static WeakReference<MinecraftServer> activeServer = new WeakReference<>(null);
    /**
     * Keyed by source id; matches ties each entry to one source instance, position and dimension.
     */
    private static final Map<UUID, Recovery> recoveries = new HashMap<>();

    private SupplySourceRecovery() {
    }

    public static void start(MinecraftServer server) {
        clearRecoveries();
        activeServer = new WeakReference<>(server);
    }

    public static void stop(MinecraftServer server) {
        // A stop call from a different server instance is ignored, so it cannot wipe the current
        // server's state.
        if (activeServer.get() != server) {
            return;
        }
        clearRecoveries();
        activeServer.clear();
    }

    public static void remove(UUID sourceId) {
        Recovery recovery = recoveries.remove(sourceId);
        if (recovery != null) {
            recovery.release();
        }
    }

    /** 已加载实体本身就是校验通过的权威来源。 */
    public static void markVerified(ServerLevel level, SupplyManager.SupplySource source) {
        if (!eligible(level, source)) {
            return;
        }

        Recovery existing = recoveries.get(source.getId());
        // A verified entry for the same source and location is kept. A missing, stale or
        // unverified entry is replaced by a new verified one, and the old entry's scan is
        // cancelled.
        if (existing == null || !existing.matches(source) || !existing.verified) {
            Recovery replacement = recoveries.remove(source.getId());
            if (replacement != null) {
                replacement.release();
            }
            (replacement = new Recovery(source)).verified = true;
            recoveries.put(source.getId(), replacement);
        }
    }

    public static boolean isPending(ServerLevel level, SupplyManager.SupplySource source) {
        if (!eligible(level, source)) {
            return false;
        }

        Recovery recovery = recoveries.get(source.getId());
        // An eligible source counts as pending unless a matching entry is verified; this includes
        // failed entries and sources never seen. Ineligible sources are never pending.
        return recovery == null || !recovery.matches(source) || !recovery.verified;
    }

    /**
     * Returns true only once the source is verified. False means ineligible, still waiting, failed
     * or unregistered, and callers poll again.
     */
    public static boolean ensureReady(ServerLevel level, SupplyManager.SupplySource source) {
        if (!eligible(level, source)) {
            return false;
        }

        Recovery recovery = recoveries.get(source.getId());
        // An entry for a different instance or location is dropped together with its scan.
        if (recovery != null && !recovery.matches(source)) {
            recovery.release();
            recoveries.remove(source.getId());
            recovery = null;
        }

        if (recovery == null) {
            recovery = new Recovery(source);
            recoveries.put(source.getId(), recovery);
        }
        if (recovery.verified) {
            return true;
        }
        // A failed entry is not retried here; only markVerified, remove or a restart replaces it.
        if (recovery.failed) {
            return false;
        }

        ChunkPos chunkPos = new ChunkPos(source.getBlockPos());
        // A loaded chunk means the live entity should verify the source, so the older disk copy is
        // not read as a second instance.
        if (level.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z) != null) {
            return false; // 权威运行时对象尚未注册进来；不把旧磁盘中的同一方块当成第二实例。
        }

        if (recovery.pending == null) {
            long outstanding = recoveries.values().stream()
                    .filter(value -> value.pending != null && !value.pending.isDone())
                    .count();
            if (outstanding >= MAX_PENDING_SCANS) {
                return false;
            }

            // Only these top-level fields are collected, so the scan does not build the whole
            // chunk tag.
            recovery.collector = new CollectFields(
                    new FieldSelector(StringTag.TYPE, "Status"),
                    new FieldSelector(IntTag.TYPE, "xPos"),
                    new FieldSelector(IntTag.TYPE, "zPos"),
                    new FieldSelector(ListTag.TYPE, "block_entities"));
            try {
                // The scan runs asynchronously and its result is read on a later call once done;
                // an exception while starting it marks the entry failed.
                recovery.pending = level.getChunkSource().chunkScanner().scanChunk(chunkPos, recovery.collector);
            } catch (RuntimeException exception) {
                fail(recovery, exception.toString());
            }
            return false;
        }

        if (!recovery.pending.isDone()) {
            return false;
        }

        try {
            // join rethrows a failed or cancelled scan as a runtime exception, which the catch
            // below turns into a failure.
            recovery.pending.join();
            if (!(recovery.collector.getResult() instanceof CompoundTag chunkTag)) {
                fail(recovery, "Missing saved chunk data");
                return false;
            }

            String status = chunkTag.getString("Status");
            // Accepts the status with or without the namespace; the chunk must be full, have
            // matching coordinates and carry a block entity list.
            if ((!"minecraft:full".equals(status) && !"full".equals(status))
                    || !chunkTag.contains("xPos", Tag.TAG_INT)
                    || !chunkTag.contains("zPos", Tag.TAG_INT)
                    || chunkTag.getInt("xPos") != chunkPos.x
                    || chunkTag.getInt("zPos") != chunkPos.z
                    || !chunkTag.contains("block_entities", Tag.TAG_LIST)) {
                fail(recovery, "Incomplete or mismatched saved chunk metadata");
                return false;
            }

            ListTag rawBlockEntities = (ListTag) chunkTag.get("block_entities");
            // Only a non-empty list is type-checked, since an empty list need not report the
            // compound element type.
            if (!rawBlockEntities.isEmpty() && rawBlockEntities.getElementType() != Tag.TAG_COMPOUND) {
                fail(recovery, "Malformed saved block entity list");
                return false;
            }

            ListTag blockEntities = chunkTag.getList("block_entities", Tag.TAG_COMPOUND);
            CompoundTag saved = null;
            // Entries without integer coordinates are skipped; two entries at the supply point
            // fail the recovery instead of picking one.
            for (int index = 0; index < blockEntities.size(); ++index) {
                CompoundTag candidate = blockEntities.getCompound(index);
                if (!candidate.contains("x", Tag.TAG_INT)
                        || !candidate.contains("y", Tag.TAG_INT)
                        || !candidate.contains("z", Tag.TAG_INT)) {
                    continue;
                }
                if (candidate.getInt("x") == recovery.position.getX()
                        && candidate.getInt("y") == recovery.position.getY()
                        && candidate.getInt("z") == recovery.position.getZ()) {
                    if (saved != null) {
                        fail(recovery, "Duplicate saved block entities at supply point");
                        return false;
                    }
                    saved = candidate;
                }
            }

            if (saved != null && !saved.contains("id", Tag.TAG_STRING)) {
                fail(recovery, "Saved block entity lacks a type");
                return false;
            }

            // No saved entity, a different type or a different saved id means no block backs this
            // source, so the entry is dropped and the source unregistered. A saved entity without
            // an id passes here but fails the next check.
            if (saved == null
                    || !"hundred_years_war:supply_point".equals(saved.getString("id"))
                    || (saved.hasUUID("BlockEntityId") && !source.getId().equals(saved.getUUID("BlockEntityId")))) {
                recovery.release();
                recoveries.remove(source.getId());
                SupplyManager.unregisterSupplySource(source.getId());
                return false;
            }

            if (!saved.hasUUID("BlockEntityId") || !saved.contains("StoredSupply", Tag.TAG_ANY_NUMERIC)) {
                fail(recovery, "Saved supply point lacks identity or inventory");
                return false;
            }

            double storedSupply = saved.getDouble("StoredSupply");
            // A missing revision counts as 0.
            long revision = saved.contains("SupplyBalanceRevision") ? saved.getLong("SupplyBalanceRevision") : 0L;
            if (!Double.isFinite(storedSupply) || storedSupply < 0.0D || revision < 0L) {
                fail(recovery, "Invalid saved supply balance or revision");
                return false;
            }

            // Source at revision 4 holding 120: a save at revision 6 with 90 restores 90. Revision
            // 4 with 120 changes nothing, revision 4 with 100 fails, and any lower revision is
            // ignored as older.
            if (revision > source.getBalanceRevision()) {
                source.restoreSupplyBalance(storedSupply, revision);
            } else if (revision == source.getBalanceRevision()
                    && Double.compare(storedSupply, source.getSupplyValue()) != 0) {
                fail(recovery, "Equal supply revisions contain different balances");
                return false;
            }

            // The range falls back to 50 when absent; range and owner from disk replace the
            // source's values.
            source.setSupplyRange(saved.contains("SupplyRange")
                    ? saved.getInt("SupplyRange")
                    : SupplyPointBlockEntity.DEFAULT_SUPPLY_RANGE);
            source.setOwnerId(saved.hasUUID("OwnerUUID") ? saved.getUUID("OwnerUUID") : null);
            recovery.verified = true;
            // The entry stays in the map as verified; only the scan future and collector are
            // discarded.
            recovery.release();
            return true;
        } catch (RuntimeException exception) {
            fail(recovery, exception.toString());
            return false;
        }
    }

    /**
     * Also requires that the source is still the exact instance registered under its id, so a
     * replaced or unregistered source is ignored.
     */
    private static boolean eligible(ServerLevel level, SupplyManager.SupplySource source) {
        return level != null
                && level.getServer() == activeServer.get()
                && source != null
                && source.getType() == SupplyManager.SupplySourceType.SUPPLY_POINT
                && source.getBlockPos() != null
                && level.dimension().equals(source.getDimension())
                && SupplyManager.getSupplySource(source.getId()) == source;
    }

    /**
     * The entry stays marked failed in the map after its scan is cancelled and the reason is
     * logged.
     */
    private static void fail(Recovery recovery, String reason) {
        recovery.failed = true;
        recovery.release();
        HywLogger.LOGGER.error("Supply point {} at {} in {} awaits live or disk recovery: {}",
                recovery.source.getId(), recovery.position, recovery.dimension, reason);
    }

    private static void clearRecoveries() {
        recoveries.values().forEach(Recovery::release);
        recoveries.clear();
    }

    private static final class Recovery {
        final SupplyManager.SupplySource source;
        final BlockPos position;
        final String dimension;
        CompletableFuture<?> pending;
        CollectFields collector;
        boolean verified;
        boolean failed;

        Recovery(SupplyManager.SupplySource source) {
            this.source = source;
            position = source.getBlockPos();
            // The dimension is captured as a string, so a later change of location invalidates the
            // entry through matches. eligible has already ensured the dimension is not null.
            dimension = source.getDimension().location().toString();
        }

        boolean matches(SupplyManager.SupplySource current) {
            return source == current
                    && position.equals(current.getBlockPos())
                    && current.getDimension() != null
                    && dimension.equals(current.getDimension().location().toString());
        }

        void release() {
            if (pending != null) {
                // cancel(false) does not interrupt a scan that is already running; clearing the
                // collector drops any partial result.
                pending.cancel(false);
            }
            pending = null;
            collector = null;
        }
    }
}
