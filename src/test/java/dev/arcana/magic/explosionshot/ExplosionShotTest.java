/*
 * Checks that an explosion shot kills a zombie 6 blocks away and lowers the number of grass blocks
 * near the caster.
 */
package dev.arcana.magic.explosionshot;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;

import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class ExplosionShotTest {
    @Test
    void theShotKillsAZombieAndBlastsTheGround() {
        Caster mage = Caster.join().learn("arcana:explosion_shot");
        Zombie zombie = mage.target(6);
        // Grass within 10 blocks is counted before casting, so the later count can show blocks
        // destroyed by the blast.
        int grass = mage.count(Blocks.GRASS_BLOCK, 10);
        mage.cast("arcana:explosion_shot");
        mage.hold(80);
        assertTrue(zombie.isDeadOrDying());
        assertTrue(mage.count(Blocks.GRASS_BLOCK, 10) < grass);
    }
}
