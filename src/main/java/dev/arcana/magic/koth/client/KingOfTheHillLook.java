/*
 * Draws the King of the Hill zone in world space, and plays its chime, from the per-frame data in
 * ArtsFrame. Each render pass calls draw(), which sends part 4 to taken() and every other part to
 * hill(); both branch again on the pass id so each shape lands in the right pass. hill() builds a
 * ring of rim arcs from seeded hashes so that the layout stays fixed for a given seed, and
 * animates it from age. taken() plays a timed burst keyed to age: ribbons, spreading rings, a
 * flash and sparks. tick() runs outside rendering and only plays the chime.
 */
package dev.arcana.magic.koth.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The ward drawn over a King of the Hill zone: broken arcs around the rim with a hovering weave ring and a vertical
 * curtain band, drifting motes and, while capturing, a crown arc sweeping round the rim. Once the hill is taken,
 * spiral ribbons rise from the centre, rings spread outward, sparks are thrown over the rim and a chime plays.
 */
public final class KingOfTheHillLook implements ArtsLook {

    /** Pale cream highlight. */
    private static final int PALE = 0xFFF6DC;
    /** Pure white. */
    private static final int CORE = 0xFFFFFF;
    /** The dark body-haze colour. */
    private static final int DUSK = 0x241A0A;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Announces the three pass ids that draw() and its helpers branch on; any pass id not in this
     * mask never reaches them.
     */
    @Override
    public int passes(ArtsFrame f) {
        // 2: translucent body, 14: bright arcs and rings, 13: glows
        return ArtsGeometry.mask(2, 14, 13);
    }

    @Override
    public int fade() {
        return 40;
    }

    /** The tethered tint, 0xRRGGBB. */
    private static int colour(ArtsFrame f) {
        Vec3 c = f.e.vector();
        // Each component is clamped to [0,1], scaled to 255, rounded and packed; for example (1,
        // 0.5, 0) gives 255, 128 (127.5 rounds up) and 0, so 0xFF8000.
        return ((int) Math.round(Math.clamp(c.x, 0, 1) * 255) << 16)
                | ((int) Math.round(Math.clamp(c.y, 0, 1) * 255) << 8)
                | (int) Math.round(Math.clamp(c.z, 0, 1) * 255);
    }

    /** Linear blend between two 0xRRGGBB colours. */
    private static int lerp(int a, int b, double t) {
        // Clamping makes a t outside [0,1] return exactly a or b.
        t = Math.clamp(t, 0, 1);
        // Each channel is blended on its own and rounded; for example lerp(0x000000, 0xFFFFFF,
        // 0.25) gives 63.75, which rounds to 64 per channel, so 0x404040.
        int r = (int) Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int g = (int) Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int c = (int) Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return (r << 16) | (g << 8) | c;
    }

    /**
     * A flat band segment lying in the horizontal plane around {@code centre}, from angle {@code a0} to {@code a1},
     * feathered at both ends and faded by {@code alpha}.
     */
    private static void arc(
            VertexConsumer v, Matrix4f m, Vec3 centre, double r, double width, double a0, double a1, int rgb, double alpha, double uOffset) {
        // Nearly invisible, empty or reversed spans and a non-positive radius emit nothing, so
        // callers can pass raw computed values.
        if (alpha <= 0.004 || a1 <= a0 || r <= 0) {
            return;
        }
        // Uses 72 segments per full turn and at least 2; a quarter turn (π/2) gives ceil(18) = 18
        // segments.
        int segments = Math.max(2, (int) Math.ceil((a1 - a0) / (Math.PI * 2) * 72));
        // The inner edge is held at 0, so a band wider than twice the radius fills in toward the
        // centre rather than folding over it.
        double inner = Math.max(0, r - width / 2), outer = r + width / 2;
        for (int i = 0; i < segments; i++) {
            double t0 = a0 + (a1 - a0) * i / segments, t1 = a0 + (a1 - a0) * (i + 1) / segments;
            // An angle of 0 points along -z and growing angles swing toward +x, matching the
            // placement used for motes, the sweep head and sparks.
            Vec3 d0 = new Vec3(Math.sin(t0), 0, -Math.cos(t0));
            Vec3 d1 = new Vec3(Math.sin(t1), 0, -Math.cos(t1));
            double e0 = Math.sin(Math.PI * i / segments), e1 = Math.sin(Math.PI * (i + 1) / segments);
            // The sine is 0 at both ends of the span, so the end vertices are fully transparent;
            // multiplying by 3 reaches full alpha once the sine hits 1/3, about the first and last
            // 11% of segments.
            double k0 = Math.min(1, e0 * 3), k1 = Math.min(1, e1 * 3); // feathered ends
            // t·r is the arc length from angle 0, so the texture keeps the same scale at any
            // radius, and uOffset scrolls it.
            double u0 = uOffset + t0 * r * 0.25, u1 = uOffset + t1 * r * 0.25;
            // Each quad goes inner, outer, outer, inner across one segment, with v = 0 on the
            // inner edge and 1 on the outer.
            ArtsGeometry.vertex(v, m, centre.add(d0.scale(inner)), u0, 0, rgb, alpha * k0);
            ArtsGeometry.vertex(v, m, centre.add(d0.scale(outer)), u0, 1, rgb, alpha * k0);
            ArtsGeometry.vertex(v, m, centre.add(d1.scale(outer)), u1, 1, rgb, alpha * k1);
            ArtsGeometry.vertex(v, m, centre.add(d1.scale(inner)), u1, 0, rgb, alpha * k1);
        }
    }

    @Override
    public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // Part 4 switches to the one-off burst; all other parts share the live dome and set its
        // mood inside hill().
        if (f.part() == 4) { // taken
            taken(pass, v, m, f);
        } else {
            hill(pass, v, m, f);
        }
    }

    /** The dome over a live hill: rim arcs, weave ring, curtain band, motes and the capture sweep. */
    private static void hill(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // presence scales every alpha below, so a near-zero value skips all work.
        double show = f.presence;
        if (show <= 0.01) {
            return;
        }
        int state = f.part();
        int seed = f.seed();
        int tint = colour(f);
        double age = Math.max(0, f.age);
        double radius = Math.max(2, f.e.radius());
        // Capture progress is read as the height of the first point above the origin, clamped to
        // [0,1]; with no points the sweep stays hidden.
        double progress = f.e.points().isEmpty()
                ? 0
                : Math.clamp(f.e.points().getFirst().y - f.e.origin().y, 0, 1);
        // While ending, the radius eases down to 65% of its size (1 − 0.35) as endProgress
        // advances.
        double shrink = f.ending ? 1 - 0.35 * ArtsGeometry.easeIn(f.endProgress) : 1;
        Vec3 centre = f.origin.add(0, 0.03, 0); // just off the floor
        boolean contested = state == 3;
        boolean capturing = state == 1;
        // a held hill breathes with a slow swell
        double heldPulse = state == 2 ? 0.8 + 0.2 * Math.sin(age * 0.07) : 1;
        // The 3.99 factor keeps a hash of 1 from giving 13 arcs, so hashes in [0,1] give 9 to 12
        // arcs.
        int arcs = 9 + (int) (3.99 * ArtsGeometry.hash(seed, 1));

        if (pass == 14 || pass == 2) {
            boolean body = pass == 2;
            double build = capturing ? 0.35 : 1; // dimmer rim while the crown sweeps
            for (int i = 0; i < arcs; i++) {
                // A per-arc seed; the large prime spacing keeps neighbouring arcs' hashes apart.
                int s = seed * 31 + i * 7919;
                double sector = Math.PI * 2 / arcs;
                // Each arc drifts by a fixed per-arc rate times age, so arcs slowly creep in both
                // directions; contested hills add noisy shaking on top.
                double jitter = (ArtsGeometry.hash(s, 2) - 0.5) * 0.004 * age
                        + (contested ? 0.08 * (ArtsGeometry.noise(age * 0.35, s) - 0.5) : 0);
                double a0 = i * sector + sector * 0.12 * ArtsGeometry.hash(s, 3) + jitter;
                // Start offsets of up to 12% of a sector and spans of 72% to 86% leave gaps, which
                // make the rim look broken.
                double a1 = a0 + sector * (0.72 + 0.14 * ArtsGeometry.hash(s, 4));
                // The radius wobbles by ±1.5% with a per-arc phase.
                double r = radius * shrink * (1 + 0.015 * Math.sin(age * 0.05 + 6 * ArtsGeometry.hash(s, 5)));
                // The body pass draws wider, dark copies under the bright arcs so they read as a
                // shadowed haze.
                double width = (0.45 + 0.25 * ArtsGeometry.hash(s, 6)) * (body ? 1.4 : 1);
                double flicker = contested
                        ? 0.55 + 0.45 * Math.sin(age * (0.9 + 0.5 * ArtsGeometry.hash(s, 7)) + 6 * ArtsGeometry.hash(s, 8))
                        : 1;
                double a = (body ? 0.45 : 0.85) * show * heldPulse * flicker * build;
                // Odd and even arcs scroll their texture in opposite directions.
                arc(v, m, centre, r, width, a0, a1, body ? DUSK : tint, a, age * 0.01 * (i % 2 == 0 ? 1 : -1));
            }
            if (!body) {
                // the crown sweep mid-capture: one bright arc growing round the rim.
                if (capturing && progress > 0.005) {
                    // Starts at angle 0 (the -z side) and covers progress of a full turn; at
                    // progress 0.5 it spans half the rim. The small lift keeps it apart from the
                    // rim arcs drawn at the same radius.
                    arc(
                            v,
                            m,
                            centre.add(0, 0.01, 0),
                            radius * shrink,
                            0.6,
                            0,
                            Math.PI * 2 * progress,
                            lerp(tint, PALE, 0.25),
                            show,
                            age * 0.03);
                }
                // the hovering weave ring inside the rim.
                ArtsGeometry.ring(
                        v,
                        m,
                        centre.add(0, 0.005, 0),
                        UP,
                        radius * 0.72 * shrink,
                        0.14,
                        64,
                        lerp(tint, PALE, 0.4),
                        0.3 * show * heldPulse,
                        -age * 0.006,
                        8);
                // the curtain band standing at the rim.
                double rim = (contested ? 0.14 + 0.1 * Math.sin(age * 1.3) : 0.18) * show * heldPulse;
                // When contested, the curtain strength swings between 0.04 and 0.24; otherwise it
                // stays at 0.18, and both are scaled by show and the held pulse.
                ArtsGeometry.band(
                        v, m, centre, UP, radius * shrink, 1.4, 96, tint, rim, age * 0.004, 16, 0);
            }
        } else if (pass == 13) { // motes rising from the rim
            // Frames farther than 48 draw 6 motes instead of 14.
            int motes = f.distance > 48 ? 6 : 14;
            for (int j = 0; j < motes; j++) {
                int s = seed * 17 + j * 3001;
                double period = (contested ? 18 : 34) + 26 * ArtsGeometry.hash(s, 1);
                // k is the mote's phase in [0,1); the hashed start offset desyncs the motes. For
                // example, with period 40, hash 0.5 and age 100, (100 + 20) % 40 = 0, so k = 0 and
                // the mote is invisible.
                double k = ((age + period * ArtsGeometry.hash(s, 2)) % period) / period;
                double angle = ArtsGeometry.hash(s, 3) * Math.PI * 2
                        + age * 0.002 * (ArtsGeometry.hash(s, 4) - 0.5);
                // Motes sit on the rim and rise with an eased height, while alpha follows sin(πk),
                // so each fades in and out over its period.
                Vec3 p = centre.add(
                        Math.sin(angle) * radius * shrink,
                        (1.5 + 1.5 * ArtsGeometry.hash(s, 5)) * ArtsGeometry.easeOut(k),
                        -Math.cos(angle) * radius * shrink);
                ArtsGeometry.glow(
                        v,
                        m,
                        f.rotation,
                        p,
                        0.05 + 0.04 * ArtsGeometry.hash(s, 6),
                        j % 4 == 0 ? PALE : tint,
                        0.65 * Math.sin(Math.PI * k) * show);
            }
            if (capturing && progress > 0.005) { // a glow leads the crown sweep
                double head = Math.PI * 2 * progress;
                // Uses the same angle formula as arc(), so this glow sits on the leading tip of
                // the crown sweep.
                Vec3 p = centre.add(Math.sin(head) * radius * shrink, 0.15, -Math.cos(head) * radius * shrink);
                ArtsGeometry.glow(v, m, f.rotation, p, 0.45 + 0.1 * Math.sin(age * 0.4), lerp(tint, CORE, 0.3), 0.7 * show);
            }
        }
    }

    /** The burst when the hill is taken, fading out over its short life. */
    private static void taken(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double age = Math.max(0, f.age);
        double life = 50; // fades over the last 10 ticks
        // show drops from presence toward zero as age runs from 40 to 50.
        double show = f.presence * (1 - ArtsGeometry.smooth((age - (life - 10)) / 10));
        if (show <= 0.01) {
            return;
        }
        int seed = f.seed();
        int tint = colour(f);
        double radius = Math.max(2, f.e.radius());
        Vec3 centre = f.origin.add(0, 0.04, 0);

        if (pass == 14 || pass == 2) {
            boolean body = pass == 2;
            // spiral ribbons rising from the centre.
            double rise = ArtsGeometry.smooth(age / 8) * (1 - ArtsGeometry.smooth((age - 18) / 12));
            // Ribbons ease in over the first 8 ticks and fade out between ages 18 and 30.
            if (rise > 0.01) {
                for (int b = 0; b < 4; b++) {
                    int s = seed * 11 + b * 401;
                    // The four ribbons start a quarter turn apart, with a hashed nudge of up to
                    // one radian.
                    double phase = b * Math.PI / 2 + ArtsGeometry.hash(s, 1);
                    double turns = 1.3 + 0.6 * ArtsGeometry.hash(s, 2);
                    double top = 11 + 5 * ArtsGeometry.hash(s, 3);
                    ArrayList<Vec3> path = new ArrayList<>(25);
                    for (int k = 0; k <= 24; k++) {
                        double t = k / 24.0;
                        double a = phase + t * turns * Math.PI * 2 + age * 0.12;
                        // The spiral narrows from radius 2.4 at the base to 1.08 at the top (2.4 ×
                        // 0.45).
                        double r = 2.4 * (1 - 0.55 * t);
                        // The height grows with easeOut(age / 10), so the spiral shoots up during
                        // the first 10 ticks.
                        path.add(centre.add(
                                Math.sin(a) * r, t * top * ArtsGeometry.easeOut(age / 10), -Math.cos(a) * r));
                    }
                    double a = (body ? 0.3 : 0.75) * rise * show;
                    // Width tapers along the ribbon, and alpha rises from zero at the base and
                    // peaks near the top; in the bright pass each later ribbon blends 0.2 further
                    // toward PALE.
                    ArtsGeometry.ribbon(
                            v,
                            m,
                            path,
                            t -> (body ? 0.32 : 0.18) * (1 - 0.6 * t),
                            t -> a * Math.sin(Math.PI * Math.min(1, t * 1.1)),
                            body ? DUSK : lerp(tint, PALE, 0.2 * b),
                            -age * 0.05,
                            3);
                }
            }
            if (!body) {
                // two rings spreading outward and dimming.
                double p = age / 30;
                // The rings last 30 ticks; their radius grows from the zone radius by up to 8
                // while alpha falls off as a power of 1 − p.
                if (p < 1) {
                    double r = radius + 8 * ArtsGeometry.easeOut(p);
                    ArtsGeometry.ring(
                            v, m, centre, UP, r, 0.3, 96, tint, 0.7 * Math.pow(1 - p, 1.4) * show, age * 0.01, 12);
                    ArtsGeometry.ring(
                            v, m, centre.add(0, 0.01, 0), UP, r * 0.8, 0.12, 72, PALE, 0.45 * Math.pow(1 - p, 1.2)
                                    * show, -age * 0.02, 8);
                }
            }
        } else if (pass == 13) {
            // a short flash above the centre.
            double flash = age < 6 ? Math.sin(Math.PI * age / 6) : 0;
            // The flash follows sin(π·age/6), peaking at age 3 and gone by age 6.
            if (flash > 0.01) {
                ArtsGeometry.glow(v, m, f.rotation, centre.add(0, 1.2, 0), 2.6, lerp(tint, CORE, 0.5), 0.75 * flash
                        * show);
            }
            // sparks thrown out over the rim.
            for (int j = 0; j < 20; j++) {
                int s = seed * 13 + j * 5003;
                // Each spark starts between ages 4 and 12 and lasts 14 to 24 ticks; with both
                // hashes at 0.5 it starts at 8, lasts 19, and reaches k = 0.5 at age 17.5.
                double k = (age - 4 - 8 * ArtsGeometry.hash(s, 1)) / (14 + 10 * ArtsGeometry.hash(s, 2));
                // Sparks outside their window are skipped, not clamped, so none sit frozen on the
                // rim.
                if (k <= 0 || k >= 1) {
                    continue;
                }
                double angle = ArtsGeometry.hash(s, 3) * Math.PI * 2;
                double out = 1.5 + 4 * ArtsGeometry.hash(s, 4);
                double lift = 2.0 + 3 * ArtsGeometry.hash(s, 5);
                // The height 4k(1 − k) peaks at lift when k = 0.5, while the distance from the
                // centre grows linearly from the rim.
                Vec3 p = centre.add(
                        Math.sin(angle) * (radius + out * k),
                        lift * 4 * k * (1 - k), // a gravity arc over the rim
                        -Math.cos(angle) * (radius + out * k));
                // Every third spark is pale, and brightness fades as k advances.
                ArtsGeometry.glow(v, m, f.rotation, p, 0.08, j % 3 == 0 ? PALE : tint, 0.8 * (1 - ArtsGeometry
                        .smooth(k)) * show);
            }
        }
    }

    /** Plays a chime above the centre early in the taken burst. */
    @Override
    public void tick(ArtsFrame f) {
        Minecraft mc = Minecraft.getInstance();
        // Only a taken frame that is not ending, with a loaded level, can chime.
        if (mc.level == null || f.ending || f.part() != 4) {
            return;
        }
        // Fires only on ticks where the age lies in [2,3).
        if ((int) Math.floor(f.age) == 2) {
            Vec3 at = f.world(f.origin);
            // The chime plays one block above the position f.world returns for the origin, at
            // volume 1.5 and pitch 0.8, with no distance delay.
            mc.level.playLocalSound(
                    at.x,
                    at.y + 1,
                    at.z,
                    SoundEvents.AMETHYST_BLOCK_RESONATE,
                    SoundSource.PLAYERS,
                    1.5F,
                    0.8F,
                    false);
        }
    }
}
