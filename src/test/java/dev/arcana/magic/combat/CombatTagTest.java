/*
 * Checks combat tagging with two joined mages. `hit()` has the striker attack the struck player
 * for 2 damage, then advances one tick so the tag takes effect. Each test then reads the remaining
 * tag seconds for both players and has the struck player's session leave. Being tagged on leaving
 * decides whether the player dies.
 */
package dev.arcana.magic.combat;

import static org.junit.jupiter.api.Assertions.*;

import dev.arcana.magic.server.Mage;
import org.junit.jupiter.api.Test;

/** One player hurting another tags both; logging out tagged is fatal; "mb all" takes the hits back. */
class CombatTagTest {
    private final Mage striker = Mage.join();
    private final Mage struck = Mage.join();

    private void hit() {
        struck.player.hurt(striker.player.damageSources().playerAttack(striker.player), 2f);
        Mage.tick(1);
    }

    @Test
    void aHitTagsBothAndLoggingOutTaggedKills() {
        hit();
        assertEquals(CombatTag.SECONDS, CombatTag.seconds(striker.player));
        assertEquals(CombatTag.SECONDS, CombatTag.seconds(struck.player));
        struck.session.leave();
        assertTrue(struck.player.isDeadOrDying());
    }

    @Test
    void sayingMbAllFreesThoseTheSpeakerStruck() {
        hit();
        // The striker speaks the line in chat, so it runs through the same path as a player's
        // typed message, not a direct method call.
        striker.line("mb all");
        // Two ticks pass after the chat line before the struck player's tag is read back as 0.
        Mage.tick(2);
        assertEquals(0, CombatTag.seconds(struck.player));
        struck.session.leave();
        assertFalse(struck.player.isDeadOrDying());
    }
}
