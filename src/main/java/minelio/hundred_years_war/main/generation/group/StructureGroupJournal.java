/*
 * Rollback journal of one structure group member. Before a member's blocks are written, the task
 * captures the current state (and block entity data) of every position it will change; persist
 * writes that capture, compressed, to <dimension>/data/hyw_structure_groups/<group>/<member>.dat
 * before any block changes. If the group has to roll back, read loads the journal off the server
 * thread and Restore puts the original blocks back a bounded number per tick. writeAtomic is the
 * shared atomic NBT writer: a temporary sibling file is written first and then moved over the
 * target, so a crash never leaves a half-written file.
 */
package minelio.hundred_years_war.main.generation.group;

import it.unimi.dsi.fastutil.longs.Long2IntLinkedOpenHashMap;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.RewardDataFiles;

/** Captures and restores the original blocks of one group member. */
public final class StructureGroupJournal {
    /** Client updates without neighbour shape updates, as template placement uses. */
    private static final int RESTORE_FLAGS = 18;
    private static final int RESTORES_PER_TICK = 4096;
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "hyw-structure-group-journal");
        thread.setDaemon(true);
        return thread;
    });

    /** Packed position to palette index, in capture order; the first capture of a position wins. */
    private final Long2IntLinkedOpenHashMap captured = new Long2IntLinkedOpenHashMap();
    private final List<BlockState> palette = new ArrayList<>();
    private final Map<BlockState, Integer> paletteIndex = new HashMap<>();
    private final Map<Long, CompoundTag> blockEntities = new LinkedHashMap<>();

    public StructureGroupJournal() {
    }

    /** Remembers the block at pos as it is now, unless the position was captured before. */
    public void capture(ServerLevel level, BlockPos pos) {
        long key = pos.asLong();
        if (captured.containsKey(key)) {
            return;
        }
        BlockState state = level.getBlockState(pos);
        Integer index = paletteIndex.get(state);
        if (index == null) {
            index = palette.size();
            palette.add(state);
            paletteIndex.put(state, index);
        }
        captured.put(key, (int) index);
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity != null) {
            blockEntities.put(key, blockEntity.saveWithoutMetadata(level.registryAccess()));
        }
    }

    /** Writes the journal; false (logged) when the write failed, so the caller retries later. */
    public boolean persist(ServerLevel level, UUID groupId, int member) {
        CompoundTag tag = new CompoundTag();
        ListTag states = new ListTag();
        for (BlockState state : palette) states.add(NbtUtils.writeBlockState(state));
        tag.put("Palette", states);
        tag.putLongArray("Positions", captured.keySet().toLongArray());
        tag.putIntArray("States", captured.values().toIntArray());
        ListTag entities = new ListTag();
        for (Map.Entry<Long, CompoundTag> entry : blockEntities.entrySet()) {
            CompoundTag entity = new CompoundTag();
            entity.putLong("Pos", entry.getKey());
            entity.put("Data", entry.getValue());
            entities.add(entity);
        }
        tag.put("BlockEntities", entities);
        try {
            writeAtomic(file(level, groupId, member), tag);
            return true;
        } catch (UncheckedIOException failure) {
            HywLogger.LOGGER.warn("Structure group journal {} member {} could not be written", groupId, member, failure);
            return false;
        }
    }

    /** Completes with the saved journal, or null when the member never wrote one. */
    public static CompletableFuture<CompoundTag> read(ServerLevel level, UUID groupId, int member) {
        Path file = file(level, groupId, member);
        return CompletableFuture.supplyAsync(() -> {
            if (!Files.isRegularFile(file)) {
                return null;
            }
            try {
                return NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            } catch (IOException failure) {
                throw new UncheckedIOException(failure);
            }
        }, IO);
    }

    /** Atomic compressed write; throws UncheckedIOException when the file cannot be written. */
    public static void writeAtomic(Path file, CompoundTag tag) {
        try {
            RewardDataFiles.write(file, tag);
        } catch (IOException failure) {
            throw new UncheckedIOException("Could not write " + file, failure);
        }
    }

    private static Path file(ServerLevel level, UUID groupId, int member) {
        Path root = level.getServer().getWorldPath(LevelResource.ROOT);
        return DimensionType.getStorageFolder(level.dimension(), root)
                .resolve("data/hyw_structure_groups/" + groupId + "/" + member + ".dat");
    }

    /** Puts the journal's blocks back over several ticks. */
    public static final class Restore {
        private final long[] positions;
        private final int[] states;
        private final List<BlockState> palette = new ArrayList<>();
        private final Map<Long, CompoundTag> blockEntities = new HashMap<>();
        private int next;

        public Restore(ServerLevel level, CompoundTag tag) {
            var blocks = level.holderLookup(Registries.BLOCK);
            ListTag states = tag.getList("Palette", Tag.TAG_COMPOUND);
            for (int i = 0; i < states.size(); i++) palette.add(NbtUtils.readBlockState(blocks, states.getCompound(i)));
            this.positions = tag.getLongArray("Positions");
            this.states = tag.getIntArray("States");
            if (positions.length != this.states.length) {
                throw new IllegalStateException("Corrupt structure group journal");
            }
            ListTag entities = tag.getList("BlockEntities", Tag.TAG_COMPOUND);
            for (int i = 0; i < entities.size(); i++) {
                CompoundTag entity = entities.getCompound(i);
                blockEntities.put(entity.getLong("Pos"), entity.getCompound("Data"));
            }
        }

        /** Restores the next batch; true once every position is back. */
        public boolean tick(ServerLevel level) {
            int end = Math.min(positions.length, next + RESTORES_PER_TICK);
            for (; next < end; next++) {
                BlockPos pos = BlockPos.of(positions[next]);
                int index = states[next];
                if (index < 0 || index >= palette.size()) continue;
                BlockState original = palette.get(index);
                if (!level.getBlockState(pos).equals(original)) {
                    level.setBlock(pos, original, RESTORE_FLAGS);
                }
                CompoundTag data = blockEntities.get(positions[next]);
                if (data != null) {
                    BlockEntity blockEntity = level.getBlockEntity(pos);
                    if (blockEntity != null) {
                        blockEntity.loadWithComponents(data, level.registryAccess());
                        blockEntity.setChanged();
                    }
                }
            }
            return next >= positions.length;
        }
    }
}
