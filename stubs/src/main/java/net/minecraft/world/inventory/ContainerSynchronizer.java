// Stand-in for Minecraft's ContainerSynchronizer: where a server menu sends the slots that changed (the player's client).
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public interface ContainerSynchronizer {
    void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack);
}
