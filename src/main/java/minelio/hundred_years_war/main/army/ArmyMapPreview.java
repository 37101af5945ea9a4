/*
 * Builds coarse biome-colour previews of the map around each player's anchor chunks and streams
 * them in pages. request() records, per player, the anchors and which 16x16-chunk pages are
 * wanted. tick() fills a per-dimension colour cache a few chunks at a time within a time budget,
 * spreading outward from every anchor. writeTiles() packs up to 64 pages into NBT and includes
 * only pages whose pixel hash changed. A request expires unless request() is called again.
 */
package minelio.hundred_years_war.main.army;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;

import org.slf4j.LoggerFactory;

import minelio.hundred_years_war.main.army.map.MapTileStorage;

final class ArmyMapPreview {
    /**
     * RADIUS is in chunks around each anchor. CACHE_LIMIT caps the colours held per dimension,
     * after which the oldest inserted entry is dropped.
     */
    private static final int RADIUS = 64, CACHE_LIMIT = 262_144;
    private static final List<ChunkPos> OFFSETS = offsets();
    /**
     * Maps each dimension to chunk keys and their opaque ARGB colours; insertion order makes the
     * first key the eviction victim.
     */
    private final Map<String,LinkedHashMap<Long,Integer>> colors = new LinkedHashMap<>();
    private final Map<UUID,Request> requests = new LinkedHashMap<>();
    /**
     * Round-robin position across active requests, kept between ticks so no request is always
     * served first.
     */
    private long schedulerCursor;

    /**
     * Every chunk offset inside the circle of RADIUS, sorted nearest first, so tick() samples each
     * anchor from the centre outward; (0,0) always comes first.
     */
    private static List<ChunkPos> offsets() {
        ArrayList<ChunkPos> result = new ArrayList<>();
        for (int z=-RADIUS; z<=RADIUS; z++) for (int x=-RADIUS; x<=RADIUS; x++)
            if (x*x+z*z <= RADIUS*RADIUS) result.add(new ChunkPos(x,z));
        result.sort(Comparator.comparingInt(pos -> pos.x*pos.x + pos.z*pos.z));
        return List.copyOf(result);
    }

    private static final class Request {
        final String dimension;
        final ServerPlayer viewer;
        List<ChunkPos> anchors = List.of();
        /**
         * Page keys are ChunkPos longs of page coordinates, each page covering 16x16 chunks, or
         * 256 blocks a side.
         */
        List<Long> pages = List.of();
        long touched, cursor;
        int pageCursor;
        int centerX, centerZ, radius = -1;
        /**
         * Last pixel hash sent per page; a page is written again only when its hash differs or it
         * is absent here.
         */
        final Map<Long,Long> sent = new LinkedHashMap<>();
        /**
         * Set when biome sampling throws; tick() then skips this request until a new viewer or
         * dimension replaces it.
         */
        boolean failed;

        Request(String dimension, ServerPlayer viewer) { this.dimension = dimension; this.viewer = viewer; }

        /**
         * True when chunk (x,z) lies within RADIUS of any anchor; longs keep the squared distance
         * from overflowing at far coordinates.
         */
        boolean contains(int x, int z) {
            for (ChunkPos anchor : anchors) {
                long dx = (long)x - anchor.x, dz = (long)z - anchor.z;
                if (dx*dx+dz*dz <= (long)RADIUS*RADIUS) return true;
            }
            return false;
        }
    }

    void request(ServerPlayer viewer, String dimension, List<ChunkPos> anchors, long now,
            int centerX, int centerZ, int radius) {
        UUID player = viewer.getUUID();
        Request request = requests.get(player);
        // A different viewer object or dimension starts a fresh request with an empty sent map, so
        // every page is sent again.
        if (request == null || request.viewer != viewer
                || !request.dimension.equals(dimension)) {
            request = new Request(dimension, viewer); requests.put(player, request);
        }
        // Pages are recomputed only when the anchors or the block window change; otherwise the
        // call just refreshes touched.
        if (!request.anchors.equals(anchors) || request.centerX != centerX
                || request.centerZ != centerZ || request.radius != radius) {
            request.centerX = centerX; request.centerZ = centerZ; request.radius = radius;
            request.anchors = List.copyOf(anchors);
            LinkedHashSet<Long> pages = new LinkedHashSet<>();
            for (ChunkPos anchor : anchors) {
                // Page range around the anchor: anchor chunk 100 spans chunks 36..164, which gives
                // pages 2..10.
                for (int z = (anchor.z - RADIUS) >> 4; z <= (anchor.z + RADIUS) >> 4; z++) {
                    for (int x = (anchor.x - RADIUS) >> 4; x <= (anchor.x + RADIUS) >> 4; x++) {
                        // Clamping the anchor into the page's chunk span gives the page's nearest
                        // chunk; if that chunk is beyond RADIUS, no chunk of the page can be
                        // shown.
                        int nearestX = Math.max(x << 4, Math.min(anchor.x, (x << 4) + 15));
                        int nearestZ = Math.max(z << 4, Math.min(anchor.z, (z << 4) + 15));
                        int dx = nearestX - anchor.x, dz = nearestZ - anchor.z;
                        if (dx*dx + dz*dz > RADIUS*RADIUS) continue;
                        // centerX, centerZ and radius are block coordinates; a page spans 256
                        // blocks from page*256, and pages lying wholly outside the square window
                        // are skipped.
                        if (x*256L + 256L < centerX - radius
                                || x*256L > centerX + radius
                                || z*256L + 256L < centerZ - radius
                                || z*256L > centerZ + radius) continue;
                        pages.add(ChunkPos.asLong(x, z));
                    }
                }
            }
            // Forget hashes of dropped pages so they are sent in full if they come back.
            request.pages = List.copyOf(pages); request.sent.keySet().retainAll(pages);
        }
        request.touched = now;
    }

    /**
     * Expects request() to have run for this player. Terrain colours, when given, override cached
     * biome colours per chunk, and chunks outside every anchor circle stay 0.
     */
    void writeTiles(UUID player, CompoundTag root, Map<Long,Integer> terrain) {
        Request request = requests.get(player);
        ListTag tiles = new ListTag();
        LinkedHashMap<Long,Integer> cache = colors.get(request.dimension);
        int count = request.pages.size();
        int start = count == 0 ? 0 : request.pageCursor % count;
        // At most 64 pages per call, continuing where the last call stopped: with 100 pages and
        // start 80 this covers 80..99 and 0..43, leaving the cursor at 44.
        for (int i = 0; i < Math.min(64, count); i++) {
            long page = request.pages.get((start + i) % count);
            int[] pixels = new int[256];
            for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                int cx = ChunkPos.getX(page) * 16 + x, cz = ChunkPos.getZ(page) * 16 + z;
                if (!request.contains(cx, cz)) continue;
                long key = ChunkPos.asLong(cx, cz);
                pixels[z*16+x] = terrain != null && terrain.containsKey(key) ? terrain.get(key) : cache == null ? 0 : cache.getOrDefault(key, 0);
            }
            long version = MapTileStorage.hash(pixels);
            // put returns the previous hash, so a tile is added only for new or changed pages.
            if (!Objects.equals(request.sent.put(page, version), version)) {
                CompoundTag tile = new CompoundTag();
                tile.putLong("Chunk", page);
                tile.putIntArray("Colors", pixels);
                tiles.add(tile);
            }
        }
        request.pageCursor = count == 0 ? 0 : (start + 64) % count;
        root.put("CoarseTiles", tiles);
        // The full current page list is written on every call, not just the pages included this
        // time.
        root.putLongArray("CoarsePages", request.pages.stream().mapToLong(Long::longValue).toArray());
    }

    void tick(ArmyManager manager, long now) {
        // Drops requests not refreshed for more than 100 units of now, or whose player is no
        // longer online.
        requests.entrySet().removeIf(entry ->
            now - entry.getValue().touched > 100L || manager.server.getPlayerList().getPlayer(entry.getKey()) == null);
        ArrayList<Request> active = new ArrayList<>(requests.values());
        if (active.isEmpty()) return;
        // Work is capped at 64 samples and about 2 ms per tick; the time check runs after each
        // sample, so one slow sample can overrun it.
        long deadline = System.nanoTime() + 2_000_000L;
        for (int i = 0; i < 64; i++) {
            Request request = active.get((int)(schedulerCursor++ % active.size()));
            if (request.failed || request.anchors.isEmpty()) continue;
            // Cells interleave anchors: with two anchors, cells 0 and 1 take offset 0 of each and
            // cells 2 and 3 take offset 1, so all anchors grow outward together; the index wraps
            // after the last offset.
            long cell = request.cursor++;
            ChunkPos anchor = request.anchors.get((int)(cell % request.anchors.size()));
            ChunkPos offset = OFFSETS.get((int)((cell / request.anchors.size()) % OFFSETS.size()));
            // x and z are block coordinates of the chunk's corner; the key converts them back to
            // chunk coordinates.
            int x = (anchor.x + offset.x) << 4, z = (anchor.z + offset.z) << 4;
            long key = ChunkPos.asLong(x >> 4, z >> 4);
            LinkedHashMap<Long,Integer> cache = colors.computeIfAbsent(request.dimension, ignored -> new LinkedHashMap<>());
            if (!cache.containsKey(key)) {
                ServerLevel level = manager.level(request.dimension);
                // A missing level skips the cell without marking failure; the cursor has already
                // moved on, so that chunk waits until the offsets wrap.
                if (level == null) continue;
                try {
                    ServerChunkCache source = level.getChunkSource();
                    ChunkGenerator generator = source.getGenerator();
                    // The biome is sampled at the chunk centre in quart coordinates (blocks >> 2),
                    // eight blocks above sea level, clamped into the build height.
                    int y = Math.max(level.getMinBuildHeight(),
                        Math.min(level.getMaxBuildHeight() - 1, generator.getSeaLevel() + 8));
                    Holder<Biome> holder = generator.getBiomeSource().getNoiseBiome((x + 8) >> 2, y >> 2, (z + 8) >> 2,
                        source.randomState().sampler());
                    Biome biome = holder.value();
                    int rgb;
                    // Ocean and river biomes use their water colour. Badlands, beaches, nether,
                    // end, dry hot and cold biomes get fixed colours, and the rest use a grass
                    // override or a default green.
                    if (holder.is(BiomeTags.IS_OCEAN) || holder.is(BiomeTags.IS_RIVER)) rgb = biome.getWaterColor();
                    else if (holder.is(BiomeTags.IS_BADLANDS)) rgb = 0xb87850;
                    else if (holder.is(BiomeTags.IS_BEACH)) rgb = 0xd6cb91;
                    else if (holder.is(BiomeTags.IS_NETHER)) rgb = 0x884d48;
                    else if (holder.is(BiomeTags.IS_END)) rgb = 0xc8c394;
                    else if (!biome.hasPrecipitation() && biome.getBaseTemperature() > 1.0F) rgb = 0xd6cb91;
                    else if (biome.getBaseTemperature() < 0.15F) rgb = 0xd5dfdb;
                    else rgb = biome.getSpecialEffects().getGrassColorOverride().orElse(0x78984f);
                    // Forcing full alpha keeps every sampled colour distinct from 0, which
                    // writeTiles uses for chunks with no data.
                    cache.put(key, 0xff000000 | rgb);
                    if (cache.size() > CACHE_LIMIT) cache.remove(cache.keySet().iterator().next());
                } catch (RuntimeException exception) {
                    // Any runtime failure stops further sampling for this request instead of
                    // retrying every tick.
                    request.failed = true;
                    LoggerFactory.getLogger(ArmyMapPreview.class)
                        .warn("Cannot preview army map biomes in {}", request.dimension, exception);
                }
            }
            if (System.nanoTime() >= deadline) break;
        }
    }
}
