package dev.arcana.magic.flameemperor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;

import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

/**
 * Checks that holding flame emperor for 200 ticks kills a zombie 6 blocks ahead.
 */
class FlameEmperorTest {
    @Test
    void theEmperorsFlameBurnsAZombieAhead() {
        Caster mage = Caster.join().learn("arcana:flame_emperor");
        Zombie zombie = mage.target(6);
        mage.cast("arcana:flame_emperor");
        mage.hold(200);
        assertTrue(zombie.isDeadOrDying());
    }
}
