/*
 * Holds a read-only copy of the block-state sections of one generated chunk together with its key,
 * minimum Y and height, and answers block and surface-height lookups from it. capture builds it
 * from a replayed chunk, keeping only sections that may contain non-air blocks. save and load
 * round-trip it through NBT, with load rejecting data whose schema, chunk key or dimensions differ
 * from what the caller expects. estimatedBytes gives a rough memory cost.
 */
package minelio.hundred_years_war.main.generation.probe;

import com.mojang.serialization.Codec;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.levelgen.Heightmap;

/** Compact immutable block/height authority for one generated natural chunk. */
public final class NaturalTerrainSnapshot {
    /**
     * Written into every saved tag and required to match exactly on load, so a tag carrying any
     * other schema number is rejected.
     */
    private static final int SCHEMA_VERSION = 2;
    /**
     * Encodes one 16x16x16 section palette with air as the default, the same layout chunk sections
     * use.
     */
    private static final Codec<PalettedContainer<BlockState>> STATES_CODEC =
        PalettedContainer.codecRW(
            Block.BLOCK_STATE_REGISTRY,
            BlockState.CODEC,
            PalettedContainer.Strategy.SECTION_STATES,
            Blocks.AIR.defaultBlockState());

    private final long chunkKey;
    private final int minY;
    private final int height;
    /**
     * Keyed by section index counted upward from minY; missing indexes read as air.
     */
    private final Map<Integer, PalettedContainer<BlockState>> sections;

    private NaturalTerrainSnapshot(
            long chunkKey,
            int minY,
            int height,
            Map<Integer, PalettedContainer<BlockState>> sections) {
        this.chunkKey = chunkKey;
        this.minY = minY;
        this.height = height;
        this.sections = Collections.unmodifiableMap(sections);
    }

    static NaturalTerrainSnapshot capture(ChunkAccess chunk) {
        Map<Integer, PalettedContainer<BlockState>> copied = new LinkedHashMap<>();
        LevelChunkSection[] source = chunk.getSections();
        for (int i = 0; i < source.length; i++) {
            // maybeHas may report a non-air block even when none exists, so some all-air sections
            // can still be kept; ones it rules out are skipped to save memory.
            if (source[i] == null || !source[i].getStates()
                .maybeHas(state -> !state.is(Blocks.AIR))) {
                continue;
            }
            // Copied so later changes to the source chunk cannot alter the snapshot.
            copied.put(i, source[i].getStates().copy());
        }
        return new NaturalTerrainSnapshot(
            chunk.getPos().toLong(),
            chunk.getMinBuildHeight(),
            chunk.getHeight(),
            copied);
    }

    BlockState blockState(int x, int y, int z) {
        if (y < minY || y >= minY + height) {
            return Blocks.AIR.defaultBlockState();
        }
        // Section index counts from the bottom of the world: with minY -64 and y 70, (70+64)>>4 is
        // section 8, and y&15 gives local row 6, which lines up because world minimum heights are
        // multiples of 16.
        PalettedContainer<BlockState> section = sections.get((y - minY) >> 4);
        return section == null
            ? Blocks.AIR.defaultBlockState()
            : section.get(x & 15, y & 15, z & 15);
    }

    /**
     * Scans down from the top block until the heightmap type's opacity test accepts a state,
     * costing up to height lookups per column; an empty column returns minY - 1.
     */
    int surfaceY(Heightmap.Types type, int x, int z) {
        for (int y = minY + height - 1; y >= minY; y--) {
            if (type.isOpaque().test(blockState(x, y, z))) {
                return y;
            }
        }
        return minY - 1;
    }

    long estimatedBytes() {
        // Fixed 256 bytes plus 4096 blocks times 16 bytes for each stored section, so three
        // sections estimate 256 + 196608 = 196864 bytes.
        return 256L + sections.size() * 4096L * 16L;
    }

    /**
     * Lets a cached snapshot be checked against the chunk and world dimensions it is about to
     * serve.
     */
    boolean matches(long expectedChunk, int expectedMinY, int expectedHeight) {
        return chunkKey == expectedChunk && minY == expectedMinY
            && height == expectedHeight;
    }

    /**
     * Writes the header fields then one compound per stored section with its index and encoded
     * palette; an encoding failure throws rather than saving a partial list.
     */
    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("schema", SCHEMA_VERSION);
        tag.putLong("chunk", chunkKey);
        tag.putInt("minY", minY);
        tag.putInt("height", height);
        ListTag encoded = new ListTag();
        for (Map.Entry<Integer, PalettedContainer<BlockState>> entry
            : sections.entrySet()) {
            CompoundTag section = new CompoundTag();
            section.putInt("index", entry.getKey());
            section.put("states", STATES_CODEC
                .encodeStart(NbtOps.INSTANCE, entry.getValue())
                .result()
                .orElseThrow(() -> new IllegalStateException(
                    "Cannot encode natural terrain palette")));
            encoded.add(section);
        }
        tag.put("sections", encoded);
        return tag;
    }

    static NaturalTerrainSnapshot load(
            CompoundTag tag,
            long chunkKey,
            int minY,
            int height) {
        // Missing header keys read as zero, so a truncated tag fails these checks unless the
        // expected values happen to be zero.
        if (tag.getInt("schema") != SCHEMA_VERSION
            || tag.getLong("chunk") != chunkKey
            || tag.getInt("minY") != minY
            || tag.getInt("height") != height
            || !tag.contains("sections", Tag.TAG_LIST)) {
            throw new IllegalArgumentException("Incompatible natural terrain snapshot");
        }
        Map<Integer, PalettedContainer<BlockState>> sections = new LinkedHashMap<>();
        ListTag encoded = tag.getList("sections", Tag.TAG_COMPOUND);
        for (int i = 0; i < encoded.size(); i++) {
            CompoundTag section = encoded.getCompound(i);
            int index = section.getInt("index");
            // Section index must lie in 0 to ceil(height / 16) - 1 and appear only once; height
            // 384 allows indexes 0 to 23.
            if (index < 0 || index >= ((height + 15) >> 4)
                || sections.containsKey(index)) {
                throw new IllegalArgumentException("Invalid natural terrain section");
            }
            sections.put(index, STATES_CODEC.parse(
                NbtOps.INSTANCE,
                section.get("states"))
                .result()
                .orElseThrow(() -> new IllegalArgumentException(
                    "Invalid natural terrain palette")));
        }
        return new NaturalTerrainSnapshot(chunkKey, minY, height, sections);
    }
}
