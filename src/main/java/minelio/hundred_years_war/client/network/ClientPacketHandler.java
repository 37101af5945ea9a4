/*
 * Client-side network hub for the mod. It builds request packets from UI and input state and hands
 * them to ServerPacketHandler.sendToServer, and it receives server packets, caches their payloads
 * in static fields, and forwards them to whichever screen or renderer is open. Most receive
 * handlers defer their UI work to the client thread through Minecraft.execute, so a cached field
 * may be written before the screen update runs. Command senders follow a shared order: cancel
 * boarding target selection, let the boarding controller claim the command, sanitize the hit,
 * clear or keep markers depending on queue mode, predict markers, send, then flush marker changes.
 * Surface actors defer marker prediction until the server acknowledges.
 */
package minelio.hundred_years_war.client.network;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.client.army.ArmyClientState;
import minelio.hundred_years_war.client.collision.NavyClientPlatform;
import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.client.freecam.config.keys.HotKeyManager;
import minelio.hundred_years_war.client.freecam.selection.SelectionHandler;
import minelio.hundred_years_war.client.freecam.ui.BannerEditorUI;
import minelio.hundred_years_war.client.freecam.ui.RelationUI;
import minelio.hundred_years_war.client.freecam.ui.TeamApplicationsUI;
import minelio.hundred_years_war.client.freecam.ui.TeamCreateUI;
import minelio.hundred_years_war.client.freecam.ui.TeamInfoUI;
import minelio.hundred_years_war.client.freecam.ui.TeamJoinUI;
import minelio.hundred_years_war.client.freecam.ui.TeamMembersUI;
import minelio.hundred_years_war.client.freecam.ui.TeamRelationUI;
import minelio.hundred_years_war.client.freecam.ui.TeamUI;
import minelio.hundred_years_war.client.freecam.ui.manual.ManualUI;
import minelio.hundred_years_war.client.freecam.ui.wheel.CommandWheelHandler;
import minelio.hundred_years_war.client.freecam.ui.wheel.CommandWheelUI;
import minelio.hundred_years_war.client.freecam.util.FreecamRangeLimiter;
import minelio.hundred_years_war.client.gui.BuildingPlaceScreen;
import minelio.hundred_years_war.client.gui.LootTableDetailScreen;
import minelio.hundred_years_war.client.gui.LootTableToolScreen;
import minelio.hundred_years_war.client.gui.StructureGroupScreen;
import minelio.hundred_years_war.client.item.CommandStaffHandler;
import minelio.hundred_years_war.client.navy.NavyBoardingControlClient;
import minelio.hundred_years_war.client.particle.CombatBloodClientFilter;
import minelio.hundred_years_war.client.particle.GunpowderMuzzleEffects;
import minelio.hundred_years_war.client.render.BuildingPreviewRenderer;
import minelio.hundred_years_war.client.render.GroupPathDebugRenderer;
import minelio.hundred_years_war.client.render.HiddenChunkClientState;
import minelio.hundred_years_war.client.render.PlacedBuildingRenderer;
import minelio.hundred_years_war.client.render.RoadDebugRenderer;
import minelio.hundred_years_war.client.render.StructureAttemptDebugRenderer;
import minelio.hundred_years_war.client.render.skin.EntitySkinSyncClientManager;
import minelio.hundred_years_war.client.renderer.LootTableToolRenderer;
import minelio.hundred_years_war.client.screen.AttributeToolScreen;
import minelio.hundred_years_war.client.screen.EntityControlScreen;
import minelio.hundred_years_war.client.screen.RecruitmentCartScreen;
import minelio.hundred_years_war.client.screen.RecruitmentDestinationScreen;
import minelio.hundred_years_war.client.screen.RecruitmentFlagScreen;
import minelio.hundred_years_war.client.screen.RecruitmentUnavailableScreen;
import minelio.hundred_years_war.client.screen.ScrollSummonConfigScreen;
import minelio.hundred_years_war.client.screen.UnitConfigScreen;
import minelio.hundred_years_war.client.screen.WarehouseControlScreen;
import minelio.hundred_years_war.client.sound.GunpowderSounds;
import minelio.hundred_years_war.client.sound.SiegeSounds;
import minelio.hundred_years_war.client.sound.UnitChargeSounds;
import minelio.hundred_years_war.client.spoiler.ClientSpoilerUnlocks;
import minelio.hundred_years_war.client.utils.BetterCombatClientCompatBridge;
import minelio.hundred_years_war.client.utils.ClientCreativeModeSettings;
import minelio.hundred_years_war.client.utils.ClientRelationHelper;
import minelio.hundred_years_war.client.utils.CommandPickSanitizer;
import minelio.hundred_years_war.client.utils.EquipmentReplacementClientHelper;
import minelio.hundred_years_war.client.utils.IronSpellVisualSyncAnimationBridge;
import minelio.hundred_years_war.main.blocks.workstation.BreedingWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.CraftingWorkstationInventoryScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.CraftingWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.FarmingWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.FishingWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.LumberWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.MiningWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.TransportOrderScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.TransportWorkstationScreenHandler;
import minelio.hundred_years_war.main.data.TransportData;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.IronMageEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.CustomizableShipEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyEntityMotion;
import minelio.hundred_years_war.main.entity.entities.siege.PositionAttackable;
import minelio.hundred_years_war.main.entity.entities.siege.UnloadPassengerable;
import minelio.hundred_years_war.main.entity.utils.AttackStrategy;
import minelio.hundred_years_war.main.entity.utils.CombatFormMode;
import minelio.hundred_years_war.main.entity.utils.CombatSurfaceTarget;
import minelio.hundred_years_war.main.entity.utils.RangedAttackMode;
import minelio.hundred_years_war.main.entity.utils.ShieldUseMode;
import minelio.hundred_years_war.main.item.BuildingToolItem;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.network.packets.ArcherAttackModeUpdatePacket;
import minelio.hundred_years_war.main.network.packets.ArmyActionPacket;
import minelio.hundred_years_war.main.network.packets.ArmyMapRequestPacket;
import minelio.hundred_years_war.main.network.packets.ArmyStatePacket;
import minelio.hundred_years_war.main.network.packets.AttackStrategyUpdatePacket;
import minelio.hundred_years_war.main.network.packets.AttributeToolActionPacket;
import minelio.hundred_years_war.main.network.packets.AttributeToolStatePacket;
import minelio.hundred_years_war.main.network.packets.BetterCombatAttackAnimationPacket;
import minelio.hundred_years_war.main.network.packets.BetterCombatAttackParticlePacket;
import minelio.hundred_years_war.main.network.packets.BetterCombatAttackSoundPacket;
import minelio.hundred_years_war.main.network.packets.BetterCombatComboSyncPacket;
import minelio.hundred_years_war.main.network.packets.BombardPositionPacket;
import minelio.hundred_years_war.main.network.packets.BreedingWorkstationRangePacket;
import minelio.hundred_years_war.main.network.packets.BuildingActionPacket;
import minelio.hundred_years_war.main.network.packets.BuildingStatusRequestPacket;
import minelio.hundred_years_war.main.network.packets.BuildingStatusSyncPacket;
import minelio.hundred_years_war.main.network.packets.BuildingToolActionPacket;
import minelio.hundred_years_war.main.network.packets.ClearFollowTargetPacket;
import minelio.hundred_years_war.main.network.packets.ClearSelectionPacket;
import minelio.hundred_years_war.main.network.packets.CombatBloodPacket;
import minelio.hundred_years_war.main.network.packets.CombatFormUpdatePacket;
import minelio.hundred_years_war.main.network.packets.CombinedFormationUpdatePacket;
import minelio.hundred_years_war.main.network.packets.CommandMarkerAckPacket;
import minelio.hundred_years_war.main.network.packets.CommandMarkerRequestPacket;
import minelio.hundred_years_war.main.network.packets.CommandPacket;
import minelio.hundred_years_war.main.network.packets.CommandStaffAddEntityPacket;
import minelio.hundred_years_war.main.network.packets.CommandStaffAttackPacket;
import minelio.hundred_years_war.main.network.packets.CommandStaffFollowPacket;
import minelio.hundred_years_war.main.network.packets.CommandStaffMovePacket;
import minelio.hundred_years_war.main.network.packets.CraftingRecipeUpdatePacket;
import minelio.hundred_years_war.main.network.packets.CreativeSettingsUpdatePacket;
import minelio.hundred_years_war.main.network.packets.DismountSelectedPacket;
import minelio.hundred_years_war.main.network.packets.DraggedFormationPacket;
import minelio.hundred_years_war.main.network.packets.EntityAttackStrategyUpdatePacket;
import minelio.hundred_years_war.main.network.packets.EntityControlScreenPacket;
import minelio.hundred_years_war.main.network.packets.EntityDismountPacket;
import minelio.hundred_years_war.main.network.packets.EntityFollowTogglePacket;
import minelio.hundred_years_war.main.network.packets.EntityHorseTogglePacket;
import minelio.hundred_years_war.main.network.packets.EntityMountRequestPacket;
import minelio.hundred_years_war.main.network.packets.EntityNameUpdatePacket;
import minelio.hundred_years_war.main.network.packets.EntitySkinBatchUpdatePacket;
import minelio.hundred_years_war.main.network.packets.EntitySkinDownloadChunkPacket;
import minelio.hundred_years_war.main.network.packets.EntitySkinPackAssignmentPacket;
import minelio.hundred_years_war.main.network.packets.EntitySkinSyncRequestPacket;
import minelio.hundred_years_war.main.network.packets.EntitySkinUpdatePacket;
import minelio.hundred_years_war.main.network.packets.EntitySkinUploadChunkPacket;
import minelio.hundred_years_war.main.network.packets.EntitySkinUploadRequestPacket;
import minelio.hundred_years_war.main.network.packets.EquipmentReplaceRequestPacket;
import minelio.hundred_years_war.main.network.packets.FarmingWorkstationRangePacket;
import minelio.hundred_years_war.main.network.packets.FishingWorkstationRangePacket;
import minelio.hundred_years_war.main.network.packets.FollowTargetPacket;
import minelio.hundred_years_war.main.network.packets.FormationFacingUpdatePacket;
import minelio.hundred_years_war.main.network.packets.FormationGroupUpdatePacket;
import minelio.hundred_years_war.main.network.packets.FormationSelectionUpdatePacket;
import minelio.hundred_years_war.main.network.packets.FormationSpacingUpdatePacket;
import minelio.hundred_years_war.main.network.packets.FreecamPositionPacket;
import minelio.hundred_years_war.main.network.packets.FreecamSettingsSyncPacket;
import minelio.hundred_years_war.main.network.packets.FreecamTogglePacket;
import minelio.hundred_years_war.main.network.packets.GroupPathDebugPacket;
import minelio.hundred_years_war.main.network.packets.GunpowderMuzzlePacket;
import minelio.hundred_years_war.main.network.packets.GunpowderSoundPacket;
import minelio.hundred_years_war.main.network.packets.HorseModeTogglePacket;
import minelio.hundred_years_war.main.network.packets.HywHiddenChunkRemovePacket;
import minelio.hundred_years_war.main.network.packets.HywHiddenChunkSyncPacket;
import minelio.hundred_years_war.main.network.packets.HywNaturalGenerationLightCompletePacket;
import minelio.hundred_years_war.main.network.packets.HywNaturalGenerationLightReadyAckPacket;
import minelio.hundred_years_war.main.network.packets.IronMageCastVisualSyncPacket;
import minelio.hundred_years_war.main.network.packets.LootTableToolActionPacket;
import minelio.hundred_years_war.main.network.packets.LootTableToolDetailsPacket;
import minelio.hundred_years_war.main.network.packets.LootTableToolDetailsRequestPacket;
import minelio.hundred_years_war.main.network.packets.LootTableToolInspectRequestPacket;
import minelio.hundred_years_war.main.network.packets.LootTableToolRenderDataPacket;
import minelio.hundred_years_war.main.network.packets.LootTableToolRenderRequestPacket;
import minelio.hundred_years_war.main.network.packets.LootTableToolStatePacket;
import minelio.hundred_years_war.main.network.packets.LumberWorkstationRangePacket;
import minelio.hundred_years_war.main.network.packets.MiningWorkstationRangePacket;
import minelio.hundred_years_war.main.network.packets.MoveAttackCommandPacket;
import minelio.hundred_years_war.main.network.packets.MoveCommandPacket;
import minelio.hundred_years_war.main.network.packets.NavyCommandPacket;
import minelio.hundred_years_war.main.network.packets.NavyEntityAnchorPacket;
import minelio.hundred_years_war.main.network.packets.NavyHullInteractPacket;
import minelio.hundred_years_war.main.network.packets.NavyMovePacket;
import minelio.hundred_years_war.main.network.packets.NavyPlatformSyncPacket;
import minelio.hundred_years_war.main.network.packets.NavySailPacket;
import minelio.hundred_years_war.main.network.packets.NoSupplyDamageHintPacket;
import minelio.hundred_years_war.main.network.packets.OpenCraftingInventoryPacket;
import minelio.hundred_years_war.main.network.packets.OpenCraftingRecipePacket;
import minelio.hundred_years_war.main.network.packets.OpenPlayerSupplyPacket;
import minelio.hundred_years_war.main.network.packets.OpenRecruitmentPacket;
import minelio.hundred_years_war.main.network.packets.OpenTransportOrderAckPacket;
import minelio.hundred_years_war.main.network.packets.OpenTransportOrderSyncPacket;
import minelio.hundred_years_war.main.network.packets.OpenWorkstationAckPacket;
import minelio.hundred_years_war.main.network.packets.OpenWorkstationSyncPacket;
import minelio.hundred_years_war.main.network.packets.PatrolPointPacket;
import minelio.hundred_years_war.main.network.packets.PatrolPointsPacket;
import minelio.hundred_years_war.main.network.packets.PatrolPointsRequestPacket;
import minelio.hundred_years_war.main.network.packets.PlacedBuildingSyncPacket;
import minelio.hundred_years_war.main.network.packets.PlayerBannerRequestPacket;
import minelio.hundred_years_war.main.network.packets.PlayerBannerSavePacket;
import minelio.hundred_years_war.main.network.packets.PlayerBannerSyncPacket;
import minelio.hundred_years_war.main.network.packets.PlayerSettingsSyncPacket;
import minelio.hundred_years_war.main.network.packets.PlayerSupplyConvertPacket;
import minelio.hundred_years_war.main.network.packets.RecruitmentConfigUpdatePacket;
import minelio.hundred_years_war.main.network.packets.RecruitmentDataRequestPacket;
import minelio.hundred_years_war.main.network.packets.RecruitmentDataResponsePacket;
import minelio.hundred_years_war.main.network.packets.RecruitmentFlagCancelPacket;
import minelio.hundred_years_war.main.network.packets.RecruitmentFlagScreenPacket;
import minelio.hundred_years_war.main.network.packets.RecruitmentOrderPacket;
import minelio.hundred_years_war.main.network.packets.RelationRequestPacket;
import minelio.hundred_years_war.main.network.packets.RelationResponsePacket;
import minelio.hundred_years_war.main.network.packets.RelationSyncPacket;
import minelio.hundred_years_war.main.network.packets.RelationUpdatePacket;
import minelio.hundred_years_war.main.network.packets.RoadNodeDebugPacket;
import minelio.hundred_years_war.main.network.packets.ScrollRecallHintRequestPacket;
import minelio.hundred_years_war.main.network.packets.ScrollRecallHintResponsePacket;
import minelio.hundred_years_war.main.network.packets.ScrollSummonConfigOpenPacket;
import minelio.hundred_years_war.main.network.packets.ScrollSummonConfigUpdatePacket;
import minelio.hundred_years_war.main.network.packets.SelectionPacket;
import minelio.hundred_years_war.main.network.packets.ShieldModeUpdatePacket;
import minelio.hundred_years_war.main.network.packets.SiegeModeTogglePacket;
import minelio.hundred_years_war.main.network.packets.SiegePlayerControlPacket;
import minelio.hundred_years_war.main.network.packets.SiegeSoundPacket;
import minelio.hundred_years_war.main.network.packets.SpawnPointConfigPacket;
import minelio.hundred_years_war.main.network.packets.SpoilerUnlockPacket;
import minelio.hundred_years_war.main.network.packets.SquadCountRequestPacket;
import minelio.hundred_years_war.main.network.packets.SquadCountSyncPacket;
import minelio.hundred_years_war.main.network.packets.SquadCreatePacket;
import minelio.hundred_years_war.main.network.packets.SquadPacket;
import minelio.hundred_years_war.main.network.packets.SquadSelectPacket;
import minelio.hundred_years_war.main.network.packets.StructureAttemptDebugPacket;
import minelio.hundred_years_war.main.network.packets.SupplyRangeTogglePacket;
import minelio.hundred_years_war.main.network.packets.SupplyTransferPacket;
import minelio.hundred_years_war.main.network.packets.TargetUpdatePacket;
import minelio.hundred_years_war.main.network.packets.TeamApplicationsRequestPacket;
import minelio.hundred_years_war.main.network.packets.TeamApplicationsResponsePacket;
import minelio.hundred_years_war.main.network.packets.TeamCreateRequestPacket;
import minelio.hundred_years_war.main.network.packets.TeamCreateResponsePacket;
import minelio.hundred_years_war.main.network.packets.TeamInfoRequestPacket;
import minelio.hundred_years_war.main.network.packets.TeamInfoResponsePacket;
import minelio.hundred_years_war.main.network.packets.TeamJoinRequestPacket;
import minelio.hundred_years_war.main.network.packets.TeamLeaveRequestPacket;
import minelio.hundred_years_war.main.network.packets.TeamListRequestPacket;
import minelio.hundred_years_war.main.network.packets.TeamListResponsePacket;
import minelio.hundred_years_war.main.network.packets.TeamManageRequestPacket;
import minelio.hundred_years_war.main.network.packets.TeamMembersRequestPacket;
import minelio.hundred_years_war.main.network.packets.TeamMembersResponsePacket;
import minelio.hundred_years_war.main.network.packets.TeamRelationRequestPacket;
import minelio.hundred_years_war.main.network.packets.TeamRelationResponsePacket;
import minelio.hundred_years_war.main.network.packets.TeamRelationUpdatePacket;
import minelio.hundred_years_war.main.network.packets.TemplateDataRequestPacket;
import minelio.hundred_years_war.main.network.packets.TemplateListRequestPacket;
import minelio.hundred_years_war.main.network.packets.TransportActionPacket;
import minelio.hundred_years_war.main.network.packets.TransportDataUpdatePacket;
import minelio.hundred_years_war.main.network.packets.UnbindTransportOrderPacket;
import minelio.hundred_years_war.main.network.packets.UnitChargeSoundPacket;
import minelio.hundred_years_war.main.network.packets.UnitConfigRequestPacket;
import minelio.hundred_years_war.main.network.packets.UnitConfigResponsePacket;
import minelio.hundred_years_war.main.network.packets.UnloadPassengersPacket;
import minelio.hundred_years_war.main.network.packets.UpdateTemplatePropertiesPacket;
import minelio.hundred_years_war.main.network.packets.warehouse.WarehouseDataSyncPacket;
import minelio.hundred_years_war.main.network.packets.warehouse.WarehouseItemDepositPacket;
import minelio.hundred_years_war.main.network.packets.warehouse.WarehouseItemRequestPacket;
import minelio.hundred_years_war.main.network.packets.warehouse.WarehouseRangeUpdatePacket;
import minelio.hundred_years_war.main.network.packets.warehouse.WarehouseSortPacket;
import minelio.hundred_years_war.main.registry.HywParticleRegistry;
import minelio.hundred_years_war.main.spawn.SpawnPointScreenHandler;
import minelio.hundred_years_war.main.template.TemplateManager;
import minelio.hundred_years_war.main.template.TemplateMetadata;
import minelio.hundred_years_war.main.utils.BlockTargetingHelper;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.ScrollSummonConfig;

/**
 * Every member is static. The cached responses below are therefore shared by all screens, and they
 * persist until a later packet overwrites them or clearRelationState resets the relation and team
 * group.
 */
public class ClientPacketHandler {

    /**
     * A single assembler serves every unit-config request. sendUnitConfigRequest clears it at the
     * start of each call and clearRelationState clears it on reset, so at most one request id is
     * tracked at any time.
     */
    private static final UnitConfigResponsePacket.Assembler UNIT_CONFIG_RESPONSES =
            new UnitConfigResponsePacket.Assembler();

    /**
     * Reports exactly one early outcome to UnitConfigScreen under the caller's requestId on each
     * failure path (invalid, too large, send failure), instead of throwing. On success, the answer
     * arrives later through either onUnitConfigResponse or the 30-second timeout below.
     */
    public static void sendUnitConfigRequest(int requestId, JsonObject request) {
        Minecraft client = Minecraft.getInstance();
        ClientPacketListener connection = client.getConnection();
        // The assembler is cleared before validation. Even a request rejected as invalid therefore
        // discards whatever earlier request was pending.
        UNIT_CONFIG_RESPONSES.clear();
        // A null connection means the client is not in a world. Both that case and a null request
        // produce the "invalid_request" error, and nothing is registered with the assembler.
        if (connection == null || request == null) {
            UnitConfigScreen.receiveResponse(requestId,
                    UnitConfigRequestPacket.error("invalid_request"));
            return;
        }
        UnitConfigRequestPacket packet;
        // The serialized JSON goes into the packet as a string. An IllegalArgumentException from
        // the packet constructor is reported to the screen as the "too_large" error code.
        try {
            packet = new UnitConfigRequestPacket(requestId, request.toString());
        } catch (IllegalArgumentException exception) {
            UnitConfigScreen.receiveResponse(requestId,
                    UnitConfigRequestPacket.error("too_large"));
            return;
        }
        // The request is registered before sending. A reply that arrives straight after
        // sendToServer can then be matched; registering after the send would leave a window in
        // which a fast response finds no pending id.
        UNIT_CONFIG_RESPONSES.begin(requestId);
        try {
            ServerPacketHandler.sendToServer(packet);
        } catch (RuntimeException exception) {
            // A failed send unregisters the request and returns before the timeout is scheduled.
            // The screen therefore sees only the "internal" error and never a later "timeout" for
            // the same id.
            UNIT_CONFIG_RESPONSES.clear();
            UnitConfigScreen.receiveResponse(requestId,
                    UnitConfigRequestPacket.error("internal"));
            return;
        }
        // delayedExecutor fires on a background thread after 30 seconds. The body is then
        // re-posted with client.execute, so the assembler check and the screen callback run on the
        // client thread.
        CompletableFuture.delayedExecutor(30L, TimeUnit.SECONDS).execute(() ->
                client.execute(() -> {
                    // The connection identity check drops the timeout after a disconnect or
                    // reconnect within the 30 seconds, because getConnection then returns null or
                    // a different listener. The error is sent only when expire(requestId) returns
                    // true, which leaves it to the assembler to decide whether this request is
                    // still outstanding.
                    if (client.getConnection() == connection
                            && UNIT_CONFIG_RESPONSES.expire(requestId)) {
                        UnitConfigScreen.receiveResponse(requestId,
                                UnitConfigRequestPacket.error("timeout"));
                    }
                }));
    }

    /**
     * accept returns null until it has a complete response for the tracked request. Only a
     * non-null JsonObject is delivered, keyed by the requestId carried in the packet itself.
     */
    public static void onUnitConfigResponse(UnitConfigResponsePacket packet) {
        JsonObject response = UNIT_CONFIG_RESPONSES.accept(packet);
        if (response != null) {
            UnitConfigScreen.receiveResponse(packet.requestId(), response);
        }
    }

    public static void sendSiegePlayerControl(SiegePlayerControlPacket packet) {
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * Sends the mount request with the extra true flag. The one-argument
     * sendEntityMountRequestPacket further down uses the other constructor for the plain mount
     * request.
     */
    public static void sendEntityOperateRequestPacket(int entityId) {
        ServerPacketHandler.sendToServer(new EntityMountRequestPacket(entityId, true));
    }

    public static void sendNavySail(CustomizableShipEntity ship, boolean raised) {
        // A null ship is ignored silently. The packet carries both the network id and the UUID of
        // the ship.
        if (ship != null) sendNavySail(new NavySailPacket(ship.getId(), ship.getUUID(), raised));
    }

    public static void sendNavySail(NavySailPacket packet) {
        ServerPacketHandler.sendToServer(packet);
    }

    public static void sendNavyCommand(NavyCommandPacket packet) {
        // BOARD and CONNECT commands keep the pending boarding target selection alive. Every other
        // navy command cancels that selection before it is sent.
        if (packet.kind() != NavyCommandPacket.Kind.BOARD
                && packet.kind() != NavyCommandPacket.Kind.CONNECT) {
            NavyBoardingControlClient.cancelTargetSelection();
        }
        ServerPacketHandler.sendToServer(packet);
    }

    public static void sendNavyHullInteract(NavyHullInteractPacket packet) {
        ServerPacketHandler.sendToServer(packet);
    }

    public static void sendNavyMove(NavyMovePacket packet) {
        ServerPacketHandler.sendToServer(packet);
    }

    public static void onNavyEntityAnchor(NavyEntityAnchorPacket packet) {
        // Passes the current client level straight through. It is null when no world is loaded,
        // and NavyEntityMotion.receive receives it as-is.
        NavyEntityMotion.receive(Minecraft.getInstance().level, packet);
    }

    public static void onNavyPlatformSync(NavyPlatformSyncPacket packet) {
        NavyClientPlatform.receive(packet);
    }

    public static void clearRelationState() {
        // Resets the unit-config assembler, the relation helper and the six cached relation/team
        // responses. Squad counts, loot-table state, the banner and recruitment data are left
        // unchanged.
        UNIT_CONFIG_RESPONSES.clear();
        ClientRelationHelper.getInstance().clearRelations();
        latestRelationData = null;
        latestTeamData = null;
        latestTeamListData = null;
        latestTeamApplicationsData = null;
        latestTeamMembersData = null;
        latestTeamRelationData = null;
    }

    public static void sendCommandMarkerRequest(long request, List<UUID> entities) {
        // The request value is sent unchanged along with the entity list. The server's
        // CommandMarkerAckPacket comes back through onCommandMarkerAck.
        CommandMarkerRequestPacket packet = new CommandMarkerRequestPacket(request, entities);
        ServerPacketHandler.sendToServer(packet);
    }

    public static void onCommandMarkerAck(CommandMarkerAckPacket packet) {
        // Hands the ack to SelectionHandler.acceptCommandMarkers. This is the counterpart of the
        // awaitCommandMarkers calls that the deferred-marker command senders make after sending.
        SelectionHandler.getInstance().acceptCommandMarkers(packet);
    }

    public static void sendArmyAction(ArmyActionPacket packet) {
        ServerPacketHandler.sendToServer(packet);
    }

    public static void sendArmyMapRequest(ArmyMapRequestPacket packet) {
        ServerPacketHandler.sendToServer(packet);
    }

    public static void sendAttributeToolAction(AttributeToolActionPacket packet) {
        ServerPacketHandler.sendToServer(packet);
    }

    public static void onAttributeToolState(AttributeToolStatePacket packet) {
        AttributeToolScreen.receive(packet);
    }

    public static void onArmyState(ArmyStatePacket packet) {
        ArmyClientState.receive(packet);
    }

    /// 物资运输工作站操作
    public static final ResourceLocation TRANSPORT_ACTION_PACKET =
        ResourceLocation.fromNamespaceAndPath("hundred_years_war", "transport_action");

    // 用于存储接收到的服务端数据
    private static RelationResponsePacket latestRelationData;
    /**
     * Each cache holds the last response of its kind. The on*Response handlers assign it before
     * they schedule the screen update, and the fields are null before the first response and after
     * clearRelationState.
     */
    private static TeamInfoResponsePacket latestTeamData;
    private static TeamListResponsePacket latestTeamListData;
    private static TeamApplicationsResponsePacket latestTeamApplicationsData;
    private static TeamMembersResponsePacket latestTeamMembersData;
    private static TeamRelationResponsePacket latestTeamRelationData;

    // 服务端同步的编队数据
    private static java.util.Map<Integer, Integer> latestSquadCounts = new java.util.HashMap<>();

    /**
     * The loot-table caches are assigned on the calling thread in onLootTableToolState and
     * onLootTableToolDetails, before the matching screen is refreshed. Nothing in this class
     * resets them.
     */
    private static LootTableToolStatePacket latestLootTableToolState;
    private static LootTableToolDetailsPacket latestLootTableToolDetails;
    /**
     * Defaults to a plain white banner until the server sends the player's banner through
     * onPlayerBannerSync.
     */
    private static ItemStack latestPlayerBanner = new ItemStack(Items.WHITE_BANNER);

    // 获取方法，供UI使用
    public static RelationResponsePacket getLatestRelationData() {
        return latestRelationData;
    }
    
    public static TeamInfoResponsePacket getLatestTeamData() {
        return latestTeamData;
    }
    
    public static TeamListResponsePacket getLatestTeamListData() {
        return latestTeamListData;
    }
    
    public static TeamApplicationsResponsePacket getLatestTeamApplicationsData() {
        return latestTeamApplicationsData;
    }
    
    public static TeamMembersResponsePacket getLatestTeamMembersData() {
        return latestTeamMembersData;
    }
    
    public static TeamRelationResponsePacket getLatestTeamRelationData() {
        return latestTeamRelationData;
    }

    // 获取编队单位数量
    public static int getSquadUnitCount(int squadNumber) {
        // A squad number the server never reported counts as 0 units. The map is replaced
        // wholesale by onSquadCountSync.
        return latestSquadCounts.getOrDefault(squadNumber, 0);
    }

    public static LootTableToolStatePacket getLatestLootTableToolState() {
        return latestLootTableToolState;
    }

    public static LootTableToolDetailsPacket getLatestLootTableToolDetails() {
        return latestLootTableToolDetails;
    }

    public static ItemStack getLatestPlayerBanner() {
        // Returns a copy, so a caller that edits the returned stack cannot change the cached
        // banner.
        return latestPlayerBanner.copy();
    }

    // 招募数据存储
    private static Map<String, RecruitmentDataResponsePacket> latestRecruitmentData = new HashMap<>();

    /**
     * 获取指定分类的最新招募数据
     * @param categoryId 分类ID
     * @return 招募数据响应包，如果不存在则返回null
     */
    public static RecruitmentDataResponsePacket getLatestRecruitmentData(String categoryId) {
        // Keyed by category id. Returns null for a category that has not been received yet, or
        // after requestRecruitmentData(null) cleared the map.
        return latestRecruitmentData.get(categoryId);
    }

    /**
     * 获取所有分类的最新招募数据
     * @return 所有招募数据的映射
     */
    public static Map<String, RecruitmentDataResponsePacket> getAllRecruitmentData() {
        // Returns the live map rather than a copy. Later puts from onRecruitmentDataResponse and
        // the clear in requestRecruitmentData(null) are visible through it.
        return latestRecruitmentData;
    }

    /**
     * 处理关系响应包的接收
     * 
     * @param packet 接收到的关系响应包
     */
    public static void onRelationResponse(RelationResponsePacket packet) {
        // 存储最新数据
        latestRelationData = packet;
        
        // 记录接收到的关系数据
        HywLogger.relationUiInfo(HywLogger.LOGGER, "Client received RelationResponsePacket: players={}, teams={}, currentScreen={}", 
                    packet.getRelationInfoMap().size(), packet.getTeamInfoMap().size(),
                    Minecraft.getInstance().screen == null ? "null" : Minecraft.getInstance().screen.getClass().getName());
        
        // 在主线程中处理UI更新
        Minecraft mc = Minecraft.getInstance();
        // latestRelationData has already been replaced at this point. A getter called before this
        // task runs therefore returns the new packet, and only the screen refresh waits for the
        // client thread.
        mc.execute(() -> {
            // 获取当前打开的屏幕
            Screen currentScreen = mc.screen;
            
            // 如果当前屏幕是RelationUI，则更新它的数据
            if (currentScreen instanceof RelationUI) {
                RelationUI relationUI = (RelationUI) currentScreen;
                relationUI.onRelationDataUpdate(packet);
            } else if (currentScreen instanceof ScrollSummonConfigScreen scrollSummonConfigScreen) {
                // The scroll summon screen is notified without the packet. By the time this runs,
                // the new data is already in latestRelationData.
                scrollSummonConfigScreen.onRelationDataUpdate();
            }
        });
    }
    
    /**
     * 处理团队信息响应包的接收
     * 
     * @param packet 接收到的团队信息响应包
     */
    public static void onTeamInfoResponse(TeamInfoResponsePacket packet) {
        // 存储最新数据
        latestTeamData = packet;
        
        // 在主线程中处理UI更新
        Minecraft mc = Minecraft.getInstance();
        // Only an open TeamUI is refreshed. The data stays cached either way, so a TeamUI opened
        // later can read it through getLatestTeamData.
        mc.execute(() -> {
            // 获取当前打开的屏幕
            Screen currentScreen = mc.screen;
            
            // 如果当前屏幕是TeamUI，则更新它的数据
            if (currentScreen instanceof TeamUI) {
                TeamUI teamUI = (TeamUI) currentScreen;
                teamUI.onTeamDataUpdate(packet);
            }
        });
    }
    
    /**
     * 处理团队创建响应包的接收
     * 
     * @param packet 接收到的团队创建响应包
     */
    public static void onTeamCreateResponse(TeamCreateResponsePacket packet) {
        // 在主线程中处理UI更新回调
        Minecraft mc = Minecraft.getInstance();
        // Create responses are not cached. If the TeamCreateUI is closed before this task runs,
        // the result is dropped.
        mc.execute(() -> {
            // 获取当前打开的屏幕
            Screen currentScreen = mc.screen;
            
            // 如果当前屏幕是TeamCreateUI，则更新它的创建结果
            if (currentScreen instanceof TeamCreateUI) {
                TeamCreateUI teamCreateUI = (TeamCreateUI) currentScreen;
                teamCreateUI.onTeamCreateResponse(packet);
            }
        });
    }

    /**
     * 处理关系同步包的接收 - 强制客户端内存覆盖
     * 
     * @param packet 接收到的关系同步包
     */
    public static void onRelationSync(RelationSyncPacket packet) {
        // Overwrites the enemy and shared-control sets on the client thread, then updates team
        // diplomacy from the same packet. All three come from one sync, so relation checks see a
        // consistent state.
        Minecraft.getInstance().execute(() -> {
            // 强制覆盖客户端内存中的敌对和共控关系
            ClientRelationHelper.getInstance().updateEnemyRelations(packet.getEnemyUUIDs());
            ClientRelationHelper.getInstance().updateSharedControlRelations(packet.getSharedControlUUIDs());
            // 同步队伍外交态
            ClientRelationHelper.getInstance().updateDiplomacy(packet);
        });
    }
    
    /**
     * 处理团队列表响应包的接收
     * 
     * @param packet 接收到的团队列表响应包
     */
    public static void onTeamListResponse(TeamListResponsePacket packet) {
        // 存储最新数据
        latestTeamListData = packet;
        
        // 在主线程中处理UI更新
        Minecraft mc = Minecraft.getInstance();
        // The team list stays cached in latestTeamListData. Only an open TeamJoinUI is pushed the
        // update.
        mc.execute(() -> {
            // 获取当前打开的屏幕
            Screen currentScreen = mc.screen;
            
            // 如果当前屏幕是TeamJoinUI，则更新它的数据
            if (currentScreen instanceof TeamJoinUI) {
                TeamJoinUI teamJoinUI = (TeamJoinUI) currentScreen;
                teamJoinUI.onTeamListUpdate(packet);
            }
        });
    }
    
    /**
     * 处理申请列表响应包的接收
     * 
     * @param packet 接收到的申请列表响应包
     */
    public static void onTeamApplicationsResponse(TeamApplicationsResponsePacket packet) {
        // 存储最新数据
        latestTeamApplicationsData = packet;
        
        // 在主线程中处理UI更新
        Minecraft mc = Minecraft.getInstance();
        // Only an open TeamApplicationsUI is refreshed. The cached copy remains available to a
        // screen opened later.
        mc.execute(() -> {
            // 获取当前打开的屏幕
            Screen currentScreen = mc.screen;
            
            // 如果当前屏幕是TeamApplicationsUI，则更新它的数据
            if (currentScreen instanceof TeamApplicationsUI) {
                TeamApplicationsUI teamApplicationsUI = (TeamApplicationsUI) currentScreen;
                teamApplicationsUI.onApplicationsDataUpdate(packet);
            }
        });
    }
    
    /**
     * 处理团队成员响应包的接收
     * 
     * @param packet 接收到的团队成员响应包
     */
    public static void onTeamMembersResponse(TeamMembersResponsePacket packet) {
        // 存储最新数据
        latestTeamMembersData = packet;
        
        // Writes the team name, member count and one line per member to standard output on every
        // members response.
        System.out.println("收到团队成员响应包：" + packet.getTeamName() + ", 成员数量: " + packet.getMembers().size());
        packet.getMembers().forEach(m -> System.out.println("成员: " + m.getPlayerName() + ", 角色: " + m.getRole()));
        
        // 在主线程中处理UI更新
        Minecraft mc = Minecraft.getInstance();
        // TeamInfoUI is checked first. Because of the else-if, a screen matching both types is
        // updated only through onMembersDataUpdate.
        mc.execute(() -> {
            // 获取当前打开的屏幕
            Screen currentScreen = mc.screen;
            
            // 如果当前屏幕是TeamInfoUI或TeamMembersUI，则更新它们的数据
            if (currentScreen instanceof TeamInfoUI) {
                TeamInfoUI teamInfoUI = (TeamInfoUI) currentScreen;
                teamInfoUI.onMembersDataUpdate(packet);
            } else if (currentScreen instanceof TeamMembersUI) {
                TeamMembersUI teamMembersUI = (TeamMembersUI) currentScreen;
                teamMembersUI.updateMembersFromResponse(packet);
            }
        });
    }
    
    /**
     * 处理团队关系响应包的接收
     * 
     * @param packet 接收到的团队关系响应包
     */
    public static void onTeamRelationResponse(TeamRelationResponsePacket packet) {
        // 存储最新数据
        latestTeamRelationData = packet;
        
        // 在主线程中处理UI更新
        Minecraft mc = Minecraft.getInstance();
        // Only an open TeamRelationUI is refreshed. Otherwise the packet waits in
        // latestTeamRelationData.
        mc.execute(() -> {
            // 获取当前打开的屏幕
            Screen currentScreen = mc.screen;
            
            // 如果当前屏幕是TeamRelationUI，则更新它的数据
            if (currentScreen instanceof TeamRelationUI) {
                TeamRelationUI teamRelationUI = (TeamRelationUI) currentScreen;
                teamRelationUI.onTeamRelationDataUpdate(packet);
            }
        });
    }
    
    /**
     * 处理玩家设置同步包的接收
     * 
     * @param packet 接收到的玩家设置同步包
     */
    public static void onPlayerSettingsSync(PlayerSettingsSyncPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            CommandWheelHandler handler = CommandWheelHandler.getInstance();
            // Applies both the current formation and the last non-none formation on the client
            // thread, so the command wheel handler's state matches the server.
            handler.applyServerFormation(packet.getCurrentFormation(), packet.getLastNonNoneFormation());
        });
    }

    public static void onFreecamSettingsSync(FreecamSettingsSyncPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            // The freecam range limits are applied before the permission flag, and both run on the
            // client thread in the same task.
            FreecamRangeLimiter.applyServerSettings(
                    packet.getSurvivalRange(),
                    packet.getBoundaryWarningDistance()
            );
            Freecam.applyServerPermission(packet.isRtsFreecamAllowed());
        });
    }

    /**
     * Applies the authoritative player banner sent by the server.
     */
    public static void onPlayerBannerSync(PlayerBannerSyncPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        // The stack is read once outside the task. Inside the task it is copied twice, once for
        // the cache and once for the editor, so the screen and the cache never share a mutable
        // stack.
        ItemStack syncedBanner = packet.getBannerStack();
        mc.execute(() -> {
            latestPlayerBanner = syncedBanner.copy();
            Screen currentScreen = mc.screen;
            if (currentScreen instanceof BannerEditorUI bannerEditorUI) {
                bannerEditorUI.onPlayerBannerSync(syncedBanner.copy());
            }
        });
    }

    /**
     * Better Combat 第三人称攻击动作广播，在客户端复刻动画。
     */
    public static void onBetterCombatAttackAnimation(BetterCombatAttackAnimationPacket packet) {
        // Forwarded immediately on the calling thread. The compatibility bridge receives the raw
        // entity id and animation fields.
        BetterCombatClientCompatBridge.handleAttackAnimation(packet.getEntityId(), packet.isStop(),
                packet.getAnimatedHandId(), packet.getAnimationName(), packet.getLength(),
                packet.getUpswing());
    }

    /**
     * Better Combat 攻击音效广播。
     */
    public static void onBetterCombatAttackSound(BetterCombatAttackSoundPacket packet) {
        // Forwarded immediately with the sound position, id, volume, pitch and seed. Entity lookup
        // is left to the bridge.
        BetterCombatClientCompatBridge.handleAttackSound(packet.getEntityId(), packet.getX(),
                packet.getY(), packet.getZ(), packet.getSoundId(), packet.getVolume(),
                packet.getPitch(), packet.getSeed());
    }

    public static void onUnitChargeSound(UnitChargeSoundPacket packet) {
        // The sound handlers on this and the next few lines receive the whole packet and are
        // called directly, without Minecraft.execute.
        UnitChargeSounds.handle(packet);
    }

    public static void onSiegeSound(SiegeSoundPacket packet) {
        SiegeSounds.handle(packet);
    }

    public static void onGunpowderSound(GunpowderSoundPacket packet) {
        GunpowderSounds.handle(packet);
    }

    public static void onGunpowderMuzzle(GunpowderMuzzlePacket packet) {
        GunpowderMuzzleEffects.handle(packet);
    }

    public static void onCombatBlood(CombatBloodPacket packet) {
        // Runs directly on the calling thread. It returns early when there is no level or when the
        // filter rejects the packet's scope, before any entity lookup happens.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !CombatBloodClientFilter.allowsScope(packet.hywUnit())) {
            return;
        }
        // The entity id must resolve to a LivingEntity in this level, and the filter must accept
        // that victim. A missing or non-living entity drops the effect.
        if (!(level.getEntity(packet.entityId()) instanceof LivingEntity victim)
                || !CombatBloodClientFilter.allowsVictim(victim, packet.hywUnit())) {
            return;
        }
        Vec3 impact = packet.impact();
        Vec3 direction = packet.direction();
        // The particle's velocity slots are reused. X and z carry the direction, while the y slot
        // carries the hywUnit flag (1.0 when true, 0.0 when false) instead of vertical speed. The
        // true argument forces the particle to spawn regardless of particle settings.
        level.addParticle(HywParticleRegistry.blood(packet.size()),
                true, impact.x, impact.y, impact.z, direction.x, packet.hywUnit() ? 1.0D : 0.0D,
                direction.z);
    }

    /**
     * Better Combat 攻击拖尾粒子广播，由客户端画出武器拖尾。
     */
    public static void onBetterCombatAttackParticle(BetterCombatAttackParticlePacket packet) {
        BetterCombatClientCompatBridge.handleAttackParticle(packet.getEntityId(),
                packet.getAnimatedHandId(), packet.getAnimationName(), packet.getWeaponRange(),
                packet.isLight(), packet.getColorHex(), packet.getColorHexSec());
    }

    /**
     * 铁魔法法师施法视觉同步：收到此包后把施法状态回填到本地实体。
     */
    public static void onIronMageCastVisualSync(IronMageCastVisualSyncPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            // The entity lookup is deferred to the client thread. A level that disappears before
            // the task runs ends it without effect.
            var level = mc.level;
            if (level == null) return;
            var entity = level.getEntity(packet.getEntityId());
            if (entity instanceof IronMageEntity mage) {
                // Cast state, spell id, level, slot and sequence are applied together, so the mage
                // never shows a partial update.
                mage.applyClientIronSpellVisualSync(
                        packet.isCasting(),
                        packet.getSpellId(),
                        packet.getSpellLevel(),
                        packet.getSpellSlot(),
                        packet.getCastSequence());
                // Mages that also implement the animation bridge are told a sync arrived, with the
                // "packet" tag as its source.
                if (mage instanceof IronSpellVisualSyncAnimationBridge animationBridge) {
                    animationBridge.hyw$onIronSpellVisualSyncUpdated("packet");
                }
            }
        });
    }

    /**
     * Better Combat 连击数同步：把服务端连击数落到客户端实体上。
     */
    public static void onBetterCombatComboSync(BetterCombatComboSyncPacket packet) {
        // Forwarded immediately with the entity id and combo count. Resolving the entity is left
        // to the bridge.
        BetterCombatClientCompatBridge.handleComboSync(packet.getEntityId(), packet.getComboCount());
    }

    public static void onRoadNodeDebug(RoadNodeDebugPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        // The enabled flag and node list are applied together, so switching debug off reaches the
        // renderer in the same call that supplies nodes.
        mc.execute(() -> RoadDebugRenderer.updateNodes(packet.isEnabled(), packet.getNodes()));
    }

    public static void onGroupPathDebug(GroupPathDebugPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> GroupPathDebugRenderer.update(packet));
    }

    public static void onStructureAttemptDebug(StructureAttemptDebugPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        // Enabled flag, dimension and attempts are passed together, letting the renderer tie the
        // attempts to one dimension.
        mc.execute(() -> StructureAttemptDebugRenderer.update(packet.isEnabled(), packet.dimension(), packet.attempts()));
    }



    /**
     * 处理招募数据响应包的接收
     * 
     * @param packet 接收到的招募数据响应包
     */
    public static void onRecruitmentDataResponse(RecruitmentDataResponsePacket packet) {
        // 在主线程中处理UI更新回调
        Minecraft mc = Minecraft.getInstance();
        // Unlike the team handlers, the cache write happens inside the task on the client thread.
        // A new packet for the same category replaces the old entry.
        mc.execute(() -> {
            // 存储招募数据
            latestRecruitmentData.put(packet.getCategoryId(), packet);
            
            // 更新当前打开的招募界面
            Screen currentScreen = mc.screen;
            // The recruitment screen is only told that data changed. It reads the per-category
            // entries from the cache.
            if (currentScreen instanceof RecruitmentCartScreen) {
                RecruitmentCartScreen recruitmentScreen = (RecruitmentCartScreen) currentScreen;
                recruitmentScreen.onRecruitmentDataUpdate();
            }
        });
    }

    /**
     * 处理编队单位数量同步包的接收
     * @param packet 编队单位数量同步包
     */
    public static void onSquadCountSync(SquadCountSyncPacket packet) {
        // 存储最新的编队数据
        latestSquadCounts = new java.util.HashMap<>(packet.getSquadCounts());

        // 在主线程中处理UI更新
        Minecraft mc = Minecraft.getInstance();
        // latestSquadCounts was replaced with a fresh copy before this task was queued, so the
        // wheel's refresh reads the new counts, and readers holding the old map keep an unchanged
        // snapshot.
        mc.execute(() -> {
            // 获取当前打开的屏幕
            Screen currentScreen = mc.screen;

            // 如果当前屏幕是CommandWheelUI，则刷新UI
            if (currentScreen instanceof CommandWheelUI) {
                CommandWheelUI commandWheelUI = (CommandWheelUI) currentScreen;
                commandWheelUI.refreshUI();
            }
        });
    }

    /**
     * 接收服务端下发的编队选择
     * @param packet 编队数据包
     */
    public static void onSquad(SquadPacket packet) {
        if (Minecraft.getInstance().level != null) {
            // Selections arriving while no level is loaded are dropped rather than stored for
            // later.
            SelectionHandler.getInstance().acceptServerSelection(packet.getEntityUUIDs());
        }
    }

    /**
     * 接收服务端下发的巡逻点列表
     * @param packet 巡逻点数据包
     */
    public static void onPatrolPoints(PatrolPointsPacket packet) {
        // Runs on the calling thread without Minecraft.execute, and does nothing when no level is
        // loaded.
        if (Minecraft.getInstance().level == null) {
            return;
        }
        // The UUID is resolved by scanning the loaded entities. Points for an entity the client
        // cannot see are discarded.
        Entity entity = getEntityByUUID(packet.getEntityUUID());
        if (entity != null) {
            // Points are stored as a CopyOnWriteArrayList copy keyed by the entity, replacing any
            // earlier list for it. Iteration elsewhere therefore does not conflict with later
            // replacements.
            SelectionHandler.getInstance().getPatrolPointsMap()
                    .put(entity, new CopyOnWriteArrayList<>(packet.getPatrolPoints()));
        }
    }

    /**
     * 打开手册界面
     */
    public static void onOpenManual() {
        Minecraft mc = Minecraft.getInstance();
        // Opening the screen is always deferred to the client thread, whichever thread called
        // this.
        mc.execute(() -> mc.setScreen(new ManualUI()));
    }

    public static void onOpenRecruitment() {
        // The no-argument form treats the recruitment system as enabled.
        onOpenRecruitment(true);
    }

    /**
     * 打开招募界面；招募系统关闭时显示不可用提示
     * @param recruitSystemEnabled 招募系统是否启用
     */
    public static void onOpenRecruitment(boolean recruitSystemEnabled) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            if (recruitSystemEnabled) {
                // With recruitment enabled, the destination screen opens with both constructor
                // arguments null.
                mc.setScreen(new RecruitmentDestinationScreen(null, null));
            } else {
                // Passes the current screen to the unavailable screen, except that a
                // RecruitmentCartScreen is replaced by null.
                mc.setScreen(new RecruitmentUnavailableScreen(
                        mc.screen instanceof RecruitmentCartScreen ? null : mc.screen));
            }
        });
    }

    public static void requestOpenRecruitment() {
        // Only asks the server. The screen opens when the server answers through
        // onOpenRecruitment.
        ServerPacketHandler.sendToServer(new OpenRecruitmentPacket());
    }

    /**
     * 收到服务端同步的 {@link RecruitmentFlagScreenPacket}：打开红战旗编辑 GUI。
     */
    public static void onOpenRecruitmentFlagScreen(RecruitmentFlagScreenPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        // Replaces whatever screen is open with a flag editor built from the packet.
        mc.execute(() -> mc.setScreen(new RecruitmentFlagScreen(packet)));
    }

    /**
     * 收到服务端发来的 {@link EntityControlScreenPacket}：先尝试就地刷新当前已经打开的
     * {@link EntityControlScreen}（按 entityId 匹配），否则仅在 packet 上的标志指示时新开 GUI。
     */
    public static void onEntityControlScreen(EntityControlScreenPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            Screen currentScreen = mc.screen;
            // An open control screen for the same entity id is refreshed in place. Example: the
            // screen shows entity 42 and a packet for 42 arrives, so updateFromPacket runs; a
            // packet for 7 with shouldOpenScreen false changes nothing.
            if (currentScreen instanceof EntityControlScreen existing
                    && existing.getEntityId() == packet.getEntityId()) {
                existing.updateFromPacket(packet);
            } else if (packet.shouldOpenScreen()) {
                // A new screen opens only when the packet asks for it, so background refreshes for
                // other entities never pop up a GUI.
                mc.setScreen(new EntityControlScreen(packet));
            }
        });
    }
    
    /**
     * 处理清除跟随目标包的接收
     * 
     * @param packet 接收到的清除跟随目标包
     */
    public static void onClearFollowTarget(ClearFollowTargetPacket packet) {
        Minecraft.getInstance().execute(() -> {
            Entity entity = getEntityByUUID(packet.getEntityUUID());
            if (entity != null) {
                // Only follow markers go; move or attack markers of a newer order stay.
                SelectionHandler.getInstance().getCombinedTargetMap().computeIfPresent(entity, (key, targets) -> {
                    targets.removeIf(info -> "followTarget".equals(info.getType()));
                    return targets.isEmpty() ? null : targets;
                });
            }
        });
    }
    
    /**
     * 处理清除选择包的接收
     * 
     * @param packet 接收到的清除选择包
     */
    public static void onClearSelection(ClearSelectionPacket packet) {
        Minecraft.getInstance().execute(() -> {
            // Entity lookup and removal run on the client thread, where the selection collections
            // are used by rendering.
            Entity entity = getEntityByUUID(packet.getEntityUUID());
            if (entity != null) {
                // 从选择处理器中移除目标实体
                SelectionHandler.getInstance().getSelectedEntities().remove(entity);
                
                // 同时清除相关的目标位置、目标实体等
                SelectionHandler.getInstance().getCombinedTargetMap().remove(entity);
                SelectionHandler.getInstance().getPatrolPointsMap().remove(entity);
            }
        });
    }

    /**
     * 打开物资运输工作站订单配置界面
     * @param packet 打开同步包
     */
    public static void onOpenTransportOrderSync(OpenTransportOrderSyncPacket packet) {
        Minecraft mc = Minecraft.getInstance();

        mc.execute(() -> {
            // The client item stack is stored before the ack is sent. The server's follow-up for
            // this requestId then finds the stack already in place.
            TransportOrderScreenHandler.setClientItemStack(packet.getItemStack());
            ServerPacketHandler.sendToServer(new OpenTransportOrderAckPacket(packet.getRequestId()));
        });
    }

    /**
     * 处理仓库数据同步包的接收
     * @param packet 仓库数据同步包
     */
    public static void onWarehouseDataSync(WarehouseDataSyncPacket packet) {
        Minecraft mc = Minecraft.getInstance();

        mc.execute(() -> {
            Screen currentScreen = mc.screen;
            // Only an open warehouse screen is updated, and only when its menu is non-null and
            // points at the packet's block position. Data for another warehouse is ignored.
            if (currentScreen instanceof WarehouseControlScreen) {
                WarehouseControlScreen warehouseScreen = (WarehouseControlScreen) currentScreen;
                // 确保这是同一个仓库的界面
                if (warehouseScreen.getMenu() != null && warehouseScreen.getMenu().getBlockPos().equals(packet.getBlockPos())) {
                    // Item list and capacities are updated before the sort state, both from the
                    // same packet.
                    warehouseScreen.updateItemData(packet.getDisplayItems(), packet.getTotalCapacity(), packet.getUsedCapacity());
                    warehouseScreen.updateSortState(packet.getSortType(), packet.isSortAscending());
                }
            }
        });
    }

    public static void onEntitySkinUploadRequest(EntitySkinUploadRequestPacket packet) {
        // Skin upload requests and download chunks go straight to the sync manager on the calling
        // thread.
        EntitySkinSyncClientManager.handleUploadRequest(packet);
    }

    public static void onEntitySkinDownloadChunk(EntitySkinDownloadChunkPacket packet) {
        EntitySkinSyncClientManager.handleDownloadChunk(packet);
    }

    /**
     * 处理模板数据响应包的接收
     * @param templateId 模板ID
     * @param size 模板大小
     * @param entrance 入口位置
     * @param blocks 方块数据
     * @param playerYaw 玩家朝向角度
     */
    public static void onTemplateDataResponse(String templateId, BlockPos size, BlockPos entrance, Map<BlockPos, BlockState> blocks, float playerYaw) {
        Minecraft.getInstance().execute(() -> {
            // Template data is handed to the preview renderer on the client thread, together with
            // the player's yaw for orienting the preview.
            BuildingPreviewRenderer.receiveTemplateData(templateId, size, entrance, blocks, playerYaw);
        });
    }

    /**
     * 处理建筑模板列表响应包的接收
     * @param metadataList 模板元数据列表
     */
    public static void onTemplateListResponse(List<TemplateMetadata> metadataList) {
        // An empty preferred id is passed, meaning no particular template is asked to be
        // re-selected.
        onTemplateListResponse(metadataList, "");
    }

    /**
     * 接收服务端模板目录，并在主线程把结果同步给建筑选择界面。
     *
     * @param metadataList 服务端模板元数据快照
     * @param preferredTemplateId 目录刷新后尝试恢复选中项的模板 ID
     */
    public static void onTemplateListResponse(List<TemplateMetadata> metadataList, String preferredTemplateId) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            // The structure group screen always receives the catalog, in singleplayer or on a
            // remote server.
            StructureGroupScreen.receiveCatalog(metadataList);
            // 连接远端服务器时，用服务端目录替换本地模板元数据
            TemplateManager manager = TemplateManager.getInstance();
            // hasSingleplayerServer is false only on a remote connection. Only then is the local
            // manager's metadata replaced by the server snapshot, and a null manager skips the
            // step.
            if (manager != null && !mc.hasSingleplayerServer()) {
                manager.replaceMetadataFromServer(metadataList);
            }
            Screen currentScreen = mc.screen;
            if (currentScreen instanceof BuildingPlaceScreen placeScreen) {
                // An open placement screen is told the list changed and given the preferred id for
                // restoring its selection.
                placeScreen.onTemplateListUpdated(preferredTemplateId);
            }
        });
    }

    public static void onLootTableToolState(LootTableToolStatePacket packet) {
        // Cached on the calling thread before the screen check, so the latest state is kept even
        // if no matching screen is open.
        latestLootTableToolState = packet;
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            Screen currentScreen = mc.screen;
            // A state for a different block position is cached but does not touch the open screen.
            if (currentScreen instanceof LootTableToolScreen screen
                    && screen.getTargetPos().equals(packet.getTargetPos())) {
                screen.onStateUpdated(packet);
            }
        });
    }

    public static void onLootTableToolDetails(LootTableToolDetailsPacket packet) {
        latestLootTableToolDetails = packet;
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            Screen currentScreen = mc.screen;
            // Both the block position and the loot table id must match the open detail screen.
            // Details for another table at the same position are only cached.
            if (currentScreen instanceof LootTableDetailScreen screen
                    && screen.getTargetPos().equals(packet.getTargetPos())
                    && screen.getLootTableId().equals(packet.getLootTableId())) {
                screen.onDetailsUpdated(packet);
            }
        });
    }

    public static void onLootTableToolRenderData(LootTableToolRenderDataPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        // Render targets replace the renderer's list on the client thread.
        mc.execute(() -> LootTableToolRenderer.updateRenderTargets(packet.getRenderTargets()));
    }

    /**
     * 处理已放置建筑同步包的接收
     * @param packet 建筑同步包
     */
    public static void onPlacedBuildingSync(PlacedBuildingSyncPacket packet) {
        // The try covers only reading the packet and queuing the tasks. An exception thrown later
        // inside a queued task is not caught here.
        try {
            // chunkOrFlag 为 -1 表示单个建筑的增删
            long chunkOrFlag = packet.getChunkOrFlag();
            // A chunkOrFlag of -1 marks a single-building add or remove. Any other value is
            // handled as a batch that only adds buildings.
            boolean isSingleUpdate = (chunkOrFlag == -1);

            if (isSingleUpdate) {
                // 单个建筑：删除或添加
                boolean isRemoval = packet.isRemoval();
                if (isRemoval) {
                    // The removal id is read now, so the queued task captures a plain UUID rather
                    // than the packet.
                    UUID buildingId = packet.getRemovalBuildingId();
                    Minecraft.getInstance().execute(() -> {
                        PlacedBuildingRenderer.getInstance().removeBuilding(buildingId);
                        // Every path ends with forceRefresh after its changes, so the renderer
                        // rebuilds once per packet rather than once per building.
                        PlacedBuildingRenderer.getInstance().forceRefresh();
                    });
                } else {
                    // Despite the name, every entry in the list is added, not only the first.
                    List<PlacedBuildingSyncPacket.BuildingData> singleBuilding = packet.getBuildings();
                    Minecraft.getInstance().execute(() -> {
                        for (PlacedBuildingSyncPacket.BuildingData building : singleBuilding) {
                            PlacedBuildingRenderer.getInstance().addBuilding(building);
                        }
                        PlacedBuildingRenderer.getInstance().forceRefresh();
                    });
                }
            } else {
                // 批量同步
                List<PlacedBuildingSyncPacket.BuildingData> buildings = packet.getBuildings();
                // Batch sync adds each building and removes none. Buildings missing from the batch
                // stay in the renderer until a single removal packet arrives.
                Minecraft.getInstance().execute(() -> {
                    for (PlacedBuildingSyncPacket.BuildingData building : buildings) {
                        PlacedBuildingRenderer.getInstance().addBuilding(building);
                    }
                    // 批量同步后强制刷新
                    PlacedBuildingRenderer.getInstance().forceRefresh();
                });
            }
        } catch (Exception e) {
            // Failures while reading the packet are printed to standard error with a stack trace
            // and then swallowed, so the network handler continues.
            System.err.println("Error handling PlacedBuildingSyncPacket: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 处理单个建筑状态同步包的接收
     * @param packet 建筑状态同步包
     */
    public static void onBuildingStatusSync(BuildingStatusSyncPacket packet) {
        // Completion is updated before status, both keyed by the same building id on the client
        // thread.
        Minecraft.getInstance().execute(() -> {
            // 更新建筑完成度
            PlacedBuildingRenderer.getInstance().updateBuildingCompletion(packet.getBuildingId(), packet.getCompletion());

            // 更新建筑状态
            PlacedBuildingRenderer.getInstance().updateBuildingStatus(packet.getBuildingId(), packet.getStatus());
        });
    }

    public static void onHywHiddenChunkSync(HywHiddenChunkSyncPacket packet) {
        // Hidden-chunk syncs and removals are applied on the client thread by the shared client
        // state instance.
        Minecraft.getInstance().execute(() -> HiddenChunkClientState.getInstance().applySync(packet));
    }

    /**
     * Marks the render sections of a completed generation region dirty, then acknowledges
     * the region to the server.
     */
    public static void onHywNaturalGenerationLightComplete(
            HywNaturalGenerationLightCompletePacket packet) {
        Minecraft.getInstance().execute(() -> {
            Minecraft minecraft = Minecraft.getInstance();
            ClientLevel level = minecraft.level;
            // A missing level or a different dimension returns before the ack. The server gets no
            // ready ack for a region the client is not showing.
            if (level == null || !level.dimension().equals(packet.dimension())) {
                return;
            }

            // The bounds are normalized, so reversed corners still cover the area. Example:
            // minChunkX 5 and maxChunkX 3 iterate x from 3 to 5.
            int minChunkX = Math.min(packet.minChunkX(), packet.maxChunkX());
            int maxChunkX = Math.max(packet.minChunkX(), packet.maxChunkX());
            int minChunkZ = Math.min(packet.minChunkZ(), packet.maxChunkZ());
            int maxChunkZ = Math.max(packet.minChunkZ(), packet.maxChunkZ());
            try {
                for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                    for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                        // Every section from getMinSection up to, but not including, getMaxSection
                        // is marked dirty. Example: a 3×2-chunk region in a level with 24 sections
                        // makes 144 setSectionDirty calls.
                        for (int sectionY = level.getMinSection();
                                sectionY < level.getMaxSection(); sectionY++) {
                            minecraft.levelRenderer.setSectionDirty(chunkX, sectionY, chunkZ);
                        }
                    }
                }
            } catch (RuntimeException error) {
                // A failure while marking sections is logged with the region id and otherwise
                // ignored, so the ack below is still sent.
                HywLogger.LOGGER.warn(
                        "Failed to invalidate natural-generation render sections for region {}",
                        packet.regionId(), error);
            }
            // The ack is sent after the loop, whether or not invalidation succeeded, telling the
            // server this region has been handled.
            ServerPacketHandler.sendToServer(
                    new HywNaturalGenerationLightReadyAckPacket(packet.regionId()));
        });
    }

    public static void onHywHiddenChunkRemove(HywHiddenChunkRemovePacket packet) {
        Minecraft.getInstance().execute(() -> HiddenChunkClientState.getInstance().applyRemove(packet));
    }

    /**
     * 处理工作站打开同步包的接收
     * @param packet 工作站同步包
     */
    public static void onOpenWorkstationSync(OpenWorkstationSyncPacket packet) {
        Minecraft.getInstance().execute(() -> {
            // Each workstation type stores the block position in its own screen handler, so the
            // menu built next can find its block.
            switch (packet.getType()) {
                case FARMING -> FarmingWorkstationScreenHandler.setClientBlockPos(packet.getPos());
                case MINING -> MiningWorkstationScreenHandler.setClientBlockPos(packet.getPos());
                case TRANSPORT -> TransportWorkstationScreenHandler.setClientBlockPos(packet.getPos());
                case FISHING -> FishingWorkstationScreenHandler.setClientBlockPos(packet.getPos());
                case LUMBER -> LumberWorkstationScreenHandler.setClientBlockPos(packet.getPos());
                case CRAFTING -> {
                    // Crafting sets both the recipe handler and the inventory handler, because
                    // either screen may open for this workstation.
                    CraftingWorkstationScreenHandler.setClientBlockPos(packet.getPos());
                    CraftingWorkstationInventoryScreenHandler.setClientBlockPos(packet.getPos());
                }
                case BREEDING -> BreedingWorkstationScreenHandler.setClientBlockPos(packet.getPos());
                case SPAWN_POINT -> SpawnPointScreenHandler.setClientBlockPos(packet.getPos());
                default -> {
                }
            }
            // The ack is sent for every type, including one that matched no case, so the server's
            // request always receives a reply.
            OpenWorkstationAckPacket ackPacket = new OpenWorkstationAckPacket(packet.getRequestId());
            ServerPacketHandler.sendToServer(ackPacket);
        });
    }

    /**
     * 处理创造模式设置同步包的接收
     */
    public static void onCreativeSettingsSync(boolean summonFriendly, boolean controlAllUnits,
                                              ScrollSummonConfig config) {
        Minecraft.getInstance().execute(() -> {
            // After applying the new creative settings, the scroll recall hint cache is
            // invalidated so hints are recomputed under the new config.
            ClientCreativeModeSettings.applySync(summonFriendly, controlAllUnits, config);
            EquipmentReplacementClientHelper.invalidateScrollRecallHintCache();
        });
    }

    public static void onScrollSummonConfigOpen(ScrollSummonConfigOpenPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            // The config is stored in the client settings before the screen opens, so the screen
            // and the client settings start from the same values.
            ClientCreativeModeSettings.setScrollSummonConfig(packet.getConfig());
            mc.setScreen(new ScrollSummonConfigScreen(packet.getConfig()));
        });
    }

    /**
     * 处理卷轴召回提示响应包的接收。
     */
    public static void onScrollRecallHintResponse(ScrollRecallHintResponsePacket packet) {
        // Forwarded directly on the calling thread to the equipment replacement helper.
        EquipmentReplacementClientHelper.onScrollRecallHintResponse(packet);
    }

    public static void onNoSupplyDamageHint(NoSupplyDamageHintPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.execute(() -> {
            if (minecraft.player == null) return;
            // Falls back to a literal "?" when no command wheel key is registered, so the message
            // always has its placeholder filled.
            var command_wheel_key = HotKeyManager.getCommandWheelKey() != null ? HotKeyManager.getCommandWheelKey().getTranslatedKeyMessage() : Component.literal("?");
            // Passing true shows the translated hint in the action bar rather than the chat log.
            minecraft.player.displayClientMessage(
                    Component.translatable(
                            "message.hundred_years_war.no_supply_damage_hint",
                            command_wheel_key),
                    true);
        });
    }

    /**
     * 把服务端同步的剧透解锁键写入客户端本地集合。
     */
    public static void onSpoilerUnlock(SpoilerUnlockPacket packet) {
        // Unlock keys are added on the client thread.
        Minecraft.getInstance().execute(() -> ClientSpoilerUnlocks.unlock(packet.getUnlockKey()));
    }

    /**
     * 发送选择数据包到服务器
     * 
     * @param selectedEntityIds 选中实体的UUID列表
     */
    public static void sendSelectionPacket(List<UUID> selectedEntityIds) {
        // Sends the UUIDs as given. An empty list is forwarded like any other.
        SelectionPacket packet = new SelectionPacket(selectedEntityIds);
        ServerPacketHandler.sendToServer(packet);
    }
    
    /**
     * 发送装备替换请求包到服务器
     * @param targetEntityUUID 目标实体的UUID
     */
    public static void sendEquipmentReplaceRequest(java.util.UUID targetEntityUUID) {
        // The replace request, config update and recall hint request below each wrap their
        // argument in a packet and send it, without any local checks.
        EquipmentReplaceRequestPacket packet = new EquipmentReplaceRequestPacket(targetEntityUUID);
        ServerPacketHandler.sendToServer(packet);
    }

    public static void sendScrollSummonConfigUpdate(ScrollSummonConfig config) {
        ServerPacketHandler.sendToServer(new ScrollSummonConfigUpdatePacket(config));
    }

    public static void sendScrollRecallHintRequest(java.util.UUID targetEntityUUID) {
        ScrollRecallHintRequestPacket packet = new ScrollRecallHintRequestPacket(targetEntityUUID);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送指令数据包到服务器
     * 
     * @param command 指令字符串
     * @param queueMode 是否为排队模式
     */
    public static void sendCommandPacket(String command, boolean queueMode) {
        // Cancels boarding selection first. Marker rendering is cleared only for a non-queued
        // command, while patrol points are always cleared.
        NavyBoardingControlClient.cancelTargetSelection();
        if (!queueMode) SelectionHandler.ClearAllRendering();
        SelectionHandler.clearPatrolPoints();

        CommandPacket packet = new CommandPacket(command, queueMode);
        ServerPacketHandler.sendToServer(packet);
        // flushMarkerChanges runs after the send, so the marker edits made above are published
        // only once the command has gone out.
        SelectionHandler.getInstance().flushMarkerChanges();
    }

    public static boolean usesSurfaceCommandAdmission(HitResult target) {
        // Public name for the same test. A caller can tell that a command for this target will
        // take the deferred-marker path.
        return deferSurfaceMarkerPrediction(target);
    }

    private static boolean deferSurfaceMarkerPrediction(HitResult target) {
        // Deferral is triggered either by a targeted surface actor or by any selected surface
        // actor. Example: clicking land with one galley among ten selected soldiers still defers
        // the markers.
        if (target instanceof EntityHitResult hit && isSurfaceMarkerActor(hit.getEntity()))
            return true;
        return SelectionHandler.getInstance().getSelectedEntities().stream()
                .anyMatch(ClientPacketHandler::isSurfaceMarkerActor);
    }

    private static boolean isSurfaceMarkerActor(Entity entity) {
        // Galleys always count. Any other entity counts only when CombatSurfaceTarget.capture
        // returns a non-null surface that reports naval.
        if (entity instanceof AbstractGalleyEntity) return true;
        CombatSurfaceTarget surface = CombatSurfaceTarget.capture(entity);
        return surface != null && surface.isNaval();
    }
    
    /**
     * 发送移动指令数据包到服务器
     * 
     * @param result 命中结果
     * @param queueMode 是否为排队模式
     */
    public static void sendMoveCommandPacket(HitResult result, boolean queueMode) {
        // Deferral is decided from the raw result, before the boarding controller or sanitizer can
        // alter it.
        boolean deferMarkers = deferSurfaceMarkerPrediction(result);
        NavyBoardingControlClient.cancelTargetSelection();
        // If the boarding controller accepts the move it handles the command completely, and
        // nothing below runs.
        if (NavyBoardingControlClient.tryMove(result, queueMode, false)) return;
        result = CommandPickSanitizer.sanitizeCommandHitResult(result, 200.0);
        // A sanitizer result of null ends the command before any markers are cleared.
        if (result == null) return;

        // 清除之前的目标
        if (!deferMarkers && !queueMode) {
            // With deferral, existing markers are kept, because the server's ack will supply the
            // new ones.
            SelectionHandler.ClearAllRendering();
        }
        
        // 清除之前的巡逻点
        if (!deferMarkers) {
            SelectionHandler.clearPatrolPoints();
        }

        // 创建移动指令数据包
        List<Entity> selectedEntities = SelectionHandler.getInstance().getSelectedEntities();
        // Counts are taken from the current selection, so shouldUseFormationTarget can tell group
        // members from lone units.
        java.util.Map<java.util.UUID, Integer> formationCounts = countFormationGroups(selectedEntities);

        // Only a block hit produces a packet. An entity hit that survived sanitizing has already
        // had its patrol points and, if not queued, its markers cleared, but nothing is sent.
        if (result instanceof BlockHitResult blockResult) {
            BlockPos targetPos = BlockTargetingHelper.resolveCommandTargetPos(Minecraft.getInstance().level, blockResult);
            for (Entity selectedEntity : selectedEntities) {
                // Members of a shared or dragged formation get a formation target position, while
                // everyone else gets a plain target position. No marker is predicted while
                // deferring.
                if (selectedEntity instanceof BaseCombatEntity combatEntity
                        && shouldUseFormationTarget(combatEntity, formationCounts)) {
                    if (!deferMarkers) {
                        SelectionHandler.getInstance().updateFormTargetPos(selectedEntity, targetPos);
                    }
                } else if (!deferMarkers) {
                    SelectionHandler.getInstance().updateTargetPos(selectedEntity, targetPos);
                }
            }

            // The move is sent as non-formation with the "loose" formation type. The resolved
            // targetPos above is used only for local markers.
            MoveCommandPacket packet = new MoveCommandPacket(blockResult, queueMode, false, "loose");
            ServerPacketHandler.sendToServer(packet);
            // When deferring, the selection waits for the server's marker ack instead of drawing
            // predicted markers.
            if (deferMarkers)
                SelectionHandler.getInstance().awaitCommandMarkers(
                        SelectionHandler.getInstance().getSelectedEntities());
            SelectionHandler.getInstance().flushMarkerChanges();
        }
    }

    /**
     * 发送初始阵型移动指令
     * 该方法强制开启阵型移动模式
     *
     * @param blockHitResult 方块命中结果
     */
    public static void sendInitialFormationMovePacket(BlockHitResult blockHitResult) {
        // Deferral is computed before the null check. A null hit still defers when a selected unit
        // is a surface actor.
        boolean deferMarkers = deferSurfaceMarkerPrediction(blockHitResult);
        if (NavyBoardingControlClient.tryMove(blockHitResult, false, false)) return;
        if (blockHitResult == null) return;
        HitResult sanitized = CommandPickSanitizer.sanitizeCommandHitResult(blockHitResult, 200.0);
        // Only a sanitized block hit continues. Anything else ends the command with nothing sent
        // or cleared.
        if (!(sanitized instanceof BlockHitResult sanitizedBlockHit)) return;
        blockHitResult = sanitizedBlockHit;

        // 清除之前的所有目标
        if (!deferMarkers) {
            // Always non-queued, so existing markers are cleared unless deferral applies.
            SelectionHandler.ClearAllRendering();
        }
        
        // 获取实际的命中位置
        BlockPos targetPos = BlockTargetingHelper.resolveCommandTargetPos(Minecraft.getInstance().level, blockHitResult);
        
        // 为所有选中的实体设置阵型目标位置
        for (Entity entity : SelectionHandler.getInstance().getSelectedEntities()) {
            // Every selected entity gets the same formation target position, whether or not it
            // belongs to a formation group.
            if (!deferMarkers) {
                SelectionHandler.getInstance().updateFormTargetPos(entity, targetPos);
            }
        }

        // 创建移动指令数据包，但将阵型移动设置为true，非排队模式
        MoveCommandPacket packet = new MoveCommandPacket(blockHitResult, false, true, "loose"); // 标记为阵型移动，非排队
        // The packet is flagged as a formation move and never queued.
        ServerPacketHandler.sendToServer(packet);
        if (deferMarkers)
            SelectionHandler.getInstance().awaitCommandMarkers(
                    SelectionHandler.getInstance().getSelectedEntities());
        SelectionHandler.getInstance().flushMarkerChanges();
    }
    
    public static void sendMoveCommandPacket(HitResult result, boolean queueMode, boolean formationMode) {
        NavyBoardingControlClient.cancelTargetSelection();
        sendMoveCommandPacket(result, queueMode);
    }
    
    /**
     * 发送攻击目标更新数据包到服务器
     * 
     * @param result 命中结果
     * @param queueMode 是否为排队模式
     */
    public static void sendTargetUpdatePacket(HitResult result, boolean queueMode) {
        // This sender has no boarding hook, no sanitizing and no deferral. It always clears patrol
        // points and only sends for an entity hit.
        NavyBoardingControlClient.cancelTargetSelection();
        // 清除之前的目标
        if (!queueMode) {
            SelectionHandler.ClearAllRendering();
        }
        
        // 清除之前的巡逻点
        SelectionHandler.clearPatrolPoints();

        // 创建目标更新数据包
        if (result instanceof EntityHitResult ehr) {
            Entity target = ehr.getEntity();
            // The target's UUID is what the server receives. The local markers use the entity
            // object itself.
            UUID targetUUID = target.getUUID();

            // 为选中的实体设置目标
            List<Entity> selected = SelectionHandler.getInstance().getSelectedEntities();
            for(Entity e : selected) {
                // Each selected unit gets the clicked entity as its predicted attack target.
                SelectionHandler.getInstance().updateTarget(e, target);
            }

            TargetUpdatePacket packet = new TargetUpdatePacket(targetUUID, queueMode);
            ServerPacketHandler.sendToServer(packet);
            SelectionHandler.getInstance().flushMarkerChanges();
        }
    }

    /**
     * 发送兵临城下指令数据包到服务器
     * 
     * @param result 命中结果
     * @param queueMode 是否为排队模式
     */
    public static void sendMoveAttackCommandPacket(HitResult result, boolean queueMode) {
        // Same flow as the move sender, except the boarding controller is called with the attack
        // flag set and attack markers are predicted.
        boolean deferMarkers = deferSurfaceMarkerPrediction(result);
        NavyBoardingControlClient.cancelTargetSelection();
        if (NavyBoardingControlClient.tryMove(result, queueMode, true)) return;
        result = CommandPickSanitizer.sanitizeCommandHitResult(result, 200.0);
        if (result == null) return;

        // 清除之前的目标
        if (!deferMarkers && !queueMode) {
            SelectionHandler.ClearAllRendering();
        }
        
        // 清除之前的巡逻点
        if (!deferMarkers) {
            SelectionHandler.clearPatrolPoints();
        }

        // 创建兵临城下指令数据包
        List<Entity> selectedEntities = SelectionHandler.getInstance().getSelectedEntities();
        java.util.Map<java.util.UUID, Integer> formationCounts = countFormationGroups(selectedEntities);

        if (result instanceof BlockHitResult blockResult) {
            BlockPos targetPos = BlockTargetingHelper.resolveCommandTargetPos(Minecraft.getInstance().level, blockResult);
            for (Entity selectedEntity : selectedEntities) {
                // Shared or dragged formation members get a formation attack position; others get
                // a plain attack position.
                if (selectedEntity instanceof BaseCombatEntity combatEntity
                        && shouldUseFormationTarget(combatEntity, formationCounts)) {
                    if (!deferMarkers) {
                        SelectionHandler.getInstance().updateFormAttackTargetPos(selectedEntity, targetPos);
                    }
                } else if (!deferMarkers) {
                    SelectionHandler.getInstance().updateAttackTargetPos(selectedEntity, targetPos);
                }
            }

            // Sent as a non-formation attack move with the "loose" formation type.
            MoveAttackCommandPacket packet = new MoveAttackCommandPacket(blockResult, queueMode, false, "loose");
            ServerPacketHandler.sendToServer(packet);
            if (deferMarkers)
                SelectionHandler.getInstance().awaitCommandMarkers(
                        SelectionHandler.getInstance().getSelectedEntities());
            SelectionHandler.getInstance().flushMarkerChanges();
        }
    }
    
    public static void sendMoveAttackCommandPacket(HitResult result, boolean queueMode, boolean formationMode) {
        NavyBoardingControlClient.cancelTargetSelection();
        sendMoveAttackCommandPacket(result, queueMode);
    }
    
    /**
     * 发送巡逻点指令数据包到服务器
     * 
     * @param hitResult 方块命中结果
     * @param queueMode 是否为排队模式
     */
    public static void sendPatrolPointPacket(BlockHitResult hitResult, boolean queueMode) {
        // Deferral is decided before the boarding controller gets a chance to claim the patrol.
        boolean deferMarkers = deferSurfaceMarkerPrediction(hitResult);
        NavyBoardingControlClient.cancelTargetSelection();
        // The boarding controller can take over patrol commands. When it does, nothing else
        // happens.
        if (NavyBoardingControlClient.tryPatrol(hitResult, queueMode)) return;
        HitResult sanitized = CommandPickSanitizer.sanitizeCommandHitResult(hitResult, 200.0);
        if (!(sanitized instanceof BlockHitResult sanitizedBlockHit)) return;
        hitResult = sanitizedBlockHit;

        // 清除之前的目标
        if (!deferMarkers) {
            // A non-queued patrol clears rendering. A queued one keeps existing patrol points and
            // clears only the selected units' other targets, so new points extend the route.
            if (!queueMode) {
                SelectionHandler.clearAllRenderingIfNotQueued();
            } else {
                SelectionHandler.getInstance().clearSelectedNonPatrolTargets();
            }
        }

        // 为选中的实体设置巡逻点
        List<Entity> selected = SelectionHandler.getInstance().getSelectedEntities();
        // The patrol point is resolved once and shared by all selected units.
        BlockPos targetPos = BlockTargetingHelper.resolveCommandTargetPos(Minecraft.getInstance().level, hitResult);
        for(Entity e : selected) {
            if (!deferMarkers) {
                SelectionHandler.getInstance().updatePatrolPoint(e, targetPos);
            }
        }

        // 创建巡逻点指令数据包
        PatrolPointPacket packet = new PatrolPointPacket(hitResult, queueMode);
        // The packet carries the sanitized hit, not the resolved position.
        ServerPacketHandler.sendToServer(packet);
        if (deferMarkers)
            SelectionHandler.getInstance().awaitCommandMarkers(
                    SelectionHandler.getInstance().getSelectedEntities());
        SelectionHandler.getInstance().flushMarkerChanges();
    }

    
    /**
     * 发送跟随目标指令数据包到服务器
     * 
     * @param hitResult 实体命中结果
     * @param queueMode 是否为排队模式
     */
    public static void sendFollowTargetPacket(EntityHitResult hitResult, boolean queueMode) {
        // Follow has no boarding hook or sanitizing step. The entity in hitResult is used directly
        // for both markers and the packet.
        boolean deferMarkers = deferSurfaceMarkerPrediction(hitResult);
        NavyBoardingControlClient.cancelTargetSelection();
        // 清除之前的目标
        if (!deferMarkers && !queueMode) {
            SelectionHandler.ClearAllRendering();
        }
        
        // 清除之前的巡逻点
        if (!deferMarkers) {
            SelectionHandler.clearPatrolPoints();
        }

        // 为选中的实体设置跟随目标
        List<Entity> selected = SelectionHandler.getInstance().getSelectedEntities();
        for(Entity e : selected) {
            if (!deferMarkers) {
                SelectionHandler.getInstance().updateFollowTarget(e, hitResult.getEntity());
            }
        }

        // 创建跟随目标指令数据包
        FollowTargetPacket packet = new FollowTargetPacket(hitResult.getEntity().getUUID(), queueMode);
        // The packet carries only the followed entity's UUID and the queue flag.
        ServerPacketHandler.sendToServer(packet);
        if (deferMarkers)
            SelectionHandler.getInstance().awaitCommandMarkers(
                    SelectionHandler.getInstance().getSelectedEntities());
        SelectionHandler.getInstance().flushMarkerChanges();
    }
    
    /**
     * 发送实体名字更新包到服务器
     * 
     * @param entityId 实体ID
     * @param customName 新的自定义名字
     */
    public static void sendEntityNameUpdatePacket(int entityId, String customName) {
        // The name string goes out as given. Nothing is trimmed or length-checked here.
        ServerPacketHandler.sendToServer(new EntityNameUpdatePacket(entityId, customName));
    }
    
    /**
     * 发送实体跟随切换包到服务器
     * 
     * @param entityId 实体ID
     */
    public static void sendEntityFollowTogglePacket(int entityId) {
        ServerPacketHandler.sendToServer(new EntityFollowTogglePacket(entityId));
    }

    public static void sendEntityHorseTogglePacket(int entityId, boolean horseEnabled) {
        ServerPacketHandler.sendToServer(new EntityHorseTogglePacket(entityId, horseEnabled));
    }

    public static void sendEntityDismountPacket(int entityId) {
        ServerPacketHandler.sendToServer(new EntityDismountPacket(entityId));
    }

    public static void sendEntityAttackStrategyUpdatePacket(int entityId, AttackStrategy strategy) {
        // The strategy is sent as its id, not the enum, and a null strategy would fail here before
        // any packet is built.
        ServerPacketHandler.sendToServer(new EntityAttackStrategyUpdatePacket(entityId, strategy.getId()));
    }

    public static void sendEntitySkinUpdatePacket(int entityId, String skinId, boolean slimModel, boolean hideArmor, boolean preserveCurrentSkin) {
        // Sends the skin choice for one entity together with the model, armor and preserve flags.
        ServerPacketHandler.sendToServer(new EntitySkinUpdatePacket(entityId, skinId, slimModel, hideArmor, preserveCurrentSkin));
    }

    public static void sendEntitySkinBatchUpdatePacket(String skinId, boolean slimModel, boolean hideArmor) {
        ServerPacketHandler.sendToServer(new EntitySkinBatchUpdatePacket(skinId, slimModel, hideArmor));
    }

    public static void sendEntitySkinPackAssignmentPacket(List<EntitySkinPackAssignmentPacket.Assignment> assignments) {
        // The assignment list is forwarded as a single packet.
        ServerPacketHandler.sendToServer(new EntitySkinPackAssignmentPacket(assignments));
    }

    public static void sendEntitySkinSyncRequestPacket(int entityId, String skinId) {
        ServerPacketHandler.sendToServer(new EntitySkinSyncRequestPacket(entityId, skinId));
    }

    public static void sendEntitySkinUploadChunkPacket(EntitySkinUploadChunkPacket packet) {
        ServerPacketHandler.sendToServer(packet);
    }
    
    /**
     * 发送实体骑乘请求包到服务器
     * 
     * @param entityId 实体ID
     */
    public static void sendEntityMountRequestPacket(int entityId) {
        // Plain mount request for an entity. The operate request near the top uses the
        // two-argument constructor instead.
        ServerPacketHandler.sendToServer(new EntityMountRequestPacket(entityId));
    }
    
    /**
     * 发送请求巡逻点的数据包到服务器
     * 
     * @param selectedEntity 选中的实体
     */
    public static void sendPatrolPointsRequestPacket(Entity selectedEntity) {
        // The selected entity must be non-null, because its UUID is read here.
        PatrolPointsRequestPacket packet = new PatrolPointsRequestPacket(selectedEntity.getUUID());
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送创建/覆盖编队数据包到服务器
     * @param numberPressed 按下的数字键值
     */
    public static void sendSquadCreatePacket(int numberPressed) {
        // The number key goes out unchanged, and the server decides what create or overwrite means
        // for it.
        SquadCreatePacket packet = new SquadCreatePacket(numberPressed);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送选择编队数据包到服务器
     * @param numberPressed 按下的数字键值
     */
    public static void sendSelectSquadPacket(int numberPressed) {
        SquadSelectPacket packet = new SquadSelectPacket(numberPressed);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送请求编队单位数量的数据包到服务器
     */
    public static void sendSquadCountRequestPacket() {
        // The reply arrives through onSquadCountSync, which refreshes an open command wheel.
        ServerPacketHandler.sendToServer(new SquadCountRequestPacket());
    }

    /**
     * 发送指挥棒添加/移除实体包到服务器
     * @param staffUUID 指挥棒UUID
     * @param entityUUID 实体UUID
     * @param isAdding 是否添加
     */
    public static void sendCommandStaffAddEntityPacket(UUID staffUUID, UUID entityUUID, boolean isAdding) {
        CommandStaffAddEntityPacket packet = new CommandStaffAddEntityPacket(staffUUID, entityUUID, isAdding);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送指挥棒移动命令包到服务器
     * @param staffUUID 指挥棒UUID
     * @param targetPos 目标位置
     * @param priority 指令优先级
     */
    public static void sendCommandStaffMovePacket(UUID staffUUID, BlockPos targetPos, int priority) {
        NavyBoardingControlClient.cancelTargetSelection();
        // The short form always sends a non-direct placement, which means the "loose" formation
        // type.
        sendCommandStaffMovePacket(staffUUID, targetPos, priority, false);
    }

    /**
     * 发送带阵型布置意图的指挥棒移动命令包到服务器。
     * @param staffUUID 指挥棒UUID
     * @param targetPos 阵型锚点位置
     * @param priority 指令优先级
     * @param directFormationPlacement 是否直接按阵型布置
     */
    public static void sendCommandStaffMovePacket(UUID staffUUID, BlockPos targetPos,
            int priority, boolean directFormationPlacement) {
        NavyBoardingControlClient.cancelTargetSelection();
        // The boarding controller may claim staff moves. It is given the staff UUID and whether
        // priority equals 3.
        if (NavyBoardingControlClient.tryStaff(null, staffUUID, priority == 3)) return;
        SelectionHandler selection = SelectionHandler.getInstance();
        // Staff commands always wait for server markers for every team entity of the staff, unlike
        // selection commands, which defer only for surface actors.
        selection.awaitCommandMarkers(
                CommandStaffHandler.getInstance().getTeamEntities());
        // A direct placement takes the wheel's preferred formation type; otherwise "loose" is
        // sent.
        String formationType = directFormationPlacement
                ? CommandWheelHandler.getInstance().getPreferredFormationType()
                : "loose";
        CommandStaffMovePacket packet = new CommandStaffMovePacket(
                staffUUID, targetPos, priority, directFormationPlacement, formationType);
        ServerPacketHandler.sendToServer(packet);
        SelectionHandler.getInstance().flushMarkerChanges();
    }

    /** 统计客户端已可见选中单位中共享同一编队组 id 的成员数。 */
    private static java.util.Map<UUID, Integer> countFormationGroups(List<Entity> selectedEntities) {
        // Counts visible selected combat units per formation group id and skips units without a
        // group. Example: A and B in G1, C in G2, D ungrouped gives {G1: 2, G2: 1}.
        java.util.Map<UUID, Integer> counts = new java.util.HashMap<>();
        for (Entity entity : selectedEntities) {
            if (!(entity instanceof BaseCombatEntity combatEntity)) continue;
            UUID formationGroupId = combatEntity.getFormationGroupId();
            if (formationGroupId == null) continue;
            counts.merge(formationGroupId, 1, Integer::sum);
        }
        return counts;
    }

    private static boolean shouldUseFormationTarget(BaseCombatEntity entity,
                                                    java.util.Map<UUID, Integer> formationCounts) {
        UUID formationGroupId = entity.getFormationGroupId();
        // An ungrouped unit never uses a formation target.
        if (formationGroupId == null) return false;
        // A group with more than one selected member qualifies, and so does a lone member whose
        // formation type is "dragged". Example: C alone in G2 qualifies only if its type is
        // "dragged".
        return formationCounts.getOrDefault(formationGroupId, 0) > 1
                || "dragged".equals(entity.getFormationType());
    }
    
    /**
     * 发送指挥棒跟随命令包到服务器
     * @param staffUUID 指挥棒UUID
     */
    public static void sendCommandStaffFollowPacket(UUID staffUUID) {
        NavyBoardingControlClient.cancelTargetSelection();
        SelectionHandler selection = SelectionHandler.getInstance();
        // The follow command waits for server markers for all of the staff's team entities before
        // sending.
        selection.awaitCommandMarkers(
                CommandStaffHandler.getInstance().getTeamEntities());
        CommandStaffFollowPacket packet = new CommandStaffFollowPacket(staffUUID);
        ServerPacketHandler.sendToServer(packet);
        SelectionHandler.getInstance().flushMarkerChanges();
    }
    
    /**
     * 发送指挥棒攻击命令包到服务器
     * @param staffUUID 指挥棒UUID
     * @param targetEntityUUID 目标实体UUID
     */
    public static void sendCommandStaffAttackPacket(UUID staffUUID, UUID targetEntityUUID) {
        NavyBoardingControlClient.cancelTargetSelection();
        SelectionHandler selection = SelectionHandler.getInstance();
        for (BaseCombatEntity entity :
                CommandStaffHandler.getInstance().getTeamEntities()) {
            // Every team member loses its move, attack-move, attack and follow markers before the
            // new target is set.
            selection.clearAllTargetPos(entity);
            selection.clearAllAttackTargetPos(entity);
            selection.clearAllTargets(entity);
            selection.clearAllFollowTargets(entity);
            Entity target = getEntityByUUID(targetEntityUUID);
            // If the target is not loaded on the client, markers are cleared but none are set, and
            // the packet is still sent.
            if (target != null) selection.updateTarget(entity, target);
        }
        CommandStaffAttackPacket packet = new CommandStaffAttackPacket(staffUUID, targetEntityUUID);
        ServerPacketHandler.sendToServer(packet);
        SelectionHandler.getInstance().flushMarkerChanges();
    }
    
    /**
     * 从服务器请求关系数据
     */
    public static void requestRelationData() {
        // The reply arrives through onRelationResponse.
        ServerPacketHandler.sendToServer(new RelationRequestPacket());
    }
    
    /**
     * 从服务器请求团队数据
     */
    public static void requestTeamData() {
        // The reply arrives through onTeamInfoResponse and is cached in latestTeamData.
        ServerPacketHandler.sendToServer(new TeamInfoRequestPacket());
    }
    
    /**
     * 发送关系更新包到服务器
     * 
     * @param updatePacket 关系更新数据包
     */
    public static void sendRelationUpdate(RelationUpdatePacket updatePacket) {
        ServerPacketHandler.sendToServer(updatePacket);
    }
    
    /**
     * 从服务器请求团队列表
     */
    public static void requestTeamList() {
        ServerPacketHandler.sendToServer(new TeamListRequestPacket());
    }
    
    /**
     * 从服务器请求申请列表
     */
    public static void requestTeamApplications() {
        ServerPacketHandler.sendToServer(new TeamApplicationsRequestPacket());
    }
    
    /**
     * 从服务器请求团队成员列表
     */
    public static void requestTeamMembers(UUID teamUUID) {
        // The reply comes back through onTeamMembersResponse, which refreshes an open team info or
        // members screen.
        ServerPacketHandler.sendToServer(new TeamMembersRequestPacket(teamUUID));
    }
    
    /**
     * 从服务器请求团队关系数据
     */
    public static void requestTeamRelationData(UUID teamUUID) {
        ServerPacketHandler.sendToServer(new TeamRelationRequestPacket(teamUUID));
    }
    
    /**
     * 发送团队关系更新包到服务器
     * 
     * @param updatePacket 团队关系更新数据包
     */
    public static void sendTeamRelationUpdate(TeamRelationUpdatePacket updatePacket) {
        ServerPacketHandler.sendToServer(updatePacket);
    }
    
    /**
     * 发送创建团队请求
     * 
     * @param name 团队名称
     */
    public static void requestCreateTeam(String name) {
        // The result comes back through onTeamCreateResponse and is delivered only to an open
        // TeamCreateUI.
        ServerPacketHandler.sendToServer(new TeamCreateRequestPacket(name));
    }
    
    /**
     * 申请加入团队
     * 
     * @param teamUUID 团队UUID
     */
    public static void requestJoinTeam(UUID teamUUID) {
        ServerPacketHandler.sendToServer(new TeamJoinRequestPacket(teamUUID));
    }

    public static void requestLeaveTeam(UUID teamUUID) {
        ServerPacketHandler.sendToServer(new TeamLeaveRequestPacket(teamUUID));
    }
    
    /**
     * 处理团队管理请求
     * 
     * @param teamUUID 团队UUID
     * @param action 操作类型
     * @param targetPlayerUUID 目标玩家UUID
     */
    public static void requestTeamManage(UUID teamUUID, String action, UUID targetPlayerUUID) {
        // The action string and target player go out unchanged. Role changes below reuse this
        // sender with fixed action names.
        ServerPacketHandler.sendToServer(new TeamManageRequestPacket(teamUUID, action, targetPlayerUUID));
    }

    public static void sendTeamMemberRolesUpdate(UUID teamUUID, java.util.Map<UUID, TeamMembersResponsePacket.Member.Role> roleChanges) {
        roleChanges.forEach((memberId, role) -> {
        // Each role maps to one action string: OWNER to "set_owner", ADMIN to "promote", MEMBER to
        // "demote". A map with three changes sends three packets.
        String action = switch (role) {
            case OWNER -> "set_owner";
            case ADMIN -> "promote";
            case MEMBER -> "demote";
        };
        requestTeamManage(teamUUID, action, memberId);
        });
    }
    
    /**
     * 发送攻城模式切换包到服务器
     * @param newState 新的攻城模式状态
     */
    public static void sendSiegeModeTogglePacket(boolean newState) {
        // Only patrol points are cleared before the toggle. Other markers stay.
        SelectionHandler.clearPatrolPoints();
        ServerPacketHandler.sendToServer(new SiegeModeTogglePacket(newState));
        SelectionHandler.getInstance().flushMarkerChanges();
    }
    
    public static void sendHorseModeTogglePacket(boolean newState) {
        // The horse, dismount, shield, archer and combat-form senders below send their argument
        // unchanged, without touching markers.
        ServerPacketHandler.sendToServer(new HorseModeTogglePacket(newState));
    }
    
    public static void sendDismountSelectedPacket() {
        ServerPacketHandler.sendToServer(new DismountSelectedPacket());
    }
    
    public static void sendShieldModeUpdatePacket(ShieldUseMode mode) {
        ServerPacketHandler.sendToServer(new ShieldModeUpdatePacket(mode));
    }

    public static void sendArcherAttackModeUpdatePacket(RangedAttackMode mode) {
        ServerPacketHandler.sendToServer(new ArcherAttackModeUpdatePacket(mode));
    }

    public static void sendCombatFormUpdatePacket(CombatFormMode mode) {
        ServerPacketHandler.sendToServer(new CombatFormUpdatePacket(mode));
    }
    
    /**
     * 发送炮击位置包到服务器
     * @param pos 目标位置，如果为null则取消炮击
     */
    public static void sendBombardPositionPacket(Vec3 pos) {
        // Boarding selection is cancelled first. For a non-null position the boarding controller
        // may take over the bombard, using the current queue mode.
        NavyBoardingControlClient.cancelTargetSelection();
        if (pos != null && NavyBoardingControlClient.tryPositionTarget(
                pos, false, HotKeyManager.getQueueMode())) return;
        boolean queue = HotKeyManager.getQueueMode();
        // A non-null position must pass the sanitizer check, or the command is dropped. A null
        // position skips the check, because it means cancel.
        if (pos != null && !CommandPickSanitizer.isCommandPositionValid(
                pos, 200.0)) return;
        if (!queue) SelectionHandler.clearAllRenderingIfNotQueued();
        SelectionHandler.clearPatrolPoints();
        if (pos != null) {
            List<Entity> sel = SelectionHandler.getInstance().getSelectedEntities();
            for (Entity e : sel) {
                if (e instanceof PositionAttackable) {
                    // The position is floored to a block. Example: (10.7, 64.2, -3.5) becomes (10,
                    // 64, -4). Only PositionAttackable units get the bombard marker.
                    BlockPos bp = BlockPos.containing(pos);
                    SelectionHandler.getInstance().updateBombardTarget(e, bp);
                }
            }
        } else {
            // A null position clears the selected units' bombard markers instead of setting new
            // ones.
            SelectionHandler.getInstance().clearSelectedBombardTargets();
        }
        // The second argument is true exactly when pos is null, marking the packet as a cancel.
        ServerPacketHandler.sendToServer(new BombardPositionPacket(pos, pos == null ? true : false, queue));
        SelectionHandler.getInstance().flushMarkerChanges();
    }

    /**
     * 发送阵型目标位置朝向关系包到服务器。
     * @param targetPosition 目标阵型位置
     * @param queueMode 是否为排队模式
     */
    public static void sendFormationFacingUpdatePacket(Vec3 targetPosition, boolean queueMode) {
        // A null target position sends nothing and leaves the markers untouched.
        if (targetPosition == null) return;
        if (!queueMode) SelectionHandler.clearAllRenderingIfNotQueued();
        SelectionHandler.clearPatrolPoints();
        ServerPacketHandler.sendToServer(new FormationFacingUpdatePacket(targetPosition, queueMode));
        SelectionHandler.getInstance().flushMarkerChanges();
    }

    /**
     * 发送阵型直接朝向同步包到服务器。
     * @param facingYaw 阵型朝向角度
     * @param queueMode 是否为排队模式
     */
    public static void sendFormationFacingUpdatePacket(float facingYaw, boolean queueMode) {
        // The yaw overload has no null case. It clears markers when not queued, always clears
        // patrol points, then sends.
        if (!queueMode) SelectionHandler.clearAllRenderingIfNotQueued();
        SelectionHandler.clearPatrolPoints();
        ServerPacketHandler.sendToServer(new FormationFacingUpdatePacket(facingYaw, queueMode));
        SelectionHandler.getInstance().flushMarkerChanges();
    }

    public static void sendUnloadPassengersPacket(Vec3 position) {
        NavyBoardingControlClient.cancelTargetSelection();
        // Unloading follows the bombard pattern, but the boarding controller is called with the
        // unload flag set.
        if (position != null && NavyBoardingControlClient.tryPositionTarget(
                position, true, HotKeyManager.getQueueMode())) return;
        boolean queueMode = HotKeyManager.getQueueMode();
        if (position != null && !CommandPickSanitizer.isCommandPositionValid(
                position, 200.0)) return;
        if (!queueMode) SelectionHandler.clearAllRenderingIfNotQueued();
        SelectionHandler.clearPatrolPoints();
        if (position != null) {
            List<Entity> selectedEntities = SelectionHandler.getInstance().getSelectedEntities();
            for (Entity entity : selectedEntities) {
                if (entity instanceof UnloadPassengerable) {
                    // Only UnloadPassengerable units get the floored unload position as their
                    // marker.
                    BlockPos unloadTarget = BlockPos.containing(position);
                    SelectionHandler.getInstance().updateUnloadTarget(entity, unloadTarget);
                }
            }
        } else {
            // A null position clears the selected units' unload markers.
            SelectionHandler.getInstance().clearSelectedUnloadTargets();
        }
        // As with bombard, a null position sends the cancel flag set to true.
        ServerPacketHandler.sendToServer(new UnloadPassengersPacket(
                position, position == null ? true : false, queueMode));
        SelectionHandler.getInstance().flushMarkerChanges();
    }
    
    /**
     * 发送招募数据请求包到服务器
     * @param categoryId 兵种分类ID，null表示获取所有分类
     */
    public static void requestRecruitmentData(String categoryId) {
        // 请求所有分类时先清空旧数据
        if (categoryId == null) {
            // Asking for all categories empties the cache first. Categories the server no longer
            // sends do not linger.
            latestRecruitmentData.clear();
        }
        // A null id uses the no-argument constructor, which requests every category.
        RecruitmentDataRequestPacket packet = categoryId != null 
            ? new RecruitmentDataRequestPacket(categoryId) 
            : new RecruitmentDataRequestPacket();
        ServerPacketHandler.sendToServer(packet);
    }

    public static void requestPlayerBanner() {
        // The banner arrives through onPlayerBannerSync, which updates the cache and an open
        // banner editor.
        ServerPacketHandler.sendToServer(new PlayerBannerRequestPacket());
    }

    public static void savePlayerBanner(ItemStack bannerStack) {
        // The stack is sent as given. The cached banner changes only when the server syncs it
        // back.
        ServerPacketHandler.sendToServer(new PlayerBannerSavePacket(bannerStack));
    }

    /**
     * 发送招募配置更新包到服务器
     * @param categoryId 兵种分类ID
     * @param unitTypeId 兵种类型ID
     * @param recruitmentLevel 征兵等级
     */
    public static void sendRecruitmentConfigUpdate(String categoryId, String unitTypeId, int recruitmentLevel) {
        RecruitmentConfigUpdatePacket packet = new RecruitmentConfigUpdatePacket(categoryId, unitTypeId, recruitmentLevel);
        ServerPacketHandler.sendToServer(packet);
    }
    
    /**
     * 发送招募订单到服务器
     * @param recruitmentEntries 招募条目列表
     */
    public static void sendRecruitmentOrder(List<RecruitmentOrderPacket.RecruitmentEntry> recruitmentEntries) {
        // The short form sends no destination army, no subordinate flag, and the local recruitment
        // point flag set.
        sendRecruitmentOrder(recruitmentEntries, null, false, true);
    }

    /**
     * 发送带目的地语义的招募订单到服务器。
     *
     * @param recruitmentEntries 招募条目
     * @param destinationArmyId 目标军队UUID
     * @param makeArmySubordinate 阵型/隶属标志
     * @param useLocalRecruitmentPoint 驻地标志
     */
    public static void sendRecruitmentOrder(
            List<RecruitmentOrderPacket.RecruitmentEntry> recruitmentEntries,
            UUID destinationArmyId,
            boolean makeArmySubordinate,
            boolean useLocalRecruitmentPoint
    ) {
        // All four values are sent unchanged. A null destinationArmyId is allowed, as the short
        // overload shows.
        RecruitmentOrderPacket packet = new RecruitmentOrderPacket(
                recruitmentEntries,
                destinationArmyId,
                makeArmySubordinate,
                useLocalRecruitmentPoint
        );
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * Cancels a Red Warflag order.
     *
     * @param orderId the order identity
     */
    public static void sendRecruitmentFlagCancel(UUID orderId) {
        // Only the order id is sent. The server resolves the order.
        ServerPacketHandler.sendToServer(new RecruitmentFlagCancelPacket(orderId));
    }
    
    /**
     * 发送编队选项更新包到服务器
     * @param currentFormation 当前编队类型
     * @param lastNonNoneFormation 上一个非none阵型
     */
    public static void sendFormationSelectionUpdate(String currentFormation, String lastNonNoneFormation) {
        // Both formation names go to the server, matching the pair that onPlayerSettingsSync
        // applies back to the wheel.
        FormationSelectionUpdatePacket packet = new FormationSelectionUpdatePacket(currentFormation, lastNonNoneFormation);
        ServerPacketHandler.sendToServer(packet);
    }

    public static void sendFormationGroupUpdate(List<UUID> entityIds, UUID formationGroupId, String formationType) {
        // The short form sends no initial facing yaw.
        sendFormationGroupUpdate(entityIds, formationGroupId, formationType, null);
    }

    public static void sendFormationGroupUpdate(List<UUID> entityIds, UUID formationGroupId, String formationType, Float initialFacingYaw) {
        // A null or empty entity list sends nothing and prepares no markers.
        if (entityIds == null || entityIds.isEmpty()) {
            return;
        }
        // Markers are prepared for the listed entities before the send and flushed after it, so
        // the change appears as one update.
        SelectionHandler.getInstance().prepareFormationMarkerChange(entityIds, formationType);
        FormationGroupUpdatePacket packet = new FormationGroupUpdatePacket(entityIds, formationGroupId, formationType, initialFacingYaw);
        ServerPacketHandler.sendToServer(packet);
        SelectionHandler.getInstance().flushMarkerChanges();
    }

    /**
     * 发送拖拽布阵数据包到服务器
     * @param start 拖拽起始位置
     * @param end 拖拽结束位置
     * @param spacingMultiplier 空间大小乘数
     */
    public static void sendDraggedFormationPacket(BlockPos start, BlockPos end, int spacingMultiplier) {
        // The short form sends no combined-layout preservation and a source yaw of 0.
        sendDraggedFormationPacket(start, end, spacingMultiplier, false, 0.0F);
    }

    public static void sendDraggedFormationPacket(BlockPos start, BlockPos end, int spacingMultiplier, boolean preserveCombinedLayout, float sourceFacingYaw) {
        // A missing drag corner sends nothing.
        if (start == null || end == null) {
            return;
        }
        ServerPacketHandler.sendToServer(new DraggedFormationPacket(start, end, spacingMultiplier, preserveCombinedLayout, sourceFacingYaw));
    }

    /**
     * 发送编队间隔倍率更新包到服务器
     * @param spacingMultiplier 间隔倍率
     */
    public static void sendFormationSpacingUpdate(int spacingMultiplier) {
        // The spacing multiplier goes out unchanged. No range is enforced here.
        ServerPacketHandler.sendToServer(new FormationSpacingUpdatePacket(spacingMultiplier));
    }

    /**
     * 发送并围的临时阵型显示偏好到服务器。
     * @param combine 是否显示为并围
     * @param facingYaw 阵型朝向
     */
    public static void sendCombinedFormationUpdate(boolean combine, float facingYaw) {
        ServerPacketHandler.sendToServer(new CombinedFormationUpdatePacket(combine, facingYaw));
    }
    
    /**
     * 发送攻击策略更新包到服务器
     * @param strategy 新的攻击策略
     */
    public static void sendAttackStrategyUpdate(AttackStrategy strategy) {
        // Sends the strategy id for the whole selection, unlike
        // sendEntityAttackStrategyUpdatePacket, which targets one entity id.
        AttackStrategyUpdatePacket packet = new AttackStrategyUpdatePacket(strategy.getId());
        ServerPacketHandler.sendToServer(packet);
    }
    
    /**
     * 发送创造模式设置更新包到服务器
     * @param summonFriendly 是否允许召唤使用者军队单位
     * @param controlAllUnits 是否允许控制所有单位
     */
    public static void sendCreativeSettingsUpdate(boolean summonFriendly, boolean controlAllUnits) {
        // The server answers settings changes through onCreativeSettingsSync.
        CreativeSettingsUpdatePacket packet = new CreativeSettingsUpdatePacket(summonFriendly, controlAllUnits);
        ServerPacketHandler.sendToServer(packet);
    }
    
    /**
     * 发送伐木工作站范围设置包到服务器
     * @param pos 工作站位置
     * @param rangeLeft 左侧范围
     * @param rangeRight 右侧范围
     * @param rangeUp 上侧范围
     * @param showRange 是否显示范围
     */
    public static void sendLumberWorkstationRangePacket(BlockPos pos, int rangeLeft, int rangeRight, int rangeUp, boolean showRange) {
        // The workstation range senders below forward the position, per-side ranges and display
        // flag without validating them.
        LumberWorkstationRangePacket packet = new LumberWorkstationRangePacket(pos, rangeLeft, rangeRight, rangeUp, showRange);
        ServerPacketHandler.sendToServer(packet);
    }
    
    /**
     * 发送种田工作站范围设置包到服务器
     * @param pos 工作站位置
     * @param rangeLeft 左侧范围
     * @param rangeRight 右侧范围
     * @param rangeUp 上侧范围
     * @param showRange 是否显示范围
     */
    public static void sendFarmingWorkstationRangePacket(BlockPos pos, int rangeLeft, int rangeRight, int rangeUp, boolean showRange) {
        FarmingWorkstationRangePacket packet = new FarmingWorkstationRangePacket(pos, rangeLeft, rangeRight, rangeUp, showRange);
        ServerPacketHandler.sendToServer(packet);
    }
    
    /**
     * 发送挖矿工作站范围设置包到服务器
     * @param pos 工作站位置
     * @param rangeLeft 左侧范围
     * @param rangeRight 右侧范围
     * @param rangeUp 上侧范围
     * @param rangeDown 下侧范围
     * @param showRange 是否显示范围
     */
    public static void sendMiningWorkstationRangePacket(BlockPos pos, int rangeLeft, int rangeRight, int rangeUp, int rangeDown, boolean showRange) {
        MiningWorkstationRangePacket packet = new MiningWorkstationRangePacket(pos, rangeLeft, rangeRight, rangeUp, rangeDown, showRange);
        ServerPacketHandler.sendToServer(packet);
    }
    
    /**
     * 发送养殖工作站范围设置包到服务器
     * @param pos 工作站位置
     * @param rangeLeft 左侧范围
     * @param rangeRight 右侧范围
     * @param rangeUp 上侧范围
     * @param showRange 是否显示范围
     * @param maxAnimals 最大动物数量
     */
    public static void sendBreedingWorkstationRangePacket(BlockPos pos, int rangeLeft, int rangeRight, int rangeUp, boolean showRange, int maxAnimals) {
        // The breeding variant also sends the animal cap after the display flag.
        BreedingWorkstationRangePacket packet = new BreedingWorkstationRangePacket(pos, rangeLeft, rangeRight, rangeUp, showRange, maxAnimals);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送钓鱼工作站范围设置包到服务器
     * @param pos 工作站位置
     * @param rangeLeft 左侧范围
     * @param rangeRight 右侧范围
     * @param rangeUp 上侧范围
     * @param rangeDown 下侧范围
     * @param showRange 是否显示范围
     */
    public static void sendFishingWorkstationRangePacket(BlockPos pos, int rangeLeft, int rangeRight, int rangeUp, int rangeDown, boolean showRange) {
        FishingWorkstationRangePacket packet = new FishingWorkstationRangePacket(pos, rangeLeft, rangeRight, rangeUp, rangeDown, showRange);
        ServerPacketHandler.sendToServer(packet);
    }
    
    /**
     * 发送物资运输包到服务器
     * @param isMainHand 是否为主手操作
     */
    public static void sendTransportActionPacket(boolean isMainHand) {
        // Only the hand flag is sent. The server reads the item from that hand.
        TransportActionPacket packet = new TransportActionPacket(isMainHand);
        ServerPacketHandler.sendToServer(packet);
    }
    
    /**
     * 发送运输数据更新包到服务器
     * @param pos 工作站位置
     * @param transportData 运输数据
     */
    public static void sendTransportDataUpdate(BlockPos pos, TransportData transportData) {
        // The whole TransportData object goes into the packet for the given workstation.
        TransportDataUpdatePacket packet = new TransportDataUpdatePacket(pos, transportData);
        ServerPacketHandler.sendToServer(packet);
    }
    
    /**
     * 发送解绑运输订单包到服务器
     */
    public static void sendUnbindTransportOrder() {
        // The unbind request has no arguments, so the server decides which order to unbind.
        UnbindTransportOrderPacket packet = new UnbindTransportOrderPacket();
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送打开制作工作站背包请求到服务器
     * @param pos 工作站位置
     */
    public static void sendOpenCraftingInventory(BlockPos pos) {
        ServerPacketHandler.sendToServer(new OpenCraftingInventoryPacket(pos));
    }

    /**
     * 发送打开制作工作站配方界面请求到服务器
     * @param pos 工作站位置
     */
    public static void sendOpenCraftingRecipe(BlockPos pos) {
        ServerPacketHandler.sendToServer(new OpenCraftingRecipePacket(pos));
    }

    /**
     * 发送制作工作站配方更新到服务器
     * @param pos 工作站位置
     * @param recipeTemplate 配方模板
     * @param expectedOutput 期望输出
     */
    public static void sendCraftingRecipeUpdate(BlockPos pos, ItemStack[] recipeTemplate,
                                                  ItemStack expectedOutput) {
        // The recipe template array and expected output are sent together for the workstation
        // position.
        CraftingRecipeUpdatePacket packet = new CraftingRecipeUpdatePacket(pos, recipeTemplate, expectedOutput);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送仓库物品请求包到服务器
     * @param warehousePos 仓库位置
     * @param requestItem 请求的物品
     * @param shiftClick 是否为Shift+点击
     * @param rightClick 是否为右键点击
     */
    public static void sendWarehouseItemRequest(BlockPos warehousePos, ItemStack requestItem, boolean shiftClick, boolean rightClick) {
        // The click modifiers travel with the requested item, so the server can apply shift and
        // right-click rules.
        WarehouseItemRequestPacket packet = new WarehouseItemRequestPacket(warehousePos, requestItem, shiftClick, rightClick);
        ServerPacketHandler.sendToServer(packet);
    }
    /**
     * 发送仓库排序修改包到服务器
     * @param warehousePos 仓库位置
     * @param changeSortType 是否改变排序类型
     * @param changeSortOrder 是否改变排序顺序
     */
    public static void sendWarehouseSortChange(BlockPos warehousePos, boolean changeSortType, boolean changeSortOrder) {
        // The two flags ask the server to change the sort type and/or the order. The new state
        // comes back through onWarehouseDataSync.
        WarehouseSortPacket packet = new WarehouseSortPacket(warehousePos, changeSortType, changeSortOrder);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送仓库范围更新包到服务器
     * @param blockPos 仓库位置
     * @param left 左侧范围
     * @param right 右侧范围
     * @param up 上侧范围
     * @param down 下侧范围
     * @param canSeeRange 是否显示范围
     */
    public static void sendWarehouseRangeUpdate(BlockPos blockPos, int left, int right, int up, int down, boolean canSeeRange) {
        // The range values and visibility flag go out unchanged.
        WarehouseRangeUpdatePacket packet = new WarehouseRangeUpdatePacket(blockPos, left, right, up, down, canSeeRange);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送仓库物品存入请求到服务器
     * @param warehousePos 仓库位置
     */
    public static void sendWarehouseItemDeposit(BlockPos warehousePos) {
        // Only the warehouse position is sent. The server decides what to deposit.
        WarehouseItemDepositPacket packet = new WarehouseItemDepositPacket(warehousePos);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送补给转移包到服务器
     * @param blockPos 仓库位置
     * @param amount 转移的量
     * @param isDeposit 是否为存入操作
     */
    public static void sendSupplyTransferPacket(BlockPos blockPos, double amount, boolean isDeposit) {
        // The amount is a double and is sent with the direction flag. No sign or range check
        // happens here.
        SupplyTransferPacket packet = new SupplyTransferPacket(blockPos, amount, isDeposit);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送补给转换包到服务器
     */
    public static void sendPlayerSupplyConvertPacket() {
        PlayerSupplyConvertPacket packet = new PlayerSupplyConvertPacket();
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送打开玩家补给界面包到服务器
     */
    public static void sendOpenPlayerSupplyPacket() {
        OpenPlayerSupplyPacket packet = new OpenPlayerSupplyPacket();
        ServerPacketHandler.sendToServer(packet);
    }
    
    /**
     * 发送补给范围配置包到服务器
     * @param blockPos 补给点位置
     * @param supplyRange 补给范围
     * @param showRange 是否显示范围
     */
    public static void sendSupplyRangeConfigPacket(BlockPos blockPos, int supplyRange, boolean showRange) {
        // Despite the toggle name, the packet carries both the range and the display flag.
        SupplyRangeTogglePacket packet = new SupplyRangeTogglePacket(blockPos, supplyRange, showRange);
        ServerPacketHandler.sendToServer(packet);
    }
    
    /**
     * 发送建筑工具切换模式包到服务器
     */
    public static void sendBuildingToolSwitchMode() {
        // Mode switching needs no position or payload, so both are null.
        BuildingToolActionPacket packet = new BuildingToolActionPacket(BuildingToolActionPacket.Action.SWITCH_MODE, null, null);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送建筑操作包到服务器
     * @param buildingId 建筑UUID
     * @param action 操作类型
     */
    public static void sendBuildingActionPacket(UUID buildingId, BuildingActionPacket.Action action) {
        // The two-argument form never asks for terrain restoration.
        sendBuildingActionPacket(buildingId, action, false);
    }

    /**
     * 发送带删除恢复选项的建筑操作包到服务器。
     *
     * @param buildingId 建筑 UUID
     * @param action 操作类型
     * @param restoreTerrain 删除时是否恢复地形
     */
    public static void sendBuildingActionPacket(UUID buildingId, BuildingActionPacket.Action action, boolean restoreTerrain) {
        BuildingActionPacket packet = new BuildingActionPacket(buildingId, action, restoreTerrain);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 请求单个建筑状态
     */
    public static void sendBuildingStatusRequest(UUID buildingId) {
        // A null building id sends nothing. The reply arrives through onBuildingStatusSync.
        if (buildingId == null) {
            return;
        }
        BuildingStatusRequestPacket packet = new BuildingStatusRequestPacket(buildingId);
        ServerPacketHandler.sendToServer(packet);
    }
    
    /**
     * 发送建筑工具设置位置包到服务器
     * @param action 设置位置操作类型
     * @param pos 位置
     */
    public static void sendBuildingToolSetPos(BuildingToolActionPacket.Action action, BlockPos pos) {
        // The action chooses which position is set. No payload string is attached.
        BuildingToolActionPacket packet = new BuildingToolActionPacket(action, pos, null);
        ServerPacketHandler.sendToServer(packet);
    }
    
    /**
     * 发送建筑工具撤销包到服务器
     * @param action 撤销操作类型
     */
    public static void sendBuildingToolUndo(BuildingToolActionPacket.Action action) {
        BuildingToolActionPacket packet = new BuildingToolActionPacket(action, null, null);
        ServerPacketHandler.sendToServer(packet);
    }
    
    /**
     * 发送建筑工具保存建筑包到服务器
     * @param buildingName 建筑名称
     * @param settings 附加设置字符串
     */
    public static void sendBuildingToolSaveBuilding(String buildingName, String settings) {
        // The payload joins name and settings with '|'. Example: "tower" and "a=1" become
        // "tower|a=1".
        BuildingToolActionPacket packet = new BuildingToolActionPacket(BuildingToolActionPacket.Action.SAVE_BUILDING, null, buildingName + "|" + settings);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送建筑组 schema 数据到服务器。
     */
    public static void sendStructureGroupTool(String serializedSchema) {
        // The serialized schema travels unchanged as the payload string.
        BuildingToolActionPacket packet = new BuildingToolActionPacket(BuildingToolActionPacket.Action.STRUCTURE_GROUP, null, serializedSchema);
        ServerPacketHandler.sendToServer(packet);
    }
    
    /**
     * 发送建筑工具覆盖建筑包到服务器
     * @param buildingName 要覆盖的建筑模板
     */
    public static void sendBuildingToolOverwriteBuilding(String buildingName) {
        // The overwrite payload is only the template name.
        BuildingToolActionPacket packet = new BuildingToolActionPacket(BuildingToolActionPacket.Action.OVERWRITE_BUILDING, null, buildingName);
        ServerPacketHandler.sendToServer(packet);
    }
    
    /**
     * 发送模板列表请求包到服务器
     */
    public static void sendTemplateListRequest() {
        // The catalog arrives through onTemplateListResponse.
        ServerPacketHandler.sendToServer(new TemplateListRequestPacket());
    }

    public static void sendLootTableToolInspectRequest(BlockPos targetPos) {
        ServerPacketHandler.sendToServer(new LootTableToolInspectRequestPacket(targetPos));
    }

    public static void sendLootTableToolDetailsRequest(BlockPos targetPos, ResourceLocation lootTableId) {
        // The details come back through onLootTableToolDetails, which refreshes only a detail
        // screen with the same position and table id.
        ServerPacketHandler.sendToServer(new LootTableToolDetailsRequestPacket(targetPos, lootTableId));
    }

    public static void sendLootTableToolRenderRequest(int radius) {
        // The radius is sent as given. Results arrive through onLootTableToolRenderData.
        ServerPacketHandler.sendToServer(new LootTableToolRenderRequestPacket(radius));
    }
    
    /**
     * 发送模板数据请求包到服务器
     * @param templateId 模板ID
     */
    public static void sendTemplateDataRequest(String templateId) {
        // The template contents come back through onTemplateDataResponse to the preview renderer.
        TemplateDataRequestPacket packet = new TemplateDataRequestPacket(templateId);
        ServerPacketHandler.sendToServer(packet);
    }

    public static void sendLootTableToolAction(LootTableToolActionPacket.Action action, BlockPos targetPos, ResourceLocation lootTableId) {
        // Action, position and loot table id are sent together in one packet.
        ServerPacketHandler.sendToServer(new LootTableToolActionPacket(action, targetPos, lootTableId));
    }
    
    /**
     * 发送建筑放置请求包到服务器
     * @param entranceWorldPos 放置位置
     * @param buildingName 建筑模板名称
     */
    public static void sendBuildingToolPlaceBuilding(BlockPos entranceWorldPos, String buildingName) {
        // Sends only name and rotation, fixed at 0. Example: "house" becomes "house|0", not the
        // long field list used by the full overload.
        BuildingToolActionPacket packet = new BuildingToolActionPacket(BuildingToolActionPacket.Action.PLACE_BUILDING, entranceWorldPos, buildingName + "|0");
        ServerPacketHandler.sendToServer(packet);
    }
    
    /**
     * 发送带旋转角度的建筑放置请求包到服务器
     * @param entranceWorldPos 放置位置
     * @param buildingName 建筑模板名称
     * @param rotationAngle 旋转角度
     */
    public static void sendBuildingToolPlaceBuilding(BlockPos entranceWorldPos, String buildingName, int rotationAngle) {
        // Also uses the short two-field payload. Example: "house" with 90 becomes "house|90".
        BuildingToolActionPacket packet = new BuildingToolActionPacket(BuildingToolActionPacket.Action.PLACE_BUILDING, entranceWorldPos, buildingName + "|" + rotationAngle);
        ServerPacketHandler.sendToServer(packet);
    }
    
    /**
     * 发送带时间设置的建筑放置请求包到服务器
     * @param entranceWorldPos 放置位置
     * @param buildingName 建筑模板名称
     * @param rotationAngle 旋转角度
     * @param buildTimeSeconds 建造时间
     */
    public static void sendBuildingToolPlaceBuilding(BlockPos entranceWorldPos, String buildingName, int rotationAngle, long buildTimeSeconds) {
        // From here each overload adds one option and delegates. The defaults are: connection
        // layer false, terrain check false, pause spawn points false, preserve placeholders false,
        // template build time false, roads true, build time enabled true, placement debug false.
        sendBuildingToolPlaceBuilding(entranceWorldPos, buildingName, rotationAngle, buildTimeSeconds, false);
    }
    
    /**
     * 发送带时间设置和功能设置的建筑放置请求包到服务器
     * @param entranceWorldPos 放置位置
     * @param buildingName 建筑模板名称
     * @param rotationAngle 旋转角度
     * @param buildTimeSeconds 建造时间
     * @param generateConnectionLayer 是否生成连接层
     */
    public static void sendBuildingToolPlaceBuilding(BlockPos entranceWorldPos, String buildingName, int rotationAngle, long buildTimeSeconds, boolean generateConnectionLayer) {
        sendBuildingToolPlaceBuilding(entranceWorldPos, buildingName, rotationAngle, buildTimeSeconds, generateConnectionLayer, false);
    }
    
    /**
     * 发送完整功能设置的建筑放置请求包到服务器
     * @param entranceWorldPos 放置位置
     * @param buildingName 建筑模板名称
     * @param rotationAngle 旋转角度
     * @param buildTimeSeconds 建造时间
     * @param generateConnectionLayer 是否生成连接层
     * @param enableTerrainCheck 是否启用地形检查
     */
    public static void sendBuildingToolPlaceBuilding(BlockPos entranceWorldPos, String buildingName, int rotationAngle, long buildTimeSeconds, boolean generateConnectionLayer, boolean enableTerrainCheck) {
        sendBuildingToolPlaceBuilding(entranceWorldPos, buildingName, rotationAngle, buildTimeSeconds, generateConnectionLayer, enableTerrainCheck, false);
    }
    
    /**
     * 发送包含暂停生成选项的建筑放置请求包到服务器
     * @param entranceWorldPos 放置位置
     * @param buildingName 建筑模板名称
     * @param rotationAngle 旋转角度
     * @param buildTimeSeconds 建造时间
     * @param generateConnectionLayer 是否生成连接层
     * @param enableTerrainCheck 是否启用地形检查
     * @param pauseSpawnPoints 是否暂停所有生成点
     */
    public static void sendBuildingToolPlaceBuilding(BlockPos entranceWorldPos, String buildingName, int rotationAngle, long buildTimeSeconds, boolean generateConnectionLayer, boolean enableTerrainCheck, boolean pauseSpawnPoints) {
        sendBuildingToolPlaceBuilding(entranceWorldPos, buildingName, rotationAngle, buildTimeSeconds, generateConnectionLayer, enableTerrainCheck, pauseSpawnPoints, false);
    }
    
    /**
     * 发送包含保留占位符选项的建筑放置请求包到服务器
     * @param entranceWorldPos 放置位置
     * @param buildingName 建筑模板名称
     * @param rotationAngle 旋转角度
     * @param buildTimeSeconds 建造时间
     * @param generateConnectionLayer 是否生成连接层
     * @param enableTerrainCheck 是否启用地形检查
     * @param pauseSpawnPoints 是否暂停所有生成点
     * @param preservePlaceholders 是否完全保留占位符
     */
    public static void sendBuildingToolPlaceBuilding(BlockPos entranceWorldPos, String buildingName, int rotationAngle, long buildTimeSeconds, boolean generateConnectionLayer, boolean enableTerrainCheck, boolean pauseSpawnPoints, boolean preservePlaceholders) {
        sendBuildingToolPlaceBuilding(entranceWorldPos, buildingName, rotationAngle, buildTimeSeconds, generateConnectionLayer, enableTerrainCheck, pauseSpawnPoints, preservePlaceholders, false);
    }
    
    /**
     * 发送包含建造时间默认值选项的建筑放置请求包到服务器
     * @param entranceWorldPos 放置位置
     * @param buildingName 建筑模板名称
     * @param rotationAngle 旋转角度
     * @param buildTimeSeconds 建造时间
     * @param generateConnectionLayer 是否生成连接层
     * @param enableTerrainCheck 是否启用地形检查
     * @param pauseSpawnPoints 是否暂停所有生成点
     * @param preservePlaceholders 是否完全保留占位符
     * @param useTemplateBuildTime 是否采用模板中的建造时间
     */
    public static void sendBuildingToolPlaceBuilding(BlockPos entranceWorldPos, String buildingName, int rotationAngle, long buildTimeSeconds, boolean generateConnectionLayer, boolean enableTerrainCheck, boolean pauseSpawnPoints, boolean preservePlaceholders, boolean useTemplateBuildTime) {
        // Road generation defaults to true, unlike the earlier options.
        sendBuildingToolPlaceBuilding(entranceWorldPos, buildingName, rotationAngle, buildTimeSeconds, generateConnectionLayer, enableTerrainCheck, pauseSpawnPoints, preservePlaceholders, useTemplateBuildTime, true);
    }

    /**
     * 发送包含道路生成开关的建筑放置请求包到服务器
     * @param entranceWorldPos 放置位置
     * @param buildingName 建筑模板名称
     * @param rotationAngle 旋转角度
     * @param buildTimeSeconds 建造时间
     * @param generateConnectionLayer 是否生成连接层
     * @param enableTerrainCheck 是否启用地形检查
     * @param pauseSpawnPoints 是否暂停所有生成点
     * @param preservePlaceholders 是否完全保留占位符
     * @param useTemplateBuildTime 是否采用模板中的建造时间
     * @param generateRoads 是否生成道路
     */
    public static void sendBuildingToolPlaceBuilding(BlockPos entranceWorldPos, String buildingName, int rotationAngle, long buildTimeSeconds, boolean generateConnectionLayer, boolean enableTerrainCheck, boolean pauseSpawnPoints, boolean preservePlaceholders, boolean useTemplateBuildTime, boolean generateRoads) {
        // The build-time switch defaults to enabled.
        sendBuildingToolPlaceBuilding(entranceWorldPos, buildingName, rotationAngle, buildTimeSeconds, generateConnectionLayer, enableTerrainCheck, pauseSpawnPoints, preservePlaceholders, useTemplateBuildTime, generateRoads, true);
    }

    /**
     * 发送包含建造时间总开关的建筑放置请求包到服务器
     * @param entranceWorldPos 放置位置
     * @param buildingName 建筑模板名称
     * @param rotationAngle 旋转角度
     * @param buildTimeSeconds 建造时间
     * @param generateConnectionLayer 是否生成连接层
     * @param enableTerrainCheck 是否启用地形检查
     * @param pauseSpawnPoints 是否暂停所有生成点
     * @param preservePlaceholders 是否完全保留占位符
     * @param useTemplateBuildTime 是否采用模板中的建造时间
     * @param generateRoads 是否生成道路
     * @param enableBuildTime 是否启用建造时间
     */
    public static void sendBuildingToolPlaceBuilding(BlockPos entranceWorldPos, String buildingName, int rotationAngle, long buildTimeSeconds, boolean generateConnectionLayer, boolean enableTerrainCheck, boolean pauseSpawnPoints, boolean preservePlaceholders, boolean useTemplateBuildTime, boolean generateRoads, boolean enableBuildTime) {
        // Placement diagnostics default to off.
        sendBuildingToolPlaceBuilding(entranceWorldPos, buildingName, rotationAngle, buildTimeSeconds, generateConnectionLayer, enableTerrainCheck, pauseSpawnPoints, preservePlaceholders, useTemplateBuildTime, generateRoads, enableBuildTime, false);
    }

    /**
     * 发送包含建筑放置诊断开关的建筑放置请求包到服务器。
     *
     * @param entranceWorldPos 放置位置
     * @param buildingName 建筑模板名称
     * @param rotationAngle 旋转角度
     * @param buildTimeSeconds 建造时间
     * @param generateConnectionLayer 是否生成连接层
     * @param enableTerrainCheck 是否启用地形检查
     * @param pauseSpawnPoints 是否暂停所有生成点
     * @param preservePlaceholders 是否完全保留占位符
     * @param useTemplateBuildTime 是否采用模板中的建造时间
     * @param generateRoads 是否生成道路
     * @param enableBuildTime 是否启用建造时间
     * @param placementDebug 是否开启放置诊断
     */
    public static void sendBuildingToolPlaceBuilding(BlockPos entranceWorldPos, String buildingName,
                                                     int rotationAngle, long buildTimeSeconds,
                                                     boolean generateConnectionLayer,
                                                     boolean enableTerrainCheck,
                                                     boolean pauseSpawnPoints,
                                                     boolean preservePlaceholders,
                                                     boolean useTemplateBuildTime,
                                                     boolean generateRoads,
                                                     boolean enableBuildTime,
                                                     boolean placementDebug) {
        // Writes eleven '|'-separated fields in a fixed order, which the receiver has to read in
        // the same order. Example: "keep", 90, 120, then all defaults gives
        // "keep|90|120|false|false|false|false|false|true|true|false".
        BuildingToolActionPacket packet = new BuildingToolActionPacket(
                BuildingToolActionPacket.Action.PLACE_BUILDING,
                entranceWorldPos,
                buildingName + "|" + rotationAngle + "|" + buildTimeSeconds + "|" + generateConnectionLayer + "|" + enableTerrainCheck + "|" + pauseSpawnPoints + "|" + preservePlaceholders + "|" + useTemplateBuildTime + "|" + generateRoads + "|" + enableBuildTime + "|" + placementDebug);
        ServerPacketHandler.sendToServer(packet);
    }
    
    /**
     * 发送占位符操作包到服务器
     * @param fillWithAir true为填充，false为清除
     */
    public static void sendBuildingToolPlaceholderOperation(boolean fillWithAir) {
        // Encodes the choice as "fill" or "clear", with no center position.
        BuildingToolActionPacket packet = new BuildingToolActionPacket(BuildingToolActionPacket.Action.APPLY_PLACEHOLDER_OPERATION, null, fillWithAir ? "fill" : "clear");
        ServerPacketHandler.sendToServer(packet);
    }
    
    /**
     * 发送占位符操作包到服务器
     * @param centerPos 检测中心位置
     * @param fillWithAir true为填充，false为清除
     */
    public static void sendBuildingToolPlaceholderOperation(BlockPos centerPos, boolean fillWithAir) {
        // Same encoding, with the detection center carried as the packet's position.
        BuildingToolActionPacket packet = new BuildingToolActionPacket(BuildingToolActionPacket.Action.APPLY_PLACEHOLDER_OPERATION, centerPos, fillWithAir ? "fill" : "clear");
        ServerPacketHandler.sendToServer(packet);
    }
    
    /**
     * 发送设置填充模式的包到服务器
     * @param fillMode 填充模式
     */
    public static void sendBuildingToolSetFillMode(BuildingToolItem.FillMode fillMode) {
        // The enum constant's name is sent, so renaming a constant changes what the server
        // receives.
        BuildingToolActionPacket packet = new BuildingToolActionPacket(BuildingToolActionPacket.Action.SET_FILL_MODE, null, fillMode.name());
        ServerPacketHandler.sendToServer(packet);
    }
    
    /**
     * 发送设置形状类型的包到服务器
     * @param shapeType 形状类型
     */
    public static void sendBuildingToolSetShapeType(BuildingToolItem.ShapeType shapeType) {
        // Shape type, like fill mode, travels as its enum name.
        BuildingToolActionPacket packet = new BuildingToolActionPacket(BuildingToolActionPacket.Action.SET_SHAPE_TYPE, null, shapeType.name());
        ServerPacketHandler.sendToServer(packet);
    }
    
    /**
     * 发送设置形状半径的包到服务器
     * @param radius 形状半径
     */
    public static void sendBuildingToolSetShapeRadius(int radius) {
        // Radius, recognize-existing and clear-mode settings are all sent as their string form.
        // Example: 5 becomes "5" and true becomes "true".
        BuildingToolActionPacket packet = new BuildingToolActionPacket(BuildingToolActionPacket.Action.SET_SHAPE_RADIUS, null, String.valueOf(radius));
        ServerPacketHandler.sendToServer(packet);
    }
    
    /**
     * 发送设置形状是否识别已有占位符的包到服务器
     * @param recognizeExisting 是否识别已有占位符
     */
    public static void sendBuildingToolSetShapeRecognizeExisting(boolean recognizeExisting) {
        BuildingToolActionPacket packet = new BuildingToolActionPacket(BuildingToolActionPacket.Action.SET_SHAPE_RECOGNIZE_EXISTING, null, String.valueOf(recognizeExisting));
        ServerPacketHandler.sendToServer(packet);
    }
    
    /**
     * 发送设置形状填充清除模式的包到服务器
     * @param clearMode 是否为清除模式
     */
    public static void sendBuildingToolSetShapeClearMode(boolean clearMode) {
        BuildingToolActionPacket packet = new BuildingToolActionPacket(BuildingToolActionPacket.Action.SET_SHAPE_CLEAR_MODE, null, String.valueOf(clearMode));
        ServerPacketHandler.sendToServer(packet);
    }
    
    /**
     * 发送撤销填充选择操作的包到服务器
     */
    public static void sendBuildingToolUndoFillSelection() {
        // Undo, like reset further down, needs neither position nor payload.
        BuildingToolActionPacket packet = new BuildingToolActionPacket(BuildingToolActionPacket.Action.UNDO_FILL_SELECTION, null, null);
        ServerPacketHandler.sendToServer(packet);
    }
    
    /**
     * 发送生成点配置包到服务器
     * @param pos 生成点位置
     * @param configData 配置数据
     */
    public static void sendSpawnPointConfig(BlockPos pos, SpawnPointConfigPacket.ConfigData configData) {
        // The three spawn point senders use different packet constructors: full config data, extra
        // options as an NBT tag, or a bare mode command.
        SpawnPointConfigPacket packet = new SpawnPointConfigPacket(pos, configData);
        ServerPacketHandler.sendToServer(packet);
    }

    public static void sendSpawnPointExtraOptions(BlockPos pos, CompoundTag options) {
        SpawnPointConfigPacket packet = new SpawnPointConfigPacket(pos, options);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送生成点命令到服务器
     * @param pos 生成点位置
     * @param mode 配置模式
     */
    public static void sendSpawnPointConfigCommand(BlockPos pos, SpawnPointConfigPacket.Mode mode) {
        SpawnPointConfigPacket packet = new SpawnPointConfigPacket(pos, mode);
        ServerPacketHandler.sendToServer(packet);
    }
    
    /**
     * 发送重置填充选择的包到服务器
     */
    public static void sendBuildingToolResetFillSelection() {
        // Resets the fill selection with no position or payload.
        BuildingToolActionPacket packet = new BuildingToolActionPacket(BuildingToolActionPacket.Action.RESET_FILL_SELECTION, null, null);
        ServerPacketHandler.sendToServer(packet);
    }
    
    /**
     * 发送更新模板属性的包到服务器
     * @param templateId 模板ID
     * @param requestedId 请求的新模板ID
     * @param templateName 模板名称
     * @param generationEnabled 是否启用生成
     * @param generationWeight 生成权重
     * @param connectionLayerMaxDepth 连接层深度
     * @param minHeight 最小高度
     * @param maxHeight 最大高度
     * @param generateOnSurface 是否在地表生成
     * @param customAttributes 用户自定义属性映射
     */
    public static void sendUpdateTemplateProperties(String templateId, String requestedId, String templateName, 
                                                   boolean generationEnabled, int generationWeight, int connectionLayerMaxDepth,
                                                   int minHeight, int maxHeight, boolean generateOnSurface, Map<String, JsonElement> customAttributes) {
        // Starts from the default attribute map and overlays the custom entries, so a custom key
        // replaces its default and missing keys keep default values.
        Map<String, JsonElement> completeAttributes = TemplateMetadata.createDefaultAttributes();
        if (customAttributes != null) {
            completeAttributes.putAll(customAttributes);
        }

        // Every argument is sent unchanged together with the merged attribute map. minHeight and
        // maxHeight are not checked against each other here.
        UpdateTemplatePropertiesPacket packet = new UpdateTemplatePropertiesPacket(templateId, requestedId, templateName, generationEnabled, 
                generationWeight, connectionLayerMaxDepth, minHeight, maxHeight, generateOnSurface, completeAttributes);
        ServerPacketHandler.sendToServer(packet);
    }
    
    /**
     * Sends a freecam toggle packet to the server.
     * This notifies the server that the player is entering or exiting freecam mode.
     * 
     * @param enabled whether freecam mode is enabled
     */
    public static void sendFreecamTogglePacket(boolean enabled) {
        Minecraft mc = Minecraft.getInstance();
        // With no connection the toggle is skipped silently. Send errors are printed to standard
        // error instead of propagating to the caller.
        if (mc.getConnection() != null) {
            try {
                FreecamTogglePacket packet = new FreecamTogglePacket(enabled);
                ServerPacketHandler.sendToServer(packet);
            } catch (Exception e) {
                // Log error but don't crash the game
                System.err.println("Failed to send freecam toggle packet: " + e.getMessage());
            }
        }
    }
    
    /**
     * Sends a freecam position packet to the server.
     * This notifies the server of the player's current freecam camera position.
     * 
     * @param position the current freecam camera position
     */
    public static void sendFreecamPositionPacket(Vec3 position) {
        Minecraft mc = Minecraft.getInstance();
        // The position update follows the same guard and error handling as the toggle.
        if (mc.getConnection() != null) {
            try {
                FreecamPositionPacket packet = new FreecamPositionPacket(position);
                ServerPacketHandler.sendToServer(packet);
            } catch (Exception e) {
                System.err.println("Failed to send freecam position packet: " + e.getMessage());
            }
        }
    }
    
    /**
     * 根据UUID获取实体
     * @param uuid 实体UUID
     * @return 实体，如果不存在则返回null
     */
    public static Entity getEntityByUUID(UUID uuid) {
        // Scans entitiesForRendering one entity at a time. Returns null when no level is loaded,
        // no entity matches, or uuid is null, since equals(null) is false.
        ClientLevel level = Minecraft.getInstance().level;
        if(level != null) {
            for(Entity e : level.entitiesForRendering()) {
                if(e.getUUID().equals(uuid)) {
                    return e;
                }
            }
        }
        return null;
    }
}
