/*
 * Gives each numbered slot its own spot in the cultivation realm dimension, with spots 1024 blocks
 * apart along X at height 100, and builds a small open space there. centre finds a slot's block,
 * seat finds the standing point just above it, and prepare loads the nearby chunks before
 * rewriting the cube around the centre. Each block write goes through set, which skips blocks
 * already in the wanted state.
 */
package dev.arcana.magic.cultivation;

import dev.arcana.magic.server.MagicContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class CultivationRealm {
    public static final ResourceKey<Level> DIMENSION = ResourceKey.create(Registries.DIMENSION,
            MagicContent.id("cultivation_realm"));

    static final int FLOOR = 100;
    /**
     * Slot n is centred at x = n * 1024, z = 0; slot 3, for example, sits at (3072, 100, 0).
     */
    static final int SPACING = 1024;
    /**
     * Radius of the prepared cube, which makes it 13 blocks on each side around the centre.
     */
    static final int CLEAR = 6;

    private CultivationRealm() {
    }

    public static boolean is(Level level) {
        return level != null && level.dimension().equals(DIMENSION);
    }

    static BlockPos centre(int slot) {
        return new BlockPos(slot * SPACING, FLOOR, 0);
    }

    public static Vec3 seat(int slot) {
        BlockPos centre = centre(slot);
        // Centres the seat within its block and places it one above FLOOR, on top of the barrier
        // pad; slot 1 gives (1024.5, 101, 0.5).
        return new Vec3(centre.getX() + 0.5, FLOOR + 1, centre.getZ() + 0.5);
    }

    // Loads the surrounding chunks, then clears a cube of air with a 3x3 barrier pad under the seat.
    static void prepare(ServerLevel level, int slot) {
        BlockPos c = centre(slot);
        // Shifting right by 4 turns block X and Z into chunk coordinates, rounding down for
        // negatives. For slot 0, x and z each run from -6 to 6, which spans chunks -1 to 0, so
        // four chunks are loaded before any block is written.
        for (int cx = (c.getX() - CLEAR) >> 4; cx <= (c.getX() + CLEAR) >> 4; cx++)
            for (int cz = (c.getZ() - CLEAR) >> 4; cz <= (c.getZ() + CLEAR) >> 4; cz++)
                level.getChunk(cx, cz);

        BlockState air = Blocks.AIR.defaultBlockState();
        BlockState floor = Blocks.BARRIER.defaultBlockState();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = -CLEAR; dx <= CLEAR; dx++)
            for (int dz = -CLEAR; dz <= CLEAR; dz++)
                for (int dy = -CLEAR; dy <= CLEAR; dy++) {
                    // Only the nine blocks at y = FLOOR directly under the seat become barrier,
                    // and every other block in the cube becomes air.
                    boolean under = dy == 0 && Math.abs(dx) <= 1 && Math.abs(dz) <= 1;
                    set(level, pos.set(c.getX() + dx, FLOOR + dy, c.getZ() + dz), under ? floor : air);
                }
    }

    private static void set(ServerLevel level, BlockPos pos, BlockState want) {
        // Block states are shared instances, so a reference comparison tells whether the block
        // already matches, and matching blocks cause no setBlock call.
        if (level.getBlockState(pos) != want)
            level.setBlock(pos, want, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
    }
}
