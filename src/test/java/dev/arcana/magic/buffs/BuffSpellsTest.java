/*
 * Drives buff casts through raw requests: learn by command, assign to slot 1, begin, then 30 hold
 * requests each followed by a tick, with no end request. Looking steeply down buffs the caster;
 * looking level, both casts are refused.
 */
package dev.arcana.magic.buffs;

import static org.junit.jupiter.api.Assertions.*;

import dev.arcana.magic.network.MagicPackets.Action;
import dev.arcana.magic.server.Mage;
import dev.arcana.magic.server.MagicContent;
import java.util.List;
import org.junit.jupiter.api.Test;

/** A buff lands on whoever the caster aims at, or on the caster looking down. */
class BuffSpellsTest {
    private final Mage mage = Mage.join();

    private void cast(String spell) {
        mage.line("/arcana build learn " + spell);
        mage.request(Action.ASSIGN, spell, 1, "");
        mage.request(Action.CAST_BEGIN, "", 1, "");
        for (int i = 0; i < 30; i++) {
            mage.request(Action.CAST_HOLD, "", 1, "");
            Mage.tick(1);
        }
    }

    @Test
    void lookingDownBuffsTheCaster() {
        mage.player.setXRot(80);
        cast("arcana:strength_buff");
        assertTrue(mage.player.hasEffect(MagicContent.effect("strength_buff")));
    }

    @Test
    void othersAreReachedOnlyWithMasteryAndOnlyWhenAimedAt() {
        mage.player.setXRot(0);
        cast("arcana:strength_buff");
        Mage.tick(30);
        mage.line("/arcana build mastery arcana:strength_buff 10000");
        cast("arcana:strength_buff");
        assertFalse(mage.player.hasEffect(MagicContent.effect("strength_buff")));
        // Without mastery a level cast is refused as look_down; with mastery it reaches for others
        // but is refused as aim_ally, since nothing stands ahead.
        assertEquals(List.of("arcana.buff.refusal.look_down", "arcana.buff.refusal.aim_ally"), mage.notices("ERROR"));
    }
}
