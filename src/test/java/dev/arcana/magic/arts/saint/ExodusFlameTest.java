package dev.arcana.magic.arts.saint;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.arts.ArtsSpells;
import dev.arcana.magic.arts.Casters;
import host.Game;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class ExodusFlameTest {
    // Let go at once, the held sun is thrown at a small charge and bursts on the foe ahead, setting it alight.
    @Test
    void theThrownSunBurstsOnTheFoeAndSetsItAlight() {
        ServerPlayer p = Casters.join("ExodusCaster", -2000);
        Zombie zombie = Casters.zombie(p, 8);
        // Fired with no hold, the sun is thrown at once. Twenty ticks cover its flight to the
        // zombie at 8.
        ArtsSpells.fire(p, ExodusFlame.SPELL, 0, 0);
        Game.get().tick(20);
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
        assertTrue(zombie.isOnFire());
    }
}
