// Stand-in for net.minecraft.server.players.PlayerList: the players logged in to the server; logs them in and out with their events and keeps their data in world/playerdata.
package net.minecraft.server.players;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    /** As in the game, a respawning player is found here under its UUID until the new object takes its place. */
    private final java.util.Map<UUID, ServerPlayer> playersByUUID = new java.util.concurrent.ConcurrentHashMap<>();
    private int viewDistance = 10;

    public PlayerList(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }

    /** Adds a player that has joined (with its saved data, if any), remembers its profile, and fires PlayerLoggedInEvent. */
    public void placeNewPlayer(ServerPlayer player) {
        load(player);
        server.getProfileCache().add(player.getGameProfile());
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Fires PlayerLoggedOutEvent, saves the player's data, then takes the player out of its level and off the list. */
    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        playersByUUID.remove(player.getUUID(), player);
    }

    public void removeAll() {
        for (ServerPlayer player : new ArrayList<>(players)) remove(player);
    }

    /** Puts a new player object in place of the old one (after death, or back from the End), at the level's spawn; fires PlayerEvent.Clone. */
    public ServerPlayer respawn(ServerPlayer player, boolean keepInventory, Entity.RemovalReason reason) {
        ServerLevel level = player.serverLevel();
        players.remove(player);
        level.removePlayerImmediately(player, reason);
        ServerPlayer fresh = new ServerPlayer(server, level, player.getGameProfile(), ClientInformation.createDefault());
        fresh.connection = player.connection;
        fresh.setId(player.getId());
        fresh.setPermissionLevel(player.getPermissionLevel());
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, player, !keepInventory));
        level.addRespawnedPlayer(fresh);
        players.add(fresh);
        playersByUUID.put(fresh.getUUID(), fresh);
        return fresh;
    }

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID id) {
        return id == null ? null : playersByUUID.get(id);
    }

    /** Names match regardless of case. */
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) if (player.getGameProfile().getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    public int getViewDistance() { return viewDistance; }

    /** Writes every player's data, as the server does when it saves. */
    public void saveAll() {
        for (ServerPlayer player : players) save(player);
    }

    private Path playerFile(ServerPlayer player) {
        return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(player.getStringUUID() + ".dat");
    }

    /** The player's data in world/playerdata/UUID.dat: position, health, effects, inventory and what mixins add. */
    protected void save(ServerPlayer player) {
        try {
            Files.createDirectories(playerFile(player).getParent());
            NbtIo.writeCompressed(player.saveWithoutId(new CompoundTag()), playerFile(player));
        } catch (IOException e) {
            org.slf4j.LoggerFactory.getLogger(PlayerList.class).warn("Failed to save player data for {}", player.getName().getString(), e);
        }
    }

    /** Reads the data saved at the player's last logout, if there is any. */
    public CompoundTag load(ServerPlayer player) {
        if (!Files.isRegularFile(playerFile(player))) return null;
        try {
            CompoundTag tag = NbtIo.readCompressed(playerFile(player), NbtAccounter.unlimitedHeap());
            player.load(tag);
            return tag;
        } catch (IOException e) {
            org.slf4j.LoggerFactory.getLogger(PlayerList.class).warn("Failed to load player data for {}", player.getName().getString(), e);
            return null;
        }
    }

}
