// Stand-in for Minecraft's PistonMovingBlockEntity: a block on its way from one place to the next while a piston moves it.
package net.minecraft.world.level.block.piston;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class PistonMovingBlockEntity extends BlockEntity {
    private BlockState movedState = Blocks.AIR.defaultBlockState();
    private Direction direction = Direction.NORTH;
    private float progress;

    public PistonMovingBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.PISTON, pos, state);
    }

    public PistonMovingBlockEntity(BlockPos pos, BlockState state, BlockState movedState, Direction direction, boolean extending) {
        this(pos, state);
        this.movedState = movedState;
        this.direction = direction;
    }

    // A move takes two ticks: half the way each tick, then the block lands.
    public static void tick(net.minecraft.world.level.Level level, BlockPos pos, BlockState state, PistonMovingBlockEntity moving) {
        moving.progress = Math.min(1.0F, moving.progress + 0.5F);
        if (moving.progress >= 1.0F) moving.finalTick();
    }

    // Ends the move at once: the moving block turns into the block it carries.
    public void finalTick() {
        if (level == null || isRemoved()) return;
        progress = 1.0F;
        level.removeBlockEntity(worldPosition);
        setRemoved();
        if (level.getBlockState(worldPosition).is(Blocks.MOVING_PISTON)) {
            BlockState placed = Block.updateFromNeighbourShapes(movedState, level, worldPosition);
            level.setBlock(worldPosition, placed.isAir() ? Blocks.AIR.defaultBlockState() : placed, Block.UPDATE_ALL);
        }
    }
}
