/*
 * Casts lift_ground at a zombie six blocks off and holds it for 100 ticks. Afterwards there must
 * be fewer grass blocks nearby and the zombie must be hurt.
 */
package dev.arcana.magic.liftground;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;

import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class LiftGroundTest {
    @Test
    void liftedGroundIsHurledAtAZombie() {
        Caster mage = Caster.join().learn("arcana:lift_ground");
        Zombie zombie = mage.target(6);
        // Counting grass within 8 blocks before the cast lets the later drop show that ground was
        // torn up.
        int grass = mage.count(Blocks.GRASS_BLOCK, 8);
        mage.cast("arcana:lift_ground");
        mage.hold(100);
        assertTrue(mage.count(Blocks.GRASS_BLOCK, 8) < grass);
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
    }
}
