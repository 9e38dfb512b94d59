/*
 * Sets dry farmland around a ground position to full moisture 7 inside GreenworkTerrain.change.
 * When a nozzle is given, only farmland the nozzle can see is watered. The positions changed are
 * returned only when the change result is accepted.
 */
package dev.arcana.magic.utility;

import dev.arcana.magic.greenwork.GreenworkTerrain;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class Irrigation {
    private Irrigation() {}

    static List<BlockPos> water(ServerPlayer owner, BlockPos ground, int radius, Vec3 nozzle) {
        ServerLevel level = owner.serverLevel();
        ArrayList<BlockPos> changed = new ArrayList<>();
        GreenworkTerrain.Result result = GreenworkTerrain.change(owner, ground, () -> {
            // Scans (2r+1)² columns, each six layers deep from one above ground to four below;
            // radius 4 gives 81 × 6 = 486 positions.
            for (int x = -radius; x <= radius; x++)
                for (int z = -radius; z <= radius; z++)
                    for (int y = 1; y >= -4; y--) {
                        BlockPos pos = ground.offset(x, y, z);
                        if (!level.hasChunkAt(pos) || level.isOutsideBuildHeight(pos)) continue;
                        BlockState state = level.getBlockState(pos);
                        // Skips anything that is not farmland, farmland already at 7, or positions
                        // GreenworkTerrain does not permit.
                        if (!(state.getBlock() instanceof FarmBlock)
                                || state.getValue(FarmBlock.MOISTURE) >= 7
                                || !GreenworkTerrain.permitted(level, owner, pos, state, true)) continue;
                        if (nozzle != null) {
                            // Only farmland the nozzle can see directly gets watered.
                            Vec3 surface = new Vec3(pos.getX() + 0.5D,
                                    pos.getY() + state.getCollisionShape(level, pos).max(Direction.Axis.Y) - 0.002D,
                                    pos.getZ() + 0.5D);
                            BlockHitResult hit = level.clip(new ClipContext(
                                    nozzle, surface, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
                            if (hit.getType() != HitResult.Type.BLOCK || !hit.getBlockPos().equals(pos)) continue;
                        }
                        // Flag 2 sends the change to clients without neighbour updates; a position
                        // is listed only when setBlock reports success.
                        if (level.setBlock(pos, state.setValue(FarmBlock.MOISTURE, 7), 2))
                            changed.add(pos.immutable());
                    }
            return !changed.isEmpty();
        });
        // Returns an empty list unless the result is accepted, even if setBlock calls succeeded
        // inside the lambda.
        return result.accepted() ? List.copyOf(changed) : List.of();
    }
}
