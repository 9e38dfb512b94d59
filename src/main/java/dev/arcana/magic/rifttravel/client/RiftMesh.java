package dev.arcana.magic.rifttravel.client;

import dev.arcana.magic.rifttravel.RiftGate;
import dev.arcana.magic.rifttravel.RiftGeometry;
import dev.arcana.magic.rifttravel.RiftTravelBalance;

/**
 * The shared gate model: the per-phase shape of a rift and the rim, membrane and throat
 * geometry built from it.
 */
final class RiftMesh {

    private RiftMesh() {}

    /** Samples around the rim. */
    static final int SEGMENTS = 48;
    /** Finer rim sampling for master gates. */
    static final int MASTER_SEGMENTS = 64;
    /** Upper bound on the rim loop; sizes every per-vertex scratch array built against it. */
    static final int MAX = 64;

    /** Concentric membrane rings. */
    static final int MEMBRANE = 3;
    /** Rings along the throat tube. */
    static final int THROAT = 6;
    /** Rings closing the far end of the throat. */
    static final int CAP = 3;

    /** How far along the throat the upper part of each ring reaches the bell ellipse. */
    private static final double GULLET_BY = 0.65;

    private static final double TAU = Math.PI * 2.0;

    // ---- what drives the shape ----------------------------------------------------

    /** The continuous shape of a gate for one frame. */
    static final class Shape {
        double open     = 1.0;   // lens half-width factor
        double q0       = 0.0;   // living arc, low end
        double q1       = 1.0;   // living arc, high end
        double bulge    = 1.0;   // throat depth factor
        double lips     = 1.0;   // rim lip scale
        double glow     = 1.0;   // membrane brightness multiplier (0 = dark)
        double tremble  = 0.0;   // rim flutter amplitude, blocks
        double breath   = 0.0;   // half-width modulation
        double presence = 1.0;   // whole-gate scale, 0 = absent
        double flash    = 0.0;   // opening whiteout, 0..1 at its peak
        // effect ages in ticks, negative = not played
        double zip      = -1.0;  // closing: zip
        double heal     = -1.0;  // healing: seal ripple
        double tear     = -1.0;  // opening: tear
        double crack    = -1.0;  // master: crack lines
        double pinch    = -1.0;  // closing: final seam pulse
        double ash      = -1.0;  // closing: burn
        double motes    = 0.0;   // particle stream intensity
        boolean outward = false; // particle stream direction: out of the membrane vs into it
        double ripple   = -1.0;  // phase of a wave travelling the throat, negative = none
        double rippleAmp   = 0.0;   // amplitude of that wave
        boolean rippleOut  = false; // which way the wave travels
        double room        = 1.0;   // throat depth scale, 0..1

        Shape copy() {
            Shape c = new Shape();
            c.open = open;
            c.q0 = q0;
            c.q1 = q1;
            c.bulge = bulge;
            c.lips = lips;
            c.glow = glow;
            c.tremble = tremble;
            c.breath = breath;
            c.presence = presence;
            c.flash = flash;
            c.zip = zip;
            c.heal = heal;
            c.tear = tear;
            c.crack = crack;
            c.pinch = pinch;
            c.ash = ash;
            c.motes = motes;
            c.outward = outward;
            c.ripple = ripple;
            c.rippleAmp = rippleAmp;
            c.rippleOut = rippleOut;
            c.room = room;
            return c;
        }
    }

    /** What a gate's previous frames left behind: the posture each phase started from. */
    static final class Memory {
        RiftGate.State state;
        long since = Long.MIN_VALUE;
        Shape last;       // previous frame's shape
        Shape from;       // snapshot taken at the last phase change
        double lastAt = Double.NEGATIVE_INFINITY; // game time of the last reading
        double room = 1.0;
        double roomAt = Double.NEGATIVE_INFINITY;
    }

    /** Everything the engine reads off a gate, captured once per frame. */
    record View(
            int id, double x, double y, double z, float yaw, float width, float height,
            int seed, int tier, int color, boolean exit,
            RiftGate.State state, long since, long tearAt, long lingerUntil, double now) {

        static View of(RiftGate g, float partial) {
            return new View(
                    g.getId(), g.getX(), g.getY(), g.getZ(), g.facing(),
                    g.gateWidth(), g.gateHeight(), g.seed(),
                    RiftTravelBalance.tier(g.tier()), g.color(), g.exit(),
                    g.state(), g.since(), g.tearAt(), g.lingerUntil(),
                    (double) g.level().getGameTime() + partial);
        }

        double age() {
            return Math.max(0.0, now - since);
        }

        /** A view of the same gate in another state, started at another time. */
        View as(RiftGate.State next, long since, double now) {
            return new View(id, x, y, z, yaw, width, height, seed, tier, color, exit,
                    next, since, tearAt, lingerUntil, now);
        }

        boolean master() {
            return tier >= 1;
        }

        /** Where the membrane sits, up the centreline. */
        double centreY() {
            return y + 0.40 * height;
        }
    }

    // ---- phase -> continuous shape, with a memory at every boundary ----------------

    /**
     * The shape for this frame. On a phase change the new phase starts from the last
     * frame's shape if it is recent, otherwise from the previous phase's settled shape.
     */
    static Shape shape(View v, Memory m, double rippleAt, boolean rippleOutward) {
        // A change of start time alone also counts as a new phase, so a phase restarted in the
        // same state snapshots a fresh start posture.
        if (m.state != v.state() || m.since != v.since()) {
            // Carries the previous frame's shape only if it was read no more than 3 ticks before
            // the new phase began; older readings fall back to the settled posture so a gate
            // coming back into view does not resume a stale shape.
            boolean carried = m.last != null && m.lastAt >= v.since() - 3;
            m.from = carried ? m.last.copy() : canonical(v);
            m.state = v.state();
            m.since = v.since();
        }
        // m.from is set whenever the state or start time changes, but the null check keeps a
        // reused Memory from failing if it starts out matching.
        Shape s = compute(v, m.from == null ? canonical(v) : m.from);
        s.room = m.room;
        // An external ripple lifts the amplitude to at least 0.08 and never lowers a stronger wave
        // the phase already set.
        if (rippleAt >= 0) { s.ripple = rippleAt; s.rippleAmp = Math.max(s.rippleAmp, 0.08); s.rippleOut = rippleOutward; }
        m.last = s;
        m.lastAt = v.now();
        return s;
    }

    /** What each phase settles to, for a remembered start posture to relax from. */
    private static Shape canonical(View v) {
        Shape s = new Shape();
        switch (v.state()) {
            case OPEN, SEAM, DORMANT -> {
                if (v.exit()) {
                    s.open = 0.03; s.bulge = 0.0; s.lips = 0.2; s.glow = 0.45;
                } else {
                    s.open = 0.09; s.bulge = 0.15; s.lips = 0.25; s.glow = 1.1;
                }
            }
            case HEALING -> {
                if (v.exit()) {
                    s.open = 0.03; s.bulge = 0.7; s.lips = 0.2; s.glow = 0.45;
                } else {
                    double span = 0.65;
                    double centre = seamCentre(v.height());
                    s.open = 0.09; s.q0 = centre * (1 - span); s.q1 = centre + (1 - centre) * span;
                    s.bulge = 0.10; s.lips = 0.2; s.glow = 1.1;
                }
            }
            case CLOSING -> s.lips = lingeredLips(v);
            default -> { /* other states start from the defaults */ }
        }
        return s;
    }

    /** The lip scale a linger left behind when the gate started closing. */
    private static double lingeredLips(View v) {
        if (v.lingerUntil() <= 0 || v.exit()) return 1.0;
        int len = RiftTravelBalance.lingerTicks(v.tier());
        // Fraction of the linger already spent when closing began; e.g. linger 100 ticks ending at
        // 500, closing at 450 gives t = 0.5 and lips 0.7, matching the LINGER shrink of up to 60%.
        double t = (v.since() - (v.lingerUntil() - len)) / (double) len;
        return t > 0 ? 1.0 - 0.6 * Math.clamp(t, 0, 1) : 1.0;
    }

    /** Where the seam centres, as a fraction of the gate height. */
    static double seamCentre(double h) {
        // Short gates centre the seam higher: h = 2 gives 0.725, clamped to 0.7; h = 4 gives
        // 0.3625, clamped to 0.40. The 0.5 floor keeps a zero height from dividing by zero.
        return Math.clamp(1.45 / Math.max(0.5, h), 0.40, 0.7);
    }

    private static Shape compute(View v, Shape f) {
        Shape s = new Shape();
        double a = v.age();
        double now = v.now();
        int seed = v.seed();

        switch (v.state()) {
            case OPEN -> {
                double t = a / 8.0;
                double settle  = RiftGeometry.backOut(Math.clamp(t, 0, 1));
                double flood   = RiftGeometry.ease(t * 1.6);
                s.open  = f.open + (1.0 - f.open) * settle;
                s.q0    = f.q0 * (1.0 - flood);
                s.q1    = f.q1 + (1.0 - f.q1) * flood;
                s.bulge = f.bulge + (1.0 - f.bulge) * RiftGeometry.ease(t);
                s.lips  = f.lips + (1.0 - f.lips) * RiftGeometry.backOut(Math.clamp(t * 0.9, 0, 1));
                // flash bloom: the glow spikes then fades
                double bloom = 1.0 - Math.clamp(a / 5.0, 0, 1);
                s.glow  = 1.0 + 1.4 * bloom * bloom;
                s.flash = bloom * bloom;
                s.tremble = 0.004 * (1.0 - RiftGeometry.ease(t));
                s.tear = a;
                if (v.master()) s.crack = a;
                if (v.exit()) {
                    s.outward  = true;
                    s.motes    = RiftGeometry.ease(a / 4.0) * (1.0 - RiftGeometry.ease((a - 20.0) / 6.0));
                } else {
                    s.motes    = RiftGeometry.ease(a / 6.0);
                }
            }
            case SEAM -> {
                boolean n = v.tearAt() > v.since();
                // Charge progress toward the tear; without a tear time after the start it counts
                // as fully charged, and the division only happens when the span is positive.
                double p = Math.clamp(n ? (now - v.since()) / (double) (v.tearAt() - v.since()) : 1.0, 0, 1);
                double arrive = RiftGeometry.ease(a / 5.0);
                double span   = 0.30 + 0.70 * p;            // living arc widens as it charges
                double centre = seamCentre(v.height());
                s.q0 = centre * (1 - span);                 // living arc grows from the seam centre out
                s.q1 = centre + (1 - centre) * span;
                s.open  = (0.085 + 0.020 * p
                        + 0.020 * Math.sin(now * 0.9 + phase(seed, 1))
                        + 0.015 * Math.sin(now * 2.3 + phase(seed, 2))) * arrive;
                s.bulge = 0.15 * RiftGeometry.ease(p) * arrive;
                s.lips  = 0.25 * arrive;
                s.glow  = 1.1 * arrive;
                s.tremble = 0.008 + 0.012 * p;
                s.presence = arrive;
            }
            case DORMANT -> {
                double arrive = RiftGeometry.ease(a / 6.0);
                s.open  = 0.03 * arrive * (1 + 0.30 * Math.sin(now * 0.4 + phase(seed, 3)));
                s.bulge = 0.7 * RiftGeometry.ease(a / 10.0) * (1 + 0.04 * Math.sin(now * 0.25 + phase(seed, 4)));
                s.lips  = 0.2 * arrive;
                s.glow  = 0.45 * arrive;
                s.tremble = 0.006;
                s.presence = arrive;
                // a slow, low wave travelling the throat
                s.ripple = now * 0.5; s.rippleAmp = 0.05 * arrive;
            }
            case HEALING -> {
                // the living arc collapses onto its middle while everything fades out
                double t = a / 12.0, e = RiftGeometry.ease(t);
                double centre = (f.q0 + f.q1) / 2.0;
                s.open  = f.open * (1 - e);
                s.q0    = f.q0 + (centre - f.q0) * e;
                s.q1    = f.q1 + (centre - f.q1) * e;
                s.bulge = f.bulge * (1 - RiftGeometry.ease(t * 1.3));
                s.lips  = f.lips * (1 - e);
                double recoil = 1.0 + 0.5 * Math.max(0.0, 1.0 - t);
                s.glow  = f.glow * (1 - e) * recoil;
                s.tremble = 0.010 * (1 - e);
                s.heal = a;
                s.presence = 1.0 - e;
            }
            case CLOSING -> {
                s.open  = f.open;
                s.q0    = f.q0;
                s.q1    = f.q1;
                s.breath = f.breath * (1 - RiftGeometry.ease(a / 4.0));
                s.bulge = f.bulge * (1 - RiftGeometry.ease(a / 13.6));
                s.lips  = f.lips;
                s.glow  = Math.max(0.6, f.glow);
                s.zip   = a;
                s.ash   = a;
                double z = zipEnd();
                // The seam pulse starts one tick before the zip finishes, so pinch is 0 at age
                // 12.8 and counts up from there.
                if (a >= z - 1) s.pinch = a - (z - 1);
                // Presence stays at 1 until age 12 and eases out over the next 6 ticks, after the
                // zip is nearly done.
                s.presence = 1.0 - RiftGeometry.ease((a - 12.0) / 6.0);
                s.motes = f.motes * (1 - RiftGeometry.ease(a / 8.0));
                s.outward = f.outward;
                // A large age makes the crack lines read as fully played through during closing
                // and linger.
                if (v.master()) s.crack = 1000.0;
            }
            case LINGER -> {
                // Clamped to at least 1 so the a / total ratios below never divide by zero.
                long total = Math.max(1, v.lingerUntil() - v.since());
                double left = v.lingerUntil() - now;
                double blend = RiftGeometry.ease(a / 10.0);
                // two slow, seeded sines for the rim's breathing
                double breath = 0.6 * Math.sin(now * (0.11 + 0.04 * hash(seed, 5)) + TAU * hash(seed, 6))
                              + 0.4 * Math.sin(now * (0.23 + 0.07 * hash(seed, 7)) + TAU * hash(seed, 8));
                s.breath = 0.04 * blend * breath;
                s.open   = f.open + (1.0 - f.open) * blend;
                s.lips   = f.lips * (1.0 - 0.6 * Math.clamp(a / total, 0, 1));
                // Rises from 0 to 1 over the last 40 ticks before the linger ends; negative time
                // left counts as fully due.
                double u = left < 40 ? 1.0 - Math.max(0.0, left) / 40.0 : 0.0;
                // the last 40 ticks tremble and flicker as a warning
                s.tremble = 0.02 * u;
                s.glow    = (1.0 - 0.2 * Math.clamp(a / total, 0, 1))
                        * (1.0 + 0.3 * u * Math.abs(Math.sin(now * 1.7 + TAU * hash(seed, 9))));
                s.motes   = 1.0;
                if (v.master()) s.crack = 1000.0;
            }
            default -> { /* no shape to compute */ }
        }
        return s;
    }

    /** Age at which the closing zip has finished. */
    static double zipEnd() {
        return 13.8;
    }

    // ---- the rim: one closed loop [x, y] plus the zip amount per vertex -------------

    /**
     * Samples around the rim: the first half up one side along the living arc, the
     * second half back down the other side.
     */
    static void rim(
            View v, Shape s, int n, double[] x, double[] y,
            double[] zip, double[] profile) {

        int seed = v.seed();
        double w = v.width(), h = v.height();
        double now = v.now();
        int notches = 5 + (int) (hash(seed, 11) * 4.0);

        for (int i = 0; i < n; i++) {
            double t = i / (double) n;
            // Index on the MAX grid rather than on i, so the flutter pattern of a given point is
            // the same whether the rim uses 48 or 64 samples.
            int j  = (int) Math.round(t * MAX);
            int sg = t < 0.5 ? 1 : -1;                   // which side of the loop
            // Both halves share q, so vertex i and its mirror on the other side sit at the same
            // height.
            double q = t < 0.5 ? 2 * t : 2 * (1 - t);    // 0 at the bottom, 1 at the top
            double arc = s.q0 + q * (s.q1 - s.q0);
            double lens = lens(q);

            // ragged edge: layered periodic noise around the loop
            double rag = 1.0 + 0.12 * loop(seed + 20, t, 6) + 0.06 * loop(seed + 21, t, 12)
                    + 0.03 * loop(seed + 22, t, 24) + 0.015 * loop(seed + 23, t, 48);

            // seeded notches bitten out of the edge
            double notch = 1.0;
            for (int k = 0; k < notches; k++) {
                double at = hash(seed + 30, k);
                double width = 0.012 + 0.02 * hash(seed + 31, k);
                double depth = 0.15 + 0.2 * hash(seed + 32, k);
                double d = Math.abs(t - at);
                // Circular distance on the loop, so a notch near t = 0 also bites the end near t =
                // 1; scaled by the notch width.
                d = Math.min(d, 1.0 - d) / width;
                // Beyond three widths the Gaussian is under about 0.0001, so those terms are
                // skipped.
                if (d < 3.0) {
                    notch *= 1.0 - depth * Math.exp(-d * d);
                }
            }

            // the closing zip runs up from the bottom with a wavering front
            double closed = 1.0;
            if (s.zip >= 0) {
                double waver = 0.6 * loop(seed + 40, t, 7) + 0.25 * loop(seed + 43, t, 16) + 0.15;
                // Lower parts of the arc close first; the zip front reaches a point about arc *
                // 8.8 ticks in, plus up to a few ticks of waver, then closes it over 5 ticks.
                double start = arc * 0.55 * 16.0 + waver * 2.5;
                closed = 1.0 - RiftGeometry.ease((s.zip - start) / 5.0);
            }

            double nerve = s.tremble > 0
                    ? s.tremble * Math.sin(now * (0.8 + 1.1 * hash(seed + 41, j))
                            + phase(seed + 42, j)) : 0.0;
            // Flutter is added outside the product so it stays even when the lens is fully closed,
            // but scaled by the lens so the tips stay pinned.
            double u = w / 2.0 * s.open * lens * rag * notch * closed * (1 + s.breath) + nerve * lens;

            // slow sideways wander of the centreline
            double swirl = 0.04 * w * value(seed + 9, arc * 4);
            // Half-width is clamped at zero so deep notches or negative flutter never cross the
            // rim over its centreline.
            x[i] = swirl + sg * Math.max(0.0, u);
            y[i] = arc * h;
            zip[i] = closed;
            profile[i] = lens;
        }
    }

    /** The rim's width profile along its height. */
    static double lens(double q) {
        // The inner 0.6086 power skews the widest point of the lens below mid-height; at q = 0 and
        // q = 1 the width is 0.
        return Math.pow(Math.sin(Math.PI * Math.pow(Math.clamp(q, 0, 1), 0.6086)), 0.55);
    }

    /** The rim's vertical centre. */
    static double centreY(View v, Shape s) {
        // The 0.4 point along the living arc, matching the height where the membrane centre sits.
        return (s.q0 + 0.4 * (s.q1 - s.q0)) * v.height();
    }

    /** The rim's horizontal centre. */
    static double centreX(View v, Shape s) {
        // Same seeded wander as the rim at that height, so the centre follows the rim's sideways
        // drift.
        return 0.04 * v.width() * value(
                v.seed() + 9, (s.q0 + 0.4 * (s.q1 - s.q0)) * 4);
    }

    /** How far the membrane bulges out of the rim's plane. */
    static double membraneBulge(View v, Shape s) {
        return 0.12 * v.width() * Math.clamp(s.open, 0, 1.2);
    }

    /**
     * One concentric membrane ring: the rim pulled toward the centre and pushed out of
     * the plane as a spherical cap.
     */
    static void membrane(
            double cx, double cy, double bulge, int ring, int n,
            double[] rx, double[] ry, double[] mx, double[] my, double[] mz) {

        // Ring 0 is the rim itself; radius drops by a third per ring and never reaches 0 within
        // MEMBRANE rings.
        double r = 1.0 - ring / (double) MEMBRANE;
        // Spherical-cap falloff: ring 0 stays in the plane, inner rings rise toward the full
        // bulge.
        double z = bulge * (1 - r * r);
        for (int i = 0; i < n; i++) {
            mx[i] = cx + (rx[i] - cx) * r;
            my[i] = cy + (ry[i] - cy) * r;
            mz[i] = z;
        }
    }

    // ---- the throat: the mouth's depth, the one piece with a third axis -------------

    /**
     * Ring {@code k} of the throat tube. Rings up to {@link #THROAT} blend the rim's
     * outline into an ellipse sagging toward the floor as they go deeper; the rings past
     * it close the far end. Writes the ring's centre into {@code centre}.
     */
    static void throat(
            View v, Shape s, int k,
            int n, double[] rx, double[] ry, double cx, double cy,
            double[] tx, double[] ty, double[] tz,
            double[] centre) {

        double w = v.width(), h = v.height();
        double bulge = Math.clamp(s.bulge, 0, 1.2);
        // Depth grows with the square root of bulge, and room never scales it below 30%.
        double depth = RiftTravelBalance.throatDepth(h) * Math.sqrt(Math.max(0.0, bulge))
                * Math.clamp(s.room, 0.3, 1.0);
        double size = 0.3 + 0.7 * Math.min(1.0, bulge);
        // half-axes of the ellipse deep in the throat
        double a = Math.max(0.7, 0.36 * w) * size;
        double b = Math.max(0.5, 0.16 * h) * size;
        double floor = 0.36;
        // Rings past THROAT reuse the last throat ring's shape and are only folded shut by the cap
        // terms below.
        int ring = Math.min(k, THROAT);
        double t = ring / (double) THROAT;
        double full = 0.5 + 0.5 * Math.min(1.0, bulge);
        double mixHigh = RiftGeometry.ease(t / GULLET_BY) * full;
        // The lower part blends to the ellipse far sooner than the upper part, so the floor of the
        // throat forms first.
        double mixLow = RiftGeometry.ease(t / 0.18) * full;
        double gy = cy + (floor + 0.06 * h * (1.0 - Math.min(1.0, bulge)) - cy) * RiftGeometry.ease(t * 1.4)
                - 0.05 * h * Math.sin(Math.PI * t) * bulge;
        double ringZ = depth * Math.pow(t, 1.25);
        double shrink = 1.0 - 0.3 * t;
        double mix = (mixHigh + mixLow) / 2.0;
        double ccx = cx * (1.0 - mix);
        double ccy = cy + (gy - cy) * mix;

        // a wave travelling along the tube
        double swell = 1.0;
        if (s.ripple >= 0.0 && s.rippleAmp > 0.0) {
            double wave = s.rippleOut ? t + s.ripple / 12.0 : t - s.ripple / 12.0;
            swell = 1.0 + s.rippleAmp * Math.sin(TAU * wave);
        }

        // cap rings fold the tube shut beyond the last throat ring
        double cap = 1.0;
        double capZ = 0.0;
        if (k > THROAT) {
            // Cap rings step a quarter turn over CAP rings; at k = THROAT + CAP the cosine is 0
            // and the ring collapses to its centre.
            double angle = (k - THROAT) * (Math.PI / 2.0) / CAP;
            cap = Math.cos(angle);
            capZ = 0.55 * (a + b) / 2.0 * Math.sin(angle);
        }

        double lumpAmp = 0.1 * Math.pow(Math.sin(Math.PI * Math.min(1.0, t)), 0.7) * Math.min(1.0, bulge);
        double now = v.now();
        int seed = v.seed();
        for (int i = 0; i < n; i++) {
            double u = i / (double) n;
            // Maps the loop's two halves to the ellipse so u = 0 starts at the bottom and u = 0.5
            // at the top, matching how the rim samples run.
            double phi = u < 0.5 ? -Math.PI / 2.0 + TAU * u
                    : Math.PI / 2.0 + Math.PI * (2.0 * u - 1.0);
            double lx = cx + (rx[i] - cx) * shrink;
            double ly = cy + (ry[i] - cy) * shrink;
            // 1 along the lower part of the ring, 0 along the upper
            double low = RiftGeometry.ease((-Math.sin(phi) + 0.15) / 0.6);
            double ex = a * Math.cos(phi);
            double ey = gy + (floor - gy) * low * Math.min(1.0, bulge) + b * Math.sin(phi);
            double m = mixHigh + (mixLow - mixHigh) * low;
            double px = lx + (ex - lx) * m;
            double py = ly + (ey - ly) * m;
            double lump = 1.0;
            if (lumpAmp > 0.0) {
                double bump = loop(seed + 90 + ring * 13, u, 5);
                double drift = loop(seed + 120 + ring * 7, u + now * 0.0015, 4);
                lump = 1.0 + lumpAmp * (Math.max(0.0, bump) + 0.35 * (drift + 1.0) / 2.0);
            }
            tx[i] = ccx + (px - ccx) * swell * cap * lump;
            ty[i] = ccy + (py - ccy) * swell * cap * lump;
            tz[i] = ringZ + capZ;
        }
        centre[0] = ccx;
        centre[1] = ccy;
        centre[2] = ringZ + capZ;
    }

    /** Integer hash of (seed, index) to [0, 1). */
    static double hash(int seed, int i) {
        // Mixes seed and index with multiply and xor-shift rounds; int overflow wraps by design in
        // Java, so any seed, including negatives, yields a well-defined value.
        int n = seed * 0x9E3779B1 + i * 0x85EBCA6B + 0x27D4EB2F;
        n ^= n >>> 15;
        n *= 0x2C1B3C6D;
        n ^= n >>> 12;
        n *= 0x297A2D39;
        n ^= n >>> 15;
        // Keeps the top 24 bits of the unsigned result and divides by 2^24, so the value lies in
        // [0, 1) and never reaches 1.
        return (n >>> 8) / (double) (1 << 24);
    }

    /** The hash, widened to a full turn. */
    static double phase(int seed, int i) {
        return hash(seed, i) * TAU;
    }

    /** Smooth 1D value noise in [-1, 1]. */
    static double value(int seed, double x) {
        double fl = Math.floor(x);
        double f = x - fl;
        // Casting the floor, not x itself, keeps negative x on the lower lattice point, e.g. x =
        // -0.3 uses i = -1 and f = 0.7.
        int i = (int) fl;
        // Smoothstep weight: zero slope at both lattice points, so the interpolated noise has no
        // kinks.
        double s = f * f * (3.0 - 2.0 * f);
        return (hash(seed, i) + (hash(seed, i + 1) - hash(seed, i)) * s) * 2.0 - 1.0;
    }

    /**
     * Smooth value noise that wraps with period {@code cycles} around the rim, so a
     * scan reads continuously over the closing seam.
     */
    static double loop(int seed, double t, int cycles) {
        // Taking the fractional part lets t outside [0, 1), such as a drifting u + now offset,
        // read the same repeating pattern.
        double x = (t - Math.floor(t)) * cycles;
        double fl = Math.floor(x);
        double f = x - fl;
        // The modulo keeps the lattice index inside one period; with t wrapped into [0, 1), x is
        // below cycles, but the modulo also guards against x rounding up to exactly cycles.
        int i = (int) fl % cycles;
        // Wrapping the right neighbour to 0 makes the noise at t = 1 match t = 0, so the rim loop
        // has no seam where its ends meet.
        int j = (i + 1) % cycles;
        double s = f * f * (3.0 - 2.0 * f);
        return (hash(seed, i) + (hash(seed, j) - hash(seed, i)) * s) * 2.0 - 1.0;
    }
}
