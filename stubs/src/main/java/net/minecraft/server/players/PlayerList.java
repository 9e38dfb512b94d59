// Stand-in for Minecraft's PlayerList: the players on the server, how they join and leave, and messages to all of them.
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.Level;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final int viewDistance = 10;
    private final java.util.Set<UUID> ops = new java.util.HashSet<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer p : players) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public void op(com.mojang.authlib.GameProfile profile) {
        ops.add(profile.getId());
    }

    public boolean isOp(com.mojang.authlib.GameProfile profile) {
        return ops.contains(profile.getId());
    }

    public int getViewDistance() {
        return viewDistance;
    }

    // A player joins: its connection is made, it is put in its level at the spawn, and NeoForge hears it logged in.
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        server.getProfileCache().add(player.getGameProfile());
        ServerLevel level = server.getLevel(player.getRespawnDimension());
        if (level == null) level = server.overworld();
        player.setServerLevel(level);
        new ServerGamePacketListenerImpl(server, connection, player, cookie);
        players.add(player);
        level.addFreshEntity(player);
        net.neoforged.neoforge.event.EventHooks.firePlayerLoggedIn(player);
    }

    // A player leaves: NeoForge hears it logged out, and it is taken out of its level and this list.
    public void remove(ServerPlayer player) {
        net.neoforged.neoforge.event.EventHooks.firePlayerLoggedOut(player);
        player.serverLevel().removeEntityFromStore(player);
        player.disconnect();
        players.remove(player);
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer p : players) p.sendSystemMessage(message, overlay);
    }

    public void broadcastAll(Packet<?> packet) {
        for (ServerPlayer p : players) p.connection.send(packet);
    }

    public void broadcastAll(Packet<?> packet, net.minecraft.resources.ResourceKey<Level> dimension) {
        for (ServerPlayer p : players) if (p.level().dimension() == dimension) p.connection.send(packet);
    }

    public void tick() {
    }
}
