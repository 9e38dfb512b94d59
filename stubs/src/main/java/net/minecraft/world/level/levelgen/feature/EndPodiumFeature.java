// Stand-in for Minecraft's EndPodiumFeature: the exit portal podium at the end's centre.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;

public final class EndPodiumFeature {
    private EndPodiumFeature() {
    }

    // The podium's place: its offset (the world's middle column, at y 64 by default) from the given origin.
    public static BlockPos getLocation(BlockPos offset) {
        return new BlockPos(0, 64, 0).offset(offset);
    }
}
