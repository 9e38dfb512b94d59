/*
 * Runs two beginner spells. Creeper quench is first refused on an unlit creeper, and then, cast on
 * an ignited one, keeps it alive past its fuse. Experience gather draws in an orb fourteen blocks
 * east that stays put by itself, and the caster gains the orb's full seven points.
 */
package dev.arcana.magic.beginner;

import static org.junit.jupiter.api.Assertions.*;

import dev.arcana.magic.casting.Caster;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.monster.Creeper;
import org.junit.jupiter.api.Test;

/** Beginner spells: small everyday magic aimed at a creature or block, each refusing a wrong target. */
class BeginnerSpellsTest {
    /**
     * JUnit makes a new instance for each test, so each test joins its own caster on a fresh
     * patch.
     */
    private final Caster caster = Caster.join();

    @Test
    void creeperQuenchPutsOutALitCreeperWhichThenDoesNotExplode() {
        caster.learn("arcana:creeper_quench");
        Creeper creeper = caster.place(EntityType.CREEPER, 3);
        caster.cast("arcana:creeper_quench");
        assertEquals("arcana.beginner.refusal.quench_burning", caster.refusal(), "an unlit creeper is refused");
        Caster.tick(1);
        creeper.ignite();
        Caster.tick(2);
        caster.cast("arcana:creeper_quench");
        caster.hold(25);
        // Forty more ticks outlast a creeper's fuse, so the creeper being alive after them shows
        // the quench held.
        Caster.tick(40);
        assertTrue(creeper.isAlive(), "still there: it never blew up");
        assertFalse(CreeperQuench.ready(creeper));
    }

    @Test
    void experienceGatherPullsOrbsFromBeyondTheirOwnReachIntoTheCaster() {
        caster.learn(BeginnerBalance.XP);
        ExperienceOrb orb = new ExperienceOrb(caster.player.level(), caster.player.getX() + 14, caster.player.getY(), caster.player.getZ(), 7);
        caster.player.level().addFreshEntity(orb);
        Caster.tick(20);
        assertTrue(orb.isAlive(), "too far to come by itself");
        caster.cast(BeginnerBalance.XP);
        caster.hold(25);
        Caster.tick(60);
        assertFalse(orb.isAlive());
        assertEquals(7, caster.player.totalExperience);
    }
}
