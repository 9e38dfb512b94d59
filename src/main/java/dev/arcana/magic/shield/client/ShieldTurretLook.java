package dev.arcana.magic.shield.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsCharge;
import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The shield turret's effects, by part:
 *
 * <ul>
 *   <li>Part 1 — the bolt: a glowing shell with a trailing ribbon.</li>
 *   <li>Part 2 — the lance: the same flight, drawn as a spindle along its direction.</li>
 *   <li>Part 3 — the ray: a wavering beam along its points, with sparks at the hit.</li>
 *   <li>Part 4 — the muzzle flash: a glow and a ring pushed along the shot's direction.</li>
 *   <li>Part 5 — the vanishing: a shrinking spindle, a widening ring and a late flare.</li>
 * </ul>
 *
 * <p>While charging, the common {@link ArtsCharge} look is drawn instead.
 */
public final class ShieldTurretLook implements ArtsLook {

    /** Colours shared with the turret's renderer. */
    static final int CORE = 0xEAFBFF;

    static final int SHEATH = 0x8FD8FF;
    static final int DEEP = 0x4A90FF;

    /**
     * Trail samples are taken at most once per this many time units of f.now, so the tail's length
     * depends on time, not frame rate.
     */
    private static final double TRAIL_INTERVAL = 1.0;
    /**
     * At most this many sampled points are kept; with the current position appended the ribbon has
     * up to nine points.
     */
    private static final int TRAIL_KEEP = 8;

    private static final class Trail {
        final ArrayDeque<Vec3> points = new ArrayDeque<>();
        /**
         * Starts at negative infinity so the first frame always samples a point.
         */
        double sampled = Double.NEGATIVE_INFINITY;
        /**
         * Last f.now this shot was drawn; used to evict stale trails.
         */
        double seen;
    }

    private final Map<UUID, Trail> trails = new HashMap<>();

    @Override
    public int passes(ArtsFrame f) {
        if (f.charging()) {
            return ArtsCharge.PASSES;
        }
        return switch (f.part()) {
            // Parts 1 and 2 share the same pass set because both are drawn by shot().
            case 1, 2 -> ArtsGeometry.mask(1, 2, 20, 14, 13);
            case 3 -> ArtsGeometry.mask(2, 14, 13);
            case 4 -> ArtsGeometry.mask(15, 13);
            case 5 -> ArtsGeometry.mask(1, 15, 13);
            default -> 0;
        };
    }

    @Override
    public int fade() {
        return 8;
    }

    @Override
    public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        if (f.charging()) {
            ArtsCharge.draw(pass, v, m, f, SHEATH, DEEP);
            return;
        }
        switch (f.part()) {
            case 1, 2 -> shot(pass, v, m, f, f.part() == 2);
            case 3 -> ray(pass, v, m, f);
            case 4 -> flash(pass, v, m, f);
            case 5 -> gone(pass, v, m, f);
            default -> {
            }
        }
    }

    // ---------------- parts 1 and 2 — the bolt and the lance ----------------

    private void shot(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f, boolean lance) {
        Vec3 at = f.flight();
        Vec3 vel = f.e.vector();
        // A near-zero velocity falls back to +Z so normalize never divides by zero.
        Vec3 dir = vel.lengthSqr() < 1.0e-8 ? new Vec3(0, 0, 1) : vel.normalize();
        double end = f.ending ? f.endProgress : 0.0;
        double alpha = f.presence;
        if (alpha <= 0.004) {
            return;
        }
        ArrayList<Vec3> trail = trail(f, at);

        // Trail passes: a ribbon behind the shot.
        if (pass == 14 || pass == 2) {
            if (trail.size() < 2) {
                return;
            }
            // The trail shortens as the shot ends.
            int keep = Math.max(2, (int) Math.round(trail.size() * (1.0 - end)));
            // Keeps the newest points, those nearest the shot.
            List<Vec3> pts = trail.subList(Math.max(0, trail.size() - keep), trail.size());
            boolean body = pass == 2;
            double width = (lance ? 0.07 : 0.11) * (body ? 1.5 : 1.0);
            ArtsGeometry.ribbon(v, m, pts, t -> width * (0.2 + 0.8 * t),
                    t -> (body ? 0.4 : lance ? 0.85 : 0.7) * alpha * ArtsGeometry.smooth(t / 0.85)
                            * (1.0 - 0.5 * end), body ? DEEP : SHEATH, -f.now * 0.15, 2.0);
            return;
        }

        // At end 1 the body is drawn at 0.3 of its size.
        double shrink = 1.0 - 0.7 * ArtsGeometry.smooth(end);

        if (pass == 1 || pass == 20) {
            boolean heart = pass == 20;
            double k = (heart ? 0.6 : 1.0) * shrink;
            if (lance) {
                // The lance body: a spinning spindle along the flight direction.
                double spin = f.age * 0.4 + f.seed();
                ArtsGeometry.spindle(v, m, at.subtract(dir.scale(0.42 * k)), at.add(dir.scale(0.34 * k)),
                        0.095 * k, 0.4, 5, spin, heart ? CORE : DEEP, (heart ? 0.9 : 0.7) * alpha);
            } else {
                ArtsGeometry.shell(v, m, at, 0.19 * k, 7, 12, heart ? CORE : DEEP,
                        (heart ? 0.9 : 0.6) * alpha, f.age * 0.05, 1, 0, 1, 0, Math.PI,
                        (u, w) -> 1.0);
            }
            return;
        }

        // The halo: a pulsing core glow (at the tip for the lance) inside a wider sheath glow.
        double pulse = 1.0 + 0.12 * Math.sin(f.age * 0.7 + f.seed());
        ArtsGeometry.glow(v, m, f.rotation, lance ? at.add(dir.scale(0.34 * shrink)) : at,
                (lance ? 0.22 : 0.28) * pulse * shrink, CORE, 0.95 * alpha);
        ArtsGeometry.glow(v, m, f.rotation, at, (lance ? 0.6 : 0.75) * shrink, SHEATH, 0.45 * alpha);

        if (end > 0) {
            // The impact: a white bloom that widens and fades.
            double burst = ArtsGeometry.easeOut(end);
            ArtsGeometry.glow(v, m, f.rotation, at, 0.35 + 0.8 * burst, CORE,
                    0.7 * (1.0 - burst) * f.presence);
        }
    }

    /** The in-flight tail: a few past positions, returned in camera space with the current one last. */
    private ArrayList<Vec3> trail(ArtsFrame f, Vec3 at) {
        // Keyed by the effect id so each shot keeps its own tail across frames.
        Trail trail = trails.computeIfAbsent(f.e.id(), id -> new Trail());
        // Sampled in world space, so the tail does not follow a moving camera.
        Vec3 world = f.world(at);
        trail.seen = f.now;
        // Sampling stops once the shot is ending, so the tail freezes while it shortens.
        if (f.now - trail.sampled >= TRAIL_INTERVAL && !f.ending) {
            trail.sampled = f.now;
            trail.points.addLast(world);
            while (trail.points.size() > TRAIL_KEEP) {
                trail.points.removeFirst();
            }
        }
        // Eviction only runs past 256 entries, and only drops trails unseen for over 40 time
        // units; the current one was just marked seen.
        if (trails.size() > 256) {
            // Drop the tails of shots not seen for a while.
            trails.values().removeIf(t -> f.now - t.seen > 40);
        }
        ArrayList<Vec3> out = new ArrayList<>(trail.points.size() + 1);
        for (Vec3 p : trail.points) {
            out.add(p.subtract(f.camera));
        }
        // The live position is appended unsampled so the ribbon always reaches the shot.
        out.add(at);
        return out;
    }

    // ---------------- part 3 — the ray ----------------

    private void ray(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        List<Vec3> pts = f.e.points();
        if (pts.size() < 2) {
            return;
        }
        double life = f.e.duration();
        // t runs 0 to 1 over the ray's duration; a zero duration gives infinity or NaN.
        double t = f.age / life;
        // Full strength until t = 0.25, then fades to zero by t = 1; the second factor fades in
        // over the first 1.5 age units.
        double alpha = (1.0 - ArtsGeometry.smooth((t - 0.25) / 0.75))
                * ArtsGeometry.smooth(f.age / 1.5);
        if (alpha <= 0.004) {
            return;
        }
        double narrow = 1.0 - 0.7 * ArtsGeometry.smooth(t);

        if (pass == 14 || pass == 2) {
            // Each leg of the beam as a slightly wavering ribbon.
            for (int i = 0; i + 1 < pts.size(); i++) {
                Vec3 a = pts.get(i).subtract(f.camera);
                Vec3 b = pts.get(i + 1).subtract(f.camera);
                ArrayList<Vec3> leg = new ArrayList<>(10);
                // Degenerate legs fall back to +Z so the sideways offset stays defined.
                Vec3 side = ArtsGeometry.perpendicular(b.subtract(a).lengthSqr() < 1.0e-8
                        ? new Vec3(0, 0, 1) : b.subtract(a).normalize());
                for (int j = 0; j <= 9; j++) {
                    double u = j / 9.0;
                    // The sin(u·π) factor pins both ends of each leg, so consecutive legs stay
                    // joined while the middle wavers.
                    leg.add(ArtsGeometry.lerp(a, b, u).add(side.scale(0.02
                            * Math.sin(u * 9.0 + f.age * 2.1 + i) * Math.sin(u * Math.PI))));
                }
                if (pass == 2) {
                    ArtsGeometry.ribbon(v, m, leg, u -> 0.4 * narrow, u -> 0.38 * alpha, DEEP,
                            -f.age * 0.3, 3.0);
                } else {
                    ArtsGeometry.ribbon(v, m, leg, u -> 0.25 * narrow, u -> 0.55 * alpha, SHEATH,
                            -f.age * 0.4, 3.0);
                    ArtsGeometry.ribbon(v, m, leg, u -> 0.1 * narrow, u -> 0.95 * alpha, CORE,
                            -f.age * 0.6, 3.0);
                }
            }
            return;
        }

        Vec3 start = pts.getFirst().subtract(f.camera);
        Vec3 hit = pts.getLast().subtract(f.camera);
        double flare = 1.0 - ArtsGeometry.smooth(t / 0.5);
        ArtsGeometry.glow(v, m, f.rotation, start, 0.3 + 0.3 * flare, CORE, 0.8 * alpha);
        ArtsGeometry.glow(v, m, f.rotation, hit, 0.35 + 0.6 * flare, CORE, 0.85 * alpha);
        ArtsGeometry.glow(v, m, f.rotation, hit, 1.0 * narrow, SHEATH, 0.35 * alpha);

        // The impact: sparks thrown outward from the hit point, falling as they go.
        for (int i = 0; i < 5; i++) {
            double a = ArtsGeometry.hash(f.seed(), i) * Math.PI * 2.0;
            double up = ArtsGeometry.hash(f.seed(), i + 10) * 0.8 + 0.1;
            // Sparks start at the hit point when t = 0 and ease outward.
            double out = (0.3 + 0.5 * ArtsGeometry.hash(f.seed(), i + 20)) * ArtsGeometry.easeOut(t);
            // The -0.4·t² term pulls sparks down as the ray ages.
            Vec3 p = hit.add(Math.cos(a) * out, up * out - 0.4 * t * t, Math.sin(a) * out);
            ArtsGeometry.glow(v, m, f.rotation, p, 0.05 + 0.03 * ArtsGeometry.hash(f.seed(), i + 30),
                    CORE, 0.8 * alpha * (1.0 - t));
        }
    }

    // ---------------- part 5 — the vanishing ----------------

    private void gone(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double t = f.age / f.e.duration();
        // Nothing is drawn once the effect's duration has passed.
        if (t >= 1.0) {
            return;
        }
        Vec3 at = f.origin;
        // Reaches zero at t = 0.8, before the effect ends.
        double shrink = 1.0 - ArtsGeometry.smooth(t / 0.8);
        if (pass == 1) {
            if (shrink <= 0.01) {
                return;
            }
            // An upright spindle, sized by tier, spinning faster as it shrinks away.
            double spin = f.age * (0.2 + 0.6 * t) + f.seed();
            Vec3 axis = new Vec3(0, 1, 0);
            double size = f.e.tier() == 1 ? 0.3 : f.e.tier() == 2 ? 0.16 : 0.2;
            ArtsGeometry.spindle(v, m, at.subtract(axis.scale(size * shrink)), at.add(axis.scale(size * shrink)),
                    0.11 * shrink, 0.5, 4, spin, SHEATH, 0.8 * shrink);
            return;
        }
        if (pass == 15) {
            // A flat ring widening and fading.
            ArtsGeometry.ring(v, m, at, new Vec3(0, 1, 0), 0.15 + 0.9 * ArtsGeometry.easeOut(t),
                    0.06 * (1.0 - t) + 0.01, 32, SHEATH, 0.6 * (1.0 - ArtsGeometry.smooth(t)), f.age * 0.05, 3.0);
            return;
        }
        // A flare peaking late, around t = 0.7.
        double flare = Math.exp(-Math.pow((t - 0.7) / 0.15, 2));
        ArtsGeometry.glow(v, m, f.rotation, at, 0.25 + 0.4 * flare, CORE,
                0.9 * Math.max(shrink * 0.6, flare) * (1.0 - ArtsGeometry.smooth((t - 0.75) / 0.25)));
    }

    // ---------------- part 4 — the muzzle flash ----------------

    private void flash(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double t = f.age / f.e.duration();
        if (t >= 1.0) {
            return;
        }
        // Placed a little ahead of the origin along the shot's recorded direction.
        Vec3 dir = f.e.vector().lengthSqr() < 1.0e-8 ? new Vec3(0, 0, 1) : f.e.vector().normalize();
        Vec3 at = f.origin.add(dir.scale(0.25));
        double alpha = 1.0 - ArtsGeometry.smooth(t);
        if (pass == 15) {
            // A ring facing the shot, widening as it moves forward.
            ArtsGeometry.ring(v, m, at.add(dir.scale(0.4 * ArtsGeometry.easeOut(t))), dir,
                    0.12 + 0.35 * ArtsGeometry.easeOut(t), 0.05 * (1.0 - t) + 0.01, 28, SHEATH,
                    0.7 * alpha, f.age * 0.1, 3.0);
            return;
        }
        ArtsGeometry.glow(v, m, f.rotation, at, 0.25 + 0.25 * ArtsGeometry.easeOut(t), CORE, 0.8 * alpha);
    }
}
