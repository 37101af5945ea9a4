// Stand-in for net.minecraft.client.player.LocalPlayer: the client's own player.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;

public class LocalPlayer extends AbstractClientPlayer {
    public Input input = new Input();

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    public boolean isHandsBusy() {
        return false;
    }

    @Override
    public boolean isLocalPlayer() {
        return true;
    }

    @Override
    public boolean isCreative() {
        return net.minecraft.client.Minecraft.getInstance().gameMode.getPlayerMode() == net.minecraft.world.level.GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return net.minecraft.client.Minecraft.getInstance().gameMode.getPlayerMode() == net.minecraft.world.level.GameType.SPECTATOR;
    }

    /** The close-container packet: the integrated server's player closes its menu, then the client its own. */
    @Override
    public void closeContainer() {
        net.minecraft.server.level.ServerPlayer onServer = net.minecraft.client.Minecraft.getInstance().gameMode.serverPlayer(this);
        if (onServer != null) onServer.doCloseContainer();
        clientSideCloseContainer();
    }

    /** The perform-respawn packet: the integrated server puts a new player in place of its dead one. */
    public void respawn() {
        net.minecraft.server.level.ServerPlayer onServer = net.minecraft.client.Minecraft.getInstance().gameMode.serverPlayer(this);
        if (onServer != null) onServer.connection.player = onServer.server.getPlayerList().respawn(onServer, false, net.minecraft.world.entity.Entity.RemovalReason.KILLED);
    }

    public void clientSideCloseContainer() {
        super.closeContainer();
        net.minecraft.client.Minecraft.getInstance().setScreen(null);
    }

    /** An action-bar text goes to the HUD's overlay line, any other to the chat box. */
    @Override
    public void displayClientMessage(net.minecraft.network.chat.Component message, boolean actionBar) {
        if (actionBar) net.minecraft.client.Minecraft.getInstance().gui.setOverlayMessage(message, false);
        else net.minecraft.client.Minecraft.getInstance().gui.getChat().addMessage(message);
    }
}
