package dev.arcana.magic.cosmos.devourer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class DevourerTest {
    // Job: a player the Regolith Devourer swallows lands in its stomach, where the acid burns; when the worm dies it
    // spits the player back out into the world it was taken from.
    @Test
    void swallowedPlayerBurnsUntilTheWormDies() {
        Caster prey = Caster.join();
        ServerPlayer p = prey.player;
        RegolithDevourer worm = prey.place(DevourerContent.DEVOURER, 12);
        worm.setNoAi(false);
        assertTrue(DevourerStomach.swallow(worm, p));
        assertEquals(DevourerStomach.STOMACH, p.level().dimension());
        Caster.tick(40);
        assertTrue(p.getHealth() < p.getMaxHealth());
        worm.hurt(worm.damageSources().genericKill(), Float.MAX_VALUE);
        for (int i = 0; i < 200 && p.level() != worm.level(); i++) Caster.tick(1);
        assertEquals(worm.level(), p.level());
        assertTrue(p.distanceTo(worm) < 40);
    }
}
