/*
 * Checks that Divine Bolt forks by tier. Fired at tier 0, it hurts only the zombie straight ahead.
 * Fired again with 1 as the final argument, it also hurts the zombie standing to the side.
 */
package dev.arcana.magic.arts.divinebolt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.arts.ArtsSpells;
import dev.arcana.magic.arts.Casters;
import host.Game;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class DivineBoltTest {
    // After its channel the bolt strikes the aimed foe; only from tier 1 does it fork to a foe beside it.
    @Test
    void theBoltStrikesAndForksOnlyFromTierOne() {
        ServerPlayer p = Casters.join("Thrower", -22400);
        Zombie first = Casters.zombie(p, 6);
        Zombie beside = Casters.zombie(p, 6);
        // Both zombies spawn six blocks ahead; the second is then moved three blocks east, beside
        // the first but off the line of aim.
        beside.moveTo(p.getX() + 3, p.getY(), p.getZ() + 6, 180, 0);
        ArtsSpells.fire(p, DivineBolt.SPELL, 0, 0);
        Game.get().tick(20);
        assertTrue(first.getHealth() < first.getMaxHealth());
        // The side zombie must still be untouched after the tier-0 bolt.
        assertEquals(beside.getMaxHealth(), beside.getHealth());
        ArtsSpells.fire(p, DivineBolt.SPELL, 0, 1);
        Game.get().tick(20);
        assertTrue(beside.getHealth() < beside.getMaxHealth());
    }
}
