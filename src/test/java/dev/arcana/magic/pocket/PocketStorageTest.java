/*
 * Stows five diamonds through the pocket menu and reopens it to find them in slot 0. open casts
 * the spell, waits, and returns whatever menu the player then has open, cast to PocketMenu.
 */
package dev.arcana.magic.pocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class PocketStorageTest {
    private static PocketMenu open(Caster mage) {
        mage.cast(PocketSpell.ID);
        mage.hold(25);
        Caster.tick(15);
        return (PocketMenu) mage.player.containerMenu;
    }

    // Job: the pocket spell opens the caster's own storage; what he stows there is still there the next time.
    @Test
    void stowedItemsStayInThePocket() {
        Caster mage = Caster.join().learn(PocketSpell.ID);
        mage.player.getInventory().add(new ItemStack(Items.DIAMOND, 5));
        PocketMenu menu = open(mage);
        int from = -1;
        // The diamonds are searched for only from slot 108 upward, and the last matching slot is
        // the one shift-moved.
        for (int i = 108; i < menu.slots.size(); i++) if (menu.getSlot(i).getItem().is(Items.DIAMOND)) from = i;
        menu.quickMoveStack(mage.player, from);
        mage.player.closeContainer();
        assertEquals(0, mage.player.getInventory().countItem(Items.DIAMOND));
        Caster.tick(25);
        menu = open(mage);
        // The shift-move from that range must have put all five into the first slot, 0, and they
        // must still be there after closing and reopening.
        assertEquals(5, menu.getSlot(0).getItem().getCount());
        assertTrue(menu.getSlot(0).getItem().is(Items.DIAMOND));
    }
}
