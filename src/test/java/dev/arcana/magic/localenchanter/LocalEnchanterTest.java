/*
 * Casts the local enchanter, waits for the altar to form, then uses the menu that casting left
 * open. A diamond sword in slot 0, three lapis in slot 1 and thirty levels let button 0 start a
 * charge that enchants the sword.
 */
package dev.arcana.magic.localenchanter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class LocalEnchanterTest {
    // Job: the cast raises an altar whose menu opens once formed; paying lapis and levels enchants the item.
    @Test
    void theAltarEnchantsTheItemPlacedOnIt() {
        Caster mage = Caster.join().learn(LocalEnchanterBalance.SPELL);
        mage.cast(LocalEnchanterBalance.SPELL);
        mage.hold(25);
        Caster.tick(LocalEnchanterBalance.FORM_TICKS + 2);
        // The cast opens this menu itself; if another menu is open after FORM_TICKS plus two, the
        // cast throws ClassCastException and fails the test.
        LocalEnchanterMenu menu = (LocalEnchanterMenu) mage.player.containerMenu;
        mage.player.giveExperienceLevels(30);
        menu.getSlot(0).set(new ItemStack(Items.DIAMOND_SWORD));
        menu.getSlot(1).set(new ItemStack(Items.LAPIS_LAZULI, 3));
        assertTrue(menu.clickMenuButton(mage.player, 0));
        Caster.tick(LocalEnchanterBalance.CHARGE_TICKS + 2);
        assertTrue(menu.item().isEnchanted());
        // Both costs must have been taken: fewer than the three lapis and fewer than thirty levels
        // remain.
        assertTrue(menu.lapis() < 3 && mage.player.experienceLevel < 30);
    }
}
