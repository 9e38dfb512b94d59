/*
 * Each test gets a fresh Caster from the field initialiser, with food set to 10 before the test
 * runs. The healing test first expects the refusal at full health. It then heals from 6 by exactly
 * HealingSpell.amount at the caster's mastery level. The regeneration test expects no mending at
 * 10 health, then mending from 4 up to the stop fraction of 20.
 */
package dev.arcana.magic.mending;

import static org.junit.jupiter.api.Assertions.*;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.casting.Caster;
import org.junit.jupiter.api.Test;

/** Healing mends the hurt caster at once; Self Regeneration, switched on, trickles health back for magicule. */
class MendingTest {
    private final Caster caster = Caster.join();

    {
        caster.player.getFoodData().setFoodLevel(10); // no natural regeneration
    }

    @Test
    void healingMendsTheHurtCasterAndIsRefusedWhenNobodyIsHurt() {
        caster.learn(HealingSpell.SPELL);
        caster.cast(HealingSpell.SPELL);
        assertEquals("arcana.healing.refusal.nobody", caster.refusal());
        Caster.tick(1);
        caster.player.setHealth(6);
        caster.cast(HealingSpell.SPELL);
        caster.hold(12);
        int level = dev.arcana.magic.server.SpellMastery.level(caster.player, HealingSpell.SPELL);
        // The expected health is 6 plus amount(level, 0), so a mastery level that changes the
        // amount changes this target.
        assertEquals(6 + HealingSpell.amount(level, 0), caster.player.getHealth(), 0.01);
    }

    @Test
    void selfRegenerationMendsFromBelowItsThresholdUpToItsStopForMagicule() {
        caster.learn(SelfRegen.SPELL);
        caster.cast(SelfRegen.SPELL);
        assertTrue(SelfRegen.on(caster.player));
        caster.player.setHealth(10);
        Caster.tick(40);
        assertEquals(10, caster.player.getHealth(), "above the start threshold nothing is mended");
        caster.player.setHealth(4);
        double pool = ManaPool.refresh(caster.player);
        Caster.tick(200);
        // stop(0) is a fraction of the player's 20-point maximum health; within 200 ticks health
        // must reach exactly that point and go no further.
        assertEquals(20 * SelfRegen.stop(0), caster.player.getHealth(), 0.01);
        assertTrue(ManaPool.refresh(caster.player) < pool, "paid in magicule");
    }
}
