/*
 * Checks fall magic with an 11-block drop. Impact boots, once toggled on, leave some damage taken
 * but under 5. Feather fall, cast while looking straight down, cancels all damage. An unlearned
 * player's toggle request is refused.
 */
package dev.arcana.magic.fallmagic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;
import dev.arcana.magic.network.MagicPackets.Action;

import org.junit.jupiter.api.Test;

class FallMagicTest {
    /**
     * Raises the player 11 blocks, waits 40 ticks for the landing, and returns the health lost;
     * with no damage the result is 0.
     */
    private static float fall(Caster mage) {
        mage.player.teleportTo(mage.player.getX(), mage.player.getY() + 11, mage.player.getZ());
        Caster.tick(40);
        return mage.player.getMaxHealth() - mage.player.getHealth();
    }

    @Test
    void impactBootsTakeMostOfAFall() {
        Caster mage = Caster.join().learn("arcana:impact_boots");
        mage.cast("arcana:impact_boots");
        assertTrue(mage.profile().toggles.contains("arcana:impact_boots"));
        float taken = fall(mage);
        // Taken damage must be strictly between 0 and 5.
        assertTrue(taken > 0 && taken < 5, "taken " + taken);
    }

    @Test
    void featherFallCancelsTheFall() {
        // look(90) points the caster straight down before casting.
        Caster mage = Caster.join().learn("arcana:feather_fall").look(90);
        mage.cast("arcana:feather_fall");
        mage.hold(30);
        // A non-negative value shows that feather fall is active.
        assertTrue(FallMagic.feather(mage.player) >= 0);
        assertEquals(0, fall(mage));
    }

    @Test
    void theToggleKeyOfAnUnlearnedPlayerIsRefused() {
        Caster mage = Caster.join();
        mage.request(Action.ARROW_TOGGLE, "arcana:impact_boots", 0);
        assertFalse(FallMagic.boots(mage.player));
        assertEquals("arcana.impact_boots.refusal.unlearned", mage.refusal());
    }
}
