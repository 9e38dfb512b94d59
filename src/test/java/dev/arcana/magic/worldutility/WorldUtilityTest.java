package dev.arcana.magic.worldutility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;

import org.junit.jupiter.api.Test;

class WorldUtilityTest {
    // Job: Day moves the clock on to the next morning over the sky transition.
    @Test
    void dayBringsTheNextMorning() {
        Caster mage = Caster.join().learn(WorldUtilityBalance.DAY);
        var level = mage.player.serverLevel();
        // 15000 falls in the night; the clock must move forward to the next morning and never
        // back.
        level.setDayTime(15_000);
        mage.cast(WorldUtilityBalance.DAY);
        mage.hold(25);
        Caster.tick(WorldUtilityBalance.SKY_TRANSITION_TICKS + 5);
        // For example, 15000 moves to 25000..25199, and floorMod 24000 gives 1000..1199.
        long morning = Math.floorMod(level.getDayTime(), 24_000L);
        assertTrue(morning >= 1000 && morning < 1200 && level.getDayTime() > 15_000);
    }

    // Job: Grow Animal grows the aimed baby; an adult in the way is refused.
    @Test
    void growAnimalGrowsTheAimedBaby() {
        Caster mage = Caster.join().learn(WorldUtilityBalance.GROW_ANIMAL);
        Cow calf = mage.place(EntityType.COW, 4);
        // A negative age makes a baby, and -24000 keeps it one for a whole day unless the spell
        // grows it.
        calf.setAge(-24_000);
        mage.look(15);
        mage.cast(WorldUtilityBalance.GROW_ANIMAL);
        mage.hold(25);
        assertFalse(calf.isBaby());
        // The calf is now an adult, so the second cast is refused as a bad aim.
        Caster.tick(25);
        mage.cast(WorldUtilityBalance.GROW_ANIMAL);
        mage.hold(25);
        assertEquals("arcana.world_utility.refusal.aim", mage.refusal());
    }

    // Job: Rain brings rain over the sky transition; cast while sneaking, it clears the sky again.
    @Test
    void rainComesAndASneakingCastClearsIt() {
        Caster mage = Caster.join().learn(WorldUtilityBalance.RAIN);
        var level = mage.player.serverLevel();
        mage.cast(WorldUtilityBalance.RAIN);
        mage.hold(25);
        Caster.tick(WorldUtilityBalance.SKY_TRANSITION_TICKS + 5);
        assertTrue(level.isRaining());
        // Sneaking makes the cast clear the sky; the key is released straight after so later casts
        // are plain.
        mage.player.setShiftKeyDown(true);
        mage.cast(WorldUtilityBalance.RAIN);
        mage.hold(25);
        mage.player.setShiftKeyDown(false);
        Caster.tick(WorldUtilityBalance.SKY_TRANSITION_TICKS + 5);
        assertFalse(level.isRaining());
    }
}
