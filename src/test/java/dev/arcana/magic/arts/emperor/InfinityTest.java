/*
 * Checks that the Infinity shell moves the cost of a hit from health to mana. After the toggle
 * runs for 30 ticks, a 4-point zombie attack leaves health unchanged and makes hurt return false.
 * ManaPool.refresh then reports less mana than just before the blow.
 */
package dev.arcana.magic.arts.emperor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.Casters;
import dev.arcana.magic.server.MagicServer;
import host.Game;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class InfinityTest {
    // While the shell is up, a blow that reaches the body is paid for in mana instead of health.
    @Test
    void theShellTakesABlowOutOfManaInsteadOfHealth() {
        ServerPlayer p = Casters.join("Infinite", -9000, Infinity.SPELL);
        Zombie zombie = Casters.zombie(p, 2);
        MagicServer.INSTANCE.beginArtsSpell(p, Infinity.SPELL);
        Game.get().tick(30);
        // Mana is read right before the hit to give the baseline for the smaller reading
        // afterwards.
        double mana = ManaPool.refresh(p);
        float health = p.getHealth();
        assertFalse(p.hurt(p.damageSources().mobAttack(zombie), 4));
        assertEquals(health, p.getHealth());
        assertTrue(ManaPool.refresh(p) < mana);
    }
}
