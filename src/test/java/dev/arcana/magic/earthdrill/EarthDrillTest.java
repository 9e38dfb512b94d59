/*
 * Checks the earth drill two ways. One test uses the Caster helper to hold the drill while looking
 * down, then expects dirt in the caster's inventory. The other drives the same spell through raw
 * MagicServer requests: assign, begin, one hold per tick for 80 ticks, then end. It then expects
 * the spawn ground to stay solid.
 */
package dev.arcana.magic.earthdrill;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.arts.Casters;
import dev.arcana.magic.casting.Caster;
import dev.arcana.magic.network.MagicPackets.Action;
import dev.arcana.magic.network.MagicPackets.Request;
import dev.arcana.magic.server.MagicServer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class EarthDrillTest {
    @Test
    void theHeldDrillBoresDownAndCatchesTheDirt() {
        Caster mage = Caster.join().learn("arcana:earth_drill").look(70);
        mage.cast("arcana:earth_drill");
        mage.hold(80);
        // Dirt in any inventory slot shows that the bored blocks were collected rather than
        // dropped.
        assertTrue(mage.player.getInventory().items.stream().anyMatch(stack -> stack.is(Blocks.DIRT.asItem())));
    }

    // Job: the drill leaves alone the ground its caster may not change: the dedicated server's spawn, for a player who is
    // not an operator.
    @Test
    void theDrillLeavesTheProtectedSpawnAlone() {
        ServerPlayer p = Casters.join("SpawnDigger", 0, "arcana:earth_drill");
        p.setXRot(70);
        // The spell is assigned before casting begins, because the begin, hold and end requests
        // carry no spell id of their own.
        MagicServer.INSTANCE.request(p, new Request(Action.ASSIGN, "arcana:earth_drill", 0, ""));
        MagicServer.INSTANCE.request(p, new Request(Action.CAST_BEGIN, "", 0, ""));
        for (int i = 0; i < 80; i++) {
            MagicServer.INSTANCE.request(p, new Request(Action.CAST_HOLD, "", 0, ""));
            Caster.tick(1);
        }
        MagicServer.INSTANCE.request(p, new Request(Action.CAST_END, "", 0, ""));
        // Every cell from -3 to 3 on x and z, at y -63 to -61, must still be something other than
        // air.
        for (BlockPos ground : BlockPos.betweenClosed(-3, -63, -3, 3, -61, 3)) assertFalse(p.level().getBlockState(ground).isAir());
    }
}
