/*
 * Casts telekinesis at the zombie placed by target(6), holds it 20 ticks and expects the zombie to
 * have moved from where it started.
 */
package dev.arcana.magic.telekinesis;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

import dev.arcana.magic.casting.Caster;

import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

class TelekinesisTest {
    @Test
    void aGraspedZombieIsMoved() {
        Caster mage = Caster.join().learn("arcana:telekinesis");
        Zombie zombie = mage.target(6);
        var before = zombie.position();
        mage.cast("arcana:telekinesis");
        mage.hold(20);
        assertNotEquals(before, zombie.position());
    }
}
