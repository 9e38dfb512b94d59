package dev.arcana.magic.arts.client.unique;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.advanced.CastBody;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The unbound heart's art. Keeps one piece of per-tick state, the
 * streak's tail; every other drawing function is stateless and derived
 * from the frame.
 *
 * <p>The passes used:
 * <ul>
 * <li>20 — inner, brighter heart-lobe shells</li>
 * <li>14 — ribbons (streak, save rings, retrieve wisps, trails)</li>
 * <li>13 — billboarded glows</li>
 * <li> 1 — heart shells and surge spike blooms</li>
 * <li> 2 — heart vessels, tendrils and cracks, pillar core, surge spikes</li>
 * </ul>
 */
public final class HeartUnboundLook implements ArtsLook {

    static final int CRIMSON = 0xC8283C;
    static final int STREAK = 0xFF3A46;
    static final int DARK = 0x2A0A10;

    @Override
    public int passes(ArtsFrame f) {
        // While charging, only the wind-up passes are used, whatever the part. This must stay in
        // step with the charging branch in draw.
        if (f.charging()) return ArtsGeometry.mask(14, 13);
        // Each part's mask must list exactly the passes its drawing method reacts to. Part 5 draws
        // no glow, and part 8 draws only a glow.
        return switch (f.part()) {
            case 0 -> ArtsGeometry.mask(2, 1, 20, 13);
            case 1 -> ArtsGeometry.mask(14, 13);
            case 2 -> ArtsGeometry.mask(2, 14, 13);
            case 3, 4, 6 -> ArtsGeometry.mask(14, 13);
            case 5 -> ArtsGeometry.mask(2, 1);
            case 7 -> ArtsGeometry.mask(14, 13);
            case 8 -> ArtsGeometry.mask(13);
            default -> 0;
        };
    }

    @Override
    public int fade() {
        // Ticks of fade-out after the effect ends.
        return 12;
    }

    // ── palette ──────────────────────────────────────────────────────

    /**
     * the heart's colour, taken from the effect vector; crimson when it
     * is black
     *
     * @param f frame
     * @return srgb
     */
    static int soul(ArtsFrame f) {
        // Each component is rounded and clamped to 0..255, so out-of-range or negative vector
        // parts cannot bleed into a neighbouring channel.
        Vec3 c = f.e.vector();
        int r = Math.clamp(Math.round(c.x), 0, 255);
        int g = Math.clamp(Math.round(c.y), 0, 255);
        int b = Math.clamp(Math.round(c.z), 0, 255);
        // An all-zero vector falls back to crimson. Any single non-zero channel keeps the vector's
        // colour.
        return r + g + b == 0 ? CRIMSON : (r << 16) | (g << 8) | b;
    }

    /**
     * the heart's beat — two-pulse envelope repeating every 22 ticks
     *
     * @param now time, ticks
     * @return beat strength
     */
    static double beat(double now) {
        // Within each 22-tick cycle there is a full-strength pulse at t = 0 and a 0.6-strength
        // pulse at t = 5. At t = 0 the value is about 1 + 0.6·e^(−7.7), roughly 1.0. At t = 5 it
        // is about 0.6 + e^(−9.8), roughly 0.6. Between 10 and 22 it is near 0.
        double t = now % 22.0;
        return Math.exp(-Math.pow(t / 1.6, 2.0))
                + 0.6 * Math.exp(-Math.pow((t - 5.0) / 1.8, 2.0));
    }

    // ── the only per-tick device state: the streak's tail ────────────

    private static final Map<UUID, ArrayDeque<Vec3>> TAILS = new HashMap<>();

    @Override
    public void tick(ArtsFrame f) {
        // The tail grows only while part 3 is live and has an owner. Once the effect is ending it
        // stops growing but is still drawn, frozen at its last points.
        if (f.charging() || f.ending || f.part() != 3
                || f.owner == null) return;
        ArrayDeque<Vec3> tail = TAILS.computeIfAbsent(
                f.e.id(), k -> new ArrayDeque<>());
        // Stored at chest height, one block above the caster's world position, matching the
        // leading point drawn in streak.
        tail.addFirst(f.world(f.caster).add(0, 1.0, 0));
        while (tail.size() > 14) tail.removeLast();
        // leak guard: past 32 tails, drop every tail but this one
        if (TAILS.size() > 32) TAILS.keySet().removeIf(
                id -> !id.equals(f.e.id()));
    }

    @Override
    public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        if (f.charging()) {
            windUp(pass, v, m, f);
            return;
        }
        switch (f.part()) {
            case 0 -> heart(pass, v, m, f);
            case 1 -> save(pass, v, m, f);
            case 2 -> pillar(pass, v, m, f);
            case 3 -> streak(pass, v, m, f);
            case 4 -> trail(pass, v, m, f);
            case 5 -> surge(pass, v, m, f);
            case 6 -> home(pass, v, m, f);
            case 7 -> retrieve(pass, v, m, f);
            case 8 -> hit(pass, v, m, f);
            default -> {
            }
        }
    }

    // ── wind-up: the blood waking in the chest ───────────────────────

    /**
     * the chest of a caster — 68% of the way from feet to head
     *
     * @param f frame
     * @return point on the torso
     */
    static Vec3 chest(ArtsFrame f) {
        // Interpolated between the feet and head returned by CastBody, so it follows crouching and
        // other pose changes.
        return ArtsGeometry.lerp(CastBody.feet(f, f.owner),
                CastBody.head(f, f.owner), 0.68);
    }

    private void windUp(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // Skipped in first person, where the chest would sit at the camera.
        if (f.owner == null || CastBody.firstPerson(f.owner)) return;
        // Reaches full strength after 16 ticks of charging.
        double k = ArtsGeometry.smooth(f.age / 16.0);
        double alpha = f.presence;
        Vec3 chest = chest(f);
        if (pass == 13) {
            // the heart glow in the chest, waking with k
            ArtsGeometry.glow(v, m, f.rotation, chest,
                    0.3 + 0.25 * k + 0.08 * beat(f.now), CRIMSON,
                    0.55 * alpha * k);
            return;
        }
        // six threads spiralling out of the chest as k grows
        for (int i = 0; i < 6; i++) {
            // Six threads 1.047 rad (about 60°) apart, rotated as a group by the seed.
            double a = i * 1.047 + f.seed() * 0.3;
            List<Vec3> pts = new ArrayList<>(8);
            for (int j = 0; j <= 6; j++) {
                // Multiplying by k makes each thread both lengthen and curl as the charge builds;
                // at k = 0 all points collapse onto the chest.
                double u = (j / 6.0) * k;
                pts.add(chest.add(Math.cos(a + u) * 0.18 * u,
                        (ArtsGeometry.hash(f.seed(), i) - 0.5) * 0.5 * u,
                        Math.sin(a + u) * 0.18 * u));
            }
            ArtsGeometry.ribbon(v, m, pts,
                    along -> 0.015 * (1 - along),
                    along -> 0.8 * alpha * (1 - 0.5 * along),
                    CRIMSON, f.now * 0.1, 1.0);
        }
    }

    // ── the heart itself: two lobe shells, ventricle, vessels,
    //    tendrils and cracks ──────────────────────────────────────────

    private void heart(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double alpha = f.presence;
        double b = beat(f.now);
        // the scale swells slightly with the beat
        double s = 1.5 * (1.0 + 0.13 * b);
        int c = soul(f);
        int light = ArtsGeometry.mix(c, 0xFFFFFF, 0.45);
        int deep = ArtsGeometry.mix(c, DARK, 0.6);
        // one crack line per unit of the effect's radius
        int cracks = (int) Math.round(f.e.radius());
        Vec3 base = f.origin;
        Vec3 center = base.add(0, 0.5, 0);

        if (pass == 1 || pass == 20) {
            // pass 1 draws the chambers, pass 20 a smaller, brighter copy
            boolean glowing = pass == 20;
            // The pass-20 copy is 70% the size of the pass-1 chambers, so it sits inside them.
            double r = 0.12 * s * (glowing ? 0.7 : 1.0);
            int col = glowing ? light : c;
            // The bright inner copy pulses with the beat, from 0.55 to about 0.9; the outer shell
            // holds steady at 0.9.
            double a = (glowing ? 0.55 + 0.35 * b : 0.9) * alpha;
            // the two lobes, one on each side
            for (int side : new int[]{-1, 1}) {
                Vec3 lobe = center.add(side * 0.075 * s, 0.06 * s, 0);
                ArtsGeometry.shell(v, m, lobe, r, 6, 10, col, a,
                        f.now * 0.01, 1, 0, 1, 0, Math.PI,
                        (along, across) -> 1.0);
            }
            // the ventricle tapering down below the lobes
            ArtsGeometry.spindle(v, m,
                    center.add(0, 0.04 * s, 0), center.add(0, -0.19 * s, 0),
                    0.15 * s * (glowing ? 0.7 : 1.0), 0.15, 8,
                    0, col, a);
            return;
        }
        if (pass == 13) {
            ArtsGeometry.glow(v, m, f.rotation, center,
                    0.8 + 0.45 * b, c, (0.35 + 0.3 * b) * alpha);
            return;
        }
        // pass 2: three vessels rising from the top
        for (int i = 0; i < 3; i++) {
            double a = i * 2.1 + f.seed();
            Vec3 top = center.add(0, 0.1 * s, 0);
            List<Vec3> pts = List.of(top,
                    top.add(Math.cos(a) * 0.05, 0.1, Math.sin(a) * 0.05),
                    top.add(Math.cos(a) * 0.14, 0.16, Math.sin(a) * 0.14));
            ArtsGeometry.tube(v, m, pts, 5,
                    along -> 0.028 * (1 - 0.5 * along),
                    along -> 0.9 * alpha, deep, 0, 1);
        }
        // six tendrils hanging down and out from below the heart
        for (int i = 0; i < 6; i++) {
            double a = i * 1.047 + ArtsGeometry.hash(f.seed(), i) * 0.8;
            double reach = 0.5 + 0.6 * ArtsGeometry.hash(f.seed(), i + 11);
            List<Vec3> pts = new ArrayList<>(9);
            Vec3 tip = center.add(0, -0.27, 0);
            for (int j = 0; j <= 8; j++) {
                double u = j / 8.0;
                double x = Math.cos(a + 0.4 * Math.sin(u * 3 + i)) * reach * u;
                double z = Math.sin(a + 0.4 * Math.sin(u * 3 + i)) * reach * u;
                pts.add(tip.add(x, -0.2 * u - 0.15 * u * u, z));
            }
            ArtsGeometry.tube(v, m, pts, 5,
                    along -> 0.035 * (1 - 0.8 * along), along -> alpha,
                    deep, 0, 1);
        }
        // dark, slightly jittered crack lines down the heart's surface
        for (int k = 0; k < cracks; k++) {
            List<Vec3> pts = new ArrayList<>(6);
            double a = k * 2.2 + f.seed();
            for (int j = 0; j <= 5; j++) {
                double u = j / 5.0;
                pts.add(center.add(Math.cos(a + u * 1.2) * 0.13 * s,
                        0.12 * s - 0.3 * s * u,
                        Math.sin(a + u * 1.2) * 0.13 * s)
                        .add((ArtsGeometry.hash(k, j) - 0.5) * 0.03, 0,
                                (ArtsGeometry.hash(k, j + 7) - 0.5) * 0.03));
            }
            ArtsGeometry.tube(v, m, pts, 4,
                    along -> 0.012, along -> alpha, DARK, 0, 1);
        }
    }

    // ── save: rising rings around the caster, a spreading ground ring ─

    private void save(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        if (f.owner == null) return;
        // Progress runs 0..1 over the effect's duration; max(1, …) avoids dividing by a zero
        // duration.
        double t = Math.clamp(f.age / Math.max(1, f.e.duration()), 0, 1);
        // Full strength until 60% of the way through, then fading to nothing by the end.
        double fade = 1.0 - ArtsGeometry.smooth((t - 0.6) / 0.4);
        int c = soul(f);
        Vec3 feet = CastBody.feet(f, f.owner);
        if (pass == 13) {
            if (!CastBody.firstPerson(f.owner))
                ArtsGeometry.glow(v, m, f.rotation, chest(f),
                        0.7 + 0.3 * beat(f.now),
                        ArtsGeometry.mix(c, 0xFFFFFF, 0.3), 0.6 * fade);
            return;
        }
        if (!CastBody.firstPerson(f.owner))
            for (int i = 0; i < 5; i++) {
                // Each ring climbs 0.05 of the cycle per tick and restarts every 20 ticks. The
                // five rings are offset by a fifth of the cycle, and h spans 0..1.9 blocks.
                double h = ((f.age * 0.05) + i * 0.2) % 1.0 * 1.9;
                // five rings climbing the body, looping from feet upward
                List<Vec3> pts = circle(feet.add(0, h, 0),
                        0.42 + 0.05 * Math.sin(h * 3), 24);
                ArtsGeometry.ribbon(v, m, pts, u -> 0.03,
                        u -> 0.5 * fade * (1.0 - h / 2.1), c,
                        f.now * 0.05, 3.0);
            }
        // the ring expanding under the bearer, following the ground
        double r = 0.5 + 5.0 * ArtsGeometry.easeOut(t);
        // 48 segments plus the repeated first point closes the ring.
        List<Vec3> ringPts = new ArrayList<>(49);
        Vec3 w = f.world(feet);
        for (int i = 0; i <= 48; i++) {
            double a = i * Math.PI * 2 / 48;
            double ax = w.x + Math.cos(a) * r;
            double az = w.z + Math.sin(a) * r;
            // Each ring point is dropped onto the ground, probing from one block above the feet,
            // so the ring hugs uneven terrain.
            double y = ArtsGeometry.ground(ax, w.y + 1, az);
            ringPts.add(new Vec3(
                    ax - f.camera.x, y - f.camera.y + 0.1, az - f.camera.z));
        }
        ArtsGeometry.ribbon(v, m, ringPts,
                u -> 0.2, u -> 0.7 * (1.0 - t),
                ArtsGeometry.mix(c, 0xFFFFFF, 0.25), f.now * 0.05, r * 0.3);
    }

    /**
     * points on a flat horizontal ring
     *
     * @param center ring center
     * @param r radius
     * @param n segments
     * @return closed ring, first point repeated at the end
     */
    static List<Vec3> circle(Vec3 center, double r, int n) {
        // n + 1 points for n segments, so the ribbon closes. n must be positive, or the angle
        // divides by zero.
        List<Vec3> out = new ArrayList<>(n + 1);
        for (int i = 0; i <= n; i++) {
            double a = i * Math.PI * 2 / n;
            out.add(center.add(Math.cos(a) * r, 0, Math.sin(a) * r));
        }
        return out;
    }

    // ── the pillar: a vertical ray of light ──────────────────────────

    private void pillar(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double life = f.e.duration();
        double alpha = ArtsGeometry.envelope(f.age, life, 20, 60);
        int c = soul(f);
        Vec3 base = f.origin;
        // A 70-block spine. The bend point at 30 blocks lets the width and alpha taper along its
        // length.
        List<Vec3> spine = List.of(base.add(0, 0.3, 0),
                base.add(0, 30, 0), base.add(0, 70, 0));
        if (pass == 2) {
            ArtsGeometry.tube(v, m, spine, 10,
                    along -> 0.45 * (1 - 0.4 * along),
                    along -> 0.3 * alpha * (1 - along), c, f.now * 0.02, 3.0);
        } else if (pass == 14) {
            ArtsGeometry.ribbon(v, m, spine,
                    along -> 0.25 * (1 - 0.5 * along),
                    along -> 0.8 * alpha * (1 - along),
                    ArtsGeometry.mix(c, 0xFFFFFF, 0.4), -f.now * 0.06, 6.0);
        } else if (pass == 13) {
            ArtsGeometry.glow(v, m, f.rotation, base.add(0, 0.5, 0),
                    1.2 + 0.3 * beat(f.now), c, 0.6 * alpha);
        }
    }

    // ── the streak: a tail following the caster ──────────────────────

    private void streak(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double alpha = f.presence;
        // follow the caster while it is active, otherwise stay at the origin
        Vec3 at = (!f.ending && f.owner != null ? f.caster : f.origin)
                .add(0, 1.0, 0);
        if (pass == 13) {
            // a coloured glow with a white core on the leading point
            ArtsGeometry.glow(v, m, f.rotation, at, 0.9, STREAK, 0.8 * alpha);
            ArtsGeometry.glow(v, m, f.rotation, at, 0.4, 0xFFFFFF, 0.6 * alpha);
            return;
        }
        ArrayDeque<Vec3> tail = TAILS.get(f.e.id());
        // A ribbon needs at least two stored points, so the first tick of a streak draws only the
        // glow.
        if (tail == null || tail.size() < 2) return;
        List<Vec3> pts = new ArrayList<>(tail.size() + 1);
        // The leading point is already camera-relative, so only the stored points are shifted by
        // the camera.
        pts.add(at); // stored tail points are world positions, made camera-relative here
        for (Vec3 w : tail) pts.add(w.subtract(f.camera));
        ArtsGeometry.ribbon(v, m, pts,
                along -> 0.22 * (1 - along),
                along -> alpha * (1 - along),
                STREAK, f.now * 0.2, 2.0);
    }

    // ── the trail: a ribbon along the stored points ──────────────────

    private void trail(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        List<Vec3> points = f.e.points();
        if (points.size() < 2) return;
        if (pass != 14) return;
        double t = Math.clamp(f.age / Math.max(1, f.e.duration()), 0, 1);
        double alpha = (1.0 - t) * ArtsGeometry.smooth(f.age / 6.0);
        List<Vec3> pts = new ArrayList<>();
        // Each stored segment is split into ten steps, so the ribbon curves smoothly. The final
        // point is appended after the loop because j stops short of 1.
        for (int i = 0; i + 1 < points.size(); i++) {
            Vec3 a = points.get(i), b = points.get(i + 1);
            for (int j = 0; j < 10; j++)
                pts.add(ArtsGeometry.lerp(a, b, j / 10.0).subtract(f.camera));
        }
        pts.add(points.getLast().subtract(f.camera));
        ArtsGeometry.ribbon(v, m, pts,
                along -> 0.06, along -> 0.7 * alpha,
                STREAK, f.now * 0.05, 4.0);
    }

    // ── the surge: spikes erupting along the ground ──────────────────
    // spike length scales with the effect's radius; grows, holds, then
    // retracts over 30 ticks

    private void surge(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // Over 30 ticks, the spikes grow during the first 12 (t < 0.4), hold until tick 21, and
        // retract by tick 30.
        double t = Math.clamp(f.age / 30.0, 0, 1);
        double reach = t < 0.4 ? ArtsGeometry.easeOut(t / 0.4)
                : t < 0.7 ? 1.0 : 1.0 - ArtsGeometry.smooth((t - 0.7) / 0.3);
        // Once the spikes are nearly retracted, building geometry is skipped.
        if (reach <= 0.01) return;
        int c = ArtsGeometry.mix(soul(f), DARK, 0.5);
        Vec3 w = f.world(f.origin); // erupt from the stored anchor
        double radius = f.e.radius();
        for (int i = 0; i < 14; i++) {
            double a = i * Math.PI * 2 / 14 + ArtsGeometry.hash(f.seed(), i) * 0.3;
            double len = radius
                    * (0.6 + 0.4 * ArtsGeometry.hash(f.seed(), i + 20)) * reach;
            List<Vec3> pts = new ArrayList<>(13);
            for (int j = 0; j <= 12; j++) {
                double u = j / 12.0;
                double d = len * u;
                double bend = 0.5 * Math.sin(u * 5 + i);
                double x = w.x + Math.cos(a + bend * 0.08) * d;
                double z = w.z + Math.sin(a + bend * 0.08) * d;
                // Ground is probed from two blocks above the anchor. Each spike arches up to 0.25
                // at its middle through sin(πu), on top of a 0.15 lift.
                double y = ArtsGeometry.ground(x, w.y + 2, z) - f.camera.y + 0.15
                        + 0.25 * Math.sin(Math.PI * u);
                pts.add(new Vec3(x - f.camera.x, y, z - f.camera.z));
            }
            if (pass == 2) {
                ArtsGeometry.tube(v, m, pts, 5,
                        along -> 0.16 * (1 - 0.75 * along),
                        along -> 1.0, c, 0, 2);
            } else if (pass == 1) {
                // small shards sprouting upward along the spike
                for (int j = 2; j < pts.size() - 1; j += 2) {
                    Vec3 p = pts.get(j);
                    Vec3 dir = new Vec3(Math.cos(a + j), 1.2, Math.sin(a + j))
                            .normalize();
                    ArtsGeometry.spindle(v, m, p,
                            p.add(dir.scale(0.35 * (1 - j / 14.0))),
                            0.05, 0.2, 4, 0, ArtsGeometry.mix(c, 0xFFFFFF, 0.15), 1);
                }
            }
        }
    }

    // ── the recall: wisps linking the heart to the caster's chest ────

    private void retrieve(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        if (f.owner == null) return;
        // The recall intensifies over 200 ticks; t drives width, brightness, the glow size and the
        // beat speed.
        double t = Math.clamp(f.age / 200.0, 0, 1);
        double alpha = f.presence * ArtsGeometry.smooth(f.age / 10.0);
        int c = soul(f);
        Vec3 heart = f.origin.add(0, 0.5, 0);
        // target re-derived every frame so it follows the caster
        Vec3 chest = CastBody.firstPerson(f.owner)
                ? f.caster.add(0, 1.1, 0)
                : chest(f);
        if (pass == 13) {
            // The beat speeds up as t grows, reaching three times its normal rate at t = 1.
            double beatFast = beat(f.now * (1.0 + 2.0 * t));
            ArtsGeometry.glow(v, m, f.rotation, heart,
                    0.6 + 0.6 * t + 0.3 * beatFast,
                    ArtsGeometry.mix(c, 0xFFFFFF, 0.3 * t),
                    (0.4 + 0.4 * t) * alpha);
            return;
        }
        for (int i = 0; i < 3; i++) {
            double a = i * 2.09 + f.now * 0.05;
            Vec3 mid = ArtsGeometry.lerp(heart, chest, 0.5)
                    .add(Math.cos(a) * (0.6 - 0.4 * t),
                            0.4 + 0.3 * Math.sin(f.now * 0.1 + i),
                            Math.sin(a) * (0.6 - 0.4 * t));
            List<Vec3> pts = new ArrayList<>(13);
            for (int j = 0; j <= 12; j++) {
                double u = j / 12.0;
                // Quadratic Bézier from the heart through mid to the chest.
                pts.add(ArtsGeometry.lerp(ArtsGeometry.lerp(heart, mid, u),
                        ArtsGeometry.lerp(mid, chest, u), u));
            }
            ArtsGeometry.ribbon(v, m, pts,
                    along -> 0.03 + 0.03 * t,
                    along -> alpha * (0.35 + 0.5 * t), c, -f.now * 0.15 - i, 2.0);
        }
    }

    // ── the arrival: a soft flash at the origin ──────────────────────

    private void hit(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double t = Math.clamp(f.age / 10.0, 0, 1);
        // Quadratic falloff over 10 ticks while the glow widens from 0.9 to 1.5.
        ArtsGeometry.glow(v, m, f.rotation, f.origin.add(0, 0.5, 0),
                0.9 + 0.6 * t, STREAK, 0.7 * (1 - t) * (1 - t));
    }

    // ── homing: a mote arcing between chest and heart ────────────────
    // a radius above 0.5 sends it outward from the chest to the heart,
    // otherwise it travels from the heart back to the chest

    private void home(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        if (f.owner == null) return;
        boolean outward = f.e.radius() > 0.5;
        double t = Math.clamp(f.age / 20.0, 0, 1);
        // Smoothstep easing, reaching the end 20 ticks after the start.
        double e = t * t * (3 - 2 * t);
        Vec3 heart = f.origin.add(0, 0.36, 0);
        Vec3 chest = chest(f);
        Vec3 from = outward ? chest : heart;
        Vec3 to = outward ? heart : chest;
        // The arc peaks 1.2 blocks above the midpoint between the two ends.
        Vec3 mid = ArtsGeometry.lerp(from, to, 0.5).add(0, 1.2, 0);
        Vec3 at = ArtsGeometry.lerp(ArtsGeometry.lerp(from, mid, e),
                ArtsGeometry.lerp(mid, to, e), e);
        double alpha = 1.0 - ArtsGeometry.smooth((t - 0.8) / 0.2);
        int c = soul(f);
        if (pass == 13) {
            ArtsGeometry.glow(v, m, f.rotation, at, 0.45, c, 0.8 * alpha);
            return;
        }
        List<Vec3> pts = new ArrayList<>(8);
        for (int j = 0; j <= 7; j++) {
            // Each wake point lags 0.04 of the path behind the one before it. The lag is clamped
            // at the start, so early points bunch at "from".
            double u = Math.max(0, e - j * 0.04); // wake stagger
            pts.add(ArtsGeometry.lerp(ArtsGeometry.lerp(from, mid, u),
                    ArtsGeometry.lerp(mid, to, u), u));
        }
        ArtsGeometry.ribbon(v, m, pts,
                along -> 0.08 * (1 - along), along -> alpha * (1 - along),
                c, f.now * 0.2, 1.0);
    }
}
