// Stand-in for NeoForge's ClientHooks: client-side decisions NeoForge makes on the game's behalf (here: when a held item re-equips).
package net.neoforged.neoforge.client;

import net.minecraft.world.item.ItemStack;

public class ClientHooks {
    private static int lastSlot = -1;

    // Whether the hand's item changed enough to play the re-equip animation (slot -1: the off hand, no slot to follow).
    public static boolean shouldCauseReequipAnimation(ItemStack from, ItemStack to, int slot) {
        if (from.isEmpty() && to.isEmpty()) return false;
        if (from.isEmpty() || to.isEmpty()) return true;
        boolean slotChanged = slot != -1 && slot != lastSlot;
        if (slot != -1) lastSlot = slot;
        return from.getItem().shouldCauseReequipAnimation(from, to, slotChanged);
    }
}
