/*
 * Keeps one manager per running server that links live combat entities to the persistent army and
 * unit records in ArmyData, and runs each army's life: succession, marching, deployment, battle
 * control, and moving units between the world and stored snapshots by recall, store, release and
 * swap. Static hooks called from entity and player events find the server's manager, reconcile the
 * entity through observe, and answer gating questions such as whether a unit's AI must stay
 * frozen. Player packets enter through handle, which rate-limits, checks ownership and roster
 * drafts, changes records, then pushes a fresh roster view to the player. tick runs the subsystems
 * in a fixed order, spends small per-tick transfer budgets, and rotates army and operation order
 * so that no entry is always served first. Member lists are cached and rebuilt lazily after
 * invalidateMembership.
 */
package minelio.hundred_years_war.main.army;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.banner.ArmyBannerHelper;
import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.RecruitmentFlagEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.puppets.IPuppet;
import minelio.hundred_years_war.main.entity.entities.siege.EngineerOperatedSiegeEntity;
import minelio.hundred_years_war.main.entity.entities.tags.NonCombatUnit;
import minelio.hundred_years_war.main.entity.goals.MoveGoal;
import minelio.hundred_years_war.main.entity.goals.PrioritizedGoal;
import minelio.hundred_years_war.main.entity.pathing.MarchFormationManager;
import minelio.hundred_years_war.main.entity.utils.BaseCombatAiControl;
import minelio.hundred_years_war.main.entity.utils.CavalryMountToggleable;
import minelio.hundred_years_war.main.entity.utils.CombatAlertCoordinator;
import minelio.hundred_years_war.main.entity.utils.CombatSurfaceOrders;
import minelio.hundred_years_war.main.entity.utils.CombatSurfaceTarget;
import minelio.hundred_years_war.main.entity.utils.MultiSeatVehicle;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.network.packets.ArmyActionPacket;
import minelio.hundred_years_war.main.network.packets.ArmyMapRequestPacket;
import minelio.hundred_years_war.main.network.packets.ArmyStatePacket;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.simulation.SimulationClock;
import minelio.hundred_years_war.main.utils.CreativeModeSettings;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.PuppetManager;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public final class ArmyManager {
    /**
     * Managers keyed by server instance identity. get creates an entry on first use and only stop
     * removes it. Most static hooks read the map directly so they never create a manager, but
     * isRecallFrozen, unitTick, entityDied, playerDied, playerJoined, openFlag and flagTick go
     * through get and will create one.
     */
    private static final Map<MinecraftServer, ArmyManager> SERVERS = new IdentityHashMap<>();
    /**
     * 20 * 60 = 1200 simulation ticks, one minute at 20 ticks per second. recallSucceeded applies
     * it once per recall batch.
     */
    private static final int RECALL_COOLDOWN_TICKS = 20 * 60;

    final MinecraftServer server;
    final ArmyData data;
    /**
     * Tracks which army and filter a player's roster screen shows, and the simulation time after
     * which it stops being refreshed. subscribe sets that time 100 ticks ahead, and tick prunes
     * expired entries every 20 ticks.
     */
    private final record Subscription(UUID army, String filter, long expires) {}
    /**
     * Chunk tickets gathered during a tick: tick opens a round with begin and settles it with
     * tickets.tick near the end, so area requests made by armies and operations in between fall
     * inside that round.
     */
    final ArmyChunkTickets tickets = new ArmyChunkTickets();
    final ArmyPossession possession;
    private final ArmyMarchController marching;
    private final ArmyBattleController battles;
    final ArmyDeploymentPlanner deploymentPlanner;
    private final ArmyRosterDrafts rosterDrafts;
    /**
     * True while the player holds unsaved roster edits. handle blocks most other actions until the
     * draft is committed or discarded.
     */
    boolean hasRosterDraft(ServerPlayer player) { return rosterDrafts.dirty(player.getUUID()); }
    public final ArmyRecruitment recruitment;
    public final BattleCampaigns campaigns;
    public final ArmyWorldSimulation worldSimulation;
    final ArmyWorldHandoff worldHandoff;
    final CampaignContactChunks contactChunks;
    final ArmyMapPreview mapPreview = new ArmyMapPreview();
    final ArmyWorldMap worldMap;
    /**
     * Cache from unit id to the entity last adopted by observe. entity() checks that the cached
     * instance is still alive and not removed before trusting it. Removal paths use the
     * two-argument remove where an instance is known, so a newer entity registered under the same
     * id is not evicted.
     */
    private final Map<UUID, BaseCombatEntity> loaded = new HashMap<>();
    /**
     * Simulation time of each player's last non-query action, used to refuse a second action in
     * the same tick.
     */
    private final Map<UUID, Long> lastRequest = new HashMap<>();
    /**
     * Army id mapped to the simulation time when creative temporary control ends. Each
     * beginTemporaryControl call pushes it 300 ticks ahead, and tickArmy hands the soldiers back
     * once it has passed.
     */
    private final Map<UUID, Long> temporaryControl = new HashMap<>();
    /**
     * Simulation time of each player's last accepted query. Queries less than 3 ticks apart are
     * dropped.
     */
    private final Map<UUID, Long> lastQuery = new HashMap<>();
    private final Map<UUID, Subscription> subscriptions = new HashMap<>();
    /**
     * Earliest simulation time at which a unit may try another transfer: 20 ticks after a transfer
     * claim, 10 after a deployment claim. finishOperation, store and markDead clear the entry.
     */
    private final Map<UUID, Long> nextTransferAttempt = new HashMap<>();
    /**
     * Per-army deployment allowance. tick starts a new round with the current time,
     * claimDeploymentAttempt draws from it, and release reports each successful deployment landing
     * back to it.
     */
    private final ArmyDeploymentBudget deploymentBudget = new ArmyDeploymentBudget();
    // Living members per army, rebuilt lazily after invalidateMembership().
    private final Map<UUID, List<ArmyData.Unit>> membership = new HashMap<>();
    /**
     * False after invalidateMembership. members rebuilds the whole membership map on its next
     * call.
     */
    private boolean membershipValid;
    /**
     * Reset to 2 at the start of every tick and decremented by each transfer claim. A roster swap
     * needs two units of it.
     */
    private int transferBudget;
    /**
     * Offset of the army served first in tickArmy's loop. It advances every ten ticks.
     */
    private int armyCursor;
    /**
     * Offset of the first unit served in the operation loop. It advances every tick so that
     * different units get first claim on the transfer budget.
     */
    private int operationCursor;

    /**
     * ArmyData is loaded before any subsystem is built, and every subsystem receives this manager.
     * recruitment is assigned late in this sequence, which is why invalidateMembership checks it
     * for null.
     */
    private ArmyManager(MinecraftServer server) {
        this.server = server;
        data = ArmyData.get(server);
        worldHandoff = new ArmyWorldHandoff(data, server);
        worldSimulation = new ArmyWorldSimulation(this);
        worldMap = new ArmyWorldMap(this);
        possession = new ArmyPossession(this);
        marching = new ArmyMarchController(this);
        battles = new ArmyBattleController(this);
        deploymentPlanner = new ArmyDeploymentPlanner(this);
        rosterDrafts = new ArmyRosterDrafts(this);
        recruitment = new ArmyRecruitment(this);
        campaigns = new BattleCampaigns(this);
        contactChunks = new CampaignContactChunks(this);
    }

    public static ArmyManager get(MinecraftServer server) {
        // The first call for a server builds the manager and loads its ArmyData. Later calls
        // return the same instance until stop removes it.
        return SERVERS.computeIfAbsent(server, ArmyManager::new);
    }

    /**
     * Gives a creative player a short override over autonomous armies. For each selected entity in
     * the player's level that the player controls, the autonomous, unarchived army holding it gets
     * its control window set to now + 300 ticks. Example: a call at tick 1000 grants control until
     * tick 1300, and a repeat call at tick 1200 extends it to tick 1500.
     */
    public void beginTemporaryControl(ServerPlayer player, List<BaseCombatEntity> selection) {
        if (!CreativeModeSettings.canControlAllUnits(player)) return;
        // Pause every autonomous army that owns a selected, controllable unit.
        for (BaseCombatEntity entity : selection) {
            if (entity == null || entity.level() != player.level()
                    || !ServerRelationHelper.hasControlOver(player, entity)) continue;
            ArmyData.Unit unit = data.units.get(entity.getUUID());
            ArmyData.Army army = unit == null ? null : data.armies.get(unit.army);
            if (army == null || !army.autonomous || army.archived) continue;
            // Only the first grant of a window resets the army. Renewals skip this block and just
            // move the expiry.
            if (!temporaryControl.containsKey(army.id)) {
                // If the shared march column can be borrowed, the march keeps running under it.
                // Only when borrowing fails does the march controller pause.
                if (!MarchFormationManager.borrowArmyMarch(army.id))
                    marching.pauseForDeployment(army);
                battles.clear(army);
                // Clears follow targets only for selected entities in this army, so the player's
                // orders are not fought by leader-following.
                for (BaseCombatEntity controlled : selection) {
                    ArmyData.Unit member = controlled == null ? null : data.units.get(controlled.getUUID());
                    if (member != null && army.id.equals(member.army))
                        controlled.clearFollowTargets();
                }
            }
            temporaryControl.put(army.id, SimulationClock.now(server) + 300L);
        }
    }

    public boolean hasTemporaryControl(ServerPlayer player, UUID id) {
        // The comparison is strict and a missing entry counts as 0. Example: with expiry 1300,
        // control holds at tick 1299 and is gone at tick 1300.
        return CreativeModeSettings.canControlAllUnits(player)
                && temporaryControl.getOrDefault(id, 0L) > SimulationClock.now(server);
    }

    public boolean isAutonomousArmy(UUID id) {
        ArmyData.Army army = data.armies.get(id);
        return army != null && army.autonomous;
    }

    /**
     * Answers false when no manager exists. Otherwise true only for a living unit recorded in the
     * world that belongs to an autonomous, unarchived army.
     */
    public static boolean isTacticallyManaged(BaseCombatEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) return false;
        ArmyManager manager = SERVERS.get(level.getServer());
        if (manager == null) return false;
        ArmyData.Unit unit = manager.data.units.get(entity.getUUID());
        ArmyData.Army army = unit == null ? null : manager.data.armies.get(unit.army);
        return army != null && army.autonomous && !army.archived
                && unit.alive() && unit.presence == ArmyData.Presence.WORLD;
    }

    /**
     * Decides whether autonomous AI may put this entity aboard a ship. Galleys never board, and
     * neither do frozen or recall-frozen entities or entities whose AI is disabled for the server.
     * The record must be a living world unit with no operation, its epoch must match the entity's,
     * entity() must resolve to this same instance, the army must be a materialized, deployed land
     * army, and no temporary control may be active.
     */
    public static boolean canAutomaticallyBoard(BaseCombatEntity entity) {
        if (!(entity.level() instanceof ServerLevel level) || !entity.isAlive()
                || entity.isRemoved() || entity instanceof AbstractGalleyEntity
                || entity.isArmyRecallFrozen() || BaseCombatAiControl.isDisabled(level.getServer())) {
            return false;
        }
        ArmyManager manager = SERVERS.get(level.getServer());
        if (manager == null) return false;
        ArmyData.Unit unit = manager.data.units.get(entity.getUUID());
        ArmyData.Army army = unit == null ? null : manager.data.armies.get(unit.army);
        if (army == null || !army.autonomous || army.archived || army.isFleet()
                || army.worldPhase != ArmyData.WorldPhase.MATERIALIZED
                || army.deployment != ArmyData.Deployment.DEPLOYED || !unit.alive()
                || unit.presence != ArmyData.Presence.WORLD
                || unit.operation != ArmyData.Operation.NONE
                || unit.epoch != entity.getArmyEpoch()
                || manager.entity(unit) != entity || manager.campaigns.frozen(entity)
                || manager.worldSimulation.frozen(army)
                || manager.temporaryControl.getOrDefault(army.id, 0L)
                > SimulationClock.now(level.getServer())) return false;
        // An entity with AI switched off still qualifies when it sits in an internal seat of a
        // galley. Any other no-AI entity is refused.
        if (entity.isNoAi() && !(entity.getVehicle() instanceof AbstractGalleyEntity vessel
                && vessel.getSeatForEntity(entity)
                .map(holder -> holder.getType() == MultiSeatVehicle.SeatType.INTERNAL)
                .orElse(false))) return false;
        // The battle controller makes the final army-level decision.
        return manager.battles.canAutomaticallyBoard(army, entity);
    }

    /**
     * Only a live ship that is running a priority 3 MoveGoal on auto combat strategy, with no
     * player operating it, is considered. Eligible crew with the ship's owner are grouped by army
     * in crew order. Each army's battle controller then judges its own party, and the result is
     * true if any party was accepted.
     */
    public static boolean automaticBoardingDestination(AbstractGalleyEntity ship,
            CombatSurfaceTarget destination, List<BaseCombatEntity> crew,
            @Nullable BaseCombatEntity keeper) {
        PrioritizedGoal command = ship.getCurrentCommandedGoal();
        if (!(ship.level() instanceof ServerLevel level) || ship.isRemoved() || !ship.isAlive()
                || destination == null || destination.position(level) == null
                || command == null
                || command.priority != 3
                || !(command.goal instanceof MoveGoal) || ship.isPlayerOperating()
                || ship.isNoAi() || ship.isArmyRecallFrozen()
                || !ship.isAutoCombatStrategy()) return false;
        ArmyManager manager = SERVERS.get(level.getServer());
        if (manager == null) return false;
        Map<ArmyData.Army, List<BaseCombatEntity>> parties = new LinkedHashMap<>();
        for (BaseCombatEntity entity : crew) {
            if (entity.level() != level || !Objects.equals(entity.getOwnerUUID(), ship.getOwnerUUID())
                    || !canAutomaticallyBoard(entity)) continue;
            ArmyData.Unit unit = manager.data.units.get(entity.getUUID());
            // The unit and army lookups cannot miss here, because canAutomaticallyBoard returned
            // true only after finding both.
            ArmyData.Army army = manager.data.armies.get(unit.army);
            parties.computeIfAbsent(army, ignored -> new ArrayList<>()).add(entity);
        }
        if (keeper != null && keeper.level() == level && Objects.equals(keeper.getOwnerUUID(), ship.getOwnerUUID())
                && canAutomaticallyBoard(keeper)) {
            ArmyData.Unit unit = manager.data.units.get(keeper.getUUID());
            // The keeper's army is added with an empty party when none of its crew qualified, so
            // that army's controller still sees this boarding.
            parties.computeIfAbsent(manager.data.armies.get(unit.army), ignored -> new ArrayList<>());
        }
        boolean accepted = false;
        long now = SimulationClock.now(level.getServer());
        // The non-short-circuit |= makes every party's controller run even after one has accepted.
        for (Map.Entry<ArmyData.Army, List<BaseCombatEntity>> party : parties.entrySet())
            accepted |= manager.battles.automaticBoardingDestination(
                    party.getKey(), ship, destination, party.getValue(), keeper, now);
        return accepted;
    }

    public static boolean allowsAutonomousPursuit(BaseCombatEntity entity, LivingEntity target) {
        return autonomousPursuitPermission(entity, target) == CombatSurfaceOrders.PursuitPermission.ALLOWED;
    }

    public static CombatSurfaceOrders.PursuitPermission autonomousPursuitPermission(
            BaseCombatEntity entity, LivingEntity target) {
        // DENIED only off the server side. With no manager, no record, or a non-autonomous or
        // archived army, pursuit is left ALLOWED.
        if (!(entity.level() instanceof ServerLevel level)) return CombatSurfaceOrders.PursuitPermission.DENIED;
        ArmyManager manager = SERVERS.get(level.getServer());
        if (manager == null) return CombatSurfaceOrders.PursuitPermission.ALLOWED;
        ArmyData.Unit unit = manager.data.units.get(entity.getUUID());
        ArmyData.Army army = unit == null ? null : manager.data.armies.get(unit.army);
        if (army == null || !army.autonomous || army.archived) return CombatSurfaceOrders.PursuitPermission.ALLOWED;
        // Active temporary control overrides the army's own pursuit rules.
        if (manager.temporaryControl.getOrDefault(army.id, 0L)
                > SimulationClock.now(level.getServer())) return CombatSurfaceOrders.PursuitPermission.ALLOWED;
        return manager.battles.pursuitPermission(army, entity, target);
    }

    /**
     * Only engineers of autonomous NPC campaign armies qualify, and only while the army is
     * materialized and deployed, the unit is idle in the world, and any temporary control has
     * expired. Here `<=` is the complement of the strict expiry test used elsewhere.
     */
    public static boolean canAutomaticallyCrewSiege(BaseCombatEntity engineer) {
        if (!(engineer.level() instanceof ServerLevel level)) return false;
        ArmyManager manager = SERVERS.get(level.getServer());
        if (manager == null) return false;
        ArmyData.Unit unit = manager.data.units.get(engineer.getUUID());
        ArmyData.Army army = unit == null ? null : manager.data.armies.get(unit.army);
        return army != null && army.autonomous && army.npcCampaign && !army.archived
                && army.worldPhase == ArmyData.WorldPhase.MATERIALIZED
                && army.deployment == ArmyData.Deployment.DEPLOYED
                && unit.presence == ArmyData.Presence.WORLD && unit.operation == ArmyData.Operation.NONE
                && !manager.campaigns.frozen(engineer)
                && manager.temporaryControl.getOrDefault(army.id, 0L)
                <= SimulationClock.now(level.getServer());
    }

    /**
     * Membership survives the loss of an owner only while the unit is alive in the world, under
     * the same epoch as the entity, with its army still present.
     */
    static boolean retainsUncrewedArmyMembership(ArmyData.Unit unit, long epoch,
                                                 boolean armyExists) {
        return unit != null && unit.army != null && armyExists && unit.alive()
                && unit.presence == ArmyData.Presence.WORLD && unit.epoch == epoch;
    }

    /**
     * Returns the recorded owner only for an ownerless, uncrewed weapon that still holds its
     * membership; otherwise it returns the entity's own owner, which may be null. Example: an
     * uncrewed siege engine with no owner, epoch 4 on both the record and the entity, and a live
     * army resolves to unit.owner. With epoch 5 on the record, it resolves to null.
     */
    static UUID identityOwnerForArmy(ArmyData.Unit unit, UUID vehicleOwner, long epoch,
                                     boolean uncrewedWeapon, boolean armyExists) {
        return vehicleOwner == null
                && uncrewedWeapon
                && retainsUncrewedArmyMembership(unit, epoch, armyExists)
                ? unit.owner : vehicleOwner;
    }

    /**
     * Supplies the owner that observe compares with the record. A null result makes observe drop a
     * world record from tracking, so ownerless ships and siege engines must be covered here to
     * stay in their armies.
     */
    private UUID armyIdentityOwner(ArmyData.Unit unit, BaseCombatEntity entity) {
        // An ownerless ship in the world under its current epoch keeps the
        // recorded army owner.
        if (entity instanceof AbstractGalleyEntity && entity.getOwnerUUID() == null
                && unit != null && unit.alive()
                && unit.presence == ArmyData.Presence.WORLD
                && unit.epoch == entity.getArmyEpoch()) return unit.owner;
        // Uncrewed siege engines likewise keep their army owner.
        boolean uncrewedOrdnance = entity instanceof EngineerOperatedSiegeEntity siege
                && !siege.hasOperationalCrew();
        return identityOwnerForArmy(unit, entity.getOwnerUUID(), entity.getArmyEpoch(),
                uncrewedOrdnance, unit != null && unit.army != null
                        && data.armies.containsKey(unit.army));
    }

    public static void tick(MinecraftServer server) { get(server).tick(); }
    /**
     * Map tile requests go straight to the world map atlas without the rate limits that handle
     * applies.
     */
    public void requestMapTiles(ServerPlayer player, ArmyMapRequestPacket request) {
        worldMap.atlas.request(player, request);
    }
    /**
     * Shuts down and forgets this server's army state.
     */
    public static void stop(MinecraftServer server) {
        // Alert state is cleared even when no manager exists. The data is marked dirty before the
        // manager is forgotten, so the last changes are flagged for saving.
        CombatAlertCoordinator.clear(server);
        ArmyManager manager = SERVERS.get(server);
        if (manager == null) return;
        manager.worldHandoff.close();
        manager.worldSimulation.close();
        manager.worldMap.atlas.close();
        manager.campaigns.stop();
        manager.deploymentPlanner.close();
        manager.possession.stop();
        manager.data.setDirty();
        manager.tickets.close(server);
        manager.loaded.clear();
        manager.subscriptions.clear();
        manager.rosterDrafts.clear();
        SERVERS.remove(server);
    }

    /**
     * Uses the map lookup, so a disconnect after stop creates nothing. The player's roster draft
     * and rate-limit times are dropped along with any subscription.
     */
    public static void disconnect(ServerPlayer player) {
        ArmyManager manager = SERVERS.get(player.server);
        if (manager == null) return;
        manager.possession.disconnect(player);
        manager.subscriptions.remove(player.getUUID());
        manager.rosterDrafts.discard(player.getUUID());
        manager.lastRequest.remove(player.getUUID());
        manager.lastQuery.remove(player.getUUID());
    }

    /**
     * Discards the player's roster draft before possession handles the death.
     */
    public static void playerDied(ServerPlayer player) {
        ArmyManager manager = get(player.server);
        manager.rosterDrafts.discard(player.getUUID());
        manager.possession.onDeath(player);
    }

    public static void writePlayerRecovery(ServerPlayer player) {
        ArmyManager manager = SERVERS.get(player.server);
        if (manager != null) manager.possession.writeRecovery(player);
    }

    public static void playerJoined(ServerPlayer player) {
        get(player.server).possession.syncAppearances(player);
        get(player.server).campaigns.sync(player);
    }
    /**
     * Only the army's owner gets the "open" state packet. Other players are silently ignored.
     */
    public static void openFlag(ServerPlayer player, UUID armyId) {
        ArmyManager manager = get(player.server);
        ArmyData.Army army = manager.data.armies.get(armyId);
        if (army == null || !army.owner.equals(player.getUUID())) return;
        CompoundTag root = new CompoundTag();
        root.putString("Kind", "open");
        root.putUUID("Army", armyId);
        ServerPacketHandler.sendArmyState(player, new ArmyStatePacket(root));
    }

    /**
     * Runs for each recruitment flag. A flag removes itself when its army is gone, is idle, or
     * records a different flag entity, so leftover duplicate flags disappear. A live flag is
     * pinned to the army position every tick.
     */
    public static void flagTick(RecruitmentFlagEntity flag, UUID armyId) {
        if (!(flag.level() instanceof ServerLevel level)) return;
        ArmyData.Army army = get(level.getServer()).data.armies.get(armyId);
        if (army == null || army.deployment == ArmyData.Deployment.IDLE || !flag.getUUID().equals(army.flagEntity)) {
            flag.discard();
            return;
        }
        flag.setNoGravity(true);
        flag.setDeltaMovement(Vec3.ZERO);
        flag.setPos(army.position);
        flag.setCustomName(Component.literal(army.name));
        // The banner is rebuilt once every 20 flag ticks and written back only when it differs
        // from the one shown.
        if (flag.tickCount % 20 == 0) {
            ItemStack banner = ArmyBannerHelper.createBanner(level, army.owner);
            if (!ItemStack.matches(flag.getBannerStack(), banner)) {
                flag.setBannerStack(banner);
            }
        }
    }

    /**
     * Every combat entity entering a server level is reconciled with its record.
     */
    public static void entityLoaded(Entity entity) {
        if (entity instanceof BaseCombatEntity combat && entity.level() instanceof ServerLevel level) {
            get(level.getServer()).observe(combat);
        }
    }

    /**
     * Handles any removal. Contact chunks forget the entity only on kill or discard, and the cache
     * entry is dropped only if it still maps to this instance.
     */
    public static void entityRemoved(BaseCombatEntity entity, Entity.RemovalReason reason) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        ArmyManager manager = SERVERS.get(level.getServer());
        if (manager == null) return;
        ArmyData.Unit unit = manager.data.units.get(entity.getUUID());
        if (reason == Entity.RemovalReason.KILLED || reason == Entity.RemovalReason.DISCARDED) {
            manager.contactChunks.removed(entity.getUUID());
        }
        manager.loaded.remove(entity.getUUID(), entity);
        // A stale copy, whose epoch differs from the record's, leaves the record alone. For a
        // current world unit the last location is kept; kills and discards also mark it dead,
        // while other removal reasons leave it in the world.
        if (unit == null || unit.presence != ArmyData.Presence.WORLD
                || unit.epoch != entity.getArmyEpoch()) return;
        manager.updateLocation(unit, entity);
        if (reason == Entity.RemovalReason.KILLED || reason == Entity.RemovalReason.DISCARDED)
            manager.markDead(unit);
        manager.data.setDirty();
    }

    /**
     * Unlike entityRemoved, there is no epoch check. Any world unit whose entity dies drops its
     * backpack and is marked dead.
     */
    public static void entityDied(BaseCombatEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        ArmyManager manager = get(level.getServer());
        manager.contactChunks.removed(entity.getUUID());
        ArmyData.Unit unit = manager.data.units.get(entity.getUUID());
        if (unit == null || unit.presence != ArmyData.Presence.WORLD) return;
        manager.updateLocation(unit, entity);
        ArmyInventory.dropBackpack(entity, unit);
        manager.markDead(unit);
    }

    /**
     * Reports whether the entity must be held still by a recall or by freezing. A record that is
     * stored, possessed or ahead of the entity's epoch marks the entity as a stale copy: observe
     * then removes it, and the answer is whether it is now removed.
     */
    public static boolean isRecallFrozen(BaseCombatEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) return false;
        ArmyManager manager = get(level.getServer());
        ArmyData.Unit unit = manager.data.units.get(entity.getUUID());
        if (unit != null && (unit.presence == ArmyData.Presence.STORED
                || unit.presence == ArmyData.Presence.POSSESSED
                || unit.epoch > entity.getArmyEpoch())) {
            manager.observe(entity);
            return entity.isRemoved();
        }
        if (manager.campaigns.frozen(entity)
                || unit != null && manager.worldSimulation.frozen(manager.data.armies.get(unit.army)))
            return true;
        // A ship that cannot be stored yet has its countdown paused instead of staying frozen.
        if (unit != null && (unit.operation == ArmyData.Operation.RECALL
                || unit.operation == ArmyData.Operation.STORE)
                && manager.pauseOccupiedShip(unit, entity)) return false;
        // Otherwise frozen only while a started recall or store countdown exists, meaning
        // recallTotal is above 0.
        return unit != null && unit.alive() && unit.recallTotal > 0 && (unit.operation == ArmyData.Operation.RECALL
                || unit.operation == ArmyData.Operation.STORE);
    }

    /**
     * Tracks a live unit each tick and reports whether its AI must stay frozen.
     */
    public static boolean unitTick(BaseCombatEntity entity) {
        // Puppets and client-side entities are never frozen here.
        if (!(entity.level() instanceof ServerLevel level) || entity instanceof IPuppet) return false;
        ArmyManager manager = get(level.getServer());
        ArmyData.Unit known = manager.data.units.get(entity.getUUID());
        // observe runs on the first ticks of life, every 20 ticks, and at once if the resolved
        // owner no longer matches the record. Example: tickCount 1, 20 and 40 reconcile; tick 33
        // reconciles only after an ownership change.
        if (entity.tickCount <= 1 || entity.tickCount % 20 == 0
                || known != null && !Objects.equals(known.owner,
                manager.armyIdentityOwner(known, entity)))
            manager.observe(entity);
        // The record is read again because observe may have created, replaced or deleted it.
        ArmyData.Unit unit = manager.data.units.get(entity.getUUID());
        if (manager.campaigns.frozen(entity)
                || unit != null && manager.worldSimulation.frozen(
                        manager.data.armies.get(unit.army))) {
            ArmyEntityStorage.freeze(entity);
            return true;
        }
        if (unit == null || !unit.alive() || unit.operation != ArmyData.Operation.RECALL
                && unit.operation != ArmyData.Operation.STORE) return false;
        ArmyData.Army army = manager.data.armies.get(unit.army);
        if (manager.pauseOccupiedShip(unit, entity)) return false;
        // The countdown starts lazily on the first tick with an operation. If startCountdown
        // leaves recallTotal at 0, because the ship is occupied or cavalry is waiting to mount,
        // the AI keeps running.
        if (unit.recallTotal == 0 && army != null) manager.startCountdown(unit, entity, army);
        if (unit.recallTotal == 0) return false;
        ArmyEntityStorage.freeze(entity);
        return true;
    }

    /**
     * Manual scrolling is blocked for campaign-controlled units, generals, formation members and
     * units with any operation in progress.
     */
    public static boolean blocksScroll(BaseCombatEntity entity) {
        if (BattleCampaigns.isControlledByCampaign(entity)) return true;
        if (entity.isArmyGeneral() || entity.isArmyFormationMember()) return true;
        if (!(entity.level() instanceof ServerLevel level)) return false;
        ArmyData.Unit unit = get(level.getServer()).data.units.get(entity.getUUID());
        return unit != null && (unit.role == ArmyData.Role.GENERAL || unit.formation != null
                || unit.operation != ArmyData.Operation.NONE);
    }

    /**
     * Restricts the legacy owner-follow teleport to units that belong to no
     * army.
     */
    public static boolean canUseLegacyFollowTeleport(BaseCombatEntity entity) {
        // Off the server side, or when no manager exists, the teleport stays allowed.
        if (!(entity.level() instanceof ServerLevel level)) return true;
        ArmyManager manager = SERVERS.get(level.getServer());
        ArmyData.Unit unit = manager == null ? null : manager.data.units.get(entity.getUUID());
        return unit == null || unit.army == null;
    }

    public static CompoundTag portableInventory(BaseCombatEntity entity) {
        if (!(entity.level() instanceof ServerLevel level))
            return entity.getArmyInventoryData();
        ArmyManager manager = SERVERS.get(level.getServer());
        ArmyData.Unit unit = manager == null ? null : manager.data.units.get(entity.getUUID());
        // Untracked entities use their own inventory; tracked units use the
        // inventory stored on their record.
        return ArmyInventory.portable(entity, unit == null
                ? entity.getArmyInventoryData() : unit.inventory);
    }

    /**
     * Brings a record in line with a live entity. Contact chunks always see the entity, but
     * puppets, non-combat units and removed entities stop there. The steps that follow run in a
     * fixed order: campaign siege claims, dead records, handoff adoption, stale-copy removal,
     * ownerless cleanup, record creation, AI and order restoration, owner change, and finally
     * caching and stat refresh.
     */
    private void observe(BaseCombatEntity entity) {
        contactChunks.observe(entity);
        if (entity instanceof IPuppet || entity instanceof NonCombatUnit || entity.isRemoved()) return;
        ArmyData.Unit unit = data.units.get(entity.getUUID());
        // A siege deployment tracked by a campaign is handled there and skips all army
        // bookkeeping.
        if (campaigns.observeSiegeDeployment(unit, entity)) return;
        UUID identityOwner = armyIdentityOwner(unit, entity);
        // A record already marked dead is left untouched by its dying entity, before handoff
        // adoption or stale-copy removal can act on it.
        if (unit != null && unit.presence == ArmyData.Presence.DEAD && entity.isDeadOrDying()) return;
        if (unit != null) worldHandoff.adopt(unit, entity, identityOwner);
        // store and markDead both increment the record's epoch. A record ahead of the entity
        // therefore means this entity predates that event and is a stale copy. Example: a unit
        // stored at epoch 5 moves to epoch 6, and an old entity carrying epoch 5 that loads from a
        // chunk is removed here.
        if (unit != null && (unit.presence == ArmyData.Presence.STORED
                || unit.presence == ArmyData.Presence.POSSESSED
                || unit.epoch > entity.getArmyEpoch())) {
            ArmyEntityStorage.remove(entity);
            return;
        }
        // A living entity for a dead record disappears visibly only in NPC campaign armies.
        // Otherwise it is left in the world untracked.
        if (unit != null && !unit.alive()) {
            ArmyData.Army oldArmy = data.armies.get(unit.army);
            if (oldArmy != null && oldArmy.npcCampaign)
                ArmyEntityStorage.removeWithPoof(entity);
            return;
        }
        // Only a record the world currently holds is deleted when the entity is ownerless. Stored
        // or possessed records keep their entries.
        if (identityOwner == null) {
            if (unit != null && unit.presence == ArmyData.Presence.WORLD) {
                if (unit.operation != ArmyData.Operation.NONE) finishOperation(unit, entity);
                leaveArmy(unit, entity);
                data.units.remove(unit.id);
                loaded.remove(unit.id);
                data.setDirty();
            }
            return;
        }
        if (unit == null) {
            // A new record takes the entity's epoch, so later epoch comparisons match, and a copy
            // of its inventory.
            unit = new ArmyData.Unit(entity.getUUID(), identityOwner);
            unit.epoch = entity.getArmyEpoch();
            unit.inventory = entity.getArmyInventoryData().copy();
            data.units.put(unit.id, unit);
        }
        entity.setArmyGeneral(unit.role == ArmyData.Role.GENERAL);
        entity.setArmyFormationMember(unit.formation != null);
        // Set when a recall was cancelled while the entity was unloaded after its countdown had
        // frozen the AI. The saved no-AI flags for rider and mount are applied once.
        if (unit.restoreAiOnLoad) {
            entity.setNoAi(unit.previousNoAi);
            if (entity.getVehicle() instanceof Mob mount) mount.setNoAi(unit.previousMountNoAi);
            unit.restoreAiOnLoad = false;
        }
        if (unit.resetOrdersOnLoad) resetOrders(unit, entity);
        // An owner change ends any operation and detaches the unit from its army before the new
        // owner is recorded, so the old owner's army never keeps another player's soldier.
        if (!Objects.equals(unit.owner, identityOwner)) {
            if (unit.operation != ArmyData.Operation.NONE) finishOperation(unit, entity);
            leaveArmy(unit, entity);
            unit.owner = identityOwner;
        }
        // Stats are refreshed from the live entity on every observation so the roster shows
        // current health, equipment and level.
        unit.enteredWorld = true;
        loaded.put(unit.id, entity);
        updateLocation(unit, entity);
        unit.type = EntityType.getKey(entity.getType()).toString();
        unit.naval = entity instanceof AbstractGalleyEntity;
        unit.customName = entity.hasCustomName() ? entity.getCustomName().getString() : "";
        unit.health = entity.getHealth();
        unit.maxHealth = entity.getMaxHealth();
        unit.equipmentTier = entity.getEquipmentLevel();
        unit.level = entity.getLevel();
        data.setDirty();
    }

    private void updateLocation(ArmyData.Unit unit, Entity entity) {
        unit.position = entity.position();
        unit.dimension = entity.level().dimension().location().toString();
    }

    /**
     * Resolves a world record to a live entity, trying the cache first and then the record's
     * dimension. A fresh lookup is passed through observe, which may remove a stale copy, so the
     * result is checked for removal afterwards. Non-world records always give null.
     */
    BaseCombatEntity entity(ArmyData.Unit unit) {
        if (unit == null || unit.presence != ArmyData.Presence.WORLD) return null;
        BaseCombatEntity cached = loaded.get(unit.id);
        if (cached != null && !cached.isRemoved() && cached.isAlive()) return cached;
        ServerLevel level = level(unit.dimension);
        Entity value = level == null ? null : level.getEntity(unit.id);
        if (value instanceof BaseCombatEntity combat && combat.isAlive()) {
            observe(combat);
            return combat.isRemoved() ? null : combat;
        }
        return null;
    }

    /**
     * Whether a living, tracked army soldier stands inside the given block
     * region expanded by a horizontal margin.
     */
    public boolean hasWorldArmyNear(ServerLevel level, BlockPos minimum,
            BlockPos maximum, int margin) {
        // Bounds may be given in either order. One is added to the maximum so the region covers
        // whole blocks. A negative margin counts as 0 and is squared for comparison.
        if (level == null || level.getServer() != server || minimum == null || maximum == null)
            return false;
        double minimumX = Math.min(minimum.getX(), maximum.getX());
        double minimumZ = Math.min(minimum.getZ(), maximum.getZ());
        double maximumX = Math.max(minimum.getX(), maximum.getX()) + 1.0;
        double maximumZ = Math.max(minimum.getZ(), maximum.getZ()) + 1.0;
        double clamped = Math.max(0, margin);
        double distanceSquared = clamped * clamped;
        // Archived armies are skipped. The general is checked first, and the member loop skips it
        // so it is not checked twice.
        for (ArmyData.Army army : data.armies.values()) {
            if (army.archived) continue;
            ArmyData.Unit general = data.units.get(army.general);
            if (isWorldUnitNear(level, army, general, minimumX, minimumZ,
                    maximumX, maximumZ, distanceSquared)) return true;
            for (ArmyData.Unit unit : members(army))
                if (unit != general && isWorldUnitNear(level, army, unit,
                        minimumX, minimumZ, maximumX, maximumZ, distanceSquared))
                    return true;
        }
        return false;
    }

    private boolean isWorldUnitNear(ServerLevel level, ArmyData.Army army,
            ArmyData.Unit unit, double minimumX, double minimumZ, double maximumX,
            double maximumZ, double margin) {
        // Receives the squared margin. The live entity must be in this level, not behind the
        // record's epoch, and resolve to the record's owner.
        if (unit == null || !unit.alive() || unit.presence != ArmyData.Presence.WORLD
                || !army.id.equals(unit.army)) return false;
        Entity entity = level.getEntity(unit.id);
        if (!(entity instanceof BaseCombatEntity soldier) || soldier.level() != level
                || !soldier.isAlive() || soldier.isRemoved()
                || unit.epoch > soldier.getArmyEpoch()
                || !Objects.equals(unit.owner, armyIdentityOwner(unit, soldier))) return false;
        // The distance on each axis is 0 inside the span and the gap to the nearer edge outside
        // it. Example: span 10 to 21 with a soldier at x 25 gives max(-15, 4) = 4; at x 15 it
        // gives 0. With deltaZ 0 and margin 5, 16 <= 25 counts as near.
        double deltaX = Math.max(minimumX - soldier.getX(),
                Math.max(0.0, soldier.getX() - maximumX));
        double deltaZ = Math.max(minimumZ - soldier.getZ(),
                Math.max(0.0, soldier.getZ() - maximumZ));
        return deltaX * deltaX + deltaZ * deltaZ <= margin;
    }

    ServerLevel level(String dimension) { return ArmyChunkTickets.level(server, dimension); }
    /** Marks the cached membership stale. */
    void invalidateMembership() {
        membershipValid = false;
        if (recruitment != null) recruitment.invalidate();
    }

    /**
     * A rebuild scans every unit once and groups the living ones by army. The cached list itself
     * is returned, or an immutable empty list for an army with no members. It may be stale within
     * a tick unless a mutation calls invalidateMembership.
     */
    List<ArmyData.Unit> members(ArmyData.Army army) {
        if (!membershipValid) {
            membership.clear();
            for (ArmyData.Unit unit : data.units.values())
                if (unit.alive() && unit.army != null)
                    membership.computeIfAbsent(unit.army, ignored -> new ArrayList<>()).add(unit);
            membershipValid = true;
        }
        return membership.getOrDefault(army.id, List.of());
    }

    private int count(ArmyData.Army army, ArmyData.Role role) {
        return (int) members(army).stream().filter(unit -> unit.role == role).count();
    }

    /**
     * A possessed general resolves to the player controlling it. Otherwise the live entity is
     * returned, or null when it is not loaded.
     */
    LivingEntity general(ArmyData.Army army) {
        ArmyData.Unit unit = data.units.get(army.general);
        if (unit == null) return null;
        if (unit.presence == ArmyData.Presence.POSSESSED) return possession.controller(unit.id);
        BaseCombatEntity leader = entity(unit);
        if (army.isFleet() && leader != null) {
            // A flagship owned by someone else is reconciled first; afterwards
            // it counts only if it still is this fleet's general.
            if (leader.getOwnerUUID() != null && !army.owner.equals(leader.getOwnerUUID()))
                observe(leader);
            // After a possible reconciliation by observe, the flagship counts only if the record
            // still names it as general of this army under the same owner.
            if (!Objects.equals(army.general, unit.id) || !army.id.equals(unit.army)
                    || !army.owner.equals(unit.owner)) return null;
        }
        return leader;
    }

    /**
     * Marks a unit dead. The epoch is incremented so any entity still carrying the old epoch is
     * treated as stale, and the stored snapshot is cleared.
     */
    void markDead(ArmyData.Unit unit) {
        invalidateMembership();
        nextTransferAttempt.remove(unit.id);
        unit.presence = ArmyData.Presence.DEAD;
        unit.epoch++;
        unit.health = 0.0F;
        unit.operation = ArmyData.Operation.NONE;
        unit.pendingArmyRecall = false;
        unit.entity = new CompoundTag();
        ArmyData.Army army = data.armies.get(unit.army);
        if (army == null || !unit.id.equals(army.general)) {
            data.setDirty();
            return;
        }
        // A dead general is first replaced through fleet or land succession. Only when no
        // successor is found does the army lose its general and destination and record where the
        // general fell.
        if (army.isFleet() ? FleetRoster.succeed(this, army, unit)
                : ArmySuccession.succeed(this, army, unit)) {
            data.setDirty();
            return;
        }
        army.general = null;
        army.destination = null;
        army.deathPosition = unit.position;
        army.deathDimension = unit.dimension;
        // Only a non-autonomous army withdraws when its general dies.
        if (!army.autonomous) withdraw(army);
        else if (army.deployment == ArmyData.Deployment.IDLE) {
            // An idle autonomous army stops where its general fell.
            army.position = unit.position;
            marching.halt(army);
        }
        // Reached only with no successor. Withdraw changes only deployed armies, so an idle
        // non-campaign army of either kind has its position moved to where the general died.
        if (army.deployment == ArmyData.Deployment.IDLE && !army.npcCampaign) {
            army.position = unit.position;
            army.dimension = unit.dimension;
        }
        data.setDirty();
    }

    /**
     * Resolves the entity through entity(), which may be null for unloaded units.
     */
    private void leaveArmy(ArmyData.Unit unit) { leaveArmy(unit, entity(unit)); }

    /**
     * Detaches a unit from its army. A departing general is replaced only in fleets, through
     * FleetRoster; a land army, or a fleet with no successor, loses its general and destination,
     * records the departure point and withdraws. A live entity has its army flags and followers
     * cleared and its home moved to where it stands.
     */
    private void leaveArmy(ArmyData.Unit unit, BaseCombatEntity entity) {
        invalidateMembership();
        ArmyData.Army old = data.armies.get(unit.army);
        if (old != null && unit.id.equals(old.general)
                && (!old.isFleet() || !FleetRoster.succeed(this, old, unit))) {
            old.general = null;
            old.destination = null;
            old.deathPosition = unit.position;
            old.deathDimension = unit.dimension;
            withdraw(old);
        }
        unit.army = null;
        unit.formation = null;
        unit.role = ArmyData.Role.UNASSIGNED;
        if (entity != null) {
            entity.setArmyGeneral(false);
            entity.setArmyFormationMember(false);
            entity.clearFollowTargets();
            entity.setHomePosition(entity.blockPosition());
        }
    }

    /**
     * Accepted only for the owner of an unarchived, idle army with a general and a valid position.
     * The whole queued route is replaced and the march controller reset, so a new march starts.
     */
    public boolean setMarchDestination(ServerPlayer player, UUID id, BlockPos destination) {
        ArmyData.Army army = data.armies.get(id);
        if (army == null || !army.owner.equals(player.getUUID()) || army.archived
                || army.general == null || army.deployment != ArmyData.Deployment.IDLE
                || !validPosition(army, destination)) return false;
        army.destination = destination;
        army.marchWaypoints.clear();
        army.marchWaypointAttacks.clear();
        marching.reset(id);
        data.setDirty();
        return true;
    }

    /**
     * Replaces the current destination while keeping the queued waypoints.
     */
    public boolean continueMarchDestination(ServerPlayer player, UUID id,
                                            BlockPos destination) {
        ArmyData.Army army = data.armies.get(id);
        if (army == null || !army.owner.equals(player.getUUID()) || army.archived
                || army.general == null || army.deployment != ArmyData.Deployment.IDLE
                || !validPosition(army, destination)) return false;
        // immutable() keeps later changes to the caller's position from reaching the stored
        // destination.
        army.destination = destination.immutable();
        data.setDirty();
        return true;
    }

    /** True when waypoints remain queued beyond the army destination. */
    public boolean hasQueuedMarchDestinations(UUID id) {
        ArmyData.Army army = data.armies.get(id);
        return army != null && !army.marchWaypoints.isEmpty();
    }

    /**
     * Exposes queued attack/proceed waypoints behind the active destination
     * without changing navigation state.
     */
    public List<MarchFormationManager.MarchCommand> getQueuedMarchCommandMarkers(
            UUID id) {
        // Waypoints and attack flags are paired by position. A waypoint with no matching flag
        // counts as a plain move. The returned list is an immutable copy.
        ArmyData.Army army = data.armies.get(id);
        if (army == null || army.archived || army.marchWaypoints.isEmpty())
            return List.of();
        List<MarchFormationManager.MarchCommand> commands =
                new ArrayList<>(army.marchWaypoints.size());
        Iterator<Boolean> attacks = army.marchWaypointAttacks.iterator();
        for (BlockPos waypoint : army.marchWaypoints) {
            commands.add(new MarchFormationManager.MarchCommand(
                    waypoint, waypoint,
                    attacks.hasNext() && attacks.next()));
        }
        return List.copyOf(commands);
    }

    /**
     * Appends a waypoint that is not an attack order.
     */
    public boolean appendMarchDestination(ServerPlayer player, UUID id,
                                          BlockPos destination) {
        return appendMarchDestination(player, id, destination, false);
    }

    /**
     * Appends a waypoint to a limited route. Without a current destination the
     * point becomes the destination; the attack flag marks the leg as an
     * attack move.
     */
    public boolean appendMarchDestination(ServerPlayer player, UUID id,
                                          BlockPos destination, boolean attack) {
        // Land armies are offered to the shared march column first; if it accepts the point,
        // nothing is stored on the army record.
        ArmyData.Army army = data.armies.get(id);
        if (army == null || !army.owner.equals(player.getUUID()) || army.archived
                || army.general == null || army.deployment != ArmyData.Deployment.IDLE
                || !validPosition(army, destination)) return false;
        if (!army.isFleet() && MarchFormationManager.enqueueArmyDestination(
                player, id, destination, attack)) return true;
        if (army.destination == null) {
            // An existing march route keeps running; only its destination is
            // replaced. Otherwise a new march is started.
            if (marching.hasRoute(army)) {
                army.destination = destination.immutable();
                marching.setMoveAttack(army, attack);
                data.setDirty();
                return true;
            }
            boolean changed = setMarchDestination(player, id, destination);
            if (changed) marching.setMoveAttack(army, attack);
            return changed;
        }
        // Queue capacity is 256 waypoints beyond the destination. The 257th append is refused.
        if (army.marchWaypoints.size() >= 256) return false;
        // Store a copy so the queued waypoint does not share the packet's
        // position object.
        army.marchWaypoints.addLast(new BlockPos(
                destination.getX(), destination.getY(), destination.getZ()));
        army.marchWaypointAttacks.addLast(attack);
        data.setDirty();
        return true;
    }

    public void advanceMarchDestination(UUID id, BlockPos destination) {
        // Used to advance a route. There is no owner or deployment check and queued waypoints
        // stay, but the point must still be valid in the army's dimension.
        ArmyData.Army army = data.armies.get(id);
        if (army == null || !validPosition(army, destination)) return;
        army.destination = destination;
        data.setDirty();
    }

    public void clearMarchDestination(ServerPlayer player, UUID id) {
        // Owner only. Archived armies may also be cleared.
        ArmyData.Army army = data.armies.get(id);
        if (army == null || !army.owner.equals(player.getUUID())) return;
        army.destination = null;
        army.marchWaypoints.clear();
        army.marchWaypointAttacks.clear();
        data.setDirty();
    }

    public void handle(ServerPlayer player, ArmyActionPacket action) {
        // Quest, puppet, halt and roster commit actions are dispatched before rate limiting and
        // draft checks.
        if (action.action() == ArmyActionPacket.Action.QUEST_QUERY
                || action.action() == ArmyActionPacket.Action.QUEST_ACTION) {
            campaigns.handle(player, action);
            return;
        }
        if (action.action() == ArmyActionPacket.Action.PUPPET_CANCEL) {
            PuppetManager.cancelTravel(player);
            return;
        }
        if (action.action() == ArmyActionPacket.Action.PLAYER_HALT) {
            IPuppet puppet = PuppetManager.findPlayerPuppet(player);
            if (puppet instanceof BaseCombatEntity entity) {
                // Stop the shared march first; a puppet it did not hold is
                // stopped and held directly.
                List<BaseCombatEntity> formation = MarchFormationManager.stopSelected(
                        player, List.of(entity));
                if (!formation.isEmpty()) {
                    entity.clearCommandedGoals();
                    entity.getNavigation().stop();
                    entity.setCommandHold(true);
                }
                PuppetManager.keepAfterFreecam(entity);
            } else MarchFormationManager.holdPlayerMarch(player);
            return;
        }
        if (action.action() == ArmyActionPacket.Action.COMMIT_ROSTER
                || action.action() == ArmyActionPacket.Action.DISCARD_ROSTER) {
            // Closing a draft clears the player's last request time, so the next action in the
            // same tick is not refused as busy.
            rosterDrafts.close(player, action.action()
                            == ArmyActionPacket.Action.DISCARD_ROSTER,
                    action.text());
            lastRequest.remove(player.getUUID());
            return;
        }
        // Queries and other actions are limited separately: one query per 3 ticks, one other
        // action per tick.
        long now = SimulationClock.now(server);
        boolean query = action.action() == ArmyActionPacket.Action.FLEET_CREW_QUERY
                || action.action() == ArmyActionPacket.Action.REINFORCEMENT_QUERY
                || action.action() == ArmyActionPacket.Action.QUERY
                || action.action() == ArmyActionPacket.Action.MAP
                || action.action() == ArmyActionPacket.Action.RECRUITMENT_QUERY;
        if (query) {
            Long previousQuery = lastQuery.get(player.getUUID());
            // Example: a query accepted at tick 100 blocks another at tick 102, since 2 < 3, and
            // allows one at tick 103. A dropped query does not update the stored time.
            if (previousQuery != null && now - previousQuery < 3) return;
            lastQuery.put(player.getUUID(), now);
        } else {
            Long previous = lastRequest.put(player.getUUID(), now);
            // A march packet with page above 0 continues a route split across packets, so it is
            // allowed in the same tick as the previous packet.
            boolean continuedPath = action.page() > 0
                    && (action.action() == ArmyActionPacket.Action.MARCH
                        || action.action() == ArmyActionPacket.Action.PLAYER_MARCH);
            // put returns the previous time, so equality with now means a second action this tick.
            if (previous != null && previous == now && !continuedPath) {
                message(player, "busy");
                return;
            }
            lastRequest.put(player.getUUID(), now);
        }
        if (action.action() == ArmyActionPacket.Action.FLEET_CREW_QUERY) {
            rosterDrafts.touch(player.getUUID());
            FleetRoster.sendCrew(this, player, action);
            return;
        }
        if (action.action() == ArmyActionPacket.Action.RECRUITMENT_QUERY) {
            recruitment.send(player, action.army());
            return;
        }
        if (action.action() == ArmyActionPacket.Action.QUERY) {
            rosterDrafts.touch(player.getUUID());
            // While a draft is unsaved, keep showing the army being edited.
            UUID editing = rosterDrafts.editing(player.getUUID());
            // With an unsaved draft for another army, the view stays on the army being edited.
            subscribe(player, rosterDrafts.dirty(player.getUUID())
                    && !Objects.equals(editing, action.army())
                    ? editing : action.army(), action.text());
            return;
        }
        if (action.action() == ArmyActionPacket.Action.MAP) {
            ArmyWorldMap.send(this, player, action.position(), action.page(), action.text());
            return;
        }
        if (action.action() == ArmyActionPacket.Action.PLAYER_MARCH) {
            // The packet's text must name the player's current dimension, and every point must lie
            // inside the world border, or nothing is sent.
            if (player.isSpectator() || !player.level().dimension().location().toString().equals(action.text())
                    || action.position() == null
                    || !player.serverLevel().getWorldBorder().isWithinBounds(action.position())) return;
            List<BlockPos> players = new ArrayList<>();
            players.add(action.position());
            players.addAll(action.waypoints());
            for (BlockPos playerMarchWaypoint : players)
                if (!player.serverLevel().getWorldBorder().isWithinBounds(playerMarchWaypoint)) return;
            // The first point of a fresh request starts the march and later points append.
            // Continued packets append every point. Points in loaded chunks of dimensions without
            // a ceiling are moved to the surface height first.
            for (int i = 0; i < players.size(); i++) {
                BlockPos target = players.get(i);
                if (!player.serverLevel().dimensionType().hasCeiling()
                        && player.serverLevel().getChunkSource().getChunkNow(target.getX() >> 4, target.getZ() >> 4) != null)
                    target = new BlockPos(target.getX(), player.serverLevel().getHeight(
                            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, target.getX(), target.getZ()), target.getZ());
                MarchFormationManager.marchPlayer(player, target, action.page() > 0 || i > 0);
            }
            return;
        }
        if (action.action() == ArmyActionPacket.Action.RETURN) {
            possession.requestReturn(player);
            return;
        }
        // Role edits, and deleting the army being edited, are allowed with an unsaved draft. Every
        // other action waits until it is finished.
        boolean editingAction = switch (action.action()) {
            case GENERAL, RESIDENT, RESERVE, UNASSIGN -> true;
            default -> false;
        };
        boolean deletingEditedArmy = action.action() == ArmyActionPacket.Action.DELETE
                && Objects.equals(rosterDrafts.editing(player.getUUID()), action.army());
        if (!editingAction && !deletingEditedArmy && rosterDrafts.dirty(player.getUUID())) {
            message(player, "draft_finish_first");
            return;
        }
        // Each owner may hold 64 armies and fleets in total. An empty name becomes "Army N" or
        // "Fleet N" with N one above the current count; for example, an owner with 2 armies gets
        // "Army 3".
        if (action.action() == ArmyActionPacket.Action.CREATE || action.action() == ArmyActionPacket.Action.CREATE_FLEET) {
            long count = data.armies.values().stream().filter(army -> army.owner.equals(player.getUUID())).count();
            if (count >= 64) {
                message(player, "army_limit");
                return;
            }
            String name = cleanName(action.text());
            ArmyData.Army army = new ArmyData.Army(UUID.randomUUID(), player.getUUID(),
                    name.isBlank() ? (action.action() == ArmyActionPacket.Action.CREATE_FLEET ? "Fleet " : "Army ") + (count + 1) : name,
                    player.level().dimension().location().toString(), player.position());
            if (action.action() == ArmyActionPacket.Action.CREATE_FLEET) army.configureFleet();
            data.armies.put(army.id, army);
            data.setDirty();
            subscribe(player, army.id, "ALL");
            return;
        }
        // Every action below requires ownership. DELETE is handled before the archived check, so
        // archived armies can still be deleted.
        ArmyData.Army army = data.armies.get(action.army());
        if (army == null || !army.owner.equals(player.getUUID())) {
            message(player, "no_permission");
            return;
        }
        if (action.action() == ArmyActionPacket.Action.DELETE) {
            deleteEmptyArmy(player, army);
            return;
        }
        if (army.archived && action.action() != ArmyActionPacket.Action.RESTORE) {
            message(player, "archived");
            return;
        }
        if (action.action() == ArmyActionPacket.Action.REINFORCEMENT_QUERY
                || action.action() == ArmyActionPacket.Action.REINFORCEMENT_EDIT) {
            ArmyReinforcements.handle(this, player, army, action);
            return;
        }
        // These actions need a general. Without one, the player is told to draft a general first.
        if (army.general == null && (action.action() == ArmyActionPacket.Action.RECALL
                || action.action() == ArmyActionPacket.Action.RECALL_ALL
                || action.action() == ArmyActionPacket.Action.AUTO_DEPLOY
                || action.action() == ArmyActionPacket.Action.HALT
                || action.action() == ArmyActionPacket.Action.WITHDRAW)) {
            message(player, army, "draft_general_first");
            return;
        }
        // Role edits and recall selection use resolveSelectedUnits to expand group selectors.
        // Other actions take the ids from the packet.
        List<UUID> selectedUnits = switch (action.action()) {
            case GENERAL, RESIDENT, RESERVE, UNASSIGN, RECALL, CANCEL_RECALL -> resolveSelectedUnits(player, army, action);
            default -> action.units();
        };
        switch (action.action()) {
            case GENERAL, RESIDENT, RESERVE, UNASSIGN -> {
                ArmyData.Role role = switch (action.action()) {
                    case GENERAL -> ArmyData.Role.GENERAL;
                    case RESIDENT -> ArmyData.Role.RESIDENT;
                    case RESERVE -> ArmyData.Role.RESERVE;
                    default -> ArmyData.Role.UNASSIGNED;
                };
                rosterDrafts.stage(player, army, selectedUnits, role);
            }
            case RECALL, RECALL_ALL -> {
                // Refused during the cooldown or while any member is still recalling. The batch
                // flag is reset so the first success in this batch starts a new cooldown.
                if (army.recallCooldownUntil > SimulationClock.now(server) || recallActive(army)) {
                    message(player, army, "recall_cooldown");
                    return;
                }
                army.recallBatchCooling = false;
                // Only residents are recalled. beginOperation further skips units not in the world
                // or already busy.
                for (ArmyData.Unit unit : members(army))
                    if (unit.role == ArmyData.Role.RESIDENT
                            && (action.action() == ArmyActionPacket.Action.RECALL_ALL || selectedUnits.contains(unit.id)))
                        beginOperation(unit, ArmyData.Operation.RECALL, army);
            }
            case CANCEL_RECALL -> {
                // A packet without units or a selector text cancels the recall of the whole army.
                boolean wholeArmy = action.units().isEmpty() && action.text().isEmpty();
                for (ArmyData.Unit unit : members(army)) {
                    if (!wholeArmy && !selectedUnits.contains(unit.id)) continue;
                    // A pending cross-dimension recall is released where the
                    // unit is instead of at the army.
                    if (unit.pendingArmyRecall) {
                        unit.pendingArmyRecall = false;
                        unit.releaseAtPosition = true;
                    }
                    if (unit.operation != ArmyData.Operation.RECALL) continue;
                    BaseCombatEntity entity = entity(unit);
                    if (entity != null) finishOperation(unit, entity);
                    else {
                        // An unloaded unit whose countdown had frozen its AI gets its AI restored
                        // on the next load, through observe.
                        unit.restoreAiOnLoad = unit.recallTotal > 0;
                        unit.operation = ArmyData.Operation.NONE;
                        unit.recallTicks = 0;
                        unit.recallTotal = 0;
                        unit.problem = "";
                    }
                }
            }
            case REPLENISH -> {
                // Replenishing does nothing when the recruit system is switched off in the server
                // config.
                if (ServerModConfig.INSTANCE.isEnableRecruitSystem()) recruitment.replenish(player, army, action.units(), action.text());
            }
            case TRANSFER_FORMATION, TRANSFER_MEMBERS -> recruitment.transfer(player, army, action.units(), action.text());
            // Names that are blank after cleaning are ignored.
            case RENAME -> { if (!cleanName(action.text()).isBlank()) army.name = cleanName(action.text()); }
            case ARCHIVE -> {
                // Refused while the army has living members or any recruitment entry. The break
                // still leads to the state refresh below.
                if (!members(army).isEmpty() || data.recruitment.stream().anyMatch(tag ->
                        army.id.equals(ArmyData.uuid((CompoundTag) tag, "Army")))) {
                    message(player, army, "not_empty");
                    break;
                }
                army.archived = true;
                army.deployment = ArmyData.Deployment.IDLE;
                army.withdrawTicks = 0;
                army.destination = null;
                army.flag = null;
                ServerLevel level = level(army.dimension);
                Entity flag = level == null || army.flagEntity == null ? null : level.getEntity(army.flagEntity);
                if (flag != null) flag.discard();
                army.flagEntity = null;
            }
            case RESTORE -> army.archived = false;
            case DEPLOY -> deploy(player, army, action.position());
            case WITHDRAW -> withdraw(army);
            case AUTO_DEPLOY -> army.autoDeploy = !army.autoDeploy;
            case MARCH -> {
                if (army.general == null || army.deployment != ArmyData.Deployment.IDLE) message(player, army, "cannot_march");
                else if (!validPosition(army, action.position()) || action.waypoints().stream().anyMatch(point -> !validPosition(army, point)))
                    message(player, "outside_border");
                else {
                    // Route capacity is 257 points including the destination. A continued packet
                    // counts the current destination plus its queue. Example: 200 queued gives
                    // used 201, so 55 extra waypoints fill the route exactly (201 + 1 + 55 = 257)
                    // and 56 are refused.
                    int used = action.page() > 0 && army.destination != null
                            ? army.marchWaypoints.size() + 1 : 0;
                    if (used + 1 + action.waypoints().size() > 257)
                        message(player, "march_route_full");
                    else {
                        // A continued packet appends its main point; page 0 replaces the route.
                        // Further waypoints are appended only when that first step succeeded.
                        boolean started = action.page() > 0
                            ? appendMarchDestination(player, army.id, action.position())
                            : setMarchDestination(player, army.id, action.position());
                        if (started) {
                            for (BlockPos point : action.waypoints())
                                appendMarchDestination(player, army.id, point);
                        }
                    }
                }
            }
            case HALT -> {
                army.destination = null;
                army.marchWaypoints.clear();
                army.marchWaypointAttacks.clear();
                LivingEntity marchGeneral = general(army);
                // A land army whose general the shared march column could hold
                // needs no further halt; otherwise the march controller holds
                // or halts it.
                boolean heldSharedColumn = !army.isFleet()
                        && marchGeneral instanceof BaseCombatEntity combat
                        && MarchFormationManager.stopSelected(
                                player, List.of(combat)).isEmpty();
                // Fleets always halt through the march controller. Land armies do so only when
                // neither the shared column nor the controller's hold applied.
                if (army.isFleet() || (!heldSharedColumn && !marching.hold(army)))
                    marching.halt(army);
            }
            case POSSESS -> {
                if (army.isFleet()) message(player, "fleet_use_helm");
                else possession.request(player, army);
            }
            default -> {}
        }
        // Every handled action that reaches this point saves and pushes a fresh view, keeping the
        // player's current filter or using ALL.
        data.setDirty();
        Subscription subscription = subscriptions.get(player.getUUID());
        subscribe(player, army.id, subscription == null ? "ALL" : subscription.filter);
    }

    private void deleteEmptyArmy(ServerPlayer player, ArmyData.Army army) {
        // Dead members do not block deletion; pending recruitment entries with a count above 0 do.
        boolean hasMembers = data.units.values().stream().anyMatch(unit -> army.id.equals(unit.army) && unit.alive());
        boolean hasPending = data.recruitment.stream().anyMatch(entry ->
                army.id.equals(ArmyData.uuid((CompoundTag) entry, "Army")) && ((CompoundTag) entry).getInt("Pending") > 0);
        if (hasMembers || hasPending) {
            message(player, army, "delete_not_empty");
            return;
        }
        // Battle state, the march and the flag are torn down before the record goes. Dead units
        // still naming this army are detached so they do not point at a deleted army.
        endAutonomousBattle(army);
        if (army.id.equals(rosterDrafts.editing(player.getUUID())))
            rosterDrafts.discard(player.getUUID());
        for (ArmyData.Unit unit : data.units.values()) {
            if (!army.id.equals(unit.army)) continue;
            unit.army = null;
            unit.formation = null;
            unit.role = ArmyData.Role.UNASSIGNED;
        }
        data.recruitment.removeIf(entry -> army.id.equals(ArmyData.uuid((CompoundTag) entry, "Army")));
        data.armies.remove(army.id);
        invalidateMembership();
        data.setDirty();
        // The view moves to the owner's remaining army with the smallest id, or to none.
        UUID next = data.armies.values().stream()
                .filter(value -> value.owner.equals(player.getUUID()))
                .map(value -> value.id).min(UUID::compareTo).orElse(null);
        subscribe(player, next, "ALL");
    }

    /**
     * Ships each form their own group, formation members group by formation, and other units by
     * entity type. Example: two archers of one type with no formation share one group keyed by
     * that type.
     */
    private static String unitGroup(ArmyData.Unit unit) {
        return unit.naval ? "ship:" + unit.id
                : unit.formation == null ? unit.type : "formation:" + unit.formation;
    }

    /**
     * Text beginning "ALL|" selects every unit in a filter and optional group; "GROUP|" expands
     * the listed units to all units sharing their groups. Any other text returns the listed ids
     * without duplicates. Units are judged as the player's draft shows them.
     */
    private List<UUID> resolveSelectedUnits(ServerPlayer player, ArmyData.Army army, ArmyActionPacket action) {
        boolean all = action.text().startsWith("ALL|");
        if (!all && !action.text().startsWith("GROUP|")) return action.units().stream().distinct().toList();
        String[] view = (all ? action.text().substring(4) : action.text().substring(6)).split("[|]", 2);
        String filter = view[0];
        // An unrecognised filter selects nothing.
        if (!List.of("ALL", "GENERAL", "RESIDENT", "RESERVE", "UNASSIGNED").contains(filter)) return List.of();
        // The UNASSIGNED filter takes free units this army accepts. Other filters take members of
        // this army with the matching role, or all members for ALL.
        Predicate<ArmyData.Unit> inView = unit -> unit.alive() && unit.owner.equals(player.getUUID())
                && ("UNASSIGNED".equals(filter) ? unit.army == null && army.accepts(unit)
                        : army.id.equals(unit.army))
                && switch (filter) {
                    case "GENERAL" -> unit.role == ArmyData.Role.GENERAL;
                    case "RESIDENT" -> unit.role == ArmyData.Role.RESIDENT;
                    case "RESERVE" -> unit.role == ArmyData.Role.RESERVE;
                    default -> true;
                };
        if (all) {
            String group = view.length > 1 ? view[1] : "";
            return data.units.values().stream()
                    .map(unit -> rosterDrafts.view(player, unit))
                    .filter(inView)
                    .filter(unit -> group.isEmpty() || group.equals(unitGroup(unit)))
                    .sorted(Comparator.comparing(ArmyManager::unitGroup).thenComparing(unit -> unit.id))
                    .map(unit -> unit.id).toList();
        }
        // Each listed id contributes its group if it is a visible unit. Results are sorted by
        // group and then id so the order is the same on every request.
        Set<String> types = new HashSet<>();
        for (UUID id : action.units()) {
            ArmyData.Unit representative = data.units.get(id);
            if (representative != null
                    && inView.test(rosterDrafts.view(player, representative))) {
                types.add(unitGroup(representative));
                continue;
            }
            // A formation without a visible representative is identified
            // through its formation card.
            CompoundTag card = recruitment.formationCard(army, id);
            if (card != null) types.add(card.getString("Group"));
        }
        return data.units.values().stream()
                .map(unit -> rosterDrafts.view(player, unit))
                .filter(inView)
                .filter(unit -> types.contains(unitGroup(unit)))
                .sorted(Comparator.comparing(ArmyManager::unitGroup).thenComparing(unit -> unit.id))
                .map(unit -> unit.id).toList();
    }

    /** Applies a committed roster draft to the army. */
    void applyRosterDraft(ArmyData.Army army, Map<UUID, ArmyData.Role> roles) {
        // Residents moved to reserve in the world and reserves moved to
        // resident in storage are paired up and swapped in place.
        List<ArmyData.Unit> outgoing = new ArrayList<>(), incoming = new ArrayList<>();
        // Pairs are found before roles change, because the test compares each unit's current role
        // with its new one.
        for (Map.Entry<UUID, ArmyData.Role> entry : roles.entrySet()) {
            ArmyData.Unit unit = data.units.get(entry.getKey());
            if (army.id.equals(unit.army) && unit.role == ArmyData.Role.RESIDENT
                    && entry.getValue() == ArmyData.Role.RESERVE && unit.presence == ArmyData.Presence.WORLD)
                outgoing.add(unit);
            if (army.id.equals(unit.army) && unit.role == ArmyData.Role.RESERVE
                    && entry.getValue() == ArmyData.Role.RESIDENT
                    && unit.presence == ArmyData.Presence.STORED) incoming.add(unit);
        }
        for (Map.Entry<UUID, ArmyData.Role> entry : roles.entrySet()) {
            ArmyData.Unit unit = data.units.get(entry.getKey());
            unit.role = entry.getValue();
            // Unassigned units leave the army at once unless stored. Stored ones keep the army id
            // so they can be released first, and unassignAfterRelease detaches them afterwards.
            unit.army = unit.role == ArmyData.Role.UNASSIGNED && unit.presence != ArmyData.Presence.STORED
                    ? null : army.id;
            unit.resetOrdersOnLoad = true;
            unit.problem = "";
        }
        invalidateMembership();
        // The general becomes the first GENERAL-role member found in the rebuilt membership, or
        // none.
        army.general = members(army).stream()
                .filter(unit -> unit.role == ArmyData.Role.GENERAL)
                .map(unit -> unit.id).findFirst().orElse(null);
        ArmyData.Unit leader = data.units.get(army.general);
        if (leader != null) {
            army.deathPosition = null;
            // A newly assigned stored general is released at the army's position.
            if (leader.presence == ArmyData.Presence.STORED && roles.containsKey(leader.id)) {
                leader.position = army.position;
                leader.dimension = army.dimension;
            }
            // An idle army's position follows a general that is in the world.
            if (army.deployment == ArmyData.Deployment.IDLE
                    && leader.presence == ArmyData.Presence.WORLD) {
                army.position = leader.position;
                army.dimension = leader.dimension;
            }
        }
        // Pairs are matched by index, and only in land armies. Example: 3 outgoing and 2 incoming
        // make two swaps; the third outgoing unit is stored normally below because its operation
        // is not SWAP.
        for (int i = 0; !army.isFleet() && i < Math.min(outgoing.size(), incoming.size()); i++) {
            ArmyData.Unit out = outgoing.get(i), in = incoming.get(i);
            out.swapPartner = in.id;
            in.swapPartner = out.id;
            out.operation = in.operation = ArmyData.Operation.SWAP;
            in.position = out.position;
            in.dimension = out.dimension;
            in.releaseAtPosition = true;
        }
        // Every touched unit that is loaded has its orders reset. Reserves in the world start
        // storing, and non-reserves in storage are marked for release on later ticks.
        for (UUID id : roles.keySet()) {
            ArmyData.Unit unit = data.units.get(id);
            BaseCombatEntity entity = entity(unit);
            if (entity != null) resetOrders(unit, entity);
            if (unit.operation == ArmyData.Operation.SWAP) continue;
            if (unit.role == ArmyData.Role.RESERVE && unit.presence == ArmyData.Presence.WORLD)
                beginOperation(unit, ArmyData.Operation.STORE, army);
            else if (unit.role != ArmyData.Role.RESERVE && unit.presence == ArmyData.Presence.STORED) {
                unit.operation = ArmyData.Operation.RELEASE;
                unit.unassignAfterRelease = unit.role == ArmyData.Role.UNASSIGNED;
            }
        }
        data.setDirty();
    }

    /** Clears the entity's orders and syncs its army flags. */
    void resetOrders(ArmyData.Unit unit, BaseCombatEntity entity) {
        // Brings the entity's general and formation flags in line with the record, drops all
        // commands, patrols and followers, and makes its current block home. This also clears the
        // pending reset flag so observe does not repeat it.
        entity.setArmyGeneral(unit.role == ArmyData.Role.GENERAL);
        entity.setArmyFormationMember(unit.formation != null);
        if (entity instanceof AbstractGalleyEntity ship) ship.clearShipOrders();
        else entity.clearCommandedGoals();
        entity.clearPatrolPoints();
        entity.clearFollowTargets();
        entity.getNavigation().stop();
        entity.setCommandHold(false);
        entity.setHomePosition(entity.blockPosition());
        unit.resetOrdersOnLoad = false;
    }

    private void beginOperation(ArmyData.Unit unit, ArmyData.Operation operation, ArmyData.Army army) {
        // Only idle world units start an operation. The countdown begins at once if the entity is
        // loaded; otherwise tickOperation starts it once the entity can be found.
        if (unit.presence != ArmyData.Presence.WORLD || unit.operation != ArmyData.Operation.NONE) return;
        unit.operation = operation;
        unit.recallTotal = 0;
        unit.recallTicks = 0;
        unit.problem = "loading";
        BaseCombatEntity entity = entity(unit);
        if (entity != null) startCountdown(unit, entity, army);
        data.setDirty();
    }

    /**
     * A countdown that had started froze the AI, so the saved no-AI flag is restored before the
     * counters are zeroed.
     */
    private boolean pauseOccupiedShip(ArmyData.Unit unit, BaseCombatEntity entity) {
        // A ship that cannot be stored yet pauses its countdown, restores its
        // AI and reports that it is occupied.
        if (!(entity instanceof AbstractGalleyEntity) || ArmyEntityStorage.canStore(entity))
            return false;
        if (unit.recallTotal > 0) entity.setNoAi(unit.previousNoAi);
        unit.recallTotal = 0;
        unit.recallTicks = 0;
        unit.problem = "occupied";
        return true;
    }

    /**
     * Sets how long a recall or store holds a unit frozen.
     */
    private void startCountdown(ArmyData.Unit unit, BaseCombatEntity entity, ArmyData.Army army) {
        if (pauseOccupiedShip(unit, entity)) return;
        if (entity instanceof CavalryMountToggleable cavalry && cavalry.isHorseEnabled() && entity.getVehicle() == null) {
            // Wait until the cavalry unit is mounted.
            unit.problem = "loading_mount";
            return;
        }
        updateLocation(unit, entity);
        // No-AI flags for rider and mount are saved before freezing, so finishOperation and store
        // can bring back the state from before the freeze.
        unit.previousNoAi = entity.isNoAi();
        unit.previousMountNoAi = entity.getVehicle() instanceof Mob mount && mount.isNoAi();
        // A unit in another dimension counts as 512 blocks away.
        double distance = unit.dimension.equals(army.dimension)
                ? unit.position.distanceTo(army.position) : 512.0D;
        // A recall takes 1 tick. A store takes 20 * clamp(ceil(distance / 8), 5, 300) ticks.
        // Example: 100 blocks gives ceil(12.5) = 13, so 260 ticks; 20 blocks clamps to 5, so 100
        // ticks; another dimension gives 64, so 1280 ticks.
        unit.recallTotal = unit.operation == ArmyData.Operation.RECALL ? 1
                : 20 * Math.max(5, Math.min(300, (int) Math.ceil(distance / 8.0D)));
        unit.recallTicks = unit.recallTotal;
        unit.problem = "";
        ArmyEntityStorage.freeze(entity);
    }

    private void tick() {
        tickets.begin();
        contactChunks.tick();
        deploymentPlanner.tick();
        // Membership is recomputed at most once per tick.
        invalidateMembership();
        // At most two stored-unit transfers per tick; the rest retry later.
        transferBudget = 2;
        deploymentBudget.begin(SimulationClock.now(server));
        // Campaigns, world simulation, possession and drafts run before armies, so armies see
        // their updates in the same tick.
        campaigns.tick();
        worldSimulation.tick();
        possession.tick();
        rosterDrafts.tick();
        long now = SimulationClock.now(server);
        // A snapshot lets tickArmy change armies without disturbing this loop.
        List<ArmyData.Army> armies = new ArrayList<>(data.armies.values());
        // Rotate the first army served every ten ticks so none is always first.
        if (!armies.isEmpty() && now % 10 == 0) armyCursor = (armyCursor + 1) % armies.size();
        for (int i = 0; i < armies.size(); i++) {
            ArmyData.Army army = armies.get((armyCursor + i) % armies.size());
            if (!army.archived) tickArmy(army, now);
        }
        // Living units with an operation are snapshotted. Units whose army no longer exists are
        // skipped without being cleared.
        List<ArmyData.Unit> operations = data.units.values().stream()
                .filter(unit -> unit.alive() && unit.operation != ArmyData.Operation.NONE).toList();
        if (!operations.isEmpty()) operationCursor = (operationCursor + 1) % operations.size();
        for (int i = 0; i < operations.size(); i++) {
            ArmyData.Unit unit = operations.get((operationCursor + i) % operations.size());
            ArmyData.Army army = data.armies.get(unit.army);
            if (army != null) tickOperation(unit, army);
        }
        // Recruitment, handoff and map work run after the transfers. tickets.tick then settles all
        // requests gathered since begin.
        recruitment.tick(now);
        worldHandoff.tick();
        tickets.tick(server);
        ArmyWorldMap.tick(this, now);
        // Every 20 ticks the data is marked dirty, subscriptions that expired or whose player went
        // offline are dropped, and the rest are resent. A subscription lasts 100 ticks unless
        // handle renews it.
        if (now % 20 == 0) {
            data.setDirty(); subscriptions.entrySet().removeIf(e -> e.getValue().expires < now || server.getPlayerList().getPlayer(e.getKey()) == null);
            subscriptions.forEach((id, subscription) -> sendState(server.getPlayerList().getPlayer(id), subscription));
        }
    }

    /**
     * Runs one army for a tick. Armies the world simulation does not materialize are skipped
     * entirely.
     */
    private void tickArmy(ArmyData.Army army, long now) {
        if (!worldSimulation.shouldMaterialize(army)) return;
        if (army.isFleet()) {
            // A fleet without a general retries succession every 20 ticks. Land armies run their
            // own succession each tick.
            if (army.general == null && now % 20 == 0) FleetRoster.succeed(this, army, null);
        } else ArmySuccession.tick(this, army, now);
        LivingEntity leader = general(army);
        ArmyData.Unit leaderRecord = data.units.get(army.general);
        if (leader != null && leaderRecord != null) updateLocation(leaderRecord, leader);
        // Keep the chunks around a living general loaded.
        if (leaderRecord != null && leaderRecord.alive()
                && (leaderRecord.presence == ArmyData.Presence.WORLD
                || leaderRecord.presence == ArmyData.Presence.POSSESSED))
            tickets.requestArea(leaderRecord.dimension, BlockPos.containing(leaderRecord.position), 10);
        // The world simulation may still be preparing the army, which ends this tick's work for
        // it.
        if (worldSimulation.prepare(army)) return;
        if (leader != null) {
            updateLocation(leaderRecord, leader);
            // The 80-tick resistance effect is reapplied every 40 ticks, so the general is never
            // without it.
            if (now % 40 == 0) leader.addEffect(new MobEffectInstance(
                    MobEffects.DAMAGE_RESISTANCE, 80, 0, true, false));
            if (army.deployment == ArmyData.Deployment.IDLE) {
                army.position = leader.position();
                army.dimension = leader.level().dimension().location().toString();
            } else if (army.deployment == ArmyData.Deployment.DEPLOYED && !army.autonomous && (!army.dimension.equals(leaderRecord.dimension)
                    || horizontalDistanceSquared(army.position, leader.position()) > (double) army.battleRadius() * army.battleRadius()))
                withdraw(army);
        }
        if (army.deployment != ArmyData.Deployment.IDLE && now % 20 == 0) ensureFlag(army);
        // withdraw sets 1200 ticks, and each ticked tick counts one down until the army starts
        // recalling.
        if (army.deployment == ArmyData.Deployment.WITHDRAWING && --army.withdrawTicks <= 0) {
            army.withdrawTicks = 0;
            army.deployment = ArmyData.Deployment.RECALLING;
        }
        List<ArmyData.Unit> members = members(army);
        // While recalling, one world reserve starts storing every 10 ticks. The army goes idle
        // once no reserve remains in the world, including those still counting down.
        if (army.deployment == ArmyData.Deployment.RECALLING) {
            ArmyData.Unit next = members.stream().filter(unit -> unit.role == ArmyData.Role.RESERVE
                    && unit.presence == ArmyData.Presence.WORLD && unit.operation == ArmyData.Operation.NONE).findFirst().orElse(null);
            if (next != null && now % 10 == 0) beginOperation(next, ArmyData.Operation.STORE, army);
            boolean active = members.stream().anyMatch(unit -> unit.role == ArmyData.Role.RESERVE && unit.presence == ArmyData.Presence.WORLD);
            if (!active) {
                army.deployment = ArmyData.Deployment.IDLE;
                army.flag = null;
                ServerLevel level = level(army.dimension);
                Entity flag = level == null || army.flagEntity == null ? null : level.getEntity(army.flagEntity);
                if (flag != null) flag.discard();
                army.flagEntity = null;
                // A leaderless army returns to where its general fell.
                if (army.general == null && army.deathPosition != null) { army.position = army.deathPosition; army.dimension = army.deathDimension; }
            }
        }
        // Waves run for deployed armies that have a leader or are autonomous. NPC campaign armies
        // otherwise report that they are not deployed.
        if (army.deployment == ArmyData.Deployment.DEPLOYED && (leader != null || army.autonomous)) ArmyWaveDeployment.tick(this, army);
        else if (army.npcCampaign) ArmyWaveDeployment.report(this, army, "not_deployed", 0);
        Long controlledUntil = temporaryControl.get(army.id);
        // Active control stops march, battle and follow handling for this army until it expires.
        boolean manuallyControlled = controlledUntil != null && now < controlledUntil;
        // Temporary control has expired: clear the player's orders and hand
        // the soldiers back to the army.
        if (controlledUntil != null && !manuallyControlled) {
            temporaryControl.remove(army.id);
            marching.pauseForDeployment(army);
            for (ArmyData.Unit unit : members) {
                BaseCombatEntity soldier = entity(unit);
                if (soldier != null && unit.operation == ArmyData.Operation.NONE) {
                    soldier.clearCommandedGoals();
                    soldier.clearPatrolPoints();
                    soldier.clearFollowTargets();
                    soldier.setCommandHold(false);
                }
            }
        }
        // The formation march is synced only outside temporary control. Its result decides whether
        // soldiers follow the leader directly.
        boolean formationMarch = !manuallyControlled && marching.syncFormation(army, leader);
        if (now % 20 == 0) {
            // Follow targets are maintained every 20 ticks for land-army soldiers that are idle
            // and not generals.
            for (ArmyData.Unit unit : members) {
                BaseCombatEntity soldier = entity(unit);
                if (army.isFleet() || manuallyControlled || soldier == null || unit.role == ArmyData.Role.GENERAL
                        || unit.operation != ArmyData.Operation.NONE) continue;
                // Soldiers of deployed autonomous or formation armies are under battle control, so
                // direct leader-following is cleared.
                if ((army.autonomous || army.formationDeployment)
                        && army.deployment == ArmyData.Deployment.DEPLOYED) {
                    // Deployed campaign armies keep their follow targets.
                    if (army.npcCampaign) continue;
                    soldier.clearFollowTargets();
                    continue;
                }
                // Soldiers away from their leader's level wait, and lose their targets only when
                // the army has no general.
                if (leader == null || soldier.level() != leader.level()) {
                    if (army.general == null) soldier.clearFollowTargets();
                    continue;
                }
                if (!formationMarch && !MarchFormationManager.contains(soldier)) {
                    if (soldier.getFollowTarget() != leader) {
                        soldier.setFollowTarget(leader);
                    }
                } else {
                    // Soldiers in the march formation do not follow the leader directly.
                    soldier.clearFollowTargets();
                }
            }
            // Deploy automatically when an enemy army comes near.
            if (!manuallyControlled && !army.successionCheckpointPending && army.successionReinforcements.isEmpty()
                    && army.autoDeploy && army.deployment == ArmyData.Deployment.IDLE
                    && (leader != null || army.autonomous) && enemyArmyNearby(army)) deploy(null, army, null);
        }
        // Temporary control keeps the borrowed march column in place of the march controller's
        // tick.
        if (manuallyControlled) {
            // Keep the shared march alive while a player controls the army.
            if (!army.isFleet()) MarchFormationManager.borrowArmyMarch(army.id);
        } else marching.tick(army, leader, now);
        // Battle control runs only for autonomous or formation-deployed armies outside temporary
        // control.
        if ((army.autonomous || army.formationDeployment) && !manuallyControlled) battles.tick(army, now);
    }

    /** Whether an enemy army or one of its units is within auto-deploy range. */
    private boolean enemyArmyNearby(ArmyData.Army army) {
        // Only unarchived armies with members, another owner, the same dimension and an enemy
        // relation count. Distances are horizontal and squared. Example: range 32 allows 1024, so
        // an army 30 blocks away (900) is near.
        for (ArmyData.Army other : data.armies.values()) {
            if (other.archived || members(other).isEmpty() || other.owner.equals(army.owner)
                    || !other.dimension.equals(army.dimension)
                    || !ServerRelationHelper.isEnemyRelationByUUID(army.owner, other.owner)) continue;
            if (horizontalDistanceSquared(army.position, other.position) <= (double) army.autoDeployRange() * army.autoDeployRange())
                return true;
            for (ArmyData.Unit unit : members(other)) {
                // Members count by their loaded position, or by their recorded one, when alive in
                // the world or possessed in this dimension.
                if (!unit.alive() || unit.presence != ArmyData.Presence.WORLD && unit.presence != ArmyData.Presence.POSSESSED
                        || !army.dimension.equals(unit.dimension)) continue;
                BaseCombatEntity loaded = entity(unit);
                if (loaded != null && !loaded.level().dimension().location().toString().equals(army.dimension)) continue;
                Vec3 position = loaded == null ? unit.position : loaded.position();
                if (horizontalDistanceSquared(army.position, position) <= (double) army.autoDeployRange() * army.autoDeployRange()) return true;
            }
        }
        return false;
    }

    /**
     * Advances one unit's operation. Naval world units keep chunks within radius 5 requested so
     * their entity can be found.
     */
    private void tickOperation(ArmyData.Unit unit, ArmyData.Army army) {
        if (unit.naval && unit.presence == ArmyData.Presence.WORLD)
            tickets.requestArea(unit.dimension, BlockPos.containing(unit.position), 5);
        // A swap is driven only from the incoming resident's side, so each pair is handled once
        // per tick.
        if (unit.operation == ArmyData.Operation.SWAP) {
            if (unit.role == ArmyData.Role.RESIDENT) tickRosterSwap(unit, army);
            return;
        }
        if (unit.operation == ArmyData.Operation.RELEASE) {
            // The flag is read before release, so a unit marked for unassignment leaves its army
            // only after a successful release.
            boolean detach = unit.unassignAfterRelease;
            if (release(unit, army) && detach) { unit.unassignAfterRelease = false; leaveArmy(unit); }
            return;
        }
        BaseCombatEntity entity = entity(unit);
        if (entity == null) {
            ServerLevel level = level(unit.dimension);
            // With the chunk ready but no entity the problem is missing_entity; otherwise the unit
            // waits for loading.
            unit.problem = ArmyChunkTickets.ready(level, BlockPos.containing(unit.position)) ? "missing_entity" : "loading";
            return;
        }
        // An ownership mismatch is handed to observe, which may detach or delete the record, and
        // the operation waits.
        if (!unit.owner.equals(armyIdentityOwner(unit, entity))) {
            observe(entity);
            return;
        }
        if (pauseOccupiedShip(unit, entity)) return;
        if (unit.recallTotal == 0) startCountdown(unit, entity, army);
        if (unit.recallTotal == 0) return;
        ArmyEntityStorage.freeze(entity);
        // Stores count down once per tick before any transfer is tried. Example: a 260-tick store
        // needs 260 tick calls first. Recalls have a 1-tick total and go straight to the transfer.
        if (unit.operation != ArmyData.Operation.RECALL && unit.recallTicks > 0) {
            unit.recallTicks--;
            return;
        }
        if (!claimTransferAttempt(unit)) return;
        if (unit.operation == ArmyData.Operation.STORE) {
            if (!ArmyEntityStorage.canStore(entity)) {
                unit.problem = "occupied";
                return;
            }
            store(unit, entity, ArmyData.Presence.STORED);
            return;
        }
        // A recall lands within 12 blocks of the army, or 128 for fleets, once the destination
        // chunk is ready.
        if (unit.operation == ArmyData.Operation.RECALL) {
            if (!ArmyEntityStorage.canStore(entity)) {
                unit.problem = "occupied";
                return;
            }
            ServerLevel destination = level(army.dimension);
            if (unit.naval)
                tickets.requestArea(army.dimension, BlockPos.containing(army.position), 10);
            if (!ArmyChunkTickets.ready(destination, BlockPos.containing(army.position))) {
                unit.problem = "loading";
                return;
            }
            Vec3 safe = ArmyEntityStorage.safePosition(destination, entity, army.position, army.isFleet() ? 128 : 12);
            if (safe == null) {
                unit.problem = "no_space";
                return;
            }
            // Across dimensions the unit is stored and queued for release. release then uses the
            // army's dimension and position, and pendingArmyRecall starts the cooldown when it
            // lands.
            if (entity.level() != destination) {
                if (!ArmyEntityStorage.canStore(entity)) {
                    unit.problem = "occupied";
                    return;
                }
                store(unit, entity, ArmyData.Presence.STORED);
                unit.operation = ArmyData.Operation.RELEASE;
                unit.pendingArmyRecall = true;
                return;
            }
            if (!ArmyEntityStorage.teleport(entity, destination, safe)) {
                unit.problem = "dimension";
                return;
            }
            recallSucceeded(army);
            finishOperation(unit, entity);
        }
    }

    /**
     * The incoming unit is the stored new resident; its partner is the outgoing resident still in
     * the world. The pair must be alive, in this army, owned alike and pointing at each other.
     */
    private void tickRosterSwap(ArmyData.Unit incoming, ArmyData.Army army) {
        ArmyData.Unit outgoing = data.units.get(incoming.swapPartner);
        if (outgoing == null || !outgoing.alive() || !Objects.equals(outgoing.army, army.id)
                || !outgoing.owner.equals(incoming.owner) || !Objects.equals(outgoing.swapPartner, incoming.id)) {
            // When the pairing is broken, the incoming unit falls back to a normal release, placed
            // where its partner stood if the owner matches.
            if (outgoing != null && outgoing.owner.equals(incoming.owner)) {
                // The swap cannot complete; release the incoming unit where
                // the outgoing one was.
                incoming.position = outgoing.position;
                incoming.dimension = outgoing.dimension;
            }
            incoming.swapPartner = null;
            incoming.operation = ArmyData.Operation.RELEASE;
            data.setDirty();
            return;
        }
        BaseCombatEntity original = entity(outgoing);
        if (original == null) {
            incoming.problem = "loading";
            return;
        }
        if (!incoming.owner.equals(armyIdentityOwner(outgoing, original))
                || !army.id.equals(outgoing.army)
                || !Objects.equals(outgoing.swapPartner, incoming.id)) return;
        if (!ArmyEntityStorage.canStore(original)) {
            incoming.problem = "occupied";
            return;
        }
        if (incoming.presence != ArmyData.Presence.STORED) return;
        // A swap costs two transfers: the spawn and the store.
        if (transferBudget < 2 || !claimTransferAttempt(incoming)) return;
        ServerLevel level = (ServerLevel) original.level();
        BaseCombatEntity replacement = ArmyEntityStorage.instantiate(incoming, level);
        if (replacement == null) return;
        // The replacement lands within 2 blocks of the outgoing soldier's pathing target, ignoring
        // the original's own body.
        Vec3 safe = ArmyEntityStorage.safePosition(
                level, replacement, original.getPathingPositionTarget().position(), 2, original);
        if (safe == null) {
            incoming.problem = "no_space";
            return;
        }
        // A saved copy of the record lets a failed spawn put back the unchanged stored record.
        CompoundTag before = incoming.save();
        replacement.moveTo(safe.x, safe.y, safe.z, original.getYRot(), original.getXRot());
        replacement.setHomePosition(BlockPos.containing(safe));
        // Presence is set to WORLD before adding, since observe removes any entity whose record is
        // still STORED.
        incoming.presence = ArmyData.Presence.WORLD;
        if (!level.addFreshEntity(replacement) || replacement.isRemoved()) {
            ArmyData.Unit restored = ArmyData.Unit.fromTag(before);
            restored.problem = "spawn_failed";
            data.units.put(incoming.id, restored);
            loaded.remove(incoming.id, replacement);
            invalidateMembership();
            return;
        }
        transferBudget--;
        outgoing.previousNoAi = original.isNoAi();
        outgoing.previousMountNoAi = original.getVehicle() instanceof Mob mount && mount.isNoAi();
        outgoing.swapPartner = null;
        // The outgoing soldier's AI flags are captured just before storing, because its swap never
        // ran a countdown.
        store(outgoing, original, ArmyData.Presence.STORED);
        incoming.swapPartner = null;
        incoming.entity = new CompoundTag();
        finishOperation(incoming, replacement);
        observe(replacement);
    }

    /**
     * Turns a live entity into a stored snapshot. An occupied ship pauses instead.
     */
    void store(ArmyData.Unit unit, BaseCombatEntity entity, ArmyData.Presence presence) {
        if (pauseOccupiedShip(unit, entity)) return;
        nextTransferAttempt.remove(unit.id);
        unit.entity = ArmyEntityStorage.snapshot(entity);
        // The snapshot carries the no-AI flags saved before the freeze, so the respawned entity
        // and its mount come back unfrozen.
        unit.entity.putBoolean("NoAI", unit.previousNoAi);
        if (unit.entity.contains("SavedHorseData"))
            unit.entity.getCompound("SavedHorseData").putBoolean("NoAI", unit.previousMountNoAi);
        // The incremented epoch is written into the snapshot, so a respawned entity matches the
        // record while any leftover copy of the old entity becomes stale.
        unit.epoch++;
        unit.entity.putLong("HywArmyEpoch", unit.epoch);
        unit.presence = presence;
        unit.operation = ArmyData.Operation.NONE;
        unit.problem = "";
        unit.recallTicks = 0;
        data.setDirty();
        ArmyEntityStorage.remove(entity);
        loaded.remove(unit.id);
    }

    /**
     * Ordinary releases draw on the per-tick transfer budget.
     */
    boolean release(ArmyData.Unit unit, ArmyData.Army army) { return release(unit, army, false); }

    /**
     * Releases a stored unit as part of an army deployment, using the
     * deployment budget instead of the transfer budget.
     */
    boolean deployUnit(ArmyData.Unit unit, ArmyData.Army army) {
        return release(unit, army, true);
    }

    /**
     * Spawns a stored unit back into the world. Readiness checks run first and change nothing;
     * only then is budget spent, a candidate entity built, a landing found and the entity added.
     */
    private boolean release(ArmyData.Unit unit, ArmyData.Army army,
                            boolean deploymentRequest) {
        if (unit.presence != ArmyData.Presence.STORED
                || !deploymentRequest && transferBudget <= 0) return false;
        boolean initialDeployment = deploymentRequest
                && worldSimulation.initialDeployment(army, unit);
        // Three rejected spawns fail the initial deployment.
        if (initialDeployment && unit.initialAddFailures >= 3) {
            worldSimulation.failDeployment(army, "initial_add_rejected");
            return false;
        }
        if ((initialDeployment && (!army.worldDeploymentFailure.isEmpty()
                || !ArmyInitialDeployment.generalAvailable(this, army, unit)))
                || !worldHandoff.readyForAttempt(unit, army)) return false;
        // Generals and units flagged to land where they are use their own location; others land at
        // the army.
        String dimension = unit.role == ArmyData.Role.GENERAL || unit.releaseAtPosition
                ? unit.dimension : army.dimension;
        Vec3 center = worldHandoff.landing(unit, unit.role == ArmyData.Role.GENERAL || unit.releaseAtPosition
                ? unit.position : army.position);
        ServerLevel destination = level(dimension);
        if (unit.naval) tickets.requestArea(dimension, BlockPos.containing(center), 10);
        if (!ArmyChunkTickets.ready(destination, BlockPos.containing(center))) {
            unit.problem = "loading"; return false;
        }
        // Spend the budget only after the non-mutating checks above.
        if (!(deploymentRequest ? claimDeploymentAttempt(unit, army)
                : claimTransferAttempt(unit))) return false;
        // The epoch is noted so the candidate can be reused when preparation leaves the epoch
        // unchanged.
        long candidateEpoch = unit.epoch;
        BaseCombatEntity candidate = ArmyEntityStorage.instantiate(unit, destination);
        if (candidate == null) {
            if (initialDeployment)
                worldSimulation.failDeployment(army, "initial_entity_unavailable");
            return false;
        }
        // A reinforcement is a reserve joining a deployed autonomous land army. Unless this is a
        // deployment request whose wave does not require it, the reinforcement needs a prepared
        // landing area.
        boolean reinforcement = !army.isFleet() && army.autonomous
                && unit.role == ArmyData.Role.RESERVE
                && army.deployment == ArmyData.Deployment.DEPLOYED;
        boolean campaignReinforcement = deploymentRequest && reinforcement
                && army.npcCampaign;
        boolean needsReinforcementLanding = reinforcement
                && (!deploymentRequest
                    || ArmyWaveDeployment.requiresReinforcementArea(army));
        if (needsReinforcementLanding
                && !deploymentPlanner.prepareReinforcements(army)) {
            unit.problem = "route_pending";
            return false;
        }
        Vec3 prepared = worldHandoff.preparedLanding(unit);
        // A position is accepted only when it matches any prepared landing within 0.01 blocks
        // (0.0001 squared), passes the handoff, world-simulation and campaign landing checks, lies
        // in the reinforcement area when one is needed, and, for campaign reinforcements, is dry
        // ground for the body.
        Predicate<Vec3> proof = position -> (prepared == null
                || prepared.distanceToSqr(position) <= 0.0001D)
                && (campaignReinforcement
                    || worldHandoff.landingAvailable(unit, dimension, candidate, position))
                && worldSimulation.initialLandingAllowed(army, position)
                && (!army.npcCampaign && army.worldPhase == ArmyData.WorldPhase.MATERIALIZED
                    || ArmyEntityStorage.campaignLandingAllowed(
                        destination, candidate, position))
                && (!needsReinforcementLanding
                    || deploymentPlanner.reinforcementLanding(army, position))
                && (!campaignReinforcement || ArmyEntityStorage.dryLandingBody(
                        destination, candidate, position));
        // Initial deployments use their own landing search, and campaign reinforcements a 12-block
        // one. Others use a radius of 0 when a landing was prepared, otherwise 128 for fleets and
        // 12 for other armies.
        Vec3 safe = initialDeployment
                ? ArmyInitialDeployment.landing(this, unit, army,
                        destination, candidate, center, prepared)
                : campaignReinforcement ? ArmyEntityStorage.campaignReinforcementPosition(
                        destination, candidate, center, 12, proof)
                : ArmyEntityStorage.safePosition(destination, candidate, center,
                        prepared == null ? army.isFleet() ? 128 : 12 : 0,
                        null, proof);
        if (safe == null && campaignReinforcement) {
            // Campaign reinforcements without a landing spot fall back to the
            // army flag once its position is loaded.
            Vec3 forcedFlag = army.position;
            if (!ArmyEntityStorage.loadedLandingBody(
                    destination, candidate, forcedFlag)) {
                unit.problem = "loading";
                return false;
            }
            safe = forcedFlag;
            if (HywLogger.ENABLE_ARMY_DEPLOYMENT_DEBUG) HywLogger.LOGGER.info(
                    "ArmyWave forced_flag_landing | army={} unit={} type={} position={}",
                    army.id, unit.id, unit.type, forcedFlag);
        }
        if (safe == null) {
            if (initialDeployment) return false;
            if (prepared != null) worldHandoff.spawnFailed(unit);
            unit.problem = "no_space";
            return false;
        }
        // Preparation can fail while still keeping a prepared landing. In that case the delay is
        // cleared so the next tick can try again.
        if (!worldHandoff.prepare(
                unit, army, dimension, safe, candidate)) {
            // A prepared landing may retry without waiting for the attempt delay.
            if (worldHandoff.preparedLanding(unit) != null)
                nextTransferAttempt.remove(unit.id);
            return false;
        }
        // Reuse the candidate unless preparing advanced the unit's epoch.
        BaseCombatEntity soldier = unit.epoch == candidateEpoch
                ? candidate : ArmyEntityStorage.instantiate(unit, destination);
        if (soldier == null) {
            worldHandoff.spawnFailed(unit);
            if (initialDeployment)
                worldSimulation.failDeployment(army, "initial_entity_unavailable");
            return false;
        }
        soldier.moveTo(safe.x, safe.y, safe.z, soldier.getYRot(), soldier.getXRot());
        soldier.setImmediateVisualRotation(
                soldier.getYRot(), soldier.getYHeadRot(), soldier.getXRot());
        soldier.setHomePosition(BlockPos.containing(safe));
        // An uncrewed siege engine is spawned without an owner.
        if (soldier instanceof EngineerOperatedSiegeEntity siege
                && !siege.hasOperationalCrew()) soldier.setOwnerUUID(null);
        // Presence is set to WORLD before adding, since observe removes any entity whose record is
        // still STORED. On rejection it goes back to STORED.
        unit.presence = ArmyData.Presence.WORLD;
        if (!destination.addFreshEntity(soldier)) {
            unit.presence = ArmyData.Presence.STORED;
            unit.problem = "spawn_failed";
            if (initialDeployment) unit.initialAddFailures++;
            worldHandoff.spawnFailed(unit);
            if (initialDeployment && unit.initialAddFailures >= 3) {
                worldSimulation.failDeployment(army, "initial_add_rejected");
            }
            loaded.remove(unit.id, soldier);
            return false;
        }
        worldHandoff.committed(unit, army); if (deploymentRequest) deploymentBudget.landed(army.id);
        updateLocation(unit, soldier);
        campaigns.recordSiegeDeployment(army, unit, soldier);
        unit.entity = new CompoundTag();
        // Completing a cross-dimension recall starts the army's recall cooldown.
        if (unit.pendingArmyRecall) {
            recallSucceeded(army);
            unit.pendingArmyRecall = false;
        }
        finishOperation(unit, soldier);
        observe(soldier);
        return true;
    }

    /** Rate-limits a unit's deployment attempts and spends the army's deployment budget. */
    private boolean claimDeploymentAttempt(ArmyData.Unit unit, ArmyData.Army army) {
        // Each unit may try a deployment at most once every 10 ticks, and only while the army's
        // deployment budget allows.
        long now = SimulationClock.now(server);
        if (now < nextTransferAttempt.getOrDefault(unit.id, 0L)
                || !deploymentBudget.claim(army.id)) return false;
        nextTransferAttempt.put(unit.id, now + 10);
        return true;
    }

    /**
     * Example: a claim at tick 500 blocks this unit until tick 520. With a budget of 2, a third
     * unit in the same tick waits for the next one.
     */
    private boolean claimTransferAttempt(ArmyData.Unit unit) {
        long now = SimulationClock.now(server);
        if (transferBudget <= 0 || now < nextTransferAttempt.getOrDefault(unit.id, 0L)) return false;
        transferBudget--;
        nextTransferAttempt.put(unit.id, now + 20);
        return true;
    }

    /**
     * Ends any operation. The AI flags saved at countdown start are restored on the entity and its
     * mount, and the record is synced to the entity's location.
     */
    private void finishOperation(ArmyData.Unit unit, BaseCombatEntity entity) {
        nextTransferAttempt.remove(unit.id);
        unit.restoreAiOnLoad = false;
        unit.pendingArmyRecall = false;
        unit.releaseAtPosition = false;
        unit.swapPartner = null;
        unit.operation = ArmyData.Operation.NONE;
        unit.recallTotal = 0;
        unit.recallTicks = 0;
        unit.problem = "";
        entity.setNoAi(unit.previousNoAi);
        if (entity.getVehicle() instanceof Mob mount) mount.setNoAi(unit.previousMountNoAi);
        updateLocation(unit, entity);
        data.setDirty();
    }

    private void deploy(ServerPlayer player, ArmyData.Army army, BlockPos flagPosition) {
        // Autonomous armies without a reachable general use any loaded world member as leader.
        LivingEntity leader = general(army);
        if (leader == null && army.autonomous) leader = members(army).stream()
                .filter(unit -> unit.presence == ArmyData.Presence.WORLD).map(this::entity)
                .filter(Objects::nonNull).findFirst().orElse(null);
        // Only automatic deployment with no leader may go ahead, and only when wave deployment
        // allows it.
        boolean rosterCollapse = player == null && leader == null
                && ArmyWaveDeployment.canDeployWithoutLeader(army);
        if (army.deployment != ArmyData.Deployment.IDLE
                || leader == null && !rosterCollapse) {
            message(player, army, "no_general");
            return;
        }
        Vec3 safe;
        ServerLevel level = level(army.dimension);
        // A fleet deploys around its flagship, which must be a galley in the army's dimension. A
        // chosen flag must be within 128 horizontal blocks of it.
        if (army.isFleet()) {
            if (!(leader instanceof AbstractGalleyEntity) || level == null || leader.level() != level) {
                message(player, army, "no_general");
                return;
            }
            safe = leader.position();
            if (flagPosition != null) {
                Vec3 landing = Vec3.atBottomCenterOf(flagPosition);
                if (horizontalDistanceSquared(landing, leader.position()) > 128.0D * 128.0D) {
                    message(player, army, "flag_range");
                    return;
                }
                if (!ArmyChunkTickets.ready(level, flagPosition)) {
                    message(player, "loading");
                    return;
                }
                safe = ArmyEntityStorage.safePosition(level, leader, landing, 0, leader);
                if (safe == null) {
                    message(player, "no_space");
                    return;
                }
            }
        } else if (rosterCollapse) {
            // Without a leader the army deploys at its existing flag, or at
            // its recorded position when no flag is found.
            Entity oldFlag = level == null || army.flagEntity == null
                    ? null : level.getEntity(army.flagEntity);
            safe = oldFlag == null ? army.position : oldFlag.position();
            tickets.requestArea(army.dimension, BlockPos.containing(safe), 1);
            if (!ArmyChunkTickets.ready(level, BlockPos.containing(safe))) {
                return;
            }
            if (HywLogger.ENABLE_ARMY_DEPLOYMENT_DEBUG) HywLogger.LOGGER.info(
                    "ArmyWave | army={} action=deploy_without_general position={} wave={} cursor={}",
                    army.id, safe, army.wave, army.reinforcements.cursor);
        } else {
            // Land armies measure from the general's pathing target. Automatic deployment lands
            // exactly there; a player's deployment uses the chosen flag or a spot 3 blocks off on
            // both horizontal axes.
            Vec3 entityPosition = leader instanceof BaseCombatEntity combat
                    ? combat.getPathingPositionTarget().position()
                    : leader.position();
            boolean automatic = player == null;
            // Automatic deployment uses the leader's position; a player picks
            // a flag position, or gets one beside the leader.
            Vec3 generalPosition = entityPosition;
            Vec3 landing = automatic ? generalPosition
                    : flagPosition == null
                    ? generalPosition.add(3.0, 0.0, 3.0)
                    : Vec3.atBottomCenterOf(flagPosition);
            // The landing must be within 64 horizontal blocks of the general. Example: a flag 70
            // blocks away gives 4900 > 4096 and is refused.
            if (horizontalDistanceSquared(landing, leader.position()) > 64.0D * 64.0D
                    || !leader.level().dimension().location().toString().equals(army.dimension)) {
                message(player, army, "flag_range");
                return;
            }
            if (!ArmyChunkTickets.ready(level, BlockPos.containing(landing))) {
                message(player, "loading");
                return;
            }
            // A chosen flag is moved to surface height, or to the general's height in dimensions
            // with a ceiling.
            if (flagPosition != null) {
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        flagPosition.getX(), flagPosition.getZ());
                landing = new Vec3(landing.x, level.dimensionType().hasCeiling()
                        ? leader.getY() : y, landing.z);
            }
            safe = generalPosition;
            // Automatic deployment skips the planner and landing search and plants the flag at the
            // general.
            if (!automatic) {
                if (!deploymentPlanner.prepareDeployment(
                        army, generalPosition)) return;
                safe = ArmyEntityStorage.safePosition(level, leader, landing, 8, null,
                        position -> !army.autonomous
                                || deploymentPlanner.deploymentLanding(army, position));
                if (safe == null) {
                    message(player, "no_space");
                    return;
                }
            }
        }
        // Land armies deploy as formations when deployment was automatic or the army is
        // autonomous.
        army.formationDeployment = !army.isFleet() && (player == null || army.autonomous);
        army.position = safe;
        army.flag = BlockPos.containing(safe);
        army.deployment = ArmyData.Deployment.DEPLOYED;
        // Normal deployments restart reinforcement waves. A leaderless deployment keeps its wave
        // progress.
        if (!rosterCollapse) {
            army.reinforcements.cursor = 0;
            army.wave = 0;
            army.nextWaveAt = 0L;
        }
        // Deploying ends any march.
        army.destination = null;
        if (army.isFleet()) {
            army.marchWaypoints.clear();
            army.marchWaypointAttacks.clear();
            marching.pauseForDeployment(army);
        } else marching.halt(army);
        data.setDirty();
    }

    /**
     * Fully stands down an army's battle: control, planning, battle state, the march and the flag
     * are all cleared.
     */
    void endAutonomousBattle(ArmyData.Army army) {
        temporaryControl.remove(army.id);
        deploymentPlanner.forget(army);
        battles.clear(army);
        army.destination = null;
        marching.halt(army);
        ServerLevel level = level(army.dimension);
        Entity flag = level == null || army.flagEntity == null ? null : level.getEntity(army.flagEntity);
        if (flag != null) flag.discard();
        army.flagEntity = null;
        army.flag = null;
    }

    /**
     * Only a deployed army can withdraw. After 1200 ticks tickArmy moves it to recalling.
     */
    void withdraw(ArmyData.Army army) {
        if (army.deployment == ArmyData.Deployment.DEPLOYED) {
            battles.clear(army);
            army.pendingWave.clear();
            army.deployment = ArmyData.Deployment.WITHDRAWING;
            army.withdrawTicks = 20 * 60;
            data.setDirty();
        }
    }

    /**
     * Runs every 20 ticks for non-idle land armies. A flag is spawned only when the recorded one
     * cannot be found, and its id is recorded only if the world accepts it.
     */
    private void ensureFlag(ArmyData.Army army) {
        if (army.isFleet()) return;
        ServerLevel level = level(army.dimension);
        // Only place a flag once the army's position is loaded.
        if (!ArmyChunkTickets.ready(level, BlockPos.containing(army.position))) return;
        if (army.flagEntity != null && level.getEntity(army.flagEntity) != null) return;
        RecruitmentFlagEntity flag = HywEntityRegistry.RECRUITMENT_FLAG.get().create(level);
        if (flag == null) return;
        flag.setArmyId(army.id);
        flag.setBannerStack(ArmyBannerHelper.createBanner(level, army.owner));
        flag.setOwnerUUID(army.owner);
        flag.setRequiresSupply(false);
        flag.setInvulnerable(true);
        flag.setNoGravity(true);
        flag.setCustomName(Component.literal(army.name));
        flag.setCustomNameVisible(true);
        flag.moveTo(army.position.x, army.position.y, army.position.z, 0.0F, 0.0F);
        if (level.addFreshEntity(flag)) army.flagEntity = flag.getUUID();
        data.setDirty();
    }

    /**
     * Checks the world border and build height of the army's dimension, not the player's. The top
     * is exclusive, so a point at the maximum build height is refused.
     */
    private boolean validPosition(ArmyData.Army army, BlockPos position) {
        ServerLevel level = level(army.dimension);
        return position != null && level != null && level.getWorldBorder().isWithinBounds(position)
                && position.getY() >= level.getMinBuildHeight() && position.getY() < level.getMaxBuildHeight();
    }

    private void subscribe(ServerPlayer player, UUID army, String filter) {
        // Each subscribe call resets the 100-tick expiry and sends the state at once.
        Subscription subscription = new Subscription(army, filter, SimulationClock.now(server) + 100);
        subscriptions.put(player.getUUID(), subscription);
        sendState(player, subscription);
    }

    /**
     * Builds the roster packet: the player's armies sorted by id, the selected army, and cards for
     * units matching the filter. Without a group type, units are grouped into cards; with one,
     * that group's units are listed one by one.
     */
    private void sendState(ServerPlayer player, Subscription subscription) {
        if (player == null) return;
        CompoundTag root = new CompoundTag();
        root.putString("Kind", "roster");
        ListTag armies = new ListTag();
        data.armies.values().stream()
                .filter(army -> army.owner.equals(player.getUUID()))
                .sorted(Comparator.comparing(army -> army.id))
                .forEach(army -> armies.add(rosterDrafts.summary(player, army)));
        root.put("Armies", armies);
        ArmyData.Army selected = data.armies.get(subscription.army);
        if (selected != null && selected.owner.equals(player.getUUID())) root.putUUID("Selected", selected.id);
        String[] view = subscription.filter.split("[|]", 2);
        String filter = view[0];
        String groupType = view.length > 1 ? view[1] : "";
        // With the UNASSIGNED filter and no army selected, only free non-naval units show. With a
        // selected army, the free units it accepts show.
        List<ArmyData.Unit> candidates = data.units.values().stream()
                // Units are shown as the player's roster draft sees them.
                .map(unit -> rosterDrafts.view(player, unit))
                .filter(unit -> unit.alive() && unit.owner.equals(player.getUUID()))
                .filter(unit -> "UNASSIGNED".equals(filter)
                        ? unit.army == null && (selected == null
                            ? !unit.naval : selected.owner.equals(player.getUUID())
                            && selected.accepts(unit))
                        : selected != null && selected.owner.equals(player.getUUID())
                            && selected.id.equals(unit.army))
                .filter(unit -> switch (filter) {
                    case "GENERAL" -> unit.role == ArmyData.Role.GENERAL;
                    case "RESIDENT" -> unit.role == ArmyData.Role.RESIDENT;
                    case "RESERVE" -> unit.role == ArmyData.Role.RESERVE;
                    default -> true;
                })
                .sorted(Comparator.comparing(ArmyManager::unitGroup).thenComparing(unit -> unit.id)).toList();
        ListTag cards = new ListTag();
        ListTag order = new ListTag();
        int total;
        if (groupType.isEmpty()) {
            Map<String, List<ArmyData.Unit>> groups = new LinkedHashMap<>();
            for (ArmyData.Unit unit : candidates) groups.computeIfAbsent(unitGroup(unit), ignored -> new ArrayList<>()).add(unit);
            // A TreeMap orders cards by group key. Each card is the first unit's summary plus its
            // group, count and whether any unit in it is recalling.
            Map<String, CompoundTag> groupedCards = new TreeMap<>();
            groups.forEach((key, group) -> {
                CompoundTag groupCard = group.get(0).summary();
                // Only ship cards keep their custom name.
                if (!group.get(0).naval) groupCard.putString("CustomName", "");
                groupCard.putString("Group", key);
                if (group.get(0).formation != null && selected != null) {
                    CompoundTag formation = recruitment.formationCard(selected, group.get(0).formation);
                    if (formation != null) {
                        groupCard.putString("FormationName", formation.getString("FormationName"));
                        groupCard.putInt("FormationSize", formation.getInt("FormationSize"));
                    }
                }
                groupCard.putInt("Count", group.size());
                groupCard.putBoolean("HasRecall", group.stream().anyMatch(unit -> unit.operation == ArmyData.Operation.RECALL));
                groupedCards.put(key, groupCard);
            });
            if (selected != null && selected.owner.equals(player.getUUID())
                    && !"UNASSIGNED".equals(filter)) {
                // Formations without live units still get their card.
                for (CompoundTag card : recruitment.formationCards(selected)) {
                    // Formation cards with a count of 0 are added when the filter is ALL or
                    // matches the card's role. putIfAbsent never replaces a card built from live
                    // units.
                    if (card.getInt("Count") != 0) continue;
                    if (!"ALL".equals(filter)
                            && !filter.equals(card.getString("Role"))) continue;
                    groupedCards.putIfAbsent(card.getString("Group"), card);
                }
            }
            for (CompoundTag card : groupedCards.values()) {
                CompoundTag item = new CompoundTag();
                if (card.hasUUID("Id")) item.putUUID("Id", card.getUUID("Id"));
                item.putString("Group", card.getString("Group"));
                item.putInt("Count", card.getInt("Count"));
                order.add(item);
            }
            total = groupedCards.size();
            groupedCards.values().forEach(cards::add);
        } else {
            List<ArmyData.Unit> group = candidates.stream().filter(unit -> groupType.equals(unitGroup(unit))).toList();
            for (ArmyData.Unit unit : group) {
                CompoundTag item = new CompoundTag();
                item.putUUID("Id", unit.id);
                order.add(item);
            }
            total = group.size();
            group.forEach(unit -> cards.add(unit.summary()));
        }
        root.put(groupType.isEmpty() ? "Groups" : "Units", cards);
        root.put("CardOrder", order);
        root.putInt("Page", 0);
        root.putInt("RequestedPage", 0);
        root.putInt("Total", total);
        // SelectionTotal counts units, while Total counts cards in grouped mode. Example: 10 units
        // in 3 groups gives Total 3 and SelectionTotal 10.
        root.putInt("SelectionTotal", (int) candidates.stream()
                .filter(u -> groupType.isEmpty() || groupType.equals(unitGroup(u))).count());
        root.putString("Filter", filter);
        root.putString("GroupType", groupType);
        UUID possessing = possession.unitFor(player);
        if (possessing != null) root.putUUID("Possessing", possessing);
        ServerPacketHandler.sendArmyState(player, new ArmyStatePacket(root));
    }

    private boolean recallActive(ArmyData.Army army) {
        // A unit waiting for a cross-dimension recall release counts as recalling.
        return members(army).stream().anyMatch(unit -> unit.operation == ArmyData.Operation.RECALL || unit.pendingArmyRecall);
    }

    private void recallSucceeded(ArmyData.Army army) {
        // Only the first success in a batch starts the cooldown; the RECALL action clears the flag
        // for the next batch. Example: a success at tick 2000 blocks recalls until tick 3200.
        if (army.recallBatchCooling) return;
        army.recallBatchCooling = true;
        army.recallCooldownUntil = SimulationClock.now(server) + RECALL_COOLDOWN_TICKS;
        data.setDirty();
    }

    CompoundTag armySummary(ArmyData.Army army) {
        CompoundTag tag = army.save();
        // Large server-side state is left out of the summary sent to clients.
        tag.remove("Reinforcements");
        tag.remove("BattleSquads");
        // The remaining cooldown is sent as a tick count, floored at 0.
        tag.putInt("RecallCooldownTicks", (int) Math.max(0L, army.recallCooldownUntil - SimulationClock.now(server)));
        tag.putBoolean("RecallActive", recallActive(army));
        tag.putInt("Residents", count(army, ArmyData.Role.RESIDENT));
        tag.putInt("Reserves", count(army, ArmyData.Role.RESERVE));
        // Deployed counts non-general members that are in the world or possessed.
        tag.putInt("Deployed", (int) members(army).stream().filter(unit -> unit.role != ArmyData.Role.GENERAL
                && (unit.presence == ArmyData.Presence.WORLD || unit.presence == ArmyData.Presence.POSSESSED)).count());
        tag.putInt("MinResidentLimit", army.minResidentLimit());
        tag.putInt("MaxResidentLimit", army.maxResidentLimit());
        tag.putInt("MaxFieldLimit", army.maxFieldLimit());
        tag.putInt("ReserveMultiplier", army.reserveMultiplier());
        tag.putInt("BattleRadius", army.battleRadius());
        tag.putInt("AutoDeployRange", army.autoDeployRange());
        // Transfer range reported to the client: 128 blocks for fleets, 32 for other armies.
        tag.putInt("TransferRange", army.isFleet() ? 128 : 32);
        tag.remove("FleetMarchOverrides");
        tag.putString("MarchStatus", marching.status(army));
        tag.putBoolean("Preparing", campaigns.preparing(army)
                || worldSimulation.frozen(army));
        return tag;
    }

    static double horizontalDistanceSquared(Vec3 first, Vec3 second) {
        double dx = first.x - second.x;
        double dz = first.z - second.z;
        return dx * dx + dz * dz;
    }

    private static double distance(ServerPlayer player, String dimension, Vec3 position) {
        // Returns the squared distance, or Double.MAX_VALUE when the player is in another
        // dimension.
        return player.level().dimension().location().toString().equals(dimension) ? player.position().distanceToSqr(position) : Double.MAX_VALUE;
    }

    /**
     * Selects fleet-specific player messages only for recognized fleets.
     */
    static String messageKey(ArmyData.Army army, String key) {
        // Fleets get the "fleet_" variant of the listed keys. Other keys, and all keys for land
        // armies or a missing army, pass through unchanged.
        if (army == null || !army.isFleet()) return key;
        return switch (key) {
            case "no_general", "flag_range", "cannot_march", "draft_general_first",
                 "draft_reserve_locked", "draft_invalid", "draft_unit_busy",
                 "delete_not_empty", "not_empty", "assignment_failed", "capacity",
                 "finish_withdrawal", "missing_entity", "spawn_failed", "invalid_entity",
                 "recall_cooldown", "updated", "loading_mount" -> "fleet_" + key;
            default -> key;
        };
    }

    static void message(ServerPlayer player, ArmyData.Army army, String key) {
        message(player, messageKey(army, key));
    }

    static void message(ServerPlayer player, String key) {
        // Automatic callers pass a null player, and nothing is sent to anyone.
        if (player == null) return;
        player.displayClientMessage(Component.translatable("army.hundred_years_war.message." + key), false);
        // Also send the key through the army-state stream so the open army
        // screen can show it.
        CompoundTag notice = new CompoundTag();
        notice.putString("Kind", "notice");
        notice.putString("Message", key);
        ServerPacketHandler.sendArmyState(player, new ArmyStatePacket(notice));
    }

    private static String cleanName(String value) {
        // Removes control characters and the section sign, trims, then cuts to 64 characters.
        // Example: "  North\tHost  " becomes "NorthHost".
        String clean = value.replaceAll("[\\p{Cntrl}§]", "").strip();
        return clean.substring(0, Math.min(64, clean.length()));
    }
}
