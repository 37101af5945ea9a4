// Stand-in for net.minecraft.client.multiplayer.MultiPlayerGameMode: the client's side of player actions; in this single-player game they reach the integrated server's player at once, and the local game mode follows the server's.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.EntityHitResult;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private GameType localPlayerMode = GameType.SURVIVAL;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
    }

    public void setLocalMode(GameType mode) {
        localPlayerMode = mode;
    }

    public GameType getPlayerMode() {
        return localPlayerMode;
    }

    /** The interact packet: the server's player interacts with the server's entity of the same id (its own part first, then the held item's). */
    public InteractionResult interact(Player player, Entity target, InteractionHand hand) {
        ServerPlayer serverPlayer = serverPlayer(player);
        Entity onServer = serverPlayer == null ? null : serverPlayer.level().getEntity(target.getId());
        return onServer == null ? InteractionResult.PASS : serverPlayer.interactOn(onServer, hand);
    }

    /** The interact-at packet: the hit point relative to the server's entity, handed to its interactAt. */
    public InteractionResult interactAt(Player player, Entity target, EntityHitResult hit, InteractionHand hand) {
        ServerPlayer serverPlayer = serverPlayer(player);
        Entity onServer = serverPlayer == null ? null : serverPlayer.level().getEntity(target.getId());
        return onServer == null ? InteractionResult.PASS : onServer.interactAt(serverPlayer, hit.getLocation().subtract(onServer.position()), hand);
    }

    /** The client predicts the click on its menu; the click packet makes the server's player click its menu of the same id. */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType type, Player player) {
        if (containerId != player.containerMenu.containerId) return;
        player.containerMenu.clicked(slotId, button, type, player);
        ServerPlayer serverPlayer = serverPlayer(player);
        if (serverPlayer != null && serverPlayer.containerMenu.containerId == containerId) serverPlayer.containerMenu.clicked(slotId, button, type, serverPlayer);
    }

    /** The integrated server's player behind the client's. */
    public ServerPlayer serverPlayer(Player player) {
        return minecraft.getSingleplayerServer() == null ? null : minecraft.getSingleplayerServer().getPlayerList().getPlayer(player.getUUID());
    }
}
