/*
 * Checks that the fountain stays a passive while it is paid for and drops out once the mana pool
 * is emptied and 40 ticks pass.
 */
package dev.arcana.magic.fountain;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.casting.Caster;

import org.junit.jupiter.api.Test;

class FountainTest {
    @Test
    void theFountainFlowsUntilTheMagiculeToKeepItRunsDry() {
        Caster mage = Caster.join().learn("arcana:fountain");
        mage.cast("arcana:fountain");
        mage.hold(30);
        assertTrue(mage.profile().passives.contains(Fountain.SPELL));
        // Emptying the pool leaves the fountain nothing to keep itself running on.
        ManaPool.set(mage.player, 0);
        Caster.tick(40);
        assertFalse(mage.profile().passives.contains(Fountain.SPELL));
    }
}
