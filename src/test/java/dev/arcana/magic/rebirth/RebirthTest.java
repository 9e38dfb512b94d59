/*
 * Runs one player through rebirth requests before and after the admin build command readies them.
 * It checks the refusal, the reset of learned spells and the rise of the cycle count. It also
 * checks the ceremony's immunity to damage and that the ceremony ends after
 * RebirthBalance.ceremonyTicks for the first cycle.
 */
package dev.arcana.magic.rebirth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.server.MagicServer;
import host.Game;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class RebirthTest {
    private static final Game GAME = Game.get();

    private static ServerPlayer fresh() {
        // A random hex suffix keeps each joined name distinct.
        return GAME.join("reb" + Integer.toHexString(ThreadLocalRandom.current().nextInt())).player();
    }

    // Job: asking to be reborn (the rebirth screen's "begin") is refused below the threshold; past it the life
    // resets, the cycle count rises, and the ceremony keeps the player unhurt until it ends.
    @Test
    void rebirthResetsTheLifeAndRunsItsCeremony() {
        ServerPlayer p = fresh();
        String name = p.getScoreboardName();
        // Learning fireball first gives the reset something to remove.
        GAME.player().line("/arcana build " + name + " learn arcana:fireball");
        assertTrue(MagicServer.INSTANCE.profile(p).spells.contains("arcana:fireball"));
        // Below the threshold the request is refused and the count stays 0.
        Rebirth.request(p, 0);
        assertEquals(0, RebirthState.of(p).rebirths);
        GAME.player().line("/arcana build " + name + " rebirth ready");
        Rebirth.request(p, 0);
        assertEquals(1, RebirthState.of(p).rebirths);
        assertFalse(MagicServer.INSTANCE.profile(p).spells.contains("arcana:fireball"));
        assertTrue(Rebirth.ceremonial(p));
        float health = p.getHealth();
        // During the ceremony a 5-point generic hit leaves health unchanged.
        p.hurt(p.damageSources().generic(), 5F);
        assertEquals(health, p.getHealth());
        // A request made during the ceremony does not start a second cycle.
        Rebirth.request(p, 0);
        assertEquals(1, RebirthState.of(p).rebirths);
        // ceremonyTicks(1) is the length for the first rebirth; one extra tick passes its end.
        GAME.tick(RebirthBalance.ceremonyTicks(1) + 1);
        assertFalse(Rebirth.ceremonial(p));
    }
}
