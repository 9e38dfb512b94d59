/*
 * Hangs a leech from a stone block set five above a fresh player and checks three things in turn.
 * It must drop onto him within 60 ticks. It must lower his magicule over the next 20 ticks,
 * measured against the reading taken before it latched. After three sneak presses, no leech may be
 * on him.
 */
package dev.arcana.magic.leech;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.casting.Caster;

import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class MagiculeLeechTest {
    // Job: a leech hanging over a player drops, latches on and drinks magicule; three quick sneaks shake it off.
    @Test
    void aHangingLeechLatchesDrinksAndIsShakenOff() {
        Caster mage = Caster.join();
        var level = mage.player.serverLevel();
        var roof = mage.player.blockPosition().above(5);
        // The roof block gives hangFrom something straight above the player's head to hang from.
        level.setBlockAndUpdate(roof, Blocks.STONE.defaultBlockState());
        MagiculeLeech leech = LeechContent.LEECH.create(level);
        leech.hangFrom(roof);
        level.addFreshEntity(leech);
        double before = ManaPool.refresh(mage.player);
        for (int i = 0; i < 60 && MagiculeLeech.on(mage.player) == null; i++) Caster.tick(1);
        assertEquals(leech, MagiculeLeech.on(mage.player));
        Caster.tick(20);
        assertTrue(ManaPool.refresh(mage.player) < before);
        // Each round holds sneak for two ticks and then releases it for two, so all three presses
        // fit in twelve ticks.
        for (int i = 0; i < 3; i++) {
            mage.player.setShiftKeyDown(true);
            Caster.tick(2);
            mage.player.setShiftKeyDown(false);
            Caster.tick(2);
        }
        assertNull(MagiculeLeech.on(mage.player));
    }
}
