// Stand-in for Minecraft's PoiManager: the level's points of interest by position, kept in step with the blocks.
package net.minecraft.world.entity.ai.village.poi;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;

public class PoiManager {
    private final Map<Long, BlockState> records = new HashMap<>();

    // Re-reads a chunk section: its point-of-interest blocks are recorded, the others forgotten.
    public void checkConsistencyWithBlocks(SectionPos section, LevelChunkSection blocks) {
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    BlockState state = blocks.getBlockState(x, y, z);
                    long key = BlockPos.asLong(section.minBlockX() + x, section.minBlockY() + y, section.minBlockZ() + z);
                    if (PoiTypes.hasPoi(state)) records.put(key, state);
                    else records.remove(key);
                }
            }
        }
    }
}
