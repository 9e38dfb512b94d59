/*
 * Places a zombie 6 blocks ahead of a caster who learned Crossfire Beam, holds the cast for 100
 * ticks and requires the zombie to be dead or dying.
 */
package dev.arcana.magic.crossfirebeam;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;

import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

class CrossfireBeamTest {
    @Test
    void theBeamsKillAZombieAhead() {
        Caster mage = Caster.join().learn("arcana:crossfire_beam");
        Zombie zombie = mage.target(6);
        mage.cast("arcana:crossfire_beam");
        mage.hold(100);
        assertTrue(zombie.isDeadOrDying());
    }
}
