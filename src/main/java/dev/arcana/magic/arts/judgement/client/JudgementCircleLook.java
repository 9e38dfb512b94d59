/*
 * Draws a spell's visuals in two stages chosen by the frame's part number: a charging rune circle
 * laid on the terrain, then a strike with a column of light and rising shafts. Both stages build
 * surface paths with arc and stroke, which drop each sample onto the ground through floor, and
 * turn them into ribbons with line and flat. Rim, runes and star are drawn by writing, which both
 * stages call with different progress and brightness. Ground glows and sparks are emitted only in
 * pass 13, ribbon glow in pass 2 and ribbon colour in pass 14. The strike's light column and
 * shafts are also drawn in pass 14.
 */
package dev.arcana.magic.arts.judgement.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Wygląd kręgu sądu: runiczny okrąg na ziemi (część 0) i uderzenie kolumny światła (część 1).
 */
public final class JudgementCircleLook implements ArtsLook {

    /**
     * Colours are plain 0xRRGGBB values; opacity is passed separately with every vertex.
     */
    private static final int WHITE = 0xFFF9E8;
    private static final int GOLD = 0xFFD777;
    private static final int AMBER = 0xE9A93A;
    private static final int DEEP = 0x7A4E10;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    @Override
    public int passes(ArtsFrame f) {
        // The draw methods below only emit geometry for passes 2, 13 and 14, the same three
        // numbers given here.
        return ArtsGeometry.mask(2, 14, 13);
    }

    @Override
    public int fade() {
        return 6;
    }

    @Override
    public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // Part 0 is the charging circle and part 1 the strike; any other part number draws
        // nothing.
        switch (f.part()) {
            case 0 -> circle(pass, v, m, f);
            case 1 -> strike(pass, v, m, f);
            default -> {
            }
        }
    }

    // ---------- wstęgi na powierzchni ----------

    /**
     * Punkt przesunięty o (dx, dz) od środka, opuszczony na ziemię (przy różnicy wysokości
     * większej niż 3 zostaje na wysokości środka), lekko uniesiony i wyrażony względem kamery.
     */
    private static Vec3 floor(ArtsFrame f, Vec3 world, double dx, double dz) {
        // The ground is sampled from half a block above the centre's height. If it lies more than
        // three blocks away, the centre's height is kept, so a circle over a cliff stays flat. For
        // example, with the centre at y=64, ground at 66 is used but ground at 60 is not. The 0.06
        // lift keeps the ribbon from sinking into the terrain surface.
        double y = ArtsGeometry.ground(world.x + dx, world.y + 0.5, world.z + dz);
        if (Math.abs(y - world.y) > 3) {
            y = world.y;
        }
        return new Vec3(world.x + dx - f.camera.x, y + 0.06 - f.camera.y, world.z + dz - f.camera.z);
    }

    /**
     * Płaska wstęga wzdłuż toru o danej szerokości; alfa zależy od położenia na torze, a UV
     * przesuwa się o scroll.
     */
    private static void flat(
            VertexConsumer v,
            Matrix4f m,
            List<Vec3> path,
            double width,
            DoubleUnaryOperator alpha,
            int rgb,
            double scroll) {
        int n = path.size();
        if (n < 2) {
            return;
        }
        Vec3 pa = null;
        Vec3 pb = null;
        double pu = 0;
        double palpha = 0;
        for (int i = 0; i < n; i++) {
            Vec3 p = path.get(i);
            // The last point has no successor, so it reuses the direction of the final segment.
            Vec3 tangent = i < n - 1 ? path.get(i + 1).subtract(p) : p.subtract(path.get(i - 1));
            // Crossing the path direction with the vertical gives the horizontal sideways offset.
            // A vertical or zero-length segment has no such direction and falls back to the x
            // axis.
            Vec3 side = tangent.cross(UP);
            side =
                    side.lengthSqr() < 1.0e-10
                            ? new Vec3(1, 0, 0)
                            : side.normalize().scale(width / 2);
            double t = (double) i / (n - 1);
            double a = alpha.applyAsDouble(t);
            // U grows with the point count, so longer paths repeat the texture more often. With 11
            // points, u runs from scroll to scroll + 2.75.
            double u = scroll + t * n * 0.25;
            Vec3 qa = p.add(side);
            Vec3 qb = p.subtract(side);
            // Each point after the first closes a quad with the previous pair of edge points, so n
            // points give n - 1 quads, each blending alpha between its two ends.
            if (i > 0) {
                ArtsGeometry.vertex(v, m, pa, pu, 0, rgb, palpha);
                ArtsGeometry.vertex(v, m, pb, pu, 1, rgb, palpha);
                ArtsGeometry.vertex(v, m, qb, u, 1, rgb, a);
                ArtsGeometry.vertex(v, m, qa, u, 0, rgb, a);
            }
            pa = qa;
            pb = qb;
            pu = u;
            palpha = a;
        }
    }

    /** Tor na powierzchni po łuku koła o danym promieniu i kątach (segmenty co ok. 0.6 bloku). */
    private static List<Vec3> arc(ArtsFrame f, Vec3 world, double r, double a0, double a1) {
        // Segment count is the arc length over 0.6, with at least two segments. A full circle of
        // radius 5 is about 31.4 / 0.6, which rounds up to 53 segments and 54 points.
        int n = Math.max(2, (int) Math.ceil(Math.abs(a1 - a0) * r / 0.6));
        ArrayList<Vec3> out = new ArrayList<>(n + 1);
        for (int i = 0; i <= n; i++) {
            double a = a0 + (a1 - a0) * i / n;
            out.add(floor(f, world, Math.cos(a) * r, Math.sin(a) * r));
        }
        return out;
    }

    /** Tor na powierzchni po odcinku w płaszczyźnie (segmenty co ok. 0.6 bloku). */
    private static List<Vec3> stroke(
            ArtsFrame f, Vec3 world, double x0, double z0, double x1, double z1) {
        int n = Math.max(2, (int) Math.ceil(Math.hypot(x1 - x0, z1 - z0) / 0.6));
        ArrayList<Vec3> out = new ArrayList<>(n + 1);
        for (int i = 0; i <= n; i++) {
            double t = (double) i / n;
            out.add(floor(f, world, x0 + (x1 - x0) * t, z0 + (z1 - z0) * t));
        }
        return out;
    }

    /** Wstęga w dwóch przebiegach: szersza ciemna poświata w przebiegu 2, właściwy kolor w 14. */
    private static void line(
            int pass,
            VertexConsumer v,
            Matrix4f m,
            List<Vec3> path,
            double width,
            double alpha,
            int rgb,
            double scroll) {
        if (alpha <= 0.01) {
            return;
        }
        if (pass == 2) {
            // The glow is 1.7 times wider and half as opaque, with opacity capped at 0.5, so an
            // over-bright strike never makes the dark underlay solid.
            flat(v, m, path, width * 1.7, t -> 0.5 * Math.min(1, alpha), DEEP, scroll);
        } else if (pass == 14) {
            flat(v, m, path, width, t -> alpha, rgb, scroll);
        }
    }

    // ---------- pismo kręgu ----------

    /**
     * Obręcze, runy i siedmioramienna gwiazda; drawn określa, jaka część pisma jest narysowana.
     */
    private static void writing(
            int pass,
            VertexConsumer v,
            Matrix4f m,
            ArtsFrame f,
            Vec3 world,
            double r,
            double drawn,
            double light,
            int rim,
            int seed) {
        // The angle at which writing begins is fixed per seed, so the same circle always grows
        // from the same direction.
        double start = ArtsGeometry.hash(seed, 1) * Math.PI * 2;
        // Every arc spans start ± span, so drawn = 0 shows nothing and drawn = 1 closes a full
        // circle.
        double span = Math.PI * drawn;
        // obręcz główna, zewnętrzna i przeciwległa wewnętrzna
        line(
                pass,
                v,
                m,
                arc(f, world, r, start - span, start + span),
                0.42,
                light,
                rim,
                f.now * 0.02);
        line(
                pass,
                v,
                m,
                arc(f, world, r + 0.45, start - span * 0.98, start + span * 0.98),
                0.1,
                0.5 * light,
                GOLD,
                -f.now * 0.02);
        // Offsetting by PI makes this inner ring grow from the side opposite the main rim.
        line(
                pass,
                v,
                m,
                arc(f, world, r - 0.6, start + Math.PI - span, start + Math.PI + span),
                0.16,
                0.85 * light,
                WHITE,
                -f.now * 0.03);
        // runy powoli obracające się; widoczne tylko w narysowanej części
        double turn = f.now * 0.004;
        // The rune count scales with radius: r = 8 gives 21 runes. The loop also stops early once
        // the jittered angles pass a full turn.
        int glyphs = (int) Math.round(r * 2.6);
        double a = 0;
        for (int i = 0; i < glyphs && a < Math.PI * 2; i++) {
            a += (Math.PI * 2 / glyphs) * (0.6 + 0.8 * ArtsGeometry.hash(seed, 100 + i));
            double at = a + turn;
            double inner = r - 1.9 + 0.3 * ArtsGeometry.hash(seed, 200 + i);
            double outer = r - 1.0 - 0.25 * ArtsGeometry.hash(seed, 300 + i);
            // Wraps the rune's angle relative to start into the range -PI..PI and hides it when
            // outside the drawn span. At at = start, (3·PI mod 2·PI) - PI = 0, so it is visible.
            if (Math.abs(((at - start + Math.PI * 3) % (Math.PI * 2)) - Math.PI) > span) {
                continue;
            }
            // The tilt is divided by r so the rune leans by roughly the same distance on any
            // circle size.
            double tilt = (ArtsGeometry.hash(seed, 400 + i) - 0.5) * 0.5;
            line(
                    pass,
                    v,
                    m,
                    stroke(
                            f,
                            world,
                            Math.cos(at) * inner,
                            Math.sin(at) * inner,
                            Math.cos(at + tilt / r) * outer,
                            Math.sin(at + tilt / r) * outer),
                    0.14,
                    0.8 * light,
                    GOLD,
                    0);
            // About a third of the runes, by hash, get a short cross arc through their middle,
            // with a length of about 0.5 blocks.
            if (ArtsGeometry.hash(seed, 500 + i) < 0.35) {
                line(
                        pass,
                        v,
                        m,
                        arc(f, world, (inner + outer) / 2, at + 0.02, at + 0.02 + 0.5 / r),
                        0.11,
                        0.65 * light,
                        GOLD,
                        0);
            }
        }
        // pierścień wewnętrzny + złota gwiazda {7/3}, rysowana ramię po ramieniu
        line(
                pass,
                v,
                m,
                arc(f, world, r - 2.2, start - span, start + span),
                0.13,
                0.7 * light,
                GOLD,
                f.now * 0.02);
        double star = 0.62 * r;
        double spin = -f.now * 0.006 + ArtsGeometry.hash(seed, 2) * 6.28;
        for (int k = 0; k < 7; k++) {
            // The star connects vertex k to vertex k+3 of 7, giving a {7/3} star. Arms appear as
            // drawn grows: at drawn = 0.5, arms 0 to 3 are drawn and the loop breaks at 4.
            if (k > 7 * drawn) {
                break;
            }
            double p0 = spin + k * Math.PI * 2 / 7;
            double p1 = spin + (k + 3) * Math.PI * 2 / 7;
            line(
                    pass,
                    v,
                    m,
                    stroke(
                            f,
                            world,
                            Math.cos(p0) * star,
                            Math.sin(p0) * star,
                            Math.cos(p1) * star,
                            Math.sin(p1) * star),
                    0.16,
                    0.7 * light,
                    GOLD,
                    f.now * 0.05);
        }
        // łuk na promieniu gwiazdy + biały pierścień środka
        line(pass, v, m, arc(f, world, star, start, start + span * 2), 0.14, 0.65 * light, GOLD, 0);
        // Runs from start + span back to start - span, so this ring grows in the opposite
        // direction to the others.
        line(pass, v, m, arc(f, world, 0.28 * r, start + span, start - span), 0.18, 0.8 * light, WHITE, 0);
    }

    // ---------- okrąg ----------

    private static void circle(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double r = f.e.radius();
        // Charge time is the x component of the vector, at least 1, which keeps the division below
        // from reaching zero. With a charge time of 60, age 30 gives p = 0.5.
        double delay = Math.max(1, f.e.vector().x);
        double p = Math.clamp(f.age / delay, 0, 1);
        Vec3 world = f.world(f.origin);
        int seed = f.seed();
        // While charging, the writing eases in over the first 10 age units. When ending, it
        // retracts as end progress advances.
        double drawn = f.ending ? 1 - ArtsGeometry.smooth(f.endProgress) : ArtsGeometry.easeOut(Math.min(1, f.age / 10.0));

        // puls: losowa faza, bicie przyspiesza przed wyrokiem, obręcz bieleje pod koniec
        double phase = f.age * (0.22 + 0.5 * p * p) + ArtsGeometry.hash(seed, 3) * 6.28;
        // Only the positive half of the sine is kept, so beat rests at 0.55 and peaks at 1.
        double beat = 0.55 + 0.45 * Math.max(0, Math.sin(phase));
        // The warning ramps in over the last 18% of the charge. At p = 0.91 the argument is 0.5,
        // the point past which the rim turns white.
        double warn = ArtsGeometry.smooth((p - 0.82) / 0.18);
        int rim = warn > 0.5 ? WHITE : GOLD;
        double light = f.presence * (0.75 + 0.35 * beat * (0.4 + 0.6 * p));

        // pismo kręgu
        writing(pass, v, m, f, world, r, drawn, light, rim, seed);

        if (pass == 13) {
            // poświata na ziemi, jaśniejsza w miarę ładowania
            ArtsGeometry.groundDisc(
                    v,
                    m,
                    f.camera,
                    world,
                    r * 0.98,
                    ArtsGeometry.hash(seed, 4) * 6.28,
                    GOLD,
                    f.presence * (0.10 + 0.35 * p * p + 0.15 * warn * beat));
            ArtsGeometry.groundDisc(v, m, f.camera, world, r * 0.45, 0, WHITE, f.presence * 0.2 * p * p);

            // unoszące się iskierki z wnętrza koła (gęstsze w miarę ładowania)
            int motes = (int) (10 + r * 2.5 * (0.3 + 0.7 * p));
            for (int i = 0; i < motes; i++) {
                // Periods shrink by up to 55% as the charge completes, so sparks rise faster.
                double period = (30 + 30 * ArtsGeometry.hash(seed, 600 + i)) * (1 - 0.55 * p);
                double clock = f.age / period + ArtsGeometry.hash(seed, 700 + i);
                // The integer part of the clock counts completed cycles. Mixing it into born gives
                // each cycle a new position, while life, the fractional part, drives the rise.
                int c = (int) Math.floor(clock);
                double life = clock - c;
                int born = seed * 31 + c * 977 + i * 131;
                double ang = ArtsGeometry.hash(born, 1) * Math.PI * 2;
                // The square root spreads positions evenly over the disc's area instead of
                // crowding the centre.
                double dist = r * Math.sqrt(ArtsGeometry.hash(born, 2));
                Vec3 base = floor(f, world, Math.cos(ang) * dist, Math.sin(ang) * dist);
                Vec3 at = base.add(
                        Math.sin(f.now * 0.1 + i) * 0.1,
                        (1 + 2.5 * p) * ArtsGeometry.easeOut(life),
                        Math.cos(f.now * 0.09 + i) * 0.1);
                ArtsGeometry.glow(
                        v,
                        m,
                        f.rotation,
                        at,
                        0.07 + 0.06 * ArtsGeometry.hash(born, 3),
                        i % 4 == 0 ? WHITE : GOLD,
                        f.presence * Math.sin(Math.PI * life) * (0.4 + 0.5 * p));
            }
        }
    }

    // ---------- wyrok: kolumna światła + wznoszące się słupy ----------

    private static void strike(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // The strike lasts 40 age units; after that this part draws nothing.
        double s = f.age / 40.0;
        if (s >= 1) {
            return;
        }
        double r = f.e.radius();
        Vec3 world = f.world(f.origin);
        int seed = f.seed();
        // Fade stays at full until s = 0.4 (age 16), then drops to zero by s = 1.
        double fade = 1 - ArtsGeometry.smooth((s - 0.4) / 0.6);
        // pismo rozbłyskuje przy uderzeniu i gaśnie
        writing(
                pass,
                v,
                m,
                f,
                world,
                r,
                1,
                f.presence * (1 - ArtsGeometry.smooth(s / 0.55)) * (1 + 0.6 * Math.exp(-s * 10)),
                WHITE,
                seed);
        // The column reaches its full 13-block height once s * 2.2 hits 1, at about age 18.
        double height = 12 * ArtsGeometry.easeOut(Math.min(1, s * 2.2)) + 1;

        if (pass == 14) {
            // kolumna światła: złota powłoka i biała warstwa wewnętrzna
            ArrayList<Vec3> spine = new ArrayList<>(7);
            for (int k = 0; k <= 6; k++) {
                // Seven points, from 0.1 below the origin up to the current height, form the
                // column's spine.
                spine.add(f.origin.add(0, height * k / 6 - 0.1, 0));
            }
            ArtsGeometry.tube(
                    v,
                    m,
                    spine,
                    72,
                    t -> r * (1 - 0.04 * t),
                    t -> 0.8 * Math.pow(1 - t, 1.4) * fade * f.presence,
                    GOLD,
                    -f.now * 0.08,
                    2);
            ArtsGeometry.tube(
                    v,
                    m,
                    spine,
                    72,
                    t -> r * 0.985,
                    t -> 0.6 * Math.pow(1 - t, 2) * fade * f.presence,
                    WHITE,
                    -f.now * 0.12,
                    3);

            // wznoszące się słupy światła
            int shafts = (int) (14 + r * 1.4);
            for (int i = 0; i < shafts; i++) {
                // Each shaft starts up to 0.25 of the strike late and lives for 0.55 to 0.8 of it.
                // With a delay of 0.1 and a duration of 0.6, s = 0.4 gives life = 0.5.
                double delay = 0.25 * ArtsGeometry.hash(seed, 800 + i);
                double life = (s - delay) / (0.55 + 0.25 * ArtsGeometry.hash(seed, 810 + i));
                if (life <= 0 || life >= 1) {
                    continue;
                }
                double ang = ArtsGeometry.hash(seed, 820 + i) * Math.PI * 2;
                // The 0.92 factor keeps shaft bases inside the column's radius.
                double dist = r * 0.92 * Math.sqrt(ArtsGeometry.hash(seed, 830 + i));
                Vec3 base = floor(f, world, Math.cos(ang) * dist, Math.sin(ang) * dist);
                // Shafts grow to their height during the first third of their life.
                double tall = (4 + 10 * ArtsGeometry.hash(seed, 840 + i)) * ArtsGeometry.easeOut(Math.min(1, life * 3));
                double wide = 0.2 + 0.45 * ArtsGeometry.hash(seed, 850 + i);
                ArrayList<Vec3> shaft = new ArrayList<>(5);
                for (int k = 0; k <= 4; k++) {
                    shaft.add(base.add(0, tall * k / 4, 0));
                }
                // Opacity holds until life 0.35, then falls to zero by the end of the shaft's
                // life.
                double a = (1 - ArtsGeometry.smooth((life - 0.35) / 0.65)) * f.presence;
                ArtsGeometry.tube(
                        v,
                        m,
                        shaft,
                        10,
                        t -> wide * (1 - 0.7 * t),
                        t -> a * Math.pow(1 - t, 1.2),
                        i % 3 == 0 ? WHITE : GOLD,
                        -f.now * 0.2 + i,
                        1);
            }
        } else if (pass == 13) {
            // błysk uderzenia
            double flash = s < 0.05 ? s / 0.05 : Math.exp(-(s - 0.05) * 7);
            ArtsGeometry.groundDisc(
                    v,
                    m,
                    f.camera,
                    world,
                    r,
                    ArtsGeometry.hash(seed, 4) * 6.28,
                    WHITE,
                    0.55 * flash * f.presence);
            ArtsGeometry.groundDisc(v, m, f.camera, world, r * 1.05, 0, GOLD, 0.3 * fade * f.presence);

            // unoszące się iskry
            int motes = (int) (24 + r * 3);
            for (int i = 0; i < motes; i++) {
                // Each spark lives for between half and all of the strike and is skipped once its
                // life reaches 1.
                double life = s / (0.5 + 0.5 * ArtsGeometry.hash(seed, 900 + i));
                if (life >= 1) {
                    continue;
                }
                double ang = ArtsGeometry.hash(seed, 910 + i) * Math.PI * 2;
                // A hash picks whether a spark starts on the rim or somewhere inside the disc,
                // with a 0.5 threshold splitting the two cases.
                double dist = r * (ArtsGeometry.hash(seed, 920 + i) < 0.5
                                ? 1
                                : Math.sqrt(ArtsGeometry.hash(seed, 930 + i)));
                Vec3 base = floor(f, world, Math.cos(ang) * dist, Math.sin(ang) * dist);
                Vec3 at = base.add(
                        Math.sin(i + f.now * 0.07) * 0.3 * life,
                        (2 + 6 * ArtsGeometry.hash(seed, 940 + i)) * ArtsGeometry.easeOut(life),
                        0);
                ArtsGeometry.glow(
                        v,
                        m,
                        f.rotation,
                        at,
                        0.09 + 0.08 * ArtsGeometry.hash(seed, 950 + i),
                        i % 3 == 0 ? WHITE : AMBER,
                        (1 - life) * f.presence);
            }
        }
    }
}
