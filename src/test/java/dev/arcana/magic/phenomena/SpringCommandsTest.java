/*
 * Raises a spring where an operator stands, then runs status and dry and checks their two replies
 * in order. Drying sets the spring's end to the current game time plus DRYING. After DRYING plus
 * 20 ticks, no spring is found near the operator.
 */
package dev.arcana.magic.phenomena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;
import dev.arcana.text.ArcanaText;

import java.util.List;

import org.junit.jupiter.api.Test;

class SpringCommandsTest {
    // Job: an operator raises a spring where he stands, the status reports it flowing, and drying it ends it soon.
    @Test
    void aRaisedSpringFlowsUntilItIsDried() {
        Caster op = Caster.join();
        op.line("/arcana spring here");
        var raised = NaturalSprings.near(op.player).orElseThrow();
        // Clearing here keeps the reply to the raise out of the list compared below.
        op.session.clearMessages();
        op.line("/arcana spring status");
        op.line("/arcana spring dry");
        assertEquals(List.of("arcana.spring.status.flowing", "arcana.spring.dry.done"), op.session.components().stream().map(ArcanaText::keyOf).toList());
        var dried = NaturalSprings.records(op.player.serverLevel()).springs.get(raised.region());
        // The end is read in the same tick as the dry command, so it equals now plus DRYING
        // exactly.
        assertEquals(op.player.level().getGameTime() + NaturalSprings.DRYING, dried.ends());
        Caster.tick((int) NaturalSprings.DRYING + 20);
        assertTrue(NaturalSprings.near(op.player).isEmpty());
    }
}
