/*
 * Caches GPU textures built from banner pattern images for ship sails, keyed by pattern, and
 * tracks which ships use which entries so that eviction spares them. A ship rebuilding its
 * appearance calls beginAppearance first, then resolvePattern once per pattern, which records
 * ownership. Each frame, beginFrame ages entries, and tick trims the cache once the estimated
 * total exceeds the budget. All state is static and shared, and clear releases every generated
 * texture and resets the size counter.
 */
package minelio.hundred_years_war.client.renderer.navy;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import minelio.hundred_years_war.main.entity.entities.navy.CustomizableShipEntity;

public final class ShipAppearanceTextures {
    /**
     * The budget is 256 MiB, or 268435456 bytes of estimated allocation, and tick evicts nothing
     * while the running total stays at or below it.
     */
    private static final long CACHE_BUDGET = 256L * 1024 * 1024;
    /**
     * Access order is on, so every get or put moves an entry to the end, and iteration in tick
     * starts at the least recently used pattern.
     */
    private static final Map<ResourceLocation, Entry> CACHE = new LinkedHashMap<>(32, 0.75f, true);
    /**
     * Weak keys let a ship that has been garbage collected drop out of the ownership sets without
     * an explicit call.
     */
    private static final Map<CustomizableShipEntity, Set<Entry>> OWNERS = new WeakHashMap<>();
    /**
     * frame counts beginFrame calls, serial numbers generated texture locations so each one is
     * unique, and bytes is the sum of the estimates of cached entries.
     */
    private static long frame, serial, bytes;

    private static final class Entry {
        final ResourceLocation location;
        final long bytes;
        /**
         * A new entry counts as used in the frame in which it was created.
         */
        long usedFrame = frame;

        Entry(ResourceLocation location, long bytes) {
            this.location = location;
            this.bytes = bytes;
        }
    }

    private ShipAppearanceTextures() {
    }

    public static void beginAppearance(CustomizableShipEntity ship) {
        // Empties the ship's set, so only patterns resolved after this call keep entries alive on
        // its behalf.
        OWNERS.computeIfAbsent(ship, ignored -> new HashSet<>()).clear();
    }

    private static ResourceLocation retain(CustomizableShipEntity ship, Entry entry) {
        OWNERS.computeIfAbsent(ship, ignored -> new HashSet<>()).add(entry);
        return entry.location;
    }

    public static ResourceLocation resolvePattern(ResourceLocation pattern, CustomizableShipEntity ship) {
        Entry cached = CACHE.get(pattern);
        if (cached != null) {
            // Refreshing usedFrame keeps the entry out of eviction for the next two frames.
            cached.usedFrame = frame;
            return retain(ship, cached);
        }
        ResourceLocation source = ResourceLocation.fromNamespaceAndPath(pattern.getNamespace(),
                "textures/entity/banner/" + pattern.getPath() + ".png");
        try {
            NativeImage image = readImage(Minecraft.getInstance().getResourceManager(), source);
            // The estimate is width times height times 16, so a 64 by 64 pattern counts as 65536
            // bytes.
            long allocation = (long) image.getWidth() * image.getHeight() * 16L;
            ResourceLocation location = resource("generated/ship_banner/" + serial++);
            Minecraft.getInstance().getTextureManager().register(location,
                    new ShipMaterialTexture(resource("textures/entity/navy/sail_print.png"), image));
            CACHE.put(pattern, new Entry(location, allocation));
            bytes += allocation;
            return retain(ship, CACHE.get(pattern));
        } catch (IOException | RuntimeException exception) {
            // A pattern that fails to load is cached as the missing texture with zero bytes, so it
            // is not read again until clear, and tick never evicts it.
            ResourceLocation missing = MissingTextureAtlasSprite.getLocation();
            CACHE.put(pattern, new Entry(missing, 0));
            return retain(ship, CACHE.get(pattern));
        }
    }

    public static void beginFrame() { frame++; }

    public static void tick() {
        ClientLevel level = Minecraft.getInstance().level;
        // Drops ships that were removed or that belong to a level other than the current one, so
        // their entries stop being retained.
        OWNERS.keySet().removeIf(ship -> ship.isRemoved() || ship.level() != level);
        if (bytes <= CACHE_BUDGET) return;
        Set<Entry> retained = new HashSet<>();
        OWNERS.values().forEach(retained::addAll);
        Iterator<Map.Entry<ResourceLocation, Entry>> iterator = CACHE.entrySet().iterator();
        while (bytes > CACHE_BUDGET && iterator.hasNext()) {
            Entry entry = iterator.next().getValue();
            // An entry with usedFrame 10 becomes evictable only from frame 13 onward.
            boolean absentFromRecentFrames = frame - entry.usedFrame > 2;
            // Zero-byte entries, entries owned by a live ship and entries used in the last two
            // frames are skipped, so the total can stay above budget after the loop.
            if (entry.bytes <= 0 || retained.contains(entry) || !absentFromRecentFrames) continue;
            if (entry.bytes != 0) Minecraft.getInstance().getTextureManager().release(entry.location);
            bytes -= entry.bytes;
            iterator.remove();
        }
    }

    public static void clear() {
        for (Entry entry : CACHE.values()) if (entry.bytes != 0) Minecraft.getInstance().getTextureManager().release(entry.location);
        CACHE.clear();
        OWNERS.clear();
        bytes = 0;
    }

    private static NativeImage readImage(ResourceManager manager, ResourceLocation location) throws IOException {
        try (InputStream stream = manager.getResourceOrThrow(location).open()) {
            return NativeImage.read(NativeImage.Format.RGBA, stream);
        }
    }

    private static ResourceLocation resource(String path) {
        return ResourceLocation.fromNamespaceAndPath("hundred_years_war", path);
    }
}
