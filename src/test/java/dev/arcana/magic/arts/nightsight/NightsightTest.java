/*
 * Checks that switching Nightsight off removes only the night vision it granted, and leaves an
 * infinite night vision effect the caster already had.
 */
package dev.arcana.magic.arts.nightsight;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.arts.Casters;
import dev.arcana.magic.server.MagicServer;
import host.Game;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import org.junit.jupiter.api.Test;

class NightsightTest {
    // Letting go of the toggle drops only the sight it granted, never the caster's own night vision.
    @Test
    void releasingLeavesTheCastersOwnNightVision() {
        ServerPlayer p = Casters.join("Owl", -20300, Nightsight.SPELL);
        // A duration of -1 makes the effect infinite, which later tells it apart from the spell's
        // own grant.
        p.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, -1, 0));
        MagicServer.INSTANCE.beginArtsSpell(p, Nightsight.SPELL);
        Game.get().tick(20);
        // The second begin on the same spell toggles it off.
        MagicServer.INSTANCE.beginArtsSpell(p, Nightsight.SPELL);
        assertTrue(p.getEffect(MobEffects.NIGHT_VISION).isInfiniteDuration());
    }
}
