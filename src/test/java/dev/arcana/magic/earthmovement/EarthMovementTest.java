/*
 * Checks earth movement. Once the spell is cast and switched on, feeding it input each tick while
 * jumping lifts the caster. Separately, an unlearned player's toggle request is refused with a
 * translation key and the spell stays off.
 */
package dev.arcana.magic.earthmovement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;
import dev.arcana.magic.network.MagicPackets.Action;

import org.junit.jupiter.api.Test;

class EarthMovementTest {
    @Test
    void jumpingWhileRisingRaisesTheCasterOnAColumnOfEarth() {
        Caster mage = Caster.join().learn("arcana:earth_movement");
        mage.cast("arcana:earth_movement");
        assertTrue(EarthMovement.on(mage.player));
        double y = mage.player.getY();
        for (int i = 0; i < 30; i++) {
            EarthMovement.input(mage.player, 1, false, 0);
            // Jumping happens only while grounded, so each rise starts from the column the spell
            // has raised.
            if (mage.player.onGround()) mage.player.jumpFromGround();
            Caster.tick(1);
        }
        // A gain of more than 2 blocks over 30 ticks is required; the message gives the starting
        // and final y.
        assertTrue(mage.player.getY() > y + 2, "y " + y + " -> " + mage.player.getY());
    }

    @Test
    void theToggleKeyOfAnUnlearnedPlayerIsRefused() {
        Caster mage = Caster.join();
        mage.request(Action.ARROW_TOGGLE, "arcana:earth_movement", 0);
        assertFalse(EarthMovement.on(mage.player));
        // The refusal is reported as a translation key, not as finished text.
        assertEquals("arcana.earth_movement.refusal.unlearned", mage.refusal());
    }
}
