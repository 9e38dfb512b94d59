package dev.arcana.magic.arts.rapture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.arts.ArtsSpells;
import dev.arcana.magic.arts.Casters;
import host.Game;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class HomingRaptureTest {
    // The swarm's lights hunt down the foe before the caster and strike it.
    @Test
    void theSwarmHuntsAndStrikesAFoe() {
        ServerPlayer p = Casters.join("Rapt", -23900);
        Zombie z = Casters.zombie(p, 6);
        ArtsSpells.fire(p, HomingRapture.SPELL, 0, 0);
        assertEquals(1, HomingRapture.debug(p).get("swarms"));
        for (int i = 0; i < 20 && (int) HomingRapture.debug(p).get("strikes") == 0; i++) {
            Game.get().tick(5);
        }
        assertTrue(z.getHealth() < z.getMaxHealth());
    }
}
