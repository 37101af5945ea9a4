// Stand-in for net.minecraft.network.protocol.game.ClientboundOpenScreenPacket: a menu opened on the server (window id, menu type, title), with NeoForge's extra opening data (null when the server wrote none).
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.MenuType;

public class ClientboundOpenScreenPacket implements Packet<ClientGamePacketListener> {
    private final int containerId;
    private final MenuType<?> type;
    private final Component title;
    private final RegistryFriendlyByteBuf extraData;

    public ClientboundOpenScreenPacket(int containerId, MenuType<?> type, Component title, RegistryFriendlyByteBuf extraData) {
        this.containerId = containerId;
        this.type = type;
        this.title = title;
        this.extraData = extraData;
    }

    @Override
    public void handle(ClientGamePacketListener handler) { handler.handleOpenScreen(this); }

    public int getContainerId() { return containerId; }
    public MenuType<?> getType() { return type; }
    public Component getTitle() { return title; }
    public RegistryFriendlyByteBuf getExtraData() { return extraData; }
}
