/*
 * Renders a spell effect on the client from an ArtsFrame. passes picks the pass ids the effect
 * uses, frame starts a camera shake once per effect id, tick spawns vanilla particles, and draw
 * emits geometry for one pass. Each of these first checks f.charging(); while charging, the only
 * output is a hand glow on pass 13. Otherwise f.part() selects the phase, and each draw helper
 * switches on the same pass ids that passes lists for that part, so a pass id added in only one of
 * the two places draws nothing. Most sizes and fades come from f.age, f.e.duration(), f.e.radius()
 * and the components of f.e.vector().
 */
package dev.arcana.magic.arts.client.quick;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.ArtsPhoton;
import dev.arcana.magic.arts.client.ArtsShake;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Sigil Shot visuals. Parts:
 * 0 GLYPH   — the bolt in flight: spindles, rune bands, tilted rings and a
 *             double helix trail.
 * 1 HIT     — expanding impact ring at the struck point.
 * 2 SIGIL   — rune bands and rings around the target, one stack per charge,
 *             over a ground disc.
 * 3 BURST   — flash, rising pillar, expanding rings, scattering sparks,
 *             ground disc for wide bursts and a short rune halo.
 * 4 FIZZLE  — tumbling rings that drift apart and fade.
 */
public final class SigilShotLook implements ArtsLook {

    /**
     * Hex RGB colours given to the geometry calls; each call supplies its alpha separately as a
     * double.
     */
    static final int VIOLET = 0x8A5CF0;
    static final int LILAC = 0xE2CCFF;
    static final int DEEP = 0x2A1450;
    static final int WHITE = 0xF8F2FF;
    static final int PLUM = 0x4A2A80;
    /**
     * World up axis, used as the normal for flat rings and bands and as the fallback direction
     * when the effect vector is near zero.
     */
    static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * While charging, only pass 13 is requested, which matches the hand glow in draw; an unknown
     * part requests no passes.
     */
    @Override public int passes(ArtsFrame f) {
        if (f.charging()) {
            return ArtsGeometry.mask(13);
        }
        return switch (f.part()) {
            case 0 -> ArtsGeometry.mask(1, 8, 13, 14, 17, 20);
            case 1 -> ArtsGeometry.mask(13, 14);
            case 2 -> ArtsGeometry.mask(9, 8, 15, 17, 14, 13);
            case 3 -> ArtsGeometry.mask(15, 13, 14, 17);
            case 4 -> ArtsGeometry.mask(14, 13);
            default -> 0;
        };
    }

    @Override public void frame(ArtsFrame f) {
        // Shake the camera once when the burst starts.
        if (!f.charging() && f.part() == 3 && !ArtsPhoton.played(f.e.id(), "burst")) {
            // The mark is set before the shake is added, so later frames with the same entity id
            // see played() as true and do not shake again. A radius above 2.0 doubles the second
            // argument from 0.15 to 0.30.
            ArtsPhoton.mark(f.e.id(), "burst");
            ArtsShake.add(f.world(f.origin), f.e.radius() > 2.0 ? 0.30f : 0.15f, 8.0, 6);
        }
    }

    @Override public void tick(ArtsFrame f) {
        ClientLevel level = Minecraft.getInstance().level;
        // Particles need a loaded client level, and charging effects spawn none.
        if (level == null || f.charging()) return;
        RandomSource r = level.random;
        switch (f.part()) {
            case 2 -> {
                // On average one tick in four emits an enchant particle at 55% of the target's
                // height, and only while a target exists and the effect is not ending.
                if (!f.ending && f.target != null && r.nextInt(4) == 0) {
                    Vec3 c = f.world(f.body).add(0, f.targetHeight * 0.55, 0);
                    level.addParticle(ParticleTypes.ENCHANT, c.x, c.y, c.z,
                            r.nextGaussian() * 0.9, r.nextDouble() * 0.8 - 0.2, r.nextGaussian() * 0.9);
                }
            }
            case 3 -> {
                // While age is below 1.5, each tick emits 14 witch particles. Their height is
                // vector().y when above 0.1, else 1.8, so y = 2.0 places them 1.1 above the
                // origin.
                if (f.age < 1.5) {
                    Vec3 at = f.world(f.origin).add(0, (f.e.vector().y > 0.1 ? f.e.vector().y : 1.8) * 0.55, 0);
                    for (int i = 0; i < 14; i++)
                        level.addParticle(ParticleTypes.WITCH, at.x + r.nextGaussian() * 0.3,
                                at.y + r.nextGaussian() * 0.4, at.z + r.nextGaussian() * 0.3,
                                r.nextGaussian() * 0.2, r.nextDouble() * 0.2, r.nextGaussian() * 0.2);
                }
            }
            default -> {}
        }
    }

    @Override public void draw(int pass, VertexConsumer vc, Matrix4f pose, ArtsFrame f) {
        if (f.charging()) {
            // The hand glow needs an owner; its size is 0.16 in first person and 0.26 otherwise,
            // and presence scales its alpha.
            if (f.owner != null && pass == 13)
                ArtsGeometry.glow(vc, pose, f.rotation, QuickDraw.hand(f, f.owner),
                        QuickDraw.firstPerson(f.owner) ? 0.16 : 0.26, VIOLET, 0.55 * f.presence);
            return;
        }
        switch (f.part()) {
            case 0 -> drawGlyph(pass, vc, pose, f);
            case 1 -> drawHit(pass, vc, pose, f);
            case 2 -> drawSigil(pass, vc, pose, f);
            case 3 -> drawBurst(pass, vc, pose, f);
            case 4 -> drawFizzle(pass, vc, pose, f);
            default -> {}
        }
    }

    private void drawGlyph(int pass, VertexConsumer vc, Matrix4f pose, ArtsFrame f) {
        Vec3 v = f.e.vector();
        // A near-zero vector has no flight direction, so the bolt is skipped instead of
        // normalizing a zero vector.
        if (v.lengthSqr() < 1.0E-6) return;
        Vec3 dir = v.normalize();
        Vec3 head = f.flight();
        // Alpha combines presence with QuickDraw.nearFade at the head; at 0.01 or below, nothing
        // is drawn.
        double a = f.presence * QuickDraw.nearFade(head, 1.2, 2.0);
        if (a <= 0.01) return;
        // side and up, together with dir, form the frame used to offset the helix and tilt the
        // rings.
        Vec3 side = ArtsGeometry.perpendicular(dir);
        Vec3 up = side.cross(dir);
        // roll advances 0.35 per unit of now, plus a per-seed phase of hash times 6.28, so
        // separate bolts start at different angles.
        double roll = f.now * 0.35 + ArtsGeometry.hash(f.seed(), 1) * 6.28;
        switch (pass) {
            // Spindles and rune bands along the flight direction, a glow at the head.
            case 1 -> ArtsGeometry.spindle(vc, pose,
                    head.subtract(dir.scale(0.28)), head.add(dir.scale(0.22)),
                    0.12, 0.45, 6, roll, LILAC, 0.85 * a);
            // Passes 8 and 17 draw identical band geometry, one in DEEP at 0.55 alpha and one in
            // LILAC at 0.95, which layers two tints.
            case 8 -> ArtsGeometry.runeBand(vc, pose, head, dir,
                    0.30, 0.14, 6, f.seed(), roll * 0.6, 0.3, DEEP, 0.55 * a, null);
            case 13 -> ArtsGeometry.glow(vc, pose, f.rotation, head, 0.55,
                    VIOLET, 0.6 * a);
            case 14 -> {
                // Two wobbling tilted rings at the head, then a double helix
                // of ribbons trailing behind it.
                for (int k = 0; k < 2; k++) {
                    // The second ring wobbles 1.3 times as fast in the opposite direction. ax lies
                    // in the side/up plane, and dir is turned about it by 0.55 or -0.5 to give
                    // each ring's normal.
                    double wob = roll * (k == 0 ? 1.0 : -1.3);
                    Vec3 ax = side.scale(Math.cos(wob)).add(up.scale(Math.sin(wob)));
                    Vec3 n = ArtsGeometry.rotate(dir, ax, k == 0 ? 0.55 : -0.5);
                    ArtsGeometry.ring(vc, pose, head, n, 0.20 + 0.07 * k, 0.035, 20,
                            k == 0 ? LILAC : VIOLET, 0.9 * a, f.now * 0.1, 2.0);
                }
                // Trail length grows with age and speed and is capped at 3.5; at age 2 and speed
                // 1.0 it is 3 * 1 * 0.6 = 1.8. Below 0.3 the return skips the helix, after the
                // rings have already been drawn.
                double sLen2 = Math.min(3.5, (f.age + 1.0) * v.length() * 0.6);
                if (sLen2 < 0.3) return;
                for (int k = 0; k < 2; k++) {
                    ArrayList<Vec3> pts = new ArrayList<>(13);
                    for (int i = 0; i <= 12; i++) {
                        // The two strands start half a turn apart and wind 4 radians plus a
                        // seed-based hash along the trail. Their radius narrows from 0.16 at the
                        // head to 0.096 at the tail.
                        double t = i / 12.0, ang = roll + k * Math.PI
                                + t * (4.0 + ArtsGeometry.hash(f.seed(), 3 + k));
                        double rr = 0.16 * (1.0 - t * 0.4);
                        // Points start 0.2 behind the head and run sLen2 further back.
                        pts.add(head.subtract(dir.scale(0.2 + sLen2 * t))
                                .add(side.scale(Math.cos(ang) * rr)).add(up.scale(Math.sin(ang) * rr)));
                    }
                    // Width and alpha both fall linearly to zero at the tail end, t = 1.
                    ArtsGeometry.ribbon(vc, pose, pts, t -> 0.05 * (1 - t), t -> 0.85 * a * (1 - t),
                            k == 0 ? VIOLET : LILAC, -f.now * 0.2, 1.0);
                }
            }
            case 17 -> ArtsGeometry.runeBand(vc, pose, head, dir,
                    0.30, 0.14, 6, f.seed(), roll * 0.6, 0.3, LILAC, 0.95 * a, null);
            case 20 -> ArtsGeometry.spindle(vc, pose,
                    head.subtract(dir.scale(0.22)), head.add(dir.scale(0.16)),
                    0.06, 0.45, 6, roll, WHITE, 0.7 * a);
            default -> {}
        }
    }

    private void drawHit(int pass, VertexConsumer vc, Matrix4f pose, ArtsFrame f) {
        // Progress p is age over duration, with duration floored at 1 so zero never divides; at p
        // >= 1 nothing is drawn.
        double p = f.age / Math.max(1, f.e.duration());
        if (p >= 1.0) return;
        Vec3 at = f.origin;
        if (pass == 13) {
            // The glow fades quadratically over the first 6 age units; at age 3 its alpha is 0.8 *
            // 0.25 = 0.2.
            ArtsGeometry.glow(vc, pose, f.rotation, at, 0.9, VIOLET,
                    0.8 * Math.pow(1 - Math.clamp(f.age / 6.0, 0, 1), 2));
        } else if (pass == 14) {
            // The ring faces along the effect vector, or UP when that vector is near zero.
            Vec3 n = f.e.vector().lengthSqr() < 1.0E-6 ? UP : f.e.vector().normalize();
            double exp = ArtsGeometry.easeOut(Math.min(1.0, f.age / 5.0));
            // The ring radius eases from 0.2 to 0.75 over 5 age units while its thickness and
            // alpha shrink with p.
            ArtsGeometry.ring(vc, pose, at, n, 0.2 + 0.55 * exp, 0.05 * (1 - p),
                    20, LILAC, 0.9 * (1 - ArtsGeometry.smooth(p)), 0, 2.0);
        }
    }

    private void drawSigil(int pass, VertexConsumer vc, Matrix4f pose, ArtsFrame f) {
        // Without a target, the sigil is still drawn while ending, anchored at origin instead of
        // the target body.
        if (f.target == null && !f.ending) return;
        Vec3 feet = f.target != null ? f.body : f.origin;
        // vector().y gives the height when above 0.1. vector().x, rounded, gives the stack count
        // with a minimum of 1, so 2.6 gives 3 stacks.
        double h = f.e.vector().y > 0.1 ? f.e.vector().y : f.targetHeight;
        int n = Math.max(1, (int) Math.round(f.e.vector().x));
        // Bloom spring (backOut overshoot) while set; loosen on end.
        double set = ArtsGeometry.backOut(Math.min(1.0, f.age / 6.0));
        double loose = f.ending ? ArtsGeometry.easeOut(f.endProgress) : 0.0;
        // Alpha is capped by presence and drops by up to 20% as loosening completes; in the
        // owner's own view it is further scaled to 22%.
        double a = Math.min(f.presence, 1.0 - loose * 0.2) * (f.ownView() ? 0.22 : 1.0);
        if (a <= 0.01) return;
        // E.g. with radius 0.5 the ring radius is 0.82 * 1.6 = 1.312 at age 0 and settles to 0.82
        // once set reaches 1. It dips below 0.82 while backOut overshoots, and grows to 0.82 * 1.5
        // = 1.23 when fully loose.
        double r = (f.e.radius() + 0.32) * (1.6 - 0.6 * set + 0.5 * loose);
        double spin2 = f.now * 0.05 + ArtsGeometry.hash(f.seed(), 1) * 6.28;
        switch (pass) {
            // Rune bands stacked along the target's height, one per charge.
            case 8, 17 -> {
                for (int i = 0; i < n; i++) {
                    // A single charge centres its band at half height; with more charges the bands
                    // start at 38% and step up 30%, so three sit at 0.38, 0.68 and 0.98 of h.
                    // Bands after the first spin the other way at 1.2 times the speed and shrink
                    // 8% per index.
                    double y = h * (n == 1 ? 0.5 : 0.38 + 0.3 * i);
                    double s = spin2 * (i == 0 ? 1.0 : -1.2);
                    // The seed offset of 7 * i gives each band in the stack its own seed.
                    ArtsGeometry.runeBand(vc, pose, feet.add(0, y, 0), UP, r * (1 - 0.08 * i), 0.4,
                            8, f.seed() + 7 * i, s, 0.25,
                            pass == 17 ? LILAC : PLUM,
                            (pass == 17 ? 1.0 : 0.85) * a, null);
                }
            }
            case 9, 15 -> {
                Vec3 w = f.world(feet);
                // The disc sits 0.03 above the ground height that ArtsGeometry.ground reports for
                // a probe 0.4 above the world-space anchor.
                Vec3 at = new Vec3(w.x, ArtsGeometry.ground(w.x, w.y + 0.4, w.z) + 0.03, w.z);
                // The disc radius grows in over 5 age units and is floored at 0.1, so it never has
                // zero size.
                double gr = (f.e.radius() + 0.75) * (1.0 + 0.3 * loose) * ArtsGeometry.smooth(f.age / 5.0);
                ArtsGeometry.groundDisc(vc, pose, f.camera, at, Math.max(0.1, gr),
                        -spin2 * 0.5, pass == 15 ? VIOLET : PLUM,
                        (pass == 15 ? 1.0 : 0.7) * a);
            }
            case 13 -> ArtsGeometry.glow(vc, pose, f.rotation,
                    feet.add(0, h * 0.5, 0), 1.1 + 0.3 * f.e.radius(), VIOLET, 0.3 * a);
            case 14 -> {
                // A pair of rings just above and below each rune band.
                for (int i = 0; i < n; i++) {
                    double y = h * (n == 1 ? 0.5 : 0.38 + 0.3 * i);
                    for (int s = -1; s <= 1; s += 2)
                        ArtsGeometry.ring(vc, pose, feet.add(0, y + s * 0.25, 0), UP, r * (1 - 0.08 * i),
                                0.05, 28, LILAC, 0.9 * a, spin2 * 0.3, 3.0);
                }
            }
            default -> {}
        }
    }

    private void drawBurst(int pass, VertexConsumer vc, Matrix4f pose, ArtsFrame f) {
        double p = f.age / Math.max(1, f.e.duration());
        if (p >= 1.0) return;
        Vec3 feet = f.target != null ? f.body : f.origin;
        // Without a positive vector().y, the burst assumes a height of 1.8.
        double h = f.e.vector().y > 0.1 ? f.e.vector().y : 1.8;
        double r = f.e.radius();
        Vec3 at = feet.add(0, h * 0.5, 0);
        double fade = 1 - ArtsGeometry.smooth(p);
        switch (pass) {
            case 13 -> {
                // The flash fades quadratically over 7 age units. It is drawn as a wide violet
                // glow that scales with radius, plus a small white core.
                double flash = Math.pow(1 - Math.clamp(f.age / 7.0, 0, 1), 2);
                ArtsGeometry.glow(vc, pose, f.rotation, at, 1.4 + 0.5 * r, VIOLET, 0.9 * flash);
                ArtsGeometry.glow(vc, pose, f.rotation, at, 0.7, WHITE, 0.9 * flash);
            }
            case 14 -> {
                // Short rising pillar, two expanding rings and scattering sparks.
                double out = ArtsGeometry.easeOut(Math.min(1.0, f.age / 8.0));
                // The pillar lasts only until age 10 and reaches h + 2.2. Its width follows a sine
                // that reaches zero at t ≈ 0.87, so the top stretch has no width.
                if (f.age < 10.0) {
                    double a2 = 1.0 - ArtsGeometry.smooth(f.age / 10.0);
                    ArtsGeometry.ribbon(vc, pose, List.of(feet, feet.add(0, h + 2.2, 0)),
                            t -> 0.38 * a2 * Math.sin(Math.PI * Math.min(1.0, t * 1.15)),
                            t -> 0.9 * a2, WHITE, 0, 1.0);
                }
                // The upper ring eases from 0.4 to r over 8 age units and turns from white to
                // lilac at age 5. The lower ring, 0.08 above the feet, grows from 0.3 to 0.3 + 0.9
                // * (r + 0.3).
                ArtsGeometry.ring(vc, pose, at, UP, 0.4 + (r - 0.4) * out,
                        0.18 * (1 - p * 0.7), 36, f.age < 5.0 ? WHITE : LILAC,
                        fade, f.now * 0.05, 4.0);
                ArtsGeometry.ring(vc, pose, feet.add(0, 0.08, 0), UP, 0.3 + (r + 0.3) * out * 0.9,
                        0.12 * (1 - p * 0.7), 36, VIOLET, 0.8 * fade, -f.now * 0.05, 4.0);
                for (int i = 0; i < 12; i++) {
                    // Each spark index gets the same seed, with stride 37, on every frame, and its
                    // direction, speed and tail are taken from hashes of that seed rather than
                    // from RandomSource.
                    int s = f.seed() + 37 * i;
                    double ang = ArtsGeometry.hash(s, 1) * Math.PI * 2;
                    Vec3 d = new Vec3(Math.cos(ang), (ArtsGeometry.hash(s, 2) - 0.35) * 0.9, Math.sin(ang)).normalize();
                    double sp = 0.25 + 0.2 * ArtsGeometry.hash(s, 3);
                    // Capping age at 20 stops the sparks. With sp 0.3, at age 20 a spark is 0.5 +
                    // 6 * 0.556 = 3.83 out along d and 0.006 * 400 = 2.4 lower.
                    double age = Math.min(f.age, 20.0);
                    Vec3 pos = at.add(d.scale(0.5 + sp * age * (1 - age / 45.0))).add(0, -0.006 * age * age, 0);
                    Vec3 tail = pos.subtract(d.scale(0.25 + 0.2 * ArtsGeometry.hash(s, 4))).add(0, 0.02 * age * 0.1, 0);
                    ArtsGeometry.ribbon(vc, pose, List.of(tail, pos), q -> 0.045 * (1 - q * 0.5),
                            q -> fade * (0.4 + 0.6 * q), i % 3 == 0 ? WHITE : LILAC, 0, 1.0);
                }
            }
            case 15 -> {
                if (r < 2.0) return; // only wide bursts mark the ground
                Vec3 w = f.world(feet);
                Vec3 at2 = new Vec3(w.x, ArtsGeometry.ground(w.x, w.y + 0.4, w.z) + 0.03, w.z);
                // The ground disc eases out to radius r over 6 age units, with a floor of 0.2.
                double exp = ArtsGeometry.easeOut(Math.min(1.0, f.age / 6.0));
                ArtsGeometry.groundDisc(vc, pose, f.camera, at2, Math.max(0.2, r * exp),
                        f.now * 0.03, VIOLET, 0.8 * fade);
            }
            case 17 -> {
                double age = f.age;
                // The halo lasts 3 age units. Its radius shrinks from 0.8 to 0.5 times max(0.6, h
                // / 1.8) over 2.5 units, and its alpha falls linearly to zero at 3; for h = 1.8
                // that is 0.8 down to 0.5.
                if (age > 3.0) return;
                // Brief rune halo that tightens and fades out.
                double tr = 1.0 - ArtsGeometry.smooth(age / 2.5);
                ArtsGeometry.runeBand(vc, pose, feet.add(0, h * 0.5, 0), UP,
                        (0.5 + 0.3 * tr) * Math.max(0.6, h / 1.8), 0.3, 8, f.seed(),
                        f.now * 0.2, 0.3, WHITE, 0.95 * (1 - age / 3.0), null);
            }
            default -> {}
        }
    }

    private void drawFizzle(int pass, VertexConsumer vc, Matrix4f pose, ArtsFrame f) {
        // This uses the same duration-based progress guard as the hit and burst phases.
        double p = f.age / Math.max(1, f.e.duration());
        if (p >= 1.0) return;
        Vec3 at = f.origin;
        if (pass == 13) {
            ArtsGeometry.glow(vc, pose, f.rotation, at, 0.6, VIOLET,
                    0.6 * Math.pow(1 - Math.clamp(f.age / 6.0, 0, 1), 2));
        } else if (pass == 14) {
            // Three tumbling rings drifting apart as they fade.
            Vec3 dir3 = f.e.vector().lengthSqr() < 1.0E-6 ? UP : f.e.vector().normalize();
            for (int i = 0; i < 3; i++) {
                // The seed stride of 19 gives each ring its own hashes.
                int s = f.seed() + 19 * i;
                // seg turns dir3 sideways by a seed-based angle; the ring drifts back along seg by
                // up to 0.3 as grow reaches 1. Its normal tumbles about a perpendicular tilted
                // toward dir3, at 0.15 plus a seed-based extra per age unit.
                Vec3 seg = ArtsGeometry.rotate(dir3, ArtsGeometry.perpendicular(dir3),
                        (ArtsGeometry.hash(s, 1) - 0.5) * 2.4);
                Vec3 n = ArtsGeometry.rotate(seg, ArtsGeometry.perpendicular(seg)
                        .add(dir3.scale(0.3)).normalize(), f.age * (0.15 + 0.1 * ArtsGeometry.hash(s, 2)));
                // The rings grow over the first 10 age units, to between about 0.30 and 0.60 in
                // radius depending on the hash.
                double grow = ArtsGeometry.easeOut(Math.min(1.0, f.age / 10.0));
                ArtsGeometry.ring(vc, pose, at.add(seg.scale(-0.3 * grow)), n,
                        0.18 + 0.35 * grow * (0.7 + 0.5 * ArtsGeometry.hash(s, 3)),
                        0.03, 18, i == 0 ? LILAC : VIOLET, 0.85 * (1 - ArtsGeometry.smooth(p)), 0, 2.0);
            }
        }
    }
}
