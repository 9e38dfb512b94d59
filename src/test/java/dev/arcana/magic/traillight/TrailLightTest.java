/*
 * Checks the trail light spell: walking while it runs leaves footprints, and asking for its bed
 * variant without a bed is refused.
 */
package dev.arcana.magic.traillight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;
import dev.arcana.magic.network.MagicPackets;
import dev.arcana.magic.server.MagicServer;

import org.junit.jupiter.api.Test;

class TrailLightTest {
    @Test
    void walkingLeavesGlowingFootprints() {
        Caster mage = Caster.join().learn("arcana:trail_light");
        mage.cast("arcana:trail_light");
        mage.hold(30);
        // Six one-block steps south, each followed by a tick, count as walking.
        for (int i = 0; i < 6; i++) {
            mage.player.teleportTo(mage.player.getX(), mage.player.getY(), mage.player.getZ() + 1);
            Caster.tick(1);
        }
        // The debug map must report a footprint count above zero.
        assertTrue((int) TrailLight.debug(mage.player).get("footprints") > 0);
    }

    @Test
    void aTrailHomeNeedsABed() {
        Caster mage = Caster.join().learn("arcana:trail_light");
        // Sends the VARIANT request straight to the server with "bed"; this fresh player has no
        // bed, so no_bed is expected.
        MagicServer.INSTANCE.request(mage.player, new MagicPackets.Request(MagicPackets.Action.VARIANT, "arcana:trail_light", 0, "bed"));
        assertEquals("arcana.trail_light.refusal.no_bed", mage.refusal());
    }
}
