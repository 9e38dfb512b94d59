// Stand-in for Minecraft's ClientPacketListener: the client's side of the connection to the server: it sends the client's packets and applies the server's to the client level, player and gui; it also knows the online players.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.minecraft.network.protocol.game.*;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft minecraft;
    private final Connection connection;
    private final GameProfile localGameProfile;
    private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();

    public ClientPacketListener(Minecraft minecraft, Connection connection, GameProfile localGameProfile) {
        this.minecraft = minecraft;
        this.connection = connection;
        this.localGameProfile = localGameProfile;
    }

    public Connection getConnection() {
        return connection;
    }

    public GameProfile getLocalGameProfile() {
        return localGameProfile;
    }

    // ---- to the server

    public void send(Packet<?> packet) {
        connection.send(packet);
    }

    public void sendChat(String message) {
        // Only the text is sent here, while Minecraft's client also sends a timestamp, salt,
        // signature and last-seen acknowledgements with each chat line.
        send(new ServerboundChatPacket(message));
    }

    public void sendCommand(String command) {
        send(new ServerboundChatCommandPacket(command));
    }

    /** NeoForge: whether the server takes this payload (both ends share one payload registry here). */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        // A payload type counts once it is registered at all, while NeoForge checks the channels
        // agreed with the server on this connection.
        return NetworkRegistry.getPayload(type.id()) != null;
    }

    // ---- the online players

    // Players came online (an entry of one already listed replaces it).
    @Override
    public void handlePlayerInfoUpdate(ClientboundPlayerInfoUpdatePacket packet) {
        synchronized (playerInfoMap) {
            for (ClientboundPlayerInfoUpdatePacket.Entry entry : packet.entries()) {
                // Each entry makes a new PlayerInfo whatever the packet's actions are, while
                // Minecraft's client creates one only for ADD_PLAYER and otherwise updates the
                // existing entry.
                PlayerInfo info = new PlayerInfo(entry.profile(), false);
                info.setGameMode(entry.gameMode());
                playerInfoMap.put(entry.profileId(), info);
            }
        }
    }

    @Override
    public void handlePlayerInfoRemove(ClientboundPlayerInfoRemovePacket packet) {
        synchronized (playerInfoMap) {
            for (UUID id : packet.profileIds()) playerInfoMap.remove(id);
        }
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        synchronized (playerInfoMap) {
            return new ArrayList<>(playerInfoMap.values());
        }
    }

    /**
     * Every known player counts as listed in this stub, while Minecraft's client keeps a separate
     * set of the players whose entries are marked listed.
     */
    public Collection<PlayerInfo> getListedOnlinePlayers() {
        return getOnlinePlayers();
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        synchronized (playerInfoMap) {
            return playerInfoMap.get(id);
        }
    }

    // ---- from the server

    @Override
    public void handleAddEntity(ClientboundAddEntityPacket packet) {
        // A packet whose id is already present is dropped here, while Minecraft's client level
        // discards the old entity with that id and adds the new one.
        ClientLevel level = minecraft.level;
        if (level == null || level.getEntity(packet.getId()) != null || level.getEntity(packet.getUUID()) != null) return;
        Entity entity = packet.getType().create(level);
        if (entity == null) return;
        entity.setId(packet.getId());
        entity.setUUID(packet.getUUID());
        entity.moveTo(packet.getX(), packet.getY(), packet.getZ(), packet.getYRot(), packet.getXRot());
        entity.setDeltaMovement(packet.getXa(), packet.getYa(), packet.getZa());
        level.addEntity(entity);
    }

    // Chat from the server: NeoForge's ClientChatReceivedEvent (Player for a player's line) first; cancelled, the line is hidden,
    // else the chat (or, overlay, the action bar) shows the event's message.
    @Override
    public void handleSystemChat(ClientboundSystemChatPacket packet) {
        received(new ClientChatReceivedEvent(null, packet.content(), new UUID(0L, 0L)), packet.overlay());
    }

    @Override
    public void handlePlayerChat(ClientboundPlayerChatPacket packet) {
        PlayerChatMessage message = packet.message();
        received(new ClientChatReceivedEvent.Player(packet.chatType(), packet.chatType().decorate(message.decoratedContent()), message, message.sender()), false);
    }

    @Override
    public void handleDisguisedChat(ClientboundDisguisedChatPacket packet) {
        received(new ClientChatReceivedEvent(packet.chatType(), packet.chatType().decorate(packet.message()), new UUID(0L, 0L)), false);
    }

    private void received(ClientChatReceivedEvent event, boolean overlay) {
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) return;
        if (overlay) minecraft.gui.setOverlayMessage(event.getMessage(), false);
        else minecraft.gui.getChat().addMessage(event.getMessage());
    }

    // The server opened a menu: its registered screen opens over the client's copy of it.
    @Override
    public void handleOpenScreen(ClientboundOpenScreenPacket packet) {
        if (!net.minecraft.client.gui.screens.MenuScreens.create(packet.type(), minecraft, packet.containerId(), packet.title(), packet.extraData())) {
            org.slf4j.LoggerFactory.getLogger(ClientPacketListener.class).warn("Failed to create screen for menu type: {}",
                    net.minecraft.core.registries.BuiltInRegistries.MENU.getKey(packet.type()));
        }
    }

    @Override
    public void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
        ClientLevel level = minecraft.level;
        if (level == null) return;
        BlockEntity blockEntity = level.getBlockEntity(packet.getPos());
        if (blockEntity != null && blockEntity.getType() == packet.getType() && packet.getTag() != null) {
            blockEntity.loadWithComponents(packet.getTag(), level.registryAccess());
        }
    }

    // A slot of the player's inventory (menu 0) or of its open menu changed on the server.
    @Override
    public void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet) {
        net.minecraft.client.player.LocalPlayer player = minecraft.player;
        if (player == null) return;
        // Menu ids -1 (the carried stack) and -2 (a raw inventory slot) are ignored here, while
        // Minecraft's client sets the carried item or that inventory slot.
        if (packet.getContainerId() == 0) player.inventoryMenu.getSlot(packet.getSlot()).set(packet.getItem());
        else if (packet.getContainerId() == player.containerMenu.containerId) player.containerMenu.getSlot(packet.getSlot()).set(packet.getItem());
    }

    @Override
    public void handleGameEvent(ClientboundGameEventPacket packet) {
        ClientLevel level = minecraft.level;
        ClientboundGameEventPacket.Type event = packet.getEvent();
        float param = packet.getParam();
        // Event types outside these branches do nothing in this stub, while Minecraft's client
        // handles more of them, such as the demo and win-game events.
        if (event.equals(ClientboundGameEventPacket.CHANGE_GAME_MODE)) {
            GameType mode = GameType.values()[Math.clamp((int) param, 0, GameType.values().length - 1)];
            if (minecraft.gameMode != null) minecraft.gameMode.setLocalMode(mode);
            PlayerInfo info = minecraft.player == null ? null : getPlayerInfo(minecraft.player.getUUID());
            if (info != null) info.setGameMode(mode);
        } else if (level == null) {
            return;
        } else if (event.equals(ClientboundGameEventPacket.START_RAINING)) {
            // Minecraft's client also sets the level data's raining flag here, while this stub
            // only resets the rain level.
            level.setRainLevel(0.0F);
        } else if (event.equals(ClientboundGameEventPacket.STOP_RAINING)) {
            level.setRainLevel(0.0F);
            level.setThunderLevel(0.0F);
        } else if (event.equals(ClientboundGameEventPacket.RAIN_LEVEL_CHANGE)) {
            level.setRainLevel(param);
        } else if (event.equals(ClientboundGameEventPacket.THUNDER_LEVEL_CHANGE)) {
            level.setThunderLevel(param);
        }
    }

    @Override
    public void handleInitializeBorder(ClientboundInitializeBorderPacket packet) {
        ClientLevel level = minecraft.level;
        if (level == null) return;
        // Only the center and size are applied here, while Minecraft's client also sets the
        // absolute maximum size, the warning distance and the warning time.
        level.getWorldBorder().setCenter(packet.getNewCenterX(), packet.getNewCenterZ());
        if (packet.getLerpTime() > 0L) level.getWorldBorder().lerpSizeBetween(packet.getOldSize(), packet.getNewSize(), packet.getLerpTime());
        else level.getWorldBorder().setSize(packet.getNewSize());
    }

    /** Copies the sent chunk's blocks into the client level's chunk. */
    @Override
    public void handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket packet) {
        ClientLevel level = minecraft.level;
        if (level == null) return;
        LevelChunk from = packet.getChunk();
        LevelChunk to = level.getChunk(packet.getX(), packet.getZ());
        to.fillBiomesFromNoise((x, y, z, sampler) -> from.getNoiseBiome(x, y, z), null);
        LevelChunkSection[] sections = from.getSections();
        for (int index = 0; index < sections.length; index++) {
            LevelChunkSection section = sections[index];
            // Air in the sent chunk is skipped, so blocks already in the client chunk stay, while
            // Minecraft's client replaces the sections outright and also loads block entities and
            // light.
            if (section == null || section.hasOnlyAir()) continue;
            int baseY = from.getSectionYFromSectionIndex(index) << 4;
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockState state = section.getBlockState(x, y, z);
                        if (!state.isAir()) {
                            to.setBlockState(new BlockPos((packet.getX() << 4) + x, baseY + y, (packet.getZ() << 4) + z), state, false);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void handleLevelEvent(ClientboundLevelEventPacket packet) {
        // Global events are not told apart here, while Minecraft's client sends them to
        // globalLevelEvent instead.
        if (minecraft.level != null) minecraft.level.levelEvent(packet.getType(), packet.getPos(), packet.getData());
    }

    @Override
    public void handleMoveVehicle(ClientboundMoveVehiclePacket packet) {
        if (minecraft.player == null) return;
        Entity vehicle = minecraft.player.getRootVehicle();
        // Minecraft's client moves only a locally controlled vehicle and answers with a vehicle
        // move packet, while here any root vehicle moves and nothing is sent.
        if (vehicle != minecraft.player) vehicle.absMoveTo(packet.getX(), packet.getY(), packet.getZ(), packet.getYRot(), packet.getXRot());
    }

    /**
     * The server made the player anew: a new local player (in a new copy of the level, when it is another) takes the old
     * one's place and id, the payload link names it, and NeoForge's ClientPlayerNetworkEvent.Clone tells of it.
     */
    @Override
    public void handleRespawn(ClientboundRespawnPacket packet) {
        net.minecraft.client.player.LocalPlayer old = minecraft.player;
        ClientLevel level = minecraft.level;
        if (old == null || level == null) return;
        level.removeEntityFromStore(old);
        if (packet.dimension() != level.dimension()) {
            level.disconnect();
            level = new ClientLevel(this, packet.dimension(), packet.dimensionType(), level.registryAccess(), level.getGameRules());
            minecraft.level = level;
        }
        net.minecraft.client.player.LocalPlayer fresh = new net.minecraft.client.player.LocalPlayer(minecraft, level, this);
        fresh.setId(old.getId());
        minecraft.player = fresh;
        var server = minecraft.getSingleplayerServer().getPlayerList().getPlayer(fresh.getUUID());
        NetworkRegistry.ClientLink link = server == null ? null : NetworkRegistry.getConnection(server);
        if (link != null) NetworkRegistry.connect(new NetworkRegistry.ClientLink(server, link.serverThread(), fresh, link.clientThread(), link.registries()));
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.Clone(minecraft.gameMode, old, fresh, connection));
        level.addEntity(fresh);
    }

    @Override
    public void handleSetCarriedItem(ClientboundSetCarriedItemPacket packet) {
        if (minecraft.player != null && packet.getSlot() >= 0 && packet.getSlot() < 9) minecraft.player.getInventory().selected = packet.getSlot();
    }

    @Override
    public void handleSetEntityMotion(ClientboundSetEntityMotionPacket packet) {
        Entity entity = minecraft.level == null ? null : minecraft.level.getEntity(packet.getId());
        if (entity != null) entity.setDeltaMovement(packet.getXa(), packet.getYa(), packet.getZa());
    }

    @Override
    public void setSubtitleText(ClientboundSetSubtitleTextPacket packet) {
        minecraft.gui.setSubtitle(packet.text());
    }

    @Override
    public void handleSetTime(ClientboundSetTimePacket packet) {
        if (minecraft.level != null) minecraft.level.setTimeFromServer(packet.getGameTime(), packet.getDayTime());
    }

    @Override
    public void setTitleText(ClientboundSetTitleTextPacket packet) {
        minecraft.gui.setTitle(packet.text());
    }

    @Override
    public void setTitlesAnimation(ClientboundSetTitlesAnimationPacket packet) {
        minecraft.gui.setTimes(packet.getFadeIn(), packet.getStay(), packet.getFadeOut());
    }

    @Override
    public void handleSoundEvent(ClientboundSoundPacket packet) {
        minecraft.getSoundManager().play(new SimpleSoundInstance(packet.getSound().value().getLocation(), packet.getSource(),
                packet.getVolume(), packet.getPitch(), RandomSource.create(packet.getSeed()), false, 0, SoundInstance.Attenuation.LINEAR,
                packet.getX(), packet.getY(), packet.getZ(), false));
    }

    @Override
    public void handleTeleportEntity(ClientboundTeleportEntityPacket packet) {
        Entity entity = minecraft.level == null ? null : minecraft.level.getEntity(packet.getId());
        if (entity == null) return;
        // The entity jumps there at once, even one the local player controls, while Minecraft's
        // client skips those and interpolates the others over a few ticks.
        entity.absMoveTo(packet.getX(), packet.getY(), packet.getZ(), packet.getyRot(), packet.getxRot());
        entity.setOnGround(packet.isOnGround());
    }
}
