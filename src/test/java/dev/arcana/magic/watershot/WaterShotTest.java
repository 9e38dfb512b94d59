/*
 * Checks that a water shot cast at a zombie placed six blocks ahead leaves it below full health.
 */
package dev.arcana.magic.watershot;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;

import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

class WaterShotTest {
    @Test
    void aWaterShotHitsAZombieAhead() {
        Caster mage = Caster.join().learn("arcana:water_shot");
        Zombie zombie = mage.target(6);
        mage.cast("arcana:water_shot");
        mage.hold(60);
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
    }
}
