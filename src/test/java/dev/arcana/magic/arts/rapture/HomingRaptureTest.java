package dev.arcana.magic.arts.rapture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.ArtsSpells;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.Casters;
import dev.arcana.magic.server.MagicServer;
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
        // A single cast makes exactly one swarm.
        assertEquals(1, HomingRapture.debug(p).get("swarms"));
        for (int i = 0; i < 20 && z.getHealth() == z.getMaxHealth(); i++) { // the first strike's timing is random
            Game.get().tick(5);
        }
        assertTrue(z.getHealth() < z.getMaxHealth());
    }

    // Job: an anti-mage casts Dark Rapture; its swarm hunts a mage, leaving the monster around alone, and its strike
    // drains the mage's mana.
    @Test
    void theDarkSwarmHuntsAMageAndDrainsItsMana() {
        ServerPlayer anti = Casters.join("DrAnti", -43100, HomingRapture.DARK);
        // The caster must become an anti-mage before Dark Rapture begins, or it is refused as in
        // the last test.
        Game.get().player().line("/arcana antimagic DrAnti become");
        Game.get().player().line("/arcana antimagic DrAnti held 400");
        ServerPlayer mage = Casters.join("DrMage", -43100);
        mage.teleportTo(anti.getX(), anti.getY(), anti.getZ() + 6);
        Zombie z = Casters.zombie(anti, -24);
        MagicServer.INSTANCE.beginArtsSpell(anti, HomingRapture.DARK);
        // 4990 sits just under the 5000 pool a joined player starts with, as the refusal test
        // checks, so any drain crosses it.
        for (int i = 0; i < 20 && ManaPool.refresh(mage) > 4990; i++) { // the first strike's timing is random
            Game.get().tick(5);
        }
        assertTrue(ManaPool.refresh(mage) < 4990);
        Game.get().tick(30); // a plain swarm strikes a monster this far off within 20 ticks
        // The zombie keeps full health, which shows the dark swarm ignored the monster.
        assertEquals(z.getMaxHealth(), z.getHealth());
        ArtsTasks.cancel(anti.getUUID(), HomingRapture.DARK); // lets the mage go before its burst
    }

    // A mage who is no anti-mage is refused Dark Rapture, and pays nothing.
    @Test
    void darkRaptureIsRefusedToAMage() {
        ServerPlayer p = Casters.join("DrPlain", -43200, HomingRapture.DARK);
        assertEquals("arcana.anti_magic.refusal.only_anti_mage", Casters.key(assertThrows(IllegalStateException.class,
                () -> MagicServer.INSTANCE.beginArtsSpell(p, HomingRapture.DARK))));
        // The pool still holds 5000, within a point, so the refused cast cost nothing.
        assertEquals(5000, ManaPool.refresh(p), 1);
    }
}
