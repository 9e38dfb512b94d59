// Stand-in for Minecraft's LevelHeightAccessor: a world's vertical build range.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelHeightAccessor {
    int getHeight();

    int getMinBuildHeight();

    default int getMaxBuildHeight() {
        return getMinBuildHeight() + getHeight();
    }

    default boolean isOutsideBuildHeight(BlockPos pos) {
        return isOutsideBuildHeight(pos.getY());
    }

    default boolean isOutsideBuildHeight(int y) {
        return y < getMinBuildHeight() || y >= getMaxBuildHeight();
    }

    default int getMinSection() {
        return Math.floorDiv(getMinBuildHeight(), 16);
    }

    default int getSectionsCount() {
        return Math.floorDiv(getMaxBuildHeight() - 1, 16) - getMinSection() + 1;
    }

    default int getSectionIndex(int y) {
        return Math.floorDiv(y, 16) - getMinSection();
    }

    default int getSectionIndexFromSectionY(int sectionY) {
        return sectionY - getMinSection();
    }

    default int getSectionYFromSectionIndex(int index) {
        return index + getMinSection();
    }
}
