/*
 * Uploads 16x16 tile colour arrays from server data into one 1024x1024 texture atlas of 64x64
 * slots, then draws each tile as a stretched piece of that atlas. update only queues changed tiles
 * in pending, and render uploads up to 64 of them per frame before drawing. A dimension change
 * empties everything.
 */
package minelio.hundred_years_war.client.army;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.DoubleToIntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;

public final class ArmyMapTiles implements AutoCloseable {
    private record Tile(int slot, int[] colors) {}
    private final ArrayDeque<Integer> freeSlots = new ArrayDeque<>(); private int nextSlot;
    private final LinkedHashMap<Long, Tile> tiles = new LinkedHashMap<>();
    private final LinkedHashMap<Long, int[]> pending = new LinkedHashMap<>(); private final String tileList; private final int blocksPerPixel; private String dimension; private DynamicTexture texture; private ResourceLocation id;

    public ArmyMapTiles() { this("DetailTiles", 1); }
    public ArmyMapTiles(String tileList, int blocksPerPixel) { this.tileList = tileList; this.blocksPerPixel = blocksPerPixel; }

    public void update(CompoundTag data) {
        String nextDimension = data.getString("Dimension"); if (!nextDimension.equals(dimension)) { close(); dimension = nextDimension; }
        // At 16 blocks per pixel the data lists the pages still wanted; all others are dropped and
        // their slots freed. The non-short-circuit | runs add for each removed entry while keeping
        // the predicate true.
        if (blocksPerPixel == 16) { HashSet<Long> active = new HashSet<>(); for (long key : data.getLongArray("CoarsePages")) active.add(key); pending.keySet().retainAll(active); tiles.entrySet().removeIf(entry -> !active.contains(entry.getKey()) && (freeSlots.add(entry.getValue().slot()) | true)); }
        for (CompoundTag tag : ArmyClientState.list(data, tileList)) {
            int[] colors = tag.getIntArray("Colors"); if (colors.length != 16 * 16) continue; long key = tag.getLong("Chunk"); Tile previous = tiles.get(key);
            // A key that is already pending takes the newest colours even if they match the
            // uploaded tile. Otherwise, unchanged tiles are not queued.
            if (pending.containsKey(key) || previous == null || !Arrays.equals(previous.colors(), colors)) pending.put(key, colors);
        }
        while (pending.size() > 4096) pending.remove(pending.keySet().iterator().next());
    }
    private void uploadPending() {
        int[] low = new int[64], high = new int[64]; Arrays.fill(low, 64); Arrays.fill(high, -1); Iterator<Map.Entry<Long, int[]>> iterator = pending.entrySet().iterator();
        for (int count = 0; count < 64 && iterator.hasNext(); count++) {
            Map.Entry<Long, int[]> entry = iterator.next(); long key = entry.getKey(); int[] colors = entry.getValue(); iterator.remove(); Tile previous = tiles.remove(key); int slot;
            // A tile keeps its own slot if it has one; otherwise it takes a freed slot. Once all
            // 4096 slots are used, it takes the slot of the least recently uploaded tile, because
            // remove and put move updated keys to the end.
            if (previous != null) slot = previous.slot(); else if (!freeSlots.isEmpty()) slot = freeSlots.removeFirst(); else if (tiles.size() >= 4096) slot = tiles.remove(tiles.keySet().iterator().next()).slot(); else slot = nextSlot++;
            // Unchanged colours keep the pixels already in the atlas.
            tiles.put(key, new Tile(slot, colors)); if (previous != null && Arrays.equals(previous.colors(), colors)) continue;
            if (texture == null) { texture = new DynamicTexture(1024, 1024, true); id = Minecraft.getInstance().getTextureManager().register("hyw_army_" + tileList.toLowerCase(java.util.Locale.ROOT), texture); }
            // Slot 65 lands at pixel 16,16. Each ARGB colour has its red and blue bytes swapped,
            // with alpha and green kept in place.
            NativeImage native_ = texture.getPixels(); for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) { int argb = colors[z * 16 + x]; native_.setPixelRGBA(slot % 64 * 16 + x, slot / 64 * 16 + z, argb & 0xFF00FF00 | (argb & 255) << 16 | argb >> 16 & 255); }
            // Records the leftmost and rightmost touched column per row. For example, slots 65 and
            // 70 give row 1, columns 1 to 5, which is an upload 80 pixels wide.
            int row = slot / 64; low[row] = Math.min(low[row], slot % 64); high[row] = Math.max(high[row], slot % 64);
        }
        if (texture == null) return; texture.bind(); NativeImage image = texture.getPixels();
        // Upload only the touched span of atlas slots in each row.
        for (int row = 0; row < 64; row++) if (high[row] >= low[row]) image.upload(0, low[row] * 16, row * 16, low[row] * 16, row * 16, (high[row] - low[row] + 1) * 16, 16, false, false, false, false);
        texture.setFilter(false, false);
    }
    public void render(GuiGraphics graphics, DoubleToIntFunction worldToScreenX, DoubleToIntFunction worldToScreenZ, int left, int top, int width, int height) {
        if (!pending.isEmpty()) uploadPending(); if (id == null) return;
        tiles.forEach((key, tile) -> {
            // A tile spans 16 * blocksPerPixel blocks; for example, chunk x 2 at 16 blocks per
            // pixel starts at 512 and ends at 768.
            double worldX = ChunkPos.getX(key) * 16.0 * blocksPerPixel, worldZ = ChunkPos.getZ(key) * 16.0 * blocksPerPixel; int screenX = worldToScreenX.applyAsInt(worldX), screenZ = worldToScreenZ.applyAsInt(worldZ); int screenRight = worldToScreenX.applyAsInt(worldX + 16 * blocksPerPixel), screenBottom = worldToScreenZ.applyAsInt(worldZ + 16 * blocksPerPixel);
            // Skips tiles that lie wholly outside the clip rectangle or are squeezed to zero size
            // on screen.
            if (screenRight <= left || screenBottom <= top || screenX >= left + width || screenZ >= top + height || screenRight <= screenX || screenBottom <= screenZ) return;
            graphics.blit(id, screenX, screenZ, screenRight - screenX, screenBottom - screenZ, tile.slot() % 64 * 16, tile.slot() / 64 * 16, 16, 16, 1024, 1024);
        });
    }
    /**
     * Also resets the slot counter, so the next texture starts from an empty atlas.
     */
    @Override public void close() { if (id != null) Minecraft.getInstance().getTextureManager().release(id); id = null; texture = null; dimension = null; tiles.clear(); pending.clear(); freeSlots.clear(); nextSlot = 0; }
}
