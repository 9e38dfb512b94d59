/*
 * Checks that holding earth spike at a zombie 6 blocks away leaves it with less than full health.
 */
package dev.arcana.magic.earthspike;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;

import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

class EarthSpikeTest {
    @Test
    void spikesRiseFromTheGroundIntoAZombie() {
        Caster mage = Caster.join().learn("arcana:earth_spike");
        Zombie zombie = mage.target(6);
        mage.cast("arcana:earth_spike");
        mage.hold(80);
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
    }
}
