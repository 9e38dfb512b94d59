package dev.arcana.magic.arts.soulchain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.arts.ArtsSpells;
import dev.arcana.magic.arts.Casters;
import host.Game;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class SoulChainTest {
    // The thrown chain binds the foe it hits; dragged past the leash, the foe is pulled back toward the caster.
    @Test
    void theChainBindsAndPullsBackTheFoe() {
        ServerPlayer p = Casters.join("Chainer", -22700);
        Zombie z = Casters.zombie(p, 5);
        ArtsSpells.fire(p, SoulChain.SPELL, 0, 0);
        Game.get().tick(4);
        // The debug map names the bound target by its entity name.
        assertEquals("Zombie", SoulChain.debug(p).get("target"));
        // Moving the zombie ten blocks further along z takes it well past the leash.
        z.teleportTo(z.getX(), z.getY(), z.getZ() + 10);
        Game.get().tick(10);
        // Below 7 means the chain pulled the zombie back toward the caster.
        assertTrue(z.getZ() < 7, "held within the leash: " + z.getZ());
    }
}
