/*
 * What a loot table gave over a number of sample rolls: per item id the number of rolls it came up
 * in and its smallest and largest amount in one roll. The detail screen shows it for the container
 * position and table it asked about.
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
 * The server's reply to a details request. It only carries data and hands it to the client
 * handler, with no logic of its own.
 */
public class LootTableToolDetailsPacket {
    private final BlockPos targetPos;
    private final ResourceLocation lootTableId;
    /**
     * The number of rolls taken. rollsWithItem divided by this gives how often an item showed up,
     * e.g. 8 of 32 is a quarter of the rolls.
     */
    private final int sampleRolls;
    private final List<Entry> entries;

    /**
     * One item's tally. rollsWithItem counts the rolls where the item appeared at all. minCount
     * and maxCount are its summed amount within a single roll, taken only over those rolls.
     */
    public record Entry(ResourceLocation itemId, int rollsWithItem, int minCount, int maxCount) {
    }

    public LootTableToolDetailsPacket(BlockPos targetPos, ResourceLocation lootTableId, int sampleRolls, List<Entry> entries) {
        this.targetPos = targetPos;
        this.lootTableId = lootTableId;
        this.sampleRolls = sampleRolls;
        // List.copyOf makes the list unmodifiable and rejects null entries.
        this.entries = List.copyOf(entries);
    }

    public static void encode(LootTableToolDetailsPacket packet, FriendlyByteBuf buf) {
        buf.writeBlockPos(packet.targetPos);
        buf.writeResourceLocation(packet.lootTableId);
        buf.writeVarInt(packet.sampleRolls);
        // The count is written before the entries, so decode knows how many four-field groups to
        // read.
        buf.writeVarInt(packet.entries.size());
        for (Entry entry : packet.entries) {
            buf.writeResourceLocation(entry.itemId());
            buf.writeVarInt(entry.rollsWithItem());
            buf.writeVarInt(entry.minCount());
            buf.writeVarInt(entry.maxCount());
        }
    }

    public static LootTableToolDetailsPacket decode(FriendlyByteBuf buf) {
        BlockPos targetPos = buf.readBlockPos();
        ResourceLocation lootTableId = buf.readResourceLocation();
        int sampleRolls = buf.readVarInt();
        int count = buf.readVarInt();
        // The 4096 cap limits only the starting capacity taken from the wire count. The loop still
        // reads all count entries.
        List<Entry> entries = new ArrayList<>(Math.min(count, 4096));
        for (int i = 0; i < count; i++) {
            entries.add(new Entry(buf.readResourceLocation(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));
        }
        return new LootTableToolDetailsPacket(targetPos, lootTableId, sampleRolls, entries);
    }

    public static void handle(LootTableToolDetailsPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // The client handler runs for Dist.CLIENT only, inside the queued task.
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.onLootTableToolDetails(packet)));
        context.setPacketHandled(true);
    }

    public BlockPos getTargetPos() {
        return targetPos;
    }

    public ResourceLocation getLootTableId() {
        return lootTableId;
    }

    public int getSampleRolls() {
        return sampleRolls;
    }

    public List<Entry> getEntries() {
        return entries;
    }
}
