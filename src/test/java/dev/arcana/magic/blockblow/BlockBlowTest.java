/*
 * Casts block blow looking 20 degrees down, holds it for 60 ticks, and checks that cobblestone now
 * lies within eight blocks of the caster.
 */
package dev.arcana.magic.blockblow;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;

import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class BlockBlowTest {
    @Test
    void blockBlowThrowsUpRubble() {
        Caster mage = Caster.join().learn("arcana:block_blow").look(20);
        mage.cast("arcana:block_blow");
        mage.hold(60);
        assertTrue(mage.count(Blocks.COBBLESTONE, 8) > 0);
    }
}
