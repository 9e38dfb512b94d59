package dev.arcana.magic.kraken;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import host.Game;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class KrakenTest {
    private static final Game GAME = Game.get();

    // Job: a summoned Kraken gives its warning first and rises near the player once the warning has run out.
    @Test
    void summonedKrakenRisesAfterItsWarning() {
        ServerPlayer admin = GAME.player().player();
        GAME.player().line("/arcana kraken summon");
        // Five ticks before the warning ends nothing may have risen; ten more ticks take it five
        // past.
        GAME.tick(KrakenSpawns.WARNING - 5);
        assertNull(KrakenSpawns.nearest(admin));
        GAME.tick(10);
        Kraken kraken = KrakenSpawns.nearest(admin);
        assertNotNull(kraken);
        // Discarded so the Kraken does not outlive this test in the shared game.
        kraken.discard();
    }
}
