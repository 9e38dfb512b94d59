/*
 * Checks the transposition Art: a cast with no mob aimed at throws the aim refusal, read back
 * through its text key, and once a zombie stands six blocks ahead, a cast swaps the caster and the
 * zombie.
 */
package dev.arcana.magic.arts.transposition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.arcana.magic.arts.ArtsSpells;
import dev.arcana.magic.arts.Casters;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class TranspositionTest {
    // With nothing aimed at the cast is refused; aimed at a mob, caster and mob trade places.
    @Test
    void theAimedMobAndTheCasterTradePlaces() {
        ServerPlayer p = Casters.join("Swapper", -20900);
        assertEquals("arcana.transposition.refusal.aim", Casters.key(assertThrows(IllegalStateException.class,
                () -> ArtsSpells.fire(p, Transposition.SPELL, 0, 0))));
        Zombie z = Casters.zombie(p, 6);
        ArtsSpells.fire(p, Transposition.SPELL, 0, 0);
        // No tick runs between the fire call and these checks, so the swap happens inside the
        // call; the two z values, 0.5 and 6.5, trade places.
        assertEquals(6.5, p.getZ(), 0.01);
        assertEquals(0.5, z.getZ(), 0.01);
    }
}
