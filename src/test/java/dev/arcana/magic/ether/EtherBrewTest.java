/*
 * Checks the Ether Brew. Before drinking, the training multiplier is 1. After the brew is used
 * from the main hand, the player has the Ether effect, the multiplier equals MULTIPLIER and a
 * glass bottle is left in the hand.
 */
package dev.arcana.magic.ether;

import static org.junit.jupiter.api.Assertions.*;

import dev.arcana.magic.server.Mage;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** Drinking the Ether Brew gives the Ether effect, which triples what training earns, and leaves a bottle. */
class EtherBrewTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets its own joined Mage.
     */
    private final Mage mage = Mage.join();

    @Test
    void drinkingTheBrewGivesEtherAndLeavesABottle() {
        assertEquals(1, EtherBrew.multiplier(mage.player));
        // The brew is placed in the hand so that the bottle it leaves can be checked in that same
        // slot.
        mage.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(EtherBrew.brew()));
        EtherBrew.brew().use(mage.player.level(), mage.player, InteractionHand.MAIN_HAND);
        // 33 ticks pass after use starts before the effect, multiplier and bottle are checked.
        Mage.tick(33);
        assertTrue(mage.player.hasEffect(EtherBrew.effect()));
        assertEquals(EtherBrew.MULTIPLIER, EtherBrew.multiplier(mage.player));
        assertTrue(mage.player.getMainHandItem().is(Items.GLASS_BOTTLE));
    }
}
