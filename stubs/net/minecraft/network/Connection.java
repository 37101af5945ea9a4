// Stand-in for net.minecraft.network.Connection: a network connection (the stand-in has no wire; it only reports state).
package net.minecraft.network;

public class Connection {
    private boolean connected = true;
    private Object packetListener;

    public boolean isConnected() { return connected; }
    /** The stand-in connection is in-process, so it reports a fixed local address. */
    public java.net.SocketAddress getRemoteAddress() { return java.net.InetSocketAddress.createUnresolved("local", 0); }
    public void disconnect() { connected = false; }
    public Object getPacketListener() { return packetListener; }
}
