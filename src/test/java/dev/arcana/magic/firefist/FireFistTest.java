/*
 * Checks the fire fist. With the spell held and an empty main hand, a punch sets a zombie alight
 * and deals more than 1 damage. Without emptying the hand, the zombie takes no fire.
 */
package dev.arcana.magic.firefist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class FireFistTest {
    @Test
    void aBarePunchSetsTheTargetAlightAndHitsHarder() {
        Caster mage = Caster.join().learn("arcana:fire_fist");
        mage.cast("arcana:fire_fist");
        mage.hold(30);
        // The hand is emptied before the check, because usable depends on a bare punch.
        mage.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        assertTrue(FireFist.usable(mage.player));
        // The zombie is placed 1.5 blocks away, within punching reach.
        Zombie zombie = mage.target(1.5);
        mage.player.attack(zombie);
        assertTrue(zombie.getRemainingFireTicks() > 0);
        assertTrue(zombie.getMaxHealth() - zombie.getHealth() > 1);
    }

    @Test
    void aFullHandKeepsTheFistCold() {
        // The hand is left as the caster joined, unlike the test above, so the starting item keeps
        // the fist cold.
        Caster mage = Caster.join().learn("arcana:fire_fist");
        mage.cast("arcana:fire_fist");
        mage.hold(30);
        Zombie zombie = mage.target(1.5);
        mage.player.attack(zombie);
        assertEquals(0, zombie.getRemainingFireTicks());
    }
}
