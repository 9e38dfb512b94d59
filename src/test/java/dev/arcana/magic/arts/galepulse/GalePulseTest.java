package dev.arcana.magic.arts.galepulse;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.arts.ArtsSpells;
import dev.arcana.magic.arts.Casters;
import host.Game;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class GalePulseTest {
    // The pulse flies along the look, hurts the first foe it meets and carries it onward.
    @Test
    void thePulseHurtsAndCarriesTheFoe() {
        ServerPlayer p = Casters.join("Gust", -21800);
        Zombie z = Casters.zombie(p, 6);
        ArtsSpells.fire(p, GalePulseBalance.SPELL, 0, 0);
        // 6 ticks is enough for the pulse to reach a foe 6 ahead.
        Game.get().tick(6);
        assertTrue(z.getHealth() < z.getMaxHealth());
        // Either check passes, so the test holds whether the foe has already been carried or is
        // still moving.
        assertTrue(z.getZ() > 6.6 || z.getDeltaMovement().z > 0.3, "carried: " + z.getZ() + " " + z.getDeltaMovement());
    }
}
