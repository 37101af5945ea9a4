/*
 * The loot table detail screen asks what a loot table gives. The server rolls the table a number
 * of times as a chest at the position would and answers with each item that came up: in how many
 * rolls, and the smallest and largest amount per roll. Creative players and operators only.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;

/**
 * The client names a position and a table. The server samples that table and replies with the
 * LootTableToolDetailsPacket that sample builds.
 */
public class LootTableToolDetailsRequestPacket {
    /**
     * A fixed number of rolls. It is also sent back as sampleRolls so the client can turn counts
     * into shares.
     */
    private static final int SAMPLE_ROLLS = 32;

    private final BlockPos targetPos;
    private final ResourceLocation lootTableId;

    public LootTableToolDetailsRequestPacket(BlockPos targetPos, ResourceLocation lootTableId) {
        this.targetPos = targetPos;
        this.lootTableId = lootTableId;
    }

    public static void encode(LootTableToolDetailsRequestPacket packet, FriendlyByteBuf buf) {
        buf.writeBlockPos(packet.targetPos);
        buf.writeResourceLocation(packet.lootTableId);
    }

    public static LootTableToolDetailsRequestPacket decode(FriendlyByteBuf buf) {
        return new LootTableToolDetailsRequestPacket(buf.readBlockPos(), buf.readResourceLocation());
    }

    public static void handle(LootTableToolDetailsRequestPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null && LootTableToolInspectRequestPacket.mayUseTool(player)) {
                // The reply goes only to the sender, and nothing is sent when the permission check
                // fails.
                ServerPacketHandler.sendLootTableToolDetails(player, sample(player, packet.targetPos, packet.lootTableId));
            }
        });
        context.setPacketHandled(true);
    }

    /**
     * Rolls the table SAMPLE_ROLLS times and folds each roll into per-item tallies. The position
     * only sets the ORIGIN parameter and is echoed back in the reply.
     */
    private static LootTableToolDetailsPacket sample(ServerPlayer player, BlockPos pos, ResourceLocation lootTableId) {
        ServerLevel level = player.serverLevel();
        LootTable table = player.server.reloadableRegistries()
                .getLootTable(ResourceKey.create(Registries.LOOT_TABLE, lootTableId));
        // LinkedHashMap keeps items in the order they first came up, and that becomes the order of
        // the reply's entries.
        Map<ResourceLocation, int[]> stats = new LinkedHashMap<>();
        for (int roll = 0; roll < SAMPLE_ROLLS; roll++) {
            // Fresh params are built for each roll, using the CHEST context set with the block
            // center as origin.
            LootParams params = new LootParams.Builder(level)
                    .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos))
                    .create(LootContextParamSets.CHEST);
            // Stacks of the same item in one roll are summed first, so stacks of 64 and 10 count
            // as a single amount of 74 for that roll.
            Map<ResourceLocation, Integer> rolled = new LinkedHashMap<>();
            for (ItemStack stack : table.getRandomItems(params)) {
                rolled.merge(BuiltInRegistries.ITEM.getKey(stack.getItem()), stack.getCount(), Integer::sum);
            }
            // Per item: rolls it appeared in, smallest amount, largest amount.
            rolled.forEach((item, count) -> {
                // The minimum slot starts at Integer.MAX_VALUE so the first Math.min takes the
                // first amount. For example, amounts 3 and then 5 give {1, 3, 3} and then {2, 3,
                // 5}.
                int[] entry = stats.computeIfAbsent(item, key -> new int[] {0, Integer.MAX_VALUE, 0});
                entry[0]++;
                entry[1] = Math.min(entry[1], count);
                entry[2] = Math.max(entry[2], count);
            });
        }
        List<LootTableToolDetailsPacket.Entry> entries = new ArrayList<>();
        // Items that never came up get no entry, so no entry ever carries the starting
        // Integer.MAX_VALUE.
        stats.forEach((item, entry) -> entries.add(new LootTableToolDetailsPacket.Entry(item, entry[0], entry[1], entry[2])));
        return new LootTableToolDetailsPacket(pos, lootTableId, SAMPLE_ROLLS, entries);
    }
}
