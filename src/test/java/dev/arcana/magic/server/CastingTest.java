package dev.arcana.magic.server;

import static org.junit.jupiter.api.Assertions.*;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.network.MagicPackets.Action;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Casting a learned spell the ways a player does, and the magicule it costs. */
class CastingTest {
    private final Mage mage = Mage.join();

    private long fireballs() {
        // Counts fireballs owned by this mage within 40 blocks; the mage himself is excluded.
        return mage.player.serverLevel().getEntities(mage.player, mage.player.getBoundingBox().inflate(40), e -> e instanceof ArcanaFireball f && f.getOwner() == mage.player).size();
    }

    @Test
    void aLearnedSpellCastFromItsSlotCostsMagiculeLaunchesAndRegenerates() {
        mage.line("/arcana build learn arcana:fireball");
        // Slot 1 gets the spell, and the cast requests name that same slot.
        mage.request(Action.ASSIGN, "arcana:fireball", 1, "");
        mage.request(Action.CAST_BEGIN, "", 1, "");
        // The hold is sent again every tick for 12 ticks, as a held key would be.
        for (int i = 0; i < 12; i++) {
            mage.request(Action.CAST_HOLD, "", 1, "");
            Mage.tick(1);
        }
        assertEquals(1, fireballs());
        // Worked: 10 is paid, so the pool stays under maximum - 8 as long as 12 ticks regenerate
        // less than 2.
        assertTrue(ManaPool.refresh(mage.player) < ManaPool.maximum(mage.player) - 8, "the cast paid its 10 magicule");
        assertEquals(List.of("I call upon Fireball."), mage.notices("CHANT"));
        // 200 ticks refill the pool to its maximum.
        Mage.tick(200);
        assertEquals(ManaPool.maximum(mage.player), ManaPool.refresh(mage.player));
    }

    @Test
    void speakingTheIncantationCastsIt() {
        mage.line("/arcana build learn arcana:fireball");
        // The chant, said in chat, casts the spell.
        mage.line("I call upon Fireball.");
        Mage.tick(15);
        assertEquals(1, fireballs());
    }

    @Test
    void aPlayersOwnIncantationCastsTheSpellAndMayNotTakeAnothersWords() {
        mage.line("/arcana build learn arcana:fireball");
        mage.line("/arcana build learn arcana:healing");
        // Healing's chant belongs to another spell, so taking it is refused as a duplicate. The
        // player's own words are kept.
        mage.request(Action.INCANTATION, "arcana:fireball", 0, "I call upon Healing.");
        Mage.tick(1);
        mage.request(Action.INCANTATION, "arcana:fireball", 0, "Burn, little sun");
        assertEquals("Burn, little sun", mage.profile().incantations.get("arcana:fireball"));
        mage.line("Burn, little sun");
        Mage.tick(15);
        assertEquals(1, fireballs());
        assertEquals(List.of("arcana.magic.incantation.refusal.duplicate"), mage.notices("ERROR"));
    }

    @Test
    void releasingTheHoldBeforeTheReleaseCancelsTheCast() {
        mage.line("/arcana build learn arcana:fireball");
        mage.request(Action.ASSIGN, "arcana:fireball", 1, "");
        mage.request(Action.CAST_BEGIN, "", 1, "");
        Mage.tick(3);
        // Ending after 3 ticks, before the release, cancels the cast with cancel.incantation.
        mage.request(Action.CAST_END, "", 1, "");
        Mage.tick(15);
        assertEquals(0, fireballs());
        assertEquals(List.of("arcana.magic.cancel.incantation"), mage.notices("INFO").stream().filter(k -> k.startsWith("arcana.magic.cancel")).toList());
    }

    @Test
    void unlearnedSpellsAndAnEmptyPoolAreRefused() {
        // Assigning before learning is refused with not_learned.
        mage.request(Action.ASSIGN, "arcana:fireball", 1, "");
        mage.line("/arcana build learn arcana:fireball");
        // An empty pool refuses the cast for lack of mana.
        mage.line("/arcana build magicule 0");
        Mage.tick(1);
        mage.request(Action.ASSIGN, "arcana:fireball", 1, "");
        mage.request(Action.CAST_BEGIN, "", 1, "");
        Mage.tick(15);
        assertEquals(0, fireballs());
        assertEquals(List.of("arcana.magic.refusal.not_learned", "arcana.ability.refusal.mana"), mage.notices("ERROR"));
    }

    @Test
    void aPassiveCostsUpkeepEachSecondUntilReleasedByTheReleaseChant() {
        mage.line("/arcana build learn arcana:farsight");
        mage.line("I call upon Farsight.");
        Mage.tick(25);
        assertTrue(mage.profile().passives.contains("arcana:farsight"));
        mage.line("/arcana build magicule 50");
        Mage.tick(1);
        double before = ManaPool.refresh(mage.player);
        Mage.tick(40);
        // Worked: 40 ticks are two seconds, so the pool gains at most the regeneration less 2 of
        // upkeep, plus a tiny float tolerance.
        assertTrue(ManaPool.refresh(mage.player) <= before + 40 * ManaPool.REGEN_PER_TICK - 2 + 1e-6, "two seconds of upkeep, 1 each");
        // The release chant ends the passive.
        mage.line("Let my working rest.");
        Mage.tick(1);
        assertFalse(mage.profile().passives.contains("arcana:farsight"));
    }

    @Test
    void aPassiveEndsWhenItsUpkeepCannotBePaid() {
        mage.line("/arcana build learn arcana:farsight");
        mage.line("I call upon Farsight.");
        Mage.tick(25);
        // The pool is emptied every tick for 21 ticks, so at least one once-a-second upkeep (20
        // ticks) falls due unpaid.
        for (int i = 0; i < 21; i++) {
            mage.line("/arcana build magicule 0");
            Mage.tick(1);
        }
        assertFalse(mage.profile().passives.contains("arcana:farsight"));
        assertTrue(mage.notices("INFO").contains("arcana.passive.released"));
    }

    @Test
    void aSpellSwitchedOffOnTheServerIsRefusedUntilSwitchedBackOn() {
        mage.line("/arcana build learn arcana:fireball");
        mage.line("/arcana config spell disable arcana:fireball");
        // The finally block re-enables the spell even if an assertion fails, so the switch does
        // not outlast this test.
        try {
            mage.line("I call upon Fireball.");
            Mage.tick(15);
            assertEquals(0, fireballs());
            assertEquals(List.of("arcana.rules.spell_disabled"), mage.notices("ERROR"));
        } finally {
            mage.line("/arcana config spell enable arcana:fireball");
        }
        mage.line("I call upon Fireball.");
        Mage.tick(15);
        assertEquals(1, fireballs());
    }

    @Test
    void aSummonRisesOnTheAimedGroundCostsUpkeepAndIsDismissed() {
        // Reserve, magicule and mastery are raised so the summon can be cast.
        mage.line("/arcana build reserve 1000");
        mage.line("/arcana build magicule 1000");
        mage.line("/arcana build learn arcana:summon_hollow_wraith");
        mage.line("/arcana build mastery arcana:summon_hollow_wraith 10000");
        // Pitch 60 aims at the ground where the summon rises.
        mage.player.setXRot(60);
        Mage.tick(1);
        mage.request(Action.ASSIGN, "arcana:summon_hollow_wraith", 1, "");
        mage.request(Action.CAST_BEGIN, "", 1, "");
        for (int i = 0; i < 60; i++) {
            mage.request(Action.CAST_HOLD, "", 1, "");
            Mage.tick(1);
        }
        assertEquals(1, mage.profile().summons.size());
        assertTrue(mage.notices("INFO").contains("arcana.summon.awakened"));
        double before = ManaPool.refresh(mage.player);
        Mage.tick(40);
        // Ending below pure regeneration shows the upkeep was paid.
        assertTrue(ManaPool.refresh(mage.player) < before + 40 * ManaPool.REGEN_PER_TICK, "the summon's upkeep is paid each second");
        mage.request(Action.DISMISS_SUMMON, "", 0, "");
        Mage.tick(40);
        // After dismissal, no live HollowWraith remains within 20 blocks.
        assertTrue(mage.player.serverLevel().getEntities(mage.player, mage.player.getBoundingBox().inflate(20),
                e -> e instanceof dev.arcana.magic.spirit.HollowWraith && e.isAlive()).isEmpty());
    }
}
