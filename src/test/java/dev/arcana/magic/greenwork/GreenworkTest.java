/*
 * Checks two greenwork spells aimed 40 degrees down. Mossification leaves at least one moss block
 * within 8 blocks, and sapling growth plants exactly one oak sapling in that range.
 */
package dev.arcana.magic.greenwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;

import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class GreenworkTest {
    @Test
    void mossificationTurnsTheAimedGrassToMoss() {
        Caster mage = Caster.join().learn("arcana:mossification").look(40);
        mage.cast("arcana:mossification");
        mage.hold(60);
        assertTrue(mage.count(Blocks.MOSS_BLOCK, 8) > 0);
    }

    @Test
    void saplingGrowthPlantsASapling() {
        Caster mage = Caster.join().learn("arcana:sapling_growth").look(40);
        mage.cast("arcana:sapling_growth");
        mage.hold(60);
        // Exactly one sapling is expected, not at least one.
        assertEquals(1, mage.count(Blocks.OAK_SAPLING, 8));
    }
}
