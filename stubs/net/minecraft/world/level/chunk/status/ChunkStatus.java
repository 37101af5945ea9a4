// Stand-in for net.minecraft.world.level.chunk.status.ChunkStatus: the ordered chunk generation stages.
package net.minecraft.world.level.chunk.status;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Statuses here hold no heightmap set, unlike vanilla's.
 */
public class ChunkStatus {
    private static final List<ChunkStatus> ALL = new ArrayList<>();
    public static final ChunkStatus EMPTY = register("empty", null, ChunkType.PROTOCHUNK);
    public static final ChunkStatus STRUCTURE_STARTS = register("structure_starts", EMPTY, ChunkType.PROTOCHUNK);
    public static final ChunkStatus STRUCTURE_REFERENCES = register("structure_references", STRUCTURE_STARTS, ChunkType.PROTOCHUNK);
    public static final ChunkStatus BIOMES = register("biomes", STRUCTURE_REFERENCES, ChunkType.PROTOCHUNK);
    public static final ChunkStatus NOISE = register("noise", BIOMES, ChunkType.PROTOCHUNK);
    public static final ChunkStatus SURFACE = register("surface", NOISE, ChunkType.PROTOCHUNK);
    public static final ChunkStatus CARVERS = register("carvers", SURFACE, ChunkType.PROTOCHUNK);
    public static final ChunkStatus FEATURES = register("features", CARVERS, ChunkType.PROTOCHUNK);
    public static final ChunkStatus INITIALIZE_LIGHT = register("initialize_light", FEATURES, ChunkType.PROTOCHUNK);
    public static final ChunkStatus LIGHT = register("light", INITIALIZE_LIGHT, ChunkType.PROTOCHUNK);
    public static final ChunkStatus SPAWN = register("spawn", LIGHT, ChunkType.PROTOCHUNK);
    public static final ChunkStatus FULL = register("full", SPAWN, ChunkType.LEVELCHUNK);

    private final String name;
    private final int index;
    private final ChunkStatus parent;
    private final ChunkType chunkType;

    private ChunkStatus(String name, ChunkStatus parent, ChunkType type) {
        this.name = name; this.parent = parent == null ? this : parent; this.chunkType = type; this.index = ALL.size();
    }

    private static ChunkStatus register(String name, ChunkStatus parent, ChunkType type) {
        ChunkStatus s = new ChunkStatus(name, parent, type);
        ALL.add(s);
        return s;
    }

    public static List<ChunkStatus> getStatusList() { return List.copyOf(ALL); }

    /**
     * Matches only plain names such as "full"; vanilla parses a resource location, so
     * "minecraft:full" works there but gives EMPTY here.
     */
    public static ChunkStatus byName(String name) {
        for (ChunkStatus s : ALL) if (s.name.equals(name)) return s;
        return EMPTY;
    }

    public static ChunkStatus max(ChunkStatus a, ChunkStatus b) { return a.isOrAfter(b) ? a : b; }

    public int getIndex() { return index; }

    public ChunkStatus getParent() { return parent; }

    public String getName() { return name; }

    public boolean isOrAfter(ChunkStatus other) { return index >= other.index; }

    /**
     * Prints "full", where vanilla prints the registry key "minecraft:full".
     */
    @Override public String toString() { return name; }
}
