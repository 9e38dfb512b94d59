/*
 * Tests air walk: the active plane keeps the player level over a freshly dug hole, and a step
 * raises the plane once while the same step sent again later changes nothing.
 */
package dev.arcana.magic.airwalk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class AirWalkTest {
    @Test
    void thePlaneHoldsItsWalkerOverAHole() {
        Caster mage = Caster.join().learn("arcana:air_walk");
        mage.cast("arcana:air_walk");
        mage.hold(30);
        assertTrue(mage.profile().passives.contains("arcana:air_walk"));
        double y = mage.player.getY();
        // Clears a 3 by 4 by 3 block from one to four blocks below the player's feet.
        for (BlockPos pos : BlockPos.betweenClosed(mage.player.blockPosition().offset(-1, -4, -1), mage.player.blockPosition().offset(1, -1, 1)))
            mage.player.level().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        Caster.tick(10);
        // Over 10 ticks the height may move by at most 0.08.
        assertEquals(y, mage.player.getY(), 0.08);
        assertTrue(AirWalk.active(mage.player));
    }

    @Test
    void aStepRaisesThePlaneOnceAndAReplayedStepIsRefused() {
        Caster mage = Caster.join().learn("arcana:air_walk");
        mage.cast("arcana:air_walk");
        mage.hold(30);
        double plane = AirWalk.support(mage.player).plane();
        // The same step is sent twice; only the first may raise the plane.
        AirWalk.request(mage.player, new AirWalkPackets.Step(1, 1));
        double raised = AirWalk.support(mage.player).plane();
        assertTrue(raised > plane);
        Caster.tick(10);
        AirWalk.request(mage.player, new AirWalkPackets.Step(1, 1));
        // The plane stays exactly at its raised height after the second step.
        assertEquals(raised, AirWalk.support(mage.player).plane());
    }
}
