/*
 * Checks the Cosmic Flight toggle both ways through MagicServer.beginArtsSpell. The first call
 * turns it on and raises flying speed. The second call comes while flying ten blocks up: it stops
 * flight, restores the original speed and applies slow falling.
 */
package dev.arcana.magic.arts.cosmicflight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.arts.Casters;
import dev.arcana.magic.server.MagicServer;
import host.Game;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import org.junit.jupiter.api.Test;

class CosmicFlightTest {
    // The toggle quickens flight; let go in the air, the flyer stops flying, gets its old speed back and drifts
    // down slowly.
    @Test
    void flightIsQuickenedAndEndsInASafeDescent() {
        ServerPlayer p = Casters.join("Comet", -23600, CosmicFlight.SPELL);
        // The starting speed is kept so that the release can be checked to restore it exactly.
        float speed = p.getAbilities().getFlyingSpeed();
        MagicServer.INSTANCE.beginArtsSpell(p, CosmicFlight.SPELL);
        Game.get().tick(20);
        assertTrue(CosmicFlight.active(p));
        assertTrue(p.getAbilities().getFlyingSpeed() > speed);
        // Flight and height are set by hand so that the toggle is released in the air, the case
        // that calls for the slow descent.
        p.getAbilities().flying = true;
        p.teleportTo(p.getX(), p.getY() + 10, p.getZ());
        Game.get().tick(1);
        MagicServer.INSTANCE.beginArtsSpell(p, CosmicFlight.SPELL);
        assertFalse(p.getAbilities().flying);
        assertEquals(speed, p.getAbilities().getFlyingSpeed());
        assertTrue(p.hasEffect(MobEffects.SLOW_FALLING));
    }
}
