/*
 * Tests that an air dash sends a dash payload with positive speed and leaves the player exempt.
 */
package dev.arcana.magic.airdash;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;

import org.junit.jupiter.api.Test;

class AirDashTest {
    @Test
    void aDashLaunchesTheCasterAndSparesItsFall() {
        Caster mage = Caster.join().learn("arcana:air_dash");
        mage.cast("arcana:air_dash");
        mage.hold(10);
        // Passes once any recorded payload is a Go with speed above zero.
        assertTrue(mage.session.payloads().stream().anyMatch(p -> p instanceof AirDash.Go go && go.speed() > 0));
        assertTrue(AirDash.exempt(mage.player));
    }
}
