/*
 * Checks that Worldseed Recall removes placed blocks but keeps the natural ground. A twelve-high
 * ring of dark oak planks is built around the caster and the spell runs for 200 ticks. Its last
 * run must end with reason complete, and every block in the 53 by 53 by 12 box must then be air.
 * The grass beneath the wall must remain.
 */
package dev.arcana.magic.arts.godtier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.arts.ArtsSpells;
import dev.arcana.magic.arts.Casters;
import host.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class WorldseedRecallTest {
    // The spreading ring takes back a whole 12-high wall around the caster, however many blocks it
    // meets in one tick, and leaves the ground the world made.
    @Test
    void theRecallTakesBackAWholeWallAndLeavesTheGround() {
        ServerPlayer p = Casters.join("Recaller", -2700);
        ServerLevel level = p.serverLevel();
        // A column is kept when its horizontal distance from the caster is from 23.5 up to but not
        // including 25.5: (24, 0) at 24 is in, (17, 17) at about 24.04 is in, and (26, 0) at 26 is
        // out; y from -60 to -49 gives the twelve layers.
        for (int x = -26; x <= 26; x++)
            for (int z = -26; z <= 26; z++)
                if (Math.hypot(x, z) >= 23.5 && Math.hypot(x, z) < 25.5)
                    for (int y = -60; y < -48; y++) level.setBlock(new BlockPos(-2700 + x, y, z), Blocks.DARK_OAK_PLANKS.defaultBlockState(), 3);
        ArtsSpells.fire(p, WorldseedRecall.SPELL, 0, 0);
        Game.get().tick(200);
        assertEquals("complete", ((java.util.Map<?, ?>) WorldseedRecall.debug(p).get("last")).get("reason"));
        for (int x = -26; x <= 26; x++)
            for (int z = -26; z <= 26; z++)
                for (int y = -60; y < -48; y++) assertTrue(level.getBlockState(new BlockPos(-2700 + x, y, z)).isAir());
        // (-2676, -61, 0) lies 24 blocks east of the caster, directly under the wall, so the grass
        // there must outlast the recall.
        assertTrue(level.getBlockState(new BlockPos(-2676, -61, 0)).is(Blocks.GRASS_BLOCK));
    }
}
