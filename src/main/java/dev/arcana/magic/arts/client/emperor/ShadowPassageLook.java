package dev.arcana.magic.arts.client.emperor;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsCharge;
import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.ArtsPhoton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;

/**
 * Shadow passage visuals.
 * <ul>
 *   <li>part 0: night - a dark dome over the floor with wisps and motes</li>
 *   <li>part 1: the hop - pools at the departure and arrival points, drains,
 *       smoke, a body-shaped shadow, tendrils, sparks and a streak between</li>
 *   <li>part 2: shadows orbiting the body</li>
 *   <li>part 3: a veil looped around the target's head</li>
 * </ul>
 * Floor-bound geometry is resolved onto the world floor through {@link #floor}.
 * @see ArtsLook
 */
public final class ShadowPassageLook implements ArtsLook {
    private static final int SHADOW = 0x0A0712;
    private static final int DEEP = 0x2A1540;
    private static final int RIM = 0x7A4CFF;
    private static final int COLD = 0xC8B8FF;

    // hop timing: pools open over OPEN ticks, then close from CLOSE over OVER ticks
    private static final double OPEN = 4.0;
    private static final double DEPART_CLOSE = 14.0;
    private static final double DEPART_OVER = 12.0;
    private static final double ARRIVE_CLOSE = 16.0;
    private static final double ARRIVE_OVER = 14.0;

    // polar extent of the night shell, reaching a little past the equator
    private static final double BELOW = Math.PI / 2.0 + Math.asin(0.375);

    /**
     * The fraction of the shell's polar range that lies above the equator. BELOW is about pi/2 +
     * 0.384, so EQUATOR is about 0.80; the shell's normalised latitude reaches 1 at the lower
     * edge.
     */
    private static final double EQUATOR = (Math.PI / 2.0) / BELOW;

    @Override
    public int passes(ArtsFrame f) {
        // While charging, the pass set and drawing are fully handed to ArtsCharge.
        if (f.charging()) {
            return ArtsCharge.PASSES;
        }
        int m = 0;
        switch (f.part()) {
            // Night and the hop use passes 0, 2, 14 and 13, matching the cases in their pass
            // switches.
            case 0, 1 -> m = ArtsGeometry.mask(0, 2, 14, 13);
            case 2 -> m = ArtsGeometry.mask(0, 13);
            case 3 -> m = ArtsGeometry.mask(0, 14);
        }
        return m;
    }

    @Override
    public void draw(int pass, VertexConsumer v, Matrix4f pose, ArtsFrame f) {
        if (f.charging()) {
            ArtsCharge.draw(pass, v, pose, f, RIM, SHADOW);
            return;
        }
        switch (f.part()) {
            case 0 -> night(pass, v, pose, f);
            case 1 -> hop(pass, v, pose, f);
            case 2 -> shadows(pass, v, pose, f);
            case 3 -> veil(pass, v, pose, f);
            default -> { }
        }
    }


    /**
     * Cached floor height under a world column, cleared every 10 game ticks.
     * Wide reads climb and sink further than narrow ones.
     */
    private static final Map<Long, Double> FLOORS = new HashMap<>();
    private static long floorsTick = Long.MIN_VALUE;

    static double floor(double lx, double y, double lz, boolean wide) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return Double.NaN;
        }
        // Cache epoch: the game time divided by 10, so every read within the same ten-tick window
        // reuses a height. When the epoch changes the whole map is dropped, which keeps it from
        // growing without bound.
        long tick = level.getGameTime() / 10L;
        if (tick != floorsTick) {
            FLOORS.clear();
            floorsTick = tick;
        }
        int x = Mth.floor(lx), yy = Mth.floor(y), z = Mth.floor(lz);
        // Packs the block position and the wide flag into one key: shifting left by one frees the
        // low bit, so a wide and a narrow read of the same block are cached apart. The shift drops
        // the top bit of the packed position, which the flag bit replaces.
        long key = BlockPos.asLong(x, yy, z) << 1 | (wide ? 1L : 0L);
        Double hit = FLOORS.get(key);
        if (hit != null) {
            return hit;
        }
        // Wide reads may climb 4 blocks and sink 14; narrow ones climb 2 and sink 8. A NaN result
        // is cached as well, so a column with no floor is not scanned again until the next epoch.
        double floor = scan(level, x, yy, z, wide ? 4 : 2, wide ? 14 : 8);
        FLOORS.put(key, floor);
        return floor;
    }

    /** Top of the first collision surface at or below the column; NaN when none is found. */
    private static double scan(ClientLevel level, int x, int y, int z,
            int rise, int sink) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(x, y, z);
        // starting inside a solid block: climb to the first open one
        int risen = 0;
        // An empty collision shape means open space. A start inside a solid block climbs until it
        // reaches open space, and gives up with NaN after rise steps, so a column buried deeper
        // than that has no floor.
        while (!level.getBlockState(p)
                .getCollisionShape(level, p).isEmpty()) {
            if (risen++ >= rise) {
                return Double.NaN;
            }
            p.move(Direction.UP);
        }
        // walk down to the first solid block
        for (int i = 0; i < sink; i++) {
            p.move(Direction.DOWN);
            VoxelShape shape = level.getBlockState(p)
                    .getCollisionShape(level, p);
            if (!shape.isEmpty()) {
                // The floor is the top of the shape, capped at one block. A slab gives y + 0.5 and
                // a full block gives y + 1.
                return p.getY() + Math.min(1.0, shape.max(Direction.Axis.Y));
            }
        }
        return Double.NaN;
    }

    /** World point resolved onto the floor below it; raw when unresolved. */
    private static Vec3 floorOf(Vec3 world) {
        // The sample starts half a block above the point, so a point resting exactly on a surface
        // still reads that surface and not the block below it.
        double y = floor(world.x, world.y + 0.5, world.z, false);
        return Double.isNaN(y) ? world
                : new Vec3(world.x, y, world.z);
    }

    /**
     * A translucent rotated grid draped over the world floor and cut to a
     * soft disc. Unresolved samples use the centre's height; for wide reads
     * they are hidden instead.
     */
    private static void floorDisc(VertexConsumer v, Matrix4f pose, Vec3 camera,
            Vec3 centre, double radius, double spin, int rgb, double alpha,
            boolean wide) {
        if (alpha <= 0.004 || radius <= 0.03) {
            return;
        }
        // grid resolution grows with the radius
        int n = (int) Math.clamp(radius * 1.5, 4.0, 20.0);
        double s = Math.sin(spin);
        double c = Math.cos(spin);
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                floorVertex(v, pose, camera, centre, radius, c, s,
                        i / (double) n, j / (double) n, rgb, alpha, wide);
                floorVertex(v, pose, camera, centre, radius, c, s,
                        i / (double) n, (j + 1) / (double) n, rgb, alpha,
                        wide);
                floorVertex(v, pose, camera, centre, radius, c, s,
                        (i + 1) / (double) n, (j + 1) / (double) n, rgb, alpha,
                        wide);
                floorVertex(v, pose, camera, centre, radius, c, s,
                        (i + 1) / (double) n, j / (double) n, rgb, alpha,
                        wide);
            }
        }
    }

    private static void floorVertex(VertexConsumer v, Matrix4f pose,
            Vec3 camera, Vec3 centre, double radius, double c, double s,
            double au, double bv, int rgb, double alpha, boolean wide) {
        // au and bv run from 0 to 1 and are mapped to -radius..+radius on each axis before the
        // spin rotation is applied.
        double lx = (2 * au - 1) * radius;
        double lz = (2 * bv - 1) * radius;
        // rotate in the plane, sample the world floor
        double wx = centre.x + lx * c - lz * s;
        double wz = centre.z + lx * s + lz * c;
        double y = floor(wx, centre.y + 0.5, wz, wide);
        // unresolved wide samples are hidden
        double falloff = 1.0;
        if (Double.isNaN(y)) {
            y = centre.y;
            if (wide) {
                falloff = 0.0;
            }
        }
        // The 0.04 lift keeps the disc just above the floor so it does not z-fight with the block
        // surface.
        Vec3 p = new Vec3(wx - camera.x, y + 0.04 - camera.y, wz - camera.z);
        // soft circular rim, dimmed close to the camera
        double r = Math.sqrt((2 * au - 1) * (2 * au - 1)
                + (2 * bv - 1) * (2 * bv - 1));
        // Near the camera the alpha scales from 0.25 at 1.2 blocks up to full at 4.7 blocks. It is
        // never fully hidden, because the lower clamp is 0.25.
        alpha *= falloff * ArtsGeometry.smooth((1.06 - r) / 0.08)
                * Math.clamp((p.length() - 1.2) / 3.5, 0.25, 1.0);
        ArtsGeometry.vertex(v, pose, p, au, bv, rgb, alpha);
    }

    /**
     * Scales an alpha curve to 0 wherever the spine passes close to the
     * camera.
     */
    private static DoubleUnaryOperator clearOfEyes(
            List<Vec3> spine, DoubleUnaryOperator alpha) {
        // The lambda's t is mapped to the nearest spine node. Spine points are camera-relative, so
        // length() is the distance to the eye: alpha is 0 within 1.2 blocks and full from 3.7
        // blocks on.
        final int last = spine.size() - 1;
        return t -> alpha.applyAsDouble(t) * Math.clamp(
                (spine.get(Math.clamp(Math.round(t * last), 0, last)).length()
                        - 1.2) / 2.5, 0.0, 1.0);
    }

    // --- 1. THE HOP (part 1) ------------------------------------------------

    private void hop(int pass, VertexConsumer v, Matrix4f pose, ArtsFrame f) {
        List<Vec3> pts = f.e.points();
        if (pts.size() < 2) {
            return;
        }
        // The x component of the vector above 0.5 speeds the hop's timeline up by half, so every
        // timed stage runs 1.5 times faster.
        double t = f.age * (f.e.vector().x > 0.5 ? 1.5 : 1.0);
        double R = f.e.radius();
        // Only a rounded vector.y of 0 counts as the caster. The caster's hop also draws the
        // drain, more smoke columns and more tendrils.
        boolean caster = Math.round(f.e.vector().y) == 0;
        int seed = f.seed();

        // the departure pool sits on the local floor; the arrival point is used as given
        Vec3 exit = pts.get(0), enter = pts.get(1);
        // Only the departure point is resolved onto the floor. The arrival point is used as given,
        // so its pool sits at the landing's own height.
        Vec3 floorExit = floorOf(exit), floorEnter = enter;
        Vec3 ep = floorExit.subtract(f.camera);
        Vec3 lp = floorEnter.subtract(f.camera);

        double height = f.target != null ? f.targetHeight : 1.8;
        double width = f.target != null ? f.targetWidth : 0.6;
        boolean humanoid = f.target == null || f.target instanceof Player;
        boolean mine = f.ownView();
        // Drain, smoke, shape, tendrils and sparks are skipped beyond 96 blocks from the camera;
        // the pools and the streak are still drawn.
        boolean exitNear = ep.length() < 96.0;
        boolean enterNear = lp.length() < 96.0;

        // Each pool's openness follows backOut over the first OPEN ticks, then eases to 0 from
        // close to close + over. With the departure values it is gone by tick 26, and with the
        // arrival values by tick 30.
        double openExit = open(t, DEPART_CLOSE, DEPART_OVER);
        double openEnter = open(t, ARRIVE_CLOSE, ARRIVE_OVER);

        switch (pass) {
            case 0 -> {
                // both pools, each with its own seed
                pool(v, pose, f, floorExit, R * openExit, seed, openExit);
                pool(v, pose, f, floorEnter, R * openEnter, seed + 7, openEnter);

                if (exitNear) {
                    // drain and smoke at the departure, and a body-shaped shadow
                    // sinking into the floor
                    if (caster) {
                        drain(v, pose, ep, R, t, seed, false);
                    }
                    smoke(v, pose, ep, R, t, seed, caster ? 6 : 4);
                    double grow = ArtsGeometry.easeIn(t / 9.0);
                    // The opacity holds at 0.85 until tick 7, then falls to 0 by tick 11.
                    double sink = (1.0 - ArtsGeometry.smooth((t - 7.0) / 4.0)) * 0.85;
                    // drop moves the shadow's feet down to the floor and then further by up to
                    // 1.08 of its height as grow eases to 1 over 9 ticks. Near the end the whole
                    // body lies below the floor.
                    double drop = exit.y - floorExit.y + height * 1.08 * grow;
                    shape(v, pose, exit.subtract(f.camera).add(0, -drop, 0), height, width, humanoid,
                            t, seed, 1.0, sink);
                }
                if (enterNear) {
                    // tendrils pulling up out of the landing void
                    tendrils(v, pose, lp, R, t, seed + 13, height,
                            caster ? 7 : 5, mine);
                    // The arriving body-shaped shadow is skipped in the caster's own view.
                    if (!mine) {
                        // The arrival shadow rises from a full height below the feet to its place
                        // over 5 ticks. From tick 3 on it sinks again by up to 0.5 blocks over 10
                        // ticks.
                        double rise = height * (1.0 - ArtsGeometry.easeOut(t / 5.0))
                                - 0.5 * ArtsGeometry.easeIn((t - 3.0) / 10.0);
                        double expand = 1.1 + 0.35 * ArtsGeometry.smooth((t - 2.0) / 10.0);
                        shape(v, pose, enter.subtract(f.camera).add(0, -rise, 0), height,
                                width, humanoid, t, seed + 5, expand,
                                0.7 * (1.0 - ArtsGeometry.smooth((t - 2.0) / 10.0)));
                    }
                }
            }
            case 2 -> {
                // dark streak body and dark edges around both pools
                streak(pass, v, pose, f, floorExit, floorEnter, R, t, seed);
                edge(v, pose, f, floorExit, R * openExit, R * 0.7, seed, SHADOW,
                        0.55 * openExit, 0.05, false);
                edge(v, pose, f, floorEnter, R * openEnter, R * 0.7, seed + 7, SHADOW,
                        0.55 * openEnter, 0.05, false);
            }
            case 13 -> {
                streak(pass, v, pose, f, floorExit, floorEnter, R, t, seed);
                if (enterNear) {
                    sparks(v, pose, f, lp, R, t, seed, mine);
                }
            }
            case 14 -> {
                // bright streak and bright pool rims
                streak(pass, v, pose, f, floorExit, floorEnter, R, t, seed);
                edge(v, pose, f, floorExit, R * openExit, R * 0.26, seed, RIM,
                        0.75 * openExit, 0.07, false);
                edge(v, pose, f, floorEnter, R * openEnter, R * 0.26, seed + 7, RIM,
                        0.75 * openEnter, 0.07, false);
                // the caster's drain also gets a pale highlight
                if (caster && exitNear) {
                    drain(v, pose, ep, R, t, seed, true);
                }
            }
            default -> { }
        }
    }

    private static double open(double t, double close, double over) {
        // backOut can overshoot 1 while opening, so a pool briefly grows past its full radius R
        // before it settles.
        return ArtsGeometry.backOut(t / OPEN) * (1.0 - ArtsGeometry.easeIn((t - close) / over));
    }

    /** A pool: a dark disc under a smaller counter-rotating deep disc, both resolved onto the floor. */
    private static void pool(VertexConsumer v, Matrix4f pose, ArtsFrame f, Vec3 center,
            double radius, int seed, double open) {
        if (radius <= 0.03) {
            return;
        }
        // A pool reaches full darkness once it is about 71% open (1 / 1.4), so its darkness
        // saturates before its size does.
        double pulse = Math.min(1.0, open * 1.4);
        floorDisc(v, pose, f.camera, center, radius,
                ArtsGeometry.hash(seed, 1) * 6.0 + f.now * 0.021, SHADOW, 0.9 * pulse, false);
        floorDisc(v, pose, f.camera, center, radius * 0.78,
                ArtsGeometry.hash(seed, 2) * 6.0 - f.now * 0.033, DEEP, 0.5 * pulse, false);
    }

    /**
     * The drain: curved fibres spiralling inward and down into the pool.
     * {@code light} draws a pale highlight on the fibre heads instead of the
     * dark tubes.
     */
    private static void drain(VertexConsumer v, Matrix4f pose, Vec3 center, double R,
            double age, int seed, boolean light) {
        for (int i = 0; i < 9; i++) {
            double phase = ArtsGeometry.hash(seed, i + 20) * 3.0;
            double life = 7.0 + ArtsGeometry.hash(seed, i + 30) * 5.0;
            double a = (age - phase) / life;
            // a is this fibre's progress through its 7 to 12 tick life. It runs past 1 up to 1.6
            // so the tail can catch up with the head after the head has stopped.
            if (a <= 0.0 || a >= 1.6) {
                continue;
            }
            // visible window of the spiral: the head stops at the end, the tail keeps following
            double head = Math.min(1.0, a), tail = Math.max(0.0, a - 0.5);
            if (head - tail < 0.02) {
                continue;
            }
            // 2.39996 radians is the golden angle, which spreads the fibre starting angles evenly
            // around the pool.
            double start = i * 2.39996 + ArtsGeometry.hash(seed, i + 40) * 0.8;  // golden angle, fanned out
            double curl = (ArtsGeometry.hash(seed, i + 50) < 0.5 ? -1 : 1)
                    * (1.5 + ArtsGeometry.hash(seed, i + 60) * 1.8);
            double reach = R * (2.1 + ArtsGeometry.hash(seed, i + 70) * 1.4);
            double sinkTo = 0.2 + ArtsGeometry.hash(seed, i + 80) * 1.8;
            double thick = R * (0.055 + 0.05 * ArtsGeometry.hash(seed, i + 90));
            double fade = 1.0 - ArtsGeometry.smooth((a - 1.0) / 0.6);
            // the [tail, head] window sampled along the spiral
            var spine = new ArrayList<Vec3>(10);
            for (int k = 0; k <= 9; k++) {
                double q = tail + (head - tail) * k / 9.0;
                double ang = start + curl * q;
                // The radius shrinks to 0 as q reaches 1, so every fibre ends at the pool centre
                // while its height eases from sinkTo toward 0.9.
                double r = reach * Math.pow(1.0 - q, 1.25);
                spine.add(center.add(
                        Math.cos(ang) * r, sinkTo + (0.9 - sinkTo) * q, Math.sin(ang) * r));
            }
            if (light) {
                // pale thread on the last part of the fibre
                ArtsGeometry.ribbon(v, pose, spine.subList(6, 10),
                        t -> thick * 0.45 * t,
                        t -> 0.45 * fade * t, COLD, -age * 0.1, 1.0);
            } else {
                // the fibre thickens toward the head and fades in from the tail
                ArtsGeometry.tube(v, pose, spine, 5,
                        t -> thick * (0.2 + 0.8 * t),
                        clearOfEyes(spine, t -> 0.75 * fade * ArtsGeometry.smooth(t * 3.0)), SHADOW,
                        -age * 0.08, 1.0);
            }
        }
    }

    /** Dark smoke columns rising from the draining hole. */
    private static void smoke(VertexConsumer v, Matrix4f pose, Vec3 exit, double R,
            double age, int seed, int count) {
        for (int i = 0; i < count; i++) {
            double phase = 1.0 + ArtsGeometry.hash(seed, i + 100) * 5.0;
            double life = 16.0 + ArtsGeometry.hash(seed, i + 110) * 10.0;
            double t = (age - phase) / life;
            if (t <= 0.0 || t >= 1.0) {
                continue;
            }
            double ang = i * 2.39996 + ArtsGeometry.hash(seed, i + 120) * 1.2;
            double at = R * (0.5 + 0.45 * ArtsGeometry.hash(seed, i + 130));
            Vec3 base = exit.add(Math.cos(ang) * at, 0.05, Math.sin(ang) * at);
            double height = (1.3 + 1.7 * ArtsGeometry.hash(seed, i + 140))
                    * ArtsGeometry.easeOut(Math.min(1.0, t * 1.7));
            // The lean runs from -0.33 to +0.77, so most columns bend outward from the hole.
            double lean = (ArtsGeometry.hash(seed, i + 150) - 0.3) * 1.1;
            // the column as a wire rising with a quadratic lean and noisy sway
            var spine = new ArrayList<Vec3>(9);
            for (int k = 0; k <= 8; k++) {
                double q = k / 8.0;
                double sx = ArtsGeometry.noise(q * 2.2 + age * 0.12, seed + i * 7) * 0.35 * q;
                double sz = ArtsGeometry.noise(q * 2.2 + age * 0.12 + 40.0, seed + i * 7) * 0.35 * q;
                spine.add(base.add(Math.cos(ang) * lean * q * q + sx, height * q,
                        Math.sin(ang) * lean * q * q + sz));
            }
            double thick = R * (0.09 + 0.07 * ArtsGeometry.hash(seed, i + 160));
            // The smoke fades in over the first 15% of its life, starts to fade at 40%, and is
            // gone by the end of its life.
            double fade = ArtsGeometry.smooth(t / 0.15) * (1.0 - ArtsGeometry.smooth((t - 0.4) / 0.6));
            ArtsGeometry.tube(v, pose, spine, 6,
                    s -> thick * (1.0 - 0.5 * s) * (1.0 + 0.6 * s * t),
                    clearOfEyes(spine, s -> 0.6 * fade * (1.0 - 0.75 * s)), SHADOW,
                    -age * 0.05 + i * 0.3, 1.5);
        }
    }

    /**
     * The body-shaped shadow: a noisy vertical spine wrapped in a tube whose
     * girth follows a humanoid profile, or a generic capsule otherwise.
     * {@code swell} enlarges it; {@code sink} is its opacity.
     */
    private static void shape(VertexConsumer v, Matrix4f pose, Vec3 feet, double height,
            double width, boolean humanoid, double age, int seed, double swell, double sink) {
        if (sink <= 0.004 || height <= 0.05) {
            return;
        }
        var spine = new ArrayList<Vec3>(15);
        for (int i = 0; i <= 14; i++) {
            double u = i / 14.0;
            double wob = 0.05 * ArtsGeometry.noise(u * 3.0 + age * 0.4, seed);
            spine.add(feet.add(wob, height * u, 0.05 * ArtsGeometry.noise(u * 3.0 + age * 0.4, seed + 3)));
        }
        // humanoid outline follows the subject; stand-ins get a generic capsule
        double scale = height / 1.8;
        double half = width * 0.5;
        ArtsGeometry.tube(v, pose, spine, 8, t -> {
            // The girth is noise-modulated by up to plus or minus 12%, so the outline breathes
            // over time.
            double bulge = 1.0 + 0.12 * ArtsGeometry.noise(t * 8.0 + age * 0.6, seed + 5);
            double girth = humanoid
                    ? scale * profile(t)
                    : half * Math.sqrt(Math.max(0.0, Math.sin(Math.PI * Math.min(1.0, 0.08 + t * 0.92))));
            return swell * bulge * girth;
        }, clearOfEyes(spine, t -> sink), SHADOW, age * 0.03, 1.0);
    }

    /** Body girth fraction: legs, torso, shoulders, neck and head, as the spine walks up. */
    private static double profile(double t) {
        if (t < 0.45) {
            return 0.15 + 0.03 * t / 0.45;
        }          // legs to the hips
        if (t < 0.62) {
            return mixd(0.18, 0.26, ArtsGeometry.smooth((t - 0.45) / 0.17));
        }  // torso out to the shoulders
        if (t < 0.76) {
            return mixd(0.26, 0.29, ArtsGeometry.smooth((t - 0.62) / 0.14));
        }  // broadest at the chest
        if (t < 0.83) {
            return mixd(0.29, 0.09, ArtsGeometry.smooth((t - 0.76) / 0.07));
        }  // neck
        double u = (t - 0.83) / 0.17;
        // At the head, u runs from 0 to 1. The neck term 0.09 * (1 - 1.4u) dominates near the base
        // until the round head term takes over, which joins neck and head without a step.
        double half = Math.max(0.09 * (1 - u * 1.4), 0.15 * Math.sqrt(Math.max(0.0, 1 - (2 * u - 1) * (2 * u - 1))));
        return half; // head silhouette
    }

    private static double mixd(double a, double b, double t) {
        return a + (b - a) * t;
    }

    /** Tendrils pulling up out of the landing void, tapering dark wires. */
    private static void tendrils(VertexConsumer v, Matrix4f pose, Vec3 landing,
            double R, double age, int seed, double height, int count, boolean mine) {
        for (int i = 0; i < count; i++) {
            double phase = ArtsGeometry.hash(seed, i + 200) * 3.0;
            double t = age - phase;
            if (t <= 0.0) {
                continue;
            }
            // Reach overshoots and opens over 6 ticks, then retracts over 9 ticks, starting 7 to
            // 11 ticks after the tendril's phase.
            double reach = ArtsGeometry.backOut(t / 6.0)
                    * (1.0 - ArtsGeometry.easeIn((t - 7.0 - ArtsGeometry.hash(seed, i + 210) * 4.0) / 9.0));
            if (reach <= 0.02) {
                continue;
            }
            double ang = i * 2.39996 + ArtsGeometry.hash(seed, i + 220) * 0.9;
            double d = R * (0.72 + 0.28 * ArtsGeometry.hash(seed, i + 230));
            Vec3 out = new Vec3(Math.cos(ang), 0.0, Math.sin(ang));
            double h = height * (0.6 + 0.55 * ArtsGeometry.hash(seed, i + 240)) * reach;
            // In the caster's own view the tendrils are kept low and nearly straight, so they do
            // not fill the first-person view.
            if (mine) {
                h = Math.min(h, 0.9);
            }
            // how far the tip bends back over the pool
            double pull = mine ? 0.1 : 0.45 + 0.35 * ArtsGeometry.hash(seed, i + 250);
            double sway = ArtsGeometry.noise(age * 0.15, seed + i * 11) * 0.25;
            Vec3 root = landing.add(out.scale(d));
            var spine = ArtsGeometry.curve(List.of(
                    root.add(0, -0.1, 0),
                    root.add(out.scale(0.15 * R)).add(0, h * 0.35, 0),
                    root.add(out.scale(-pull * 0.3 * d + sway)).add(0, h * 0.75, 0),
                    root.add(out.scale(-pull * d)).add(sway, h, -sway)), 10);
            double thick = R * (0.09 + 0.05 * ArtsGeometry.hash(seed, i + 260));
            double shown = Math.min(1.0, reach * 2.0);
            ArtsGeometry.tube(v, pose, spine, 6,
                    s -> thick * (1.0 - 0.85 * s),
                    clearOfEyes(spine, s -> 0.8 * shown), SHADOW, age * 0.06 + i, 1.2);
        }
    }

    /** Cinders rising out of the landing void in rim and pale colours. */
    private static void sparks(VertexConsumer v, Matrix4f pose, ArtsFrame f, Vec3 landing,
            double R, double age, int seed, boolean mine) {
        for (int i = 0; i < 12; i++) {
            double t = (age - ArtsGeometry.hash(seed, i + 300) * 6.0)
                    / (10.0 + ArtsGeometry.hash(seed, i + 310) * 10.0);
            if (t <= 0.0 || t >= 1.0) {
                continue;
            }
            double ang = i * 2.39996 + ArtsGeometry.hash(seed, i + 320) * 2.0 + t * 0.8;
            double d = R * (0.2 + 0.75 * ArtsGeometry.hash(seed, i + 330)) * (1.0 + 0.3 * t);
            double rise = (mine ? 0.5 : 0.6 + 1.8 * ArtsGeometry.hash(seed, i + 340)) * ArtsGeometry.easeOut(t);
            Vec3 p = landing.add(Math.cos(ang) * d, 0.1 + rise, Math.sin(ang) * d);
            ArtsGeometry.glow(v, pose, f.rotation, p, 0.05 + 0.07 * ArtsGeometry.hash(seed, i + 350),
                    ArtsGeometry.hash(seed, i + 360) < 0.3 ? COLD : RIM, 0.85 * Math.sin(Math.PI * t));
        }
    }

    /**
     * The streak along the ground between the pool centres. The path is
     * sampled in world space and each node is resolved onto the local floor,
     * so the streak rides the terrain instead of cutting through it.
     */
    private static void streak(int pass, VertexConsumer v, Matrix4f pose, ArtsFrame f,
            Vec3 exit, Vec3 landing, double R, double age, int seed) {
        Vec3 ex = landing.subtract(exit);
        double gd = Math.sqrt(ex.x * ex.x + ex.z * ex.z);  // ground distance
        // Height difference counts at half weight toward the streak's length, so a mostly vertical
        // hop still produces a streak.
        double len = gd + Math.abs(ex.y) * 0.5;
        if (len < 0.8) {
            return;  // a step in place
        }
        // The head needs len / 9 ticks to cross, clamped to 2.5..7. A 45-block hop therefore takes
        // the maximum of 7 ticks.
        double travel = Math.clamp(len / 9.0, 2.5, 7.0);
        double head = Math.min(1.0, age / travel);
        // The visible part never exceeds 60% of the path, and the tail starts moving only once the
        // head has passed 0.6.
        double tail = Math.max(0.0, head - 0.6);  // capped streak length
        double fade = 1.0 - ArtsGeometry.smooth((age - travel - 3.0) / 14.0);
        if (fade <= 0.004 || head - tail < 0.01) {
            return;
        }
        // The side vector is the horizontal perpendicular of the hop. A purely vertical hop falls
        // back to +x so the warp never divides by zero.
        Vec3 side = gd < 0.001 ? new Vec3(1, 0, 0) : new Vec3(-ex.z / gd, 0, ex.x / gd);
        double warp = Math.min(1.4, len * 0.08);

        // Pass 13 returns before the spine is built: it draws only the bead.
        if (pass == 13) {
            // sparks: a light bead riding the head, no dark body
            double bead = fade * (1.0 - ArtsGeometry.smooth((age - travel) / 3.0));
            if (bead > 0.004) {
                ArtsGeometry.glow(v, pose, f.rotation,
                        along(exit, landing, side, head, len, warp, seed, 0.14)
                                .subtract(f.camera), 0.35 * R, RIM, 0.55 * bead);
            }
            return;
        }

        int segs = (int) Math.clamp(len * 1.2, 10.0, 40.0);
        // Pass 2 lifts the dark body 0.06 above the floor and the bright ribbon 0.14, so the
        // ribbon draws over the body.
        double lift = pass == 2 ? 0.06 : 0.14;  // clear of the floor
        var spine = new ArrayList<Vec3>(segs + 1);
        for (int i = 0; i <= segs; i++) {
            double p = tail + (head - tail) * i / segs;
            spine.add(along(exit, landing, side, p, len, warp, seed, lift)
                    .subtract(f.camera));
        }
        switch (pass) {
            case 2 -> flatStrip(v, pose, spine, t -> R * 0.45 * (0.25 + 0.75 * t),
                    t -> 0.85 * fade * ArtsGeometry.smooth(t * 2.5), SHADOW, -age * 0.1);
            case 14 -> ArtsGeometry.ribbon(v, pose, spine, t -> R * 0.05 * (0.3 + 0.7 * t),
                    t -> 0.6 * fade * t * t, RIM, -age * 0.15, 2.0);
            default -> { }
        }
    }

    /** Streak point p in [tail,head] of the length: the exit-landing lerp with an envelope-pinned warp over the floor. */
    private static Vec3 along(Vec3 a, Vec3 b, Vec3 side, double p, double len,
            double warp, int seed, double lift) {
        Vec3 base = ArtsGeometry.lerp(a, b, p);
        Vec3 at = base.add(side.scale(ArtsGeometry.noise(p * len / 5.0, seed)
                * warp * Math.sin(Math.PI * p)));
        double floy = floor(at.x, at.y + 0.5, at.z, false);
        return new Vec3(at.x, (Double.isNaN(floy) ? at.y : floy) + lift, at.z);
    }

    /** Flat camera-local strip along a path, widened horizontally. */
    private static void flatStrip(VertexConsumer v, Matrix4f pose, List<Vec3> spine,
            DoubleUnaryOperator width, DoubleUnaryOperator alpha, int rgb, double uOffset) {
        int n = spine.size();
        if (n < 2) {
            return;
        }
        Vec3 prevA = null, prevB = null;
        double prevU = 0, prevAlpha = 0;
        for (int i = 0; i < n; i++) {
            Vec3 p = spine.get(i);
            Vec3 dir = i < n - 1 ? spine.get(i + 1).subtract(p) : p.subtract(spine.get(i - 1));
            // The strip is widened in the horizontal plane perpendicular to its local direction.
            // The last node uses the direction of its incoming segment.
            Vec3 across = new Vec3(-dir.z, 0.0, dir.x);
            // A degenerate segment, such as a vertical one or two equal points, falls back to the
            // x axis so normalize never divides by zero.
            across = across.lengthSqr() < 1.0e-8 ? new Vec3(1, 0, 0) : across.normalize();
            double u = (double) i / (n - 1);
            double w = width.applyAsDouble(u);
            double a = alpha.applyAsDouble(u) * near(p);
            double sv = uOffset + u * 2.0;
            Vec3 ca = p.add(across.scale(w));
            Vec3 cb = p.subtract(across.scale(w));
            if (prevA != null) {
                ArtsGeometry.vertex(v, pose, prevA, prevU, 0.0, rgb, prevAlpha);
                ArtsGeometry.vertex(v, pose, prevB, prevU, 1.0, rgb, prevAlpha);
                ArtsGeometry.vertex(v, pose, cb, sv, 1.0, rgb, a);
                ArtsGeometry.vertex(v, pose, ca, sv, 0.0, rgb, a);
            }
            prevA = ca;
            prevB = cb;
            prevU = sv;
            prevAlpha = a;
        }
    }

    /**
     * A wobbling ring band around a pool, its inner and outer edges resolved
     * onto the floor. Unresolved wide samples are hidden and laid at the
     * pool's height.
     */
    private static void edge(VertexConsumer v, Matrix4f pose, ArtsFrame f, Vec3 floor,
            double radius, double width, int seed, int rgb, double alpha, double lift,
            boolean wide) {
        if (alpha <= 0.004 || radius <= 0.05) {
            return;
        }
        // segment count grows with the radius
        int segs = (int) Math.clamp(radius * 7.0, 20.0, 96.0);
        double p1 = ArtsGeometry.hash(seed, 3) * 6.28;
        double p2 = ArtsGeometry.hash(seed, 4) * 6.28;
        double s1 = 0.05 + 0.04 * ArtsGeometry.hash(seed, 5);
        double s2 = 0.03 + 0.03 * ArtsGeometry.hash(seed, 6);
        // Wobble amplitude is 9% of the radius up to 10 blocks, then a fixed 0.9 blocks. A
        // 20-block ring wobbles by 4.5%.
        double amp = Math.min(0.09, 0.9 / radius);  // wobble shrinks on large rings
        // about 1.5 texture repeats per block of radius
        double texturePeriods = Math.max(1L, Math.round(radius * 1.5));
        Vec3 li0 = null, lo0 = null;
        double lu0 = 0, lia0 = 0, loa0 = 0;
        // The loop runs to segs inclusive, so the last sample closes the ring on the first.
        for (int i = 0; i <= segs; i++) {
            double u = (double) i / segs;
            double a = u * Math.PI * 2.0;
            double r = radius * (1.0 + amp * (0.6 * Math.sin(3.0 * a + p1 + f.now * s1)
                    + 0.4 * Math.sin(5.0 * a + p2 - f.now * s2)));
            double c = Math.cos(a), s = Math.sin(a);
            double lu = u * texturePeriods + f.now * 0.01;
            // The inner edge is clamped at the centre, so a band wider than its ring radius
            // becomes a filled disc instead of turning inside out.
            double in = Math.max(0.0, r - width / 2.0);
            double out = r + width / 2.0;
            Vec3 li = onFloor(f, floor, floor.x + c * in, floor.z + s * in, lift, wide);
            Vec3 lo = onFloor(f, floor, floor.x + c * out, floor.z + s * out, lift, wide);
            // unresolved samples are invisible and placed at the pool's height
            double ia = Double.isNaN(li.y) ? 0.0 : alpha * near(li);
            double oa = Double.isNaN(lo.y) ? 0.0 : alpha * near(lo);
            // Replacing a NaN height only after the alpha is set keeps the vertex at a finite
            // position while it stays invisible.
            if (Double.isNaN(li.y)) {
                li = new Vec3(li.x, floor.y + lift - f.camera.y, li.z);
            }
            if (Double.isNaN(lo.y)) {
                lo = new Vec3(lo.x, floor.y + lift - f.camera.y, lo.z);
            }
            if (li0 != null) {
                ArtsGeometry.vertex(v, pose, li0, lu0, 0.0, rgb, lia0);
                ArtsGeometry.vertex(v, pose, lo0, lu0, 1.0, rgb, loa0);
                ArtsGeometry.vertex(v, pose, lo, lu, 1.0, rgb, oa);
                ArtsGeometry.vertex(v, pose, li, lu, 0.0, rgb, ia);
            }
            li0 = li;
            lo0 = lo;
            lu0 = lu;
            lia0 = ia;
            loa0 = oa;
        }
    }

    /**
     * Edge-ring sample at world (x, z) in camera space: the floor under it,
     * or the pool's own height when unresolved on a narrow read. Wide reads
     * keep NaN so edge() can hide them.
     */
    private static Vec3 onFloor(ArtsFrame f, Vec3 floor, double x, double z,
            double lift, boolean wide) {
        double fy = floor(x, floor.y + 0.5, z, wide);
        if (Double.isNaN(fy) && !wide) {
            fy = floor.y;
        }
        return new Vec3(x - f.camera.x, fy + lift - f.camera.y, z - f.camera.z);
    }

    private static double near(Vec3 cam) {
        return Math.clamp((cam.length() - 1.0) / 3.0, 0.2, 1.0);
    }

    // --- 2. SHADOWS (part 2) -----------------------------------------------

    private void shadows(int pass, VertexConsumer v, Matrix4f pose, ArtsFrame f) {
        // vector.x holds the shadow count. The loop runs one index past it, for the shadow being
        // spent, and stops at index 3.
        int count = (int) Math.round(f.e.vector().x);
        int seed = f.seed();
        // time since the last shadow was spent; dimmer in the caster's own view
        double t = f.age - f.e.vector().y;
        double presence = f.presence * (f.ownView() ? 0.6 : 1.0);
        for (int i = 0; i <= Math.min(count, 3); i++) {
            // the shadow just spent fades out and drifts upward
            double born = i < count ? 1.0 : 1.0 - ArtsGeometry.smooth(t / 10.0);
            if (born <= 0.01) {
                continue;
            }
            double spin = 0.08 + 0.03 * ArtsGeometry.hash(seed, i);
            double a = i * 2.39996 + ArtsGeometry.hash(seed, i + 1) * 6.0 + f.age * spin;
            double r = 0.62 + 0.1 * Math.sin(f.age * 0.07 + i * 2.0);
            double hover = 0.12 + 0.1 * Math.sin(f.age * 0.11 + i * 1.7)
                    + (i < count ? 0.0 : t * 0.07);
            Vec3 at = f.body.add(Math.cos(a) * r, hover, Math.sin(a) * r);
            double alpha = presence * born;
            if (pass == 0) {
                // a short dark trail along the orbit
                var spine = new ArrayList<Vec3>(7);
                for (int k = 0; k <= 6; k++) {
                    double aa = a - k * 0.16;
                    spine.add(f.body.add(Math.cos(aa) * r, hover + k * 0.015, Math.sin(aa) * r));
                }
                ArtsGeometry.tube(v, pose, spine, 5, t2 -> 0.075 * (1.0 - t2),
                        t2 -> 0.8 * alpha * (1.0 - 0.6 * t2), SHADOW, f.age * 0.05, 1.0);
            } else {
                ArtsGeometry.glow(v, pose, f.rotation, at, 0.16, RIM, 0.45 * alpha);
            }
        }
    }


    // --- 3. VEIL (part 3) ---------------------------------------------------

    /** Last known pose of each veiled target, kept for when it is no longer loaded. */
    private record Seen(Vec3 feet, double eye, double width, float yaw, double lostAt) { }

    /** Access-ordered, capped at 256 entries. */
    private static final Map<UUID, Seen> SEEN =
            new LinkedHashMap<>(32, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(
                        Map.Entry<UUID, Seen> eldest) {
                    return size() > 256;
                }
            };

    private void veil(int pass, VertexConsumer v, Matrix4f pose, ArtsFrame f) {
        if (f.ownView()) {
            return; // not drawn in the caster's own view
        }
        double age = f.age;
        double life = f.e.duration();
        // unwinds over the last 12 ticks of the duration
        double departing = ArtsGeometry.smooth((age - (life - 12.0)) / 12.0);
        double width;
        float yaw;
        Vec3 eye;
        if (f.target != null) {
            width = f.targetWidth;
            yaw = f.target.getYHeadRot();
            eye = f.body.add(0, f.target.getEyeHeight(), 0);
            // a dying target unwinds the veil
            if (f.target instanceof LivingEntity le && le.deathTime > 0) {
                departing = Math.max(departing,
                        ArtsGeometry.smooth((le.deathTime + f.partial) / 8.0F));
            }
            // The stored pose is in world space, so it can still be placed by camera after the
            // target unloads. NaN in lostAt marks the target as still in view.
            SEEN.put(f.e.id(), new Seen(f.world(f.body), f.target.getEyeHeight(), width, yaw, Double.NaN));
        } else {
            Seen s = SEEN.get(f.e.id());
            if (s == null) {
                return;
            }
            // The first frame without the target records the loss age once, so the unwinding is
            // timed from that moment and not restarted each frame.
            if (Double.isNaN(s.lostAt())) {
                s = new Seen(s.feet(), s.eye(), s.width(), s.yaw(), age);
                SEEN.put(f.e.id(), s);
            }
            width = s.width();
            yaw = s.yaw();
            eye = s.feet().subtract(f.camera).add(0, s.eye(), 0);
            // a lost target unwinds from the moment it was lost
            departing = Math.max(departing,
                    ArtsGeometry.smooth((age - s.lostAt()) / 8.0));
        }

        double wrap = ArtsGeometry.backOut(age / 6.0);
        double alpha = 1.0 - departing;
        if (alpha <= 0.004 || wrap <= 0.01) {
            return;
        }
        int seed = f.seed();
        // the loop: a dark wire arc around the head, slowly drifting
        double r = width * 0.6 + 0.07;
        double thick = 0.05 + 0.04 * Math.min(2.0, width / 0.6);
        // The arc closes to a full loop as wrap reaches 1, and shrinks to 30% of a loop while
        // departing.
        double arcLen = Math.PI * 2.0 * Math.min(1.0, wrap) * (1.0 - 0.7 * departing);
        double a0 = ArtsGeometry.hash(seed, 1) * Math.PI * 2.0 + age * 0.03;
        double phase = ArtsGeometry.hash(seed, 2) * 6.0;
        var loop = new ArrayList<Vec3>(21);
        for (int i = 0; i <= 20; i++) {
            double u = i / 20.0;
            double a = a0 + arcLen * u;
            double rr = r * (1.0 + 0.07 * Math.sin(a * 3.0 + age * 0.3 + phase))
                    + departing * 0.4 * u;  // spreads outward as it unwinds
            loop.add(eye.add(Math.cos(a) * rr,
                    0.04 * Math.sin(a * 2.0 + age * 0.25) + departing * 0.6 * u,
                    Math.sin(a) * rr));
        }
        if (pass == 14) {
            // a fine bright thread along the loop
            ArtsGeometry.ribbon(v, pose, loop, t -> thick * 0.35,
                    t -> 0.35 * alpha, RIM, age * 0.1, 1.0);
            return;
        }
        ArtsGeometry.tube(v, pose, loop, 5, t -> thick,
                clearOfEyes(loop, t -> 0.85 * alpha), SHADOW, age * 0.05, 2.0);

        // two tapered tails streaming back from behind the head
        double shown = ArtsGeometry.smooth((age - 4.0) / 4.0);
        if (shown <= 0.01) {
            return;
        }
        double yawRad = Math.toRadians(yaw);
        double trail = departing;
        // horizontal directions from the head yaw
        Vec3 back = new Vec3(Math.sin(yawRad), 0, -Math.cos(yawRad));
        Vec3 cross = new Vec3(-back.z, 0, back.x);
        Vec3 nose = eye.add(back.scale(r));
        for (int i = 0; i < 2; i++) {
            double lane = (i - 0.5) * 0.5;  // one tail to either side
            // the tail as a wire with noisy flutter and dip
            var spine = new ArrayList<Vec3>(7);
            for (int j = 0; j <= 6; j++) {
                double u = j / 6.0;
                double sx = ArtsGeometry.noise(u * 2.0 + age * 0.35, seed + i * 17) * 0.18 * u;
                double sy = ArtsGeometry.noise(u * 2.0 + age * 0.3, seed + i * 23) * 0.08 * u;
                spine.add(nose.add(back.scale(u * 0.55)).add(cross.scale(lane * u + sx))
                        .add(0, -u * 0.25 + trail * u * 0.8 + sy, 0));
            }
            ArtsGeometry.tube(v, pose, spine, 4, t -> thick * (1.0 - 0.8 * t),
                    clearOfEyes(spine, t -> 0.8 * alpha * shown * (1.0 - 0.5 * t)), SHADOW, age * 0.05 + i, 1.0);
        }
    }

    // --- 4. NIGHT (part 0) --------------------------------------------------

    /** A dark dome over the floor with drifting wisps and pale motes. */
    private void night(int pass, VertexConsumer v, Matrix4f pose, ArtsFrame f) {
        double R = f.e.radius();
        double presence = f.presence;
        if (presence <= 0.004) {
            return;
        }
        Vec3 anchor = floorOf(f.world(f.origin));  // origin resolved onto the floor
        Vec3 c = anchor.subtract(f.camera);
        // The dome grows to R over 24 ticks and shrinks by up to 18% while ending.
        double r = R * ArtsGeometry.easeOut(f.age / 24.0)
                * (f.ending ? 1.0 - 0.18 * ArtsGeometry.easeIn(f.endProgress) : 1.0);
        // Domes under half a block are skipped, including the first moments of growth.
        if (r < 0.5) {
            return;
        }
        int seed = f.seed();
        switch (pass) {
            case 0 -> {
                // the dark disc on the floor under the dome
                floorDisc(v, pose, f.camera, anchor, r,
                        ArtsGeometry.hash(seed, 1) * 6.0 + f.now * 0.0015, SHADOW,
                        0.58 * presence, true);
                // the dome shell, denser toward its top
                ArtsGeometry.shell(v, pose, c, r, 14, 44, SHADOW, 0.42 * presence,
                        f.now * 0.0012, 3.0, f.now * 0.0009, 1.5, 0.0, BELOW,
                        (lx, ly) -> {
                            // g rises from 0 at the pole to 1 at the equator, so the opacity runs
                            // from 0.3 at the top to 1.0 at the equator. For example, ly = 0.4
                            // gives g = 0.5 and a factor of 0.475.
                            double g = Math.min(1.0, ly / EQUATOR);
                            return (0.3 + 0.7 * g * g) * under(ly);
                        });
                // a second, slower, slightly larger layer
                ArtsGeometry.shell(v, pose, c, r * 1.012, 12, 40, DEEP, 0.24 * presence,
                        -f.now * 0.0009 + 0.37, 4.0, -f.now * 0.0006 + 0.5, 2.0,
                        0.0, BELOW, (lx, ly) -> (0.4 + 0.6 * Math.min(1.0, ly / EQUATOR)) * under(ly));
                if (f.distance < 160.0) {
                    wisps(v, pose, f, c, r, presence);
                }
            }
            case 2 -> edge(v, pose, f, anchor, r, 2.2, seed, SHADOW,
                    0.6 * presence, 0.1, true);
            case 14 -> edge(v, pose, f, anchor, r, 0.7, seed, RIM,
                    0.5 * presence, 0.14, true);
            case 13 -> {
                if (f.distance < 128.0) {
                    motes(v, pose, f, c, r, presence);
                }
            }
            default -> { }
        }
    }

    /** Shell opacity factor: full down to the equator, easing to nothing at the shell's lower edge. */
    private static double under(double ly) {
        // Below the equator the opacity falls smoothly from 1 at EQUATOR to 0 at ly = 1, so the
        // shell's skirt fades into the floor instead of ending at a hard edge.
        return ly <= EQUATOR ? 1.0 : 1.0 - ArtsGeometry.smooth((ly - EQUATOR) / (1.0 - EQUATOR));
    }

    /** Dark wisps orbiting inside the dome: short arcs that fade in and out each cycle. */
    private static void wisps(VertexConsumer v, Matrix4f pose, ArtsFrame f, Vec3 c,
            double r, double presence) {
        int seed = f.seed();
        // each wisp is a short orbiting arc, reseeded every cycle
        for (int i = 0; i < 14; i++) {
            double spin = 70.0 + ArtsGeometry.hash(seed, i) * 60.0;
            // Each wisp cycle lasts 70 to 130 ticks, with a hashed start offset. life counts
            // cycles and reseeds s, so every cycle places the wisp anew.
            double a = (f.age + ArtsGeometry.hash(seed, i + 1) * spin) / spin;
            int life = (int) Math.floor(a);
            double p = a - life;
            int s = seed + i * 131 + life * 7919;
            double orbit = r * (0.18 + 0.7 * Math.sqrt(ArtsGeometry.hash(s, 2)));
            // The roof is the shell's height above the orbit radius, less 2 blocks of clearance.
            double roof = Math.sqrt(Math.max(0.0, r * r - orbit * orbit)) - 2.0;  // inside the shell, clear of it
            if (roof < 1.5 || orbit < 1.0) {
                continue;  // too little room under the shell, or too close to the centre
            }
            double height = 1.0 + ArtsGeometry.hash(s, 3) * Math.min(roof - 1.0, 12.0);
            double dir = ArtsGeometry.hash(s, 4) < 0.5 ? -1.0 : 1.0;
            // Dividing by the orbit gives a fixed linear speed, so wide and narrow orbits drift
            // alike.
            double speed = dir * (0.05 + 0.07 * ArtsGeometry.hash(s, 5)) / orbit;
            double a0 = ArtsGeometry.hash(s, 6) * Math.PI * 2.0 + f.age * speed;
            double arc = 3.0 + ArtsGeometry.hash(s, 7) * 5.0;
            var loop = new ArrayList<Vec3>(8);
            for (int k = 0; k <= 7; k++) {
                // The arc length in blocks is divided by the orbit to give an angle, and the arc
                // trails behind the direction of motion.
                double ang = a0 - Math.signum(speed) * k / 7.0 * arc / orbit;
                double y = height + 0.8 * Math.sin(ang * 2.0 + i)
                        + ArtsGeometry.noise(k * 0.4 + f.age * 0.02, s) * 0.5;
                loop.add(c.add(Math.cos(ang) * orbit, y, Math.sin(ang) * orbit));
            }
            double thick = 0.25 + 0.35 * ArtsGeometry.hash(s, 8);
            double fade = Math.sin(Math.PI * p);
            ArtsGeometry.tube(v, pose, loop, 6,
                    tt -> thick * Math.sin(Math.PI * Math.clamp(tt, 0.08, 0.92)),
                    clearOfEyes(loop, tt -> 0.45 * presence * fade), SHADOW, f.age * 0.02 + i,
                    1.0);
        }
    }

    /** Pale motes sinking slowly through the dome. */
    private static void motes(VertexConsumer v, Matrix4f pose, ArtsFrame f, Vec3 c,
            double r, double presence) {
        int seed = f.seed();
        for (int i = 0; i < 18; i++) {
            double life = 90.0 + ArtsGeometry.hash(seed, i + 40) * 80.0;
            double a = (f.age + ArtsGeometry.hash(seed, i + 41) * life) / life;
            int cycle = (int) Math.floor(a);
            double p = a - cycle;
            int s = seed + i * 173 + cycle * 4099;
            // spread evenly over the dome's footprint
            double theta = ArtsGeometry.hash(s, 1) * Math.PI * 2.0;
            // The square root of a uniform hash spreads the motes evenly over the disc's area
            // instead of clustering them at the centre.
            double d = r * 0.9 * Math.sqrt(ArtsGeometry.hash(s, 2));
            double roof = Math.sqrt(Math.max(0.0, r * r - d * d)) * 0.8;
            Vec3 origin = c.add(Math.cos(theta) * d + ArtsGeometry.noise(p * 3.0, s) * 0.8,
                    roof * (1.0 - p) + 0.5,  // born high, sinking out
                    Math.sin(theta) * d + ArtsGeometry.noise(p * 3.0, s + 1) * 0.8);
            double size = 0.09 + 0.08 * ArtsGeometry.hash(s, 3);
            ArtsGeometry.glow(v, pose, f.rotation, origin, size, COLD,
                    0.3 * presence * Math.sin(Math.PI * p));
        }
    }


    // --- particles -----------------------------------------------------------

    @Override
    public void tick(ArtsFrame f) {
        ClientLevel level = Minecraft.getInstance().level;
        // The hop's particles are emitted only once per effect: the "motes" mark, set next, blocks
        // every later tick.
        if (level == null || f.charging() || f.part() != 1 || f.e.points().size() < 2
                || ArtsPhoton.played(f.e.id(), "motes")) {
            return;
        }
        ArtsPhoton.mark(f.e.id(), "motes");
        RandomSource rnd = level.random;
        double R = f.e.radius();
        Vec3 exit = f.e.points().get(0), landing = f.e.points().get(1);
        // ink at the exit, as the body leaves
        int ink = (int) Math.round(R * 4.0);
        for (int i = 0; i < ink; i++) {
            level.addParticle(ParticleTypes.SQUID_INK,
                    exit.x + (rnd.nextDouble() - 0.5) * R * 1.4,
                    exit.y + 0.15 + rnd.nextDouble() * 0.5,
                    exit.z + (rnd.nextDouble() - 0.5) * R * 1.4,
                    0.0, 0.02 + rnd.nextDouble() * 0.04, 0.0);
        }
        if (!f.ownView()) {
            // reversed portal at the landing
            for (int i = 0; i < ink; i++) {
                level.addParticle(ParticleTypes.REVERSE_PORTAL,
                        landing.x + (rnd.nextDouble() - 0.5) * R * 1.2,
                        landing.y + 0.2 + rnd.nextDouble() * 1.4,
                        landing.z + (rnd.nextDouble() - 0.5) * R * 1.2,
                        0.0, 0.02 + rnd.nextDouble() * 0.05, 0.0);
            }
        }
    }

    @Override
    public int fade() {
        return 20;
    }
}
