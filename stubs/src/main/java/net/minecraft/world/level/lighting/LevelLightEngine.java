// Stand-in for Minecraft's LevelLightEngine: a level's light; the stand-in reads light from the blocks when asked, so nothing is queued.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

public class LevelLightEngine {
    public void updateSectionStatus(SectionPos pos, boolean onlyAir) {
    }

    public void checkBlock(BlockPos pos) {
    }
}
