/*
 * Checks that turning Purity on clears a harmful effect within a second but keeps a helpful one.
 */
package dev.arcana.magic.arts.purity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.arts.Casters;
import dev.arcana.magic.server.MagicServer;
import host.Game;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import org.junit.jupiter.api.Test;

class PurityTest {
    // Switching Purity on washes harmful effects at once and leaves helpful ones.
    @Test
    void enablingWashesHarmfulEffects() {
        ServerPlayer p = Casters.join("Pure", -20600, Purity.SPELL);
        // Both effects last 400 ticks, far past the 20 ticks waited, so only Purity can remove
        // either.
        p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 400, 0));
        p.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 400, 0));
        MagicServer.INSTANCE.beginArtsSpell(p, Purity.SPELL);
        // The 20 ticks give the washing time to happen.
        Game.get().tick(20);
        assertFalse(p.hasEffect(MobEffects.WEAKNESS));
        assertTrue(p.hasEffect(MobEffects.REGENERATION));
    }
}
