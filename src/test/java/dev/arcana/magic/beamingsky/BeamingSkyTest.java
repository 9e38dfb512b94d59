/*
 * Holds the beaming sky for 110 ticks, lets 12 more pass, and then checks that a beam visual
 * reached the caster's session and that the caster is still at full health.
 */
package dev.arcana.magic.beamingsky;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;

import org.junit.jupiter.api.Test;

class BeamingSkyTest {
    @Test
    void afterItsChargeTheSkyRainsBeamsAroundButNotOnTheCaster() {
        Caster mage = Caster.join().learn("arcana:beaming_sky");
        mage.cast("arcana:beaming_sky");
        mage.hold(110);
        Caster.tick(12);
        assertTrue(mage.session.payloads().stream().anyMatch(p -> p instanceof BeamingSkyVisuals.Beam));
        assertEquals(mage.player.getMaxHealth(), mage.player.getHealth());
    }
}
