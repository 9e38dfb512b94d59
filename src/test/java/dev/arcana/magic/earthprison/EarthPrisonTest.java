/*
 * Checks that an earth prison cast at a zombie 6 blocks off builds its walls around the zombie's
 * block.
 */
package dev.arcana.magic.earthprison;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import dev.arcana.magic.casting.Caster;

import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

class EarthPrisonTest {
    @Test
    void aPrisonWallsInTheAimedZombie() {
        Caster mage = Caster.join().learn("arcana:earth_prison");
        Zombie zombie = mage.target(6);
        mage.cast("arcana:earth_prison");
        mage.hold(80);
        var pos = zombie.blockPosition();
        // Four cells are sampled: the floor below, the roof HEIGHT blocks up, and walls RADIUS
        // blocks away on -z and +x.
        for (var cell : new net.minecraft.core.BlockPos[] {pos.below(), pos.above(EarthPrisonBalance.HEIGHT),
                pos.offset(0, 0, -EarthPrisonBalance.RADIUS), pos.offset(EarthPrisonBalance.RADIUS, 0, 0)}) {
            assertInstanceOf(EarthPrisonBlock.class, zombie.level().getBlockState(cell).getBlock());
        }
    }
}
