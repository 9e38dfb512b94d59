/*
 * Draws and animates a ring-shaped flame wall of radius R around an effect's origin, plus the
 * scorched ground it leaves. Each render call passes a pass id, and slam and scorch switch on it
 * so every pass adds only its own layer; slamPasses and scorchPasses list the ids each one uses.
 * Time comes from the frame's age: for the first 5 units windup draws a gathering glow at the
 * caster, then slam draws a shockwave, a rising wall, tongues, embers and flames racing in from
 * the effect's points, and once the frame is ending the wall sinks and dims over 30 units.
 * tickSlam and tickScorch spawn vanilla particles placed on the same circle. Per-element variation
 * comes from ArtsGeometry.hash keyed on the frame seed and an index rather than being drawn
 * afresh.
 */
package dev.arcana.magic.arts.client.intermediate;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class ChallengersBrandRing {
    /**
     * Standing tongues around the wall; tongues draws only the 15 even-indexed ones when the frame
     * is more than 80 away.
     */
    static final int TONGUES = 30;
    static final int EMBERS = 24;
    static final int SCORCH_EMBERS = 16;
    /**
     * One shock tongue per 30-degree slot on the outgoing wave, before jitter.
     */
    static final int SHOCK_TONGUES = 12;
    /**
     * Wall radius; tongues, embers, racer targets and particles all sit on or near this circle.
     */
    private static final double R = 6.0;

    /**
     * Scratch list reused by racers for each ribbon: cleared and refilled with 7 camera-relative
     * samples per racer, so its contents only last until the next racer; capacity 8 fits them.
     */
    private final List<Vec3> streak = new ArrayList<>(8);

    /** Render passes the slam draws in. */
    static int slamPasses() {
        // Combines the five pass ids that slam's switch handles into one mask; keep this list and
        // the switch in step.
        return ArtsGeometry.mask(0, 3, 18, 14, 13);
    }

    /** Render passes the scorch draws in. */
    static int scorchPasses() {
        return ArtsGeometry.mask(0, 14, 13);
    }

    /**
     * True for the first 5 units after ending starts; slam then shows the wind-up timed from
     * endAge instead of the wall, even if the slam had already happened.
     */
    static boolean cutShort(ArtsFrame f) {
        return f.ending && f.age - f.endAge < 5.0;
    }

    /**
     * Wall height for time u since the slam: the eased argument is 0 at u = 2 and 1 at u = 12, and
     * the clamp keeps the eased value in 0 to 1.08, so height stays within 0 to 8.64 and can
     * overshoot 8 slightly.
     */
    static double rise(double u) {
        return 8.0 * Math.clamp(ArtsGeometry.backOut((u - 2.0) / 10.0), 0.0, 1.08);
    }

    void slam(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f, ChallengersBrandShapes shapes) {
        // Negative ages count as 0, and u is time since the slam, which lands 5 units in.
        double t = Math.max(0.0, f.age);
        double u = t - 5.0;
        double P = f.presence;
        Vec3 c = f.origin;
        Vec3 world = f.world(c);
        int seed = f.seed();
        // gut is ending progress, 0 to 1 over 30 units; sink reaches 0 once gut hits 0.85 (25.5
        // units in), so the wall has fully sunk while lit is still fading toward gut 1.
        double gut = f.ending ? Math.clamp(f.endAge / 30.0, 0.0, 1.0) : 0.0;
        double sink = 1.0 - ArtsGeometry.easeIn(Math.min(1.0, gut / 0.85));
        double height = u < 0.0 ? 0.0 : rise(u) * sink;
        double lit = f.ending ? 1.0 - ArtsGeometry.smooth(gut) : 1.0;

        // Checked before the u < 0 test so an ending frame swaps to the wind-up even after the
        // slam.
        if (cutShort(f)) {
            windup(pass, v, m, f, shapes, Math.max(0.0, f.age - f.endAge), world);
            return;
        }
        if (u < 0.0) {
            windup(pass, v, m, f, shapes, t, world);
            return;
        }

        switch (pass) {
            case 0 -> {
                shapes.groundBand(v, m, f.camera, world, R - 1.4, R + 1.2, 72, 3,
                        1970186, 0.62 * P * ArtsGeometry.smooth(u / 3.0), 0.0, 6.0);
                // Shockwave: over the first 10 units its radius goes from 1 toward 19 by an eased
                // fraction and its width shrinks from 1.4 to 0.5; e.g. at u = 5, k = 0.5 and wide
                // = 0.95. Pass 14 and shockTongues use the same formula so the layers move
                // together.
                if (u < 10.0) {
                    double k = u / 10.0;
                    double sr = 1.0 + 18.0 * ArtsGeometry.easeOut(k);
                    double wide = 1.4 - 0.9 * k;
                    shapes.groundBand(v, m, f.camera, world, sr - wide * 1.15, sr + wide * 0.6, 96, 2,
                            1970186, 0.5 * (1.0 - ArtsGeometry.smooth(k)) * P,
                            ArtsGeometry.hash(seed, 11), 10.0);
                }
                // Smoke wall over the flames once the wall is taller than 0.3; its base weight
                // rises from 0.3 to 0.5 with gut while lit fades it out.
                if (height > 0.3) {
                    int smoke = ArtsGeometry.shade(3814192, world.add(0, height, 0));
                    shapes.wall(v, m, f.camera, world, R + 0.25, height * 0.85, height * 0.6 + 1.2 * gut, 48, 4,
                            smoke, 1970186, (0.3 + 0.2 * gut) * P * lit, f.now, seed + 5, 0.45, f.now * 0.012);
                }
            }
            // During ending the ember ring's color blends by gut and its alpha is scaled by lit.
            case 14 -> {
                // An ember ring at the wall's foot.
                shapes.groundBand(v, m, f.camera, world, R - 0.5, R + 0.5, 72, 2,
                        f.ending ? mixColor(16765802, 12072474, gut) : 16765802,
                        0.9 * P * ArtsGeometry.smooth(u / 2.0) * lit, -f.now * 0.02, 8.0);
                // Bright edge of the shockwave, extending less far outward than pass 0's dark band
                // (0.4 versus 0.6 of wide).
                if (u < 10.0) {
                    double k = u / 10.0;
                    double sr = 1.0 + 18.0 * ArtsGeometry.easeOut(k);
                    double wide = 1.4 - 0.9 * k;
                    shapes.groundBand(v, m, f.camera, world, sr - wide, sr + wide * 0.4, 96, 2,
                            16742942, 0.95 * (1.0 - ArtsGeometry.smooth(k)) * P, 0.0,
                            10.0);
                }
                // Racers add a layer in each of passes 14, 3, 18 and 13.
                racers(pass, v, m, f, shapes, u, seed, P);
            }
            case 3 -> {
                // The wall itself: a ring of flame with tongues along its base.
                if (height > 0.05) {
                    // While ending, both colors blend by gut; this outer layer and its tongues are
                    // not scaled by lit, unlike the inner layer in pass 18.
                    int low = f.ending ? mixColor(8000520, 12072474, gut) : 8000520;
                    int high = f.ending ? mixColor(13777426, 1970186, gut) : 13777426;
                    shapes.wall(v, m, f.camera, world, R, 0.0, height * 1.2, 72, 6,
                            low, high, 0.62 * P, f.now, seed, 0.38, f.now * 0.035);
                    // body = true draws the wider, taller outer tongues.
                    tongues(v, m, f, shapes, world, height, seed, true, P, gut);
                }
                shockTongues(pass, v, m, f, shapes, world, u, seed, P);
                racers(pass, v, m, f, shapes, u, seed, P);
            }
            // Inner layer: a slightly smaller, lower wall at R - 0.3 with its own seed offset and
            // faster scroll, dimmed by lit as the fire dies.
            case 18 -> {
                if (height > 0.05) {
                    int low = f.ending ? mixColor(16742942, 12072474, gut) : 16742942;
                    int high = f.ending ? mixColor(16765802, 13777426, gut) : 16765802;
                    shapes.wall(v, m, f.camera, world, R - 0.3, 0.0, height * 0.95, 72, 5,
                            low, high, 0.55 * P * lit, f.now, seed + 3, 0.45, f.now * 0.05);
                    tongues(v, m, f, shapes, world, height, seed, false, P * lit, gut);
                }
                shockTongues(pass, v, m, f, shapes, world, u, seed, P);
                racers(pass, v, m, f, shapes, u, seed, P);
            }
            case 13 -> {
                // Flash at the slam center: k drops from 1 to 0 over 9 units and alpha follows k
                // squared, so it fades fast while its radius grows from 4.8 to 8.
                if (u < 9.0) {
                    double k = 1.0 - ArtsGeometry.smooth(u / 9.0);
                    ArtsGeometry.glow(v, m, f.rotation, c.add(0, 1.2, 0), 8.0 * (1.0 - 0.4 * k),
                            16774096, 0.8 * k * k * P);
                }
                if (height > 0.3) {
                    ArtsGeometry.glow(v, m, f.rotation, c.add(0, height * 0.3, 0), R * 2.2,
                            16756282, 0.1 * P * lit);
                    for (int i = 0; i < EMBERS; i++) {
                        // life is the fractional part of a per-ember speed times now plus a phase,
                        // so each ember loops 0 to 1, climbing from the ground to height * 1.25 +
                        // 1 and drifting around the ring; alpha sin(pi * life) is zero at both
                        // ends, hiding the wrap.
                        int es = seed * 17 + i * 41;
                        double life = wrap(f.now * (0.018 + 0.020 * ArtsGeometry.hash(es, 1))
                                + ArtsGeometry.hash(es, 2));
                        double ang = ArtsGeometry.hash(es, 3) * Math.PI * 2.0
                                + life * (ArtsGeometry.hash(es, 4) - 0.5) * 2.4;
                        // Radius spans 0.90R to 1.06R, i.e. 5.4 to 6.36, for hash values in 0 to
                        // 1.
                        double r = R * (0.90 + 0.16 * ArtsGeometry.hash(es, 5));
                        Vec3 at = c.add(Math.cos(ang) * r, life * (height * 1.25 + 1.0), Math.sin(ang) * r);
                        // Every third ember uses the first color.
                        ArtsGeometry.glow(v, m, f.rotation, at, 0.07 + 0.07 * ArtsGeometry.hash(es, 6),
                                i % 3 == 0 ? 16765802 : 16756282,
                                Math.sin(Math.PI * life) * 0.85 * P * lit);
                    }
                }
                racers(pass, v, m, f, shapes, u, seed, P);
            }
            default -> {
            }
        }
    }

    /**
     * Fractional part; negative x still maps into 0 to 1, e.g. -0.25 gives 0.75.
     */
    private static double wrap(double x) {
        return x - Math.floor(x);
    }

    /**
     * Passes straight to ArtsGeometry.mix; the call sites feed gut as k.
     */
    private static int mixColor(int a, int b, double k) {
        return ArtsGeometry.mix(a, b, k);
    }

    /** Wind-up before the slam: a glow gathers at the caster's fists and a small ring spreads underfoot. */
    private void windup(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f,
                        ChallengersBrandShapes shapes, double t, Vec3 world) {
        // k eases from 0 to 1 over the 5-unit wind-up; the fists sit 0.45 to 0.6 ahead of the
        // caster and sink from 1.05 to 0.45 high. With no owner fwd is zero, so the fists sit
        // directly above the caster.
        double k = ArtsGeometry.smooth(t / 5.0);
        double P = f.presence;
        Vec3 fwd = f.owner != null ? ChallengersBrandLook.forward(f, f.owner) : Vec3.ZERO;
        double reach = 0.45 + 0.15 * k;
        Vec3 fists = f.caster.add(fwd.x * reach, 1.05 - 0.6 * k, fwd.z * reach);
        switch (pass) {
            case 0 ->
                    shapes.groundBand(v, m, f.camera, world, 0.0, 0.6 + 1.4 * k, 24, 2,
                            1970186, 0.5 * P, 0.0, 2.0);
            case 13 -> {
                ArtsGeometry.glow(v, m, f.rotation, fists, 0.5 + 0.9 * k, 16742942, 0.6 * P);
                ArtsGeometry.glow(v, m, f.rotation, fists, 0.25 + 0.3 * k, 16774096, 0.7 * P);
            }
            case 14 ->
                    shapes.groundBand(v, m, f.camera, world, 0.3 + 0.9 * k, 0.9 + 1.3 * k, 32, 2,
                            16742942, 0.8 * k * P, f.now * 0.05, 3.0);
            // The torus axis is world up, so it lies flat around the fists.
            case 18 ->
                    ChallengersBrandShapes.torus(v, m, fists, new Vec3(0, 1, 0), 0.35 + 0.25 * k, 0.05,
                            16, 4, 16756282, 0.8 * P, t * 0.3, 0.0);
            default -> {
            }
        }
    }

    /** Tongues riding the outward shockwave just after the slam. */
    private static void shockTongues(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f,
                                     ChallengersBrandShapes shapes, Vec3 world, double u, int seed, double P) {
        // Only during the 10-unit shockwave; env ramps in over the first 1.5 units and out as k
        // nears 1, and near-zero envelopes draw nothing.
        if (u >= 10.0) return;
        double k = u / 10.0;
        double sr = 1.0 + 18.0 * ArtsGeometry.easeOut(k);
        double env = ArtsGeometry.smooth(u / 1.5) * (1.0 - ArtsGeometry.smooth(k));
        if (env <= 0.004) return;
        for (int i = 0; i < SHOCK_TONGUES; i++) {
            int ts = seed * 23 + i * 43;
            // Slot i of 12 jittered by up to ±0.4 of a slot; radius within ±4% of the wave front.
            double ang = (i + (ArtsGeometry.hash(ts, 1) - 0.5) * 0.8) * Math.PI * 2.0 / SHOCK_TONGUES;
            double r = sr * (0.96 + 0.08 * ArtsGeometry.hash(ts, 2));
            double gx = world.x + Math.cos(ang) * r;
            double gz = world.z + Math.sin(ang) * r;
            // Ground sampled from 1.5 above the origin; a NaN result skips this tongue.
            double gy = ChallengersBrandShapes.groundOr(gx, world.y + 1.5, gz);
            if (Double.isNaN(gy)) continue;
            double tall = (0.6 + 0.6 * ArtsGeometry.hash(ts, 3)) * env;
            double wide = 0.22 + 0.10 * ArtsGeometry.hash(ts, 4);
            // Lean is applied along the radial direction, so these tongues bend away from the
            // center.
            double lean = 0.55 + 0.25 * ArtsGeometry.hash(ts, 5);
            double x = gx - f.camera.x, y = gy - f.camera.y, z = gz - f.camera.z;
            // Only passes 3 and 18 draw shock tongues; 18 adds a shorter, thinner core with seed
            // ts + 1.
            if (pass == 3) {
                shapes.tongue(v, m, x, y, z, tall, wide, Math.cos(ang) * lean, Math.sin(ang) * lean,
                        f.now, ts, 5, 3, 8000520, 13777426, 16742942, 0.7 * P);
            } else if (pass == 18) {
                shapes.tongue(v, m, x, y, z, tall * 0.72, wide * 0.5, Math.cos(ang) * lean, Math.sin(ang) * lean,
                        f.now, ts + 1, 4, 3, 16742942, 16756282, 16765802, 0.88 * P);
            }
        }
    }

    /** Flame tongues standing around the wall's base; every other one is skipped when viewed from far away. */
    private static void tongues(VertexConsumer v, Matrix4f m, ArtsFrame f, ChallengersBrandShapes shapes,
                                Vec3 world, double height, int seed, boolean body, double P, double gut) {
        // scale ties tongue size to wall height, 1 at height 8. Example: height 8, gut 0, hash 0.5
        // gives tall = 2.8 + 2.2 = 5.0.
        double scale = height / 8.0;
        boolean far = f.distance > 80.0;
        for (int i = 0; i < TONGUES; i++) {
            if (far && i % 2 == 1) continue;
            int ts = seed * 13 + i * 29;
            double ang = (i + (ArtsGeometry.hash(ts, 1) - 0.5) * 0.7) * Math.PI * 2.0 / TONGUES;
            // Radius jitter of ±0.25 around R; the radial lean here is small (±0.125) and may
            // point inward or outward.
            double r = R + (ArtsGeometry.hash(ts, 2) - 0.5) * 0.5;
            double gx = world.x + Math.cos(ang) * r;
            double gz = world.z + Math.sin(ang) * r;
            double gy = ChallengersBrandShapes.groundOr(gx, world.y + 1.5, gz);
            if (Double.isNaN(gy)) continue;
            // During ending, tallness drops to 40% at gut 1 on top of the sinking height.
            double tall = (2.8 + 4.4 * ArtsGeometry.hash(ts, 3)) * scale * (1.0 - 0.6 * gut);
            double wide = (0.45 + 0.30 * ArtsGeometry.hash(ts, 4)) * (0.6 + 0.4 * scale);
            double lean = (ArtsGeometry.hash(ts, 5) - 0.5) * 0.25;
            double lx = Math.cos(ang) * lean, lz = Math.sin(ang) * lean;
            double x = gx - f.camera.x, y = gy - f.camera.y, z = gz - f.camera.z;
            if (body) {
                shapes.tongue(v, m, x, y, z, tall, wide, lx, lz, f.now, ts, 6, 5,
                        8000520, 13777426, 16742942, 0.62 * P);
            } else {
                shapes.tongue(v, m, x, y, z, tall * 0.72, wide * 0.5, lx, lz, f.now, ts + 1, 5, 4,
                        16742942, 16756282, 16774096, 0.85 * P);
            }
        }
    }

    /** Flames racing along the ground from each of the effect's points to the ring. */
    private void racers(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f,
                        ChallengersBrandShapes shapes, double u, int seed, double P) {
        // Every racer is done by u = 18: latest delay 3 plus longest duration 8 times 1.3 is 13.4,
        // for hash values in 0 to 1.
        if (u > 18.0) return;
        List<Vec3> points = f.e.points();
        Vec3 world = f.world(f.origin);
        for (int k = 0; k < points.size(); k++) {
            Vec3 from = points.get(k);
            int rs = seed * 7 + k * 53;
            // Each racer starts after a 0 to 3 delay and takes 4 to 8 units; q runs past 1 up to
            // 1.3 so it lingers on the ring while fading. Example: delay 1.5, dur 6, u = 4.5 gives
            // q = 0.5.
            double delay = ArtsGeometry.hash(rs, 1) * 3.0;
            double dur = 4.0 + 4.0 * ArtsGeometry.hash(rs, 2);
            double q = (u - delay) / dur;
            if (q < 0.0 || q > 1.3) continue;
            // Target is the ring point in the direction of the source, the nearest point of the
            // circle to it.
            double ang = Math.atan2(from.z - world.z, from.x - world.x);
            double tx = world.x + Math.cos(ang) * R;
            double tz = world.z + Math.sin(ang) * R;
            // Blends ease-in with linear progress 60/40, so the flame moves at once and speeds up;
            // it holds at 1 once q passes 1.
            double e = ArtsGeometry.easeIn(Math.min(1.0, q)) * 0.6 + Math.min(1.0, q) * 0.4;
            double px = from.x + (tx - from.x) * e;
            double pz = from.z + (tz - from.z) * e;
            double py = ChallengersBrandShapes.groundAt(px, from.y + 1.0, pz);
            // fade stays 1 until q = 0.85 and reaches 0 at q = 1.3.
            double fade = 1.0 - ArtsGeometry.smooth((q - 0.85) / 0.45);
            double dx = tx - from.x, dz = tz - from.z;
            // d is floored so a source sitting on its target cannot divide by zero; tongues lean
            // 0.55 along the travel direction.
            double d = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
            switch (pass) {
                case 3 ->
                        shapes.tongue(v, m, px - f.camera.x, py - f.camera.y, pz - f.camera.z,
                                0.75 + 0.35 * ArtsGeometry.hash(rs, 3), 0.20,
                                dx / d * 0.55, dz / d * 0.55, f.now,
                                rs, 5, 4, 8000520, 13777426, 16742942, 0.7 * fade * P);
                case 18 ->
                        shapes.tongue(v, m, px - f.camera.x, py - f.camera.y, pz - f.camera.z,
                                0.55 + 0.25 * ArtsGeometry.hash(rs, 3), 0.10,
                                dx / d * 0.55, dz / d * 0.55, f.now,
                                rs + 1, 4, 3, 16742942, 16756282, 16774096, 0.9 * fade * P);
                case 14 -> {
                    streak.clear();
                    // The streak covers up to 0.45 of the path behind the head, clipped at the
                    // source, sampled at 7 even points 0.12 above ground; width and alpha scale
                    // with the ribbon parameter s.
                    double tail = Math.max(0.0, e - 0.45);
                    for (int i = 0; i <= 6; i++) {
                        double s = tail + (e - tail) * i / 6.0;
                        double sx = from.x + (tx - from.x) * s;
                        double sz = from.z + (tz - from.z) * s;
                        streak.add(new Vec3(sx - f.camera.x,
                                ChallengersBrandShapes.groundAt(sx, from.y + 1.0, sz) + 0.12 - f.camera.y,
                                sz - f.camera.z));
                    }
                    ArtsGeometry.ribbon(v, m, streak, s -> 0.16 * (0.3 + 0.7 * s), s -> s * 0.9 * fade * P,
                            16756282, wrap(f.now * 0.2 + ArtsGeometry.hash(rs, 4)), 1.0);
                }
                case 13 -> {
                    // Flash at the source for the first 30% of progress, fading linearly; a second
                    // glow rides 0.4 above the head.
                    if (q < 0.3)
                        ArtsGeometry.glow(v, m, f.rotation, from.subtract(f.camera).add(0, 0.2, 0), 0.6,
                                16765802, 0.7 * (1.0 - q / 0.3) * P);
                    ArtsGeometry.glow(v, m, f.rotation, new Vec3(px - f.camera.x, py + 0.4 - f.camera.y, pz - f.camera.z),
                            0.55, 16742942, 0.45 * fade * P);
                }
                default -> {
                }
            }
        }
    }

    /** The scorch left behind: charred ground rings that fade, with embers smouldering on them. */
    void scorch(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f, ChallengersBrandShapes shapes) {
        double t = Math.max(0.0, f.age);
        // Fades in over 14 units, holds until t = 20, then fades over the next 380; near-zero
        // envelopes return early.
        double env = ArtsGeometry.smooth(t / 14.0) * (1.0 - ArtsGeometry.smooth((t - 20.0) / 380.0));
        if (env <= 0.004) return;
        Vec3 world = f.world(f.origin);
        int seed = f.seed();
        switch (pass) {
            case 0 -> {
                // A broad charred ring from 4.1 to 7.6 plus a faint darkening of the disc inside
                // it.
                shapes.groundBand(v, m, f.camera, world, R - 1.9, R + 1.6, 72, 4, 1970186,
                        0.78 * env, ArtsGeometry.hash(seed, 1), 5.0);
                shapes.groundBand(v, m, f.camera, world, 0.0, R - 1.6, 48, 2, 1970186,
                        0.14 * env, ArtsGeometry.hash(seed, 2), 3.0);
            }
            case 13 -> {
                for (int i = 0; i < SCORCH_EMBERS; i++) {
                    int es = seed * 3 + i * 97;
                    // Each ember has its own lifetime out of 50 to 180 units and flickers through
                    // noise between 55% and 100%; dim ones are skipped, and positions stay within
                    // ±1 of R.
                    double out = 50.0 + 130.0 * ArtsGeometry.hash(es, 1);
                    double k = (1.0 - ArtsGeometry.smooth(t / out))
                            * (0.55 + 0.45 * ArtsGeometry.noise(t * 0.15, es));
                    if (k <= 0.02) continue;
                    double ang = ArtsGeometry.hash(es, 2) * Math.PI * 2.0;
                    double r = R + (ArtsGeometry.hash(es, 3) - 0.5) * 2.0;
                    double gx = world.x + Math.cos(ang) * r;
                    double gz = world.z + Math.sin(ang) * r;
                    double gy = ChallengersBrandShapes.groundOr(gx, world.y + 1.5, gz);
                    if (Double.isNaN(gy)) continue;
                    ArtsGeometry.glow(v, m, f.rotation,
                            new Vec3(gx - f.camera.x, gy + 0.1 - f.camera.y, gz - f.camera.z),
                            0.22 + 0.12 * ArtsGeometry.hash(es, 4), 12072474, 0.7 * k * env);
                }
            }
            // Thin ring at R ± 0.35 that fades over 140 units on top of env.
            case 14 ->
                    shapes.groundBand(v, m, f.camera, world, R - 0.35, R + 0.35, 72, 2, 12072474,
                            0.5 * env * (1.0 - ArtsGeometry.smooth(t / 140.0)), ArtsGeometry.hash(seed, 3), 9.0);
            default -> {
            }
        }
    }

    static void tickSlam(ArtsFrame f) {
        ClientLevel level = Minecraft.getInstance().level;
        // Nothing spawns without a loaded client level, before the slam, or while ending.
        if (level == null) return;
        double u = f.age - 5.0;
        if (u < 0.0 || f.ending) return;
        Vec3 w = f.world(f.origin);
        int seed = f.seed();
        int tick = (int) Math.floor(f.now);
        double height = rise(u);
        // In the first unit after the slam, 14 lava particles spread up to 1.5 from the center
        // unless ChallengersBrandLook.own(f) holds; keying on seed + i gives the same spots on
        // every call in that window.
        if (u < 1.0 && !ChallengersBrandLook.own(f)) {
            for (int i = 0; i < 14; i++) {
                double a = ArtsGeometry.hash(seed, i) * Math.PI * 2.0;
                double r = ArtsGeometry.hash(seed, i + 40) * 1.5;
                level.addParticle(ParticleTypes.LAVA, w.x + Math.cos(a) * r, w.y + 0.2, w.z + Math.sin(a) * r, 0, 0, 0);
            }
        }
        // Below height 0.5 nothing more spawns; otherwise 4 rising flames per call on the ring at
        // up to 80% of the wall's height, plus smoke at the top on even ticks, with seed + tick
        // moving them each tick.
        if (height < 0.5) return;
        for (int i = 0; i < 4; i++) {
            double a = ArtsGeometry.hash(seed + tick, i) * Math.PI * 2.0;
            double y = ArtsGeometry.hash(seed + tick, i + 9) * height * 0.8;
            level.addParticle(ParticleTypes.FLAME, w.x + Math.cos(a) * R, w.y + y, w.z + Math.sin(a) * R,
                    Math.cos(a) * 0.01, 0.04 + 0.05 * ArtsGeometry.hash(seed + tick, i + 20), Math.sin(a) * 0.01);
        }
        if (tick % 2 == 0) {
            double a = ArtsGeometry.hash(seed + tick, 31) * Math.PI * 2.0;
            level.addParticle(ParticleTypes.LARGE_SMOKE, w.x + Math.cos(a) * R, w.y + height,
                    w.z + Math.sin(a) * R, 0, 0.06, 0);
        }
    }

    static void tickScorch(ArtsFrame f) {
        ClientLevel level = Minecraft.getInstance().level;
        // Smoke stops after age 200 and spawns one particle every 4th tick, within ±1 of R and 0.1
        // above the ground.
        if (level == null || f.age > 200.0) return;
        int tick = (int) Math.floor(f.now);
        if (tick % 4 != 0) return;
        Vec3 w = f.world(f.origin);
        double a = ArtsGeometry.hash(f.seed() + tick, 1) * Math.PI * 2.0;
        double r = R + (ArtsGeometry.hash(f.seed() + tick, 2) - 0.5) * 2.0;
        double x = w.x + Math.cos(a) * r, z = w.z + Math.sin(a) * r;
        level.addParticle(ParticleTypes.SMOKE, x, ChallengersBrandShapes.groundAt(x, w.y + 1.5, z) + 0.1, z,
                0, 0.03, 0);
    }
}
