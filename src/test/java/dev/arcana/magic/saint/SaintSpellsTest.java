package dev.arcana.magic.saint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;

import org.junit.jupiter.api.Test;

class SaintSpellsTest {
    private static Caster cast(String spell, float pitch) {
        // Joins, learns the spell and sets the pitch.
        return Caster.join().learn(spell).look(pitch);
    }

    private static void release(Caster mage, String spell) {
        // Casts and holds for 40 so the spell is released.
        mage.cast(spell);
        mage.hold(40);
    }

    // Job: Phoenix Mark, sneak-cast on oneself, turns a lethal hit into a revival at full mastery health.
    @Test
    void phoenixMarkRevivesItsBearer() {
        Caster mage = cast(SaintBalance.PHOENIX, 0);
        // Sneaking puts the mark on the caster himself.
        mage.player.setShiftKeyDown(true);
        release(mage, SaintBalance.PHOENIX);
        // A 1000-point magic hit is lethal; the mark leaves him alive at 20 health.
        mage.player.hurt(mage.player.damageSources().magic(), 1000);
        assertTrue(mage.player.isAlive());
        assertEquals(20, mage.player.getHealth());
        Caster.tick(41);
        // Forty-one ticks later the same hit kills, so the mark does not save him twice.
        mage.player.hurt(mage.player.damageSources().magic(), 1000);
        assertFalse(mage.player.isAlive());
    }

    // Job: Mirror Ward takes 25% + 2% a mastery level of a magic hit inside it.
    @Test
    void mirrorWardBlocksPartOfAMagicHit() {
        Caster mage = cast(SaintBalance.MIRROR, 0);
        release(mage, SaintBalance.MIRROR);
        mage.player.hurt(mage.player.damageSources().magic(), 10);
        // Worked: 14.5 left of 20 means 5.5 of 10 got through, so 45% was blocked, which is 25% +
        // 2% × 10.
        assertEquals(14.5F, mage.player.getHealth(), 0.01F);
    }

    // Jobs: Tidal Prison holds the aimed enemy; Radiant Lances strike enemies around their caster.
    @Test
    void tidalPrisonHoldsAndRadiantLancesStrike() {
        Caster tide = cast(SaintBalance.TIDE, 10);
        tide.target(5);
        release(tide, SaintBalance.TIDE);
        // Exactly one captive, counted as a Long.
        assertEquals(1L, SaintCombat.debug(tide.player).get("captives"));
        Caster lances = cast(SaintBalance.LANCE, 0);
        var struck = lances.target(6);
        release(lances, SaintBalance.LANCE);
        Caster.tick(60);
        assertFalse(struck.isAlive());
    }
}
