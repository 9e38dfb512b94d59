/*
 * Checks that eating rotten flesh raises the rat_lord.flesh progress counter for a mouse and
 * leaves it unchanged for a catkin.
 */
package dev.arcana.race;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.arcana.magic.casting.Caster;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class RaceFoodTest {
    /**
     * Joins a fresh player and sets their race by command. It then starts eating held flesh and,
     * after 40 ticks, returns the player's rat_lord.flesh counter.
     */
    private static int fleshEaten(String race) {
        Caster c = Caster.join();
        ServerPlayer p = c.player;
        c.line("/arcana race " + p.getScoreboardName() + " set " + race);
        // A full food bar of 20 blocks eating ordinary food, so the level is lowered to 10 to let
        // the flesh be eaten.
        p.getFoodData().setFoodLevel(10);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.ROTTEN_FLESH, 2));
        // Eating takes 32 ticks in vanilla and using the item stops once one piece is eaten, so
        // the 40 ticks below finish only one of the two pieces.
        p.startUsingItem(InteractionHand.MAIN_HAND);
        Caster.tick(40);
        return RaceData.get(p.server).progress(p.getUUID(), "rat_lord.flesh");
    }

    // Job: a mouse that eats rotten flesh grows toward the Rat Lord; another race eating it counts nothing.
    @Test
    void aMouseEatingRottenFleshGrowsTowardTheRatLord() {
        assertEquals(1, fleshEaten("mouse"));
        // A catkin eats the same flesh, but its counter stays at 0.
        assertEquals(0, fleshEaten("catkin"));
    }
}
