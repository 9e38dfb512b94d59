// Stand-in for Minecraft's ClientboundPlayerInfoUpdatePacket: tells the client of players who came online (their profiles and game modes).
package net.minecraft.network.protocol.game;

import com.mojang.authlib.GameProfile;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

public record ClientboundPlayerInfoUpdatePacket(List<Entry> entries) implements Packet<ClientGamePacketListener> {
    // The entries that add the given players to a client's list.
    public static ClientboundPlayerInfoUpdatePacket createPlayerInitializing(Collection<ServerPlayer> players) {
        // No action set, latency or display name, unlike Minecraft's entries.
        return new ClientboundPlayerInfoUpdatePacket(players.stream()
                .map(p -> new Entry(p.getUUID(), p.getGameProfile(), p.gameMode.getGameModeForPlayer())).toList());
    }

    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handlePlayerInfoUpdate(this);
    }

    public record Entry(UUID profileId, GameProfile profile, GameType gameMode) {
    }
}
