package dev.arcana.magic.arts.client.emperor;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsCharge;
import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.ArtsPhoton;
import dev.arcana.magic.fire.client.FireGeometry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleUnaryOperator;
import java.util.function.IntToDoubleFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Look of the second-hand art: a clock dial on the ground under the target (part 0), the rewind
 * with its shattering glass and large dial (part 1), and a small dial floating over the target (part 2).
 */
public final class SecondHandLook implements ArtsLook {

    private static final int BRASS = 0xd9b35a, BRASS_DARK = 0x8a6a2e, CYAN = 0xaee9ff,
            WHITE = 0xffffff, DEEP = 0x1b2a4a, GLASS = 0xe6f6ff, STEEL = 0xdfe8f0;
    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final double TAU = Math.PI * 2;

    private static double frac(double x) {
        return x - Math.floor(x);
    }

    private final List<Vec3> spine = new ArrayList<>(48);

    @Override
    public int passes(ArtsFrame f) {
        if (f.charging()) return ArtsCharge.PASSES;
        return switch (f.part()) {
            case 0 -> ArtsGeometry.mask(0, 4, 14, 13, 17);
            case 1 -> ArtsGeometry.mask(0, 1, 4, 14, 13, 20);
            case 2 -> ArtsGeometry.mask(0, 4, 14, 13);
            default -> 0;
        };
    }

    @Override
    public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        if (f.charging()) {
            ArtsCharge.draw(pass, v, m, f, BRASS, DEEP);
            return;
        }
        switch (f.part()) {
            case 0 -> dial(pass, v, m, f);
            case 1 -> rewind(pass, v, m, f);
            case 2 -> mark(pass, v, m, f);
            default -> {
            }
        }
    }

    // ===== Clock geometry =========================================================================
    //
    // Angles are radians clockwise as seen from above, with noon toward -Z.

    private static Vec3 clock(double angle) {
        return new Vec3(Math.sin(angle), 0, -Math.cos(angle));
    }

    /**
     * The highest support under the centre and the four corners of a footprint of the given
     * half-width: a column's own top if it is no more than 0.3 above y, otherwise the first
     * support below it. Columns are cached for the tick, and the cache is cleared once it holds
     * more than 1024 of them.
     */
    private static final Map<Long, double[]> FLOORS = new HashMap<>();
    private static long floorTick = Long.MIN_VALUE;

    private static double floor(double x, double y, double z, double half) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return y;
        }
        long tick = level.getGameTime();
        // The cache is per tick because blocks can change; the size cap bounds memory when many
        // floors are looked up within a single tick.
        if (tick != floorTick || FLOORS.size() > 1024) {
            FLOORS.clear();
            floorTick = tick;
        }
        double best = Double.NaN;
        // The search starts a quarter block above y so a support whose top is just over the feet
        // still counts as this column's own block.
        int by = Mth.floor(y + 0.25);
        for (int c = 0; c < CORNER_X.length; c++) {
            int bx = Mth.floor(x + CORNER_X[c] * half);
            int bz = Mth.floor(z + CORNER_Z[c] * half);
            double[] col = FLOORS.computeIfAbsent(
                    BlockPos.asLong(bx, by, bz), k -> column(bx, by, bz));
            // A column's own top is used only when it lies at most 0.3 above y; anything higher is
            // treated as a wall and the support below is used instead.
            double top = !Double.isNaN(col[0]) && col[0] <= y + 0.30 ? col[0] : col[1];
            // The highest of the five columns wins, so a footprint over an edge rests on the
            // higher side; NaN columns are skipped.
            if (!Double.isNaN(top) && (Double.isNaN(best) || top > best)) {
                best = top;
            }
        }
        // With no support found anywhere, the given height is kept.
        return Double.isNaN(best) ? y : best;
    }

    /**
     * Entry 0 is the centre, the other four the corners, each scaled by the half-width.
     */
    private static final int[] CORNER_X = {0, 1, 1, -1, -1};
    private static final int[] CORNER_Z = {0, 1, -1, 1, -1};

    /** The column's support at its own level and the first one within seven blocks below. */
    private static double[] column(int x, int y, int z) {
        // Only reached through floor, which has already returned when there is no level.
        ClientLevel level = Minecraft.getInstance().level;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(x, y, z);
        VoxelShape shape = level.getBlockState(p).getCollisionShape(level, p);
        // NaN marks an empty shape, which floor reads as no support at this level.
        double start = shape.isEmpty() ? Double.NaN : y + shape.max(Direction.Axis.Y);
        double below = Double.NaN;
        // Checks at most seven blocks below and stops at the first one with a collision shape.
        for (int i = 1; i < 8 && Double.isNaN(below); i++) {
            p.move(0, -1, 0);
            VoxelShape under = level.getBlockState(p).getCollisionShape(level, p);
            if (!under.isEmpty()) {
                below = p.getY() + under.max(Direction.Axis.Y);
            }
        }
        return new double[]{start, below};
    }

    /**
     * The height a dial on the body stands at: the feet while the target is on the ground,
     * otherwise the support found under it.
     */
    private static double floorOf(ArtsFrame f, Vec3 feet) {
        // On the ground the feet already stand on the support, which avoids the block lookups.
        if (f.target != null && f.target.onGround()) {
            return feet.y;
        }
        return floor(feet.x, feet.y, feet.z, f.targetWidth * 0.45);
    }

    /**
     * How far a camera-relative point lies horizontally from the camera, from nothing within
     * 0.4 blocks to full from 1.2 on.
     */
    private static double offAxis(Vec3 base) {
        // At 0.8 blocks off the camera's vertical axis this gives 0.5; directly over or under the
        // camera it is 0, so glows centred on the viewer vanish.
        return Math.clamp(
                (Math.sqrt(base.x * base.x + base.z * base.z) - 0.4) / 0.8, 0, 1);
    }

    /**
     * A flat annulus segment from angle a0 to a1, its alpha varying along the arc.
     */
    private static void arc(VertexConsumer v, Matrix4f m, Vec3 c, double radius,
            double width, double a0, double a1, int segments, int rgb, DoubleUnaryOperator alpha) {
        double inner = Math.max(0, radius - width / 2);
        double outer = radius + width / 2;
        for (int i = 0; i < segments; i++) {
            double t0 = (double) i / segments;
            double t1 = (double) (i + 1) / segments;
            double al0 = alpha.applyAsDouble(t0);
            double al1 = alpha.applyAsDouble(t1);
            // Segments with both ends near invisible are skipped entirely, saving four vertices
            // each.
            if (al0 <= 0.004 && al1 <= 0.004) {
                continue;
            }
            double g0 = a0 + (a1 - a0) * t0;
            double g1 = a0 + (a1 - a0) * t1;
            double s0 = Math.sin(g0);
            // Sine for x and minus cosine for z match clock(), so angle 0 points to noon at -Z and
            // angles run clockwise from above.
            double c0 = -Math.cos(g0);
            double s1 = Math.sin(g1);
            double c1 = -Math.cos(g1);
            // Alpha is clamped before scaling so callers may pass values outside 0..1 without
            // wrapping the byte.
            int x0 = (int) (Math.clamp(al0, 0, 1) * 255);
            int x1 = (int) (Math.clamp(al1, 0, 1) * 255);
            FireGeometry.vertex(v, m, c.x + s0 * inner, c.y, c.z + c0 * inner, (float) t0, 0, rgb, x0);
            FireGeometry.vertex(v, m, c.x + s0 * outer, c.y, c.z + c0 * outer, (float) t0, 1, rgb, x0);
            FireGeometry.vertex(v, m, c.x + s1 * outer, c.y, c.z + c1 * outer, (float) t1, 1, rgb, x1);
            FireGeometry.vertex(v, m, c.x + s1 * inner, c.y, c.z + c1 * inner, (float) t1, 0, rgb, x1);
        }
    }

    /**
     * Twelve hour marks, longer and wider at the quarters. Each drops into place as landed rises
     * and draws inward as retract rises.
     */
    private static void ticks(VertexConsumer v, Matrix4f m, Vec3 center, Vec3 normal, double radius,
            double width, int rgb, double alpha, IntToDoubleFunction landed, IntToDoubleFunction retract) {
        Vec3 a = ArtsGeometry.perpendicular(normal);
        Vec3 b = normal.cross(a);
        int n = 12;
        for (int k = 0; k < n; k++) {
            double in = landed.applyAsDouble(k);
            double out = retract.applyAsDouble(k);
            // in may overshoot 1 with backOut; it is capped so the overshoot shows only as
            // position, not as extra alpha.
            double on = Math.min(1, in) * (1 - out);
            if (on <= 0.01) {
                continue;
            }
            // Marks 0, 3, 6 and 9 are the quarters, drawn longer and one and a half times as wide.
            boolean quarter = k % 3 == 0;
            double angle = TAU * k / n;
            Vec3 dir = a.scale(Math.sin(angle)).add(b.scale(-Math.cos(angle)));
            double pull = 1 - 0.7 * out;
            // Until landed reaches 1 the mark floats above the face by up to 0.4 of the radius and
            // settles as it lands.
            double drop = (1 - Math.min(1, in)) * radius * 0.4;
            Vec3 lift = normal.scale(0.03 + drop);
            Vec3 tail = center.add(dir.scale(radius * (quarter ? 0.72 : 0.81) * pull)).add(lift);
            Vec3 tip = center.add(dir.scale(radius * 0.95 * pull)).add(lift);
            ArtsGeometry.spindle(v, m, tail, tip, width * (quarter ? 1.5 : 1), 0.5, 4,
                    Math.PI / 4, rgb, alpha * on);
        }
    }

    /**
     * A hand as a flat spindle from just behind the centre out to the given share of the radius,
     * raised off the face along the normal.
     */
    private static void hand(VertexConsumer v, Matrix4f m, Vec3 center, Vec3 dir,
            Vec3 normal, double radius, double reach, double width, double lift,
            int rgb, double alpha) {
        Vec3 up = normal.scale(lift);
        ArtsGeometry.spindle(v, m,
                center.add(dir.scale(-radius * 0.16)).add(up),
                center.add(dir.scale(radius * reach)).add(up),
                width, 0.3, 4, Math.PI / 4, rgb, alpha);
    }

    /**
     * Profile of a ghost figure: widths, as shares of the body width, at the heights in
     * GHOST_AT, as shares of the body height.
     */
    private static final double[] GHOST = {0.36, 0.42, 0.5, 0.56, 0.22, 0.38, 0.06};
    private static final double[] GHOST_AT = {0, 0.42, 0.6, 0.78, 0.84, 0.92, 1};
    private static final int RUN = 12;

    /**
     * A point on the logged path, one entry per tick of the lease, interpolated between entries;
     * the body when nothing is logged.
     */
    private static Vec3 past(ArtsFrame f) {
        List<Vec3> pts = f.e.points();
        if (pts.isEmpty()) {
            return f.world(f.body);
        }
        // The log starts at lease tick 0 (age 200), so k is the tick of the lease clamped to the
        // logged range; at age 203.5 with 10 points it is 3.5, halfway between entries 3 and 4.
        double k = Math.clamp(f.age - 200.0, 0, pts.size() - 1);
        // The extra min keeps i in range when k sits exactly on the last index, so j never passes
        // the end.
        int i = Math.min((int) Math.floor(k), pts.size() - 1);
        int j = Math.min(i + 1, pts.size() - 1);
        return ArtsGeometry.lerp(pts.get(i), pts.get(j), k - i);
    }

    /**
     * Where a second hand is between the ticks: it steps once a second, settling each step
     * with a slight overshoot.
     */
    private static double ticking(double end, double left, double phase) {
        // n is the whole seconds still to run; for 3.4 seconds left n is 4, and (n - left) * 5 is
        // 3, capped at 1, so the step has fully settled 0.2 seconds after each whole second.
        double n = Math.ceil(left);
        double step = n - ArtsGeometry.backOut(Math.min(1, (n - left) * 5));
        // end + phase is the fixed moment the time runs out, so the hand stands still between
        // steps and only the step term moves it, by one sixtieth of a turn per second.
        return TAU * frac(end + phase) - TAU / 60.0 * step;
    }

    /**
     * The second hand's angle from noon. It sweeps freely once no time is left, and ticks while
     * time remains.
     */
    private static double second(ArtsFrame f, double left, double total) {
        double phase = ArtsGeometry.hash(f.seed(), 3);
        if (left <= 0) {
            // Once time is out the hand turns once every 20 ticks, one turn a second, offset by
            // the per-seed phase.
            return TAU * frac(f.now / 20.0 + phase);
        }
        double end = f.now / 20.0 + left;
        double angle = ticking(end, left, phase);
        double sinceRewind = total - left;
        if (sinceRewind < 2) {
            // For two seconds after a rewind the hand eases from where the free sweep was onto
            // the ticking position, while winding back four turns.
            double from = TAU * frac(end - total + phase);
            // IEEEremainder folds the difference into -PI..PI so the ease takes the short way
            // round instead of a full turn.
            double gap = Math.IEEEremainder(from - ticking(end, total, phase), TAU);
            double e = ArtsGeometry.easeOut(sinceRewind / 2);
            // At e = 1 the gap term is gone and the four turns are whole, so the angle lands
            // exactly on the ticking position.
            angle += gap * (1 - e) - TAU * 4 * e;
        }
        return angle;
    }

    // ===== The dial ===============================================================================

    private void dial(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        Vec3 vec = f.e.vector();
        double lease = f.age - 200.0;
        // vector().x holds the ticks already elapsed when the lease began, so since counts from
        // the dial's start, not from this part's age.
        double since = Math.max(0, vec.x + lease);
        // vector().y is the seconds left at the start of the lease; 20 ticks are taken off per
        // second of lease.
        double left = Math.max(0, vec.y - Math.max(0, lease) / 20.0);
        // The floor on total keeps left / total and sinceRewind finite when no length is given.
        double total = Math.max(vec.z, 1e-3);
        double resting = ArtsGeometry.smooth(left * 2); // 1 while time is left, falling to 0 over the last half second
        double sinceRewind = total - left;
        // A flash across the face for two seconds after a rewind, fading quadratically.
        double flash = left > 0 && sinceRewind < 2
                ? Math.pow(1 - sinceRewind / 2.0, 2) : 0;
        double open = Math.max(0, ArtsGeometry.backOut(since / 14));
        double fold = f.ending ? ArtsGeometry.smooth(f.endProgress) : 0;
        // The face is at half strength while time remains, full once it runs out, and up to half
        // again brighter in the flash.
        double alpha = f.presence * (1 - 0.5 * resting + 0.5 * flash);
        double R = f.e.radius() * open * (1 - 0.85 * fold);
        // Nothing is drawn until the dial is both visible and has opened past a few hundredths of
        // a block.
        if (alpha <= 0.004 || R <= 0.02) {
            return;
        }

        int seed = f.seed();
        int tier = f.e.tier();
        double far = f.distance;
        // The dial stands on the ground under him.
        Vec3 feet = f.world(f.body);
        Vec3 world = new Vec3(feet.x, floorOf(f, feet) + 0.035, feet.z);
        Vec3 center = world.subtract(f.camera);
        // The second hand spins one and a half turns more as the dial folds away.
        double sweep = second(f, left, total) + fold * TAU * 1.5;
        Vec3 then = past(f);
        double dx = then.x - feet.x;
        double dz = then.z - feet.z;
        // Horizontal offset only, so a step up or down does not swing the hour hand.
        double off = Math.sqrt(dx * dx + dz * dz);
        // apart includes height, unlike off, so the afterimage still shows after a fall straight
        // down.
        double apart = Math.sqrt(off * off + (then.y - feet.y) * (then.y - feet.y));
        // The hour hand points toward where he was once he has moved away from it, and rests
        // at noon otherwise.
        double aim = ArtsGeometry.smooth((off - 0.10) / 0.6);
        // After a rewind the hour hands wind back one turn, and half a turn more as the dial folds.
        double back = (left > 0 && sinceRewind < 2
                ? TAU * ArtsGeometry.easeOut(sinceRewind / 2) : 0)
                + fold * TAU * 0.5;
        double hour = Math.atan2(dx, -dz) - back;
        // The noon hand carries the same winding so both hour hands turn together.
        double rest = -back;
        // The hands fade in once the dial has opened.
        double hands = ArtsGeometry.smooth((since - 10) / 6);

        switch (pass) {
            case 0 -> {
                double turn = f.now * 0.0015 + ArtsGeometry.hash(seed, 1);
                // The dark backdrop turns very slowly; its start varies with the seed.
                ArtsGeometry.ring(v, m, center, UP, R * 0.5, R, 36, DEEP, 0.30 * alpha, frac(turn), 2);
            }
            case 4 -> {
                // Brass and steel are shaded at the dial's position.
                int brass = ArtsGeometry.shade(BRASS, world.add(0, 0.5, 0));
                int dark = ArtsGeometry.shade(BRASS_DARK, world.add(0, 0.5, 0));
                ArtsGeometry.ring(v, m, center.add(0, 0.010, 0), UP, R, 0.085, 48, brass, 0.90 * alpha, 0, 6);
                ArtsGeometry.ring(v, m, center.add(0, 0.012, 0), UP, R * 0.8, 0.025, 40, dark, 0.70 * alpha, 0, 5);
                // Tier 2 and up adds an outer ring beyond the rim.
                if (tier >= 2) {
                    ArtsGeometry.ring(v, m, center.add(0, 0.010, 0), UP, R * 1.12, 0.030, 48, dark, 0.6 * alpha, 0, 6);
                }
                double retracting = f.ending ? f.endProgress : 0;
                ticks(v, m, center, UP, R, 0.032, brass, 0.90 * alpha,
                        k -> ArtsGeometry.backOut((since - 3 - 10 * ArtsGeometry.hash(seed, 20 + k)) / 7),
                        k -> ArtsGeometry.smooth((retracting - 0.45 * ArtsGeometry.hash(seed, 40 + k)) / 0.55));
                if (hands > 0.004) {
                    hand(v, m, center, clock(hour), UP, R, 0.55, 0.060, 0.045, brass, alpha * hands * aim);
                    hand(v, m, center, clock(rest), UP, R, 0.55, 0.060, 0.045, brass, alpha * hands * (1 - aim));
                    hand(v, m, center, clock(sweep), UP, R, 0.90, 0.028, 0.060,
                            ArtsGeometry.shade(STEEL, world.add(0, 0.5, 0)), alpha * hands);
                }
            }
            case 13 -> {
                Quaternionf cam = ArtsGeometry.camera();
                ArtsGeometry.glow(v, m, cam, center.add(0, 0.07, 0), 0.45 * R / 1.4,
                        BRASS, 0.45 * alpha);
                ArtsGeometry.glow(v, m, cam, center.add(0, 0.08, 0), 0.16, WHITE, 0.80 * alpha);
                // The tip of the second hand glows while no time is left.
                if (hands > 0.004) {
                    ArtsGeometry.glow(v, m, cam, center.add(clock(sweep).scale(R * 0.90)).add(0, 0.07, 0),
                            0.22, CYAN, 0.50 * alpha * (1 - resting) * hands);
                }

                // The motes are skipped beyond 48 blocks.
                if (far < 48) {
                    // Five motes drifting up off the face.
                    for (int k = 0; k < 5; k++) {
                        double period = 36 + 30 * ArtsGeometry.hash(seed, 60 + k);
                        double ph = frac(f.now / period + ArtsGeometry.hash(seed, 70 + k));
                        double ang = ArtsGeometry.hash(seed, 80 + k) * TAU + ph * (0.5 + ArtsGeometry.hash(seed, 85 + k));
                        double rad = R * (0.25 + 0.65 * ArtsGeometry.hash(seed, 90 + k));
                        Vec3 at = center.add(clock(ang).scale(rad)).add(0, 0.1 + ph * (1.1 + 0.6 * ArtsGeometry.hash(seed, 95 + k)), 0);
                        ArtsGeometry.glow(v, m, cam, at, 0.10 + 0.06 * ArtsGeometry.hash(seed, 99 + k),
                                k % 2 == 0 ? CYAN : BRASS, Math.sin(Math.PI * ph) * 0.45 * alpha);
                    }
                }

                // Where he was: a glow and rising motes over the afterimage, once he has moved
                // away from it and no time is left.
                double seen = f.presence * (1 - resting)
                        * ArtsGeometry.smooth((since - 20) / 20)
                        * ArtsGeometry.smooth((apart - 0.6) / 1.4);
                if (seen > 0.004 && far < 96) {
                    Vec3 base = new Vec3(then.x, floor(then.x, then.y, then.z,
                                    f.targetWidth * 0.45), then.z)
                            .subtract(f.camera);
                    ArtsGeometry.glow(v, m, cam, base.add(0, 0.9, 0), 1.5, CYAN,
                            0.09 * seen * offAxis(base));
                    for (int k = 0; k < 3; k++) {
                        double period = 28 + 14 * ArtsGeometry.hash(seed, 110 + k);
                        double ph = frac(f.now / period + ArtsGeometry.hash(seed, 115 + k));
                        double ang = ArtsGeometry.hash(seed, 120 + k) * TAU + f.now * 0.02;
                        ArtsGeometry.glow(v, m, cam,
                                base.add(clock(ang).scale(0.18)).add(0, 0.1 + ph * 1.8, 0),
                                0.09, WHITE, Math.sin(Math.PI * ph) * 0.50 * seen);
                    }
                }
            }
            case 17 -> {
                // Rune bands need tier 1 or more and are dropped beyond 64 blocks.
                if (tier < 1 || far > 64) {
                    return;
                }
                ArtsGeometry.runeBand(v, m, center.add(0, 0.10, 0), UP, R * 1.04, 0.16, 12, seed,
                        -f.now * 0.004, 0.35, CYAN, 0.40 * alpha,
                        k -> 0.6 + 0.4 * Math.sin(f.now * 0.09 + k * 2.1 + ArtsGeometry.hash(seed, k) * 6));
                if (tier >= 2) {
                    ArtsGeometry.runeBand(v, m, center.add(0, 0.08, 0), UP, R * 0.62, 0.11, 9, seed + 7,
                            f.now * 0.006, 0.45, BRASS, 0.35 * alpha,
                            k -> 0.55 + 0.45 * Math.sin(f.now * 0.07 + k * 1.7 + ArtsGeometry.hash(seed + 7, k) * 6));
                }
            }
            case 14 -> {
                ArtsGeometry.ring(v, m, center.add(0, 0.020, 0), UP, R, 0.160, 48, BRASS, 0.32 * alpha, frac(f.now * 0.010), 3);
                ArtsGeometry.ring(v, m, center.add(0, 0.020, 0), UP, R * 0.8, 0.050, 40, CYAN, 0.30 * alpha, frac(-f.now * 0.013), 3);
                // A short arc trailing the second hand, brightening toward it.
                if (resting < 0.99 && hands > 0.004) {
                    arc(v, m, center.add(0, 0.030, 0), R * 0.5, R * 0.8,
                            sweep - 1.1, sweep, 10, CYAN,
                            t -> alpha * 0.30 * (1 - resting) * hands * t * t);
                }
                // The time left as an arc from noon turning clockwise, closing as it runs out.
                if (left > 0) {
                    // Clamped so a left above total still draws at most a full circle.
                    double share = Math.clamp(left / total, 0, 1);
                    arc(v, m, center.add(0, 0.035, 0), R * 1.0, 0.090, 0, TAU * share,
                            Math.max(2, (int) (40 * share)), BRASS, t -> f.presence * 0.75 * resting);
                }
                if (flash > 0) {
                    // The flash ring starts at the rim and spreads to 2.6 times the radius as the
                    // flash fades.
                    ArtsGeometry.ring(v, m, center.add(0, 0.040, 0), UP, R * (1 + 1.6 * (1 - Math.sqrt(flash))), 0.14, 48, CYAN, 0.8 * flash * f.presence, 0, 3);
                }
                // The same share as in the glow pass, so the figure and its glow appear together.
                double seen = f.presence * (1 - resting)
                        * ArtsGeometry.smooth((since - 20) / 20)
                        * ArtsGeometry.smooth((apart - 0.6) / 1.4);
                if (seen > 0.004 && far < 96) {
                    afterimage(v, m, f, then, seen);
                }
            }
        }
    }

    /**
     * A pale standing figure with rings on the floor, where he was.
     */
    private static void afterimage(VertexConsumer v, Matrix4f m, ArtsFrame f,
                                   Vec3 then, double alpha) {
        int seed = f.seed();
        Vec3 base = new Vec3(then.x, floor(then.x, then.y, then.z,
                f.targetWidth * 0.45) + 0.02, then.z).subtract(f.camera);
        // Figures at least 1.2 tall, so very small targets still get a readable afterimage.
        double height = Math.max(1.2, f.targetHeight) * 1.02;
        double shimmer = 0.75 + 0.25 * ArtsGeometry.noise(f.now * 0.12, seed + 5);
        double clear = offAxis(base);
        // An upright core and a paler casing around it, shimmering against each other.
        ArtsGeometry.band(v, m, base, UP, 0.30, height, 16, CYAN,
                0.16 * alpha * shimmer * clear, frac(f.now * 0.01), 2,
                frac(f.now * 0.03));
        ArtsGeometry.band(v, m, base, UP, 0.36, height * 0.96, 16, WHITE,
                0.07 * alpha * (2 - shimmer) * clear, frac(-f.now * 0.014), 3,
                frac(-f.now * 0.021));
        ArtsGeometry.ring(v, m, base.add(0, 0.02, 0), UP, 0.5, 0.05, 24,
                CYAN, 0.45 * alpha, 0, 3);
        ArtsGeometry.ring(v, m, base.add(0, 0.025, 0), UP, 0.28, 0.03, 20,
                BRASS, 0.35 * alpha, 0, 2);
    }

    // ===== The mark ===============================================================================

    private void mark(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // The mark opens faster than the ground dial, over 10 ticks instead of 14.
        double since = Math.max(0, f.e.vector().x + f.age - 200.0);
        double open = Math.max(0, ArtsGeometry.backOut(since / 10));
        double fold = f.ending ? ArtsGeometry.smooth(f.endProgress) : 0;
        double alpha = f.presence;
        double r = f.e.radius() * open * (1 - 0.9 * fold);
        if (r <= 0.01 || alpha <= 0.004) {
            return;
        }
        int seed = f.seed();
        double bob = 0.06 * Math.sin(f.now * 0.08 + ArtsGeometry.hash(seed, 1) * TAU);
        // The mark floats half a block over the head and rises another half block as it folds.
        Vec3 center = f.body.add(0, f.targetHeight + 0.5 + bob + 0.5 * fold, 0);
        // The face leans a little off level and its tilt turns slowly; the hand sweeps once a second.
        double lean = 0.12 + 0.05 * Math.sin(f.now * 0.03 + ArtsGeometry.hash(seed, 2) * 6);
        double turn = f.now * 0.01 + ArtsGeometry.hash(seed, 4) * TAU;
        Vec3 n = new Vec3(Math.cos(turn) * lean, 1, Math.sin(turn) * lean).normalize();
        // One turn per second, plus two more turns as it folds.
        double sweep = TAU * frac(f.now / 20.0 + ArtsGeometry.hash(seed, 3)) + fold * TAU * 2;
        Vec3 a = ArtsGeometry.perpendicular(n);
        Vec3 b = n.cross(a);
        Vec3 dir = a.scale(Math.sin(sweep)).add(b.scale(-Math.cos(sweep)));

        switch (pass) {
            case 0 -> ArtsGeometry.ring(v, m, center, n, r * 0.5, r, 20, DEEP, 0.35 * alpha, 0, 1);
            case 4 -> {
                int brass = ArtsGeometry.shade(BRASS, f.world(center));
                ArtsGeometry.ring(v, m, center.add(n.scale(0.005)), n, r, 0.05, 28, brass, 0.95 * alpha, 0, 4);
                ticks(v, m, center, n, r, 0.018, brass, 0.9 * alpha,
                        k -> ArtsGeometry.backOut((since - 2 - 6 * ArtsGeometry.hash(seed, 20 + k)) / 5),
                        k -> fold);
                hand(v, m, center, dir, n, r, 0.85, 0.020, 0.030,
                        ArtsGeometry.shade(STEEL, f.world(center)), alpha);
            }
            case 13 -> {
                Quaternionf cam = ArtsGeometry.camera();
                ArtsGeometry.glow(v, m, cam, center, 0.20, WHITE, 0.7 * alpha);
                ArtsGeometry.glow(v, m, cam, center, r * 2.2, BRASS, 0.12 * alpha);
                // Now and then a spark runs down the thread from the caster to the mark.
                List<Vec3> thread = thread(f, center);
                if (thread != null) {
                    double period = 40 + 30 * ArtsGeometry.hash(seed, 9);
                    double t = frac(f.now / period + ArtsGeometry.hash(seed, 11));
                    if (t < 0.45) {
                        double along = t / 0.45;
                        // The spark moves during the first 45 percent of each period and is dark
                        // the rest of it.
                        int i = Math.min(thread.size() - 1, (int) Math.round(along * (thread.size() - 1)));
                        ArtsGeometry.glow(v, m, cam, thread.get(i), 0.20, BRASS,
                                0.6 * alpha * Math.sin(Math.PI * along) * (1 - fold));
                    }
                }
            }
            case 14 -> {
                ArtsGeometry.ring(v, m, center.add(n.scale(0.01)), n, r * 1.08, 0.060, 28, BRASS, 0.45 * alpha, frac(f.now * 0.01), 2);
                List<Vec3> thread = thread(f, center);
                if (thread != null) {
                    ArtsGeometry.ribbon(v, m, thread, t -> 0.025,
                            t -> 0.14 * alpha * Math.sin(Math.PI * t) * (1 - fold), BRASS, frac(-f.now * 0.02), 2);
                }
            }
        }
    }

    /**
     * A sagging curve from the caster's chest to the mark, or null when there is no owner, the
     * mark is more than 64 blocks off, or the two are nearer than 1.5 or farther than 40 blocks apart.
     */
    private List<Vec3> thread(ArtsFrame f, Vec3 dial) {
        // Returns null so both passes skip the thread; the caller owns the returned list only
        // until the next call, because spine is reused.
        if (f.owner == null || f.distance > 64) {
            return null;
        }
        Vec3 from = f.caster.add(0, 1.2, 0);
        double length = from.distanceTo(dial);
        if (length < 1.5 || length > 40) {
            return null;
        }
        int seed = f.seed();
        // The middle sags by 9 to 15 percent of the length and sways a quarter block sideways.
        Vec3 mid = ArtsGeometry.lerp(from, dial, 0.5).add(
                Math.sin(f.now * 0.02 + ArtsGeometry.hash(seed, 13) * 6) * 0.25,
                -0.15 * length * (0.6 + 0.4 * ArtsGeometry.hash(seed, 14)),
                Math.cos(f.now * 0.017 + ArtsGeometry.hash(seed, 15) * 6) * 0.25);
        spine.clear();
        spine.add(from);
        spine.add(mid);
        spine.add(dial);
        return ArtsGeometry.curve(spine, 14);
    }

    // ===== Rewind =================================================================================

    /** A point partway along the log, in camera space plus a lift off the ground. */
    private static Vec3 along(List<Vec3> pts, double u, Vec3 camera, double lift) {
        // u runs 0..1 over the point indices, not over distance, so long and short segments get
        // equal shares.
        double k = Math.clamp(u, 0, 1) * (pts.size() - 1);
        int i = Math.min((int) Math.floor(k), pts.size() - 1);
        int j = Math.min(i + 1, pts.size() - 1);
        return ArtsGeometry.lerp(pts.get(i), pts.get(j), k - i).subtract(camera).add(0, lift, 0);
    }

    private static double length(List<Vec3> pts) {
        double sum = 0;
        for (int i = 1; i < pts.size(); i++) {
            sum += pts.get(i).distanceTo(pts.get(i - 1));
        }
        return sum;
    }

    private void rewind(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        List<Vec3> pts = f.e.points();
        double t = Math.max(0, f.age);
        double life = f.e.duration();
        double width = Math.max(0.3, f.e.vector().y);
        double height = Math.max(0.4, f.e.radius());
        // The replay runs only for more than one logged point covering over 0.8 blocks; otherwise
        // the glass breaks at tick 1.
        boolean runs = f.e.vector().x > 0.5 && pts.size() > 1 && length(pts) > 0.8;
        // With a replay the glass breaks on its last tick, 11.
        double crack = runs ? RUN - 1 : 1; // tick at which the glass breaks and the dial appears
        int seed = f.seed();
        Vec3 dest = f.origin;

        switch (pass) {
            case 0 -> {
                bigDial(pass, v, m, f, t, crack, life, height);
            }
            case 4 -> {
                bigDial(pass, v, m, f, t, crack, life, height);
            }
            case 1 -> {
                glass(pass, v, m, f, t - crack, height, seed);
            }
            case 20 -> {
                glass(pass, v, m, f, t - crack, height, seed);
            }
            case 13 -> {
                Quaternionf cam = ArtsGeometry.camera();
                // While the path replays, a bright point runs along it from its end to its start.
                if (runs && t < RUN + 4) {
                    // s goes from 1 to 0 over RUN ticks, so the head moves from the path's end
                    // back to its start.
                    double s = 1 - ArtsGeometry.smooth(t / RUN);
                    double env = 1 - ArtsGeometry.smooth((t - RUN) / 4.0);
                    Vec3 head = along(pts, s, f.camera, height * 0.55);
                    ArtsGeometry.glow(v, m, cam, head, 1.2, CYAN, 0.6 * env);
                    ArtsGeometry.glow(v, m, cam, head, 0.4, WHITE, 0.9 * env);
                }
                fell(v, m, f, pts, t, false);
                bigDial(pass, v, m, f, t, crack, life, height);
                // A flash over the destination as the glass breaks.
                double x = (t - crack) / 10.0;
                if (x > 0 && x < 1) {
                    ArtsGeometry.glow(v, m, cam, dest.add(0, height * 0.5, 0), height * 1.8, CYAN,
                            0.45 * Math.pow(1 - x, 2));
                }
            }
            case 14 -> {
                if (runs) {
                    run(v, m, f, pts, t, width, height);
                }
                fell(v, m, f, pts, t, true);
                bigDial(pass, v, m, f, t, crack, life, height);
            }
            default -> {
            }
        }
    }

    /**
     * The path replayed: a ribbon lit by a head running from its end back to its start, and
     * ghost figures along it that flare and dissolve as the head passes them.
     */
    private void run(VertexConsumer v, Matrix4f m, ArtsFrame f, List<Vec3> pts,
                     double t, double width, double height) {
        int seed = f.seed();
        double s = 1 - ArtsGeometry.smooth(t / RUN);
        double env = 1 - ArtsGeometry.smooth((t - RUN) / 6.0);
        if (env > 0.004) {
            spine.clear();
            for (Vec3 p : pts) {
                spine.add(p.subtract(f.camera).add(0, height * 0.55, 0));
            }
            // Brightest just behind the head, fading quickly ahead of it.
            double lead = Math.max(s, 1e-3);
            // Behind the head it rises steeply toward it, from 0.1 to 0.7; ahead of it it drops to
            // about a third within 0.08 of the path.
            DoubleUnaryOperator lit = u -> u <= s
                    ? 0.1 + 0.6 * Math.pow(u / lead, 6)
                    : 0.7 * Math.exp(-(u - s) * 9);

            // A wide cyan ribbon under a thin white one, both swelling at the head.
            ArtsGeometry.ribbon(v, m, spine,
                    u -> 0.09 + 0.14 * Math.exp(-Math.pow((u - s) / 0.05, 2)),
                    u -> lit.applyAsDouble(u) * 0.5 * env, CYAN, frac(t * 0.05), 3);
            ArtsGeometry.ribbon(v, m, spine,
                    u -> 0.03 + 0.05 * Math.exp(-Math.pow((u - s) / 0.05, 2)),
                    u -> lit.applyAsDouble(u) * env, WHITE, 0, 1);
        }

        double length = length(pts);
        // Five ghosts past 6 blocks of path, three past 2.5, none on shorter ones.
        int ghosts = length > 6 ? 5 : length > 2.5 ? 3 : 0;
        double linger = 1 - ArtsGeometry.smooth((t - RUN - 4) / 12.0);
        for (int g = 0; g < ghosts && linger > 0.004; g++) {
            // Spread along the path, clear of both ends, jittered per seed.
            double u = 0.1 + 0.8 * (g + 0.3 + 0.4 * ArtsGeometry.hash(seed, 100 + g)) / ghosts;
            // Faint until the head reaches it, then a flare that dissolves upward.
            double passed = u - s;
            double a = passed < 0 ? 0.06 * ArtsGeometry.smooth(t / 3)
                    : 0.06 + 0.42 * Math.exp(-passed * 7);
            double dissolve = Math.clamp(passed * 3.5, 0, 1);
            if (a * linger <= 0.004) {
                continue;
            }
            // Ghosts close to the camera fade out so they do not fill the view.
            Vec3 feet = along(pts, u, f.camera, 0);
            // The figure's chest is used for distance, fading from 0.8 to 2.3 blocks from the
            // camera.
            double eye = Math.clamp((feet.add(0, height * 0.6, 0).length() - 0.8) / 1.5, 0, 1);
            if (a * linger * eye <= 0.004) {
                continue;
            }
            // Each ghost leans slightly its own way.
            double lean = (ArtsGeometry.hash(seed, 130 + g) - 0.5) * 0.12;
            double turn = ArtsGeometry.hash(seed, 140 + g) * TAU;
            Vec3 tilt = new Vec3(Math.cos(turn) * lean, 1, Math.sin(turn) * lean)
                    .normalize();
            double rise = dissolve * height * 0.5;
            double shrink = 1 - 0.75 * dissolve;
            // A spine up the figure, rising and shortening as it dissolves.
            spine.clear();
            for (double at : GHOST_AT) {
                spine.add(feet.add(tilt.scale(rise + at * height * (1 - 0.3 * dissolve))));
            }
            double w = width;
            ArtsGeometry.tube(v, m, spine, 8,
                    k -> w * shrink * GHOST[Math.min(GHOST.length - 1,
                            (int) Math.round(k * (GHOST.length - 1)))],
                    k -> a * linger * eye * (1 - 0.5 * k * dissolve), CYAN,
                    frac(t * 0.03 + ArtsGeometry.hash(seed, 150 + g)), 1);
        }
    }

    /** The burst at the end of the logged path over the first ten ticks: floor rings when flat, glows otherwise. */
    private static void fell(VertexConsumer v, Matrix4f m, ArtsFrame f, List<Vec3> pts,
                             double t, boolean flat) {
        // Only the first ten ticks; nothing without a logged point.
        if (pts.isEmpty() || t > 10) {
            return;
        }
        Vec3 at = pts.getLast();
        double fade = Math.pow(1 - t / 10.0, 2);
        Vec3 ground = new Vec3(at.x, floor(at.x, at.y, at.z,
                Math.max(0.3, f.e.vector().y) * 0.45) + 0.05, at.z).subtract(f.camera);
        if (flat) {
            ArtsGeometry.ring(v, m, ground, UP, 0.40 + 2.2 * ArtsGeometry.easeOut(t / 10.0), 0.12, 40, CYAN, 0.7 * fade, 0, 3);
            ArtsGeometry.ring(v, m, ground.add(0, 0.01, 0), UP, 0.30 + 1.4 * ArtsGeometry.easeOut(t / 8.0), 0.05, 32, BRASS, 0.6 * fade, 0, 2);
        } else {
            Quaternionf cam = ArtsGeometry.camera();
            ArtsGeometry.glow(v, m, cam, ground.add(0, 1.0, 0), 2.4 * (1 + t * 0.08), CYAN, 0.55 * fade);
            ArtsGeometry.glow(v, m, cam, ground.add(0, 1.0, 0), 0.9, WHITE, 0.8 * fade);
        }
    }

    /**
     * A glass sphere over the destination that shatters: its panes drop out one by one over nine
     * ticks, and shards fly out and sink for a while longer.
     */
    private static void glass(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f,
                              double t, double height, int seed) {
        // t counts from the break; the sphere is gone after 32 ticks, when the last shard has also
        // faded.
        if (t < 0 || t > 32) {
            return;
        }
        Vec3 center = f.origin.add(0, height * 0.5, 0);
        double radius = Math.max(0.8, height * 0.62);
        // Dimmed when the camera is inside the sphere.
        double inside = center.length() < radius + 0.2 ? 0.4 : 1.0;

        // The sphere as 8 by 6 curved panes, each lost at its own moment.
        double x = t / 9.0;
        if (x < 1) {
            double body = pass == 1 ? 0.5 * Math.pow(1 - x, 1.5) : 0.75 * Math.pow(1 - x, 3);
            int shade = pass == 1 ? GLASS : CYAN;
            // Scaled by 1.25 so every pane's random threshold, at most 1, is passed and fully
            // faded before x reaches 1.
            double gone = x * 1.25;
            double r = radius * (1 + 0.08 * x); // swells slightly as it breaks
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 6; j++) {
                    // Each pane fades over 0.15 of the break once gone passes its own hashed
                    // moment.
                    double lost = ArtsGeometry.smooth((gone - ArtsGeometry.hash(seed + 31, i * 17 + j)) / 0.15);
                    double a = body * inside * (1 - lost);
                    if (a <= 0.004) {
                        continue;
                    }
                    double az0 = TAU * i / 8, az1 = TAU * (i + 1) / 8;
                    double p0 = Math.PI * j / 6, p1 = Math.PI * (j + 1) / 6;
                    // Each pane moves outward from its own centre as it goes.
                    double pm = (p0 + p1) / 2, am = (az0 + az1) / 2;
                    Vec3 out = new Vec3(Math.sin(pm) * Math.cos(am),Math.cos(pm),
                            Math.sin(pm) * Math.sin(am)).scale(0.30 * lost);
                    pane(v, m, center.add(out), r, p0, p1, az0, az1, shade, a);
                }
            }
        }

        // Shards: staggered, each with its own direction and spin, drifting out then sinking.
        int shards = 14;
        for (int k = 0; k < shards; k++) {
            // Shards start between 1 and 4 ticks after the break and last 26 ticks each.
            double tk = t - 1.0 - 3.0 * ArtsGeometry.hash(seed, 200 + k);
            if (tk < 0 || tk > 26) {
                continue;
            }
            // Spread evenly over the sphere.
            double y = 1 - 2.0 * (k + 0.5) / shards;
            double across = Math.sqrt(Math.max(0, 1 - y * y));
            double phi = k * 2.39996 + ArtsGeometry.hash(seed, 210 + k) * 0.6; // golden-angle spread
            Vec3 dir = new Vec3(Math.cos(phi) * across, y, Math.sin(phi) * across);
            // Decelerating outward, with a slight sink.
            double speed = 0.07 + 0.09 * ArtsGeometry.hash(seed, 220 + k);
            // Travel approaches speed times 7 blocks; the sink grows with the square of time.
            double travel = speed * 7.0 * (1 - Math.exp(-tk / 7.0));
            Vec3 at = center.add(dir.scale(radius + travel))
                    .add(0, -0.005 * tk * tk, 0);
            // Shards within 0.6 blocks of the camera are hidden, full from 1.4.
            double eye = ArtsGeometry.smooth((at.length() - 0.6) / 0.8);
            if (eye <= 0.004) {
                continue;
            }
            Vec3 axis = ArtsGeometry.perpendicular(dir);
            Vec3 spin = ArtsGeometry.rotate(axis, dir,
                    tk * (0.25 + 0.35 * ArtsGeometry.hash(seed, 230 + k)) + ArtsGeometry.hash(seed, 240 + k) * TAU);
            double len = 0.14 + 0.18 * ArtsGeometry.hash(seed, 250 + k);
            double wide = 0.04 + 0.035 * ArtsGeometry.hash(seed, 260 + k);
            double a = (1 - ArtsGeometry.smooth(tk / 26.0)) * inside * eye;
            Vec3 tail = at.subtract(spin.scale(len / 2));
            Vec3 tip = at.add(spin.scale(len / 2));
            if (pass == 1) {
                ArtsGeometry.spindle(v, m, tail, tip, wide, 0.45, 4, 0, GLASS, 0.6 * a);
            } else {
                ArtsGeometry.spindle(v, m, tail, tip, wide * 0.8, 0.45, 4, 0, CYAN, 0.45 * a);
            }
        }
    }

    /**
     * One curved pane of the sphere between polar angles p0 and p1 and azimuths az0 and az1,
     * drawn as two by two quads with their corners on the sphere.
     */
    private static void pane(VertexConsumer v, Matrix4f m, Vec3 center, double radius,
                             double p0, double p1, double az0, double az1, int rgb, double alpha) {
        for (int a = 0; a < 2; a++) for (int b = 0; b < 2; b++) {
            double pa = p0 + (p1 - p0) * a / 2.0, pb = p0 + (p1 - p0) * (a + 1) / 2.0;
            double za = az0 + (az1 - az0) * b / 2.0, zb = az0 + (az1 - az0) * (b + 1) / 2.0;
            paneVertex(v, m, center, radius, pa, za, rgb, alpha);
            paneVertex(v, m, center, radius, pb, za, rgb, alpha);
            paneVertex(v, m, center, radius, pb, zb, rgb, alpha);
            paneVertex(v, m, center, radius, pa, zb, rgb, alpha);
        }
    }

    /**
     * One corner of a curved pane, on the sphere, shaded by its rim term and faded close to the camera.
     */
    private static void paneVertex(VertexConsumer v, Matrix4f m, Vec3 center, double radius,
                                   double polar, double azimuth, int rgb, double alpha) {
        Vec3 n = new Vec3(Math.sin(polar) * Math.cos(azimuth), Math.cos(polar), Math.sin(polar) * Math.sin(azimuth));
        Vec3 p = center.add(n.scale(radius));
        // Corners near the camera fade to as little as 6 percent so the sphere does not cover the
        // view from inside.
        double near = Math.clamp(p.length() / (1.5 + radius * 0.2), 0.06, 1.0);
        ArtsGeometry.vertex(v, m, p, 3 * azimuth / TAU, 2 * polar / Math.PI, rgb,
                alpha * ArtsGeometry.rim(n, p) * near);
    }

    /** The large dial at the destination: it opens once the glass breaks and fades over the last 14 ticks. */
    private static void bigDial(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f,
                                double t, double crack, double life, double height) {
        double since = t - crack;
        if (since < 0) {
            return;
        }
        // Fades in over 4 ticks after the break and out over the last 14 ticks of the life.
        double a = ArtsGeometry.smooth(since / 4.0) * (1 - ArtsGeometry.smooth((t - (life - 14)) / 14.0)) * f.presence;
        if (a <= 0.004) {
            return;
        }
        int seed = f.seed();
        // Sized to a 1.8-block height, but never below 0.7 of that.
        double scale = Math.max(0.7, height / 1.8);
        double R = (1.2 + 1.3 * ArtsGeometry.easeOut(since / 10.0)) * scale; // grows as it opens
        Vec3 feet = f.world(f.origin);
        Vec3 world = new Vec3(feet.x, floor(feet.x, feet.y, feet.z,
                Math.max(0.3, f.e.vector().y) * 0.45) + 0.06, feet.z);
        Vec3 center = world.subtract(f.camera);
        // Both hands wind backward as it opens: the minute hand three turns, the hour hand a quarter.
        double spun = ArtsGeometry.easeOut(since / 24.0);
        double minute = ArtsGeometry.hash(seed, 5) * TAU - TAU * 3 * spun;
        double hourAngle = ArtsGeometry.hash(seed, 6) * TAU - TAU / 4 * spun;

        switch (pass) {
            case 0 -> ArtsGeometry.ring(v, m, center, UP, R * 0.5, R, 40, DEEP, 0.22 * a, 0, 2);
            case 4 -> {
                int brass = ArtsGeometry.shade(BRASS, world.add(0, 0.5, 0));
                ticks(v, m, center, UP, R, 0.045, brass, 0.85 * a,
                        k -> ArtsGeometry.backOut((since - 4 * ArtsGeometry.hash(seed, 300 + k)) / 5), k -> 0.0);
                hand(v, m, center, clock(hourAngle), UP, R, 0.5, 0.080, 0.05, brass, 0.9 * a);
                hand(v, m, center, clock(minute), UP, R, 0.88, 0.045, 0.07,
                        ArtsGeometry.shade(STEEL, world.add(0, 0.5, 0)), 0.9 * a);
            }
            case 13 -> {
                Quaternionf cam = ArtsGeometry.camera();
                ArtsGeometry.glow(v, m, cam, center.add(0, 0.08, 0), 0.5 * scale, BRASS, 0.5 * a);
                ArtsGeometry.glow(v, m, cam, center.add(0, 0.09, 0), 0.18, WHITE, 0.8 * a);
            }
            case 14 -> {
                ArtsGeometry.ring(v, m, center.add(0, 0.02, 0), UP, R, 0.12, 56, CYAN, 0.6 * a, frac(-t * 0.03), 4);
                ArtsGeometry.ring(v, m, center.add(0, 0.02, 0), UP, R * 0.78, 0.05, 48, BRASS, 0.4 * a, frac(t * 0.02), 3);
                arc(v, m, center.add(0, 0.03, 0), R * 0.5, R * 0.8, minute, minute + 1.3, 10, CYAN,
                        u -> 0.35 * a * (1 - spun) * (1 - u) * (1 - u));
            }
        }
    }

    // ===== Particles ==============================================================================

    @Override
    public void tick(ArtsFrame f) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || f.charging()) {
            return;
        }
        // The burst is played once per effect id, not once per tick.
        if (f.part() == 1 && !ArtsPhoton.played(f.e.id(), "sparks")) {
            ArtsPhoton.mark(f.e.id(), "sparks");
            List<Vec3> pts = f.e.points();
            RandomSource r = level.random;
            boolean own = f.ownView();
            Vec3 eye = f.camera;
            // Sparks at the end of the logged path. In one's own view close by they start in a
            // ring around it and move outward, clear of the camera.
            if (!pts.isEmpty()) {
                Vec3 fell = pts.getLast();
                // Only in one's own view and within 1.6 blocks of the eye do the sparks start 1.3
                // to 1.7 blocks out and move away.
                boolean near = own && fell.add(0, 1.0, 0).distanceTo(eye) < 1.6;
                for (int k = 0; k < 10; k++) {
                    double ang = r.nextDouble() * TAU;
                    double out = near ? 1.3 + 0.4 * r.nextDouble() : 0;
                    level.addParticle(ParticleTypes.END_ROD,
                            fell.x + Math.cos(ang) * out, fell.y + 1.0, fell.z + Math.sin(ang) * out,
                            (r.nextDouble() - 0.5) * 0.25 + (near ? Math.cos(ang) * 0.05 : 0),
                            r.nextDouble() * 0.15,
                            (r.nextDouble() - 0.5) * 0.25 + (near ? Math.sin(ang) * 0.05 : 0));
                }
            }
            // Motes at the destination; in one's own view they form a ring around it instead.
            Vec3 at = f.e.origin();
            double height = Math.max(0.4, f.e.radius());
            for (int k = 0; k < 16; k++) {
                double x = (r.nextDouble() - 0.5) * 1.4;
                double z = (r.nextDouble() - 0.5) * 1.4;
                // In one's own view the motes sit 1.1 to 1.6 blocks out, clear of the camera at
                // the destination.
                if (own) {
                    double ang = r.nextDouble() * TAU;
                    double out = 1.1 + 0.5 * r.nextDouble();
                    x = Math.cos(ang) * out;
                    z = Math.sin(ang) * out;
                }
                level.addParticle(ParticleTypes.REVERSE_PORTAL, at.x + x,
                        at.y + r.nextDouble() * height, at.z + z, 0, 0, 0);
            }
        }
    }

    @Override
    public int fade() {
        return 18;
    }
}
