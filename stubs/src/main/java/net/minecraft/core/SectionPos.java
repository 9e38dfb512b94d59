// Stand-in for Minecraft's SectionPos: 16-block section coordinates.
package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;

public class SectionPos extends Vec3i {
    public static final int SECTION_BITS = 4;

    private SectionPos(int x, int y, int z) { super(x, y, z); }

    public static SectionPos of(ChunkPos chunk, int y) { return new SectionPos(chunk.x, y, chunk.z); }

    public static int blockToSectionCoord(int block) { return block >> SECTION_BITS; }

    public static int blockToSectionCoord(double block) { return (int) Math.floor(block) >> SECTION_BITS; }

    public static int sectionToBlockCoord(int section) { return section << SECTION_BITS; }

    public int minBlockX() { return sectionToBlockCoord(getX()); }

    public int minBlockY() { return sectionToBlockCoord(getY()); }

    public int minBlockZ() { return sectionToBlockCoord(getZ()); }
}
