/*
 * What the loot table tool sees at one block: whether it is a container that can carry a loot
 * table, the table it has now (null for none), whether the block lies in a placed building and is
 * marked there as a loot container, and the loot table ids the player can choose from.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

/**
 * The server's reply for one block, sent after an inspect request and after each action. It
 * carries state only and passes it to the client handler.
 */
public class LootTableToolStatePacket {
    private final BlockPos targetPos;
    /**
     * False when the block entity is not a randomizable container. buildState still fills in the
     * other fields in that case.
     */
    private final boolean container;
    /**
     * Null means the container has no loot table, or the block is not a container at all.
     */
    private final ResourceLocation currentLootTableId;
    private final boolean inPlacedBuilding;
    /**
     * This can only be true when inPlacedBuilding is, because buildState derives both from the
     * same building lookup.
     */
    private final boolean markedLootContainer;
    /**
     * The loot table ids offered on the screen, already filtered and sorted by the server.
     */
    private final List<ResourceLocation> availableLootTables;

    public LootTableToolStatePacket(BlockPos targetPos, boolean container, ResourceLocation currentLootTableId,
                                    boolean inPlacedBuilding, boolean markedLootContainer,
                                    List<ResourceLocation> availableLootTables) {
        this.targetPos = targetPos;
        this.container = container;
        this.currentLootTableId = currentLootTableId;
        this.inPlacedBuilding = inPlacedBuilding;
        this.markedLootContainer = markedLootContainer;
        // List.copyOf makes the list unmodifiable and rejects null ids.
        this.availableLootTables = List.copyOf(availableLootTables);
    }

    public static void encode(LootTableToolStatePacket packet, FriendlyByteBuf buf) {
        buf.writeBlockPos(packet.targetPos);
        buf.writeBoolean(packet.container);
        // The nullable current id is sent as a flag and then its value. Decode reads every field
        // in exactly this order, so a change on one side must be matched on the other.
        buf.writeBoolean(packet.currentLootTableId != null);
        if (packet.currentLootTableId != null) {
            buf.writeResourceLocation(packet.currentLootTableId);
        }
        buf.writeBoolean(packet.inPlacedBuilding);
        buf.writeBoolean(packet.markedLootContainer);
        buf.writeVarInt(packet.availableLootTables.size());
        for (ResourceLocation id : packet.availableLootTables) {
            buf.writeResourceLocation(id);
        }
    }

    public static LootTableToolStatePacket decode(FriendlyByteBuf buf) {
        BlockPos targetPos = buf.readBlockPos();
        boolean container = buf.readBoolean();
        ResourceLocation current = buf.readBoolean() ? buf.readResourceLocation() : null;
        boolean inPlacedBuilding = buf.readBoolean();
        boolean marked = buf.readBoolean();
        int count = buf.readVarInt();
        // Math.min caps only the starting capacity at 8192. All count ids are still read.
        List<ResourceLocation> available = new ArrayList<>(Math.min(count, 8192));
        for (int i = 0; i < count; i++) {
            available.add(buf.readResourceLocation());
        }
        return new LootTableToolStatePacket(targetPos, container, current, inPlacedBuilding, marked, available);
    }

    public static void handle(LootTableToolStatePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // The client handler runs for Dist.CLIENT only, inside the queued task.
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.onLootTableToolState(packet)));
        context.setPacketHandled(true);
    }

    public BlockPos getTargetPos() {
        return targetPos;
    }

    public boolean isContainer() {
        return container;
    }

    public ResourceLocation getCurrentLootTableId() {
        return currentLootTableId;
    }

    public boolean isInPlacedBuilding() {
        return inPlacedBuilding;
    }

    public boolean isMarkedLootContainer() {
        return markedLootContainer;
    }

    public List<ResourceLocation> getAvailableLootTables() {
        return availableLootTables;
    }
}
