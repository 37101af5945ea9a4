/*
 * On-disk pyramid of army map tiles under one folder. A tile is 128 x 128 ARGB colours; at level
 * of detail (lod) L one colour covers 2^L x 2^L blocks, so a tile spans 128 << L blocks, for lod 0
 * through 6. The server writes chunk samples (16 x 16 colours) into lod 0 tiles and, when it
 * flushes, rebuilds the coarser levels by averaging 2 x 2 colours into the parent's quadrant. The
 * client only stores whole tiles the server sent (replace). Each tile is one deflated file
 * <dimension>/<lod>/<x>.<z>.tile holding its version and colours; the version is the tile's content
 * hash, 0 meaning blank or absent. Recently used tiles stay in an LRU cache of the given size;
 * changed ones are written when flushed or evicted. Not thread-safe: MapIoWorker gives it one
 * thread.
 */
package minelio.hundred_years_war.main.army.map;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/** 地图图块的多级磁盘存储。 */
public final class MapTileStorage {
    /** Colours per tile side. */
    public static final int SIDE = 128;
    public static final int MAX_LOD = 6;
    /** Largest block coordinate a tile may cover, as the world border. */
    private static final int WORLD_LIMIT = 30_000_000;

    /** Tile address: dimension id, level of detail and tile column and row at that level. */
    public record Key(String dimension, int lod, int x, int z) {
        public long packed() {
            return (long) x << 32 | (z & 0xFFFFFFFFL);
        }

        /** Rebuilds a key from packed(); rejects a bad lod or a tile outside the world. */
        public static Key unpack(String dimension, int lod, long packed) {
            if (dimension == null || lod < 0 || lod > MAX_LOD) throw new IllegalArgumentException("Invalid map tile lod");
            int x = (int) (packed >> 32);
            int z = (int) packed;
            long limit = WORLD_LIMIT / ((long) SIDE << lod) + 1;
            if (Math.abs((long) x) > limit || Math.abs((long) z) > limit) throw new IllegalArgumentException("Map tile out of range");
            return new Key(dimension, lod, x, z);
        }

        Key parent() {
            return new Key(dimension, lod + 1, Math.floorDiv(x, 2), Math.floorDiv(z, 2));
        }
    }

    /** A tile's content at one version; colours may be empty when only the version matters. */
    public record Snapshot(Key key, long version, int[] colors) {}

    private static final class Tile {
        final int[] colors;
        long version;
        boolean dirty;
        /** Coarser levels still have to take this tile's change in. */
        boolean propagate;

        Tile(int[] colors, long version) {
            this.colors = colors;
            this.version = version;
        }
    }

    private final Path root;
    private final int cacheTiles;
    private final LinkedHashMap<Key, Tile> cache = new LinkedHashMap<>(16, 0.75F, true);
    /** Changed tiles in the order they changed. */
    private final Set<Key> dirty = new LinkedHashSet<>();

    MapTileStorage(Path root, int cacheTiles) {
        this.root = root;
        this.cacheTiles = Math.max(16, cacheTiles);
    }

    /** Folder-safe name for a server endpoint: 32 hex digits of its SHA-256. */
    public static String directoryKey(String endpoint) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(endpoint.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < 16; i++) builder.append(String.format(Locale.ROOT, "%02x", digest[i]));
            return builder.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Content hash used as tile version: 0 for an all-blank array, never 0 otherwise (FNV-1a over
     * the colours).
     */
    public static long hash(int[] colors) {
        long hash = 0xcbf29ce484222325L;
        boolean blank = true;
        for (int color : colors) {
            blank &= color == 0;
            hash ^= color;
            hash *= 0x100000001b3L;
        }
        if (blank) return 0L;
        return hash == 0L ? 1L : hash;
    }

    /**
     * Level of detail whose colours come closest to screen pixels at a map zoom (the map's longer
     * side spans 128 << zoom blocks on a screen some 1,000 pixels wide).
     */
    public static int lodForZoom(int zoom) {
        return Math.max(0, Math.min(MAX_LOD, zoom - 3));
    }

    /** Legacy migration: fills a chunk's 16 x 16 colours with its average colour. */
    public void importAverage(String dimension, int chunkX, int chunkZ, int color) {
        int[] colors = new int[256];
        java.util.Arrays.fill(colors, color);
        updateChunk(dimension, chunkX, chunkZ, colors);
    }

    /** Legacy migration: a chunk's detail colours, n x n (any n) scaled to 16 x 16. */
    public void importChunk(String dimension, int chunkX, int chunkZ, int[] colors) {
        int n = (int) Math.round(Math.sqrt(colors.length));
        if (n <= 0 || n * n != colors.length) return;
        int[] scaled = new int[256];
        for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) scaled[z * 16 + x] = colors[(z * n / 16) * n + x * n / 16];
        updateChunk(dimension, chunkX, chunkZ, scaled);
    }

    /**
     * Writes one chunk's 256 colours (z * 16 + x) into its lod 0 tile; true when any colour
     * changed.
     */
    public boolean updateChunk(String dimension, int chunkX, int chunkZ, int[] colors) {
        if (colors == null || colors.length != 256) return false;
        Key key = new Key(dimension, 0, Math.floorDiv(chunkX, 8), Math.floorDiv(chunkZ, 8));
        Tile tile = tile(key, true);
        int ox = Math.floorMod(chunkX, 8) * 16;
        int oz = Math.floorMod(chunkZ, 8) * 16;
        boolean changed = false;
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int index = (oz + z) * SIDE + ox + x;
                if (tile.colors[index] != colors[z * 16 + x]) {
                    tile.colors[index] = colors[z * 16 + x];
                    changed = true;
                }
            }
        }
        if (changed) {
            tile.version = hash(tile.colors);
            tile.propagate = true;
            markDirty(key, tile);
        }
        return changed;
    }

    /**
     * Rebuilds the coarser levels from changed tiles, then writes up to maxTiles changed tiles,
     * oldest change first.
     */
    public void flush(int maxTiles) {
        propagate();
        int written = 0;
        Iterator<Key> iterator = dirty.iterator();
        while (iterator.hasNext() && written < maxTiles) {
            Key key = iterator.next();
            Tile tile = cache.get(key);
            if (tile != null && tile.dirty) {
                write(key, tile);
                written++;
            }
            iterator.remove();
        }
    }

    /** The stored tile, or a version 0 snapshot with no colours when there is none. */
    public Snapshot read(Key key) {
        Tile tile = tile(key, false);
        if (tile == null || tile.version == 0L) return new Snapshot(key, 0L, new int[0]);
        return new Snapshot(key, tile.version, tile.colors.clone());
    }

    /** Like read, but leaves the colours out when the caller already holds this version. */
    public Snapshot readChanged(Key key, long knownVersion) {
        Tile tile = tile(key, false);
        long version = tile == null ? 0L : tile.version;
        if (version == 0L || version == knownVersion) return new Snapshot(key, version, new int[0]);
        return new Snapshot(key, version, tile.colors.clone());
    }

    /** Stores a whole tile as received; version 0 blanks it. */
    public void replace(Snapshot snapshot) {
        Key key = snapshot.key();
        Tile tile = tile(key, true);
        if (snapshot.version() == 0L || snapshot.colors().length != SIDE * SIDE) {
            java.util.Arrays.fill(tile.colors, 0);
            tile.version = 0L;
        } else {
            System.arraycopy(snapshot.colors(), 0, tile.colors, 0, SIDE * SIDE);
            tile.version = snapshot.version();
        }
        markDirty(key, tile);
    }

    /** Writes every change and forgets the cached tiles. */
    public void releaseMemory() {
        flush(Integer.MAX_VALUE);
        cache.clear();
    }

    /**
     * For each tile whose change the coarser levels have not taken in, averages it into its
     * parent's quadrant, level by level up to MAX_LOD.
     */
    private void propagate() {
        for (int lod = 0; lod < MAX_LOD; lod++) {
            List<Map.Entry<Key, Tile>> changed = new ArrayList<>();
            for (Map.Entry<Key, Tile> entry : cache.entrySet()) {
                if (entry.getKey().lod() == lod && entry.getValue().propagate) changed.add(entry);
            }
            for (Map.Entry<Key, Tile> entry : changed) {
                Key key = entry.getKey();
                Tile child = entry.getValue();
                child.propagate = false;
                Key parentKey = key.parent();
                Tile parent = tile(parentKey, true);
                int ox = Math.floorMod(key.x(), 2) * (SIDE / 2);
                int oz = Math.floorMod(key.z(), 2) * (SIDE / 2);
                boolean changedParent = false;
                for (int z = 0; z < SIDE / 2; z++) {
                    for (int x = 0; x < SIDE / 2; x++) {
                        int color = average(child.colors, x * 2, z * 2);
                        int index = (oz + z) * SIDE + ox + x;
                        if (parent.colors[index] != color) {
                            parent.colors[index] = color;
                            changedParent = true;
                        }
                    }
                }
                if (changedParent) {
                    parent.version = hash(parent.colors);
                    parent.propagate = true;
                    markDirty(parentKey, parent);
                }
            }
        }
    }

    /** Channel average of the non-blank colours of a 2 x 2 block; blank when all four are. */
    private static int average(int[] colors, int x, int z) {
        int a = 0, r = 0, g = 0, b = 0, count = 0;
        for (int dz = 0; dz < 2; dz++) {
            for (int dx = 0; dx < 2; dx++) {
                int color = colors[(z + dz) * SIDE + x + dx];
                if (color == 0) continue;
                a += color >>> 24;
                r += color >> 16 & 255;
                g += color >> 8 & 255;
                b += color & 255;
                count++;
            }
        }
        if (count == 0) return 0;
        return (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | b / count;
    }

    private void markDirty(Key key, Tile tile) {
        tile.dirty = true;
        dirty.add(key);
    }

    /** The cached or stored tile; a blank one is made when create is set, else null if absent. */
    private Tile tile(Key key, boolean create) {
        Tile tile = cache.get(key);
        if (tile == null) {
            tile = load(key);
            if (tile == null) {
                if (!create) return null;
                tile = new Tile(new int[SIDE * SIDE], 0L);
            }
            cache.put(key, tile);
            evict();
        }
        return tile;
    }

    /**
     * Drops the least recently used tiles beyond the cache size, writing changed ones first. Tiles
     * the coarser levels still need are kept until the next flush.
     */
    private void evict() {
        Iterator<Map.Entry<Key, Tile>> iterator = cache.entrySet().iterator();
        while (cache.size() > cacheTiles && iterator.hasNext()) {
            Map.Entry<Key, Tile> entry = iterator.next();
            Tile tile = entry.getValue();
            if (tile.propagate || !iterator.hasNext()) continue;
            if (tile.dirty) {
                write(entry.getKey(), tile);
                dirty.remove(entry.getKey());
            }
            iterator.remove();
        }
    }

    private Path file(Key key) {
        String folder = key.dimension().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_")
                + "-" + Integer.toHexString(key.dimension().hashCode());
        return root.resolve(folder).resolve(Integer.toString(key.lod())).resolve(key.x() + "." + key.z() + ".tile");
    }

    private Tile load(Key key) {
        Path file = file(key);
        if (!Files.exists(file)) return null;
        try (DataInputStream in = new DataInputStream(new InflaterInputStream(Files.newInputStream(file)))) {
            long version = in.readLong();
            int[] colors = new int[SIDE * SIDE];
            for (int i = 0; i < colors.length; i++) colors[i] = in.readInt();
            return new Tile(colors, version);
        } catch (IOException exception) {
            // An unreadable tile counts as absent and is rebuilt by later samples.
            return null;
        }
    }

    private void write(Key key, Tile tile) {
        Path file = file(key);
        try {
            Files.createDirectories(file.getParent());
            if (tile.version == 0L) {
                Files.deleteIfExists(file);
            } else {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(bytes))) {
                    out.writeLong(tile.version);
                    for (int color : tile.colors) out.writeInt(color);
                }
                Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
                Files.write(temporary, bytes.toByteArray());
                try {
                    Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException exception) {
                    Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            tile.dirty = false;
        } catch (IOException exception) {
            throw new UncheckedIOException("Cannot write map tile " + file, exception);
        }
    }
}
