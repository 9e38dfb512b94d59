// Stand-in for Minecraft's ServerConnectionListener: the server's network listeners; a TCP listener binds its address and port
// (the stand-in speaks no network protocol, so connections made to it are closed at once).
package net.minecraft.server.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.MinecraftServer;

public class ServerConnectionListener {
    private final MinecraftServer server;
    private final List<ServerSocketChannel> channels = new ArrayList<>();

    public ServerConnectionListener(MinecraftServer server) {
        this.server = server;
    }

    public void startTcpServerListener(InetAddress address, int port) throws IOException {
        ServerSocketChannel channel = ServerSocketChannel.open();
        channel.bind(new InetSocketAddress(address, port));
        synchronized (channels) {
            channels.add(channel);
        }
        Thread acceptor = new Thread(() -> {
            while (channel.isOpen()) {
                try {
                    channel.accept().close();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "Server listener " + port);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() {
        synchronized (channels) {
            for (ServerSocketChannel channel : channels) {
                try {
                    channel.close();
                } catch (IOException ignored) {
                    // already closed
                }
            }
            channels.clear();
        }
    }
}
