/*
 * Casts giant_meteor with a zombie six blocks ahead and holds it for 200 ticks; by then the zombie
 * must be dead or dying.
 */
package dev.arcana.magic.meteor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;

import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

class MeteorTest {
    @Test
    void aGiantMeteorCrushesAZombieAhead() {
        Caster mage = Caster.join().learn("arcana:giant_meteor");
        Zombie zombie = mage.target(6);
        mage.cast("arcana:giant_meteor");
        mage.hold(200);
        assertTrue(zombie.isDeadOrDying());
    }
}
