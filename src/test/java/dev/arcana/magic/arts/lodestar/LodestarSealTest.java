package dev.arcana.magic.arts.lodestar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.arcana.magic.arts.ArtsSpells;
import dev.arcana.magic.arts.Casters;
import host.Game;
import java.util.List;
import java.util.Map;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class LodestarSealTest {
    // The armed palm seals the creature it strikes; at tier 0 one seal is held, so a second seal ends the first.
    @Test
    void theStrikingPalmSealsAndTierZeroHoldsOne() {
        ServerPlayer p = Casters.join("Sealer", -23300);
        Zombie first = Casters.zombie(p, 2);
        ArtsSpells.fire(p, LodestarSeal.SPELL, 0, 0);
        p.attack(first);
        // The palm disarms on its strike, so the second seal needs a fresh cast.
        assertEquals(false, LodestarSeal.debug(p).get("armed"));
        Zombie second = Casters.zombie(p, 2);
        ArtsSpells.fire(p, LodestarSeal.SPELL, 0, 0);
        p.attack(second);
        List<?> seals = (List<?>) LodestarSeal.debug(p).get("seals");
        // Tier 0 holds one seal: the first is gone and the second is kept.
        assertEquals(1, seals.size());
        assertEquals(second.getUUID().toString(), ((Map<?, ?>) seals.get(0)).get("target"));
    }

    // Job: the armed palm also seals the creature it touches with a right click.
    @Test
    void theTouchingPalmSeals() {
        Game.Session toucher = Game.get().join("Toucher");
        ServerPlayer p = toucher.player();
        // Joined as a session so it can send lines, and placed at the centre of a block at y -60.
        p.teleportTo(p.serverLevel(), -23499.5, -60, 0.5, 0, 0);
        Zombie zombie = Casters.zombie(p, 2);
        ArtsSpells.fire(p, LodestarSeal.SPELL, 0, 0);
        // Uses the zombie by its entity id through the session's line, as a right click.
        toucher.line("!use " + zombie.getId());
        List<?> seals = (List<?>) LodestarSeal.debug(p).get("seals");
        assertEquals(1, seals.size());
        assertEquals(zombie.getUUID().toString(), ((Map<?, ?>) seals.get(0)).get("target"));
    }
}
