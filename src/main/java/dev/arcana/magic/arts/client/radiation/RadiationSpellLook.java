/*
 * Draws procedural radiation effects for three style ids through the ArtsLook contract. draw picks
 * one of five builders per frame: charging first, then part 30 as an impact burst, then the style
 * id. Each builder emits geometry only for the pass ids it tests. Two shared helpers do most of
 * the work: blob emits a ruffled ellipsoid as quads through vertex, and curls emits spiral tubes.
 * Per-element variation comes from ArtsGeometry.hash of the frame seed with a distinct index
 * offset per use, motion comes from f.now, and the ending phase shrinks or fades shapes through a
 * smoothed endProgress.
 */
package dev.arcana.magic.arts.client.radiation;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsClient;
import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Single radiation look with three forms:
 *
 * <ul>
 *   <li><b>Field</b> (style 1301) - a slowly breathing cloud of luminous
 *   cells filling the placed volume over a dark mist body, with lime
 *   threads rising from it.</li>
 *   <li><b>Beam</b> (style 1302) - dark, pale and lime strands spiralling
 *   along the beam vector.</li>
 *   <li><b>Mutation</b> (style 1303) - spiral tendrils and small spines
 *   wrapping the creature; during the ending phase they shrink and fade.</li>
 * </ul>
 */
public final class RadiationSpellLook implements ArtsLook {
    /**
     * Packed colour ints shared by every builder; field cells also blend between DARK and LIME
     * through ArtsGeometry.mix.
     */
    private static final int LIME = 0xBEDA38;
    private static final int PALE = 0xEEFFAC;
    private static final int DARK = 0x526920;

    /**
     * Binds a separate instance to each of styles 1301, 1302 and 1303; draw later tells them apart
     * by f.style().
     */
    public static void register() {
        for (int style = 1301; style <= 1303; style++) {
            ArtsClient.look(style, new RadiationSpellLook());
        }
    }

    @Override
    public int fade() {
        return 20;
    }

    /**
     * Requests pass ids 0, 2, 14 and 13, which are the four values the builders below compare pass
     * against.
     */
    @Override
    public int passes(ArtsFrame f) {
        int passes = ArtsGeometry.mask(
                0,
                2,
                14,
                13
        );
        return passes;
    }

    /**
     * Branch order matters: a charging frame never reaches the impact or style branches, part 30
     * wins over every style, and any style other than 1301 or 1302 falls through to mutation.
     */
    @Override
    public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        if (f.charging()) {
            charge(pass, v, m, f);
        } else if (f.part() == 30) {
            impact(pass, v, m, f);
        } else if (f.style() == 1301) {
            field(pass, v, m, f);
        } else if (f.style() == 1302) {
            stream(pass, v, m, f);
        } else {
            mutation(pass, v, m, f);
        }
    }

    private void charge(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // The charge cloud sits 1.15 above the caster and grows with age/18; pull is 1 until
        // ending, then drops by the smoothed end progress, shrinking the blob, curls and glow
        // together.
        Vec3 center = f.caster.add(0.0, 1.15, 0.0);
        double grow = 0.10 + 0.18 * ArtsGeometry.smooth(f.age / 18.0);
        double pull = f.ending ? 1.0 - ArtsGeometry.smooth(f.endProgress) : 1.0;
        if (pass == 0) {
            blob(v, m, center, grow * pull, grow * 1.15 * pull, f.seed(), f.now, DARK,
                    0.70 * f.presence);
        }
        if (pass == 2 || pass == 14) {
            curls(v, m, f, center, 0.32 * pull, 0.70 * pull, 5, pass);
        }
        if (pass == 13) {
            ArtsGeometry.glow(v, m, f.rotation, center, 0.18 * pull, PALE,
                    0.15 * f.presence);
        }
    }

    private void field(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // death stays 0 until ending; it shrinks the mist and threads while lifting and spreading
        // the cells.
        double death = f.ending ? ArtsGeometry.smooth(f.endProgress) : 0.0;
        double grow = ArtsGeometry.smooth(f.age / 18.0);
        double radius = f.e.radius() * grow;
        double alpha = f.presence;
        Vec3 center = f.origin;

        // Pass 2 draws the dark body plus seven smaller mist blobs on a ring at 0.35 of the
        // radius, each given its own seed so their ruffles differ.
        if (pass == 2) {
            blob(v, m, center, 1.20 * grow * (1.0 - death), 0.65 * grow * (1.0 - death),
                    f.seed(), f.now * 0.4, DARK, 0.88 * alpha);
            for (int i = 0; i < 7; i++) {
                double h = ArtsGeometry.hash(f.seed(), i + 400);
                double a = h * Math.PI * 2;
                Vec3 o = center.add(Math.cos(a) * radius * 0.35, 0.06, Math.sin(a) * radius * 0.35);
                blob(v, m, o, (0.40 + h * 0.55) * grow * (1.0 - death), (0.12 + 0.10 * h)
                        * (1.0 - death), f.seed() + i, f.now * 0.3, DARK, 0.70 * alpha);
            }
        }

        if (pass == 0) {
            List<double[]> cells = new ArrayList<>();
            // Each of the 22 cells loops its life through 0..1 by keeping the fractional part.
            // Example: speed 0.01, h 0.3, now 100 gives life 1.3, wrapped to 0.3, pulse sin(0.3π)
            // ≈ 0.81. Pulse is 0 at both ends, so a cell swells and vanishes while rising by
            // life*(1.2+h).
            for (int i = 0; i < 22; i++) {
                double h = ArtsGeometry.hash(f.seed(), i + 5);
                double speed = 0.007 + ArtsGeometry.hash(f.seed(), i + 65) * 0.006;
                double life = (f.now * speed + h);
                life = life - Math.floor(life);
                double pulse = Math.sin(life * Math.PI);
                double angle = h * Math.PI * 2 + Math.sin(f.now * 0.006 + i) * 0.35;
                double spread = Math.sqrt(ArtsGeometry.hash(f.seed(), i + 135)) * radius * 0.80;
                Vec3 o = center.add(Math.cos(angle) * spread * (1.0 + death * 0.20),
                        0.28 + life * (1.2 + h) + death * 0.70, Math.sin(angle) * spread * (1.0 + death * 0.20));
                // Array slots are x, y, z, size, index, pulse; the index later offsets the blob
                // seed by multiples of 89.
                cells.add(new double[] {
                    o.x, o.y, o.z, (0.80 + ArtsGeometry.hash(f.seed(), i + 195) * 0.80)
                    * pulse * (1.0 + death * 0.40), i, pulse
                });
            }
            // Orders cells by descending squared length of their position vector, so those farther
            // from the coordinate origin are emitted first.
            cells.sort(Comparator.comparingDouble(c -> -(c[0] * c[0] + c[1] * c[1] + c[2] * c[2])));
            for (double[] c : cells) {
                // Colour moves from DARK toward LIME by 0.20 + 0.35*pulse, and alpha scales with
                // pulse; blob drops any cell whose alpha falls below 0.005.
                blob(v, m, new Vec3(c[0], c[1], c[2]), c[3] * grow, c[3] * 0.80 * grow,
                        f.seed() + (int) c[4] * 89, f.now, ArtsGeometry.mix(DARK, LIME, 0.20
                        + c[5] * 0.35), alpha * 0.48 * c[5]);
            }
        }

        if (pass == 14 || pass == 2) {
            // Thirteen rising threads, drawn at 0.30 strength in pass 14 and 0.60 in pass 2. Each
            // has 19 points whose angle wobbles by up to 0.35 rad, whose radius grows from 40% to
            // 100% of its reach, and whose height rises with t squared.
            for (int i = 0; i < 13; i++) {
                double h = ArtsGeometry.hash(f.seed(), i + 240);
                double angle = h * Math.PI * 2;
                double band = 0.35 + 0.65 * ArtsGeometry.hash(f.seed(), i + 290);
                double reach = radius * band;
                double speed = 0.022 + h * 0.030;
                List<Vec3> arc = new ArrayList<>();
                for (int j = 0; j <= 18; j++) {
                    double t = j / 18.0;
                    double a = angle + Math.sin(t * 4.0 + f.now * speed) * 0.35;
                    double r = reach * (0.40 + t * 0.60) * (1.0 + death * 0.20);
                    arc.add(center.add(Math.cos(a) * r, 0.15 + t * t * (1.5 + h) + death * t,
                            Math.sin(a) * r));
                }
                double strand = alpha * (pass == 14 ? 0.30 : 0.60);
                // Width and alpha both follow sin(tπ), so each thread tapers to zero at its ends;
                // width also goes to zero as death reaches 1.
                ArtsGeometry.tube(v, m, arc, 5, t -> (0.018 + h * 0.025) * Math.sin(t * Math.PI)
                        * (1.0 - death), t -> strand * Math.sin(t * Math.PI), LIME, -f.now * speed,
                        3.0);
            }
        }
    }

    private void stream(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // The beam retracts toward its origin as fade drops; once its squared length is below 1e-4
        // nothing is drawn, and pass 0 never draws a beam.
        double fade = f.ending ? 1.0 - ArtsGeometry.smooth(f.endProgress) : 1.0;
        Vec3 span = f.e.vector().scale(fade);
        if (span.lengthSqr() < 1.0e-4 || pass == 0) {
            return;
        }
        if (pass == 13) {
            ArtsGeometry.glow(v, m, f.rotation, f.origin, 0.22 * fade, PALE, f.presence * 0.18);
            return;
        }
        // d, x and y form the frame that spirals are offset in; y = d × x is perpendicular to both
        // the beam and x.
        Vec3 d = span.normalize();
        Vec3 x = ArtsGeometry.perpendicular(d);
        Vec3 y = d.cross(x);
        // Four strands: strand 0 is the wide dark core, strand 1 pale, strands 2 and 3 lime.
        for (int strand = 0; strand < 4; strand++) {
            double h = ArtsGeometry.hash(f.seed(), strand + 15);
            double drift = 0.21 + h * 0.19;
            List<Vec3> spiral = new ArrayList<>();
            // The cast to int happens before the multiply: length 7.8 gives 21 steps, length 2
            // gives 6, raised to 12, and length 40 gives 120, capped at 96.
            int steps = Math.clamp((int) span.length() * 3, 12, 96);
            for (int j = 0; j <= steps; j++) {
                double t = (double) j / steps;
                double a = t * (22.0 + h * 9.0) - f.now * drift;
                // The core keeps a fixed 0.022 offset; other strands bulge from 0.045 at the ends
                // to 0.090 mid-beam.
                double wander = strand == 0 ? 0.022 : 0.045 + 0.045 * Math.sin(t * Math.PI);
                // The y offset uses frequency 1.21 and a hashed phase, so each strand's
                // cross-section is not a plain circle.
                spiral.add(f.origin.add(span.scale(t)).add(x.scale(Math.cos(a) * wander))
                        .add(y.scale(Math.sin(a * 1.21 + h * 8.0) * wander)));
            }
            double width = f.e.radius() * (strand == 0 ? 0.62 : 0.20) * fade;
            int color = strand == 0 ? DARK : strand == 1 ? PALE : LIME;
            ArtsGeometry.tube(v, m, spiral, 7, t -> width * (0.75 + 0.25 * Math.sin(t * Math.PI)),
                    t -> f.presence * (pass == 14 ? 0.45 : 0.85), color,
                    -f.now * drift, 6.0);
        }
    }

    /**
     * Tendrils wrap a point halfway up the creature; the radius is at least 0.4 and contracts by
     * death*0.25, and everything drops to 15% alpha in the caster's own view.
     */
    private void mutation(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double death = f.ending ? ArtsGeometry.smooth(f.endProgress) : 0.0;
        Vec3 center = f.body.add(0.0, f.targetHeight * 0.50, 0.0);
        double radius = Math.max(0.4, f.targetWidth * 0.70) * (1.0 - death * 0.25);
        double alpha = f.presence * (f.ownView() ? 0.15 : 1.0);

        // The mist body and the lime glow are drawn only for part 20, which also gets seven curls
        // instead of four.
        if (pass == 0 && f.part() == 20) {
            blob(v, m, center, radius * 0.85, f.targetHeight * 0.45, f.seed(), f.now, DARK,
                    alpha * 0.17);
        }

        if (pass == 2 || pass == 14) {
            curls(v, m, f, center, radius, f.targetHeight * 0.90, f.part() == 20 ? 7 : 4, pass);
            // Seven spines sit at 0.72 of the radius with hashed heights; each tip points outward
            // by 0.15 and up by 0.10 to 0.25, shortening and thinning with death, and colours
            // alternate LIME and PALE by index parity.
            for (int i = 0; i < 7; i++) {
                double h = ArtsGeometry.hash(f.seed(), i + 110);
                double angle = h * Math.PI * 2;
                Vec3 base = center.add(Math.cos(angle) * radius * 0.72, (ArtsGeometry.hash(f.seed(), i + 170)
                        - 0.5) * f.targetHeight * 0.70, Math.sin(angle) * radius * 0.72);
                Vec3 tip = base.add(Math.cos(angle) * 0.15, (0.10 + h * 0.15) * (1.0 - death),
                        Math.sin(angle) * 0.15);
                ArtsGeometry.spindle(v, m, base, tip, 0.060 * (1.0 - death), 0.30, 5, h * 4.0,
                        (i % 2 == 0) ? LIME : PALE, alpha * 0.65);
            }
        }

        if (pass == 13 && f.part() == 20) {
            ArtsGeometry.glow(v, m, f.rotation, center, 0.18 * (1.0 - death), LIME, alpha * 0.12);
        }
    }

    /**
     * Each path has 21 points spanning height vertically around center, turning by 2 to 5 radians
     * plus a spin that advances with now. As pull drops, paths lift by up to 0.5*h and tube width
     * shrinks by pull; every third curl (i = 0, 3, 6) is pale.
     */
    private void curls(VertexConsumer v, Matrix4f m, ArtsFrame f, Vec3 center, double radius,
            double height, int count, int pass) {
        double pull = f.ending ? 1.0 - ArtsGeometry.smooth(f.endProgress) : 1.0;
        for (int i = 0; i < count; i++) {
            double h = ArtsGeometry.hash(f.seed(), i + 55);
            double spin = f.now * (0.025 + h * 0.055) + h * 15.0;
            List<Vec3> path = new ArrayList<>();
            for (int j = 0; j <= 20; j++) {
                double t = j / 20.0;
                double angle = spin + t * (2.0 + h * 3.0);
                double r = radius * (0.80 + 0.15 * Math.sin(t * 7.0 + spin));
                path.add(center.add(Math.cos(angle) * r, (t - 0.5) * height + (1.0 - pull) * h * 0.5, Math.sin(angle)
                        * r));
            }
            double alpha = f.presence * (f.ownView() ? 0.15 : 1.0) * (pass == 14 ? 0.40 : 0.70);
            ArtsGeometry.tube(v, m, path, 5, t -> (0.024 + h * 0.020) * Math.sin(t * Math.PI)
                    * pull, t -> alpha * Math.sin(t * Math.PI), (i % 3 == 0) ? PALE : LIME, -spin,
                    2.0);
        }
    }

    private void impact(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // The burst skips passes 0 and 13. Math.max keeps the divisor at least 1, and alpha =
        // sin(πt) rises then falls over the duration.
        if (pass == 0 || pass == 13) {
            return;
        }
        double t = ArtsGeometry.smooth(f.age / Math.max(1, f.e.duration()));
        double alpha = Math.sin(Math.PI * t) * f.presence;
        for (int i = 0; i < 9; i++) {
            double h = ArtsGeometry.hash(f.seed(), i + 20);
            double a = h * Math.PI * 2;
            // Nine shards fly out along hashed directions with a vertical part of hash*1.4 - 0.3
            // before normalising; distance grows as (0.20+t)*radius while thickness shrinks by
            // 1-t. Style 1302 uses its own colour.
            Vec3 d = new Vec3(Math.cos(a), ArtsGeometry.hash(f.seed(), i + 50) * 1.4 - 0.3, Math.sin(
                    a)).normalize();
            Vec3 from = f.origin.add(d.scale((0.20 + t) * f.e.radius()));
            ArtsGeometry.spindle(v, m, from, from.add(d.scale(0.12 + h * 0.10)), 0.022 * (1.0 - t),
                    0.40, 4, a, f.style() == 1302 ? 0x7CD3C0 : PALE, alpha
                            * 0.80);
        }
    }

    private void blob(VertexConsumer v, Matrix4f m, Vec3 c, double rx, double ry, int seed,
            double now, int color, double alpha) {
        // Degenerate or invisible blobs emit nothing. Otherwise an 8 by 16 grid gives 128 quads,
        // 512 vertices, each quad's corners in a fixed winding order.
        if (rx < 0.003 || ry < 0.003 || alpha < 0.005) {
            return;
        }
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 16; col++) {
                vertex(v, m, c, rx, ry, seed, now, color, alpha, col, row);
                vertex(v, m, c, rx, ry, seed, now, color, alpha, col, row + 1);
                vertex(v, m, c, rx, ry, seed, now, color, alpha, col + 1, row + 1);
                vertex(v, m, c, rx, ry, seed, now, color, alpha, col + 1, row);
            }
        }
    }

    private void vertex(VertexConsumer v, Matrix4f m, Vec3 c, double rx, double ry, int seed,
            double now, int color, double alpha, int col, int row) {
        // Column and row map to longitude 0..2π and latitude 0..π, so column 16 meets column 0 and
        // the seam closes. The ruffle varies the radius by up to ±14% over time.
        double u = col / 16.0;
        double w = row / 8.0;
        double a = u * Math.PI * 2;
        double b = w * Math.PI;
        double ruffle = 1.0 + 0.14 * Math.sin(a * 3.0 + seed + now * 0.021) * Math.sin(b * 2.0
                + now * 0.017);
        Vec3 n = new Vec3(Math.cos(a) * Math.sin(b), Math.cos(b), Math.sin(a) * Math.sin(b));
        Vec3 p = c.add(n.x * rx * ruffle, n.y * ry * ruffle, n.z * rx * ruffle);
        // Texture coordinates scroll slowly with now; alpha is scaled by the rim term and by
        // position length/2, clamped to 0.08..1, so a vertex 0.5 from the coordinate origin keeps
        // 25%.
        ArtsGeometry.vertex(v, m, p, u * 2.0 + now * 0.003, w + now * 0.002, color, alpha
                * ArtsGeometry.rim(n, p) * Math.clamp(p.length() / 2.0, 0.08, 1.0));
    }
}
