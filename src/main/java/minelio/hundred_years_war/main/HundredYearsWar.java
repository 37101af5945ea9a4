/*
 * Connects the mod's systems to the NeoForge lifecycle. The constructor loads config files, makes
 * sure the config directory exists and loads the targeting and experience lists. It then hands
 * blocks, entities, items and the other registries to the mod event bus and subscribes this
 * instance to the game event bus. Server start loads per-world state from files in the world root,
 * and server stopping saves it back to the same paths before clearing the static caches, so the
 * next server in the same process starts empty. Login, logout, respawn and command events create,
 * sync and tear down each player's state.
 */
package minelio.hundred_years_war.main;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.slf4j.Logger;

import minelio.hundred_years_war.main.army.ArmyManager;
import minelio.hundred_years_war.main.blocks.ModBlockEntities;
import minelio.hundred_years_war.main.blocks.ModBlocks;
import minelio.hundred_years_war.main.blocks.ModScreenHandlers;
import minelio.hundred_years_war.main.chunk.ChunkVisibilityManager;
import minelio.hundred_years_war.main.chunk.HywChunkManager;
import minelio.hundred_years_war.main.commands.Commands;
import minelio.hundred_years_war.main.config.HywGlobalModifierConfig;
import minelio.hundred_years_war.main.config.RtsFreecamServerConfig;
import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.config.unit.UnitConfigService;
import minelio.hundred_years_war.main.entity.pathing.GroupPathingManager;
import minelio.hundred_years_war.main.entity.utils.FormationManager;
import minelio.hundred_years_war.main.entity.utils.PathingTaskManagerRegistry;
import minelio.hundred_years_war.main.events.BuildingSyncEventHandler;
import minelio.hundred_years_war.main.generation.NearbyStructureGenerationManager;
import minelio.hundred_years_war.main.generation.group.StructureGroupManager;
import minelio.hundred_years_war.main.generation.materialization.StructureMaterializationManager;
import minelio.hundred_years_war.main.generation.probe.NaturalTerrainCaptureService;
import minelio.hundred_years_war.main.handler.WorldTickHandler;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.recruitment.RecruitmentConfigManager;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywCompatRegistry;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.registry.HywParticleRegistry;
import minelio.hundred_years_war.main.registry.HywSoundRegistry;
import minelio.hundred_years_war.main.selection.SelectionSystem;
import minelio.hundred_years_war.main.siege.SiegeCollapseManager;
import minelio.hundred_years_war.main.supply.SupplyManager;
import minelio.hundred_years_war.main.template.TemplateManager;
import minelio.hundred_years_war.main.utils.CreativeModeSettings;
import minelio.hundred_years_war.main.utils.ExpBlacklistManager;
import minelio.hundred_years_war.main.utils.FirstJoinHandler;
import minelio.hundred_years_war.main.utils.FreecamStateManager;
import minelio.hundred_years_war.main.utils.FreecamViewTracker;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.PlayerSettingsManager;
import minelio.hundred_years_war.main.utils.PuppetManager;
import minelio.hundred_years_war.main.utils.PuppetPlayerVisibilityManager;
import minelio.hundred_years_war.main.utils.PuppetStateHandler;
import minelio.hundred_years_war.main.utils.RelationSystem;
import minelio.hundred_years_war.main.utils.TargetListManager;
import minelio.hundred_years_war.main.utils.TeamRelationData;

/**
 * NeoForge constructs this class once at load and passes the mod event bus to the constructor;
 * MODID must match the mod id declared in the mod's metadata.
 */
@Mod(HundredYearsWar.MODID)
public class HundredYearsWar {
    public static final String MODID = "hundred_years_war";
    private static final Logger LOGGER = HywLogger.LOGGER;

    /**
     * Runs at mod load, before any server exists, so everything set up here is shared by the whole
     * process. The config and list loads are repeated in onServerStarting.
     */
    public HundredYearsWar(IEventBus modEventBus) {
        // Load configurations
        ServerModConfig.load();
        HywGlobalModifierConfig.load();
        RtsFreecamServerConfig.load();
        
        // Create config directory
        File configDir = new File("config/hundredyearswar");
        // The path is relative, so it resolves against the process working directory. The
        // directory and any missing parents are created only when absent, and an existing
        // directory is left as it is.
        if (!configDir.exists()) {
            configDir.mkdirs();
            LOGGER.info("Created config/hundredyearswar directory");
        }
        
        // Load target list
        LOGGER.info("Loading BaseCombatEntity target list...");
        // Each of these lists is loaded again in onServerStarting, so edits to their files take
        // effect when a server next starts.
        TargetListManager.loadTargetList();
        LOGGER.info("Finished loading BaseCombatEntity target list");
        
        // Load target blacklist
        LOGGER.info("Loading target blacklist...");
        TargetListManager.loadTargetBlacklist();
        LOGGER.info("Finished loading target blacklist");
        
        // Load hostile target list
        LOGGER.info("Loading hostile target list...");
        TargetListManager.loadHostileTargetList();
        LOGGER.info("Finished loading hostile target list");
        
        // Load hostile target blacklist
        LOGGER.info("Loading hostile target blacklist...");
        TargetListManager.loadHostileTargetBlacklist();
        LOGGER.info("Finished loading hostile target blacklist");
        
        // Load experience blacklist
        LOGGER.info("Loading experience blacklist...");
        ExpBlacklistManager.loadExpBlacklist();
        LOGGER.info("Finished loading experience blacklist");
        
        // Register blocks, block entities, and screens
        ModBlocks.register(modEventBus);
        // These registries are handed to the mod bus inside the constructor, which is required
        // before the mod bus fires its registration events.
        ModBlockEntities.register(modEventBus);
        ModScreenHandlers.register(modEventBus);
        
        // Register network packets
        ServerPacketHandler.register();
        // Payload handlers can only be registered when the mod bus fires
        // RegisterPayloadHandlersEvent, so that overload is deferred through a listener, while the
        // no-argument call above runs immediately.
        modEventBus.addListener((RegisterPayloadHandlersEvent event) -> ServerPacketHandler.register(event));
        
        HywAttributes.ATTRIBUTES.register(modEventBus);
        // Registering the class rather than an instance subscribes its static @SubscribeEvent
        // methods to the mod bus.
        modEventBus.register(HywEntityRegistry.class);
        HywItemRegistry.register(modEventBus);
        HywSoundRegistry.register(modEventBus);
        HywParticleRegistry.register(modEventBus);
        HywCompatRegistry.register(modEventBus);
        
        // Register this instance so @SubscribeEvent methods work
        NeoForge.EVENT_BUS.register(this);
        
        // Register entities
        HywEntityRegistry.ENTITY_TYPES.register(modEventBus);
        
        // Initialize tick handler
        WorldTickHandler.register();
        
        // Initialize building sync handler
        BuildingSyncEventHandler.init();

    }

    /**
     * Fires after the server has fully stopped, later than onServerStopping, and ends the service
     * started in onServerStarting.
     */
    @SubscribeEvent
    public void onUnitConfigServerStopped(ServerStoppedEvent event) {
        UnitConfigService.stop();
    }

    /**
     * Fires for every server start, including each single-player world opened in the same process.
     * NaturalTerrainCaptureService is initialized with the server before anything else and is
     * stopped again in onServerStopping.
     */
    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        // Initialize natural terrain capture service
        NaturalTerrainCaptureService.initialize(event.getServer());
        
        // Load configurations
        ServerModConfig.load();
        // Repeats the constructor's config and list loads, so each server start reads the current
        // files.
        HywGlobalModifierConfig.load();
        RtsFreecamServerConfig.load();
        
        // Reload target list
        TargetListManager.loadTargetList();
        TargetListManager.loadTargetBlacklist();
        TargetListManager.loadHostileTargetList();
        TargetListManager.loadHostileTargetBlacklist();
        
        // Reload experience blacklist
        ExpBlacklistManager.loadExpBlacklist();

        // Root folder of the current world save. The first-join, relation, supply, settings, squad
        // and puppet files live directly under it, so each world keeps its own data, and
        // onServerStopping writes back to the same names.
        Path worldPath = event.getServer().getWorldPath(LevelResource.ROOT);
        FirstJoinHandler.loadFirstJoinData(worldPath);
        
        // Load player relation data
        Path relationSavePath = event.getServer().getWorldPath(LevelResource.ROOT).resolve("relations.dat");
        RelationSystem.loadRelations(relationSavePath);

        RecruitmentConfigManager.loadAllConfigs();

        // Started after the recruitment configs are loaded, and stopped only in
        // onUnitConfigServerStopped.
        UnitConfigService.start(event.getServer());

        TemplateManager.getInstance().initialize(event.getServer());
        
        // Load supply data
        Path supplyPath = worldPath.resolve("supply.dat");
        SupplyManager.loadData(event.getServer(), supplyPath);
        
        // Load player settings
        Path playerSettingsPath = worldPath.resolve("player_settings.json");
        // These settings are later saved by a no-argument save() in onServerStopping, unlike the
        // other files, which are written back by path.
        PlayerSettingsManager.load(playerSettingsPath);
        
        // Load squads
        Path squadSavePath = event.getServer().getWorldPath(LevelResource.ROOT).resolve("squads.dat");
        // A failed squad or puppet load is only printed to the error stream, and the server keeps
        // starting.
        try {
            SelectionSystem.loadSquads(squadSavePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // Load puppet persistent data
        Path puppetStatesPath = event.getServer().getWorldPath(LevelResource.ROOT).resolve("puppet_states.dat");
        try {
            PuppetStateHandler.loadPersistentStates(puppetStatesPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fires while the server is shutting down. The order is to stop the long-running managers,
     * save every persistent file, and only then discard the in-memory state.
     */
    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // The siege and army managers are stopped with the server before any data is saved.
        SiegeCollapseManager.stop(event.getServer());
        minelio.hundred_years_war.main.army.ArmyManager.stop(event.getServer());

        // Save player first join data
        Path worldPath = event.getServer().getWorldPath(LevelResource.ROOT);
        FirstJoinHandler.saveFirstJoinData(worldPath);
        
        // Save player relation data
        Path relationSavePath = event.getServer().getWorldPath(LevelResource.ROOT).resolve("relations.dat");
        // Like the supply and puppet saves, a failed relation save is only printed, and shutdown
        // carries on with the later saves and the cache clearing.
        try {
            RelationSystem.saveRelations(relationSavePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // Save supply data
        Path supplyPath = worldPath.resolve("supply.dat");
        // A supply save failure is only printed, and shutdown carries on with the remaining saves.
        try {
            SupplyManager.saveData(event.getServer(), supplyPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // Save player settings
        PlayerSettingsManager.save();
        
        // Save squads
        Path squadSavePath = event.getServer().getWorldPath(LevelResource.ROOT).resolve("squads.dat");
        // A failed squad save is only printed in the same way as the relation save, and the
        // puppet save and every cleanup after it still run.
        try {
            SelectionSystem.saveSquads(squadSavePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // Save puppet persistent data
        Path puppetStatesPath = event.getServer().getWorldPath(LevelResource.ROOT).resolve("puppet_states.dat");
        try {
            PuppetStateHandler.savePersistentStates(puppetStatesPath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Clean up all caches and states
        FreecamViewTracker.clearAll();
        // Runs only after every save above, because these calls discard in-memory state. Static
        // state would otherwise outlive the server within the same process and leak into the next
        // world.
        ChunkVisibilityManager.clearAll();
        minelio.hundred_years_war.main.generation.NearbyStructureGenerationManager.clearAll();
        // Both services take the server being stopped, matching their start or initialization with
        // that server.
        StructureGroupManager.stop(event.getServer());
        NaturalTerrainCaptureService.stop(event.getServer());
        
        // Clean up structure materialization state
        minelio.hundred_years_war.main.generation.materialization.StructureMaterializationManager.clearAll();
        
        // Clean up group pathing manager caches
        GroupPathingManager.clearAll();
        
        // Clean up chunk manager
        HywChunkManager.clearAll();
        
        // Clean up freecam state
        FreecamStateManager.clearAllStates();
        // Only temporary puppet state is cleared here; the persistent puppet state was written to
        // puppet_states.dat above.
        PuppetPlayerVisibilityManager.clearAll();
        PuppetStateHandler.clearAllTemporaryStates();
        
        // Clean up selection data
        SelectionSystem.clearAllSelections();
        // Drops every player's pathing task manager; onPlayerLoggedOut removes them one player at
        // a time during normal play.
        PathingTaskManagerRegistry.getInstance().clearAllTaskManagers();
        
        // Clean up formation managers
        FormationManager.clearAllFormations();
    }

    /**
     * Player join event - Handle first join and relation initialization
     */
    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are handled, and the pattern binding gives the typed player
        // used below.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // The army manager is told about the join before the first-join handling and the relation
        // setup.
        minelio.hundred_years_war.main.army.ArmyManager.playerJoined(player);
        
        // Handle first join for base settings
        FirstJoinHandler.handlePlayerFirstJoin(player);

        // The UUID keys the relation, supply and team data below. On every login, not only the
        // first, the player is also registered as a PLAYER supply source with the amount 2000.0.
        UUID playerUUID = player.getUUID();
        String playerName = player.getName().getString();

        // 1. Ensure player has their basic data and relations.
        RelationSystem.addPlayerAndEnsureRelations(playerUUID, playerName);

        // 2. Register player as a supply source
        SupplyManager.registerSupplySource(playerUUID, SupplyManager.SupplySourceType.PLAYER, 2000.0);

        // 3. Send the newly prepared data to the client.
        ServerPacketHandler.sendRelationSync(player);

        // 4. Sync creative overrides and per-player settings to client.
        ServerPacketHandler.sendCreativeSettingsSync(player);
        // Each sync in this handler runs after the data it sends has been prepared, so the
        // client's first view already includes this player's relations and settings.
        PlayerSettingsManager.PlayerSettings playerSettings = PlayerSettingsManager.getSettings(player);
        ServerPacketHandler.sendPlayerSettingsSync(player, playerSettings);

        ServerPacketHandler.sendFreecamSettingsSync(player);

        // 5. Check if specially marked team has no owner, assign player as initial team owner if so
        for (UUID teamUUID : RelationSystem.getAllTeams().keySet()) {
            // Looks for a team named exactly "Player's Elite Squad". The loop breaks after the
            // first such team, so only one team is ever checked, whether or not an owner was
            // assigned.
            TeamRelationData team = RelationSystem.getTeamRelationData(teamUUID);
            if (team != null && "Player's Elite Squad".equals(team.getTeamName())) {
                // Check if team has owner
                boolean hasOwner = false;
                // Any single OWNER entry among the members is enough to leave the team unchanged.
                for (Map.Entry<UUID, TeamRelationData.MemberType> entry : team.getAllMembers().entrySet()) {
                    if (entry.getValue() == TeamRelationData.MemberType.OWNER) {
                        hasOwner = true;
                        break;
                    }
                }
                
                // The first player to log in while the team has no OWNER becomes its owner. For
                // example, with members {A: non-owner}, player B logs in and is added as OWNER; a
                // later player C then finds an owner and nothing changes.
                if (!hasOwner) {
                    // Set player as team owner
                    team.addMember(playerUUID, TeamRelationData.MemberType.OWNER);
                    LOGGER.info("Player {} has been set as the owner of team Player's Elite Squad", playerName);
                }
                break;
            }
        }

    }

    @SubscribeEvent
    public void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Ignores non-server players, mirroring onPlayerLoggedIn.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        
        // The army manager is told about the disconnect first. The rest of this handler then
        // removes the player's puppet, freecam, selection, pathing, creative and chunk-sync state,
        // so none of it lingers after logout.
        minelio.hundred_years_war.main.army.ArmyManager.disconnect(player);
        UUID playerUUID = player.getUUID();
        
        // Clean up puppet entities
        PuppetManager.removePuppetForPlayer(player);
        
        // Clean up freecam viewing data
        FreecamViewTracker.removePlayer(player);
        
        // Clean up player-related state data
        FreecamStateManager.removePlayerState(playerUUID);
        PuppetStateHandler.clearPlayerState(playerUUID);
        SelectionSystem.removePlayerSelection(player);
        
        // Clean up pathing task manager
        PathingTaskManagerRegistry.getInstance().removeTaskManager(playerUUID);

        // Remove creative settings
        CreativeModeSettings.remove(player);

        // Clean up chunk visibility/sync state
        ChunkVisibilityManager.clearPlayerSyncAll(player);
    }

    /**
     * Player death cloning event - Ensure relation data is re-initialized and synced to client
     */
    @SubscribeEvent
    public void onPlayerClone(PlayerEvent.Clone event) {
        // Clones that are not deaths, such as returning from the End, skip the refresh below.
        if (!event.isWasDeath()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // Relations are ensured again and resent after a death respawn, so a respawned player's
        // client holds the same relation data as after login.
        UUID playerUUID = player.getUUID();
        String playerName = player.getName().getString();

        // 1. After respawning, the player should have the same basic data as initially.
        RelationSystem.addPlayerAndEnsureRelations(playerUUID, playerName);

        // 2. Re-send the player's status to the client to ensure client-side is also synced.
        ServerPacketHandler.sendRelationSync(player);
    }

    /**
     * Register command events
     */
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        // Register all commands
        Commands.registerCommands(event.getDispatcher());
    }

}
