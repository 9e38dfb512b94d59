// Stand-in for Minecraft's WalkTarget: where a brain-driven mob walks, how fast, and how close is close enough.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.behavior.BlockPosTracker;
import net.minecraft.world.entity.ai.behavior.PositionTracker;
import net.minecraft.world.phys.Vec3;

public class WalkTarget {
    private final PositionTracker target;
    private final float speedModifier;
    private final int closeEnoughDist;

    public WalkTarget(PositionTracker target, float speedModifier, int closeEnoughDist) {
        this.target = target;
        this.speedModifier = speedModifier;
        this.closeEnoughDist = closeEnoughDist;
    }

    public WalkTarget(Vec3 pos, float speedModifier, int closeEnoughDist) { this(new BlockPosTracker(BlockPos.containing(pos.x, pos.y, pos.z)), speedModifier, closeEnoughDist); }
}
