package dev.arcana.magic.airslash;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;

import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

/**
 * Tests that holding air slashes for 40 ticks damages a zombie placed ahead of the caster.
 */
class AirSlashTest {
    @Test
    void heldSlashesCutAZombieAhead() {
        Caster mage = Caster.join().learn("arcana:air_slashes");
        // Places the zombie 6 blocks from the caster before the cast begins.
        Zombie zombie = mage.target(6);
        mage.cast("arcana:air_slashes");
        mage.hold(40);
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
    }
}
