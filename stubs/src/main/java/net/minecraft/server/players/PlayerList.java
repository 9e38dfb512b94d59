// Stand-in for Minecraft's PlayerList: the players on the server, how they join and leave, and messages to all of them.
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.Level;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    /**
     * Fixed at 10 in this stub; the real list takes its view distance from the server settings and
     * can change it.
     */
    private final int viewDistance = 10;
    /**
     * Ops live only in this set, by id and without a level, and are never saved; the real list
     * keeps them in ops.json.
     */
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

    // A player joins: what was saved of it is read back (its level and place; else it starts at the spawn), its connection is
    // made, the clients learn it is online, it is put in its level, and NeoForge hears it logged in.
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        server.getProfileCache().add(player.getGameProfile());
        net.minecraft.nbt.CompoundTag saved = load(player);
        ServerLevel level = saved == null ? null : server.getLevel(ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION,
                net.minecraft.resources.ResourceLocation.parse(saved.getString("Dimension"))));
        if (level == null) {
            level = server.getLevel(player.getRespawnDimension());
            if (level == null) level = server.overworld();
        }
        player.setServerLevel(level);
        new ServerGamePacketListenerImpl(server, connection, player, cookie);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.OnDatapackSyncEvent(this, player));
        // Its client is told who is online; then every client, its own too, that it is.
        player.connection.send(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(players));
        players.add(player);
        broadcastAll(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(player)));
        level.addFreshEntity(player);
        net.neoforged.neoforge.event.EventHooks.firePlayerLoggedIn(player);
    }

    // <world>/playerdata/<uuid>.dat: the player as last saved, read into it; null for a first join.
    private net.minecraft.nbt.CompoundTag load(ServerPlayer player) {
        java.nio.file.Path file = playerFile(player);
        if (!java.nio.file.Files.exists(file)) return null;
        try {
            net.minecraft.nbt.CompoundTag tag = net.minecraft.nbt.NbtIo.readCompressed(file, net.minecraft.nbt.NbtAccounter.unlimitedHeap());
            player.load(tag);
            return tag;
        } catch (java.io.IOException e) {
            // An unreadable file throws here; vanilla logs a warning and lets the player start as
            // new.
            throw new java.io.UncheckedIOException("Couldn't read player data " + file, e);
        }
    }

    protected void save(ServerPlayer player) {
        java.nio.file.Path file = playerFile(player);
        try {
            java.nio.file.Files.createDirectories(file.getParent());
            // Written straight over the file; the real player storage writes a temporary file
            // first and keeps the old one as .dat_old.
            net.minecraft.nbt.NbtIo.writeCompressed(player.saveWithoutId(new net.minecraft.nbt.CompoundTag()), file);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException("Couldn't write player data " + file, e);
        }
    }

    public void saveAll() {
        for (ServerPlayer p : players) save(p);
    }

    private java.nio.file.Path playerFile(ServerPlayer player) {
        return server.getWorldPath(net.minecraft.world.level.storage.LevelResource.PLAYER_DATA_DIR).resolve(player.getStringUUID() + ".dat");
    }

    // A player leaves: NeoForge hears it logged out, it is saved, and it is taken out of its level and this list; the clients are told.
    public void remove(ServerPlayer player) {
        net.neoforged.neoforge.event.EventHooks.firePlayerLoggedOut(player);
        save(player);
        player.serverLevel().removeEntityFromStore(player);
        player.disconnect();
        players.remove(player);
        broadcastAll(new ClientboundPlayerInfoRemovePacket(List.of(player.getUUID())));
    }

    // A dead player (or one back from the End, keepEverything) comes back as a new ServerPlayer with the same id and
    // connection, at its respawn point (else its level's spawn); NeoForge's PlayerEvent.Clone and PlayerRespawnEvent fire.
    public ServerPlayer respawn(ServerPlayer player, boolean keepEverything, net.minecraft.world.entity.Entity.RemovalReason reason) {
        players.remove(player);
        if (!player.isRemoved()) player.remove(reason);
        player.serverLevel().removeEntityFromStore(player);
        net.minecraft.world.level.portal.DimensionTransition to = player.findRespawnPositionAndUseSpawnBlock(keepEverything,
                net.minecraft.world.level.portal.DimensionTransition.DO_NOTHING);
        ServerLevel level = to.newLevel();
        ServerPlayer fresh = new ServerPlayer(server, level, player.getGameProfile(), player.clientInformation());
        fresh.setId(player.getId());
        fresh.connection = player.connection;
        if (fresh.connection != null) fresh.connection.player = fresh;
        // Its client's payload link now names the new player.
        var link = net.neoforged.neoforge.network.registration.NetworkRegistry.getConnection(player);
        if (link != null) net.neoforged.neoforge.network.registration.NetworkRegistry.connect(new net.neoforged.neoforge.network.registration.NetworkRegistry.ClientLink(
                fresh, link.serverThread(), link.clientPlayer(), link.clientThread(), link.registries()));
        fresh.restoreFrom(player, keepEverything);
        fresh.moveTo(to.pos().x, to.pos().y, to.pos().z, to.yRot(), to.xRot());
        players.add(fresh);
        // Its client makes its player anew, then is told where it stands.
        if (fresh.connection != null) fresh.connection.send(new net.minecraft.network.protocol.game.ClientboundRespawnPacket(level.dimensionType(), level.dimension()));
        level.addNewPlayer(fresh);
        if (fresh.connection != null) fresh.connection.teleport(fresh.getX(), fresh.getY(), fresh.getZ(), fresh.getYRot(), fresh.getXRot());
        net.neoforged.neoforge.event.EventHooks.firePlayerRespawnEvent(fresh, keepEverything);
        return fresh;
    }

    // A player's chat line: every player is handed it (each may hold it back), decorated as the chat type says.
    public void broadcastChatMessage(net.minecraft.network.chat.PlayerChatMessage message, ServerPlayer sender, net.minecraft.network.chat.ChatType.Bound type) {
        server.sendSystemMessage(type.decorate(message.decoratedContent()));
        for (ServerPlayer p : players) p.sendChatMessage(net.minecraft.network.chat.OutgoingChatMessage.create(message), false, type);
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
}
