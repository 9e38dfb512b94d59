package dev.arcana.magic.firegun;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;

import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

/**
 * Checks that holding the fire gun for 40 ticks hurts a zombie standing 6 blocks ahead.
 */
class FireGunTest {
    @Test
    void heldFireGunBurnsAZombieAhead() {
        Caster mage = Caster.join().learn("arcana:fire_gun");
        Zombie zombie = mage.target(6);
        mage.cast("arcana:fire_gun");
        mage.hold(40);
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
    }
}
