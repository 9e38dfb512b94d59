package dev.arcana.race;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class CactorianTest {
    // Job: a cactorian's thorns prick the creature that strikes her; firing the pincushion burst (the race key) sheds
    // them, and the next attacker goes unpricked.
    @Test
    void thornsPrickAttackersUntilFired() {
        Caster c = Caster.join();
        c.line("/arcana race " + c.player.getScoreboardName() + " set cactorian");
        // The first zombie stands 2 blocks ahead and the second 3.
        Zombie first = c.target(2), second = c.target(3);
        float health = first.getHealth();
        // A mob-attack source names the first zombie as attacker, so the thorns prick it.
        c.player.hurt(c.player.damageSources().mobAttack(first), 2F);
        assertTrue(first.getHealth() < health);
        RaceService.request(c.player, new RacePackets.Request(RacePackets.Action.ABILITY, "key", false));
        assertFalse(Cactorians.thornsOut(c.player));
        // The second attacker strikes 11 ticks after the burst and must lose nothing.
        Caster.tick(11);
        health = second.getHealth();
        c.player.hurt(c.player.damageSources().mobAttack(second), 2F);
        assertEquals(health, second.getHealth(), 1e-3);
    }
}
