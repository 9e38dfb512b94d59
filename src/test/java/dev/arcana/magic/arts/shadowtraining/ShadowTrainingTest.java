package dev.arcana.magic.arts.shadowtraining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.arts.ArtsSpells;
import dev.arcana.magic.arts.Casters;
import host.Game;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class ShadowTrainingTest {
    // A session takes the caster to the shadow realm; casting again wakes them at home, and the
    // half-hour rest that follows refuses the next session.
    @Test
    void aSessionInTheShadowRealmEndsOnRecastAndThenRests() {
        ServerPlayer p = Casters.join("Shadowed", -7000);
        Game.get().tick(3);
        ArtsSpells.fire(p, ShadowTraining.SPELL, 0, 0);
        Game.get().tick(40);
        assertTrue(ShadowRealm.is(p.level()));
        // Casting during a session is refused with the quit key, yet that same cast ends the
        // session.
        assertEquals("arcana.shadow_training.quit", Casters.key(assertThrows(IllegalStateException.class,
                () -> ArtsSpells.fire(p, ShadowTraining.SPELL, 0, 0))));
        Game.get().tick(40);
        assertEquals(Level.OVERWORLD, p.level().dimension());
        // The rest refuses a new session at once and lasts far longer than this test runs.
        assertEquals("arcana.shadow_training.resting", Casters.key(assertThrows(IllegalStateException.class,
                () -> ArtsSpells.fire(p, ShadowTraining.SPELL, 0, 0))));
    }
}
