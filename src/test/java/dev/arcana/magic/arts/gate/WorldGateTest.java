package dev.arcana.magic.arts.gate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.arcana.magic.arts.Casters;
import dev.arcana.magic.casting.Caster;
import dev.arcana.magic.server.MagicServer;
import host.Game;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class WorldGateTest {
    // The cast opens the menu of worlds the caster has stood in; a world never stood in is refused, and
    // choosing one stood in opens a gate that takes the caster to where it stood there.
    @Test
    void theGateTakesTheCasterWhereItStoodInTheChosenWorld() {
        // Moved to the Arts' stretch of the world before anything is recorded.
        Caster c = Casters.away(Caster.join().learn(WorldGate.SPELL), -35900);
        var home = c.player.serverLevel();
        // Kept in the Nether at z 7.5 for 21 ticks, long enough to count as having stood there.
        c.player.teleportTo(Game.get().server().getLevel(Level.NETHER), c.player.getX(), 3, 7.5, 0, 0);
        Caster.tick(21);
        // Back home, so only the gate can bring it to the Nether.
        c.player.teleportTo(home, c.player.getX(), -60, 0.5, 0, 0);
        Caster.tick(21);
        MagicServer.INSTANCE.beginArtsSpell(c.player, WorldGate.SPELL);
        // The End was never stood in.
        WorldGate.request(c.player, new WorldGatePackets.Request(menu(c).session(), "open", "minecraft:the_end"));
        assertEquals("arcana.world_gate.refusal.never_stood",
                ((TranslatableContents) menu(c).statusText().getContents()).getKey());
        Caster.tick(1);
        WorldGate.request(c.player, new WorldGatePackets.Request(menu(c).session(), "open", "minecraft:the_nether"));
        // 60 ticks for the gate to open and carry the caster through.
        Caster.tick(60);
        assertEquals(Level.NETHER, c.player.level().dimension());
        // Arrives at the z it stood at in the Nether, within a block.
        assertEquals(7.5, c.player.getZ(), 1.0);
    }

    /**
     * The last menu sent to the caster, whose session id the requests must carry; null if none
     * arrived.
     */
    private static WorldGatePackets.Menu menu(Caster c) {
        WorldGatePackets.Menu menu = null;
        for (var payload : c.session.payloads()) if (payload instanceof WorldGatePackets.Menu m) menu = m;
        return menu;
    }
}
