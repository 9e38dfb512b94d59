/*
 * Builds a stillness trial site by hand. The origin is chosen so the layout's core lands two
 * blocks east of the player and one below. The core is set to chiseled tuff and the site
 * registered, then fetched from the level's data by the core's packed position. The trial is begun
 * directly and then driven by ticks.
 */
package dev.arcana.magic.stillness;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class StillnessTrialTest {
    // A running trial holds while its participant stands still; a step away fails it, poisoning the chamber.
    @Test
    void movingDuringTheTrialPoisonsTheChamber() {
        Caster mage = Caster.join();
        var level = mage.player.serverLevel();
        // Subtracting the core's layout offset makes origin plus that offset equal the chosen
        // spot.
        var origin = mage.player.blockPosition().offset(2, -1, 0).subtract(StillnessLayout.core());
        var core = origin.offset(StillnessLayout.core());
        level.setBlockAndUpdate(core, Blocks.CHISELED_TUFF.defaultBlockState());
        StillnessTrials.register(level, origin);
        StillnessTrialData.Site site = StillnessTrialData.get(level).sites.get(core.asLong());
        assertTrue(site.begin(mage.player.getUUID(), mage.player.position(), "arcana:day"));
        Caster.tick(20);
        // Twenty still ticks hold the trial in phase 1; a one-block move then sends it to phase 2
        // and poisons the player.
        assertEquals(1, site.phase);
        mage.player.teleportTo(mage.player.getX() + 1, mage.player.getY(), mage.player.getZ());
        Caster.tick(1);
        assertEquals(2, site.phase);
        assertTrue(mage.player.hasEffect(MobEffects.POISON));
    }
}
