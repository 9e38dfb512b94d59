// Stand-in for Minecraft's ClientGamePacketListener: what the client side of a playing connection does with each clientbound packet.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
    void handleAddEntity(ClientboundAddEntityPacket packet);

    void handleBlockEntityData(ClientboundBlockEntityDataPacket packet);

    void handleDisguisedChat(ClientboundDisguisedChatPacket packet);

    void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet);

    void handleGameEvent(ClientboundGameEventPacket packet);

    void handleInitializeBorder(ClientboundInitializeBorderPacket packet);

    void handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket packet);

    void handleLevelEvent(ClientboundLevelEventPacket packet);

    void handleMoveVehicle(ClientboundMoveVehiclePacket packet);

    void handleOpenScreen(ClientboundOpenScreenPacket packet);

    void handlePlayerChat(ClientboundPlayerChatPacket packet);

    void handlePlayerInfoRemove(ClientboundPlayerInfoRemovePacket packet);

    void handlePlayerInfoUpdate(ClientboundPlayerInfoUpdatePacket packet);

    void handleRespawn(ClientboundRespawnPacket packet);

    void handleSetCarriedItem(ClientboundSetCarriedItemPacket packet);

    void handleSetEntityMotion(ClientboundSetEntityMotionPacket packet);

    void setSubtitleText(ClientboundSetSubtitleTextPacket packet);

    void handleSetTime(ClientboundSetTimePacket packet);

    void setTitleText(ClientboundSetTitleTextPacket packet);

    void setTitlesAnimation(ClientboundSetTitlesAnimationPacket packet);

    void handleSoundEvent(ClientboundSoundPacket packet);

    void handleSystemChat(ClientboundSystemChatPacket packet);

    void handleTeleportEntity(ClientboundTeleportEntityPacket packet);
}
