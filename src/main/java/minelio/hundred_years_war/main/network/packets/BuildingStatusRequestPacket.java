/*
 * Answers a client's request for a building's state by computing its completion and status and
 * sending them back with a status sync packet. The handler also acts on what it finds. A building
 * not under construction whose completion has dropped below its damage threshold gets a destroy
 * task scheduled, unless a repair is running. Status is picked in a fixed order of precedence, and
 * the work runs on the queued task for a known sender only.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.template.BuildingActionService;
import minelio.hundred_years_war.main.template.BuildingActionTask;
import minelio.hundred_years_war.main.template.BuildingActionTaskManager;
import minelio.hundred_years_war.main.template.BuildingTaskManager;
import minelio.hundred_years_war.main.template.PlacedBuilding;
import minelio.hundred_years_war.main.template.PlacedBuildingRegistry;

public class BuildingStatusRequestPacket {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "building_status_request");

    private final UUID buildingId;

    public BuildingStatusRequestPacket(UUID buildingId) {
        this.buildingId = buildingId;
    }

    public BuildingStatusRequestPacket(FriendlyByteBuf buf) {
        this.buildingId = buf.readUUID();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeUUID(buildingId);
    }

    public static BuildingStatusRequestPacket decode(FriendlyByteBuf buf) {
        return new BuildingStatusRequestPacket(buf);
    }

    private static void handlePacket(ServerPlayer player, BuildingStatusRequestPacket packet) {
        ServerLevel level = player.serverLevel();
        PlacedBuildingRegistry registry = PlacedBuildingRegistry.get(level);
        PlacedBuilding building = registry.getBuilding(packet.buildingId);
        // Unknown ids get no reply at all.
        if (building == null) {
            return;
        }

        float completion = BuildingActionService.calculateCompletion(level, building);
        BuildingActionTaskManager actionTaskManager = BuildingActionTaskManager.get(level);
        BuildingActionTask.ActionType activeAction =
                actionTaskManager.getActionForBuilding(building.getBuildingId());
        boolean buildingInProgress = BuildingTaskManager.get(level)
                .getTaskByBuildingId(building.getBuildingId()) != null;

        float threshold = BuildingActionService.resolveDamageThreshold(building);
        // A threshold of 0 or less turns the check off, and a building still under construction
        // never counts as below it. Example: threshold 0.5, completion 0.4 and no build task give
        // true.
        boolean belowThreshold = !buildingInProgress && threshold > 0.0f && completion < threshold;
        // activeAction was read before this call, so a destroy scheduled here does not change it.
        // The status below still comes out DAMAGED through belowThreshold.
        if (belowThreshold && activeAction != BuildingActionTask.ActionType.REPAIR) {
            actionTaskManager.scheduleDestroy(level, building);
        }

        BuildingStatusSyncPacket.Status status;
        // Precedence is BUILDING, then REPAIRING, then DAMAGED, then NORMAL. A building under
        // construction reports BUILDING even if it is also damaged or being repaired.
        if (buildingInProgress) {
            status = BuildingStatusSyncPacket.Status.BUILDING;
        } else if (activeAction == BuildingActionTask.ActionType.REPAIR) {
            status = BuildingStatusSyncPacket.Status.REPAIRING;
        } else if (belowThreshold || building.isDamaged() || activeAction == BuildingActionTask.ActionType.DESTROY) {
            status = BuildingStatusSyncPacket.Status.DAMAGED;
        } else {
            status = BuildingStatusSyncPacket.Status.NORMAL;
        }

        ServerPacketHandler.sendBuildingStatus(player, building.getBuildingId(), completion, status);
    }

    public static void handle(BuildingStatusRequestPacket packet, Supplier<PacketContext> ctx) {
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
