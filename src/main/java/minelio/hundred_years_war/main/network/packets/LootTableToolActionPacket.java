/*
 * Assigns a loot table to the container at a position (SET) or removes it (CLEAR). Inside a placed
 * building the container is marked, or unmarked, as one of the building's loot containers, so it is
 * refilled with the building. Creative players and operators only; the tool screen gets the new
 * state back.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.template.PlacedBuilding;
import minelio.hundred_years_war.main.template.PlacedBuildingRegistry;

/**
 * A client request that changes the loot table of one container and then answers with the fresh
 * tool state. Its handler does nothing unless the sender passes the same mayUseTool check that the
 * inspect request uses.
 */
public class LootTableToolActionPacket {
    public enum Action {
        SET,
        CLEAR
    }

    /**
     * SET or CLEAR. With SET, the container only changes when lootTableId is present.
     */
    private final Action action;
    private final BlockPos targetPos;
    /**
     * Null when the action needs no table, as with CLEAR. The wire format carries a presence flag
     * for it.
     */
    private final ResourceLocation lootTableId;

    public LootTableToolActionPacket(Action action, BlockPos targetPos, ResourceLocation lootTableId) {
        this.action = action;
        this.targetPos = targetPos;
        this.lootTableId = lootTableId;
    }

    public static void encode(LootTableToolActionPacket packet, FriendlyByteBuf buf) {
        buf.writeEnum(packet.action);
        buf.writeBlockPos(packet.targetPos);
        // The presence flag is written first, then the id only when it is present. Decode reads
        // the flag and the id in this same order.
        buf.writeBoolean(packet.lootTableId != null);
        if (packet.lootTableId != null) {
            buf.writeResourceLocation(packet.lootTableId);
        }
    }

    public static LootTableToolActionPacket decode(FriendlyByteBuf buf) {
        return new LootTableToolActionPacket(buf.readEnum(Action.class), buf.readBlockPos(),
                buf.readBoolean() ? buf.readResourceLocation() : null);
    }

    public static void handle(LootTableToolActionPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // The work is queued rather than run here, so the sender lookup, the permission check and
        // the world change all happen inside the queued task.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null && LootTableToolInspectRequestPacket.mayUseTool(player)) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    private static void handlePacket(ServerPlayer player, LootTableToolActionPacket packet) {
        ServerLevel level = player.serverLevel();
        // A target that is not a randomizable container ends the request with no reply, so the
        // client's screen keeps its old state.
        if (!(level.getBlockEntity(packet.targetPos) instanceof RandomizableContainerBlockEntity container)) {
            return;
        }
        // The building is looked up before the change so that the same building is the one marked
        // or unmarked.
        PlacedBuilding building = LootTableToolInspectRequestPacket.findBuilding(level, packet.targetPos);
        boolean buildingChanged = false;
        // SET with a null id matches neither branch. The table stays as it is, but the container
        // is still flagged as changed and the state is still sent back.
        if (packet.action == Action.SET && packet.lootTableId != null) {
            container.setLootTable(ResourceKey.create(Registries.LOOT_TABLE, packet.lootTableId));
            if (building != null) {
                buildingChanged = building.markLootContainer(packet.targetPos);
            }
        } else if (packet.action == Action.CLEAR) {
            container.setLootTable(null);
            if (building != null) {
                buildingChanged = building.unmarkLootContainer(packet.targetPos);
            }
        }
        container.setChanged();
        // The building registry is flagged for saving only when markLootContainer or
        // unmarkLootContainer returned true.
        if (buildingChanged) {
            PlacedBuildingRegistry.get(level).setDirty();
        }
        // The reply is rebuilt from the world after the change, so it shows what was actually
        // stored rather than what the client asked for.
        ServerPacketHandler.sendLootTableToolState(player,
                LootTableToolInspectRequestPacket.buildState(player, packet.targetPos));
    }
}
