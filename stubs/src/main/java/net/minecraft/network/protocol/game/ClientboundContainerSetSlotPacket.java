// Stand-in for Minecraft's ClientboundContainerSetSlotPacket: a slot of one of the player's menus (0: its inventory) now holds this stack.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public record ClientboundContainerSetSlotPacket(int containerId, int stateId, int slot, ItemStack itemStack) implements Packet<ClientGamePacketListener> {
    public int getContainerId() {
        return containerId;
    }

    public int getSlot() {
        return slot;
    }

    public ItemStack getItem() {
        return itemStack;
    }

    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleContainerSetSlot(this);
    }
}
