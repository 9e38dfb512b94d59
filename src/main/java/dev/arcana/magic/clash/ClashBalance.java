package dev.arcana.magic.clash;

import dev.arcana.magic.data.MagicCatalog;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/** Power scaling, the tie test, the counterforce push, the struggle clock and the contact geometry.
 *  Pure, so every number the clash runs on is one of these instead of a literal buried in the mechanic.
 *
 *  ## Power
 *  Size is 0.5 + radius + 0.5*blast, scaled by the rank weight; delivered power is magicule * size. */
public final class ClashBalance {

    /** Within this fraction of each other the clash is TIED. */
    public static final double TIE = 0.03D;

    /** The most one side can carry into the next clash, as a multiple of its own ceiling. */
    public static final double CARRY_CAP = 4.0D;

    /** Ticks a beam counts as live. */
    public static final int BEAM_LIVE = 10;

    /** Reach of a held spell, in blocks. */
    public static final double HELD_REACH = 4.5D;

    /** How close two beams must pass to meet. */
    public static final double BEAM_MEET = 0.6D;

    /** How close a beam and a shot must pass to meet. */
    public static final double BEAM_SHOT_MEET = 0.25D;

    /** The longest a struggle can run, in ticks. */
    public static final int STRUGGLE_MAX = 300;

    /** Share of the struggle at which one side breaks through. */
    public static final double BREAK_THROUGH = 0.9D;

    /** Ticks a turn may wait before it times out. */
    public static final int TURN_TIMEOUT = 120;

    /** Range of a turn, in blocks. */
    public static final double TURN_RANGE = 128.0D;

    /** The push an even contest gives. */
    public static final double PUSH_EVEN = 0.075D;

    /** The least top push when one side out-powers the other completely. */
    public static final double PUSH_BEAM = 0.325D;

    /**
     * Static helpers only; never instantiated.
     */
    private ClashBalance() {}

    /** How hard a spell's rank weighs. Null is neutral. */
    public static double rankWeight(@Nullable MagicCatalog.Rank rank) {
        if (rank == null) return 1.0D;
        // Rising weights from 1.0 at BEGINNER to 4.0 at PRIMORDIAL; any rank not listed weighs
        // 1.0.
        return switch (rank) {
            case BEGINNER -> 1.0D;
            case INTERMEDIATE -> 1.15D;
            case ADVANCED -> 1.35D;
            case SAINT -> 1.65D;
            case KING -> 2.0D;
            case EMPEROR -> 2.5D;
            case GOD -> 3.2D;
            case PRIMORDIAL -> 4.0D;
            default -> 1.0D;
        };
    }

    /** What a spell projects: size = 0.5 + radius + 0.5*blast, times the rank weight, so a shot with
     *  no radius and no blast at weight 1 is 0.5. */
    public static double size(double radius, double blast, double rankWeight) {
        // Negative or non-finite inputs count as zero, and the weight is floored at 0.1. Radius 1,
        // blast 2, weight 1.35 gives (0.5 + 1 + 1) * 1.35 = 3.375.
        return (0.5D + Math.max(0D, finite(radius)) + 0.5D * Math.max(0D, finite(blast)))
                * Math.max(0.1D, finite(rankWeight));
    }

    /** What a spell DELIVERS, the number a clash is won on: what it cost to cast, times its size. */
    public static double power(double magicule, double radius, double blast, double rankWeight) {
        // Magicule is floored at 0.1, so a free cast still delivers a little power and never zero.
        return Math.max(0.1D, finite(magicule)) * size(radius, blast, rankWeight);
    }

    /** True when the two delivered outputs are too close to call. Relative to the larger of the two, so
     *  the band means the same at every scale. */
    public static boolean tie(double powerA, double powerB) {
        // A relative band: 100 against 97 ties, 100 against 96 does not. Two zeros tie.
        return Math.abs(powerA - powerB) <= TIE * Math.max(Math.abs(powerA), Math.abs(powerB));
    }

    /** The carry a combatant leaves the clash holding: what they carried in plus what they beat,
     *  capped at CARRY_CAP times their own ceiling. */
    public static float carry(float carriedIn, float ceiling, float pushTaken) {
        // Ceilings below 1 are treated as 1, so the cap is never under 4.
        double cap = Math.max(1.0F, ceiling) * CARRY_CAP;
        return (float) Math.min(cap, Math.max(0F, carriedIn) + Math.max(0F, pushTaken));
    }

    /** The push the winner of a contest gets: PUSH_EVEN for an even match, rising toward the larger of
     *  PUSH_BEAM and {@code fastest} as the winner's share of the joint force grows. */
    public static double push(double winner, double loser, double fastest) {
        double total = Math.max(1e-9D, Math.abs(winner) + Math.abs(loser));
        // The share is at least a half, since the winner is never the weaker side here. The 1e-9
        // floor keeps two zero forces from dividing by zero.
        double share = Math.clamp(Math.abs(winner) / total, 0.5D, 1.0D);
        double top = Math.max(PUSH_BEAM, Double.isFinite(fastest) ? fastest : 0.0D);
        // Share 0.5 gives PUSH_EVEN, and share 1 gives top. At share 0.75 with top 0.325 the push
        // is 0.075 + 0.25 * 0.5 = 0.2.
        return PUSH_EVEN + (top - PUSH_EVEN) * Math.clamp(2.0D * (share - 0.5D), 0.0D, 1.0D);
    }

    /** Struggle length for the given radii: 40 ticks plus 60 per block, capped at STRUGGLE_MAX. */
    public static int struggleTicks(double maxRadius) {
        // Radius 2 gives 40 + 120 = 160 ticks. Radius 5 would be 340, so it clamps to 300.
        return Math.clamp(Math.round((40.0D + 60.0D * Math.max(0D, finite(maxRadius)))), 40, STRUGGLE_MAX);
    }

    /** The drain on a spell of this spend: a quarter of it, at least 2. */
    public static double drain(double magicule) {
        // A spend of 4 drains 2 by the floor; a spend of 40 drains 10.
        return Math.max(2.0D, 0.25D * Math.max(0.0D, finite(magicule)));
    }

    /** When, as a fraction of this tick, two moving spheres first touch: 0 if they already overlap,
     *  -1 if they do not touch within the tick. */
    public static double contact(Vec3 pa, Vec3 va, double ra, Vec3 pb, Vec3 vb, double rb) {
        Vec3 d = pb.subtract(pa);
        Vec3 w = vb.subtract(va);
        double r = ra + rb;
        // c is the squared gap less the squared reach. Zero or below means the spheres already
        // touch.
        double c = d.lengthSqr() - r * r;
        if (c <= 0.0D) return 0.0D;
        double a = w.lengthSqr();
        // With no relative motion the spheres stay apart forever.
        if (a < 1e-12D) return -1.0D;
        double b = 2.0D * d.dot(w);
        // Moving apart.
        if (b >= 0.0D) return -1.0D;
        double disc = b * b - 4.0D * a * c;
        if (disc < 0.0D) return -1.0D;
        // The smaller root is the moment the spheres first touch. Anything past 1 falls beyond
        // this tick.
        double t = (-b - Math.sqrt(disc)) / (2.0D * a);
        return t >= 0.0D && t <= 1.0D ? t : -1.0D;
    }

    /** Parameters {s, t} of the closest points on segments p1-q1 and p2-q2. */
    public static double[] closest(Vec3 p1, Vec3 q1, Vec3 p2, Vec3 q2) {
        Vec3 d1 = q1.subtract(p1);
        Vec3 d2 = q2.subtract(p2);
        Vec3 r = p1.subtract(p2);
        double a = d1.dot(d1);
        double e = d2.dot(d2);
        double f = d2.dot(r);
        // Degenerate segments are points, so only the non-degenerate parameter has to be solved.
        if (a <= 1e-12D && e <= 1e-12D) return new double[]{0.0D, 0.0D};
        if (a <= 1e-12D) return new double[]{0.0D, Math.clamp(f / e, 0.0D, 1.0D)};
        double c = d1.dot(r);
        if (e <= 1e-12D) return new double[]{Math.clamp(-c / a, 0.0D, 1.0D), 0.0D};
        double b = d1.dot(d2);
        double denom = a * e - b * b;
        // Parallel segments: any s works, so start at 0.
        double s = denom > 1e-12D ? Math.clamp((b * f - c * e) / denom, 0.0D, 1.0D) : 0.0D;
        double t = (b * s + f) / e;
        // When t leaves [0,1], t is clamped and s is solved again against that endpoint, giving
        // the true closest pair.
        if (t < 0.0D) {
            t = 0.0D;
            s = Math.clamp(-c / a, 0.0D, 1.0D);
        } else if (t > 1.0D) {
            t = 1.0D;
            s = Math.clamp((b - c) / a, 0.0D, 1.0D);
        }
        return new double[]{s, t};
    }

    /** Where two segments meet, as {s, t}: the middle of their overlap when they run nearly parallel,
     *  otherwise their closest points. */
    public static double[] meeting(Vec3 p1, Vec3 q1, Vec3 p2, Vec3 q2) {
        Vec3 d1 = q1.subtract(p1);
        Vec3 d2 = q2.subtract(p2);
        double l1 = d1.lengthSqr();
        double l2 = d2.lengthSqr();
        // Above 0.95 the directions are near parallel, where closest points turn unstable, so the
        // overlap's midpoint is used instead.
        if (l1 > 1e-10D && l2 > 1e-10D && Math.abs(d1.normalize().dot(d2.normalize())) > 0.95D) {
            // a and b place the second segment's ends along the first, as fractions of its length.
            double a = p2.subtract(p1).dot(d1) / l1;
            double b = q2.subtract(p1).dot(d1) / l1;
            double lo = Math.max(0.0D, Math.min(a, b));
            double hi = Math.min(1.0D, Math.max(a, b));
            // No overlap along the first segment falls through to plain closest points.
            if (hi >= lo) {
                double s = (lo + hi) / 2.0D;
                Vec3 point = p1.add(d1.scale(s));
                double t = Math.clamp(point.subtract(p2).dot(d2) / l2, 0.0D, 1.0D);
                return new double[]{s, t};
            }
        }
        return closest(p1, q1, p2, q2);
    }

    /** The shortest distance between two segments. */
    public static double gap(Vec3 p1, Vec3 q1, Vec3 p2, Vec3 q2) {
        double[] st = closest(p1, q1, p2, q2);
        return p1.lerp(q1, st[0]).distanceTo(p2.lerp(q2, st[1]));
    }

    /** A sideways knock off the heading, to the side picked by the seed, stronger with damage up to 16,
     *  with a little forward push and lift. */
    public static Vec3 knock(Vec3 heading, double damage, long seed) {
        Vec3 flat = new Vec3(heading.x, 0.0D, heading.z);
        // A straight up or down heading has no flat direction, so +X is used as the fallback.
        if (flat.lengthSqr() < 1e-6D) flat = new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 side = flat.normalize().cross(new Vec3(0.0D, 1.0D, 0.0D)).normalize();
        // The lowest bit of the seed picks the side.
        if ((seed & 1L) == 0L) side = side.scale(-1.0D);
        // Damage 8 gives strength 0.55 + 0.35 * 0.5 = 0.725. Damage 16 and above all give 0.9.
        double strength = 0.55D + 0.35D * Math.clamp(Math.max(0.0D, finite(damage)) / 16.0D, 0.0D, 1.0D);
        return side.scale(strength).add(flat.normalize().scale(0.2D * strength)).add(0.0D, 0.32D, 0.0D);
    }

    private static double finite(double v) {
        return Double.isFinite(v) ? v : 0.0D;
    }

}
