/*
 * Walks the Cultivation Chamber from refusal to growth. Casting without meditation is refused. The
 * skill is then granted by the build command, toggled on, and given five ticks. The cast is held
 * 10 ticks, which starts a visit. After 100 ticks the player must be in the realm, and the reserve
 * is compared before and after a further 304 ticks.
 */
package dev.arcana.magic.cultivation;

import static org.junit.jupiter.api.Assertions.*;

import dev.arcana.magic.casting.Caster;
import dev.arcana.magic.network.MagicPackets.Action;
import org.junit.jupiter.api.Test;

/** The Cultivation Chamber: a meditating caster sinks into a realm of their own and grows their reserve there. */
class CultivationTest {
    private final Caster caster = Caster.join();

    @Test
    void theChamberTakesAMeditatorIntoTheRealmWhereTheReserveGrows() {
        caster.learn(Cultivation.SPELL);
        caster.cast(Cultivation.SPELL);
        assertEquals("arcana.cultivation.refusal.meditation", caster.refusal());
        // The skill is granted through the build command and then switched on by a `SKILL_TOGGLE`
        // request, as a client would do.
        caster.line("/arcana build skill arcana:meditation");
        caster.request(Action.SKILL_TOGGLE, "arcana:meditation", 0);
        Caster.tick(5);
        caster.cast(Cultivation.SPELL);
        caster.hold(10);
        assertTrue(CultivationSessions.visiting(caster.player));
        Caster.tick(100);
        assertTrue(CultivationRealm.is(caster.player.level()), "in the realm");
        double reserve = caster.profile().growth.reserve;
        // 304 ticks pass before the growth reserve must be above the value read on arrival in the
        // realm.
        Caster.tick(120 + 124 + 60);
        assertTrue(caster.profile().growth.reserve > reserve, "cultivated");
    }
}
