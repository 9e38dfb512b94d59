/*
 * Places one gold ore and one iron ore beside the caster. It then reads the "last" debug summary
 * after a tier 0 sweep and after a tier 2 sweep. The first sweep must count only the gold. The
 * second must pull that gold out of the ground.
 */
package dev.arcana.magic.arts.oresight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.arts.ArtsSpells;
import dev.arcana.magic.arts.Casters;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class OreSightTest {
    // The sweep reveals only the kinds the lens is set to (gold by default, not iron); at tier 2 it calls the ore out of the rock.
    @Test
    void theSweepFindsTheChosenKindsAndTier2CallsThemOut() {
        ServerPlayer p = Casters.join("Prospector", -4000);
        ServerLevel level = p.serverLevel();
        BlockPos gold = new BlockPos(-4001, -63, -3);
        // Flag 3 updates neighbours and sends the change to clients, so the sweep sees a normal
        // placed block.
        level.setBlock(gold, Blocks.GOLD_ORE.defaultBlockState(), 3);
        level.setBlock(new BlockPos(-4002, -62, 2), Blocks.IRON_ORE.defaultBlockState(), 3);
        ArtsSpells.fire(p, OreSight.SPELL, 0, 0);
        Map<?, ?> last = (Map<?, ?>) OreSight.debug(p).get("last");
        // Two ores were placed but one is found, so the default lens skips iron.
        assertEquals(1, last.get("found"));
        assertEquals(1, ((Map<?, ?>) last.get("kinds")).get("c:ores/gold"));
        // Only the last argument changes, from 0 to 2, which selects tier 2.
        ArtsSpells.fire(p, OreSight.SPELL, 0, 2);
        assertEquals(1, ((Map<?, ?>) OreSight.debug(p).get("last")).get("called"));
        assertTrue(level.getBlockState(gold).isAir());
    }
}
