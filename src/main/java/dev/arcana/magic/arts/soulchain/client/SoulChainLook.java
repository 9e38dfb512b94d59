package dev.arcana.magic.arts.soulchain.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.advanced.CastBody;
import dev.arcana.magic.arts.soulchain.SoulChain;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The soul chain's look: iron links with a soul cord inside them, drawn per part. Every state
 * draws from one run of {@link ArtsGeometry#hash}s per seed, so a chain keeps one weave from the
 * throw to the shatter.
 * <ul>
 *   <li><b>thrown</b> — a run of links from the hand to the flying head, rippling as it flies,
 *       with a barbed tip;</li>
 *   <li><b>held</b> — the run from the hand to the held, with a collar closing about the held's
 *       chest; the light gutters when health is low, the cord turns pale under strain, and souls
 *       rise from the links;</li>
 *   <li><b>struck</b> — a flare where it hits, with sparks thrown back from it;</li>
 *   <li><b>snapped</b> — both halves whipping free of the break, the collar bursting wide and
 *       falling away, sparks loosed at the break;</li>
 *   <li><b>dissolved</b> — the run and the collar re-formed where they sat, drifting up and
 *       fading link by link.</li>
 * </ul>
 * While held, the frame's vector carries health ({@code x}), strain ({@code y}) and the leash
 * length ({@code z}).
 */
public final class SoulChainLook implements ArtsLook {

    // Palette: iron links, a soul cord inside them, a deep glow, and a near-white flare for the
    // tip, the strain and the break.
    private static final int IRON = 0x3C4654;
    private static final int SOUL = 0x86ECF4;
    private static final int DEEP = 0x2E9EC0;
    private static final int PALE = 0xE4FDFF;

    // Link geometry: pitch along the run, the loop's half extents, the iron tube's radius, and a
    // cap on the links per run.
    private static final double PITCH = 0.26;
    private static final double HALF_LENGTH = 0.18; // along-path half extent of one link
    private static final double HALF_WIDTH = 0.10; // across-path half extent of one link
    private static final double THICK = 0.032; // iron tube radius
    private static final int MAX_LINKS = 72;

    @Override
    public int passes(ArtsFrame f) {
        // Iron, the cord on top, glow on top of that.
        return ArtsGeometry.mask(4, 14, 13);
    }

    @Override
    public int fade() {
        // Links unwind over a few frames when the chain lets go.
        return 4;
    }

    @Override
    public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        switch (f.part()) {
            case 0 -> thrown(pass, v, m, f);
            case 1 -> held(pass, v, m, f);
            case 2 -> struck(pass, v, m, f);
            case 3 -> snapped(pass, v, m, f);
            case 4 -> dissolved(pass, v, m, f);
            default -> {
            }
        }
    }

    // ---------------------------------------------------------------- the link

    /**
     * One link of the run: an oval loop in the plane of {@code axis} and {@code side}, drawn as the
     * iron tube on the iron pass and as the soul cord on the cord pass. {@code scale} sizes it,
     * {@code alpha} fades it and {@code light} dims the cord.
     */
    private static void link(int pass, VertexConsumer v, Matrix4f m, Vec3 at, Vec3 axis, Vec3 side,
                             double scale, double alpha, double light, int glow) {
        // Fully faded links are skipped, so callers can pass a fade past one without drawing
        // anything.
        if (alpha <= 0.01) {
            return;
        }
        // The loop closes on itself because k runs to segs inclusive, making the last point equal
        // the first.
        final int segs = 14;
        List<Vec3> loop = new ArrayList<>(segs + 1);
        for (int k = 0; k <= segs; k++) {
            double a = Math.PI * 2 * k / segs;
            loop.add(at
                    .add(axis.scale(Math.cos(a) * HALF_LENGTH * scale))
                    .add(side.scale(Math.sin(a) * HALF_WIDTH * scale)));
        }
        // The iron tube is drawn only on pass 4 and the cord only on pass 14; on the glow pass a
        // link draws nothing.
        if (pass == 4) {
            ArtsGeometry.tube(v, m, loop, 4, t -> THICK * scale, t -> alpha, IRON, 0.0, 1.0);
        } else if (pass == 14 && light > 0.01) {
            ArtsGeometry.ribbon(v, m, loop, t -> 0.0192 * scale, t -> alpha * light, glow, 0.0, 1.0);
        }
    }

    /** A link placed along a line: its centre, axis, across-axis and fraction along the run. */
    private record Placed(Vec3 at, Vec3 axis, Vec3 side, double along) {
    }

    /**
     * Lay links along a polyline in arc-length steps {@link #PITCH} apart, aligned to the path
     * tangent with an alternating quarter turn and a small seeded twist so the run never reads
     * machine-straight.
     */
    private static List<Placed> place(List<Vec3> path, int seed) {
        var total = 0.0;
        double[] lengths = new double[path.size()];
        for (int i = 1; i < path.size(); i++) {
            total += path.get(i).distanceTo(path.get(i - 1));
            lengths[i] = total;
        }
        List<Placed> out = new ArrayList<>();
        // A run shorter than a millimetre-scale threshold yields no links, so every caller must
        // cope with an empty list.
        if (total < 1.0e-3) {
            return out;
        }
        // Rounds to the nearest whole link count, at least one and at most MAX_LINKS; e.g. a 3.0
        // run gives round(11.54) = 12 links, and step is stretched to 0.25 so the run is evenly
        // filled end to end.
        int count = (int) Math.min(MAX_LINKS, Math.max(1, Math.round(total / PITCH)));
        double step = total / count;
        int seg = 1;
        for (int i = 0; i < count; i++) {
            // Links sit at the middle of each step, so the first and last stand half a step in
            // from the ends rather than on them.
            double s = (i + 0.5) * step;
            // The segment index only moves forward because s grows with i, so the whole run is
            // walked once; it stops at the last segment so a rounding overshoot of s stays on the
            // final segment.
            while (seg < path.size() - 1 && lengths[seg] < s) {
                seg++;
            }
            // Guards the division below against two coincident path points, which would otherwise
            // give a zero span.
            double span = Math.max(1.0e-6, lengths[seg] - lengths[seg - 1]);
            Vec3 a = path.get(seg - 1);
            Vec3 b = path.get(seg);
            Vec3 axis = b.subtract(a).normalize();
            Vec3 at = ArtsGeometry.lerp(a, b, (s - lengths[seg - 1]) / span);
            // A side vector across the run, twisted a quarter turn every other link plus a seeded
            // skew, so successive loops cross like real links instead of stacking flat.
            Vec3 up = Math.abs(axis.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
            Vec3 side = axis.cross(up).normalize();
            // Odd links get a quarter turn; the seeded skew adds at most a quarter radian either
            // way, since hash minus 0.5 is scaled by 0.5.
            double turn = (i % 2) * (Math.PI / 2) + (ArtsGeometry.hash(seed, i) - 0.5) * 0.5;
            side = ArtsGeometry.rotate(side, axis, turn);
            out.add(new Placed(at, axis, side, s / total));
        }
        return out;
    }

    /**
     * The run between two points: the leash path from {@link SoulChain#path}, swayed sideways in a
     * bow that grows with the slack and shaking under strain. Shared by the held and the dissolved
     * states, so the parting chain keeps the shape it held.
     */
    private static List<Vec3> curve(Vec3 hand, Vec3 body, double leash, double strain, double now, int seed) {
        List<Vec3> base = SoulChain.path(hand, body, leash, 16);
        Vec3 d = body.subtract(hand);
        var distance = d.length();
        if (distance < 1.0e-4) {
            return base;
        }
        Vec3 dir = d.scale(1.0 / distance);
        Vec3 across = dir.cross(new Vec3(0, 1, 0));
        across = across.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : across.normalize();
        // A taut run hangs near straight; a slack one sways wider. Strain stills the sway.
        double slack = Math.clamp(1.0 - distance / Math.max(0.5, leash), 0.0, 1.0);
        // With strain at 1 the sway is zero, so a strained run hangs on the leash path alone plus
        // the thrum below.
        double sway = (0.03 + 0.16 * slack) * (1.0 - strain);
        List<Vec3> out = new ArrayList<>(base.size());
        for (int i = 0; i < base.size(); i++) {
            // Relies on the path having at least two points, or this divides by zero.
            double t = i / (double) (base.size() - 1);
            double arch = Math.sin(Math.PI * t); // bow belongs mid-run
            // Two slow sine waves with seeded phases, so each chain swings on its own and the two
            // waves never lock into one beat.
            double swing = Math.sin(now * 0.055 + ArtsGeometry.hash(seed, 3) * 6.28)
                    + 0.45 * Math.sin(now * 0.13 + t * 4.0 + ArtsGeometry.hash(seed, 4) * 6.28);
            Vec3 p = base.get(i).add(across.scale(sway * arch * swing));
            if (strain > 0.0) {
                // Under strain the run thrums.
                p = p.add(new Vec3(
                        ArtsGeometry.noise(now * 1.7 + t * 9.0, seed),
                        ArtsGeometry.noise(now * 1.9 + t * 7.0, seed + 1),
                        ArtsGeometry.noise(now * 1.5 + t * 8.0, seed + 2))
                        .scale(0.05 * strain * arch));
            }
            out.add(p);
        }
        return out;
    }

    /** The collar: a ring about the held's chest, slightly tilted and breathing, starting on the
     *  side facing {@code towards} and drawn round as far as {@code closed} of a full turn. */
    private static List<Vec3> collar(Vec3 chest, double width, Vec3 towards, double now, int seed, double closed) {
        // The collar stands 0.14 out from the body's half width, the same offset the held and
        // dissolved states use for the fastening so the run meets the ring.
        double r = width * 0.5 + 0.14;
        Vec3 flat = new Vec3(towards.x, 0, towards.z);
        // With no horizontal direction to face, the ring starts at angle zero.
        var start = flat.lengthSqr() < 1.0e-6 ? 0.0 : Math.atan2(flat.z, flat.x);
        double tilt = (ArtsGeometry.hash(seed, 7) - 0.5) * 0.35;
        List<Vec3> out = new ArrayList<>(24);
        final int segs = 22;
        for (int k = 0; k <= segs; k++) {
            // With closed below 1 the ring is only an arc; at 1 its ends meet.
            double a = start + Math.PI * 2 * closed * k / segs + 0.15 * Math.sin(now * 0.03 + seed);
            out.add(chest.add(
                    Math.cos(a) * r,
                    Math.sin(a) * r * tilt + 0.040 * Math.sin(a * 3 + now * 0.08),
                    Math.sin(a) * r));
        }
        return out;
    }

    private static Vec3 chest(Entity entity, ArtsFrame f) {
        // Lifts to 58% of the bounding box height and makes the point camera-relative like the
        // rest of the frame.
        return entity.getPosition(f.partial).add(0, entity.getBbHeight() * 0.58, 0).subtract(f.camera);
    }

    /** Whether the entity is seen from its own eyes, in which case no collar is drawn about it. */
    private static boolean inside(Entity entity) {
        return CastBody.firstPerson(entity);
    }

    /** Rising soul motes along the chain: each born on a link, wandering up and out, fading. */
    private static void motes(VertexConsumer v, Matrix4f m, ArtsFrame f, List<Placed> links,
                              double alpha, int seed) {
        if (links.isEmpty()) {
            return;
        }
        int n = Math.max(2, links.size() / 6);
        for (int i = 0; i < n; i++) {
            double period = 26.0 + 22.0 * ArtsGeometry.hash(seed, 200 + i);
            double clock = f.now / period + ArtsGeometry.hash(seed, 230 + i);
            int c = (int) Math.floor(clock);
            double life = clock - c;
            int born = seed * 31 + c * 977 + i * 131;
            Vec3 from = links.get((int) (ArtsGeometry.hash(born, 1) * links.size())).at();
            Vec3 p = from.add(
                    (ArtsGeometry.hash(born, 2) - 0.5) * 0.25 * life,
                    0.7 * ArtsGeometry.easeOut(life),
                    (ArtsGeometry.hash(born, 3) - 0.5) * 0.25 * life)
                    .add(Math.sin(f.now * 0.2 + i) * 0.05 * life, 0, 0);
            ArtsGeometry.glow(v, m, f.rotation, p, 0.05 + 0.04 * ArtsGeometry.hash(born, 4),
                    i % 3 == 0 ? PALE : SOUL, alpha * Math.sin(Math.PI * life) * 0.8);
        }
    }

    // ---------------------------------------------------------------- states

    private static void thrown(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        Vec3 head = f.flight(); // camera-relative forward point carrying the hooks
        Vec3 vel = f.e.vector();
        // A head with no velocity has no direction to draw along, so nothing is drawn.
        if (vel.lengthSqr() < 1.0e-8) {
            return;
        }
        Vec3 dir = vel.normalize();
        int seed = f.seed();
        // The casting hand, or a point trailing behind the head when there is no owner.
        Vec3 hand = f.owner != null ? CastBody.hand(f, f.owner, true)
                : head.subtract(dir.scale(Math.min(24, f.age * vel.length())));
        double alpha = f.presence;
        // The flying links quiver along the whole run, more so the farther the head has flown.
        List<Vec3> path = new ArrayList<>(13);
        Vec3 d = head.subtract(hand);
        var distance = d.length();
        Vec3 across = dir.cross(new Vec3(0, 1, 0));
        across = across.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : across.normalize();
        for (int i = 0; i <= 12; i++) {
            double t = i / 12.0;
            double ripple = Math.sin(t * 9.0 - f.now * 1.1 + seed)
                    * 0.10 * Math.sin(Math.PI * t) * Math.min(1.0, distance / 4.0);
            path.add(hand.add(d.scale(t)).add(across.scale(ripple))
                    .add(0, -0.08 * Math.sin(Math.PI * t) * Math.min(1.0, distance / 6.0), 0));
        }
        List<Placed> links = place(path, seed);
        for (int i = 0; i < links.size(); i++) {
            Placed s = links.get(i);
            // Each link starts fading at a seeded point in the second half of the ending or
            // earlier, so links drop out one by one rather than all at once.
            double gone = f.ending ? ArtsGeometry.smooth((f.endProgress - 0.5 * ArtsGeometry.hash(seed, 500 + i)) / 0.5) : 0;
            link(pass, v, m, s.at().add(0, 0.30 * gone, 0), s.axis(), s.side(),
                    1.0 - 0.4 * gone, alpha * (1 - gone), 0.8, SOUL);
        }
        // The tip: a small hooked barb at the head.
        Vec3 tip = head.add(dir.scale(0.28));
        // Perpendicular to both the run and across, so the barbs lift off the shaft instead of
        // lying in its plane.
        Vec3 up = across.cross(dir).normalize();
        if (pass == 4) {
            ArtsGeometry.spindle(v, m, head.subtract(dir.scale(0.22)), tip, 0.09, 0.35, 4, f.now * 0.2, IRON, alpha);
            // Two hooks spreading off the shaft at the tip.
            for (int s = -1; s <= 1; s += 2) {
                Vec3 barb = head.add(across.scale(0.16 * s)).add(up.scale(0.05)).subtract(dir.scale(0.10));
                ArtsGeometry.spindle(v, m, head.add(dir.scale(0.08)), barb, 0.04, 0.4, 3, 0.0, IRON, alpha);
            }
        } else if (pass == 14) {
            // A thin soul line along the shaft.
            ArtsGeometry.ribbon(v, m, List.of(head.subtract(dir.scale(0.2)), tip),
                    t -> 0.020, t -> alpha, SOUL, 0.0, 1.0);
        } else if (pass == 13) {
            ArtsGeometry.glow(v, m, f.rotation, head, 0.4, DEEP, 0.45 * alpha);
            ArtsGeometry.glow(v, m, f.rotation, tip, 0.14, PALE, 0.8 * alpha);
            ArtsGeometry.glow(v, m, f.rotation, hand, 0.22, SOUL, 0.4 * alpha);
        }
    }

    private static void held(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        if (f.target == null) {
            return;
        }
        int seed = f.seed();
        double health = Math.clamp(f.e.vector().x, 0.0, 1.0);
        // Strain is treated as on or off: any value above 0.5 counts as full strain.
        double strain = f.e.vector().y > 0.5 ? 1.0 : 0.0;
        // The leash is floored at 1 so slack in curve stays well defined.
        double leash = Math.max(1.0, f.e.vector().z);
        double alpha = f.presence;
        Vec3 chest = chest(f.target, f);
        Vec3 hand = f.owner != null ? CastBody.hand(f, f.owner, true) : null;
        double width = (double) f.target.getBbWidth();
        // Where the collar fastens: against the held, on the side toward the chain.
        Vec3 towards = hand != null ? hand.subtract(chest) : new Vec3(1, 0, 0);
        double flat = Math.sqrt(towards.x * towards.x + towards.z * towards.z);
        // Only the horizontal direction is kept so the fastening stays at chest height; straight
        // above or below falls back to x.
        Vec3 reach = flat < 1.0e-4 ? new Vec3(1, 0, 0) : new Vec3(towards.x / flat, 0, towards.z / flat);
        Vec3 fastening = chest.add(reach.scale(width * 0.5 + 0.14));
        // Glow level: a gutter when health is low, brighter under strain.
        double gutter = health > 0.4 ? 1.0 : 0.45 + 0.55 * Math.abs(Math.sin(f.now * (0.9 + 0.6
                * ArtsGeometry.hash(seed, 9)) + seed));
        // E.g. health 1 with no strain gives 0.9, and strain adds 0.4 for 1.3.
        double light = 0.55 + 0.35 * health + 0.0; // brighter with more health
        light *= gutter;
        light += 0.4 * strain;
        int hue = strain > 0.0 ? PALE : SOUL;

        List<Placed> all = new ArrayList<>();
        if (hand != null) {
            List<Placed> links = place(curve(hand, fastening, leash, strain, f.now, seed), seed);
            for (Placed s : links) {
                link(pass, v, m, s.at(), s.axis(), s.side(), 1.0, alpha, light, hue);
            }
            all.addAll(links);
        }
        // The collar closes over its first moments and then lies, breathing, about the held.
        if (!inside(f.target)) {
            // The ring closes over the first 6 ticks of age.
            double closed = ArtsGeometry.easeOut(Math.min(1.0, f.age / 6.0));
            // The collar uses seed plus 17 so its twists differ from the run's.
            List<Placed> loop = place(collar(chest, width, reach, f.now, seed, closed), seed + 17);
            for (Placed s : loop) {
                link(pass, v, m, s.at(), s.axis(), s.side(), 0.9, alpha, light, hue);
            }
            all.addAll(loop);
        }
        // Glows at both ends, and souls rising from the links.
        if (pass == 13) {
            if (hand != null) {
                ArtsGeometry.glow(v, m, f.rotation, hand, 0.20 + 0.06 * strain, hue, (0.35 + 0.25 * strain) * alpha);
            }
            ArtsGeometry.glow(v, m, f.rotation, fastening, 0.25, DEEP, 0.30 * alpha * gutter);
            motes(v, m, f, all, alpha * (0.6 + 0.4 * health), seed);
            // The lock: a soul flare as the collar closes.
            if (f.age < 8) {
                ArtsGeometry.glow(v, m, f.rotation, chest, 0.9 * (1 - f.age / 8.0), SOUL,
                        0.5 * (1 - f.age / 8.0) * alpha);
            }
        }
    }

    private static void struck(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        if (pass != 13) {
            return;
        }
        // The flare lasts 12 ticks; s runs from 0 to 1 over it.
        double s = f.age / 12.0;
        if (s >= 1.0) {
            return;
        }
        int seed = f.seed();
        Vec3 at = f.origin;
        Vec3 back = f.e.vector().lengthSqr() > 1.0e-6
                ? f.e.vector().normalize().scale(-1) : new Vec3(0, 1, 0);
        // The flare: a quick rise, then an exponential die-back.
        double flash = s < 0.1 ? s / 0.1 : Math.exp(-(s - 0.1) * 6.0);
        ArtsGeometry.glow(v, m, f.rotation, at, 0.45 * (0.6 + 0.4 * flash), SOUL, 0.6 * flash * f.presence);
        ArtsGeometry.glow(v, m, f.rotation, at, 0.16, PALE, 0.9 * flash * f.presence);
        // Sparks thrown back from the hit, falling as they fade.
        for (int i = 0; i < 9; i++) {
            // Each spark lives for between half and all of the flare, so sparks go out at
            // staggered times.
            double life = s / (0.5 + 0.5 * ArtsGeometry.hash(seed, 10 + i));
            if (life >= 1) {
                continue;
            }
            Vec3 out = new Vec3(
                    ArtsGeometry.hash(seed, 20 + i) - 0.5,
                    ArtsGeometry.hash(seed, 30 + i) - 0.3,
                    ArtsGeometry.hash(seed, 40 + i) - 0.5).normalize();
            // Sparks are biased back along the reversed vector, giving a spray away from the hit.
            out = out.add(back.scale(0.6)).normalize();
            Vec3 p = at.add(out.scale((0.3 + 0.7 * ArtsGeometry.hash(seed, 50 + i))
                    * ArtsGeometry.easeOut(life))).add(0, -0.5 * life * life, 0);
            ArtsGeometry.glow(v, m, f.rotation, p, 0.035 + 0.03 * ArtsGeometry.hash(seed, 60 + i),
                    i % 3 == 0 ? PALE : SOUL, (1 - life) * f.presence);
        }
    }

    private static void snapped(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // Needs the body point and the break point; the hand comes from the frame origin.
        if (f.e.points().size() < 2) {
            return;
        }
        double s = f.age / 24.0;
        if (s >= 1.0) {
            return;
        }
        int seed = f.seed();
        Vec3 hand = f.origin;
        Vec3 body = f.e.points().get(0).subtract(f.camera);
        Vec3 brk = f.e.points().get(1).subtract(f.camera);
        // Fully present until s = 0.35, then fades out over the rest of the 24 ticks.
        double alpha = f.presence * (1 - ArtsGeometry.smooth((s - 0.35) / 0.65));
        double width = (double) f.e.radius();
        // Both halves whip free of the break and fall.
        double pull = ArtsGeometry.easeOut(Math.min(1.0, s * 1.6));
        Vec3 across = brk.subtract(hand).cross(new Vec3(0, 1, 0));
        across = across.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : across.normalize();
        // The whip is greatest mid pull and gone at the end; each half picks its side from its own
        // seeded sign.
        Vec3 whipA = across.scale(0.7 * Math.sin(Math.PI * pull) * (ArtsGeometry.hash(seed, 1) < 0.5 ? -1 : 1));
        Vec3 whipB = across.scale(0.7 * Math.sin(Math.PI * pull) * (ArtsGeometry.hash(seed, 2) < 0.5 ? -1 : 1));
        Vec3 freeA = ArtsGeometry.lerp(brk, hand, pull * 0.85).add(whipA).add(0, -0.8 * s * s, 0);
        Vec3 freeB = ArtsGeometry.lerp(brk, body, pull * 0.85).add(whipB).add(0, -0.8 * s * s, 0);

        // A half shorter than 0.05 is skipped, since place would give it few or no links.
        if (hand.distanceTo(brk) > 0.05) {
            half(pass, v, m, hand, freeA, s, alpha, seed);
        }
        if (body.distanceTo(brk) > 0.05) {
            half(pass, v, m, body, freeB, s, alpha, seed + 5);
        }
        // The collar bursts wide about the released, drops and fades.
        double burst = ArtsGeometry.easeOut(Math.min(1.0, s * 2.0));
        // The ring grows to 2.6 times its width by s = 0.5 and is drawn fully closed.
        List<Placed> loop = place(collar(body, width * (1.0 + 1.6 * burst), new Vec3(1, 0, 0),
                f.now, seed, 1.0), seed + 17);
        for (int i = 0; i < loop.size(); i++) {
            Placed s2 = loop.get(i);
            double gone = ArtsGeometry.smooth((s - 0.15 - 0.4 * ArtsGeometry.hash(seed, 700 + i)) / 0.4);
            link(pass, v, m, s2.at().add(0, -0.4 * s * s, 0), s2.axis(), s2.side(),
                    0.9 * (1 - 0.5 * gone), alpha * (1 - gone), 0.8 * (1 - gone), SOUL);
        }
        if (pass == 13) {
            // The white flick at the break, then sparks loosed from it.
            double flash = s < 0.08 ? s / 0.08 : Math.exp(-(s - 0.08) * 7.0);
            ArtsGeometry.glow(v, m, f.rotation, brk, 0.9 * (0.6 + 0.4 * flash), SOUL, 0.55 * flash * f.presence);
            ArtsGeometry.glow(v, m, f.rotation, brk, 0.30, PALE, 0.9 * flash * f.presence);
            for (int i = 0; i < 12; i++) {
                double life = s / (0.4 + 0.6 * ArtsGeometry.hash(seed, 100 + i));
                if (life >= 1) {
                    continue;
                }
                Vec3 out = new Vec3(
                        ArtsGeometry.hash(seed, 110 + i) - 0.5,
                        ArtsGeometry.hash(seed, 120 + i) * 0.7,
                        ArtsGeometry.hash(seed, 130 + i) - 0.5).normalize();
                Vec3 p = brk.add(out.scale((0.5 + 1.3 * ArtsGeometry.hash(seed, 140 + i))
                        * ArtsGeometry.easeOut(life))).add(0, -1.1 * life * life, 0);
                ArtsGeometry.glow(v, m, f.rotation, p, 0.04 + 0.04 * ArtsGeometry.hash(seed, 150 + i),
                        i % 3 == 0 ? PALE : SOUL, (1 - life) * f.presence);
            }
        }
    }

    /** One half after the break: a short run from {@code fixed} to its loose end {@code free},
     *  sagging and shedding links as it goes. */
    private static void half(int pass, VertexConsumer v, Matrix4f m, Vec3 fixed, Vec3 free,
                             double s, double alpha, int seed) {
        List<Vec3> path = new ArrayList<>(9);
        for (int i = 0; i <= 8; i++) {
            double t = i / 8.0;
            path.add(ArtsGeometry.lerp(fixed, free, t).add(0, -0.25 * Math.sin(Math.PI * t) * s, 0));
        }
        List<Placed> links = place(path, seed);
        for (int i = 0; i < links.size(); i++) {
            Placed l = links.get(i);
            // Links start shedding after s = 0.12 at seeded offsets up to 0.5 later.
            double gone = ArtsGeometry.smooth((s - 0.12 - 0.5 * ArtsGeometry.hash(seed, 300 + i)) / 0.38);
            link(pass, v, m, l.at(), l.axis(), l.side(), 1.0 - 0.5 * gone, alpha * (1 - gone),
                    0.7 * (1 - gone), SOUL);
        }
    }

    private static void dissolved(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // Only the body point is needed here.
        if (f.e.points().isEmpty()) {
            return;
        }
        double s = f.age / 26.0;
        if (s >= 1.0) {
            return;
        }
        int seed = f.seed();
        Vec3 hand = f.origin;
        Vec3 body = f.e.points().get(0).subtract(f.camera);
        double leash = Math.max(1.0, f.e.vector().z);
        double health = Math.clamp(f.e.vector().x, 0.0, 1.0);
        double width = (double) f.e.radius();
        // Re-form the run from the hand and the collar about the chest where they sat, then let
        // it all go.
        Vec3 towards = hand.subtract(body);
        double flat = Math.sqrt(towards.x * towards.x + towards.z * towards.z);
        Vec3 reach = flat < 1.0e-4 ? new Vec3(1, 0, 0) : new Vec3(towards.x / flat, 0, towards.z / flat);
        Vec3 fastening = body.add(reach.scale(width * 0.5 + 0.14));
        List<Placed> all = new ArrayList<>();
        List<Placed> links = place(curve(hand, fastening, leash, 0.0, f.now, seed), seed);
        all.addAll(links);
        // Marks where the run ends and the collar begins in the combined list, so collar links are
        // drawn at 0.9 scale.
        int chain = all.size();
        all.addAll(place(collar(body, width, reach, f.now, seed, 1.0), seed + 17));
        for (int i = 0; i < all.size(); i++) {
            Placed s2 = all.get(i);
            // Each link starts fading at a seeded point in the first 55% and takes 0.4 of the span
            // to go.
            double gone = ArtsGeometry.smooth((s - 0.55 * ArtsGeometry.hash(seed, 900 + i)) / 0.4);
            // Links drift up and apart as they go.
            Vec3 drift = new Vec3((ArtsGeometry.hash(seed, 950 + i) - 0.5) * 0.2, 0.45,
                    (ArtsGeometry.hash(seed, 970 + i) - 0.5) * 0.2).scale(gone);
            link(pass, v, m, s2.at().add(drift), s2.axis(), s2.side(),
                    (i < chain ? 1.0 : 0.9) * (1 - 0.55 * gone), f.presence * (1 - gone),
                    (0.55 + 0.35 * health) * (1 - gone) + 0.5 * Math.sin(Math.PI * gone), SOUL);
            // Only about a third of links, chosen by seed, throw a mote as they fade.
            if (pass == 13 && gone > 0.05 && gone < 0.95
                    && ArtsGeometry.hash(seed, 990 + i) < 0.35) {
                ArtsGeometry.glow(v, m, f.rotation, s2.at().add(drift.scale(1.6)), 0.07,
                        i % 2 == 0 ? SOUL : PALE, Math.sin(Math.PI * gone) * 0.7 * f.presence);
            }
        }
    }
}
