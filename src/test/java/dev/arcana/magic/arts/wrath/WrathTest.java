/*
 * Checks the wrath Art: a fired wave reaches a zombie six blocks ahead and kills it within five
 * ticks, and firing again right afterwards throws the spreading refusal.
 */
package dev.arcana.magic.arts.wrath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.arcana.magic.arts.ArtsSpells;
import dev.arcana.magic.arts.Casters;
import host.Game;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class WrathTest {
    // The spreading wave kills the creature it reaches, and a second wave is refused while the first spreads.
    @Test
    void theWaveKillsAndCannotBeDoubled() {
        ServerPlayer p = Casters.join("Wrathful", -30000);
        Zombie z = Casters.zombie(p, 6);
        ArtsSpells.fire(p, Wrath.SPELL, 0, 0);
        Game.get().tick(5);
        assertFalse(z.isAlive());
        // This runs only five ticks after the first fire, so the first wave must still count as
        // spreading here for the second fire to be refused.
        assertEquals("arcana.wrath.refusal.spreading", Casters.key(assertThrows(IllegalStateException.class,
                () -> ArtsSpells.fire(p, Wrath.SPELL, 0, 0))));
    }
}
