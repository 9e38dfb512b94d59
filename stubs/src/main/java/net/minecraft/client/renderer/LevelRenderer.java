// Stand-in for Minecraft's LevelRenderer: the world renderer; it draws nothing, but answers light colours and which sections are built.
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

public class LevelRenderer {
    private final Minecraft minecraft;

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public static int getLightColor(Level level, BlockPos pos) {
        return LightTexture.pack(level.getBrightness(LightLayer.BLOCK, pos), level.getBrightness(LightLayer.SKY, pos));
    }

    /** Sections are built as soon as their chunk is there, so a loaded chunk counts as compiled. */
    public boolean isSectionCompiled(BlockPos pos) {
        return minecraft.level != null && minecraft.level.hasChunkAt(pos);
    }

    public void setSectionDirtyWithNeighbors(int sectionX, int sectionY, int sectionZ) {
    }

    public void setBlocksDirty(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }
}
