package dev.arcana.magic.arts.xprecall;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.arcana.magic.arts.ArtsSpells;
import dev.arcana.magic.arts.Casters;
import host.Game;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ExperienceOrb;
import org.junit.jupiter.api.Test;

class ExperienceRecallTest {
    // The channel's first pulse pulls a distant orb to the caster, who takes its experience.
    @Test
    void theChannelPullsADistantOrbToTheCaster() {
        ServerPlayer p = Casters.join("Recollector", -8000);
        // This is an orb of 7 points twelve blocks ahead, beyond the reach in which orbs move to a
        // player by themselves.
        p.serverLevel().addFreshEntity(new ExperienceOrb(p.serverLevel(), p.getX(), p.getY(), p.getZ() + 12, 7));
        ArtsSpells.fire(p, ExperienceRecall.SPELL, 0, 0);
        Game.get().tick(10);
        // All 7 points arrive, so the pull happened within the first ten ticks.
        assertEquals(7, p.totalExperience);
    }
}
