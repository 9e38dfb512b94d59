/*
 * Casts fireball with two casters side by side, one restrained to 50% output and one plain. After
 * 12 held ticks it compares their mana pools.
 */
package dev.arcana.magic.server;

import static org.junit.jupiter.api.Assertions.*;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.casting.Caster;
import dev.arcana.magic.network.MagicPackets.Action;
import org.junit.jupiter.api.Test;

/** Spell Restraint lets a player cast a spell at a lower output, for that share of its magicule. */
class SpellOutputTest {
    @Test
    void aSpellCastAtHalfOutputCostsHalfOnlyWithTheRestraintSkill() {
        Caster restrained = Caster.join().learn("arcana:fireball"), plain = Caster.join().learn("arcana:fireball");
        restrained.request(Action.SPELL_OUTPUT, "arcana:fireball", 50);
        // Without the skill the output request is refused.
        assertEquals("arcana.spell_output.needs_skill", restrained.refusal());
        Caster.tick(1);
        // The skill is granted and toggled on before the 50% output is set again.
        restrained.line("/arcana build skill " + SpellOutput.SKILL);
        restrained.request(Action.SKILL_TOGGLE, SpellOutput.SKILL, 0);
        restrained.request(Action.SPELL_OUTPUT, "arcana:fireball", 50);
        Caster.tick(1);
        restrained.cast("arcana:fireball");
        plain.cast("arcana:fireball");
        for (int i = 0; i < 12; i++) {
            restrained.request(Action.CAST_HOLD, "", 0);
            plain.request(Action.CAST_HOLD, "", 0);
            Caster.tick(1);
        }
        // The expected gap of 10 / 2 = 5 means the plain cast spent 10 and the restrained one
        // spent half of that.
        assertEquals(10 / 2.0, ManaPool.refresh(restrained.player) - ManaPool.refresh(plain.player), 1e-6);
    }
}
