package dev.arcana.magic.antimagic.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Anti-magic visuals. Part 1 is the unmaking at the origin (a dark core, red cracks and flying
 * shards), part 2 is the burst along the ground, part 3 is the dark arcs closing on the target.
 */
public final class AntiMagicLook implements ArtsLook {

    static final int BLACK  = 0x07030A;
    static final int SOOT   = 0x1A0B10;
    static final int RED    = 0xE0283A;
    static final int EMBER  = 0xFF5040;
    static final int SMOKE  = 0x17121A;
    static final int DEEP   = 0x6A1220;

    @Override
    public int passes(ArtsFrame frame) {
        return switch (frame.part()) {
            case 1 -> ArtsGeometry.mask(0, 1, 14, 20, 13);
            case 2 -> ArtsGeometry.mask(0, 2, 14, 13);
            case 3 -> ArtsGeometry.mask(0, 13);
            default -> 0;
        };
    }

    @Override
    public void draw(int pass, VertexConsumer c, Matrix4f m, ArtsFrame f) {
        switch (f.part()) {
            case 1 -> unmake(pass, c, m, f);
            case 2 -> burst(pass, c, m, f);
            case 3 -> take(pass, c, m, f);
            default -> {}
        }
    }

    /**
     * Dark arcs spiral in from around the target (or the origin) and close onto it; from 12 on,
     * smoke puffs and a few red sparks rise off it.
     */
    private static void take(int pass, VertexConsumer c, Matrix4f m, ArtsFrame f) {
        int seed = f.seed();
        double t = f.age;
        // The radius is clamped to [1, 4] so a zero or huge effect radius still gives arcs a
        // visible launch ring.
        double R = Math.clamp(f.e.radius(), 1.0, 4.0);
        // The arcs gather on the target's body when there is a target. Without one they gather on
        // the origin, with a default height of 1.8.
        Vec3 ctr = f.target != null ? f.body : f.origin;
        double ch = f.target != null ? f.targetHeight : 1.8;
        // The effect is dimmed to a quarter when seen from the caster's own view.
        double view = f.ownView() ? 0.25 : 1.0;

        // This gives 8 to 12 arcs. Pass 13 reuses the same indices, so its red cores sit inside
        // the matching smoke arcs.
        int arcs = 8 + (int) (ArtsGeometry.hash(seed, 1) * 5);
        double ink = 1.0 - dayLight(f);          // how dark it is where the arcs gather
        if (pass == 0 || pass == 13) {
            for (int a = 0; a < arcs; a++) {
                // The red core is drawn only when the light is dark enough (ink of at least 0.3),
                // and only on roughly 30% of the arcs, chosen by hash.
                if (pass == 13 && (ink < 0.3 || ArtsGeometry.hash(seed, 700 + a) > 0.3)) continue;
                double start = 0.0 + 4.0 * ArtsGeometry.hash(seed, 20 + a);
                double life = 9.0 + 5.0 * ArtsGeometry.hash(seed, 40 + a);
                double u = (t - start) / life;
                // u runs past 1 up to 1.25 so that after the head lands (lead clamps at 1), the
                // tail can catch up. The arc is dropped once the visible segment is shorter than
                // 0.02.
                if (u <= 0 || u >= 1.25) continue;

                // Start radius out around the target, end radius close to its body.
                double launch = R * (0.9 + 0.5 * ArtsGeometry.hash(seed, 80 + a));
                double land = 0.26 + 0.08 * ArtsGeometry.hash(seed, 90 + a);
                double landY0 = ch * (-0.10 + 1.2 * ArtsGeometry.hash(seed, 100 + a));
                double landY1 = ch * (0.15 + 0.7 * ArtsGeometry.hash(seed, 110 + a));
                double spin = (ArtsGeometry.hash(seed, 120 + a) < 0.5 ? -1 : 1)
                        * (2.6 + 2.0 * ArtsGeometry.hash(seed, 130 + a));
                double azim0 = ArtsGeometry.hash(seed, 60 + a) * Math.PI * 2;

                double lead = Math.min(1.0, u);               // head advancing to the landing point
                // The visible piece is a window of at most 0.45 of the path. It shrinks to nothing
                // as the tail reaches the landing point.
                double tail = Math.max(0.0, u - 0.45);        // and the tail trailing behind it
                if (lead - tail < 0.02) continue;

                int n = 9;
                List<Vec3> pts = new ArrayList<>(n + 1);
                for (int i = 0; i <= n; i++) {
                    double s = tail + (lead - tail) * i / n;
                    // The spin is eased in, so the arc turns slowly at first and fastest near the
                    // body, while the radius and height follow a smooth curve.
                    double e = ArtsGeometry.easeIn(s);
                    double rad = launch + (land - launch) * ArtsGeometry.smooth(s);
                    double a1 = azim0 + spin * e;
                    double y = landY0 + (landY1 - landY0) * ArtsGeometry.smooth(s);
                    pts.add(ctr.add(Math.cos(a1) * rad, y, Math.sin(a1) * rad));
                }
                // fades in and out over the arc's life
                double reach = Math.sin(Math.PI * Math.clamp(u / 1.25, 0, 1)) * f.presence * view;
                double w = 0.035 + 0.035 * ArtsGeometry.hash(seed, 140 + a);
                if (pass == 0) {
                    ArtsGeometry.tube(c, m, pts, 5,
                            x -> w * Math.pow(Math.sin(Math.PI * Math.clamp(x, 0, 1)), 0.6) + 0.006,
                            x -> 0.5 * reach,
                            ArtsGeometry.mix(SMOKE, SOOT, ArtsGeometry.hash(seed, 150 + a)),
                            f.now * 0.04 + a, 1.4);
                } else {
                    // thin red core, only where it is dark enough, stronger the darker it is
                    ArtsGeometry.tube(c, m, pts, 4,
                            x -> 0.3 * w * Math.sin(Math.PI * Math.clamp(x, 0, 1)) + 0.004,
                            x -> 0.22 * reach * ink,
                            ArtsGeometry.mix(DEEP, RED, ArtsGeometry.hash(seed, 160 + a)),
                            -f.now * 0.10 + a, 1.0);
                }
            }
        }

        // --- aftermath: smoke and sparks off the target ---------------------------------------
        double dis = (t - 12.0) / 14.0;
        if (dis <= 0 || dis >= 1) return;
        Vec3 mid = ctr.add(0.0, ch * 0.45, 0.0);
        if (pass == 0) {
            // smoke puffs drifting outward and up from the target
            int drawn = 8;
            for (int i = 0; i < drawn; i++) {
                double az = (i + ArtsGeometry.hash(seed, 300 + i) * 0.8) * Math.PI * 2 / drawn;
                // Each puff starts up to 0.15 later and spans 0.85 of the window, so each one
                // still finishes its own life by the time dis reaches 1.
                double s = (dis - 0.15 * ArtsGeometry.hash(seed, 320 + i)) / 0.85;
                if (s <= 0 || s >= 1) continue;
                double rad = 0.35 + R * 0.55 * ArtsGeometry.easeOut(s);
                Vec3 p = ctr.add(Math.cos(az) * rad, ch * (0.15 + 0.5 * ArtsGeometry.hash(seed, 340 + i)) + 0.3 * s,
                        Math.sin(az) * rad);
                puff(c, m, p, 0.14 + 0.22 * ArtsGeometry.easeOut(s), SOOT,
                        0.3 * Math.sin(Math.PI * s) * f.presence * view, ArtsGeometry.hash(seed, 360 + i) * 6 + f.now * 0.02);
            }
        } else if (pass == 13) {
            // a few red sparks rising off the target and darkening as they go
            for (int i = 0; i < 3; i++) {
                double lifeS = 0.6 + 0.4 * ArtsGeometry.hash(seed, 520 + i);
                // Sparks live for 0.6 to 1.0 of the aftermath window, so some of them vanish
                // before it ends.
                double u = dis / lifeS;
                if (u >= 1) continue;
                double az = ArtsGeometry.hash(seed, 500 + i) * Math.PI * 2;
                double spread = 0.3 + 0.3 * ArtsGeometry.hash(seed, 540 + i);
                Vec3 p = mid.add(Math.cos(az) * spread * u, (0.4 + 0.5 * ArtsGeometry.hash(seed, 560 + i)) * u,
                        Math.sin(az) * spread * u);
                ArtsGeometry.glow(c, m, f.rotation, p, 0.02 + 0.015 * ArtsGeometry.hash(seed, 580 + i),
                        ArtsGeometry.mix(RED, DEEP, u), 0.5 * Math.sin(Math.PI * u) * f.presence * view * (0.4 + 0.6 * ink));
            }
        }
    }

    /**
     * Brightness one block above the target's body, or above the origin when there is no target;
     * 1.0 when no level is loaded.
     */
    private static double dayLight(ArtsFrame f) {
        Minecraft mc = Minecraft.getInstance();
        // Without a loaded level the result is full daylight, so ink is 0 and the red cores and
        // sparks stay hidden or dimmed.
        if (mc.level == null) return 1.0;
        Vec3 at = f.world(f.target != null ? f.body : f.origin);
        // The light is sampled one block above the body, so that a block the target stands in or
        // on does not read as dark.
        return AntiMagicFormClient.brightness(LevelRenderer.getLightColor(
                mc.level, BlockPos.containing(at.x, at.y + 1.0, at.z)));
    }

    @Override
    public int fade() {
        return 6;
    }

    /** Red cracks, a dark core and shards flying out of the origin. */
    private static void unmake(int pass, VertexConsumer c, Matrix4f m, ArtsFrame f) {
        Vec3 ctr = f.origin;
        int seed = f.seed();
        double t = f.age;
        double R = Math.clamp(f.e.radius(), 0.4, 2.5);
        double view = f.ownView() ? 0.4 : 1.0;

        if (pass == 14) {
            // red bolts tearing outward from the centre, burning out after a few seconds
            double tear = 1.0 - ArtsGeometry.smooth((t - 2.0 - 2.0 * ArtsGeometry.hash(seed, 2)) / 8.0);
            if (tear <= 0) return;
            int strokes = 5 + (int) (ArtsGeometry.hash(seed, 1) * 4);
            for (int s = 0; s < strokes; s++) {
                Vec3 d = direction(seed, 10 + s);
                double reach = R * (0.7 + 0.9 * ArtsGeometry.hash(seed, 30 + s));
                // The bolt grows to full reach within 1.4 to 2.2 of age.
                double g = ArtsGeometry.easeOut(t / (1.4 + 0.8 * ArtsGeometry.hash(seed, 50 + s)));
                Vec3 tip = ctr.add(d.scale(reach * g));
                List<Vec3> pts = ArtsGeometry.bolt(ctr, tip, seed + s * 97, 6, 0.16 * reach);
                ArtsGeometry.ribbon(c, m, pts, x -> 0.07 * (1 - 0.7 * x), x -> 0.95 * (1 - 0.6 * x) * tear * f.presence * view, RED, -f.now * 0.3 + s, 1.5);
            }
        } else if (pass == 0) {
            // the dark core: swells over the first two seconds, then shrinks away
            double thick = t < 2.0 ? ArtsGeometry.easeOut(t / 2.0) : 1.0 - ArtsGeometry.smooth((t - 2.0) / 10.0);
            // The extra 0.14R bulge fades between ages 2 and 8, so the radius goes from 0.34R to
            // 0.2R before thick shrinks it further.
            double r = R * (0.2 + 0.14 * (1.0 - ArtsGeometry.smooth((t - 2.0) / 6.0))) * thick;
            if (thick > 0) {
                puff(c, m, ctr, r, BLACK, 0.95 * f.presence * view, f.now * 0.05);
                puff(c, m, ctr, r * 0.7, BLACK, 0.95 * f.presence * view, -f.now * 0.07);
            }
        } else if (pass == 20) {
            // a faint red edge around each shard
            int count = 5 + (int) (ArtsGeometry.hash(seed, 3) * 4);
            for (int s = 0; s < count; s++) {
                Shard sh = shard(ctr, R, seed, s, t);
                if (sh == null) continue;
                ArtsGeometry.spindle(c, m, sh.tail, sh.tip, sh.width * 1.16, 0.4, 4, sh.twist, RED, 0.22 * sh.alpha * f.presence * view);
            }
        } else if (pass == 1) {
            // the black shards themselves
            int count = 5 + (int) (ArtsGeometry.hash(seed, 3) * 4);
            for (int s = 0; s < count; s++) {
                Shard sh = shard(ctr, R, seed, s, t);
                if (sh == null) continue;
                ArtsGeometry.spindle(c, m, sh.tail, sh.tip, sh.width, 0.4, 4, sh.twist, BLACK, sh.alpha * f.presence * view);
            }
        } else if (pass == 13) {
            // a red flash at the start, an ember pulse later, and a glint at each shard's tip
            if (t < 4.0) {
                ArtsGeometry.glow(c, m, f.rotation, ctr, R * (0.5 + 0.7 * ArtsGeometry.easeOut(t / 3.0)), RED, 0.55 * (1 - t / 4.0) * f.presence * view);
            }
            double spark = (t - 9.0) / 5.0;
            if (spark > 0 && spark < 1) {
                ArtsGeometry.glow(c, m, f.rotation, ctr, 0.18 + 0.1 * Math.sin(Math.PI * spark), EMBER, 0.8 * Math.sin(Math.PI * spark) * f.presence * view);
            }
            int embers = 5 + (int) (ArtsGeometry.hash(seed, 3) * 4);
            for (int s = 0; s < embers; s++) {
                Shard sh = shard(ctr, R, seed, s, t);
                if (sh == null) continue;
                ArtsGeometry.glow(c, m, f.rotation, sh.tip, 0.05 + 0.03 * ArtsGeometry.hash(seed, 400 + s), EMBER, 0.7 * sh.alpha * f.presence * view);
            }
        }
    }

    /** One flying shard as a segment, shared by the black body, its red edge and its tip glint. */
    private record Shard(Vec3 tail, Vec3 tip, double width, double twist, double alpha) {}

    /** The shard's pose at time {@code t}, or {@code null} before it launches or once its life is over. */
    private static Shard shard(Vec3 ctr, double R, int seed, int s, double t) {
        // The hash slots (100+s, 120+s, ...) are separate from those used in unmake, so launch
        // timing does not depend on the bolt or core values. Callers pass the same s for the body,
        // edge and glint so all three line up.
        double launch = 2.0 + 2.0 * ArtsGeometry.hash(seed, 100 + s);
        if (t < launch) return null;
        double life = 8.0 + 5.0 * ArtsGeometry.hash(seed, 120 + s);
        double u = (t - launch) / life;
        // Life is 8 to 13 after a launch at 2 to 4, so every shard is gone by age 17.
        if (u >= 1) return null;
        Vec3 dir = direction(seed, 140 + s);
        double reach = R * (0.4 + 1.4 * ArtsGeometry.hash(seed, 160 + s));
        double rise = reach * ArtsGeometry.easeOut(u) + 0.3 * u * u * (ArtsGeometry.hash(seed, 180 + s) - 0.2);
        // The outward offset starts at R*0.2 so shards appear just outside the dark core. The drop
        // of 0.25u² sinks the shard by 0.25 blocks at the end of its life.
        Vec3 pos = ctr.add(dir.scale(R * 0.2 + rise)).add(0, -0.25 * u * u, 0);    // sinks a little as it flies
        double spin = (ArtsGeometry.hash(seed, 200 + s) - 0.5) * 1.4 * (t - launch);
        // Length holds steady until u = 0.55 and then shrinks to zero by u = 1, so the shard is
        // gone before shard() starts returning null.
        double len = R * (0.16 + 0.16 * ArtsGeometry.hash(seed, 220 + s)) * (1 - ArtsGeometry.smooth((u - 0.55) / 0.45));
        Vec3 axis = ArtsGeometry.rotate(direction(seed, 240 + s), ArtsGeometry.perpendicular(dir), spin);
        Vec3 tail = pos.subtract(axis.scale(len));
        Vec3 tip = pos.add(axis.scale(len));
        // Alpha holds at 1 until u = 0.7 and then fades to 0 at u = 1. The twist passed on is the
        // same angle used to rotate the axis.
        return new Shard(tail, tip, len * 0.45, spin, 1.0 - ArtsGeometry.smooth((u - 0.7) / 0.3));
    }

    /**
     * A soft sphere of quads, most opaque where its surface faces the camera and thinned out close
     * to the camera.
     */
    public static void puff(VertexConsumer c, Matrix4f m, Vec3 ctr, double r, int color, double alpha, double seed) {
        puff(c, m, ctr, r, color, alpha, seed, 6, 10);
    }

    /** As above, with the number of rings and sectors given by the caller. */
    public static void puff(VertexConsumer c, Matrix4f m, Vec3 ctr, double r, int color, double alpha,
                            double seed, int rings, int sectors) {
        // Skips near-invisible or empty puffs, which emit no vertices at all.
        if (alpha <= 0.004 || r <= 0.0) return;
        for (int i = 0; i < rings; i++) {
            for (int j = 0; j < sectors; j++) {
                puffVertex(c, m, ctr, r, j,     i,     rings, sectors, color, alpha, seed);
                puffVertex(c, m, ctr, r, j,     i + 1, rings, sectors, color, alpha, seed);
                puffVertex(c, m, ctr, r, j + 1, i + 1, rings, sectors, color, alpha, seed);
                puffVertex(c, m, ctr, r, j + 1, i,     rings, sectors, color, alpha, seed);
            }
        }
    }

    /**
     * Emits one quad corner for grid cell (j, i); puff calls it four times per cell in j/i, j/i+1,
     * j+1/i+1, j+1/i order, so the corners wind consistently around each quad.
     */
    private static void puffVertex(VertexConsumer c, Matrix4f m, Vec3 ctr, double r, int j, int i,
                                   int rings, int sectors, int color, double alpha, double seed) {
        // Polar angle runs from 0 at the top pole (i = 0) to PI at the bottom pole (i = rings), so
        // the rings together cover the whole sphere.
        double pol = Math.PI * i / rings;
        // seed only rotates the sphere about the vertical axis, which lets each puff look
        // different and lets the callers slowly spin it with f.now.
        double azi = Math.PI * 2 * j / sectors + seed;
        Vec3 n = new Vec3(Math.sin(pol) * Math.cos(azi), Math.cos(pol), Math.sin(pol) * Math.sin(azi));
        Vec3 pos = ctr.add(n.scale(r));
        // opacity follows how squarely the surface faces the camera, and drops near the camera
        double lim = pos.length();
        // pos is relative to the camera, so pos/lim is the view ray to this vertex; abs makes
        // front and back faces equally opaque, and the 1e-6 guard avoids dividing by zero when the
        // vertex sits on the camera.
        double facing = lim < 1e-6 ? 1 : Math.abs(n.dot(pos.scale(1 / lim)));
        // Full opacity from 1.2 + 0.3r blocks away; closer vertices fade linearly but never below
        // 5%. With r = 1 the limit is 1.5, so a vertex 0.75 away gets half opacity.
        double onScreen = Math.clamp(lim / (1.2 + r * 0.3), 0.05, 1);
        ArtsGeometry.vertex(c, m, pos, (double) j / sectors * 2.0, (double) i / rings, color,
                alpha * Math.pow(facing, 1.6) * onScreen);
    }

    /** A deterministic unit direction, biased upward. */
    static Vec3 direction(int seed, int s) {
        double yaw = ArtsGeometry.hash(seed, s) * Math.PI * 2;
        // Pitch spans [-0.6, 1.0), so more directions point up than down.
        double pitch = ArtsGeometry.hash(seed, s + 1000) * 1.6 - 0.6;
        // Horizontal length for the given pitch. pitch lies in [-0.6, 1.0), so the min and max
        // only guard the square root against rounding. With pitch 0.6, h = 0.8.
        double h = Math.sqrt(Math.max(0.0, 1 - Math.min(1.0, pitch * pitch)));
        // The vector already has unit length, since cos²+sin² of yaw times h² plus pitch² is 1;
        // normalize only removes rounding error.
        return new Vec3(Math.cos(yaw) * h, Math.clamp(pitch, -1.0, 1.0), Math.sin(yaw) * h).normalize();
    }

    /** The burst: a dark wall spreading out along the ground, red rings, smoke and sparks. */
    private static void burst(int pass, VertexConsumer c, Matrix4f m, ArtsFrame f) {
        int seed = f.seed();
        double t = f.age;
        double R = Math.max(1.0, f.e.radius());
        // everything sits on the ground below the origin
        Vec3 here = f.world(f.origin);
        // Stands on the ground found from 0.8 below the origin, converted back to camera-relative
        // space and raised 0.03 to avoid z-fighting.
        double feetY = ArtsGeometry.ground(here.x, here.y - 0.8, here.z) - f.camera.y + 0.03;
        Vec3 root = new Vec3(f.origin.x, feetY, f.origin.z);
        Vec3 up = new Vec3(0, 1, 0);
        double give = ArtsGeometry.easeOut(t / 14.0);                   // how far the wall has come
        // The wall spreads from 0.15R to 1.1R over 14 seconds.
        double reach = R * (0.15 + 0.95 * give);
        // The height falls from 1.1 to 0.25 between ages 3 and 17, and the second factor flattens
        // it to zero between 16 and 22.
        double wall = (0.25 + 0.85 * (1 - ArtsGeometry.smooth((t - 3.0) / 14.0)))
                * (1 - ArtsGeometry.smooth((t - 16.0) / 6.0));
        double fade = 1 - ArtsGeometry.smooth((t - 12.0) / 10.0);

        if (pass == 2) {
            // the dark wall thrown up as the burst spreads
            ArtsGeometry.band(c, m, root, up, reach, wall, 56, BLACK,
                    0.78 * fade * f.presence, f.now * 0.03 + ArtsGeometry.hash(seed, 1), 7.0, 0.0);
            ArtsGeometry.band(c, m, root, up, reach * 0.96, wall * 0.6, 56, SOOT,
                    0.5 * fade * f.presence, -f.now * 0.05, 5.0, 0.3);
        } else if (pass == 14) {
            // a red ring along the top of the wall, and a wider one on the ground
            ArtsGeometry.ring(c, m, root.add(0, wall, 0), up, reach, 0.09, 56, RED, 0.95 * fade * f.presence, f.now * 0.08, 6.0);
            ArtsGeometry.ring(c, m, root.add(0, 0.02, 0), up, reach * 1.02, 0.16, 56, RED, 0.35 * fade * f.presence, -f.now * 0.05, 4.0);
        } else if (pass == 0) {
            // smoke puffs rising where the wall has passed
            int puffs = 14;
            for (int i = 0; i < puffs; i++) {
                double az = (i + ArtsGeometry.hash(seed, 300 + i) * 0.8) * Math.PI * 2 / puffs;
                double birth = 1.0 + 9.0 * ArtsGeometry.hash(seed, 320 + i);
                double u = (t - birth) / (10.0 + 6.0 * ArtsGeometry.hash(seed, 340 + i));
                if (u <= 0 || u >= 1) continue;
                // Each puff appears at the radius the wall had reached at its birth time, using
                // the same curve as reach.
                double rad = R * (0.15 + 0.95 * ArtsGeometry.easeOut(birth / 14.0));
                Vec3 p = root.add(Math.cos(az) * rad, 0.2 + 0.9 * ArtsGeometry.easeOut(u) * (0.6 + 0.6 * ArtsGeometry.hash(seed, 360 + i)),
                        Math.sin(az) * rad);
                double sz = 0.25 + 0.5 * ArtsGeometry.easeOut(u) * (0.7 + 0.5 * ArtsGeometry.hash(seed, 380 + i));
                puff(c, m, p, sz, SOOT, 0.6 * Math.sin(Math.PI * u) * f.presence, ArtsGeometry.hash(seed, 390 + i) * 6 + f.now * 0.02);
            }
        } else if (pass == 13) {
            // a red flash at the origin, and ember sparks thrown out in arcs
            if (t < 5.0) {
                ArtsGeometry.glow(c, m, f.rotation, f.origin, 1.2 + 0.3 * R * ArtsGeometry.easeOut(t / 4.0), RED, 0.45 * (1 - t / 5.0) * f.presence);
            }
            int sparks = 18;
            for (int i = 0; i < sparks; i++) {
                double az = ArtsGeometry.hash(seed, 500 + i) * Math.PI * 2;
                double birth = 1.0 + 6.0 * ArtsGeometry.hash(seed, 520 + i);
                double u = (t - birth) / (8.0 + 8.0 * ArtsGeometry.hash(seed, 540 + i));
                if (u <= 0 || u >= 1) continue;
                double speed = R * (0.5 + 0.7 * ArtsGeometry.hash(seed, 560 + i));
                double lift = 0.8 + 1.4 * ArtsGeometry.hash(seed, 580 + i);
                // The spark's height follows a parabola starting at 0.3 above the ground. When
                // lift is below 1.6 it ends below where it started.
                Vec3 p = root.add(Math.cos(az) * speed * ArtsGeometry.easeOut(u), 0.3 + lift * u - 1.6 * u * u,
                        Math.sin(az) * speed * ArtsGeometry.easeOut(u));
                ArtsGeometry.glow(c, m, f.rotation, p, 0.06 + 0.05 * ArtsGeometry.hash(seed, 600 + i),
                        EMBER, 0.85 * Math.sin(Math.PI * Math.sqrt(u)) * (1 - u) * f.presence);
            }
        }
    }
}
