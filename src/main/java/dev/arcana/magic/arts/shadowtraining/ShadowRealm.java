package dev.arcana.magic.arts.shadowtraining;

import dev.arcana.magic.server.MagicContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The dimension where the soul trains: one stone disc per slot, cut into the realm and ringed
 * by a barrier wall.
 *
 * <p>The discs sit {@link #SPACING} blocks apart along the X axis, centred at z=0 with their
 * surface at y={@link #FLOOR}.</p>
 */
public final class ShadowRealm {
    /**
     * Key of the realm's dimension; is() compares against it.
     */
    public static final ResourceKey<Level> DIMENSION =
            ResourceKey.create(Registries.DIMENSION, MagicContent.id("shadow_realm"));

    /** Top surface of the disc. */
    static final int FLOOR = 64;
    /**
     * Disc radius in blocks; the lip sits on its outermost ring.
     */
    static final int RADIUS = 20;
    /**
     * Height of the barrier wall above the floor surface.
     */
    static final int WALL = 8;
    /**
     * Slots are spaced far enough apart that their arenas, each about 22 blocks in radius, never
     * touch. Slot 3 is centred at x=6144.
     */
    static final int SPACING = 2048;
    /**
     * Not read in this file.
     */
    static final int CLEAR = 30;
    /** How far from the disc's centre the fighters stand. */
    static final double APART = 11.5;

    private ShadowRealm() {}

    public static boolean is(Level level) {
        return level != null && level.dimension().equals(DIMENSION);
    }

    static BlockPos centre(int slot) {
        // All slots lie on z=0, so a negative slot gives a disc at negative X.
        return new BlockPos(slot * SPACING, FLOOR, 0);
    }

    /** Where the trainee arrives: on the disc, {@link #APART} blocks north of the centre. */
    static Vec3 entry(int slot) {
        BlockPos c = centre(slot);
        // Example: slot 1 gives an entry point at (2048.5, 65, -11.0).
        return new Vec3(c.getX() + 0.5, FLOOR + 1, c.getZ() + 0.5 - APART);
    }

    /**
     * The point opposite the trainee: {@link #APART} blocks from the centre, on the far side from
     * where she stands. Too close to the centre to tell a direction, it falls back to +Z.
     */
    static Vec3 across(int slot, Vec3 trainee) {
        // Centre of the block, raised to standing height at y=65.
        Vec3 c = Vec3.atBottomCenterOf(centre(slot)).add(0, 1, 0);
        Vec3 from = new Vec3(trainee.x - c.x, 0, trainee.z - c.z);
        // The cut-off is a squared length of 4, that is within 2 blocks horizontally; closer than
        // that the direction is too unsteady to trust.
        Vec3 dir = from.lengthSqr() < 4 ? new Vec3(0, 0, 1) : from.normalize().scale(-1);
        return c.add(dir.scale(APART));
    }

    /** Whether a position lies within the slot's arena, including a margin around the wall. */
    static boolean inside(int slot, Vec3 at) {
        BlockPos c = centre(slot);
        double dx = at.x - (c.getX() + 0.5);
        double dz = at.z - (c.getZ() + 0.5);
        // The margin of 3 blocks covers the wall's ring and a little beyond. The height band is
        // from 56 to 124, both ends excluded.
        return dx * dx + dz * dz <= (RADIUS + 3.0) * (RADIUS + 3.0)
                && at.y > FLOOR - 8 && at.y < FLOOR + 60;
    }

    /**
     * Cut the disc fresh (idempotent): a stone floor with a rune pattern, a one-block lip at its
     * edge, a barrier wall just outside it and clear air above.
     */
    static void prepare(ServerLevel level, int slot) {
        BlockPos c = centre(slot);
        // Reach covers the wall ring, which runs out to RADIUS + 1.6.
        int reach = RADIUS + 2;
        // Load the chunks before touching any blocks.
        for (int cx = (c.getX() - reach) >> 4; cx <= (c.getX() + reach) >> 4; cx++) {
            // Whole chunks are loaded first so setBlock does not work on chunks that are not yet
            // loaded.
            for (int cz = (c.getZ() - reach) >> 4; cz <= (c.getZ() + reach) >> 4; cz++) {
                level.getChunk(cx, cz);
            }
        }
        var floor = ShadowTrainingContent.FLOOR.defaultBlockState();
        var rune = ShadowTrainingContent.RUNE.defaultBlockState();
        var air = Blocks.AIR.defaultBlockState();
        var barrier = Blocks.BARRIER.defaultBlockState();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                // The +0.5 rounds the circle so edge blocks whose centres lie just past the reach
                // are still cleared.
                if (d > reach + 0.5) continue;
                int x = c.getX() + dx, z = c.getZ() + dz;
                boolean disc = d <= RADIUS + 0.5;
                boolean rim = disc && d > RADIUS - 0.5; // outermost ring, raised one block as a lip
                // The wall ring stands between the disc edge at 20.5 and 21.6 blocks out.
                boolean wall = !disc && d <= RADIUS + 1.6;
                set(level, pos.set(x, FLOOR - 1, z), disc ? floor : air);
                // The surface: plain floor with the rune pattern laid into it.
                set(level, pos.set(x, FLOOR, z), disc ? (runed(dx, dz, d) ? rune : floor) : air);
                // Clears the air up to 30 blocks above the floor, above the 8-block wall.
                for (int y = FLOOR + 1; y <= FLOOR + WALL + 22; y++) {
                    var want = rim && y == FLOOR + 1 ? floor
                            : wall && y <= FLOOR + WALL ? barrier
                            : air;
                    set(level, pos.set(x, y, z), want);
                }
            }
        }
    }

    /** The circle's floor pattern: a rune disc at the centre, two concentric bands, dark gaps. */
    private static boolean runed(int dx, int dz, double d) {
        if (d < 1.2) return true;
        // The angle is shifted into the range 0 to 2π so the sector indexes below never go
        // negative.
        double angle = Mth.atan2(dz, dx) + Math.PI;
        // Band at radius 4: 12 sectors, with every other one runed.
        if (Math.abs(d - 4.0) < 0.5) return (int) (angle / (Math.PI * 2) * 12) % 2 == 0;
        // Band at radius 14: 24 sectors, runed in groups of two followed by a gap.
        if (Math.abs(d - 14.0) < 0.5) return (int) (angle / (Math.PI * 2) * 24) % 3 != 2;
        return false;
    }

    /** Only change what differs, so re-cutting an intact disc leaves it untouched. */
    private static void set(ServerLevel level, BlockPos pos, net.minecraft.world.level.block.state.BlockState want) {
        // Flags 2 | 16 send the change to clients but skip neighbour shape updates. The != check
        // compares the state objects by identity, which works because block states are shared
        // single instances.
        if (level.getBlockState(pos) != want) level.setBlock(pos, want, 2 | 16);
    }
}
