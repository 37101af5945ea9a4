/*
 * Requests army map tiles for one dimension at one level of detail. Each tile is named by a packed
 * key and the version the client already holds. The constructor copies the entry list and checks
 * limits, and encode and decode mirror each other field for field. decode caps the tile count at
 * MAX_TILES before reading any entry. handle passes the request to ArmyManager.requestMapTiles for
 * the sending player.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.army.ArmyManager;
import minelio.hundred_years_war.main.army.map.MapTileStorage;

public record ArmyMapRequestPacket(UUID world,
                                   String dimension,
                                   int lod,
                                   long request,
                                   List<Entry> tiles) {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "hundred_years_war", "army_map_request");
    /**
     * Upper bound on entries per request, checked both on the decoded count and in the
     * constructor.
     */
    public static final int MAX_TILES = 16;

    public record Entry(long key, long version) {
    }

    public ArmyMapRequestPacket(UUID world, String dimension, int lod, long request, List<Entry> tiles) {
        tiles = List.copyOf(tiles);
        // lod must lie in 0 through 6 inclusive. decode does not check lod itself, so an
        // out-of-range received value is rejected only here.
        if (dimension.length() > 256 || lod < 0 || lod > 6 ||
                tiles.size() > MAX_TILES) {
            throw new IllegalArgumentException("Invalid map request");
        }
        for (Entry entry : tiles) {
            // Each key is unpacked against this dimension and lod, and the returned key is
            // discarded. Anything the call throws propagates and aborts construction.
            MapTileStorage.Key.unpack(dimension, lod, entry.key());
        }
        this.world = world;
        this.dimension = dimension;
        this.lod = lod;
        this.request = request;
        this.tiles = tiles;
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeUUID(world);
        buffer.writeUtf(dimension, 256);
        buffer.writeVarInt(lod);
        buffer.writeLong(request);
        buffer.writeVarInt(tiles.size());
        for (Entry entry : tiles) {
            buffer.writeLong(entry.key());
            buffer.writeLong(entry.version());
        }
    }

    public static ArmyMapRequestPacket decode(FriendlyByteBuf buffer) {
        UUID world = buffer.readUUID();
        String dimension = buffer.readUtf(256);
        int lod = buffer.readVarInt();
        long request = buffer.readLong();
        int size = buffer.readVarInt();
        if (size < 0 || size > MAX_TILES) {
            throw new IllegalArgumentException("Invalid map tile count");
        }
        List<Entry> tiles = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            tiles.add(new Entry(buffer.readLong(), buffer.readLong()));
        }
        return new ArmyMapRequestPacket(world, dimension, lod, request, tiles);
    }

    public static void handle(ServerPlayer player, ArmyMapRequestPacket packet) {
        if (player != null) ArmyManager.get(player.server).requestMapTiles(player, packet);
    }
}
