/*
 * Casts each radiation spell at a low downward look of 20 and holds it for 100 ticks. A zombie
 * placed 4 blocks ahead must lose health, and the grass blocks counted within 8 blocks must become
 * fewer than before the cast.
 */
package dev.arcana.magic.radiation;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;

import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class RadiationTest {
    @Test
    void aRadiationCircleSickensAZombieInside() {
        Caster mage = Caster.join().learn("arcana:radiation_circle").look(20);
        Zombie zombie = mage.target(4);
        mage.cast("arcana:radiation_circle");
        mage.hold(100);
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
    }

    @Test
    void decayFloorRotsTheGroundAway() {
        Caster mage = Caster.join().learn("arcana:decay_floor").look(20);
        int grass = mage.count(Blocks.GRASS_BLOCK, 8);
        mage.cast("arcana:decay_floor");
        mage.hold(100);
        assertTrue(mage.count(Blocks.GRASS_BLOCK, 8) < grass);
    }
}
