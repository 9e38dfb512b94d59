/*
 * Tests that the air bubble passive, once cast and held, raises the player's air supply when the
 * player is under water.
 */
package dev.arcana.magic.airbubble;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class AirBubbleTest {
    @Test
    void theBubbleRefillsAirUnderWater() {
        Caster mage = Caster.join().learn("arcana:air_bubble");
        mage.cast("arcana:air_bubble");
        mage.hold(30);
        assertTrue(mage.profile().passives.contains("arcana:air_bubble"));
        BlockPos feet = mage.player.blockPosition();
        // Water at the feet and head blocks puts the player fully under.
        mage.player.level().setBlockAndUpdate(feet, Blocks.WATER.defaultBlockState());
        mage.player.level().setBlockAndUpdate(feet.above(), Blocks.WATER.defaultBlockState());
        // Starting at 100 leaves room to rise, so any gain shows the refill.
        mage.player.setAirSupply(100);
        Caster.tick(5);
        assertTrue(mage.player.getAirSupply() > 100);
    }
}
