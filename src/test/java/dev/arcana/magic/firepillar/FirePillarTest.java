package dev.arcana.magic.firepillar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;

import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

/**
 * Checks that a fire pillar, once it is the selected ability and held for 60 ticks, kills a zombie
 * 6 blocks away.
 */
class FirePillarTest {
    @Test
    void aPillarRaisedUnderAZombieKillsIt() {
        Caster mage = Caster.join().learn("arcana:fire_pillar");
        Zombie zombie = mage.target(6);
        mage.cast("arcana:fire_pillar");
        // Casting must make fire pillar the caster's current ability before the hold begins.
        assertEquals("arcana:fire_pillar", mage.ability());
        mage.hold(60);
        assertTrue(zombie.isDeadOrDying());
    }
}
