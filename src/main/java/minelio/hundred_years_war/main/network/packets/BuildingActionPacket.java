/*
 * Asks the server to destroy, demolish or repair a placed building identified by UUID. The client
 * builds the packet with the building id, the action and, for demolition, whether terrain is
 * restored. On the server, handle queues the work, and handlePacket looks the building up in the
 * level's registry and applies the permission check. It then schedules the matching task on the
 * level's action task manager rather than changing the world directly.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.template.BuildingActionTaskManager;
import minelio.hundred_years_war.main.template.PlacedBuilding;
import minelio.hundred_years_war.main.template.PlacedBuildingRegistry;

public class BuildingActionPacket {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "building_action");

    public enum Action {
        DESTROY,
        DEMOLISH,
        REPAIR
    }

    private final UUID buildingId;
    private final Action action;
    /**
     * Read only for DEMOLISH; DESTROY and REPAIR ignore it.
     */
    private final boolean restoreTerrain;

    /**
     * Defaults restoreTerrain to false; the flag is still written to the wire, so the byte layout
     * is the same for every action.
     */
    public BuildingActionPacket(UUID buildingId, Action action) {
        this(buildingId, action, false);
    }

    public BuildingActionPacket(UUID buildingId, Action action, boolean restoreTerrain) {
        this.buildingId = buildingId;
        this.action = action;
        this.restoreTerrain = restoreTerrain;
    }

    public BuildingActionPacket(FriendlyByteBuf buf) {
        this.buildingId = buf.readUUID();
        this.action = buf.readEnum(Action.class);
        this.restoreTerrain = buf.readBoolean();
    }

    /**
     * Writes UUID, enum, then boolean, the order the buffer constructor reads them back in.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.writeUUID(buildingId);
        buf.writeEnum(action);
        buf.writeBoolean(restoreTerrain);
    }

    public static BuildingActionPacket decode(FriendlyByteBuf buf) {
        return new BuildingActionPacket(buf);
    }

    private static void handlePacket(ServerPlayer player, BuildingActionPacket packet) {
        ServerLevel level = player.serverLevel();
        PlacedBuildingRegistry registry = PlacedBuildingRegistry.get(level);
        // An unknown id yields null, and the request is then dropped by the check below.
        PlacedBuilding building = registry.getBuilding(packet.buildingId);
        // Only a player who may build destroys, demolishes or repairs a building, and only one that
        // he placed or that the world generated ("SYSTEM"); another player's building is refused.
        if (building == null || !player.mayBuild()
                || !(building.getPlacedBy().equals(player.getGameProfile().getName()) || "SYSTEM".equals(building.getPlacedBy()))) {
            return;
        }

        BuildingActionTaskManager actionTaskManager = BuildingActionTaskManager.get(level);
        // Each branch only schedules a task; nothing in the world changes during this call.
        switch (packet.action) {
            case DESTROY -> actionTaskManager.scheduleDestroy(level, building);
            case REPAIR -> actionTaskManager.scheduleRepair(level, building);
            case DEMOLISH -> actionTaskManager.scheduleDemolish(level, building, packet.restoreTerrain);
        }
    }

    public static void handle(BuildingActionPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }
}
