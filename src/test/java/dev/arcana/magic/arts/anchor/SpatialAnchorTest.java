/*
 * Follows a Spatial Anchor through its debug map. A cast aimed at the ground sets one anchor, and
 * a second cast from the same chunk is refused. Removing the anchor's block then leaves no chunks
 * held.
 */
package dev.arcana.magic.arts.anchor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.arcana.magic.arts.ArtsSpells;
import dev.arcana.magic.arts.Casters;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class SpatialAnchorTest {
    // The anchor is set on the aimed ground, one to a chunk, and lets its chunks go when its block is broken.
    @Test
    void anAnchorHoldsItsGroundOncePerChunkUntilItsBlockIsBroken() {
        ServerPlayer p = Casters.join("Anchorer", -6000);
        // Pitching 50 degrees down from a player standing at z 0.5 puts the aimed ground one block
        // south, which the anchor entry records as -6000 -60 1.
        p.setXRot(50);
        ArtsSpells.fire(p, SpatialAnchor.SPELL, 0, 0);
        BlockPos at = new BlockPos(-6000, -60, 1);
        assertEquals(List.of("minecraft:overworld -6000 -60 1"), SpatialAnchor.debug(p).get("anchors"));
        // Yaw -90 turns the look toward positive x, so the new aim lands a block east at x -5999,
        // still inside the chunk spanning x -6000 to -5985.
        p.setYRot(-90);
        assertEquals("arcana.spatial_anchor.refusal.same_ground", Casters.key(assertThrows(IllegalStateException.class,
                () -> ArtsSpells.fire(p, SpatialAnchor.SPELL, 0, 0))));
        // Removing the block directly, with no further cast, must be enough to release the held
        // chunks.
        p.serverLevel().removeBlock(at, false);
        assertEquals(0, SpatialAnchor.debug(p).get("held"));
    }
}
