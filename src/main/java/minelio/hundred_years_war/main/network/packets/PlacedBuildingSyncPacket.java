/*
 * Placed buildings for the client's building overlay. Three kinds share the packet: all buildings
 * of one chunk, all buildings around a point, and a single building added or removed. A leading
 * kind byte tells them apart on the wire; getChunkOrFlag reports -1 for a single update and the
 * chunk key (or 0 for an area batch) otherwise, so a batch for chunk (-1, -1), whose key is also -1,
 * is reported as 0 instead and still read as a batch. A removal carries only the building's id.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.template.PlacedBuilding;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

public class PlacedBuildingSyncPacket {
    /**
     * The kind is the first byte on the wire and decode compares the read byte with these values,
     * so both sides must use the same numbers; chunk and area are the batch kinds, update and
     * removal the single ones.
     */
    private static final byte KIND_CHUNK = 0;
    private static final byte KIND_AREA = 1;
    private static final byte KIND_UPDATE = 2;
    private static final byte KIND_REMOVAL = 3;

    private final byte kind;
    /**
     * ChunkPos.toLong for a chunk batch, 0 for an area batch, -1 for a single update or removal.
     */
    private final long chunkKey;
    /**
     * Empty for a removal, which carries no building data.
     */
    private final List<BuildingData> buildings;
    /**
     * Set only for a removal; null for every other kind.
     */
    private final UUID removalBuildingId;

    /**
     * Private, so packets come only from the factories below or from decode; List.copyOf makes the
     * building list immutable and throws on null elements.
     */
    private PlacedBuildingSyncPacket(byte kind, long chunkKey, List<BuildingData> buildings, UUID removalBuildingId) {
        this.kind = kind;
        this.chunkKey = chunkKey;
        this.buildings = List.copyOf(buildings);
        this.removalBuildingId = removalBuildingId;
    }

    /**
     * toLong packs x into the low 32 bits and z into the high 32 bits, e.g. chunk (2, 3) gives 3 ×
     * 2^32 + 2 = 12884901890.
     */
    public static PlacedBuildingSyncPacket createChunkPacket(ChunkPos chunkPos, List<PlacedBuilding> buildings) {
        return new PlacedBuildingSyncPacket(KIND_CHUNK, chunkPos.toLong(), toData(buildings), null);
    }

    /**
     * An area batch has no chunk, so 0 is stored and is also what getChunkOrFlag reports for it.
     */
    public static PlacedBuildingSyncPacket createAreaPacket(List<PlacedBuilding> buildings) {
        return new PlacedBuildingSyncPacket(KIND_AREA, 0L, toData(buildings), null);
    }

    /**
     * A removal takes only the building's id from the building; an add or change sends its full
     * data as a one-entry list.
     */
    public static PlacedBuildingSyncPacket createUpdatePacket(PlacedBuilding building, boolean isRemoval) {
        return isRemoval
                ? new PlacedBuildingSyncPacket(KIND_REMOVAL, -1L, List.of(), building.getBuildingId())
                : new PlacedBuildingSyncPacket(KIND_UPDATE, -1L, toData(List.of(building)), null);
    }

    /**
     * Copies the four fields the client needs from each placed building; the template name may be
     * null and is dealt with in encode.
     */
    private static List<BuildingData> toData(List<PlacedBuilding> buildings) {
        List<BuildingData> data = new ArrayList<>(buildings.size());
        for (PlacedBuilding building : buildings) {
            data.add(new BuildingData(building.getBuildingId(), building.getTemplateName(), building.getMinPos(),
                    building.getMaxPos()));
        }
        return data;
    }

    /**
     * Every kind starts with the kind byte and the chunk key long, so decode can read both before
     * choosing a branch.
     */
    public static void encode(PlacedBuildingSyncPacket packet, FriendlyByteBuf buf) {
        buf.writeByte(packet.kind);
        buf.writeLong(packet.chunkKey);
        // A removal ends after the id with no count, and decode returns at the same point.
        if (packet.kind == KIND_REMOVAL) {
            buf.writeUUID(packet.removalBuildingId);
            return;
        }
        buf.writeVarInt(packet.buildings.size());
        for (BuildingData building : packet.buildings) {
            buf.writeUUID(building.buildingId);
            // A null template name is written as an empty string, so after decode the client sees
            // "" rather than null.
            buf.writeUtf(building.templateName == null ? "" : building.templateName);
            buf.writeBlockPos(building.minPos);
            buf.writeBlockPos(building.maxPos);
        }
    }

    public static PlacedBuildingSyncPacket decode(FriendlyByteBuf buf) {
        byte kind = buf.readByte();
        long chunkKey = buf.readLong();
        if (kind == KIND_REMOVAL) {
            return new PlacedBuildingSyncPacket(kind, chunkKey, List.of(), buf.readUUID());
        }
        int count = buf.readVarInt();
        // As with patrol points, only the starting capacity is capped, here at 4096; all count
        // entries are still read.
        List<BuildingData> buildings = new ArrayList<>(Math.min(count, 4096));
        for (int i = 0; i < count; i++) {
            buildings.add(new BuildingData(buf.readUUID(), buf.readUtf(), buf.readBlockPos(), buf.readBlockPos()));
        }
        // Decoding goes through the private constructor, so the list is copied into an immutable
        // one again.
        return new PlacedBuildingSyncPacket(kind, chunkKey, buildings, null);
    }

    public static void handle(PlacedBuildingSyncPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.onPlacedBuildingSync(packet)));
        context.setPacketHandled(true);
    }

    /**
     * -1 for a single add or removal; for batches the chunk key, with -1 itself mapped to 0.
     */
    public long getChunkOrFlag() {
        // Update and removal both report -1; isRemoval tells them apart.
        if (kind == KIND_UPDATE || kind == KIND_REMOVAL) {
            return -1L;
        }
        // A batch never reports -1, though chunk (0, 0), chunk (-1, -1) and an area batch all
        // report 0 and cannot be told apart by this value; chunk (2, 3) reports 12884901890.
        return chunkKey == -1L ? 0L : chunkKey;
    }

    public boolean isRemoval() {
        return kind == KIND_REMOVAL;
    }

    /**
     * Null unless isRemoval is true.
     */
    public UUID getRemovalBuildingId() {
        return removalBuildingId;
    }

    public List<BuildingData> getBuildings() {
        return buildings;
    }

    /**
     * Plain data holder for one building; decode fills it straight from the wire, so templateName
     * is never null there, but it can be null when built from a placed building.
     */
    public static class BuildingData {
        public final UUID buildingId;
        public final String templateName;
        public final BlockPos minPos;
        public final BlockPos maxPos;

        public BuildingData(UUID buildingId, String templateName, BlockPos minPos, BlockPos maxPos) {
            this.buildingId = buildingId;
            this.templateName = templateName;
            this.minPos = minPos;
            this.maxPos = maxPos;
        }
    }
}
