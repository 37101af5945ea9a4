// Stand-in for net.minecraft.network.Connection: a network connection (the stand-in has no wire; it only reports state).
package net.minecraft.network;

public class Connection {
    private boolean connected = true;
    private Object packetListener;

    public boolean isConnected() { return connected; }
    public void disconnect() { connected = false; }
    public Object getPacketListener() { return packetListener; }
    public void setListener(Object listener) { this.packetListener = listener; }
}
