package dev.arcana.magic.arts.healingcircle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.arts.ArtsSpells;
import dev.arcana.magic.arts.Casters;
import host.Game;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class HealingCircleTest {
    // The circle must be aimed at ground in reach; laid at the caster's feet it heals them each second.
    @Test
    void aCircleOnTheAimedGroundHealsTheHurtWithin() {
        ServerPlayer p = Casters.join("Healer", -8300);
        p.setHealth(8);
        // Looking upward, at negative pitch, finds no ground to aim at, so the cast is refused.
        p.setXRot(-60);
        assertEquals("arcana.arts.refusal.aim_surface", Casters.key(assertThrows(IllegalStateException.class,
                () -> ArtsSpells.fire(p, HealingCircle.SPELL, 0, 0))));
        // Positive pitch looks down at the ground near the caster.
        p.setXRot(60);
        ArtsSpells.fire(p, HealingCircle.SPELL, 0, 0);
        // Just over a second and a half of ticks; health must climb from 8 past 12.
        Game.get().tick(31);
        assertTrue(p.getHealth() > 12);
    }
}
