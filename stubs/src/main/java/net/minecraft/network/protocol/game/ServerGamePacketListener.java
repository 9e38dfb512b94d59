// Stand-in for Minecraft's ServerGamePacketListener: what the server side of a playing connection does with each serverbound packet.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ServerGamePacketListener extends PacketListener {
    void handleMovePlayer(ServerboundMovePlayerPacket packet);

    void handleChat(ServerboundChatPacket packet);

    void handleChatCommand(ServerboundChatCommandPacket packet);

    void handleContainerButtonClick(ServerboundContainerButtonClickPacket packet);

    // Listeners that don't follow hotbar selection or ridden vehicles leave these packets unhandled.
    default void handleSetCarriedItem(ServerboundSetCarriedItemPacket packet) {
    }

    default void handleMoveVehicle(ServerboundMoveVehiclePacket packet) {
    }

    // Listeners that don't let the player break or use blocks leave these unhandled.
    default void handlePlayerAction(ServerboundPlayerActionPacket packet) {
    }

    default void handleUseItemOn(ServerboundUseItemOnPacket packet) {
    }

    // Listeners that don't let the player use items in the air or act on entities leave these unhandled.
    default void handleUseItem(ServerboundUseItemPacket packet) {
    }

    default void handleInteract(ServerboundInteractPacket packet) {
    }
}
