/*
 * Checks which hits Ultra Instinct dodges. With the toggle on for 20 ticks, a 4-point zombie
 * attack leaves health unchanged and counts exactly one dodge, while a 4-point fall still takes
 * health.
 */
package dev.arcana.magic.arts.god;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.arts.Casters;
import dev.arcana.magic.server.MagicServer;
import host.Game;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class UltraInstinctTest {
    // While on, a foe's blow is dodged and costs nothing in health; a fall is never dodged.
    @Test
    void aFoesBlowIsDodgedButAFallIsNot() {
        ServerPlayer p = Casters.join("Instinct", -25400, UltraInstinct.SPELL);
        Zombie z = Casters.zombie(p, 2);
        MagicServer.INSTANCE.beginArtsSpell(p, UltraInstinct.SPELL);
        Game.get().tick(20);
        float health = p.getHealth();
        p.hurt(p.damageSources().mobAttack(z), 4);
        assertEquals(health, p.getHealth());
        assertEquals(1, UltraInstinct.debug(p).get("dodges"));
        // Health is compared with its value from before both hits, so the check passes only if the
        // fall itself does damage.
        p.hurt(p.damageSources().fall(), 4);
        assertTrue(p.getHealth() < health);
    }
}
