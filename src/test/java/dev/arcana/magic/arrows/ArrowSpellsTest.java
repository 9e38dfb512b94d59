/*
 * Checks that a learned fire arrow enchantment carries onto a real bow shot: the mage casts it,
 * holds a bow with arrows, draws, releases and waits, and the zombie targeted six blocks away must
 * end up both hurt and burning.
 */
package dev.arcana.magic.arrows;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class ArrowSpellsTest {
    @Test
    void aFireArrowShotFromABowSetsAZombieAlight() {
        Caster mage = Caster.join().learn("arcana:fire_arrow");
        mage.cast("arcana:fire_arrow");
        // The cast must first record the enchantment in the caster's profile, before any arrow is
        // shot.
        assertTrue(mage.profile().arrowEnchantments.contains("arcana:fire_arrow"));
        Zombie zombie = mage.target(6);
        ItemStack bow = new ItemStack(Items.BOW);
        mage.player.setItemInHand(InteractionHand.MAIN_HAND, bow);
        mage.player.getInventory().add(new ItemStack(Items.ARROW, 8));
        mage.player.startUsingItem(InteractionHand.MAIN_HAND);
        // Twenty-five ticks of draw passes the bow's full charge at 20 ticks, so the arrow leaves
        // at full power.
        Caster.tick(25);
        mage.player.releaseUsingItem();
        Caster.tick(20);
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
        assertTrue(zombie.isOnFire());
    }
}
