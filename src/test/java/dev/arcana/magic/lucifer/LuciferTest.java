/*
 * Starts a Lucifer invasion of the heaven realm by command and follows it through both of his
 * lives. A second invade command must add no second Lucifer. A blow of a million damage must leave
 * him alive in phase 2 with the invasion still present. Only kill ends the invasion.
 */
package dev.arcana.magic.lucifer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.realms.RealmTravel;
import host.Game;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class LuciferTest {
    private static final Game GAME = Game.get();

    // Job: Lucifer invades heaven (one invasion at a time); his first death turns him into the Emperor, and only
    // his second ends the invasion.
    @Test
    void invasionLastsThroughBothPhases() {
        ServerPlayer admin = GAME.player().player();
        ServerLevel heaven = GAME.server().getLevel(RealmTravel.HEAVEN);
        GAME.player().line("/arcana lucifer invade");
        assertTrue(LuciferInvasion.present(heaven));
        List<? extends Lucifer> found = heaven.getEntities(LuciferContent.TYPE, Lucifer::isAlive);
        assertEquals(1, found.size());
        // While an invasion is present the repeated command adds nothing, so exactly one living
        // Lucifer remains.
        GAME.player().line("/arcana lucifer invade");
        assertEquals(1, heaven.getEntities(LuciferContent.TYPE, Lucifer::isAlive).size());
        Lucifer lucifer = found.getFirst();
        // The blow far exceeds his health; it must move him to phase 2 rather than kill him.
        lucifer.hurt(heaven.damageSources().playerAttack(admin), 1.0E6F);
        assertTrue(lucifer.isAlive());
        assertEquals(2, lucifer.phase());
        assertTrue(LuciferInvasion.present(heaven));
        lucifer.kill();
        assertFalse(LuciferInvasion.present(heaven));
    }
}
