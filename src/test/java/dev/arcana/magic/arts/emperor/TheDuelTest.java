/*
 * Checks The Duel's two refusals. With no foe ahead, the cast is refused for lacking an aimed
 * enemy. Once a duel is bound to a zombie six blocks ahead and has stood for 40 ticks, a cast at a
 * nearer zombie is refused as already bound.
 */
package dev.arcana.magic.arts.emperor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.arcana.magic.arts.ArtsSpells;
import dev.arcana.magic.arts.Casters;
import host.Game;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class TheDuelTest {
    // The Duel must be aimed at a foe; once bound, the duelist can't open a second one.
    @Test
    void aDuelNeedsAnAimedFoeAndBindsTheCasterOnce() {
        ServerPlayer p = Casters.join("Duelist", -2300);
        assertEquals("arcana.arts.refusal.aim_enemy", Casters.key(assertThrows(IllegalStateException.class,
                () -> ArtsSpells.fire(p, TheDuel.SPELL, 0, 0))));
        Casters.zombie(p, 6);
        ArtsSpells.fire(p, TheDuel.SPELL, 0, 0);
        Game.get().tick(40);
        assertEquals(true, TheDuel.debug(p).get("standing"));
        // This zombie, four blocks ahead, stands between the caster and the first one, so the new
        // aim finds a different foe.
        Casters.zombie(p, 4);
        assertEquals("arcana.the_duel.already_bound", Casters.key(assertThrows(IllegalStateException.class,
                () -> ArtsSpells.fire(p, TheDuel.SPELL, 0, 0))));
    }
}
