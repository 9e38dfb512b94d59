package dev.arcana.magic.arts.shadowclone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.arts.ArtsSpells;
import dev.arcana.magic.arts.Casters;
import dev.arcana.magic.server.MagicServer;
import host.Game;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class ShadowClonesTest {
    // One clone to a player: a second cast fades the first. The clone fights the foe near its owner with the
    // first attack spell on its owner's hotbar.
    @Test
    void aSecondCloneReplacesTheFirstAndTheCloneFights() {
        ServerPlayer p = Casters.join("Cloner", -9500, "arcana:frost_dart");
        // Slot 0 must hold an attack spell, since the clone fights with the first one on its
        // owner's hotbar.
        MagicServer.INSTANCE.profile(p).slots[0] = "arcana:frost_dart";
        ArtsSpells.fire(p, ShadowClones.SPELL, 0, 0);
        Game.get().tick(20);
        // The first clone is kept here to check that the second cast fades it.
        ShadowClone first = ShadowClones.current(p);
        ArtsSpells.fire(p, ShadowClones.SPELL, 0, 0);
        Game.get().tick(60);
        assertFalse(first.isAlive());
        // A 30-block box around the owner must hold just one living clone.
        assertEquals(1, p.serverLevel().getEntitiesOfClass(ShadowClone.class, p.getBoundingBox().inflate(30), ShadowClone::isAlive).size());
        // The zombie arrives only after the swap, so any damage is the surviving clone's.
        Zombie zombie = Casters.zombie(p, 8);
        Game.get().tick(40);
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
    }
}
