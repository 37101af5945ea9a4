/*
 * Ties each packet class to an encoder, decoder and handler and carries them through one
 * bidirectional NeoForge payload holding an id and bytes. Sending looks a packet up by its exact
 * class and encodes it; receiving looks the payload up by id, decodes it and calls the handler,
 * and handlers here check the receiving side before queuing server work with the sender or client
 * work behind a Dist.CLIENT guard. Send helpers pick recipients by distance from each player's
 * freecam camera or body. Workstation and transport order menus open via a sync, acknowledge, open
 * handshake whose pending maps a background task prunes.
 */
package minelio.hundred_years_war.main.network;

import com.google.gson.JsonObject;

import io.netty.buffer.Unpooled;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.banner.PlayerBannerData;
import minelio.hundred_years_war.main.blocks.warehouse.WarehouseControlBlockEntity;
import minelio.hundred_years_war.main.blocks.workstation.BreedingWorkstationBlockEntity;
import minelio.hundred_years_war.main.blocks.workstation.BreedingWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.CraftingWorkstationBlockEntity;
import minelio.hundred_years_war.main.blocks.workstation.CraftingWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.FarmingWorkstationBlockEntity;
import minelio.hundred_years_war.main.blocks.workstation.FarmingWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.FishingWorkstationBlockEntity;
import minelio.hundred_years_war.main.blocks.workstation.FishingWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.LumberWorkstationBlockEntity;
import minelio.hundred_years_war.main.blocks.workstation.LumberWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.MiningWorkstationBlockEntity;
import minelio.hundred_years_war.main.blocks.workstation.MiningWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.TransportOrderScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.TransportWorkstationBlockEntity;
import minelio.hundred_years_war.main.blocks.workstation.TransportWorkstationScreenHandler;
import minelio.hundred_years_war.main.config.RtsFreecamServerConfig;
import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.data.TransportData;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.navigation.BaseCombatNavigation;
import minelio.hundred_years_war.main.entity.utils.BaseCombatSupport;
import minelio.hundred_years_war.main.generation.group.StructureGroupTool;
import minelio.hundred_years_war.main.item.TransportOrderItem;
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
import minelio.hundred_years_war.main.network.packets.CreativeSettingsSyncPacket;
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
import minelio.hundred_years_war.main.network.packets.OpenManualPacket;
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
import minelio.hundred_years_war.main.network.packets.TemplateDataResponsePacket;
import minelio.hundred_years_war.main.network.packets.TemplateListRequestPacket;
import minelio.hundred_years_war.main.network.packets.TemplateListResponsePacket;
import minelio.hundred_years_war.main.network.packets.TransportActionPacket;
import minelio.hundred_years_war.main.network.packets.TransportDataUpdatePacket;
import minelio.hundred_years_war.main.network.packets.UnbindTransportOrderPacket;
import minelio.hundred_years_war.main.network.packets.UnitChargeSoundPacket;
import minelio.hundred_years_war.main.network.packets.UnitConfigRequestPacket;
import minelio.hundred_years_war.main.network.packets.UnitConfigResponsePacket;
import minelio.hundred_years_war.main.network.packets.UnloadPassengersPacket;
import minelio.hundred_years_war.main.network.packets.UpdateTemplatePropertiesPacket;
import minelio.hundred_years_war.main.network.packets.warehouse.WarehouseDataSyncPacket;
import minelio.hundred_years_war.main.network.packets.warehouse.WarehouseItemData;
import minelio.hundred_years_war.main.network.packets.warehouse.WarehouseItemDepositPacket;
import minelio.hundred_years_war.main.network.packets.warehouse.WarehouseItemRequestPacket;
import minelio.hundred_years_war.main.network.packets.warehouse.WarehouseRangeUpdatePacket;
import minelio.hundred_years_war.main.network.packets.warehouse.WarehouseSortPacket;
import minelio.hundred_years_war.main.spawn.SpawnPointBlockEntity;
import minelio.hundred_years_war.main.spawn.SpawnPointScreenHandler;
import minelio.hundred_years_war.main.supply.SupplyPointBlockEntity;
import minelio.hundred_years_war.main.supply.SupplyPointScreenHandler;
import minelio.hundred_years_war.main.template.HywStructureTemplate;
import minelio.hundred_years_war.main.template.PlacedBuilding;
import minelio.hundred_years_war.main.template.PlacedBuildingRegistry;
import minelio.hundred_years_war.main.template.TemplateMetadata;
import minelio.hundred_years_war.main.utils.CreativeModeSettings;
import minelio.hundred_years_war.main.utils.FreecamStateManager;
import minelio.hundred_years_war.main.utils.GunpowderMuzzleProfile;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;
import minelio.hundred_years_war.main.utils.PlayerSettingsManager;
import minelio.hundred_years_war.main.utils.ServerManager;
import minelio.hundred_years_war.main.utils.SiegeSoundProfile;

/**
 * Centralized packet registration and routing.
 */
public class ServerPacketHandler {

    /**
     * Passed to event.registrar when the single payload type is registered, so the whole tunnelled
     * packet set is registered under this one version string. Adding, removing or reshaping a
     * packet changes what both sides expect to read, and both sides build their tables from the
     * same register() list.
     */
    private static final String PROTOCOL_VERSION = "35";

    /**
     * Receive-side lookup: handleLegacyPayload finds the registration by the id carried inside
     * each payload. It is only written by registerPacket, and only register() calls that, so
     * register() has to run before the first payload arrives. An id missing from this map makes
     * the incoming payload vanish silently. The linked map keeps registration order, though
     * nothing in the routing depends on that order.
     */
    private static final Map<ResourceLocation, PacketRegistration<?>> REGISTRATIONS_BY_ID =
            new LinkedHashMap<>();
    /**
     * Send-side lookup keyed by the packet object's exact runtime class, as toPayload uses
     * packet.getClass(). A subclass of a registered packet type is therefore not found, and
     * toPayload throws IllegalArgumentException for it instead of falling back to the parent's
     * registration.
     */
    private static final Map<Class<?>, PacketRegistration<?>> REGISTRATIONS_BY_CLASS =
            new ConcurrentHashMap<>();

    /**
     * Workstation open requests that are waiting for the client's acknowledgement, keyed by
     * request id. An entry leaves through handleWorkstationAck, through replacement when the same
     * player starts a newer request in sendOpenWorkstationSync, or through the delayed cleanup
     * task once the request reports itself expired.
     */
    private static final Map<UUID, WorkstationOpenRequest> pendingRequests = new ConcurrentHashMap<>();
    /**
     * Player UUID to that player's latest pending workstation request id. It keeps at most one
     * workstation request alive per player: sendOpenWorkstationSync uses the previous value
     * returned by put to evict the older request from pendingRequests, so an acknowledgement for
     * the older id no longer opens anything.
     */
    private static final Map<UUID, UUID> pendingRequestIdsByPlayer = new ConcurrentHashMap<>();
    /**
     * Transport order open requests awaiting acknowledgement, keyed by request id. Unlike
     * workstation requests there is no per-player index, so one player can have several transport
     * order requests pending at once; each leaves only through its acknowledgement or the expiry
     * check of its own cleanup task.
     */
    private static final Map<UUID, TransportOrderOpenRequest> pendingTransportOrderRequests = new ConcurrentHashMap<>();
    /**
     * One background thread runs the delayed pruning tasks for both pending-request maps. Those
     * maps are concurrent because this thread removes entries while other threads add and
     * acknowledge them. The thread is marked daemon so a pending ten-second task never keeps the
     * JVM running at shutdown.
     */
    private static final ScheduledExecutorService cleanupExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "WorkstationRequestCleanup");
        t.setDaemon(true);
        return t;
    });

    /**
     * Registers one bidirectional payload type with handleLegacyPayload as the receive callback
     * for both directions. All per-packet routing happens afterwards by the id inside the payload,
     * so adding a packet only takes a registerPacket line in register(), not another NeoForge
     * registration here.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(PROTOCOL_VERSION);
        registrar.playBidirectional(LegacyPacketPayload.TYPE, LegacyPacketPayload.STREAM_CODEC, ServerPacketHandler::handleLegacyPayload);
    }

    /**
     * Fills both registration tables. Each call pairs a packet class with its static encode and
     * decode methods and a handler; most packets bring their own static handle method, while the
     * ones pointed at methods of this class get their side check and work queuing here.
     * Registering a class again replaces the earlier entry in both maps, because each put
     * overwrites.
     */
    public static void register() {
        registerPacket(NavyCommandPacket.class, NavyCommandPacket::encode, NavyCommandPacket::decode, ServerPacketHandler::handleNavyCommand);
        registerPacket(NavyMovePacket.class, NavyMovePacket::encode, NavyMovePacket::decode, ServerPacketHandler::handleNavyMove);
        registerPacket(NavyEntityAnchorPacket.class, NavyEntityAnchorPacket::encode, NavyEntityAnchorPacket::decode, ServerPacketHandler::handleNavyEntityAnchor);
        registerPacket(NavyPlatformSyncPacket.class, NavyPlatformSyncPacket::encode, NavyPlatformSyncPacket::decode, ServerPacketHandler::handleNavyPlatformSync);
        registerPacket(SelectionPacket.class, SelectionPacket::encode, SelectionPacket::decode, SelectionPacket::handle);
        registerPacket(EquipmentReplaceRequestPacket.class, EquipmentReplaceRequestPacket::encode, EquipmentReplaceRequestPacket::decode, EquipmentReplaceRequestPacket::handle);
        registerPacket(ScrollRecallHintRequestPacket.class, ScrollRecallHintRequestPacket::encode, ScrollRecallHintRequestPacket::decode, ScrollRecallHintRequestPacket::handle);
        registerPacket(ScrollRecallHintResponsePacket.class, ScrollRecallHintResponsePacket::encode, ScrollRecallHintResponsePacket::decode, ScrollRecallHintResponsePacket::handle);
        registerPacket(ScrollSummonConfigOpenPacket.class, ScrollSummonConfigOpenPacket::encode, ScrollSummonConfigOpenPacket::decode, ScrollSummonConfigOpenPacket::handle);
        registerPacket(ScrollSummonConfigUpdatePacket.class, ScrollSummonConfigUpdatePacket::encode, ScrollSummonConfigUpdatePacket::decode, ScrollSummonConfigUpdatePacket::handle);
        registerPacket(NoSupplyDamageHintPacket.class, NoSupplyDamageHintPacket::encode, NoSupplyDamageHintPacket::decode, NoSupplyDamageHintPacket::handle);
        registerPacket(SpoilerUnlockPacket.class, SpoilerUnlockPacket::encode, SpoilerUnlockPacket::decode, SpoilerUnlockPacket::handle);
        registerPacket(FormationSelectionUpdatePacket.class, FormationSelectionUpdatePacket::encode, FormationSelectionUpdatePacket::decode, FormationSelectionUpdatePacket::handle);
        registerPacket(AttackStrategyUpdatePacket.class, AttackStrategyUpdatePacket::encode, AttackStrategyUpdatePacket::decode, AttackStrategyUpdatePacket::handle);
        registerPacket(CommandPacket.class, CommandPacket::encode, CommandPacket::decode, CommandPacket::handle);
        registerPacket(MoveCommandPacket.class, MoveCommandPacket::encode, MoveCommandPacket::decode, MoveCommandPacket::handle);
        registerPacket(TargetUpdatePacket.class, TargetUpdatePacket::encode, TargetUpdatePacket::decode, TargetUpdatePacket::handle);
        registerPacket(MoveAttackCommandPacket.class, MoveAttackCommandPacket::encode, MoveAttackCommandPacket::decode, MoveAttackCommandPacket::handle);
        registerPacket(PatrolPointPacket.class, PatrolPointPacket::encode, PatrolPointPacket::decode, PatrolPointPacket::handle);
        registerPacket(FollowTargetPacket.class, FollowTargetPacket::encode, FollowTargetPacket::decode, FollowTargetPacket::handle);
        registerPacket(EntityNameUpdatePacket.class, EntityNameUpdatePacket::encode, EntityNameUpdatePacket::decode, EntityNameUpdatePacket::handle);
        registerPacket(EntityFollowTogglePacket.class, EntityFollowTogglePacket::encode, EntityFollowTogglePacket::decode, EntityFollowTogglePacket::handle);
        registerPacket(EntityAttackStrategyUpdatePacket.class, EntityAttackStrategyUpdatePacket::encode, EntityAttackStrategyUpdatePacket::decode, EntityAttackStrategyUpdatePacket::handle);
        registerPacket(EntitySkinUpdatePacket.class, EntitySkinUpdatePacket::encode, EntitySkinUpdatePacket::decode, EntitySkinUpdatePacket::handle);
        registerPacket(EntitySkinBatchUpdatePacket.class, EntitySkinBatchUpdatePacket::encode, EntitySkinBatchUpdatePacket::decode, EntitySkinBatchUpdatePacket::handle);
        registerPacket(EntitySkinPackAssignmentPacket.class, EntitySkinPackAssignmentPacket::encode, EntitySkinPackAssignmentPacket::decode, EntitySkinPackAssignmentPacket::handle);
        registerPacket(EntitySkinSyncRequestPacket.class, EntitySkinSyncRequestPacket::encode, EntitySkinSyncRequestPacket::decode, EntitySkinSyncRequestPacket::handle);
        registerPacket(EntitySkinUploadRequestPacket.class, EntitySkinUploadRequestPacket::encode, EntitySkinUploadRequestPacket::decode, EntitySkinUploadRequestPacket::handle);
        registerPacket(EntitySkinUploadChunkPacket.class, EntitySkinUploadChunkPacket::encode, EntitySkinUploadChunkPacket::decode, EntitySkinUploadChunkPacket::handle);
        registerPacket(EntitySkinDownloadChunkPacket.class, EntitySkinDownloadChunkPacket::encode, EntitySkinDownloadChunkPacket::decode, EntitySkinDownloadChunkPacket::handle);
        // Mount requests are routed through handleEntityMountRequest, which passes the sending
        // player to EntityMountRequestPacket.handle instead of handing the packet the raw context.
        registerPacket(EntityMountRequestPacket.class, EntityMountRequestPacket::encode, EntityMountRequestPacket::decode, ServerPacketHandler::handleEntityMountRequest);
        registerPacket(PatrolPointsRequestPacket.class, PatrolPointsRequestPacket::encode, PatrolPointsRequestPacket::decode, PatrolPointsRequestPacket::handle);
        registerPacket(PatrolPointsPacket.class, PatrolPointsPacket::encode, PatrolPointsPacket::decode, PatrolPointsPacket::handle);
        registerPacket(SquadPacket.class, SquadPacket::encode, SquadPacket::decode, SquadPacket::handle);
        registerPacket(SquadCreatePacket.class, SquadCreatePacket::encode, SquadCreatePacket::decode, SquadCreatePacket::handle);
        registerPacket(SquadSelectPacket.class, SquadSelectPacket::encode, SquadSelectPacket::decode, SquadSelectPacket::handle);
        registerPacket(SquadCountRequestPacket.class, SquadCountRequestPacket::encode, SquadCountRequestPacket::decode, SquadCountRequestPacket::handle);
        registerPacket(SquadCountSyncPacket.class, SquadCountSyncPacket::encode, SquadCountSyncPacket::decode, SquadCountSyncPacket::handle);
        registerPacket(CommandStaffAddEntityPacket.class, CommandStaffAddEntityPacket::encode, CommandStaffAddEntityPacket::decode, CommandStaffAddEntityPacket::handle);
        registerPacket(CommandStaffMovePacket.class, CommandStaffMovePacket::encode, CommandStaffMovePacket::decode, CommandStaffMovePacket::handle);
        registerPacket(CommandStaffFollowPacket.class, CommandStaffFollowPacket::encode, CommandStaffFollowPacket::decode, CommandStaffFollowPacket::handle);
        registerPacket(CommandStaffAttackPacket.class, CommandStaffAttackPacket::encode, CommandStaffAttackPacket::decode, CommandStaffAttackPacket::handle);
        registerPacket(TeamInfoResponsePacket.class, TeamInfoResponsePacket::encode, TeamInfoResponsePacket::decode, TeamInfoResponsePacket::handle);
        registerPacket(TeamJoinRequestPacket.class, TeamJoinRequestPacket::encode, TeamJoinRequestPacket::decode, TeamJoinRequestPacket::handle);
        registerPacket(TeamLeaveRequestPacket.class, TeamLeaveRequestPacket::encode, TeamLeaveRequestPacket::decode, TeamLeaveRequestPacket::handle);
        registerPacket(TeamListRequestPacket.class, TeamListRequestPacket::encode, TeamListRequestPacket::decode, TeamListRequestPacket::handle);
        registerPacket(TeamListResponsePacket.class, TeamListResponsePacket::encode, TeamListResponsePacket::decode, TeamListResponsePacket::handle);
        registerPacket(BombardPositionPacket.class, BombardPositionPacket::encode, BombardPositionPacket::decode, BombardPositionPacket::handle);
        registerPacket(RelationRequestPacket.class, RelationRequestPacket::encode, RelationRequestPacket::decode, RelationRequestPacket::handle);
        registerPacket(RelationResponsePacket.class, RelationResponsePacket::encode, RelationResponsePacket::decode, RelationResponsePacket::handle);
        registerPacket(RelationSyncPacket.class, RelationSyncPacket::encode, RelationSyncPacket::decode, RelationSyncPacket::handle);
        registerPacket(RelationUpdatePacket.class, RelationUpdatePacket::encode, RelationUpdatePacket::decode, RelationUpdatePacket::handle);
        registerPacket(TeamApplicationsRequestPacket.class, TeamApplicationsRequestPacket::encode, TeamApplicationsRequestPacket::decode, TeamApplicationsRequestPacket::handle);
        registerPacket(TeamApplicationsResponsePacket.class, TeamApplicationsResponsePacket::encode, TeamApplicationsResponsePacket::decode, TeamApplicationsResponsePacket::handle);
        registerPacket(TeamCreateRequestPacket.class, TeamCreateRequestPacket::encode, TeamCreateRequestPacket::decode, TeamCreateRequestPacket::handle);
        registerPacket(TeamCreateResponsePacket.class, TeamCreateResponsePacket::encode, TeamCreateResponsePacket::decode, TeamCreateResponsePacket::handle);
        registerPacket(TeamInfoRequestPacket.class, TeamInfoRequestPacket::encode, TeamInfoRequestPacket::decode, TeamInfoRequestPacket::handle);
        registerPacket(TeamManageRequestPacket.class, TeamManageRequestPacket::encode, TeamManageRequestPacket::decode, TeamManageRequestPacket::handle);
        registerPacket(TeamMembersRequestPacket.class, TeamMembersRequestPacket::encode, TeamMembersRequestPacket::decode, TeamMembersRequestPacket::handle);
        registerPacket(TeamMembersResponsePacket.class, TeamMembersResponsePacket::encode, TeamMembersResponsePacket::decode, TeamMembersResponsePacket::handle);
        registerPacket(TeamRelationRequestPacket.class, TeamRelationRequestPacket::encode, TeamRelationRequestPacket::decode, TeamRelationRequestPacket::handle);
        registerPacket(TeamRelationResponsePacket.class, TeamRelationResponsePacket::encode, TeamRelationResponsePacket::decode, TeamRelationResponsePacket::handle);
        registerPacket(TeamRelationUpdatePacket.class, TeamRelationUpdatePacket::encode, TeamRelationUpdatePacket::decode, TeamRelationUpdatePacket::handle);
        registerPacket(SiegeModeTogglePacket.class, SiegeModeTogglePacket::encode, SiegeModeTogglePacket::decode, SiegeModeTogglePacket::handle);
        registerPacket(HorseModeTogglePacket.class, HorseModeTogglePacket::encode, HorseModeTogglePacket::decode, HorseModeTogglePacket::handle);
        registerPacket(DismountSelectedPacket.class, DismountSelectedPacket::encode, DismountSelectedPacket::decode, DismountSelectedPacket::handle);
        registerPacket(OpenManualPacket.class, OpenManualPacket::encode, OpenManualPacket::decode, OpenManualPacket::handle);
        registerPacket(OpenRecruitmentPacket.class, OpenRecruitmentPacket::encode, OpenRecruitmentPacket::decode, OpenRecruitmentPacket::handle);
        registerPacket(EntityControlScreenPacket.class, EntityControlScreenPacket::encode, EntityControlScreenPacket::decode, EntityControlScreenPacket::handle);
        registerPacket(EntityHorseTogglePacket.class, EntityHorseTogglePacket::encode, EntityHorseTogglePacket::decode, EntityHorseTogglePacket::handle);
        registerPacket(EntityDismountPacket.class, EntityDismountPacket::encode, EntityDismountPacket::decode, EntityDismountPacket::handle);
        registerPacket(RecruitmentDataRequestPacket.class, RecruitmentDataRequestPacket::encode, RecruitmentDataRequestPacket::decode, RecruitmentDataRequestPacket::handle);
        registerPacket(RecruitmentDataResponsePacket.class, RecruitmentDataResponsePacket::encode, RecruitmentDataResponsePacket::decode, RecruitmentDataResponsePacket::handle);
        registerPacket(RecruitmentConfigUpdatePacket.class, RecruitmentConfigUpdatePacket::encode, RecruitmentConfigUpdatePacket::decode, RecruitmentConfigUpdatePacket::handle);
        registerPacket(PlayerBannerRequestPacket.class, PlayerBannerRequestPacket::encode, PlayerBannerRequestPacket::decode, PlayerBannerRequestPacket::handle);
        registerPacket(PlayerBannerSavePacket.class, PlayerBannerSavePacket::encode, PlayerBannerSavePacket::decode, PlayerBannerSavePacket::handle);
        registerPacket(PlayerBannerSyncPacket.class, PlayerBannerSyncPacket::encode, PlayerBannerSyncPacket::decode, PlayerBannerSyncPacket::handle);
        registerPacket(IronMageCastVisualSyncPacket.class, IronMageCastVisualSyncPacket::encode, IronMageCastVisualSyncPacket::decode, IronMageCastVisualSyncPacket::handle);
        registerPacket(BetterCombatAttackAnimationPacket.class, BetterCombatAttackAnimationPacket::encode, BetterCombatAttackAnimationPacket::decode, BetterCombatAttackAnimationPacket::handle);
        registerPacket(BetterCombatAttackSoundPacket.class, BetterCombatAttackSoundPacket::encode, BetterCombatAttackSoundPacket::decode, BetterCombatAttackSoundPacket::handle);
        registerPacket(BetterCombatAttackParticlePacket.class, BetterCombatAttackParticlePacket::encode, BetterCombatAttackParticlePacket::decode, BetterCombatAttackParticlePacket::handle);
        registerPacket(BetterCombatComboSyncPacket.class, BetterCombatComboSyncPacket::encode, BetterCombatComboSyncPacket::decode, BetterCombatComboSyncPacket::handle);
        registerPacket(RecruitmentOrderPacket.class, RecruitmentOrderPacket::encode, RecruitmentOrderPacket::decode, RecruitmentOrderPacket::handle);
        registerPacket(RecruitmentFlagScreenPacket.class, RecruitmentFlagScreenPacket::encode, RecruitmentFlagScreenPacket::decode, RecruitmentFlagScreenPacket::handle);
        registerPacket(RecruitmentFlagCancelPacket.class, RecruitmentFlagCancelPacket::encode, RecruitmentFlagCancelPacket::decode, RecruitmentFlagCancelPacket::handle);
        registerPacket(FreecamTogglePacket.class, FreecamTogglePacket::encode, FreecamTogglePacket::decode, FreecamTogglePacket::handle);
        registerPacket(ClearFollowTargetPacket.class, ClearFollowTargetPacket::encode, ClearFollowTargetPacket::decode, ClearFollowTargetPacket::handle);
        registerPacket(ClearSelectionPacket.class, ClearSelectionPacket::encode, ClearSelectionPacket::decode, ClearSelectionPacket::handle);
        registerPacket(UnloadPassengersPacket.class, UnloadPassengersPacket::encode, UnloadPassengersPacket::decode, UnloadPassengersPacket::handle);
        registerPacket(TransportActionPacket.class, TransportActionPacket::encode, TransportActionPacket::decode, TransportActionPacket::handle);
        registerPacket(LumberWorkstationRangePacket.class, LumberWorkstationRangePacket::encode, LumberWorkstationRangePacket::decode, LumberWorkstationRangePacket::handle);
        registerPacket(FarmingWorkstationRangePacket.class, FarmingWorkstationRangePacket::encode, FarmingWorkstationRangePacket::decode, FarmingWorkstationRangePacket::handle);
        registerPacket(MiningWorkstationRangePacket.class, MiningWorkstationRangePacket::encode, MiningWorkstationRangePacket::decode, MiningWorkstationRangePacket::handle);
        registerPacket(BreedingWorkstationRangePacket.class, BreedingWorkstationRangePacket::encode, BreedingWorkstationRangePacket::decode, BreedingWorkstationRangePacket::handle);
        registerPacket(FishingWorkstationRangePacket.class, FishingWorkstationRangePacket::encode, FishingWorkstationRangePacket::decode, FishingWorkstationRangePacket::handle);
        registerPacket(CraftingRecipeUpdatePacket.class, CraftingRecipeUpdatePacket::encode, CraftingRecipeUpdatePacket::decode, CraftingRecipeUpdatePacket::handle);
        registerPacket(TransportDataUpdatePacket.class, TransportDataUpdatePacket::encode, TransportDataUpdatePacket::decode, TransportDataUpdatePacket::handle);
        registerPacket(OpenTransportOrderSyncPacket.class, OpenTransportOrderSyncPacket::encode, OpenTransportOrderSyncPacket::decode, OpenTransportOrderSyncPacket::handle);
        registerPacket(OpenTransportOrderAckPacket.class, OpenTransportOrderAckPacket::encode, OpenTransportOrderAckPacket::decode, OpenTransportOrderAckPacket::handle);
        registerPacket(UnbindTransportOrderPacket.class, UnbindTransportOrderPacket::encode, UnbindTransportOrderPacket::decode, UnbindTransportOrderPacket::handle);
        registerPacket(OpenCraftingInventoryPacket.class, OpenCraftingInventoryPacket::encode, OpenCraftingInventoryPacket::decode, OpenCraftingInventoryPacket::handle);
        registerPacket(OpenCraftingRecipePacket.class, OpenCraftingRecipePacket::encode, OpenCraftingRecipePacket::decode, OpenCraftingRecipePacket::handle);
        registerPacket(CreativeSettingsUpdatePacket.class, CreativeSettingsUpdatePacket::encode, CreativeSettingsUpdatePacket::decode, CreativeSettingsUpdatePacket::handle);
        registerPacket(CreativeSettingsSyncPacket.class, CreativeSettingsSyncPacket::encode, CreativeSettingsSyncPacket::decode, CreativeSettingsSyncPacket::handle);
        registerPacket(PlayerSettingsSyncPacket.class, PlayerSettingsSyncPacket::encode, PlayerSettingsSyncPacket::decode, PlayerSettingsSyncPacket::handle);
        registerPacket(FreecamSettingsSyncPacket.class, FreecamSettingsSyncPacket::encode, FreecamSettingsSyncPacket::decode, FreecamSettingsSyncPacket::handle);
        registerPacket(WarehouseItemRequestPacket.class, WarehouseItemRequestPacket::encode, WarehouseItemRequestPacket::decode, WarehouseItemRequestPacket::handle);
        registerPacket(WarehouseSortPacket.class, WarehouseSortPacket::encode, WarehouseSortPacket::decode, WarehouseSortPacket::handle);
        registerPacket(WarehouseRangeUpdatePacket.class, WarehouseRangeUpdatePacket::encode, WarehouseRangeUpdatePacket::decode, WarehouseRangeUpdatePacket::handle);
        registerPacket(WarehouseItemDepositPacket.class, WarehouseItemDepositPacket::encode, WarehouseItemDepositPacket::decode, WarehouseItemDepositPacket::handle);
        registerPacket(SupplyTransferPacket.class, SupplyTransferPacket::encode, SupplyTransferPacket::decode, SupplyTransferPacket::handle);
        registerPacket(PlayerSupplyConvertPacket.class, PlayerSupplyConvertPacket::encode, PlayerSupplyConvertPacket::decode, PlayerSupplyConvertPacket::handle);
        registerPacket(OpenPlayerSupplyPacket.class, OpenPlayerSupplyPacket::encode, OpenPlayerSupplyPacket::decode, OpenPlayerSupplyPacket::handle);
        registerPacket(SupplyRangeTogglePacket.class, SupplyRangeTogglePacket::encode, SupplyRangeTogglePacket::decode, SupplyRangeTogglePacket::handle);
        registerPacket(BuildingToolActionPacket.class, BuildingToolActionPacket::encode, BuildingToolActionPacket::decode, BuildingToolActionPacket::handle);
        registerPacket(TemplateDataRequestPacket.class, TemplateDataRequestPacket::encode, TemplateDataRequestPacket::decode, TemplateDataRequestPacket::handle);
        registerPacket(TemplateDataResponsePacket.class, TemplateDataResponsePacket::encode, TemplateDataResponsePacket::decode, TemplateDataResponsePacket::handle);
        registerPacket(TemplateListRequestPacket.class, TemplateListRequestPacket::encode, TemplateListRequestPacket::decode, TemplateListRequestPacket::handle);
        registerPacket(TemplateListResponsePacket.class, TemplateListResponsePacket::encode, TemplateListResponsePacket::decode, TemplateListResponsePacket::handle);
        registerPacket(LootTableToolInspectRequestPacket.class, LootTableToolInspectRequestPacket::encode, LootTableToolInspectRequestPacket::decode, LootTableToolInspectRequestPacket::handle);
        registerPacket(LootTableToolActionPacket.class, LootTableToolActionPacket::encode, LootTableToolActionPacket::decode, LootTableToolActionPacket::handle);
        registerPacket(LootTableToolStatePacket.class, LootTableToolStatePacket::encode, LootTableToolStatePacket::decode, LootTableToolStatePacket::handle);
        registerPacket(LootTableToolDetailsRequestPacket.class, LootTableToolDetailsRequestPacket::encode, LootTableToolDetailsRequestPacket::decode, LootTableToolDetailsRequestPacket::handle);
        registerPacket(LootTableToolDetailsPacket.class, LootTableToolDetailsPacket::encode, LootTableToolDetailsPacket::decode, LootTableToolDetailsPacket::handle);
        registerPacket(LootTableToolRenderRequestPacket.class, LootTableToolRenderRequestPacket::encode, LootTableToolRenderRequestPacket::decode, LootTableToolRenderRequestPacket::handle);
        registerPacket(LootTableToolRenderDataPacket.class, LootTableToolRenderDataPacket::encode, LootTableToolRenderDataPacket::decode, LootTableToolRenderDataPacket::handle);
        registerPacket(UpdateTemplatePropertiesPacket.class, UpdateTemplatePropertiesPacket::encode, UpdateTemplatePropertiesPacket::decode, UpdateTemplatePropertiesPacket::handle);
        registerPacket(SpawnPointConfigPacket.class, SpawnPointConfigPacket::encode, SpawnPointConfigPacket::decode, SpawnPointConfigPacket::handle);
        registerPacket(OpenWorkstationSyncPacket.class, OpenWorkstationSyncPacket::encode, OpenWorkstationSyncPacket::decode, OpenWorkstationSyncPacket::handle);
        registerPacket(OpenWorkstationAckPacket.class, OpenWorkstationAckPacket::encode, OpenWorkstationAckPacket::decode, OpenWorkstationAckPacket::handle);
        registerPacket(WarehouseDataSyncPacket.class, WarehouseDataSyncPacket::encode, WarehouseDataSyncPacket::decode, WarehouseDataSyncPacket::handle);
        registerPacket(PlacedBuildingSyncPacket.class, PlacedBuildingSyncPacket::encode, PlacedBuildingSyncPacket::decode, PlacedBuildingSyncPacket::handle);
        registerPacket(BuildingActionPacket.class, BuildingActionPacket::encode, BuildingActionPacket::decode, BuildingActionPacket::handle);
        registerPacket(BuildingStatusRequestPacket.class, BuildingStatusRequestPacket::encode, BuildingStatusRequestPacket::decode, BuildingStatusRequestPacket::handle);
        registerPacket(BuildingStatusSyncPacket.class, BuildingStatusSyncPacket::encode, BuildingStatusSyncPacket::decode, BuildingStatusSyncPacket::handle);
        registerPacket(HywHiddenChunkSyncPacket.class, HywHiddenChunkSyncPacket::encode, HywHiddenChunkSyncPacket::decode, HywHiddenChunkSyncPacket::handle);
        registerPacket(HywHiddenChunkRemovePacket.class, HywHiddenChunkRemovePacket::encode, HywHiddenChunkRemovePacket::decode, HywHiddenChunkRemovePacket::handle);
        registerPacket(HywNaturalGenerationLightCompletePacket.class, HywNaturalGenerationLightCompletePacket::encode, HywNaturalGenerationLightCompletePacket::decode, HywNaturalGenerationLightCompletePacket::handle);
        registerPacket(HywNaturalGenerationLightReadyAckPacket.class, HywNaturalGenerationLightReadyAckPacket::encode, HywNaturalGenerationLightReadyAckPacket::decode, HywNaturalGenerationLightReadyAckPacket::handle);
        registerPacket(ArcherAttackModeUpdatePacket.class, ArcherAttackModeUpdatePacket::encode, ArcherAttackModeUpdatePacket::decode, ArcherAttackModeUpdatePacket::handle);
        registerPacket(CombatFormUpdatePacket.class, CombatFormUpdatePacket::encode, CombatFormUpdatePacket::decode, CombatFormUpdatePacket::handle);
        registerPacket(FormationGroupUpdatePacket.class, FormationGroupUpdatePacket::encode, FormationGroupUpdatePacket::decode, FormationGroupUpdatePacket::handle);
        registerPacket(DraggedFormationPacket.class, DraggedFormationPacket::encode, DraggedFormationPacket::decode, DraggedFormationPacket::handle);
        registerPacket(FormationSpacingUpdatePacket.class, FormationSpacingUpdatePacket::encode, FormationSpacingUpdatePacket::decode, FormationSpacingUpdatePacket::handle);
        registerPacket(CombinedFormationUpdatePacket.class, CombinedFormationUpdatePacket::encode, CombinedFormationUpdatePacket::decode, CombinedFormationUpdatePacket::handle);
        registerPacket(FormationFacingUpdatePacket.class, FormationFacingUpdatePacket::encode, FormationFacingUpdatePacket::decode, FormationFacingUpdatePacket::handle);
        registerPacket(ShieldModeUpdatePacket.class, ShieldModeUpdatePacket::encode, ShieldModeUpdatePacket::decode, ShieldModeUpdatePacket::handle);
        registerPacket(FreecamPositionPacket.class, FreecamPositionPacket::encode, FreecamPositionPacket::decode, FreecamPositionPacket::handle);
        registerPacket(RoadNodeDebugPacket.class, RoadNodeDebugPacket::encode, RoadNodeDebugPacket::decode, RoadNodeDebugPacket::handle);
        registerPacket(GroupPathDebugPacket.class, GroupPathDebugPacket::encode, GroupPathDebugPacket::decode, GroupPathDebugPacket::handle);
        registerPacket(StructureAttemptDebugPacket.class, StructureAttemptDebugPacket::encode, StructureAttemptDebugPacket::decode, StructureAttemptDebugPacket::handle);
        // From here the registrations point at handlers of this class, split into server-bound
        // ones that queue work with the sender and client-bound ones that call ClientPacketHandler
        // under the Dist.CLIENT guard.
        registerPacket(CombatBloodPacket.class, CombatBloodPacket::encode, CombatBloodPacket::decode, ServerPacketHandler::handleCombatBlood);
        registerPacket(UnitChargeSoundPacket.class, UnitChargeSoundPacket::encode, UnitChargeSoundPacket::decode, ServerPacketHandler::handleUnitChargeSound);
        registerPacket(SiegeSoundPacket.class, SiegeSoundPacket::encode, SiegeSoundPacket::decode, ServerPacketHandler::handleSiegeSound);
        registerPacket(ArmyActionPacket.class, ArmyActionPacket::encode, ArmyActionPacket::decode, ServerPacketHandler::handleArmyAction);
        registerPacket(CommandMarkerRequestPacket.class, CommandMarkerRequestPacket::encode, CommandMarkerRequestPacket::decode, ServerPacketHandler::handleCommandMarkerRequest);
        registerPacket(ArmyStatePacket.class, ArmyStatePacket::encode, ArmyStatePacket::decode, ServerPacketHandler::handleArmyState);
        registerPacket(CommandMarkerAckPacket.class, CommandMarkerAckPacket::encode, CommandMarkerAckPacket::decode, ServerPacketHandler::handleCommandMarkerAck);

        // Tool state, army map, siege control, sail, muzzle, gunpowder sound, unit config and hull
        // interaction packets follow the same two handler shapes as the block above.
        registerPacket(AttributeToolActionPacket.class, AttributeToolActionPacket::encode, AttributeToolActionPacket::decode, ServerPacketHandler::handleAttributeToolAction);
        registerPacket(AttributeToolStatePacket.class, AttributeToolStatePacket::encode, AttributeToolStatePacket::decode, ServerPacketHandler::handleAttributeToolState);
        registerPacket(ArmyMapRequestPacket.class, ArmyMapRequestPacket::encode, ArmyMapRequestPacket::decode, ServerPacketHandler::handleArmyMapRequest);
        registerPacket(SiegePlayerControlPacket.class, SiegePlayerControlPacket::encode, SiegePlayerControlPacket::decode, ServerPacketHandler::handleSiegePlayerControl);
        registerPacket(NavySailPacket.class, NavySailPacket::encode, NavySailPacket::decode, ServerPacketHandler::handleNavySail);
        registerPacket(GunpowderMuzzlePacket.class, GunpowderMuzzlePacket::encode, GunpowderMuzzlePacket::decode, ServerPacketHandler::handleGunpowderMuzzle);
        registerPacket(GunpowderSoundPacket.class, GunpowderSoundPacket::encode, GunpowderSoundPacket::decode, ServerPacketHandler::handleGunpowderSound);
        registerPacket(UnitConfigRequestPacket.class, UnitConfigRequestPacket::encode, UnitConfigRequestPacket::decode, ServerPacketHandler::handleUnitConfigRequest);
        registerPacket(UnitConfigResponsePacket.class, UnitConfigResponsePacket::encode, UnitConfigResponsePacket::decode, ServerPacketHandler::handleUnitConfigResponse);
        registerPacket(NavyHullInteractPacket.class, NavyHullInteractPacket::encode, NavyHullInteractPacket::decode, ServerPacketHandler::handleNavyHullInteract);
    }

    // Each packet is keyed by its lower-cased simple class name under the mod namespace.
    private static <T> void registerPacket(Class<T> type, Encoder<T> encoder, Decoder<T> decoder, Handler<T> handler) {
        // Worked example: NavyCommandPacket becomes hundred_years_war:navycommandpacket.
        // Locale.ROOT keeps the lowering the same whatever the server's default locale is. Since
        // the package is ignored, two packet classes whose simple names are equal once lowered
        // would share one id, and the later registration would replace the earlier one in
        // REGISTRATIONS_BY_ID while both stayed in REGISTRATIONS_BY_CLASS.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("hundred_years_war",
                type.getSimpleName().toLowerCase(Locale.ROOT));
        // The same registration object goes into both maps, so the sending and receiving paths
        // always agree on the id, codec and handler used for a given class.
        PacketRegistration<T> registration = new PacketRegistration<>(id, type, encoder, decoder, handler);
        REGISTRATIONS_BY_ID.put(id, registration);
        REGISTRATIONS_BY_CLASS.put(type, registration);
    }

    /**
     * Server-bound mount request. On the server the work is queued through ctx.enqueueWork and
     * then given the sending player; a copy that arrives on the client side queues nothing. The
     * packet is marked handled on either side.
     */
    private static void handleEntityMountRequest(EntityMountRequestPacket msg, Supplier<PacketContext> contextSupplier) {
        PacketContext ctx = contextSupplier.get();
        // The payload type is registered in both directions, so each handler itself decides on
        // which side it may act by checking where the payload was received.
        if (ctx.getDirection().getReceptionSide().isServer()) {
            // The sender is read inside the queued task, so the handle method receives the player
            // as known to the context when the task runs, not when the bytes arrived.
            ctx.enqueueWork(() -> EntityMountRequestPacket.handle(ctx.getSender(), msg));
        }
        // Set whether or not any work was queued, so a packet received on the wrong side is still
        // reported as handled.
        ctx.setPacketHandled(true);
    }

    /**
     * Server side of the unit config exchange; passes the sender and message to
     * UnitConfigRequestPacket.handle. The reply path in this class is sendUnitConfigResponse,
     * which can split its answer over several packets.
     */
    private static void handleUnitConfigRequest(UnitConfigRequestPacket msg, Supplier<PacketContext> contextSupplier) {
        PacketContext ctx = contextSupplier.get();
        if (ctx.getDirection().getReceptionSide().isServer()) {
            ctx.enqueueWork(() -> UnitConfigRequestPacket.handle(ctx.getSender(), msg));
        }
        ctx.setPacketHandled(true);
    }

    /**
     * Client side of the unit config exchange. Each response part is given to
     * ClientPacketHandler.onUnitConfigResponse through the packet's handle method; parts come as
     * separate packets because sendUnitConfigResponse splits the JSON, all sharing one request id.
     */
    private static void handleUnitConfigResponse(UnitConfigResponsePacket msg, Supplier<PacketContext> contextSupplier) {
        PacketContext ctx = contextSupplier.get();
        if (ctx.getDirection().getReceptionSide().isClient()) {
            // The double lambda wraps the ClientPacketHandler method reference in a supplier of a
            // Runnable, so that client-side class is only reached when NeoForgeDistExecutor
            // invokes the outer supplier for Dist.CLIENT; on a dedicated server nothing inside
            // runs.
            ctx.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> msg.handle(ClientPacketHandler::onUnitConfigResponse)));
        }
        ctx.setPacketHandled(true);
    }

    /**
     * Server-bound siege control input; queued and then passed to SiegePlayerControlPacket.handle
     * with the sending player.
     */
    private static void handleSiegePlayerControl(SiegePlayerControlPacket msg, Supplier<PacketContext> contextSupplier) {
        PacketContext ctx = contextSupplier.get();
        if (ctx.getDirection().getReceptionSide().isServer()) {
            ctx.enqueueWork(() -> SiegePlayerControlPacket.handle(ctx.getSender(), msg));
        }
        ctx.setPacketHandled(true);
    }

    /**
     * Server-bound sail control. This one calls NavySailPacket.handlePacket rather than a method
     * named handle, again with the sending player, and only when received on the server.
     */
    private static void handleNavySail(NavySailPacket msg, Supplier<PacketContext> contextSupplier) {
        PacketContext ctx = contextSupplier.get();
        if (ctx.getDirection().getReceptionSide().isServer()) {
            ctx.enqueueWork(() -> NavySailPacket.handlePacket(ctx.getSender(), msg));
        }
        ctx.setPacketHandled(true);
    }

    /**
     * The hull interaction reach is exactly the player's current entity interaction range, so
     * anything that changes that range for a player changes this reach as well.
     */
    public static double navyHullInteractionReach(Player player) {
        return player.entityInteractionRange();
    }

    /**
     * Server-bound hull interaction, queued and passed to NavyHullInteractPacket.handle together
     * with the sender.
     */
    private static void handleNavyHullInteract(NavyHullInteractPacket msg, Supplier<PacketContext> contextSupplier) {
        PacketContext ctx = contextSupplier.get();
        if (ctx.getDirection().getReceptionSide().isServer()) {
            ctx.enqueueWork(() -> NavyHullInteractPacket.handle(ctx.getSender(), msg));
        }
        ctx.setPacketHandled(true);
    }

    /**
     * Server-bound navy command, queued with the sending player; a copy received by a client is
     * marked handled and dropped.
     */
    private static void handleNavyCommand(NavyCommandPacket msg, Supplier<PacketContext> contextSupplier) {
        PacketContext ctx = contextSupplier.get();
        if (ctx.getDirection().getReceptionSide().isServer()) {
            ctx.enqueueWork(() -> NavyCommandPacket.handle(ctx.getSender(), msg));
        }
        ctx.setPacketHandled(true);
    }

    /**
     * Server-bound navy move order with the same side check and sender lookup as the navy command
     * handler.
     */
    private static void handleNavyMove(NavyMovePacket msg, Supplier<PacketContext> contextSupplier) {
        PacketContext ctx = contextSupplier.get();
        if (ctx.getDirection().getReceptionSide().isServer()) {
            ctx.enqueueWork(() -> NavyMovePacket.handle(ctx.getSender(), msg));
        }
        ctx.setPacketHandled(true);
    }

    /**
     * Encodes once through toPayload and sends to every player tracking the ship entity; players
     * who do not track it, including those near it in freecam only, receive nothing from this
     * call.
     */
    public static void sendNavyEntityAnchor(LivingEntity ship, NavyEntityAnchorPacket msg) {
        PacketDistributor.sendToPlayersTrackingEntity(ship, toPayload(msg));
    }

    /**
     * Single-player send; the client side is handled by handleNavyPlatformSync.
     */
    public static void sendNavyPlatformSync(ServerPlayer player, NavyPlatformSyncPacket msg) {
        sendToPlayer(msg, player);
    }

    /**
     * Client end of sendNavyEntityAnchor. Received on the server, the packet queues nothing and is
     * only marked handled.
     */
    private static void handleNavyEntityAnchor(NavyEntityAnchorPacket msg, Supplier<PacketContext> contextSupplier) {
        PacketContext ctx = contextSupplier.get();
        if (ctx.getDirection().getReceptionSide().isClient()) {
            ctx.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> msg.handle(minelio.hundred_years_war.client.network.ClientPacketHandler::onNavyEntityAnchor)));
        }
        ctx.setPacketHandled(true);
    }

    /**
     * Client end of sendNavyPlatformSync, forwarded to ClientPacketHandler.onNavyPlatformSync
     * through the packet's handle method.
     */
    private static void handleNavyPlatformSync(NavyPlatformSyncPacket msg, Supplier<PacketContext> contextSupplier) {
        PacketContext ctx = contextSupplier.get();
        if (ctx.getDirection().getReceptionSide().isClient()) {
            ctx.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> msg.handle(minelio.hundred_years_war.client.network.ClientPacketHandler::onNavyPlatformSync)));
        }
        ctx.setPacketHandled(true);
    }

    public static void sendRelationResponse(ServerPlayer player, RelationResponsePacket msg) {
        sendToPlayer(msg, player);
    }

    public static void sendRecruitmentData(ServerPlayer player, RecruitmentDataResponsePacket msg) {
        sendToPlayer(msg, player);
    }

    /**
     * Splits the JSON with UnitConfigResponsePacket.split and sends the parts in iteration order
     * to one player. Every part is built with the same requestId, so the client side can tie all
     * parts to one request; if split returns no packets, nothing is sent at all.
     */
    public static void sendUnitConfigResponse(ServerPlayer player, int requestId, JsonObject json) {
        for (UnitConfigResponsePacket packet : UnitConfigResponsePacket.split(requestId, json)) {
            sendToPlayer(packet, player);
        }
    }

    /**
     * Builds the relation snapshot for this player with RelationSyncPacket.createFor and sends it
     * to that player only.
     */
    public static void sendRelationSync(ServerPlayer player) {
        RelationSyncPacket msg = RelationSyncPacket.createFor(player);
        sendToPlayer(msg, player);
    }

    /**
     * Unlike the typed handlers, it takes a wildcard supplier and casts its result to
     * PacketContext, which throws ClassCastException for any other object. It queues work only on
     * the server, skips it if the sender is null, and then calls
     * RelationRequestPacket.handlePacket with the player alone, since no message object is passed
     * in.
     */
    public static void handleRelationRequest(Supplier<?> contextSupplier) {
        PacketContext ctx = (PacketContext) contextSupplier.get();
        if (ctx.getDirection().getReceptionSide().isServer()) {
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                if (player != null) {
                    RelationRequestPacket.handlePacket(player);
                }
            });
        }
        ctx.setPacketHandled(true);
    }

    /**
     * Client-side relation update with the same cast as handleRelationRequest. Here the message
     * goes straight to ClientPacketHandler.onRelationSync instead of through a handle method on
     * the packet, still behind the Dist.CLIENT guard.
     */
    public static void handleRelationSync(RelationSyncPacket msg, Supplier<?> contextSupplier) {
        PacketContext ctx = (PacketContext) contextSupplier.get();
        if (ctx.getDirection().getReceptionSide().isClient()) {
            ctx.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandler.onRelationSync(msg)));
        }
        ctx.setPacketHandled(true);
    }

    /**
     * Client end of sendCommandMarkerAck, forwarded to ClientPacketHandler.onCommandMarkerAck.
     */
    private static void handleCommandMarkerAck(CommandMarkerAckPacket msg, Supplier<PacketContext> contextSupplier) {
        PacketContext ctx = contextSupplier.get();
        if (ctx.getDirection().getReceptionSide().isClient()) {
            ctx.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> msg.handle(minelio.hundred_years_war.client.network.ClientPacketHandler::onCommandMarkerAck)));
        }
        ctx.setPacketHandled(true);
    }

    /**
     * Server-bound command marker request; the acknowledgement travels back through
     * sendCommandMarkerAck.
     */
    private static void handleCommandMarkerRequest(CommandMarkerRequestPacket msg, Supplier<PacketContext> contextSupplier) {
        PacketContext ctx = contextSupplier.get();
        if (ctx.getDirection().getReceptionSide().isServer()) {
            ctx.enqueueWork(() -> CommandMarkerRequestPacket.handle(ctx.getSender(), msg));
        }
        ctx.setPacketHandled(true);
    }

    public static void sendCommandMarkerAck(ServerPlayer player, CommandMarkerAckPacket msg) {
        sendToPlayer(msg, player);
    }

    /**
     * Reuses SquadPacket to push a list of entity UUIDs to one player; an empty list is still
     * encoded and sent.
     */
    public static void sendMarchSelection(ServerPlayer player, List<UUID> entities) {
        sendToPlayer(new SquadPacket(entities), player);
    }

    public static void sendArmyState(ServerPlayer player, ArmyStatePacket msg) {
        sendToPlayer(msg, player);
    }

    public static void sendAttributeToolState(ServerPlayer player, AttributeToolStatePacket msg) {
        sendToPlayer(msg, player);
    }

    /**
     * Server-bound army action, queued and passed to ArmyActionPacket.handle with the sender.
     */
    private static void handleArmyAction(ArmyActionPacket msg, Supplier<PacketContext> contextSupplier) {
        PacketContext ctx = contextSupplier.get();
        if (ctx.getDirection().getReceptionSide().isServer()) {
            ctx.enqueueWork(() -> ArmyActionPacket.handle(ctx.getSender(), msg));
        }
        ctx.setPacketHandled(true);
    }

    /**
     * Server-bound army map request; any reply is left to ArmyMapRequestPacket.handle.
     */
    private static void handleArmyMapRequest(ArmyMapRequestPacket msg, Supplier<PacketContext> contextSupplier) {
        PacketContext ctx = contextSupplier.get();
        if (ctx.getDirection().getReceptionSide().isServer()) {
            ctx.enqueueWork(() -> ArmyMapRequestPacket.handle(ctx.getSender(), msg));
        }
        ctx.setPacketHandled(true);
    }

    /**
     * Server-bound attribute tool action; the state reply path in this class is
     * sendAttributeToolState.
     */
    private static void handleAttributeToolAction(AttributeToolActionPacket msg, Supplier<PacketContext> contextSupplier) {
        PacketContext ctx = contextSupplier.get();
        if (ctx.getDirection().getReceptionSide().isServer()) {
            ctx.enqueueWork(() -> AttributeToolActionPacket.handle(ctx.getSender(), msg));
        }
        ctx.setPacketHandled(true);
    }

    /**
     * Client end of sendArmyState, forwarded to ClientPacketHandler.onArmyState.
     */
    private static void handleArmyState(ArmyStatePacket msg, Supplier<PacketContext> contextSupplier) {
        PacketContext ctx = contextSupplier.get();
        if (ctx.getDirection().getReceptionSide().isClient()) {
            ctx.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> msg.handle(minelio.hundred_years_war.client.network.ClientPacketHandler::onArmyState)));
        }
        ctx.setPacketHandled(true);
    }

    /**
     * Client end of sendAttributeToolState, forwarded to ClientPacketHandler.onAttributeToolState.
     */
    private static void handleAttributeToolState(AttributeToolStatePacket msg, Supplier<PacketContext> contextSupplier) {
        PacketContext ctx = contextSupplier.get();
        if (ctx.getDirection().getReceptionSide().isClient()) {
            ctx.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> msg.handle(minelio.hundred_years_war.client.network.ClientPacketHandler::onAttributeToolState)));
        }
        ctx.setPacketHandled(true);
    }

    /**
     * Sends a vanilla sound packet only to players whose body is at least 64 blocks from the sound
     * while their freecam camera is closer than 64 blocks. Players near the sound in body are left
     * out entirely by this method. It bypasses the packet tables and writes straight to each
     * player's connection.
     */
    public static void sendFreecamExplosionSound(
            ServerLevel level,
            double x,
            double y,
            double z,
            Holder<SoundEvent> sound
    ) {
        // Squared so the checks can use distanceToSqr without square roots: 64 blocks becomes
        // 4096.
        double freecamVisibilityRangeSqr = 64.0 * 64.0;
        ClientboundSoundPacket trackedPlayerPacket = null;
        for (ServerPlayer player : level.players()) {
            // Strictly less than 4096 skips the player, so a body exactly 64 blocks away is still
            // considered.
            if (player.distanceToSqr(x, y, z) < freecamVisibilityRangeSqr) {
                continue;
            }
            // Players not in freecam get nothing here, however close their body is to the sound.
            if (!FreecamStateManager.isPlayerInFreecam(player)) {
                continue;
            }
            Vec3 freecamPosition = FreecamStateManager.getPlayerFreecamPosition(player);
            // No known camera position, or a camera 64 or more blocks away, ends this player's
            // turn. Example: body 100 blocks away gives 10000, not under 4096, so it passes the
            // first check; camera 20 blocks away gives 400, under 4096, so the sound is sent.
            if (freecamPosition == null || freecamPosition.distanceToSqr(x, y, z) >= freecamVisibilityRangeSqr) {
                continue;
            }
            // Built lazily on the first qualifying player, so all recipients share one pitch and
            // seed and no random numbers are drawn when nobody qualifies.
            if (trackedPlayerPacket == null) {
                ThreadLocalRandom random = ThreadLocalRandom.current();
                // Each nextFloat is in [0, 1), so their difference is in (-1, 1) and the pitch
                // falls in (0.56, 0.84). Example: 0.9 and 0.4 give (1 + 0.5 × 0.2) × 0.7 = 0.77.
                float pitch = (1.0F + (random.nextFloat() - random.nextFloat()) * 0.2F) * 0.7F;
                // Fixed volume 4.0F on the BLOCKS source, with a seed drawn from the same
                // thread-local generator.
                trackedPlayerPacket = new ClientboundSoundPacket(
                        sound,
                        SoundSource.BLOCKS,
                        x,
                        y,
                        z,
                        4.0F,
                        pitch,
                        random.nextLong()
                );
            }
            player.connection.send(trackedPlayerPacket);
        }
    }

    /**
     * Starts or stops a unit's charge sound while keeping the caller's listener set in step.
     * Starting sends to every player in range and records them; stopping sends the same kind of
     * packet, with charging false, only to recorded listeners still online and then empties the
     * set. The caller owns listeners and must pass the same set object to the start and the stop
     * of one charge.
     */
    public static void sendUnitChargeSound(BaseCombatEntity entity, boolean charging, boolean female,
                                           float volume, float roundedPitch, Set<UUID> listeners) {
        // Outside a server level it returns before building a packet or touching listeners.
        if (!(entity.level() instanceof ServerLevel level)) return;
        UnitChargeSoundPacket packet = new UnitChargeSoundPacket(
                level.dimension().location(), entity.getUUID(), entity.getId(), entity.position(),
                charging, female, entity.getSoundSource(), volume, roundedPitch);
        if (charging) {
            for (ServerPlayer player : level.players()) {
                // The hearing origin is the freecam camera when the player has one, otherwise the
                // body, so a player can hear a charge near their camera while their body is far
                // away.
                Vec3 origin = FreecamStateManager.isPlayerInFreecam(player) ? FreecamStateManager.getPlayerFreecamPosition(player) : null;
                if (origin == null) origin = player.position();
                // Range is 32 blocks, 1024 squared and inclusive: a camera 30 blocks away (900)
                // hears it, one 33 blocks away (1089) does not.
                if (origin.distanceToSqr(entity.position()) > 32.0 * 32.0) continue;
                sendUnitChargeSoundToPlayer(packet, player);
                // Because listeners is a Set, a repeated start keeps one entry per player even
                // though the packet is sent again on every call.
                listeners.add(player.getUUID());
            }
            return;
        }
        // On stop the range is not checked again, so anyone who heard the start also hears the
        // stop even after moving away.
        for (UUID playerId : listeners) {
            // A listener who has logged out comes back null from the player list and is skipped.
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
            if (player != null) sendUnitChargeSoundToPlayer(packet, player);
        }
        listeners.clear();
    }

    /**
     * Keeps one sound lane of a siege entity in step for every nearby player. Each call works out
     * who is in range now, sends START or UPDATE to them, sends STOP to everyone who heard the
     * lane before but is no longer in range, and then makes listeners equal to the new set. The
     * caller owns listeners and passes the same set on every call for that lane.
     */
    public static void sendSiegeSound(BaseCombatEntity entity, int lane, SiegeSoundPacket.Action action,
                                      SiegeSoundProfile profile, float volume, float roundedPitch, Set<UUID> listeners) {
        // Outside a server level nothing is sent and listeners stays unchanged.
        if (!(entity.level() instanceof ServerLevel level)) return;
        // Built up front and shared by every player who drops out during this call, so it carries
        // the current position, profile, volume and pitch.
        SiegeSoundPacket stop = new SiegeSoundPacket(level.dimension().location(), entity.getUUID(), entity.getId(),
                entity.position(), lane, SiegeSoundPacket.Action.STOP, profile, entity.getSoundSource(), volume, roundedPitch);
        // Fresh set for this call; it replaces the contents of listeners at the end.
        Set<UUID> currentListeners = new HashSet<>();
        // A STOP action skips the range loop, leaving currentListeners empty, so every previous
        // listener is sent STOP below and listeners ends up empty.
        if (action != SiegeSoundPacket.Action.STOP) {
            // Range is the profile's range plus 8 blocks, compared squared: a range of 24 gives 32
            // × 32 = 1024.
            double maxDistanceSqr = (double) (profile.range + 8.0F) * (double) (profile.range + 8.0F);
            for (ServerPlayer player : level.players()) {
                Vec3 origin = FreecamStateManager.isPlayerInFreecam(player) ? FreecamStateManager.getPlayerFreecamPosition(player) : null;
                if (origin == null) origin = player.position();
                if (origin.distanceToSqr(entity.position()) > maxDistanceSqr) continue;
                currentListeners.add(player.getUUID());
                // Players who were not already listening get START instead of UPDATE.
                SiegeSoundPacket.Action effectiveAction = action == SiegeSoundPacket.Action.UPDATE
                        && listeners.contains(player.getUUID()) ? action : SiegeSoundPacket.Action.START;
                // A new packet per player because the action can differ between them. Example:
                // listeners {A, B}, action UPDATE, A and C in range now: A gets UPDATE, C gets
                // START, and the loop below sends STOP to B, leaving listeners {A, C}. With action
                // START everyone in range gets START.
                sendSiegeSoundToPlayer(new SiegeSoundPacket(level.dimension().location(), entity.getUUID(), entity.getId(), entity.position(), lane, effectiveAction, profile, entity.getSoundSource(), volume, roundedPitch), player);
            }
        }
        // Players who stayed in range are skipped; those who left, or all previous listeners when
        // the action was STOP, get the shared STOP packet, and ones no longer online are skipped.
        for (UUID playerId : listeners) {
            if (currentListeners.contains(playerId)) continue;
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
            if (player != null) sendSiegeSoundToPlayer(stop, player);
        }
        // Clear then addAll changes the contents in place, so the caller keeps the same set object
        // for the next call.
        listeners.clear();
        listeners.addAll(currentListeners);
    }

    /**
     * Both sound helpers funnel into sendToPlayer, so these packets travel in the shared payload
     * like every registered packet and must stay registered.
     */
    private static void sendSiegeSoundToPlayer(SiegeSoundPacket packet, ServerPlayer player) {
        sendToPlayer(packet, player);
    }

    private static void sendUnitChargeSoundToPlayer(UnitChargeSoundPacket packet, ServerPlayer player) {
        sendToPlayer(packet, player);
    }

    /**
     * Client end of sendCombatBlood, forwarded to ClientPacketHandler.onCombatBlood; received on
     * the server it queues nothing.
     */
    private static void handleCombatBlood(CombatBloodPacket msg, Supplier<PacketContext> suppliedContext) {
        PacketContext ctx = suppliedContext.get();
        if (ctx.getDirection().getReceptionSide().isClient()) {
            ctx.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> msg.handle(minelio.hundred_years_war.client.network.ClientPacketHandler::onCombatBlood)));
        }
        ctx.setPacketHandled(true);
    }

    /**
     * Client end of sendUnitChargeSound; start and stop arrive as the same packet type, told apart
     * by its charging field.
     */
    private static void handleUnitChargeSound(UnitChargeSoundPacket msg, Supplier<PacketContext> suppliedContext) {
        PacketContext ctx = suppliedContext.get();
        if (ctx.getDirection().getReceptionSide().isClient()) {
            ctx.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> msg.handle(minelio.hundred_years_war.client.network.ClientPacketHandler::onUnitChargeSound)));
        }
        ctx.setPacketHandled(true);
    }

    /**
     * Client end of sendSiegeSound; START, UPDATE and STOP all arrive here and go to
     * ClientPacketHandler.onSiegeSound.
     */
    private static void handleSiegeSound(SiegeSoundPacket msg, Supplier<PacketContext> suppliedContext) {
        PacketContext ctx = suppliedContext.get();
        if (ctx.getDirection().getReceptionSide().isClient()) {
            ctx.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> msg.handle(minelio.hundred_years_war.client.network.ClientPacketHandler::onSiegeSound)));
        }
        ctx.setPacketHandled(true);
    }

    /**
     * Client end of sendGunpowderSound, forwarded to ClientPacketHandler.onGunpowderSound.
     */
    private static void handleGunpowderSound(GunpowderSoundPacket msg, Supplier<PacketContext> suppliedContext) {
        PacketContext ctx = suppliedContext.get();
        if (ctx.getDirection().getReceptionSide().isClient()) {
            ctx.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> msg.handle(minelio.hundred_years_war.client.network.ClientPacketHandler::onGunpowderSound)));
        }
        ctx.setPacketHandled(true);
    }

    /**
     * Client end of both muzzle send paths, with or without a naval source, forwarded to
     * ClientPacketHandler.onGunpowderMuzzle.
     */
    private static void handleGunpowderMuzzle(GunpowderMuzzlePacket msg, Supplier<PacketContext> suppliedContext) {
        PacketContext ctx = suppliedContext.get();
        if (ctx.getDirection().getReceptionSide().isClient()) {
            ctx.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> msg.handle(minelio.hundred_years_war.client.network.ClientPacketHandler::onGunpowderMuzzle)));
        }
        ctx.setPacketHandled(true);
    }

    /**
     * Sends one gunpowder shot sound to every player whose camera or eyes are within the profile's
     * range plus 16 blocks. Non-server levels and profiles that are not gunpowder return at once
     * without sending.
     */
    public static void sendGunpowderSound(Level world, SiegeSoundProfile profile, Vec3 pos, SoundSource source, float volume, float pitch) {
        if (!(world instanceof ServerLevel level) || !profile.isGunpowder()) return;
        // Any non-finite coordinate ends the call before a packet is built or a random index is
        // drawn.
        if (!Double.isFinite(pos.x) || !Double.isFinite(pos.y) || !Double.isFinite(pos.z)) return;
        // One of two variants, 0 or 1, picked once per shot, so every listener receives the same
        // index.
        int index = ThreadLocalRandom.current().nextInt(2);
        GunpowderSoundPacket packet = new GunpowderSoundPacket(level.dimension().location(), profile,
                index, pos, source, volume, pitch);
        // Squared reach, inclusive: a profile range of 24 gives 40 × 40 = 1600, so a listener 40
        // blocks away still receives it.
        double maxDistanceSqr = (double) (profile.range + 16.0F) * (profile.range + 16.0F);
        for (ServerPlayer player : level.players()) {
            Vec3 origin = FreecamStateManager.isPlayerInFreecam(player)
                    ? FreecamStateManager.getPlayerFreecamPosition(player) : null;
            // The fallback is the eye position here, while the other distance checks in this class
            // fall back to the body position.
            if (origin == null) origin = player.getEyePosition();
            if (origin.distanceToSqr(pos) <= maxDistanceSqr) sendToPlayer(packet, player);
        }
    }

    /**
     * Public entry for effects with no ship attached; the packet's naval source is null.
     */
    public static void sendGunpowderMuzzle(Level world, GunpowderMuzzleProfile profile, Vec3 origin, Vec3 direction) {
        sendGunpowderMuzzle(world, profile, origin, direction, null);
    }

    /**
     * Builds the muzzle effect from the ship's particle pose for the given cannon index and
     * returns without sending when no pose comes back. The naval source carries the ship's id,
     * UUID, cannon index and the pose's up vector, and the profile is always NAVAL_CANNON.
     */
    public static void sendNavalCannonMuzzle(AbstractGalleyEntity ship, int cannonIndex) {
        AbstractGalleyEntity.CannonParticlePose pose = ship.getCannonParticlePose(cannonIndex, 0.0F);
        if (pose == null) return;
        sendGunpowderMuzzle(ship.level(), GunpowderMuzzleProfile.NAVAL_CANNON, pose.muzzle(), pose.direction(),
                new GunpowderMuzzlePacket.NavalSource(ship.getId(), ship.getUUID(), cannonIndex, pose.up()));
    }

    /**
     * Shared body of both muzzle senders; validates the vectors, normalizes the direction, then
     * sends to every player whose camera or body is within 96 blocks of the muzzle.
     */
    private static void sendGunpowderMuzzle(Level world, GunpowderMuzzleProfile profile, Vec3 origin,
                                            Vec3 direction, GunpowderMuzzlePacket.NavalSource navalSource) {
        if (!(world instanceof ServerLevel level)) return;
        // A direction that is not finite or whose squared length is under 1.0E-8, a length under
        // 1.0E-4, is rejected before normalize, so the packet only ever carries a direction
        // normalized from a vector of usable length.
        if (!Double.isFinite(direction.lengthSqr()) || direction.lengthSqr() < 1.0E-8D) return;
        if (!Double.isFinite(origin.x) || !Double.isFinite(origin.y) || !Double.isFinite(origin.z)) return;
        // Only the direction is normalized; the origin goes into the packet as given.
        GunpowderMuzzlePacket packet = new GunpowderMuzzlePacket(level.dimension().location(), profile,
                origin, direction.normalize(), navalSource);
        // A fixed 96-block reach for every profile, 9216 squared and inclusive, unlike the
        // profile-based reach of the gunpowder sound.
        double maxDistanceSqr = 96.0D * 96.0D;
        for (ServerPlayer player : level.players()) {
            Vec3 playerOrigin = FreecamStateManager.isPlayerInFreecam(player)
                    ? FreecamStateManager.getPlayerFreecamPosition(player) : null;
            if (playerOrigin == null) { playerOrigin = player.position(); }
            if (playerOrigin.distanceToSqr(origin) <= maxDistanceSqr) sendToPlayer(packet, player);
        }
    }

    /**
     * Blood effect for players whose camera or body is within 96 blocks of the impact point, 9216
     * squared and inclusive. The packet records the target's id, whether the target is a
     * BaseCombatSupport, the amount, the impact point and the strike direction.
     */
    public static void sendCombatBlood(ServerLevel level, LivingEntity target,
                                       int amount, Vec3 impactPoint, Vec3 strikeDirection) {
        CombatBloodPacket packet = new CombatBloodPacket(target.getId(), target instanceof BaseCombatSupport, amount,
                impactPoint, strikeDirection);
        double maxDistanceSqr = 96.0D * 96.0D;
        for (ServerPlayer player : level.players()) {
            Vec3 origin = FreecamStateManager.isPlayerInFreecam(player)
                    ? FreecamStateManager.getPlayerFreecamPosition(player)
                    : null;
            if (origin == null) origin = player.position();
            if (origin.distanceToSqr(impactPoint) <= maxDistanceSqr) {
                sendToPlayer(packet, player);
            }
        }
    }

    public static void init() {}

    /**
     * Writes one packet of type T into a buffer; only PacketRegistration.encode calls it while
     * building an outgoing payload.
     */
    @FunctionalInterface
    private interface Encoder<T> {
        void encode(T value, FriendlyByteBuf buf);
    }

    /**
     * Reads one packet back from the bytes of a received payload. The buffer is released right
     * after decode returns, so the decoded packet must not keep references into that buffer.
     */
    @FunctionalInterface
    private interface Decoder<T> {
        T decode(FriendlyByteBuf buf);
    }

    /**
     * Gets the decoded packet and a supplier of the wrapper context; in this class the supplier
     * always returns the single PacketContext built in PacketRegistration.handle.
     */
    @FunctionalInterface
    private interface Handler<T> {
        void handle(T value, Supplier<PacketContext> ctx);
    }

    /**
     * Binds one packet class to its id and codec functions, and does the casts between Object and
     * T that the untyped maps and the shared payload need.
     */
    private static final class PacketRegistration<T> {
        private final ResourceLocation id;
        /**
         * Used for type.cast, which throws ClassCastException rather than passing an object of
         * another class to the typed encoder or handler.
         */
        private final Class<T> type;
        private final Encoder<T> encoder;
        private final Decoder<T> decoder;
        private final Handler<T> handler;

        private PacketRegistration(ResourceLocation id, Class<T> type, Encoder<T> encoder, Decoder<T> decoder,
                                   Handler<T> handler) {
            this.id = id;
            this.type = type;
            this.encoder = encoder;
            this.decoder = decoder;
            this.handler = handler;
        }

        /**
         * Writes the packet into a fresh heap buffer, copies exactly the readable bytes into an
         * array, and pairs them with this registration's id. The finally block releases the buffer
         * even when the encoder throws; the array copy means the payload does not depend on the
         * released buffer.
         */
        private LegacyPacketPayload encode(Object packet) {
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            try {
                encoder.encode(type.cast(packet), buf);
                // readableBytes is taken before reading, so the array holds exactly what the
                // encoder wrote, and the read empties the buffer.
                byte[] data = new byte[buf.readableBytes()];
                buf.readBytes(data);
                return new LegacyPacketPayload(id, data);
            } finally {
                buf.release();
            }
        }

        /**
         * Returns an Object so handleLegacyPayload can decode without knowing T; the matching cast
         * happens in handle.
         */
        private Object decode(FriendlyByteBuf buf) {
            return decoder.decode(buf);
        }

        /**
         * Wraps the NeoForge context once and gives the handler a supplier that always returns
         * this same wrapper, so repeated get calls see one object.
         */
        private void handle(Object packet, IPayloadContext context) {
            PacketContext wrapped = new PacketContext(context);
            handler.handle(type.cast(packet), () -> wrapped);
        }
    }

    /**
     * Receive callback for both directions. An unknown id returns at once with no error, reply or
     * handled flag. The bytes are decoded and the buffer released before the handler runs; if
     * decode throws, the exception propagates after the release and no handler is called.
     */
    private static void handleLegacyPayload(LegacyPacketPayload payload, IPayloadContext context) {
        PacketRegistration<?> registration = REGISTRATIONS_BY_ID.get(payload.packetId());
        if (registration == null) {
            return;
        }
        // Unpooled.wrappedBuffer shares the payload's byte array instead of copying it, so
        // releasing this buffer leaves the array in place.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(payload.data()));
        Object packet;
        try {
            packet = registration.decode(buf);
        } finally {
            buf.release();
        }
        // Runs after the finally block, so the handler never touches the released buffer.
        registration.handle(packet, context);
    }

    /**
     * Exact-class lookup; a packet whose class was never registered, or a subclass of a registered
     * one, ends in IllegalArgumentException instead of a silent drop.
     */
    private static LegacyPacketPayload toPayload(Object packet) {
        PacketRegistration<?> registration = REGISTRATIONS_BY_CLASS.get(packet.getClass());
        if (registration == null) {
            throw new IllegalArgumentException("Unregistered packet type: " + packet.getClass().getName());
        }
        return registration.encode(packet);
    }

    /**
     * The path every registered packet takes to reach one player. The packet is encoded anew on
     * each call, so sending one object to many players through this method encodes it once per
     * player. The cast holds because the only payload type registered here is sent as a
     * CustomPacketPayload.
     */
    public static <T> void sendToPlayer(T packet, ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, (CustomPacketPayload) toPayload(packet));
    }

    public static void sendHywNaturalGenerationLightComplete(ServerPlayer player, HywNaturalGenerationLightCompletePacket packet) {
        sendToPlayer(packet, player);
    }

    public static void sendRecruitmentFlagScreen(ServerPlayer player, RecruitmentFlagScreenPacket packet) {
        sendToPlayer(packet, player);
    }

    public static void sendEntitySkinUploadRequest(ServerPlayer player, EntitySkinUploadRequestPacket packet) {
        sendToPlayer(packet, player);
    }

    public static void sendEntitySkinDownloadChunk(ServerPlayer player, EntitySkinDownloadChunkPacket packet) {
        sendToPlayer(packet, player);
    }

    /**
     * Start of a tracked attack animation: entity id, hand id, animation name, length and upswing,
     * with the final flag false; sent to players tracking the entity.
     */
    public static void sendBetterCombatAttackAnimation(BaseCombatEntity entity, int handId, String animationName, float length, float upswing) {
        sendToTracking(new BetterCombatAttackAnimationPacket(entity.getId(), handId, animationName, length, upswing, false), entity);
    }

    /**
     * Stop variant of the same packet: fixed hand 0, blank animation name and zero upswing, with
     * the final flag true and only the length taken from the caller.
     */
    public static void sendBetterCombatAttackAnimationStop(BaseCombatEntity entity, float length) {
        sendToTracking(new BetterCombatAttackAnimationPacket(entity.getId(), 0, "", length, 0f, true), entity);
    }

    /**
     * Pushes the entity's current combo count to every player tracking it.
     */
    public static void sendBetterCombatComboSync(BaseCombatEntity entity, int comboCount) {
        sendToTracking(new BetterCombatComboSyncPacket(entity.getId(), comboCount), entity);
    }

    /**
     * The packet takes its position from the entity at send time together with the sound id,
     * volume, pitch and seed, and goes to players tracking the entity.
     */
    public static void sendBetterCombatAttackSound(ServerLevel world, BaseCombatEntity entity, String soundId, float volume, float pitch, long seed, float distance) {
        sendToTracking(new BetterCombatAttackSoundPacket(entity.getId(), entity.getX(), entity.getY(), entity.getZ(), soundId, volume, pitch, seed), entity);
    }

    /**
     * Particle packet for the attack, built with two fixed strings and a false flag, sent to
     * players tracking the entity.
     */
    public static void sendBetterCombatAttackParticle(BaseCombatEntity entity, int handId, String animationName, float weaponRange) {
        sendToTracking(new BetterCombatAttackParticlePacket(entity.getId(), handId, animationName, weaponRange, false, "FFFFFF", "D9D9D9"), entity);
    }

    public static void sendIronMageCastVisualSync(BaseCombatEntity entity, IronMageCastVisualSyncPacket packet) {
        sendToTracking(packet, entity);
    }

    /**
     * Encodes once and hands one payload to every player tracking the entity, unlike sendToPlayer
     * loops that encode per player.
     */
    public static <T> void sendToTracking(T packet, BaseCombatEntity entity) {
        PacketDistributor.sendToPlayersTrackingEntity(entity, (CustomPacketPayload) toPayload(packet));
    }

    /**
     * Client-to-server counterpart; it uses the same tables, so a packet class must be registered
     * on the sending client too or toPayload throws.
     */
    public static <T> void sendToServer(T packet) {
        PacketDistributor.sendToServer((CustomPacketPayload) toPayload(packet));
    }

    /**
     * Gets the running server from ServerManager and sends nothing if none is available. Otherwise
     * every online player in every dimension receives the clear packet for this entity UUID,
     * re-encoded for each player by sendToPlayer.
     */
    public static void sendClearFollowTargetToAll(UUID entityUUID) {
        MinecraftServer server = ServerManager.getServer();
        if (server != null) {
            ClearFollowTargetPacket packet = new ClearFollowTargetPacket(entityUUID);
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                sendToPlayer(packet, player);
            }
        }
    }

    /**
     * Same reach and server lookup as sendClearFollowTargetToAll, carrying a ClearSelectionPacket
     * for the given entity UUID.
     */
    public static void sendClearSelectionToAll(UUID entityUUID) {
        MinecraftServer server = ServerManager.getServer();
        if (server != null) {
            ClearSelectionPacket packet = new ClearSelectionPacket(entityUUID);
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                sendToPlayer(packet, player);
            }
        }
    }

    /**
     * Snapshot taken at call time of the player's summon-friendly flag, control-all-units flag and
     * scroll summon config looked up with the player's UUID; later changes need another call.
     */
    public static void sendCreativeSettingsSync(ServerPlayer player) {
        CreativeModeSettings.Settings settings = CreativeModeSettings.getSettings(player);
        CreativeSettingsSyncPacket packet = new CreativeSettingsSyncPacket(
            settings.isSummonFriendly(),
            settings.isControlAllUnits(),
            settings.getScrollSummonConfig(player.getUUID())
        );
        sendToPlayer(packet, player);
    }

    /**
     * Sends the player's scroll summon config as read from CreativeModeSettings at call time.
     */
    public static void sendScrollSummonConfigOpen(ServerPlayer player) {
        sendToPlayer(new ScrollSummonConfigOpenPacket(CreativeModeSettings.getScrollSummonConfig(player)), player);
    }

    /**
     * Answers one recall hint query with the target's UUID and the computed yes or no.
     */
    public static void sendScrollRecallHintResponse(ServerPlayer player, UUID targetEntityUUID, boolean canRecall) {
        sendToPlayer(new ScrollRecallHintResponsePacket(targetEntityUUID, canRecall), player);
    }

    public static void sendNoSupplyDamageHint(ServerPlayer player) {
        sendToPlayer(new NoSupplyDamageHintPacket(), player);
    }

    public static void sendSpoilerUnlock(ServerPlayer player, ResourceLocation unlockId) {
        sendToPlayer(new SpoilerUnlockPacket(unlockId), player);
    }

    /**
     * Sends both the current formation and the last formation that was not none, taken from the
     * settings object passed in rather than looked up here.
     */
    public static void sendPlayerSettingsSync(ServerPlayer player, PlayerSettingsManager.PlayerSettings settings) {
        PlayerSettingsSyncPacket packet = new PlayerSettingsSyncPacket(
            settings.getCurrentFormation(),
            settings.getLastNonNoneFormation()
        );
        sendToPlayer(packet, player);
    }

    /**
     * Combines two values from the server config instance with a per-player result of
     * RtsFreecamServerConfig.canUse, so different players can receive different third fields from
     * the same config.
     */
    public static void sendFreecamSettingsSync(ServerPlayer player) {
        FreecamSettingsSyncPacket packet = new FreecamSettingsSyncPacket(
            ServerModConfig.INSTANCE.freecamSurvivalRange,
            ServerModConfig.INSTANCE.freecamBoundaryWarningDistance,
            RtsFreecamServerConfig.canUse(player)
        );
        sendToPlayer(packet, player);
    }

    /**
     * Looks up this player's stored banner in PlayerBannerData for the player's level and
     * delegates to the overload that sends an explicit stack.
     */
    public static void sendPlayerBannerSync(ServerPlayer player) {
        sendPlayerBannerSync(player, PlayerBannerData.get(player.serverLevel()).getBanner(player.getUUID()));
    }

    public static void sendPlayerBannerSync(ServerPlayer player, ItemStack banner) {
        sendToPlayer(new PlayerBannerSyncPacket(banner), player);
    }

    /**
     * First step of the transport order handshake: refreshes the held order from its bound
     * workstation, stores a pending request under a new request id, logs it, and sends the client
     * a sync packet carrying that id and the refreshed stack. The menu opens only when
     * handleTransportOrderAck later receives the matching acknowledgement.
     */
    public static void sendOpenTransportOrderSync(ServerPlayer player, InteractionHand hand, ItemStack heldStack) {
        // The refresh may update the held stack in place, and the returned copy is what the
        // request and the sync packet carry.
        ItemStack syncedStack = refreshTransportOrderStack(player, heldStack);
        TransportOrderOpenRequest request = new TransportOrderOpenRequest(player, hand, syncedStack);
        // Stored before sending, so an acknowledgement that comes back quickly always finds its
        // request.
        pendingTransportOrderRequests.put(request.getRequestId(), request);
        // Debug log of the bound position, the number of routes and a description of the stack's
        // transport tag at send time.
        HywLogger.transportOrderInfo(
            HywLogger.LOGGER,
            "TransportOrderDebug | side=server | phase=open_sync_send | player={} | hand={} | requestId={} | bound={} | routes={} | tag={}",
            player.getGameProfile().getName(),
            hand,
            request.getRequestId(),
            TransportOrderItem.getBoundWorkstation(syncedStack),
            TransportOrderItem.getTransportData(syncedStack).getRoutes().size(),
            TransportOrderItem.describeTransportTag(syncedStack)
        );

        OpenTransportOrderSyncPacket packet = new OpenTransportOrderSyncPacket(request.getRequestId(), syncedStack);
        sendToPlayer(packet, player);

        // After 10 seconds the request is removed only if it reports itself expired. An
        // acknowledged request is already gone; one not yet expired by its own rule stays until an
        // acknowledgement removes it, since no later check is scheduled.
        cleanupExecutor.schedule(() -> {
            TransportOrderOpenRequest req = pendingTransportOrderRequests.get(request.getRequestId());
            if (req != null && req.isExpired()) {
                pendingTransportOrderRequests.remove(request.getRequestId());
            }
        }, 10, TimeUnit.SECONDS);
    }

    /**
     * Returns a copy of the held stack. For a transport order bound to a live transport
     * workstation, the held stack is first overwritten with the workstation's transport data and
     * the change is pushed to the client; in every other case the stack is copied unchanged and
     * only a log line explains why.
     */
    private static ItemStack refreshTransportOrderStack(ServerPlayer player, ItemStack heldStack) {
        if (!(heldStack.getItem() instanceof TransportOrderItem)) {
            HywLogger.transportOrderInfo(
                HywLogger.LOGGER,
                "TransportOrderDebug | side=server | phase=open_refresh_skip_non_transport | player={} | item={}",
                player.getGameProfile().getName(),
                heldStack.getItem()
            );
            // Any other item is copied as is; openTransportOrderMenu later refuses to open for
            // such an item.
            return heldStack.copy();
        }

        BlockPos boundPos = TransportOrderItem.getBoundWorkstation(heldStack);
        // An unbound order has no workstation to refresh from, so its own stored data is used.
        if (boundPos == null) {
            HywLogger.transportOrderInfo(
                HywLogger.LOGGER,
                "TransportOrderDebug | side=server | phase=open_refresh_no_bound | player={} | routes={} | tag={}",
                player.getGameProfile().getName(),
                TransportOrderItem.getTransportData(heldStack).getRoutes().size(),
                TransportOrderItem.describeTransportTag(heldStack)
            );
            return heldStack.copy();
        }

        BlockEntity blockEntity = player.level().getBlockEntity(boundPos);
        // Only a TransportWorkstationBlockEntity at the bound position counts; a missing block
        // entity or another type falls through to the else branch and leaves the stack unchanged.
        if (blockEntity instanceof TransportWorkstationBlockEntity workstation) {
            // Writes into the held stack itself, not a copy, so the player's inventory now carries
            // the workstation's current data.
            TransportOrderItem.setTransportData(heldStack, workstation.getTransportData());
            // The inventory is marked changed and both the open menu and the inventory menu
            // broadcast, then the stack is synced to the client, so the client's copy matches
            // before the sync packet arrives.
            player.getInventory().setChanged();
            player.containerMenu.broadcastChanges();
            player.inventoryMenu.broadcastChanges();
            TransportOrderItem.syncStackToClient(player);
            HywLogger.transportOrderInfo(
                HywLogger.LOGGER,
                "TransportOrderDebug | side=server | phase=open_refresh_from_workstation | player={} | bound={} | blockEntity={} | workstationRoutes={} | stackRoutes={} | tag={}",
                player.getGameProfile().getName(),
                boundPos,
                blockEntity.getClass().getName(),
                workstation.getTransportData().getRoutes().size(),
                TransportOrderItem.getTransportData(heldStack).getRoutes().size(),
                TransportOrderItem.describeTransportTag(heldStack)
            );
        } else {
            HywLogger.transportOrderInfo(
                HywLogger.LOGGER,
                "TransportOrderDebug | side=server | phase=open_refresh_missing_workstation | player={} | bound={} | blockEntity={} | routes={} | tag={}",
                player.getGameProfile().getName(),
                boundPos,
                blockEntity == null ? "null" : blockEntity.getClass().getName(),
                TransportOrderItem.getTransportData(heldStack).getRoutes().size(),
                TransportOrderItem.describeTransportTag(heldStack)
            );
        }
        // Copied after the update, so later changes to the held stack do not alter what the
        // request and the sync packet hold.
        return heldStack.copy();
    }

    /**
     * Second step of the transport order handshake. Removing first means a duplicate
     * acknowledgement finds nothing, and an unknown, pruned or expired request id does nothing.
     */
    public static void handleTransportOrderAck(OpenTransportOrderAckPacket packet) {
        UUID requestId = packet.getRequestId();
        TransportOrderOpenRequest request = pendingTransportOrderRequests.remove(requestId);

        if (request == null || request.isExpired()) {
            return;
        }

        openTransportOrderMenu(request);
    }

    /**
     * Opens the transport order menu for the item now in the stored hand, not for the stack
     * snapshot taken when the sync was sent.
     */
    private static void openTransportOrderMenu(TransportOrderOpenRequest request) {
        ServerPlayer player = request.getPlayer();
        // Read again at acknowledgement time, so a player who switched or emptied that hand in the
        // meantime gets no menu from the check below.
        ItemStack heldStack = player.getItemInHand(request.getHand());

        if (heldStack.isEmpty() || !(heldStack.getItem() instanceof TransportOrderItem)) {
            return;
        }

        // Final local so both the menu factory and the extra-data writer capture the same live
        // stack.
        final ItemStack stack = heldStack;

        MenuProvider menuProvider = new MenuProvider() {
            @Override
            public Component getDisplayName() {
                return Component.translatable("screen.hundred_years_war.transport_order");
            }

            @Override
            public AbstractContainerMenu createMenu(int syncId, Inventory playerInventory, Player playerEntity) {
                return new TransportOrderScreenHandler(syncId, playerInventory, stack);
            }
        };
        // The writer fills the extra data sent with the open-menu request, which the client needs
        // in order to build its side of the menu.
        player.openMenu(menuProvider, buf -> writeTransportOrderMenuData(buf, stack));
    }

    /**
     * Extra data layout: the item stack, a flag plus the bound position when present, then a flag
     * plus the transport data as NBT when present. The client must read the fields in this same
     * order. Example: an unbound order writes the stack, false, then true and its NBT if it has
     * transport data.
     */
    private static void writeTransportOrderMenuData(FriendlyByteBuf buf, ItemStack stack) {
        LegacyItemStackBuffer.writeItem(buf, stack);
        BlockPos boundPos = TransportOrderItem.getBoundWorkstation(stack);
        buf.writeBoolean(boundPos != null);
        if (boundPos != null) {
            buf.writeBlockPos(boundPos);
        }

        TransportData transportData = TransportOrderItem.getTransportData(stack);
        buf.writeBoolean(transportData != null);
        if (transportData != null) {
            // The NBT uses LegacyItemStackBuffer.registryAccess(), the same source used for the
            // stack written at the start.
            buf.writeNbt(transportData.serializeNBT(LegacyItemStackBuffer.registryAccess()));
        }
    }

    /**
     * First step of the workstation handshake: records a request for this player, position and
     * type, evicts any earlier pending request of the same player, sends the sync packet with the
     * new id, and schedules pruning. The menu opens in handleWorkstationAck once the matching
     * acknowledgement arrives.
     */
    public static void sendOpenWorkstationSync(ServerPlayer player, BlockPos pos, OpenWorkstationSyncPacket.WorkstationType type) {
        WorkstationOpenRequest request = new WorkstationOpenRequest(player, pos, type);
        // put returns the player's previous request id, which is dropped from pendingRequests so
        // only the newest request can still be acknowledged.
        UUID previousRequestId = pendingRequestIdsByPlayer.put(player.getUUID(), request.getRequestId());
        if (previousRequestId != null) {
            pendingRequests.remove(previousRequestId);
        }
        // Added only after the eviction, so the new request is never the one removed.
        pendingRequests.put(request.getRequestId(), request);

        OpenWorkstationSyncPacket packet = new OpenWorkstationSyncPacket(request.getRequestId(), pos, type);
        sendToPlayer(packet, player);

        // Pruning after 10 seconds removes the request only if it reports expired; a request
        // acknowledged or replaced earlier is no longer in the map.
        cleanupExecutor.schedule(() -> {
            WorkstationOpenRequest req = pendingRequests.get(request.getRequestId());
            if (req != null && req.isExpired()) {
                pendingRequests.remove(request.getRequestId());
                // The two-argument remove deletes the player's entry only while it still points at
                // this request, so a newer request made in the meantime is not lost.
                pendingRequestIdsByPlayer.remove(player.getUUID(), request.getRequestId());
            }
        }, 10, TimeUnit.SECONDS);
    }

    /**
     * Second step of the workstation handshake. An unknown, replaced or pruned request id does
     * nothing.
     */
    public static void handleWorkstationAck(OpenWorkstationAckPacket packet) {
        UUID requestId = packet.getRequestId();
        WorkstationOpenRequest request = pendingRequests.remove(requestId);

        if (request == null) {
            return;
        }
        // Clears the player index before the expiry check, so even an expired acknowledgement
        // leaves no stale entry behind; the two-argument form keeps a newer request of the same
        // player.
        pendingRequestIdsByPlayer.remove(request.getPlayer().getUUID(), requestId);

        if (request.isExpired()) {
            return;
        }

        // Uses the position and type stored on the server when the sync was sent, not values from
        // the acknowledgement.
        openWorkstationMenu(request.getPlayer(), request.getPos(), request.getType());
    }

    /**
     * Opens the menu matching the requested type, but only if the block entity at the position is
     * of the expected class; on any mismatch, an unknown type or an empty position it returns
     * without opening anything.
     */
    private static void openWorkstationMenu(ServerPlayer player, BlockPos pos, OpenWorkstationSyncPacket.WorkstationType type) {
        Level level = player.level();
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity == null) {
            return;
        }

        MenuProvider menuProvider;
        // Each case checks the block entity's class before building a provider, so a block
        // replaced since the sync packet opens nothing.
        switch (type) {
            case FARMING:
                if (!(blockEntity instanceof FarmingWorkstationBlockEntity farming)) return;
                menuProvider = createMenuProvider("hundred_years_war.farming_workstation",
                    (syncId, inventory, p) -> new FarmingWorkstationScreenHandler(syncId, inventory, farming));
                break;

            case MINING:
                if (!(blockEntity instanceof MiningWorkstationBlockEntity mining)) return;
                menuProvider = createMenuProvider("hundred_years_war.mining_workstation",
                    (syncId, inventory, p) -> new MiningWorkstationScreenHandler(syncId, inventory, mining));
                break;

            case TRANSPORT:
                if (!(blockEntity instanceof TransportWorkstationBlockEntity transport)) return;
                menuProvider = createMenuProvider("hundred_years_war.transport_workstation",
                    (syncId, inventory, p) -> new TransportWorkstationScreenHandler(syncId, inventory, transport));
                break;

            case FISHING:
                if (!(blockEntity instanceof FishingWorkstationBlockEntity fishing)) return;
                menuProvider = createMenuProvider("hundred_years_war.fishing_workstation",
                    (syncId, inventory, p) -> new FishingWorkstationScreenHandler(syncId, inventory, fishing));
                break;

            case LUMBER:
                if (!(blockEntity instanceof LumberWorkstationBlockEntity lumber)) return;
                menuProvider = createMenuProvider("hundred_years_war.lumber_workstation",
                    (syncId, inventory, p) -> new LumberWorkstationScreenHandler(syncId, inventory, lumber));
                break;

            case CRAFTING:
                if (!(blockEntity instanceof CraftingWorkstationBlockEntity crafting)) return;
                menuProvider = createMenuProvider("hundred_years_war.crafting_workstation",
                    (syncId, inventory, p) -> new CraftingWorkstationScreenHandler(syncId, inventory, crafting));
                break;

            case BREEDING:
                if (!(blockEntity instanceof BreedingWorkstationBlockEntity breeding)) return;
                menuProvider = createMenuProvider("hundred_years_war.breeding_workstation",
                    (syncId, inventory, p) -> new BreedingWorkstationScreenHandler(syncId, inventory, breeding));
                break;

            case WAREHOUSE:
                // The warehouse block entity is its own MenuProvider, so no factory is built for
                // it.
                if (!(blockEntity instanceof WarehouseControlBlockEntity warehouse)) return;
                menuProvider = warehouse;
                break;

            case SUPPLY_POINT:
                if (!(blockEntity instanceof SupplyPointBlockEntity supplyPoint)) return;
                menuProvider = createMenuProvider("hundred_years_war.supply_point",
                        (syncId, inventory, p) -> new SupplyPointScreenHandler(syncId, inventory, supplyPoint));
                break;

            case SPAWN_POINT:
                if (!(blockEntity instanceof SpawnPointBlockEntity spawnPoint)) return;
                // The spawn point is synced before its menu opens, and its screen handler is built
                // from the player and position rather than from the block entity.
                spawnPoint.sync();
                menuProvider = createMenuProvider("hundred_years_war.spawn_point",
                        (syncId, inventory, p) -> new SpawnPointScreenHandler(syncId, inventory, p, pos));
                break;

            default:
                return;
        }

        // The overload with a position also sends that position to the client along with the
        // open-menu request.
        player.openMenu(menuProvider, pos);

        // Warehouse contents are pushed after the menu is opened, so the data follows the
        // open-menu request to the client.
        if (blockEntity instanceof WarehouseControlBlockEntity warehouse) {
            warehouse.syncAllDataToClient(player);
        }
    }

    /**
     * Same shape as MenuProvider.createMenu, so lambdas in openWorkstationMenu can build screen
     * handlers directly.
     */
    @FunctionalInterface
    private interface MenuFactory {
        AbstractContainerMenu create(int syncId, Inventory playerInventory, Player player);
    }

    /**
     * Wraps a translation key and a factory into a MenuProvider; the title is resolved from the
     * key and the factory runs each time the menu is created.
     */
    private static MenuProvider createMenuProvider(String translationKey, MenuFactory factory) {
        return new MenuProvider() {
            @Override
            public Component getDisplayName() {
                return Component.translatable(translationKey);
            }

            @Override
            public AbstractContainerMenu createMenu(int syncId, Inventory playerInventory, Player player) {
                return factory.create(syncId, playerInventory, player);
            }
        };
    }

    /**
     * Sends the placed buildings registered in one chunk of the player's level; an empty chunk
     * sends nothing, so the client receives no packet for it.
     */
    public static void sendChunkBuildings(ServerPlayer player, ChunkPos chunkPos) {
        PlacedBuildingRegistry registry = PlacedBuildingRegistry.get(player.serverLevel());
        List<PlacedBuilding> buildings = registry.getBuildingsInChunk(chunkPos);

        if (!buildings.isEmpty()) {
            PlacedBuildingSyncPacket packet = PlacedBuildingSyncPacket.createChunkPacket(chunkPos, buildings);
            sendToPlayer(packet, player);
        }
    }

    /**
     * Same as the chunk variant but for buildings the registry finds around center within radius;
     * nothing is sent when none are found.
     */
    public static void sendNearbyBuildings(ServerPlayer player, BlockPos center, int radius) {
        PlacedBuildingRegistry registry = PlacedBuildingRegistry.get(player.serverLevel());
        List<PlacedBuilding> buildings = registry.getBuildingsInArea(center, radius);

        if (!buildings.isEmpty()) {
            PlacedBuildingSyncPacket packet = PlacedBuildingSyncPacket.createAreaPacket(buildings);
            sendToPlayer(packet, player);
        }
    }

    /**
     * Single update or removal for one building, as chosen by isRemoval.
     */
    public static void sendBuildingUpdate(ServerPlayer player, PlacedBuilding building, boolean isRemoval) {
        PlacedBuildingSyncPacket packet = PlacedBuildingSyncPacket.createUpdatePacket(building, isRemoval);
        sendToPlayer(packet, player);
    }

    /**
     * Sends the update to every player in that level regardless of distance, re-encoding it once
     * per player.
     */
    public static void broadcastBuildingUpdate(ServerLevel level, PlacedBuilding building, boolean isRemoval) {
        for (ServerPlayer player : level.players()) {
            sendBuildingUpdate(player, building, isRemoval);
        }
    }

    /**
     * Sends the building's id, completion value and status to one player.
     */
    public static void sendBuildingStatus(ServerPlayer player, UUID buildingId, float completion, BuildingStatusSyncPacket.Status status) {
        BuildingStatusSyncPacket packet = new BuildingStatusSyncPacket(buildingId, completion, status);
        sendToPlayer(packet, player);
    }

    /**
     * Visibility flag and node positions for road debug rendering, sent to one player.
     */
    public static void sendRoadDebugNodes(ServerPlayer player, boolean visible, List<BlockPos> nodes) {
        RoadNodeDebugPacket packet = new RoadNodeDebugPacket(visible, nodes);
        sendToPlayer(packet, player);
    }

    /**
     * Naval debug paths around the player are only computed when visible is true; hiding sends an
     * empty naval route list together with the given nodes.
     */
    public static void sendGroupPathDebugNodes(ServerPlayer player, boolean visible, List<BlockPos> nodes) {
        GroupPathDebugPacket packet = new GroupPathDebugPacket(visible, nodes)
                .withNavalRoutes(visible ? BaseCombatNavigation.navalDebugPaths(player.level(), player.position()) : List.of());
        sendGroupPathDebug(player, packet);
    }

    public static void sendGroupPathDebug(ServerPlayer player, GroupPathDebugPacket packet) {
        sendToPlayer(packet, player);
    }

    public static void sendStructureAttemptDebug(ServerPlayer player, StructureAttemptDebugPacket packet) {
        sendToPlayer(packet, player);
    }

    /**
     * The response packet is built from the template name and template by
     * TemplateDataResponsePacket.create.
     */
    public static void sendTemplateData(ServerPlayer player, String templateName, HywStructureTemplate template) {
        TemplateDataResponsePacket packet = TemplateDataResponsePacket.create(templateName, template);
        sendToPlayer(packet, player);
    }

    /**
     * Delegates with an empty requested template id.
     */
    public static void sendTemplateList(ServerPlayer player, Collection<TemplateMetadata> templates) {
        sendTemplateList(player, templates, "");
    }

    /**
     * The templates are turned into a catalog by StructureGroupTool.catalog before sending, and
     * the requested id travels with it unchanged.
     */
    public static void sendTemplateList(
            ServerPlayer player,
            Collection<TemplateMetadata> templates,
            String requestedTemplateId
    ) {
        TemplateListResponsePacket packet = new TemplateListResponsePacket(
                StructureGroupTool.catalog(templates),
                requestedTemplateId
        );
        sendToPlayer(packet, player);
    }

    public static void sendLootTableToolState(ServerPlayer player, LootTableToolStatePacket packet) {
        sendToPlayer(packet, player);
    }

    public static void sendLootTableToolDetails(ServerPlayer player, LootTableToolDetailsPacket packet) {
        sendToPlayer(packet, player);
    }

    public static void sendLootTableToolRenderData(ServerPlayer player, LootTableToolRenderDataPacket packet) {
        sendToPlayer(packet, player);
    }

    /**
     * Sends the full warehouse snapshot in one packet: position, every item entry, total capacity,
     * used count and the current sort key and direction.
     */
    public static void sendWarehouseDataSync(ServerPlayer player, BlockPos warehousePos,
                                             List<WarehouseItemData> allItems, int totalCapacity, int usedCount,
                                             String sortBy, boolean sortAscending) {
        WarehouseDataSyncPacket packet = new WarehouseDataSyncPacket(warehousePos, allItems, totalCapacity, usedCount, sortBy, sortAscending);
        sendToPlayer(packet, player);
    }
}
