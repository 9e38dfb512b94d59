/*
 * Builds an archive structure piece just below and beside a mage by running its postProcess once
 * for each chunk it covers. It then checks that the piece registered its site with a closed floor.
 * Last, Arcane Touch aimed straight down must open the site and clear the block above the origin.
 */
package dev.arcana.magic.progression;

import static org.junit.jupiter.api.Assertions.*;

import dev.arcana.magic.casting.Caster;
import dev.arcana.magic.network.MagicPackets.Action;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.junit.jupiter.api.Test;

class AncientRuinTest {
    // Job: a buried archive, built chunk by chunk as the game's generator builds the structure's piece, registers its
    // site; Arcane Touch cast at its sealed floor opens the hatch to the stairway.
    @Test
    void arcaneTouchOnAGeneratedArchiveFloorOpensTheStairway() {
        Caster mage = Caster.join().learn("arcana:arcane_touch");
        var level = mage.player.serverLevel();
        BlockPos origin = mage.player.blockPosition().offset(1, -2, 1);
        var piece = new AncientStructure.Piece(origin.getX(), origin.getY(), origin.getZ(), 0);
        BoundingBox box = piece.getBoundingBox();
        // Shifting by 4 turns block coordinates into chunk coordinates: a box from x 17 to 40
        // visits chunks 1 and 2, so every chunk the box overlaps is built.
        for (int x = box.minX() >> 4; x <= box.maxX() >> 4; x++) for (int z = box.minZ() >> 4; z <= box.maxZ() >> 4; z++) {
            ChunkPos chunk = new ChunkPos(x, z);
            // Each call is bounded to that chunk's full column, as generation limits a piece to
            // the chunk being built; null fills the chunk generator argument.
            piece.postProcess(level, level.structureManager(), null, level.random, new BoundingBox(chunk.getMinBlockX(),
                    level.getMinBuildHeight(), chunk.getMinBlockZ(), chunk.getMaxBlockX(), level.getMaxBuildHeight(), chunk.getMaxBlockZ()), chunk, origin);
        }
        Caster.tick(1);
        // Sites are keyed by the packed long of origin plus ArchiveLayout.core().
        AncientRuins.Site site = AncientRuins.records(level).site(origin.offset(ArchiveLayout.core()).asLong());
        assertNotNull(site);
        assertFalse(site.floorOpen);
        assertTrue(level.getBlockState(origin.offset(0, 1, 0)).is(Blocks.POLISHED_DEEPSLATE));
        // A pitch of 90 looks straight down at the sealed floor.
        mage.look(90).request(Action.ARCANE_TOUCH, "", 0);
        assertTrue(site.floorOpen);
        assertTrue(level.getBlockState(origin.offset(0, 1, 0)).isAir());
    }
}
