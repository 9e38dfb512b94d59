/*
 * Draws the maelstrom spell from per-frame state: passes reports which render passes a frame
 * needs, and draw is then called per pass and routes to the charge look while charging, or else to
 * vortex, strike or blast by the frame's part number. The element index picks a colour triple and
 * a spin rate, and shapes are placed by hashing the frame seed with fixed keys, so each piece
 * keeps its own offsets from frame to frame. Many alphas are scaled by near, which fades pieces
 * close to the coordinate zero point, and by the frame's presence or by age-based progress.
 */
package dev.arcana.magic.arts.client.maelstrom;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsCharge;
import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Maelstrom visuals. Parts 10-13 draw the storm vortex, 20-23 the strike on the target
    and 30-33 the closing burst; the last digit of the part picks one of four elements.
    Shapes are hashed from the cast seed so no two maelstroms spin the same. */
public final class MaelstromLook implements ArtsLook {
    /* Per element: three colours, indexed by the drawing code as c[0], c[1], c[2]. */
    private static final int[][] COLORS = {
        { 0xFFE2A0, 0xFF7A2A, 0x5A1A08 },
        { 0xF2FBFF, 0x8FD8FF, 0x1E4A6A },
        { 0xFFFFFF, 0x9FE8FF, 0x2A3A6A },
        { 0xD6B8FF, 0x7A3DDB, 0x14061F } };
    /* Per-element spin (rad/tick). */
    private static final double[] SPIN = { 0.060, 0.045, 0.09, -0.07 };
    /**
     * Axis for every ring this class draws, so rings lie flat on the floor.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static int element(ArtsFrame f, int base) {
        // The part minus the group's base gives the element, for example part 12 with base 10
        // gives 2; the callers check the part range first, so the clamp only guards direct use.
        return Math.clamp(f.part() - base, 0, 3);
    }

    private static boolean storm(ArtsFrame f) {
        return f.part() >= 10 && f.part() < 14;
    }

    private static boolean hit(ArtsFrame f) {
        return f.part() >= 20 && f.part() < 24;
    }

    private static boolean burst(ArtsFrame f) {
        return f.part() >= 30 && f.part() < 34;
    }

    @Override
    public int passes(ArtsFrame f) {
        // The pass numbers given to mask match the ones the draw code tests: 18 appears only for
        // element 0's flames and 20 only for element 1's spindles.
        if (f.charging()) return ArtsCharge.PASSES;
        if (storm(f)) return switch (element(f, 10)) {
            case 0 -> ArtsGeometry.mask(0, 14, 18, 13);
            case 1 -> ArtsGeometry.mask(0, 14, 20, 13);
            case 2 -> ArtsGeometry.mask(0, 14, 13);
            default -> ArtsGeometry.mask(0, 14, 13);
        };
        return hit(f) || burst(f) ? ArtsGeometry.mask(14, 13) : 0;
    }

    @Override
    public int fade() {
        return 14;
    }

    @Override
    public void draw(int pass, VertexConsumer out, Matrix4f m, ArtsFrame f) {
        if (f.charging()) {
            ArtsCharge.draw(pass, out, m, f, 0xBFD8FF, 0x2A3050);
            return;
        }
        if (storm(f)) vortex(pass, out, m, f, element(f, 10));
        else if (hit(f)) strike(pass, out, m, f, element(f, 20));
        else if (burst(f)) blast(pass, out, m, f, element(f, 30));
    }

    /* Visibility by distance: 0 within 1.2 blocks, rising to 1 at 3.2 blocks. */
    private static double near(Vec3 p) {
        // The argument is the vector's length from the zero point, so a point 2.2 away gives (2.2
        // - 1.2) / 2 = 0.5.
        return Math.clamp((p.length() - 1.2) / 2.0, 0.0, 1.0);
    }

    /* ── STORM: the element's funnel around the target's body, or the origin without one ── */
    private static void vortex(int pass, VertexConsumer out, Matrix4f m, ArtsFrame f, int e) {
        int[] c = COLORS[e];
        // Without a target the funnel is centred on the origin instead of the body.
        Vec3 base = f.target != null ? f.body : f.origin;
        double rad = ArtsGeometry.easeOut(Math.max(0, f.age) / 10.0); // the mouth opens as it expands
        double decay = f.ending ? f.endProgress : 0;
        // When the mouth is fully open and no ending runs, r equals the radius; with the ending's
        // progress at 1 it grows to 1.35 times the radius.
        double r = f.e.radius() * (0.35 + 0.65 * rad) * (1 + 0.35 * decay);
        double g = f.presence;
        // Presence at or below 0.01 draws nothing in any pass.
        if (g <= 0.01) return;
        int seed = f.seed();
        double s = SPIN[e], now = f.now;
        if (pass == 0) {
            // band uses the same hash keys, twist and height as the outer layer in pass 14, so
            // these dark c[2] ribbons trace exactly the outer bands.
            for (int b = 0; b < 4; b++)
                ArtsGeometry.ribbon(out, m, band(base, r, b, 0, f, s, seed),
                    k -> 0.9 * Math.sin(Math.PI * k) + 0.1, k -> 0.32 * g * Math.sin(Math.PI * k),
                    c[2], -now * 0.05 + b, 2);
        }
        if (pass == 14) {
            /* Two layers of funnel bands, the inner one narrower, lower and winding the
               other way, then a ring on the floor. */
            for (int layer = 0; layer < 2; layer++) {
                double rr = r * (layer == 0 ? 1.0 : 0.55);
                double wind = layer == 0 ? 1.0 : -1.3;
                for (int b = 0; b < 4; b++) {
                    // Bands sit a quarter turn apart with up to 0.8 rad of hashed jitter, and
                    // adding layer * 10 gives the inner layer its own hash keys.
                    double base0 = ArtsGeometry.hash(seed, b + layer * 10) * 0.8 + b * Math.PI / 2;
                    List<Vec3> pts = new ArrayList<>(20);
                    for (int i = 0; i <= 18; i++) {
                        double h = i / 18.0;
                        // The angle turns with time at the element's spin and twists 1.5 rad from
                        // bottom to top; the inner layer's wind of -1.3 reverses and speeds both,
                        // and element 3's negative spin reverses the whole funnel.
                        double ang = base0 + now * s * wind + h * 1.5 * wind;
                        // The radius wobbles between 0.74 and 1.02 of rr.
                        double wob = rr * (0.88 + 0.14 * Math.sin(h * Math.PI + b));
                        pts.add(base.add(Math.cos(ang) * wob, h * (layer == 0 ? 3.4 : 2.4) - 0.1, Math.sin(ang) * wob));
                    }
                    int col = layer == 0 ? c[1] : c[0];
                    double rad0 = layer == 0 ? 0.8 : 0.4, faint = layer == 0 ? 0.8 : 0.55;
                    ArtsGeometry.ribbon(out, m, pts, p -> rad0 * Math.sin(Math.PI * p) + 0.05,
                        p -> faint * g * Math.sin(Math.PI * p), col, -now * 0.08 + b, 2);
                }
            }
            ArtsGeometry.ring(out, m, base.add(0, 0.08, 0), UP, r, 0.6, 64, c[1], 0.75 * g, now * s, 8);
            if (e == 2) bolts(out, m, f, base, r, c, g);
        }
        if (pass == 18 && e == 0) // element 0: tongues of flame rising from the floor
            for (int i = 0; i < 12; i++) {
                double period = 18.0 + 14.0 * ArtsGeometry.hash(seed, i + 30);
                // k is the tongue's phase in its 18 to 32 tick cycle; with period 20, hash 0.5 and
                // now 25 the shifted time is 35, so k = 0.75.
                double k = ((now + period * ArtsGeometry.hash(seed, i + 40)) % period) / period;
                double a = ArtsGeometry.hash(seed, i + 50) * Math.PI * 2
                    + Math.floor((now + period * ArtsGeometry.hash(seed, i + 40)) / period) * 2.4;
                // Tongues stand between 0.25 and 0.95 of r from the centre.
                double or = r * (0.25 + 0.7 * ArtsGeometry.hash(seed, i + 60));
                Vec3 o = base.add(Math.cos(a) * or, 0, Math.sin(a) * or);
                double reach = (1.0 + 1.4 * ArtsGeometry.hash(seed, i + 70)) * Math.sin(Math.PI * k); // grows, then snuffs
                // Tongues near the start or end of their cycle are skipped rather than drawn as
                // slivers.
                if (reach <= 0.05) continue;
                List<Vec3> tongue = new ArrayList<>(9);
                for (int j = 0; j <= 8; j++) {
                    double jj = j / 8.0;
                    tongue.add(o.add(0.22 * Math.sin(now * 0.35 + i + jj * 4) * jj, reach * jj,
                        0.22 * Math.cos(now * 0.3 + i * 2 + jj * 3) * jj));
                }
                // Width shrinks with the same sine as the height, so a tongue narrows as it
                // snuffs.
                double scale = Math.sin(Math.PI * k);
                ArtsGeometry.ribbon(out, m, tongue, p -> (0.38 * (1 - p) + 0.04) * scale,
                    p -> 0.9 * g * (1 - p * p) * near(o), c[1], -now * 0.15 + i, 1);
            }
        if (pass == 20 && e == 1) // element 1: spindles drifting around the funnel
            for (int i = 0; i < 9; i++) {
                // Even and odd spindles orbit in opposite directions.
                double a = ArtsGeometry.hash(seed, i + 80) * Math.PI * 2 + now * 0.035 * (i % 2 == 0 ? 1 : -1);
                double rr = r * (0.5 + 0.35 * ArtsGeometry.hash(seed, i + 90));
                double yy = 1.0 + 0.6 * Math.sin(now * 0.07 + i);
                Vec3 pc = base.add(Math.cos(a) * rr, yy, Math.sin(a) * rr);
                // The axis runs along the orbit's tangent, tilted slightly upward, and the spindle
                // spans from pc minus axd to pc plus axd.
                Vec3 axd = new Vec3(-Math.sin(a), 0.25, Math.cos(a)).scale(0.8 + 0.45 * ArtsGeometry.hash(seed, i + 100));
                ArtsGeometry.spindle(out, m, pc.subtract(axd), pc.add(axd), 0.3, 0.5, 4,
                    now * 0.05, c[0], 0.95 * g * near(pc));
            }
        // Arms share pass 0 with the dark shadow bands.
        if (pass == 0 && e == 3) for (int w = 0; w < 6; w++) { // element 3: arms spiralling inward as they rise
            double a0 = ArtsGeometry.hash(seed, w + 110) * Math.PI * 2 + now * s;
            List<Vec3> arm = new ArrayList<>(16);
            for (int i = 0; i <= 14; i++) {
                // Each arm narrows to 0.2 of r at its top while rising from 0.4 to 1.6 blocks,
                // plus a slow bob.
                double h = i / 14.0, ang = a0 + h * 2.2, rr = r * (1 - 0.8 * h);
                arm.add(base.add(Math.cos(ang) * rr, 0.4 + 1.2 * h + 0.3 * Math.sin(now * 0.05 + w), Math.sin(ang) * rr));
            }
            ArtsGeometry.ribbon(out, m, arm, p -> 0.6 * Math.sin(Math.PI * p) + 0.1,
                p -> 0.5 * g * Math.sin(Math.PI * p) * near(arm.get((int) Math.round(p * 14))), c[2], now * 0.03 + w, 2);
        }
        if (pass == 13) { // drifting motes, more of them for element 1
            int n = e == 1 ? 26 : 18;
            for (int i = 0; i < n; i++) {
                // Each mote loops on its own period of 20 to 40 ticks, with a hashed phase offset.
                double period = 20.0 + 20.0 * ArtsGeometry.hash(seed, i + 200);
                double k = ((now + period * ArtsGeometry.hash(seed, i + 210)) % period) / period;
                double a = ArtsGeometry.hash(seed, i + 220) * Math.PI * 2;
                double rr = r * (0.2 + 0.8 * ArtsGeometry.hash(seed, i + 230));
                Vec3 p;
                if (e == 3) { // spiral inward toward the axis
                    // The orbit radius shrinks to zero as k reaches 1, ending on the axis.
                    double wob = rr * (1 - k);
                    double ang = a + k * 2.5;
                    p = base.add(Math.cos(ang) * wob, 1.0 + 0.8 * Math.sin(k * Math.PI), Math.sin(ang) * wob);
                } else if (e == 1) { // fall while circling
                    double ang = a + now * 0.05 + k * 2.0;
                    // Element 1 motes fall from 3 blocks to the floor over one cycle.
                    p = base.add(Math.cos(ang) * rr, 3.0 * (1 - k), Math.sin(ang) * rr);
                } else p = base.add(Math.cos(a) * rr + 0.3 * Math.sin(k * 6 + i), 2.6 * k,
                    Math.sin(a) * rr + 0.3 * Math.cos(k * 5 + i));
                // Every third mote uses the brightest colour; element 2 motes are smaller.
                ArtsGeometry.glow(out, m, f.rotation, p, e == 2 ? 0.06 : 0.09, i % 3 == 0 ? c[0] : c[1],
                    0.8 * Math.sin(Math.PI * k) * g * near(p));
            }
        }
    }

    /* One helical band of the funnel shell, rising 3.4 blocks from the floor. */
    private static List<Vec3> band(Vec3 base, double r, int b, int morph, ArtsFrame f, double s, int seed) {
        double base0 = ArtsGeometry.hash(seed, b + morph * 10) * 0.8 + b * Math.PI / 2;
        List<Vec3> pts = new ArrayList<>(20);
        for (int i = 0; i <= 18; i++) {
            double h = i / 18.0;
            double ang = base0 + f.now * s + h * 1.5;
            double wob = r * (0.88 + 0.14 * Math.sin(h * Math.PI + b));
            pts.add(base.add(Math.cos(ang) * wob, h * 3.4 - 0.1, Math.sin(ang) * wob));
        }
        return pts;
    }

    /* ── Three forks inside the funnel, re-rolled every 3 ticks and fading between beats ── */
    private static void bolts(VertexConsumer out, Matrix4f m, ArtsFrame f, Vec3 base, double r, int[] c, double g) {
        int beat = (int) Math.floor(f.now / 3.0);
        // flick falls from 1 toward 0 across each beat, for example now 7.5 gives beat 2 and flick
        // 0.5.
        double flick = 1 - (f.now / 3.0 - beat);
        for (int b = 0; b < 3; b++) {
            // Mixing the beat into the seed gives new forks every beat, while b keeps the three
            // forks apart.
            int s = f.seed() * 31 + beat * 7 + b;
            double a0 = ArtsGeometry.hash(s, 1) * Math.PI * 2;
            double a1 = a0 + (ArtsGeometry.hash(s, 2) - 0.5) * 1.4;
            Vec3 from = base.add(Math.cos(a0) * r * (0.6 + 0.4 * ArtsGeometry.hash(s, 3)), 0.1,
                Math.sin(a0) * r * (0.6 + 0.4 * ArtsGeometry.hash(s, 3)));
            // Forks run from the floor, 0.6 to 1.0 of r out, up to 1.5 to 3.3 blocks high at 0.9
            // of r, turned by up to 0.7 rad.
            Vec3 to = base.add(Math.cos(a1) * r * 0.9, 1.5 + 1.8 * ArtsGeometry.hash(s, 4), Math.sin(a1) * r * 0.9);
            List<Vec3> bolt = ArtsGeometry.bolt(from, to, s, 8, 0.45);
            ArtsGeometry.ribbon(out, m, bolt, k -> 0.08, k -> 0.9 * g * flick * near(to), c[0], 0, 1);
        }
    }

    /* ── STRIKE: a fading glow at the target's chest; element 2 also sends a bolt from the origin ── */
    private static void strike(int pass, VertexConsumer out, Matrix4f m, ArtsFrame f, int e) {
        int[] c = COLORS[e];
        // The strike lasts 12 ticks; age is clamped so a negative age counts as zero.
        double t = Math.max(0, f.age), k = t / 12.0;
        if (k >= 1) return;
        // The duration check comes first, so a missing target only matters while the strike lasts.
        if (f.target == null) return;
        // The chest point sits at 55% of the target height above the body position.
        Vec3 chest = f.body.add(0, f.targetHeight * 0.55, 0);
        if (pass == 13) ArtsGeometry.glow(out, m, f.rotation, chest,
            0.5 + 0.8 * ArtsGeometry.easeOut(k), c[0], 0.8 * (1 - k) * (1 - k) * near(chest));
        else if (pass == 14 && e == 2 && k < 0.5) {
            List<Vec3> bolt = ArtsGeometry.bolt(f.origin, chest, f.seed(), 10, 0.5);
            ArtsGeometry.ribbon(out, m, bolt, p -> 0.07, p -> 0.95 * (1 - 2 * k) * near(chest), c[0], 0, 1);
        }
    }

    /* ── BURST: two rings that expand (contract for element 3) and a central glow ── */
    private static void blast(int pass, VertexConsumer out, Matrix4f m, ArtsFrame f, int e) {
        int[] c = COLORS[e];
        // The burst lasts 18 ticks from a clamped age.
        double t = Math.max(0, f.age), k = t / 18.0;
        if (k >= 1) return;
        Vec3 o = f.origin;
        if (pass == 14) {
            // Element 3 uses 1.3 minus easeOut(k) times the radius, so its rings shrink as the
            // ease grows; others grow from 0.3 times the radius.
            double rr = f.e.radius() * (e == 3 ? 1.3 - 1.0 * ArtsGeometry.easeOut(k)
                : 0.3 + 1.1 * ArtsGeometry.easeOut(k));
            // The lower ring sits at 0.3 blocks and the upper one at 1.4 blocks with 0.8 of the
            // radius, their width and alpha both falling as k rises.
            ArtsGeometry.ring(out, m, o.add(0, 0.3, 0), UP, rr, 1.2 * (1 - k) + 0.2, 72, c[1], 0.85 * (1 - k) * (1 - k), 0, 10);
            ArtsGeometry.ring(out, m, o.add(0, 1.4, 0), UP, rr * 0.8, 0.6 * (1 - k) + 0.1, 64, c[0], 0.6 * (1 - k) * (1 - k), 0, 8);
        } else if (pass == 13) ArtsGeometry.glow(out, m, f.rotation, o.add(0, 1, 0),
            2.0 + 5.0 * ArtsGeometry.easeOut(k), c[0], 0.7 * (1 - k) * (1 - k) * near(o.add(0, 1, 0)));
    }
}
