package dev.arcana.magic.arts.intermediate;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * One predicted incoming attack from one attacker on one player.
 */
final class OmenLinesThread {

    // -- kinds ----------------------------------------------------------

    static final int SHOT = 0;      // drawn bow/trident/crossbow, blaze, ghast or breeze shot
    static final int SPELLCAST = 1; // a player's or a mob caster's spell aimed at the player
    static final int MELEE = 2;     // a predicted melee blow
    static final int BOOM = 3;      // a warden's sonic boom
    static final int FANGS = 4;     // an evoker's fangs
    static final int RING = 5;      // a creeper's blast

    /**
     * Lifecycle states held in state; a new thread starts WINDING.
     */
    static final int WINDING = 0, FROZEN = 1, HOMING = 2;

    /** Most points kept in a simulated flight path. */
    static final int PATH_POINTS = 24;

    // -- identity -------------------------------------------------------

    final UUID id = UUID.randomUUID();
    final UUID attacker;
    final int kind;
    final long born;
    final int seed;
    int state = WINDING;
    long seen;

    // -- the prediction ---------------------------------------------------

    long freezeTick = -1;
    long landTick = -1;    // predicted landing tick, or -1
    Vec3 anchor = Vec3.ZERO;
    Vec3 aim = Vec3.ZERO;
    /** The predicted path of the attack. */
    List<Vec3> path = List.of();
    @Nullable UUID projectile;       // the tracked projectile, if any

    // -- per-kind payload --------------------------------------------------

    @Nullable String spell;
    int windup;          // the spell's wind-up
    boolean mobCaster;   // whether the caster is a mob

    /** RING: the creeper's blast radius. */
    double ringRadius;

    /** Closest approach seen so far, and where. */
    double closest = Double.MAX_VALUE;
    @Nullable Vec3 closestAt;

    /** FANGS: strike points, with each one's bite tick in {@link #bites}. */
    final List<Vec3> fangs = new ArrayList<>();
    final List<Long> bites = new ArrayList<>();
    long lastBite = -1;

    boolean pathDirty;

    boolean swung;

    boolean fired;
    /** Where the player stood, and how tall, when {@link #stand} was called. */
    @Nullable Vec3 stood;
    double stoodHeight = 1.8;
    boolean inside;
    @Nullable Vec3 lastShot;

    OmenLinesThread(UUID attacker, int kind, long born) {
        this.attacker = attacker;
        this.kind = kind;
        this.born = born;
        this.seen = born;
        // Seed derives from the random id, so it differs per thread.
        this.seed = id.hashCode();
    }

    boolean winding() { return state == WINDING; }
    boolean frozen() { return state == FROZEN; }

    // -- geometry off the prediction ------------------------------------

    /** The low and high ends of the player's body segment. */
    static Vec3[] body(net.minecraft.server.level.ServerPlayer p) {
        // Body segment runs from 0.1 above the feet to 0.1 below the top, with the top never under
        // 0.3.
        return new Vec3[] { p.position().add(0, 0.1, 0),
                p.position().add(0, Math.max(0.3, p.getBbHeight() - 0.1), 0) };
    }

    /** Distance from the path to the player's body. */
    double off(net.minecraft.server.level.ServerPlayer p) {
        Vec3[] b = body(p);
        return off(b[0], b[1]);
    }

    /** Distance from the path to the segment from {@code low} to {@code high}. */
    double off(Vec3 low, Vec3 high) {
        // With fewer than two points there is no segment, so the path counts as infinitely far.
        if (path.size() < 2) return Double.MAX_VALUE;
        double best = Double.MAX_VALUE;
        for (int i = 0; i + 1 < path.size(); i++)
            best = Math.min(best, distance(low, high, path.get(i), path.get(i + 1), null));
        return best;
    }

    /** Remembers where the player stands now. */
    void stand(net.minecraft.server.level.ServerPlayer p) {
        stood = p.position();
        stoodHeight = p.getBbHeight();
    }

    /** Whether the path passed within 1.0 of the body where the player stood. */
    boolean aimed() {
        if (stood == null) return false;
        // Same body segment as body(), but built from the position saved by stand(); false until
        // stand() has been called.
        return off(stood.add(0, 0.1, 0),
                stood.add(0, Math.max(0.3, stoodHeight - 0.1), 0)) < 1.0;
    }

    /** The path was aimed at the player's stand, and the player is now clear of it. */
    boolean dodged(net.minecraft.server.level.ServerPlayer p) { return aimed() && off(p) >= 1.0; }

    /** The point on the path nearest the player's body. */
    Vec3 nearest(net.minecraft.server.level.ServerPlayer p) {
        // For a short path returns its only point, or aim when empty.
        if (path.size() < 2) return path.isEmpty() ? aim : path.getFirst();
        Vec3[] capsule = body(p);
        double best = Double.MAX_VALUE;
        Vec3 at = path.getFirst();
        Vec3[] point = new Vec3[1];
        for (int i = 0; i + 1 < path.size(); i++) {
            double d = distance(capsule[0], capsule[1], path.get(i), path.get(i + 1), point);
            if (d < best) { best = d; at = point[0]; }
        }
        return at;
    }

    /** The attack's direction: along the path, else from anchor to aim, else +Z. */
    Vec3 heading() {
        if (path.size() >= 2) {
            // Uses the chord from first to last point, so a curved path yields its overall
            // direction.
            Vec3 d = path.getLast().subtract(path.getFirst());
            if (d.lengthSqr() > 1e-6) return d.normalize();
        }
        Vec3 d = aim.subtract(anchor);
        return d.lengthSqr() > 1e-6 ? d.normalize() : new Vec3(0, 0, 1);
    }

    /** Closest distance between two segments; if {@code at} is given, its first slot receives
     *  the closest point on the second segment. */
    static double distance(Vec3 p1, Vec3 q1, Vec3 p2, Vec3 q2, @Nullable Vec3[] at) {
        Vec3 d1 = q1.subtract(p1);
        Vec3 d2 = q2.subtract(p2);
        Vec3 r = p1.subtract(p2);
        double a = d1.dot(d1), e = d2.dot(d2), f = d2.dot(r);
        double s, t;
        if (a <= 1e-9 && e <= 1e-9) {
            s = 0;
            t = 0;
        } else if (a <= 1e-9) {
            s = 0;
            t = Math.clamp(f / e, 0, 1);
        } else {
            double c = d1.dot(r);
            if (e <= 1e-9) {
                t = 0;
                s = Math.clamp(-c / a, 0, 1);
            } else {
                double b = d1.dot(d2);
                double denom = a * e - b * b;
                // Near-parallel segments start at s = 0; t is then clamped and s recomputed for
                // the clamped end.
                s = denom > 1e-9 ? Math.clamp((b * f - c * e) / denom, 0, 1) : 0;
                t = (b * s + f) / e;
                if (t < 0) {
                    t = 0;
                    s = Math.clamp(-c / a, 0, 1);
                } else if (t > 1) {
                    t = 1;
                    s = Math.clamp((b - c) / a, 0, 1);
                }
            }
        }
        Vec3 c1 = p1.add(d1.scale(s)), c2 = p2.add(d2.scale(t));
        if (at != null) at[0] = c2;
        return c1.distanceTo(c2);
    }

    /** A straight path from {@code from} to {@code to} in four steps, extended {@code beyond}
     *  past the end. */
    static List<Vec3> straight(Vec3 from, Vec3 to, double beyond) {
        Vec3 d = to.subtract(from);
        // Coincident ends give a two-point path with no extension.
        if (d.lengthSqr() < 1e-6) return List.of(from, to);
        Vec3 dir = d.normalize();
        var out = new ArrayList<Vec3>(6);
        // Five evenly spaced points from start to end, plus one more beyond past the end: six in
        // all.
        for (int i = 0; i <= 4; i++) out.add(from.add(d.scale(i / 4.0)));
        out.add(to.add(dir.scale(beyond)));
        return out;
    }

    /** A simulated flight: its path, the tick of closest approach, and that distance. */
    record Flight(List<Vec3> path, int ticks, double closest) {}

    static Flight flight(Vec3 from, Vec3 vel, double gravity, double drag,
                         Vec3 target, double beyond, int limit) {
        return flight(from, vel, 0, gravity, drag, target, beyond, limit);
    }

    /** Simulates a projectile tick by tick until it has travelled {@code beyond} past its
     *  closest approach to {@code target}, or {@code limit} ticks pass. */
    static Flight flight(Vec3 from, Vec3 vel, double accel, double gravity, double drag,
                         Vec3 target, double beyond, int limit) {
        var raw = new ArrayList<Vec3>(limit + 1);
        var pos = from;
        var v = vel;
        raw.add(pos);
        double best = pos.distanceTo(target);
        int bestTick = 0;
        double past = 0;
        for (int t = 1; t <= limit; t++) {
            Vec3 next = pos.add(v);
            raw.add(next);
            double d = next.distanceTo(target);
            // Each new closest approach resets the distance travelled since it.
            if (d < best) {
                best = d;
                bestTick = t;
                past = 0;
            } else {
                past += next.distanceTo(pos);
                // Stops once the projectile has moved beyond blocks past its best approach; the
                // step that crosses it is kept in the path.
                if (past >= beyond) {
                    pos = next;
                    break;
                }
            }
            pos = next;
            // Acceleration adds along the current heading, then drag scales the velocity and
            // gravity subtracts from y, in that order each tick.
            if (accel > 0 && v.lengthSqr() > 1e-12) v = v.add(v.normalize().scale(accel));
            v = v.scale(drag).add(0, -gravity, 0);
        }
        // Keep at most PATH_POINTS points, picked evenly across the ticks.
        var out = new ArrayList<Vec3>(PATH_POINTS);
        int n = raw.size();
        if (n <= PATH_POINTS) out.addAll(raw);
        else for (int i = 0; i < PATH_POINTS; i++)
            out.add(raw.get((int) Math.round(i * (n - 1) / (double) (PATH_POINTS - 1))));
        return new Flight(out, bestTick, best);
    }

}
