package dev.arcana.magic.arts.intermediate;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The walking fog's ground: a path walked over the floor in short strides,
 * and the room around it measured at waist height.
 *
 * <p>The path is a walk rather than a single picked heading: each stride
 * first tries to steer back toward the heading it started with, then goes
 * straight, then tries turns of growing size, alternating toward the side
 * with more open air.
 */
public final class AlchemicBreathFog {

    /** The spacing of the path it walks. */
    public static final double STEP = 0.5;
    /** How far above the current floor the search for the next stride's floor starts. */
    public static final double CLIMB = 1.05;
    /** Height above the floor at which clearance is measured. */
    public static final double WAIST = 0.55;
    /** How many blocks below its start a stride's floor search goes. */
    public static final int DROP = 4;
    /** The number of strides: the 12 blocks the walking fog covers, at {@link #STEP} spacing. */
    public static final int STEPS = (int) Math.round(12.0 / STEP);

    /** The largest turn back toward the starting heading in one stride, and
     *  the step between the turns tried; {@link #WIDEST} is the largest turn
     *  tried at all. */
    private static final double TURN = 30.0;
    private static final double WIDEST = 120.0;

    private AlchemicBreathFog() {
    }

    /** How far along it is, {@code 0..12}, eased over an age of 300. */
    public static double along(double age) {
        // Clamping to 0..1 keeps the result in 0..12: the curve is 12 × (0.55u + 0.45
        // smoothstep(u)), so at u = 0.5 it gives 12 × (0.275 + 0.225) = 6.
        double u = Math.clamp(age / 300.0, 0.0, 1.0);
        return 12.0 * (0.55 * u + 0.45 * u * u * (3.0 - 2.0 * u));
    }

    /** Where the head is, a world point interpolated between the two path
     *  points it sits on. */
    public static Vec3 at(List<Vec3> points, int from, double age) {
        int n = points.size() - from;
        if (n <= 0) return Vec3.ZERO;
        if (n == 1) return points.get(from);
        // The distance is turned into a point index: 3.2 blocks at a spacing of 0.5 gives p = 6.4,
        // so the head is 40% of the way from point 6 to point 7.
        double p = along(age) / STEP;
        int i = (int) Math.floor(p);
        // At or past the last segment the head stays on the final point instead of reading beyond
        // the list.
        if (i >= n - 1) return points.get(points.size() - 1);
        Vec3 a = points.get(from + i);
        Vec3 b = points.get(from + i + 1);
        return a.add(b.subtract(a).scale(p - i));
    }

    /** The heading at it, level and unit, read off the path segment the head
     *  is on; the fallback when there is no such segment. */
    public static Vec3 heading(List<Vec3> points, int from, double age, Vec3 fallback) {
        int n = points.size() - from;
        if (n < 2) return flat(fallback);
        // The segment index is clamped so a head that has run past the path keeps the last
        // segment's heading.
        int i = Math.clamp((int) Math.floor(along(age) / STEP), 0, n - 2);
        Vec3 d = points.get(from + i + 1).subtract(points.get(from + i));
        d = new Vec3(d.x, 0, d.z);
        return d.lengthSqr() < 1e-6 ? flat(fallback) : d.normalize();
    }

    /**
     * Level unit direction of v, or +z when v has no level component, so callers always get a
     * usable heading.
     */
    public static Vec3 flat(Vec3 v) {
        Vec3 d = new Vec3(v.x, 0, v.z);
        return d.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : d.normalize();
    }

    /** The aim, level: or the yaw's direction when the aim is near vertical. */
    public static Vec3 heading(Vec3 aim, float yaw) {
        Vec3 d = new Vec3(aim.x, 0, aim.z);
        // A squared level length of 0.04 means the aim's level part is under 0.2, i.e. looking
        // within about 78 degrees of straight up or down.
        return d.lengthSqr() > 0.04 ? d.normalize() : flat(Vec3.directionFromRotation(0f, yaw));
    }

    /** Where the player's air starts: the farthest point along the aim that
     *  has a floor under it, pulled back a block at a time, or null when none
     *  does. */
    @Nullable
    public static Vec3 start(Level level, Vec3 mouth, Vec3 aim, double reach) {
        // Each pass pulls the point one block back toward the mouth; the 0.45 keeps the first try
        // short of full reach, and once reach - 0.45 - back goes negative the point is the mouth
        // itself.
        for (double back = 0.0; back <= reach; back++) {
            Vec3 p = mouth.add(aim.scale(Math.max(0.0, reach - 0.45 - back)));
            double y = floor(level, p.x, p.y + 0.5, p.z, 12);
            if (!Double.isNaN(y)) return new Vec3(p.x, y, p.z);
        }
        return null;
    }

    /** The level heading at path point {@code i}, from the points it moves
     *  between; the fallback when the path has no heading there. */
    public static Vec3 headingAt(List<Vec3> path, int i, Vec3 fallback) {
        int n = path.size();
        Vec3 d = n < 2 ? Vec3.ZERO
                : i + 1 < n ? path.get(i + 1).subtract(path.get(i)) : path.get(i).subtract(path.get(i - 1));
        d = new Vec3(d.x, 0, d.z);
        return d.lengthSqr() < 1e-6 ? flat(fallback) : d.normalize();
    }

    /** The room around a path, as three distances per point: free air to the
     *  left, to the right and ahead, measured at the waist and capped at 3.5. */
    public static List<Vec3> room(Level level, List<Vec3> path, Vec3 heading) {
        ArrayList<Vec3> out = new ArrayList<>(path.size());
        double most = 3.5;
        for (int i = 0; i < path.size(); i++) {
            Vec3 h = headingAt(path, i, heading);
            // Turning h a quarter turn gives the level perpendicular; scaled by -1 it gives the
            // other side.
            Vec3 side = new Vec3(-h.z, 0, h.x); // right, level
            Vec3 waist = path.get(i).add(0, WAIST, 0);
            out.add(new Vec3(
                    free(level, waist, side.scale(-1.0), most),
                    free(level, waist, side, most),
                    free(level, waist, h, most)));
        }
        return out;
    }

    private static double free(Level level, Vec3 from, Vec3 dir, double most) {
        BlockHitResult hit = level.clip(new ClipContext(from, from.add(dir.scale(most)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        // A hit closer than the cap gives its distance, so the result always lies in 0..most.
        return hit.getType() == HitResult.Type.MISS ? most : Math.min(most, hit.getLocation().distanceTo(from));
    }

    /** The walk: up to {@link #STEPS} strides from the start, each taking the
     *  first candidate turn that has a floor and is clear at the waist. */
    public static List<Vec3> path(Level level, Vec3 start, Vec3 heading, int seed) {
        ArrayList<Vec3> out = new ArrayList<>(STEPS + 1);
        out.add(start);
        Vec3 first = flat(heading);
        Vec3 cur = start;
        Vec3 dir = first;
        // Ties between the two sides are broken by the seed.
        double coin = (seed & 1) == 0 ? 1.0 : -1.0;
        for (int i = 0; i < STEPS; i++) {
            Vec3 next = null;
            Vec3 waist = cur.add(0, WAIST, 0);
            // The side with more open air, if it leads by more than half a block.
            double open = free(level, waist, turn(dir, 90), 6.0)
                    - free(level, waist, turn(dir, -90), 6.0);
            double prefer = open > 0.5 ? 1.0 : open < -0.5 ? -1.0 : coin;
            // The signed angle from the current heading back to the starting one.
            double back = Math.toDegrees(Math.atan2(
                    dir.x * first.z - dir.z * first.x, dir.x * first.x + dir.z * first.z));
            // Within a degree of the starting heading there is nothing to steer back, so the k ==
            // -1 try is skipped.
            double toward = Math.abs(back) < 1 ? Double.NaN : Math.clamp(back, -TURN, TURN);
            for (int k = -1; k < 9 && next == null; k++) {
                // k == -1 steers back toward the starting heading, k == 0 goes
                // straight, and the rest alternate sides in growing turns.
                double turn;
                if (k == -1) {
                    if (Double.isNaN(toward)) continue;
                    turn = toward;
                } else if (k == 0) {
                    turn = 0;
                } else {
                    // (k + 1) / 2 is integer division, so k = 1, 2 give 30 degrees, k = 3, 4 give
                    // 60, up to 120 at k = 7, 8, with odd k on the preferred side.
                    turn = ((k + 1) / 2) * TURN * (k % 2 == 1 ? prefer : -prefer);
                }
                // No turn from the loop exceeds 120, so this only holds the limit if TURN or the
                // loop bound changes.
                if (Math.abs(turn) > WIDEST) continue;
                Vec3 d = turn(dir, turn);
                Vec3 cand = cur.add(d.scale(STEP));
                // The floor under the candidate, searched from a little above the current one.
                double y = floor(level, cand.x, cur.y + CLIMB, cand.z, 4);
                if (Double.isNaN(y)) continue;
                // The stride itself must be clear at the waist.
                double high = Math.max(cur.y, y) + WAIST;
                if (!clear(level, new Vec3(cur.x, high, cur.z), new Vec3(cand.x, high, cand.z))) continue;
                next = new Vec3(cand.x, y, cand.z);
                dir = d;
            }
            // With no candidate passing, the walk ends early, so the path can hold fewer than
            // STEPS + 1 points.
            if (next == null) break;
            out.add(next);
            cur = next;
        }
        return out;
    }

    /**
     * Rotates dir about the vertical axis by the given degrees and drops its y; the length is kept
     * only if dir was level.
     */
    public static Vec3 turn(Vec3 dir, double degrees) {
        double a = Math.toRadians(degrees);
        double c = Math.cos(a), s = Math.sin(a);
        return new Vec3(dir.x * c - dir.z * s, 0, dir.x * s + dir.z * c);
    }

    /** The top of the floor under a column: the first collision shape found
     *  going down from {@code fromY}, over at most {@code drop + 2} blocks.
     *  NaN where the column is not loaded, no floor is found, the floor's top
     *  is above {@code fromY}, or there is no room at the waist over it. */
    public static double floor(Level level, double x, double fromY, double z, int drop) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(
                Mth.floor(x), Mth.floor(fromY), Mth.floor(z));
        if (!level.isLoaded(pos)) return Double.NaN;
        for (int i = 0; i <= drop + 1; i++) {
            VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
            if (!shape.isEmpty()) {
                // Shapes taller than a block, such as fences, are capped at 1.5 above the block's
                // base.
                double top = pos.getY() + Math.min(1.5, shape.max(Direction.Axis.Y));
                // The small tolerance lets a floor exactly at fromY still count.
                if (top > fromY + 1e-3) return Double.NaN; // a wall, not a rise
                // Room at the waist above the top, not just a surface.
                BlockPos room = BlockPos.containing(x, top + WAIST, z);
                // Only the single block at waist height over the top is checked.
                return level.getBlockState(room).getCollisionShape(level, room).isEmpty() ? top : Double.NaN;
            }
            pos.move(0, -1, 0);
        }
        return Double.NaN;
    }

    /**
     * True only when the segment a to b crosses no collision shape; fluids are ignored.
     */
    public static boolean clear(Level level, Vec3 a, Vec3 b) {
        return level.clip(new ClipContext(a, b, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, CollisionContext.empty())).getType() == HitResult.Type.MISS;
    }
}
