/*
 * The loot table tool inspects one block: the server answers with its LootTableToolStatePacket.
 * Only creative players and operators use the tool. The state building lives here because the
 * action packet resends it after each change: a container is a randomizable container block entity,
 * its table is its loot table key, and the choices are the server's loot tables outside the
 * blocks/ and entities/ folders, sorted by id.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.template.PlacedBuilding;
import minelio.hundred_years_war.main.template.PlacedBuildingRegistry;

public class LootTableToolInspectRequestPacket {
    private final BlockPos targetPos;

    public LootTableToolInspectRequestPacket(BlockPos targetPos) {
        this.targetPos = targetPos;
    }

    public static void encode(LootTableToolInspectRequestPacket packet, FriendlyByteBuf buf) {
        buf.writeBlockPos(packet.targetPos);
    }

    public static LootTableToolInspectRequestPacket decode(FriendlyByteBuf buf) {
        return new LootTableToolInspectRequestPacket(buf.readBlockPos());
    }

    public static void handle(LootTableToolInspectRequestPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null && mayUseTool(player)) {
                ServerPacketHandler.sendLootTableToolState(player, buildState(player, packet.targetPos));
            }
        });
        context.setPacketHandled(true);
    }

    static boolean mayUseTool(ServerPlayer player) {
        return player.isCreative() || player.hasPermissions(2);
    }

    static LootTableToolStatePacket buildState(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        boolean container = level.getBlockEntity(pos) instanceof RandomizableContainerBlockEntity;
        ResourceLocation current = null;
        if (level.getBlockEntity(pos) instanceof RandomizableContainerBlockEntity randomizable
                && randomizable.getLootTable() != null) {
            current = randomizable.getLootTable().location();
        }
        PlacedBuilding building = findBuilding(level, pos);
        List<ResourceLocation> available = new ArrayList<>();
        for (ResourceLocation id : player.server.reloadableRegistries().getKeys(Registries.LOOT_TABLE)) {
            if (!id.getPath().startsWith("blocks/") && !id.getPath().startsWith("entities/")) {
                available.add(id);
            }
        }
        available.sort(null);
        return new LootTableToolStatePacket(pos, container, current, building != null,
                building != null && building.isLootContainer(pos), available);
    }

    /**
     * The placed building whose box contains the position, or null.
     */
    static PlacedBuilding findBuilding(ServerLevel level, BlockPos pos) {
        for (PlacedBuilding building : PlacedBuildingRegistry.get(level).getBuildingsInArea(pos, 1)) {
            if (building.contains(pos)) {
                return building;
            }
        }
        return null;
    }
}
