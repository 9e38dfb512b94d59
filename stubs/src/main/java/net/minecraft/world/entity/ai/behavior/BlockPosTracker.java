// Stand-in for Minecraft's BlockPosTracker: a fixed block position for a brain to walk to or look at.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class BlockPosTracker implements PositionTracker {
    private final BlockPos pos;
    private final Vec3 centerPosition;

    public BlockPosTracker(BlockPos pos) {
        this.pos = pos.immutable();
        this.centerPosition = Vec3.atCenterOf(pos);
    }
}
