// Stand-in for Minecraft's Connection: one end of an in-process link; a sent packet is handed to the listener at the other end.
package net.minecraft.network;

import io.netty.channel.Channel;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

public class Connection {
    private final PacketFlow receiving;
    private Channel channel;
    private PacketListener packetListener;
    private Connection peer;
    private boolean open = true;

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }

    // Links two ends (a client's and a server's) so that each end's sent packets reach the other's listener.
    public static void link(Connection a, Connection b) {
        a.peer = b;
        b.peer = a;
    }

    public void setListener(PacketListener listener) {
        this.packetListener = listener;
    }

    public Channel channel() {
        return channel;
    }

    public boolean isConnected() {
        return open && (peer != null || channel != null && channel.isOpen());
    }

    public void send(Packet<?> packet) {
        send(packet, null);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void send(Packet<?> packet, PacketSendListener listener) {
        if (!open || peer == null || peer.packetListener == null) return;
        ((Packet) packet).handle(peer.packetListener);
        if (listener != null) listener.onSuccess();
    }
}
