/*
 * Lets a player take over an army's general. The player's own state is captured as a body tag in
 * the shared army data, the general entity is stored away, and the player takes on the general's
 * inventory, health and position. Requests wait in pending until tick finds the general loaded;
 * enter then swaps the states, and finish later swaps them back, rebuilding the general from the
 * player's current state. Each swap is persisted with a data checkpoint and rolled back if that
 * fails. A copy of the body and general is also kept on the player through writeRecovery, so
 * recover can resume or settle an interrupted session the next tick the player is seen. Appearance
 * and banner packets are broadcast to all players whenever a possession starts or ends.
 */
package minelio.hundred_years_war.main.army;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.banner.ArmyBannerHelper;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.utils.CavalryMountToggleable;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.network.packets.ArmyStatePacket;
import minelio.hundred_years_war.main.network.packets.FreecamTogglePacket;

final class ArmyPossession {
    static final String RECOVERY_KEY = "HywArmyPossession";
    private final ArmyManager manager;
    /**
     * Maps a player UUID to the army id whose general the player asked to take over. Entries wait
     * here until the general is loaded and are dropped on any failed check.
     */
    private final Map<UUID, UUID> pending = new HashMap<>();
    /**
     * Players whose return to their own body is due. finish runs for them only once the body's
     * chunk is ready, so an entry may stay for several ticks.
     */
    private final Set<UUID> returning = new HashSet<>();
    /**
     * Players for whom recover has already been settled during a session. recover is called on
     * every tick for anyone not in this set.
     */
    private final Set<UUID> active = new HashSet<>();
    /**
     * Last banner sent for each possessing player, used by syncBanner to skip unchanged banners.
     * sendAppearance clears the entry so the next check sends again.
     */
    private final Map<UUID, ItemStack> sentBanners = new HashMap<>();
    /**
     * Overworld game time before which a new request from the player is refused. enter sets it 20
     * ticks ahead, so a handoff at time 1000 blocks requests until 1020.
     */
    private final Map<UUID, Long> nextHandoff = new HashMap<>();

    ArmyPossession(ArmyManager manager) {
        this.manager = manager;
    }

    /**
     * Returns null when the player has no stored body, meaning they are not possessing anything.
     */
    UUID unitFor(ServerPlayer player) {
        CompoundTag tag = manager.data.bodies.get(player.getUUID());
        return tag == null ? null : ArmyData.uuid(tag, "Unit");
    }

    /**
     * Scans every stored body for the one pointing at this unit. It returns that body's player
     * only if online, and null when no body matches or the player list has no such player.
     */
    ServerPlayer controller(UUID uuid) {
        for (var entry : manager.data.bodies.entrySet())
            if (uuid.equals(ArmyData.uuid(entry.getValue(), "Unit")))
                return manager.server.getPlayerList().getPlayer(entry.getKey());
        return null;
    }

    /**
     * Only validates and queues; the handoff itself happens in tick. By operator precedence the
     * last test reads "presence is not WORLD and the general is not already this player's unit",
     * so a general the player already possesses passes validation but is not queued again.
     */
    void request(ServerPlayer player, ArmyData.Army army) {
        if (manager.server.overworld().getGameTime() < nextHandoff.getOrDefault(player.getUUID(), 0L)) {
            ArmyManager.message(player, "busy");
            return;
        }
        ArmyData.Unit general = manager.data.units.get(army.general);
        if (general == null || !general.alive() || general.operation != ArmyData.Operation.NONE
                || general.presence != ArmyData.Presence.WORLD && !general.id.equals(unitFor(player))) {
            ArmyManager.message(player, "no_general");
            return;
        }
        if (!general.id.equals(unitFor(player))) {
            pending.put(player.getUUID(), army.id);
            ArmyManager.message(player, "loading_general");
        }
    }

    /**
     * Cancels any queued takeover first. The return itself is done by tick, so with no body this
     * only clears the pending entry.
     */
    void requestReturn(ServerPlayer player) {
        pending.remove(player.getUUID());
        if (unitFor(player) != null)
            returning.add(player.getUUID());
    }

    /**
     * Runs once per server tick for every online player. In order it recovers unsettled sessions,
     * keeps the stored body's chunk ticketed, mirrors the possessing player into the unit,
     * completes due returns, hands back leftover items, and finally advances any pending takeover.
     */
    void tick() {
        // The list is copied because respawn swaps the player object in the player list while this
        // loop runs.
        for (ServerPlayer loaded : new ArrayList<>(manager.server.getPlayerList().getPlayers())) {
            ServerPlayer player = loaded;
            if (!active.contains(player.getUUID()))
                recover(player);
            // A dead possessing player is respawned so the original body can be restored.
            if (!player.isAlive() && manager.data.bodies.containsKey(player.getUUID())
                    && returning.contains(player.getUUID())) {
                // respawn hands back a new player object. The connection is pointed at it, and the
                // rest of this iteration works on the new instance, so the return below applies to
                // the living player.
                player = manager.server.getPlayerList().respawn(player, false, Entity.RemovalReason.KILLED);
                player.connection.player = player;
            }
            CompoundTag body = manager.data.bodies.get(player.getUUID());
            if (body != null) {
                // The ticket is requested again every tick while the body exists, so the chunk
                // where the player's own body stands stays requested until the return can
                // complete.
                manager.tickets.request(body.getString("Dimension"), BlockPos.containing(ArmyData.readPosition(body)));
                ArmyData.Unit unit = manager.data.units.get(ArmyData.uuid(body, "Unit"));
                // Position, dimension and health are copied every tick so the unit's record
                // follows the player. The banner is checked every 20 ticks, and the full inventory
                // is captured and marked dirty every 100 ticks.
                if (unit != null && unit.presence == ArmyData.Presence.POSSESSED && player.isAlive()) {
                    unit.position = player.position();
                    unit.dimension = player.level().dimension().location().toString();
                    unit.health = player.getHealth();
                    if (player.tickCount % 20 == 0)
                        syncBanner(player, unit);
                    if (player.tickCount % 100 == 0) {
                        unit.inventory = capture(player);
                        manager.data.setDirty();
                    }
                }
                // A general that vanished or died can no longer be possessed, so the return is
                // forced.
                if (unit == null || !unit.alive())
                    returning.add(player.getUUID());
                // The return waits until ArmyChunkTickets reports the body's chunk ready. Until
                // then the player stays in the general and the check repeats next tick.
                if (returning.contains(player.getUUID()) && player.isAlive()) {
                    ServerLevel originalLevel = manager.level(body.getString("Dimension"));
                    if (ArmyChunkTickets.ready(originalLevel, BlockPos.containing(ArmyData.readPosition(body))))
                        finish(player, true);
                }
            }
            // Items that did not fit when a dead general's inventory was returned are handed over
            // every 20 ticks, and only while the player is alive and not possessing.
            if (body == null && player.isAlive() && player.tickCount % 20 == 0)
                deliverReturnItems(player);
            UUID armyId = pending.get(player.getUUID());
            // Dead players keep their pending entry and are checked again once alive.
            if (armyId == null || !player.isAlive())
                continue;
            ArmyData.Army army = manager.data.armies.get(armyId);
            // Drops the request if the army or its general was removed, or if the army's owner is
            // no longer this player.
            if (army == null || army.general == null || !army.owner.equals(player.getUUID())) {
                pending.remove(player.getUUID());
                continue;
            }
            ArmyData.Unit unit = manager.data.units.get(army.general);
            if (unit == null || !unit.alive()) {
                pending.remove(player.getUUID());
                continue;
            }
            // Keeps the area around the general requested so the entity can load. The loop keeps
            // the pending entry and waits until manager.entity finds the entity.
            manager.tickets.requestArea(unit.dimension, BlockPos.containing(unit.position), 10);
            BaseCombatEntity entity = manager.entity(unit);
            // Wait until the general is loaded and, if mounted cavalry, sitting on its horse.
            if (entity == null
                    || entity instanceof CavalryMountToggleable mount && mount.isHorseEnabled() && entity.getVehicle() == null)
                continue;
            // When canStore rejects the general, the request is abandoned rather than retried.
            if (!ArmyEntityStorage.canStore(entity)) {
                ArmyManager.message(player, "occupied");
                pending.remove(player.getUUID());
                continue;
            }
            // A player already possessing another general is returned first. If finish could not
            // complete, the second check skips enter and the request is retried next tick.
            if (unitFor(player) != null)
                finish(player, true);
            if (unitFor(player) != null)
                continue;
            // enter may still refuse (wrong owner, full inventory, failed save), but the pending
            // entry is removed either way, so a refused takeover must be requested again.
            enter(player, army, unit, entity);
            pending.remove(player.getUUID());
        }
    }

    /**
     * Swaps the player into the general. The body tag records what is needed to put the player
     * back: inventory, game mode, flying, position, rotation, vehicle, and a fresh session id that
     * recover uses to recognise this handoff. Nothing in the world changes until the data
     * checkpoint succeeds.
     */
    private void enter(ServerPlayer player, ArmyData.Army army, ArmyData.Unit unit, BaseCombatEntity entity) {
        // Checked again here because the unit may have changed between the request and the tick
        // that completes it.
        if (unit.operation != ArmyData.Operation.NONE || unit.presence != ArmyData.Presence.WORLD) {
            return;
        }
        if (!player.getUUID().equals(entity.getOwnerUUID()) || !unit.id.equals(army.general)
                || !army.id.equals(unit.army)) {
            ArmyManager.message(player, "no_permission");
            return;
        }
        FreecamTogglePacket.disableServerFreecam(player);
        player.closeContainer();
        CompoundTag body = capture(player);
        body.putUUID("Player", player.getUUID());
        body.putUUID("Unit", unit.id);
        body.putUUID("Session", UUID.randomUUID());
        body.putString("Dimension", player.level().dimension().location().toString());
        body.putInt("GameMode", player.gameMode.getGameModeForPlayer().getId());
        body.putBoolean("Flying", player.getAbilities().flying);
        ArmyData.writePosition(body, player.position());
        body.putFloat("Yaw", player.getYRot());
        body.putFloat("Pitch", player.getXRot());
        if (player.getVehicle() != null)
            body.putUUID("Vehicle", player.getVehicle().getUUID());
        // previous is kept untouched so it can be put back after a failed save. When the unit has
        // no saved inventory, one is built from the entity's equipment; otherwise a copy of the
        // stored one is updated with the entity's current equipment.
        CompoundTag previous = unit.inventory;
        CompoundTag snapshot = previous.isEmpty() ? initialInventory(player, entity) : previous.copy();
        // By operator precedence this fails when the initial build returned null, or when
        // refreshing an existing snapshot failed. The refresh is skipped for a fresh snapshot
        // because initialInventory already placed the equipment.
        if (snapshot == null || !previous.isEmpty() && !refreshEquipmentSnapshot(player, entity, snapshot)) {
            ArmyManager.message(player, "inventory_full");
            return;
        }
        unit.inventory = snapshot;
        // Read from the live entity here, before manager.store is called on it below.
        unit.previousNoAi = entity.isNoAi();
        unit.previousMountNoAi = entity.getVehicle() instanceof Mob mount && mount.isNoAi();
        unit.position = entity.position();
        unit.dimension = entity.level().dimension().location().toString();
        // Health and rotation are read now because the entity is stored below; the player takes
        // these values after restoreInventory.
        float savedHealth = entity.getHealth();
        float savedYaw = entity.getYRot();
        float savedPitch = entity.getXRot();
        manager.data.bodies.put(player.getUUID(), body);
        // The entity snapshot is set before checkpointing so the persisted state already contains
        // the general. On failure it is cleared back to an empty tag, along with the body and
        // inventory.
        unit.entity = ArmyEntityStorage.snapshot(entity);
        // Undo the handoff if the state could not be persisted.
        if (!manager.data.checkpoint(manager.server)) {
            manager.data.bodies.remove(player.getUUID());
            unit.entity = new CompoundTag();
            unit.inventory = previous;
            ArmyManager.message(player, "save_failed");
            return;
        }
        // From here the handoff is committed. The player is marked active and dismounted, the
        // general is stored as POSSESSED, and the player is given its inventory.
        active.add(player.getUUID());
        player.stopRiding();
        manager.store(unit, entity, ArmyData.Presence.POSSESSED);
        restoreInventory(player, unit.inventory);
        // Overrides the health just loaded from the snapshot with the general's live health,
        // capped at the restored max health. A general at 14 health with max 20 gives 14; a
        // general at 30 with max 20 gives 20.
        player.setHealth(Math.min(savedHealth, player.getMaxHealth()));
        player.fallDistance = 0;
        player.setDeltaMovement(Vec3.ZERO);
        player.teleportTo(manager.level(unit.dimension), unit.position.x, unit.position.y, unit.position.z, savedYaw,
                savedPitch);
        // The client is updated explicitly because inventory, experience and health were set
        // directly.
        syncInventory(player);
        // The recovery copy is written onto the player before the second checkpoint and saveAll,
        // so player data and army data both describe the session. The second checkpoint's result
        // is not checked.
        writeRecovery(player);
        manager.data.checkpoint(manager.server);
        manager.server.getPlayerList().saveAll();
        manager.data.setDirty();
        sendAppearance(player, unit);
        // Starts the 20-tick cooldown that request checks.
        nextHandoff.put(player.getUUID(), manager.server.overworld().getGameTime() + 20L);
        ArmyManager.message(player, "inventory_hint");
    }

    /**
     * Ends a possession. The player's current state is written back into the general, which is
     * rebuilt as an entity and marked STORED with a RELEASE operation; then the player's own body
     * state is loaded and they are teleported back. The army data is checkpointed before the
     * player is touched. On any early return the body stays in the army data, so tick tries again
     * while the player is in returning.
     */
    private void finish(ServerPlayer player, boolean moveToBody) {
        CompoundTag body = manager.data.bodies.get(player.getUUID());
        if (body == null)
            return;
        ServerLevel originalLevel = manager.level(body.getString("Dimension"));
        if (originalLevel == null) {
            ArmyManager.message(player, "dimension");
            return;
        }
        FreecamTogglePacket.disableServerFreecam(player);
        Vec3 destination = ArmyData.readPosition(body);
        // The player's box is shifted to the body position. If it would collide there,
        // ArmyEntityStorage.safePosition is asked for another spot, and a null answer aborts the
        // return with "no_space".
        if (moveToBody && !originalLevel.noCollision(player,
                player.getBoundingBox().move(destination.subtract(player.position())))) {
            destination = ArmyEntityStorage.safePosition(originalLevel, player, destination, 8);
            if (destination == null) {
                ArmyManager.message(player, "no_space");
                return;
            }
        }
        player.closeContainer();
        ArmyData.Unit unit = manager.data.units.get(ArmyData.uuid(body, "Unit"));
        // A full copy of the unit is taken before any change, so a failed checkpoint can put the
        // exact earlier record back.
        CompoundTag rollback = unit == null ? null : unit.save();
        // The general is rebuilt from the player only while the unit is still POSSESSED and the
        // player alive; otherwise the unit record is left as it is.
        if (unit != null && unit.presence == ArmyData.Presence.POSSESSED && player.isAlive()) {
            unit.inventory = capture(player);
            unit.position = player.position();
            unit.dimension = player.level().dimension().location().toString();
            unit.health = player.getHealth();
            ServerLevel generalLevel = player.serverLevel();
            // The general is rebuilt in the player's current level. It is given the player's
            // equipment, effects, fire, air, freezing, absorption, health and rotation at the
            // player's position, so it continues from where the player left it.
            BaseCombatEntity returned = ArmyEntityStorage.instantiate(unit, generalLevel);
            if (returned == null) {
                ArmyManager.message(player, "invalid_entity");
                return;
            }
            copyEquipment(player, returned);
            returned.removeAllEffects();
            for (MobEffectInstance effect : player.getActiveEffects())
                returned.addEffect(new MobEffectInstance(effect));
            returned.setRemainingFireTicks(player.getRemainingFireTicks());
            returned.setAirSupply(player.getAirSupply());
            returned.setTicksFrozen(player.getTicksFrozen());
            returned.setAbsorptionAmount(player.getAbsorptionAmount());
            // Health is capped at the rebuilt entity's max health; a player at 18 health returning
            // into a general with max 16 gives 16.
            returned.setHealth(Math.min(returned.getMaxHealth(), player.getHealth()));
            returned.setYRot(player.getYRot());
            returned.setXRot(player.getXRot());
            returned.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
            unit.entity = ArmyEntityStorage.snapshot(returned);
            unit.presence = ArmyData.Presence.STORED;
            unit.operation = ArmyData.Operation.RELEASE;
        }
        UUID playerId = player.getUUID();
        CompoundTag completedBody = body.copy();
        ArmyData.writePosition(completedBody, destination);
        // The earlier completed-session, completed-body and return-item entries are kept so a
        // failed checkpoint can restore them.
        UUID oldSessionId = manager.data.completedSessions.get(playerId);
        CompoundTag oldBody = manager.data.completedBodies.get(playerId);
        ListTag oldReturnItems = manager.data.returnItems.get(playerId);
        // A dead general's items go back into the body; what does not fit waits for delivery.
        if (unit != null && !unit.alive() && !unit.inventory.isEmpty()) {
            Inventory bodyInventory = new Inventory(player);
            bodyInventory.load(completedBody.getList("Items", Tag.TAG_COMPOUND));
            Inventory storedInventory = new Inventory(player);
            storedInventory.load(unit.inventory.getList("Items", Tag.TAG_COMPOUND));
            ListTag items = oldReturnItems == null ? new ListTag() : oldReturnItems.copy();
            for (int i = 0; i < storedInventory.getContainerSize(); i++)
                mergeReturnItem(player, bodyInventory, storedInventory.getItem(i), items);
            for (Tag enderTag : unit.inventory.getList("EnderItems", Tag.TAG_COMPOUND))
                mergeReturnItem(player, bodyInventory, ItemStack.parseOptional(player.registryAccess(), (CompoundTag) enderTag),
                        items);
            completedBody.put("Items", bodyInventory.save(new ListTag()));
            manager.data.returnItems.put(playerId, items);
            // Cleared so the same items cannot be handed back twice.
            unit.inventory = new CompoundTag();
        }
        // The session id and the body as actually returned to are recorded before the body is
        // removed. recover compares a player's stale recovery copy against completedSessions to
        // tell that this session already finished.
        UUID sessionId = ArmyData.uuid(body, "Session");
        if (sessionId != null)
            manager.data.completedSessions.put(playerId, sessionId);
        manager.data.completedBodies.put(playerId, completedBody);
        manager.data.bodies.remove(playerId);
        // Restore every touched entry if the state could not be persisted.
        if (!manager.data.checkpoint(manager.server)) {
            manager.data.bodies.put(playerId, body);
            if (rollback != null)
                manager.data.units.put(unit.id, ArmyData.Unit.fromTag(rollback));
            if (oldSessionId == null)
                manager.data.completedSessions.remove(playerId);
            else
                manager.data.completedSessions.put(playerId, oldSessionId);
            if (oldBody == null)
                manager.data.completedBodies.remove(playerId);
            else
                manager.data.completedBodies.put(playerId, oldBody);
            if (oldReturnItems == null)
                manager.data.returnItems.remove(playerId);
            else
                manager.data.returnItems.put(playerId, oldReturnItems);
            manager.invalidateMembership();
            ArmyManager.message(player, "save_failed");
            return;
        }
        // The army data is saved at this point, so the player's own state is loaded from
        // completedBody, which may include items returned from a dead general.
        player.stopRiding();
        restoreInventory(player, completedBody);
        if (body.contains("GameMode"))
            player.setGameMode(GameType.byId(body.getInt("GameMode")));
        // Flying is restored only if the current abilities still allow flight.
        player.getAbilities().flying = body.getBoolean("Flying") && player.getAbilities().mayfly;
        player.onUpdateAbilities();
        player.fallDistance = 0;
        player.setDeltaMovement(Vec3.ZERO);
        Vec3 finalDestination = destination;
        if (moveToBody) {
            player.teleportTo(originalLevel, finalDestination.x, finalDestination.y, finalDestination.z, body.getFloat("Yaw"),
                    body.getFloat("Pitch"));
            UUID vehicleId = ArmyData.uuid(body, "Vehicle");
            Entity vehicle = vehicleId == null ? null : originalLevel.getEntity(vehicleId);
            // The old vehicle is remounted only if it is loaded in the body's level and within 4
            // blocks (16 is the squared distance).
            if (vehicle != null && vehicle.distanceToSqr(player) <= 16.0D)
                player.startRiding(vehicle, true);
        }
        // Clearing active, returning and the recovery tag ends the session for this player, so
        // recover will find nothing to do.
        active.remove(player.getUUID());
        returning.remove(player.getUUID());
        ((ArmyPlayerState) player).hyw$setArmyRecovery(new CompoundTag());
        syncInventory(player);
        sendAppearance(player, null);
        manager.data.setDirty();
        manager.server.getPlayerList().saveAll();
        // "items_waiting" is sent when some returned items did not fit and are left for tick to
        // deliver.
        ArmyManager.message(player,
                manager.data.returnItems.getOrDefault(playerId, new ListTag()).isEmpty() ? "returned" : "items_waiting");
    }

    /**
     * Drops the per-player request state and ends any possession before the player leaves. A dead
     * player cannot be returned, so only the recovery copy is written to their player data. If
     * finish fails for a live player, the body stays in the army data and recover picks it up when
     * they are next seen.
     */
    void disconnect(ServerPlayer player) {
        pending.remove(player.getUUID());
        nextHandoff.remove(player.getUUID());
        sentBanners.remove(player.getUUID());
        if (player.isAlive())
            finish(player, true);
        else
            writeRecovery(player);
        active.remove(player.getUUID());
        returning.remove(player.getUUID());
    }

    /**
     * Ends every online player's session as on disconnect, then clears whatever is left for
     * players not online.
     */
    void stop() {
        for (ServerPlayer player : new ArrayList<>(manager.server.getPlayerList().getPlayers()))
            disconnect(player);
        pending.clear();
        returning.clear();
        active.clear();
        sentBanners.clear();
        nextHandoff.clear();
    }

    /**
     * Does nothing unless the player is possessing. The general takes the player's position and
     * captured inventory and is marked dead, and the return is queued. tick then respawns the
     * player, and finish hands the general's items back into the body.
     */
    void onDeath(ServerPlayer player) {
        ArmyData.Unit unit = manager.data.units.get(unitFor(player));
        if (unit == null || unit.presence != ArmyData.Presence.POSSESSED)
            return;
        unit.position = player.position();
        unit.dimension = player.level().dimension().location().toString();
        unit.inventory = capture(player);
        manager.markDead(unit);
        returning.add(player.getUUID());
        writeRecovery(player);
        sendAppearance(player, null);
    }

    /**
     * Saves a copy of the body and the general onto the player, so the session can be recovered
     * from player data alone. A live possessing player's inventory and position are captured first
     * so the copy is current. Does nothing when the player has no body.
     */
    void writeRecovery(ServerPlayer player) {
        CompoundTag body = manager.data.bodies.get(player.getUUID());
        if (body == null)
            return;
        CompoundTag recovery = new CompoundTag();
        recovery.put("Body", body.copy());
        ArmyData.Unit unit = manager.data.units.get(ArmyData.uuid(body, "Unit"));
        if (unit != null) {
            if (unit.presence == ArmyData.Presence.POSSESSED && player.isAlive()) {
                unit.inventory = capture(player);
                unit.position = player.position();
                unit.dimension = player.level().dimension().location().toString();
            }
            recovery.put("General", unit.save());
        }
        ((ArmyPlayerState) player).hyw$setArmyRecovery(recovery);
    }

    /**
     * Runs for any player not in active, in three cases. With no recovery copy and no body, there
     * is nothing to do. A recovery copy whose session is already in completedSessions belongs to a
     * session finish completed, so only the player's own state is restored. Otherwise the body is
     * put back into the army data, and the saved general replaces the stored one unless the stored
     * one has a higher epoch.
     */
    private void recover(ServerPlayer player) {
        CompoundTag recovery = ((ArmyPlayerState) player).hyw$getArmyRecovery();
        if (recovery.isEmpty() || !recovery.contains("Body")) {
            if (!manager.data.bodies.containsKey(player.getUUID()))
                return;
        } else {
            CompoundTag body = recovery.getCompound("Body").copy();
            UUID session = ArmyData.uuid(body, "Session");
            // The session already finished; only the player's own state needs restoring.
            if (session != null && session.equals(manager.data.completedSessions.get(player.getUUID()))) {
                // The completed body holds the return position and any merged items; the recovery
                // body is the fallback when no completed body is stored.
                CompoundTag completedBody = manager.data.completedBodies.getOrDefault(player.getUUID(), body);
                restoreInventory(player, completedBody);
                if (body.contains("GameMode"))
                    player.setGameMode(GameType.byId(body.getInt("GameMode")));
                player.getAbilities().flying = body.getBoolean("Flying") && player.getAbilities().mayfly;
                player.onUpdateAbilities();
                ServerLevel originalLevel = manager.level(body.getString("Dimension"));
                Vec3 destination = ArmyData.readPosition(completedBody);
                if (originalLevel != null)
                    player.teleportTo(originalLevel, destination.x, destination.y, destination.z, body.getFloat("Yaw"),
                            body.getFloat("Pitch"));
                ((ArmyPlayerState) player).hyw$setArmyRecovery(new CompoundTag());
                syncInventory(player);
                // The player is not added to active here, so the next tick calls recover again and
                // finds the now-empty copy.
                return;
            }
            manager.data.bodies.put(player.getUUID(), body);
            CompoundTag generalTag = recovery.getCompound("General");
            // Only a general tag with both an Id and an Owner is used. An epoch tie favours the
            // recovered copy.
            if (generalTag.hasUUID("Id") && generalTag.hasUUID("Owner")) {
                ArmyData.Unit restored = ArmyData.Unit.fromTag(generalTag);
                ArmyData.Unit current = manager.data.units.get(restored.id);
                if (current == null || current.epoch <= restored.epoch) {
                    manager.data.units.put(restored.id, restored);
                    manager.invalidateMembership();
                }
            }
        }
        // A body in the army data with no recovery copy on the player is handled too. In that case
        // a possessed general is switched to STORED with a RELEASE operation before the return is
        // queued.
        if (manager.data.bodies.containsKey(player.getUUID())) {
            if (recovery.isEmpty()) {
                ArmyData.Unit unit = manager.data.units.get(unitFor(player));
                if (unit != null && unit.presence == ArmyData.Presence.POSSESSED) {
                    unit.presence = ArmyData.Presence.STORED;
                    unit.operation = ArmyData.Operation.RELEASE;
                }
            }
            // Marked active so recover is not run again, and returning so tick sends the player
            // back once the body's chunk is ready.
            active.add(player.getUUID());
            returning.add(player.getUUID());
        }
    }

    /**
     * Builds a first snapshot for a general: its equipment as player items, its current health,
     * max health and effects, and a full food level of 20 with 5.0 saturation. Returns null when
     * ArmyInventory.toInventory reports failure. The keys match those restoreInventory reads.
     */
    private static CompoundTag initialInventory(ServerPlayer player, BaseCombatEntity entity) {
        CompoundTag tag = new CompoundTag();
        Inventory inventory = new Inventory(player);
        if (!ArmyInventory.toInventory(entity, inventory))
            return null;
        tag.put("Items", inventory.save(new ListTag()));
        tag.putFloat("Health", entity.getHealth());
        saveMaxHealth(entity, tag);
        tag.putInt("foodLevel", 20);
        tag.putFloat("foodSaturationLevel", 5.0F);
        tag.put("Effects", saveEffects(entity.getActiveEffects()));
        return tag;
    }

    /**
     * Updates an existing snapshot by loading its saved items, adding the general's current
     * equipment, and replacing effects and max health. Health is left as saved because enter sets
     * it from the live entity. Returns false, with the tag unchanged, when the equipment does not
     * fit.
     */
    private static boolean refreshEquipmentSnapshot(ServerPlayer player, BaseCombatEntity entity, CompoundTag tag) {
        Inventory inventory = new Inventory(player);
        inventory.load(tag.getList("Items", Tag.TAG_COMPOUND));
        if (!ArmyInventory.toInventory(entity, inventory))
            return false;
        tag.put("Items", inventory.save(new ListTag()));
        tag.put("Effects", saveEffects(entity.getActiveEffects()));
        saveMaxHealth(entity, tag);
        return true;
    }

    /**
     * Places the stack only into empty slots among the first 36 and never tops up a partly filled
     * stack. split takes at most a full stack per slot. Whatever is left, for example the whole
     * stack when no slot is empty, is appended to overflow.
     */
    private static void mergeReturnItem(ServerPlayer player, Inventory inventory, ItemStack remaining, ListTag overflow) {
        if (remaining.isEmpty())
            return;
        for (int slot = 0; slot < 36 && !remaining.isEmpty(); slot++)
            if (inventory.getItem(slot).isEmpty())
                inventory.setItem(slot, remaining.split(Math.min(remaining.getCount(), remaining.getMaxStackSize())));
        if (!remaining.isEmpty())
            overflow.add((CompoundTag) remaining.save(player.registryAccess(), new CompoundTag()));
    }

    /**
     * Moves waiting items from the front of the list into empty slots among the first 36, one
     * stored stack per slot. With three waiting and two empty slots, two are delivered and one
     * stays for the next call. The list in the army data is changed in place, and the entry is
     * removed once empty.
     */
    private void deliverReturnItems(ServerPlayer player) {
        ListTag items = manager.data.returnItems.get(player.getUUID());
        if (items == null || items.isEmpty())
            return;
        boolean changed = false;
        for (int slot = 0; slot < 36 && !items.isEmpty(); slot++) {
            if (!player.getInventory().getItem(slot).isEmpty())
                continue;
            ItemStack stack = ItemStack.parseOptional(player.registryAccess(), items.getCompound(0));
            items.remove(0);
            player.getInventory().setItem(slot, stack);
            changed = true;
        }
        if (items.isEmpty())
            manager.data.returnItems.remove(player.getUUID());
        if (changed) {
            manager.data.setDirty();
            syncInventory(player);
        }
    }

    /**
     * Captures everything restoreInventory restores: inventory, ender chest, selected slot,
     * experience, health and max health, absorption, air, fire, freezing, food and effects.
     */
    private static CompoundTag capture(ServerPlayer player) {
        CompoundTag tag = new CompoundTag();
        tag.put("Items", player.getInventory().save(new ListTag()));
        tag.put("EnderItems", player.getEnderChestInventory().createTag(player.registryAccess()));
        tag.putInt("Selected", player.getInventory().selected);
        tag.putInt("XpLevel", player.experienceLevel);
        tag.putInt("XpTotal", player.totalExperience);
        tag.putFloat("XpProgress", player.experienceProgress);
        tag.putFloat("Health", player.getHealth());
        saveMaxHealth(player, tag);
        tag.putFloat("Absorption", player.getAbsorptionAmount());
        tag.putInt("Air", player.getAirSupply());
        tag.putInt("Fire", player.getRemainingFireTicks());
        tag.putInt("Frozen", player.getTicksFrozen());
        player.getFoodData().addAdditionalSaveData(tag);
        tag.put("Effects", saveEffects(player.getActiveEffects()));
        return tag;
    }

    private static ListTag saveEffects(Collection<MobEffectInstance> effects) {
        ListTag list = new ListTag();
        for (MobEffectInstance effect : effects)
            list.add(effect.save());
        return list;
    }

    /**
     * Stores the base value alone as a fallback, plus the full attribute and its modifiers;
     * restoreMaxHealth reads these back.
     */
    private static void saveMaxHealth(LivingEntity entity, CompoundTag tag) {
        AttributeInstance instance = entity.getAttribute(Attributes.MAX_HEALTH);
        tag.putDouble("MaxHealth", instance.getBaseValue());
        tag.put("HealthAttribute", instance.save());
        ListTag modifiers = new ListTag();
        for (AttributeModifier modifier : instance.getModifiers())
            modifiers.add(modifier.save());
        tag.put("HealthModifiers", modifiers);
    }

    /**
     * Modifiers are removed first so none from the current state survive. Modifiers already
     * restored by instance.load are skipped, and the rest are added as transient. A tag without
     * HealthAttribute only sets the base value, at least 1.0.
     */
    private static void restoreMaxHealth(ServerPlayer player, CompoundTag tag) {
        AttributeInstance instance = player.getAttribute(Attributes.MAX_HEALTH);
        instance.removeModifiers();
        if (tag.contains("HealthAttribute", Tag.TAG_COMPOUND)) {
            instance.load(tag.getCompound("HealthAttribute"));
            for (Tag value : tag.getList("HealthModifiers", Tag.TAG_COMPOUND)) {
                AttributeModifier modifier = AttributeModifier.load((CompoundTag) value);
                if (modifier != null && instance.getModifier(modifier.id()) == null)
                    instance.addTransientModifier(modifier);
            }
        } else
            instance.setBaseValue(Math.max(1.0D, tag.getDouble("MaxHealth")));
    }

    /**
     * Clears the inventory first so slots missing from the tag end up empty. Max health is
     * restored before health so the clamp below uses the restored maximum.
     */
    private static void restoreInventory(ServerPlayer player, CompoundTag tag) {
        player.getInventory().clearContent();
        player.getInventory().load(tag.getList("Items", Tag.TAG_COMPOUND));
        // The selected slot is clamped to the hotbar range, 0 to 8.
        player.getInventory().selected = Math.max(0, Math.min(8, tag.getInt("Selected")));
        player.getEnderChestInventory().fromTag(tag.getList("EnderItems", Tag.TAG_COMPOUND), player.registryAccess());
        player.experienceLevel = tag.getInt("XpLevel");
        player.totalExperience = tag.getInt("XpTotal");
        player.experienceProgress = tag.getFloat("XpProgress");
        player.removeAllEffects();
        restoreMaxHealth(player, tag);
        for (Tag effectTag : tag.getList("Effects", Tag.TAG_COMPOUND)) {
            MobEffectInstance effect = MobEffectInstance.load((CompoundTag) effectTag);
            if (effect != null)
                player.addEffect(effect);
        }
        // Health is kept between 1 and max health, so a saved 0 becomes 1 and a saved 30 with max
        // 20 becomes 20.
        player.setHealth(Math.max(1.0F, Math.min(player.getMaxHealth(), tag.getFloat("Health"))));
        player.setAbsorptionAmount(tag.getFloat("Absorption"));
        // A missing Air entry falls back to a full air supply.
        player.setAirSupply(tag.contains("Air") ? tag.getInt("Air") : player.getMaxAirSupply());
        player.setRemainingFireTicks(tag.getInt("Fire"));
        player.setTicksFrozen(tag.getInt("Frozen"));
        player.getFoodData().readAdditionalSaveData(tag);
    }

    private static void copyEquipment(ServerPlayer player, BaseCombatEntity entity) {
        ArmyInventory.toEntity(player, entity);
    }

    /**
     * Pushes inventory, selected slot, experience and health to the client, because
     * restoreInventory sets them directly.
     */
    private static void syncInventory(ServerPlayer player) {
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastFullState();
        player.containerMenu.broadcastChanges();
        player.connection.send(new ClientboundSetCarriedItemPacket(player.getInventory().selected));
        player.connection.send(new ClientboundSetExperiencePacket(player.experienceProgress, player.totalExperience,
                player.experienceLevel));
        player.connection.send(new ClientboundSetHealthPacket(player.getHealth(), player.getFoodData().getFoodLevel(),
                player.getFoodData().getSaturationLevel()));
    }

    /**
     * Sends the appearance of every active player to one viewer, skipping players who are not
     * online.
     */
    void syncAppearances(ServerPlayer requester) {
        for (UUID playerId : active) {
            ServerPlayer player = manager.server.getPlayerList().getPlayer(playerId);
            if (player == null)
                continue;
            ArmyData.Unit unit = manager.data.units.get(unitFor(player));
            ServerPacketHandler.sendArmyState(requester, appearance(player, unit));
        }
    }

    /**
     * Rebuilds the owner's banner and broadcasts it to every player only when it differs from the
     * last one sent for this player. The packet is marked BannerOnly.
     */
    private void syncBanner(ServerPlayer player, ArmyData.Unit unit) {
        ItemStack banner = ArmyBannerHelper.createBanner(player.serverLevel(), unit.owner);
        if (ItemStack.matches(sentBanners.getOrDefault(player.getUUID(), ItemStack.EMPTY), banner))
            return;
        sentBanners.put(player.getUUID(), banner.copy());
        CompoundTag tag = new CompoundTag();
        tag.putString("Kind", "possession");
        tag.putBoolean("BannerOnly", true);
        tag.putUUID("Player", player.getUUID());
        tag.putUUID("Unit", unit.id);
        tag.put("Banner", banner.saveOptional(player.registryAccess()));
        ArmyStatePacket packet = new ArmyStatePacket(tag);
        for (ServerPlayer viewer : manager.server.getPlayerList().getPlayers())
            ServerPacketHandler.sendArmyState(viewer, packet);
    }

    /**
     * Broadcasts the player's full appearance and forgets the last banner, so syncBanner sends
     * again on its next check.
     */
    private void sendAppearance(ServerPlayer player, ArmyData.Unit unit) {
        sentBanners.remove(player.getUUID());
        ArmyStatePacket packet = appearance(player, unit);
        for (ServerPlayer viewer : manager.server.getPlayerList().getPlayers())
            ServerPacketHandler.sendArmyState(viewer, packet);
    }

    /**
     * Unit details are added only when the unit is currently possessed. A null or returned unit
     * gives a tag with just Kind and Player.
     */
    private ArmyStatePacket appearance(ServerPlayer player, ArmyData.Unit unit) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Kind", "possession");
        tag.putUUID("Player", player.getUUID());
        if (unit != null && unit.presence == ArmyData.Presence.POSSESSED) {
            tag.putUUID("Unit", unit.id);
            tag.putString("Type", unit.type);
            tag.putInt("EquipmentTier", unit.equipmentTier);
            // Intrinsic armour counts as visible when the entity tag lacks the key.
            tag.putBoolean("IntrinsicArmorVisible", !unit.entity.contains("HywIntrinsicArmorVisible")
                    || unit.entity.getBoolean("HywIntrinsicArmorVisible"));
            ItemStack banner = ArmyBannerHelper.createBanner(player.serverLevel(), unit.owner);
            tag.put("Banner", banner.saveOptional(player.registryAccess()));
            CompoundTag skin = new CompoundTag();
            // Copies as skin data every entity tag key whose name contains "skin" in any case,
            // plus Female and Gender.
            unit.entity.getAllKeys().stream()
                    .filter(key -> key.toLowerCase(Locale.ROOT).contains("skin") || key.equals("Female") || key.equals("Gender"))
                    .forEach(key -> skin.put(key, unit.entity.get(key).copy()));
            tag.put("Skin", skin);
        }
        return new ArmyStatePacket(tag);
    }
}
