package dev.arcana.magic.arts.client.rapture;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.antimagic.client.AntiMagicFormClient;
import dev.arcana.magic.antimagic.client.AntiMagicLook;
import dev.arcana.magic.arts.client.ArtsCharge;
import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.ArtsShake;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Homing Rapture: a pearl of light that seeks its target trailing a line behind it, a turning cage
 * of rings while it carries the target, and a burst when it ends. The anti-magic form swaps the
 * light for smoke and thinner lines.
 */
public final class HomingRaptureLook implements ArtsLook {

    // ---- palette -----------------------------------------------------------------------------

    private static final int CORE = 0xFFFBF0;
    private static final int WARM = 0xFFE9B8;
    private static final int GOLD = 0xFFD27A;
    private static final int EMBER = 0xFF9A4A;
    private static final int DARK = 0x1C140A;
    private static final int INK = 0x07030A;
    private static final int SOOT = 0x1A0B10; // the murk of the anti-magic form
    private static final double TAU = 6.283185307179586;

    /** Everything the line remembers about one projectile between frames. */
    private static final class Trail {
        final ArrayDeque<Vec3> points = new ArrayDeque<>(); // trail points in world space, oldest first
        Vec3 head; // the head position this frame (world space)
        Vec3 offset = Vec3.ZERO; // correction easing the head back onto the reported path
        Vec3 origin = Vec3.ZERO, velocity = Vec3.ZERO; // the last report the head is extrapolated from
        long born = Long.MIN_VALUE; // …and the birth time of that report
        double seen = Double.NaN; // the time of the last frame this trail was updated
        double tick = Double.NaN; // the last game tick on which a point was laid
        boolean ended; // the flight has ended
    }

    private final Map<UUID, Trail> trails = new HashMap<>();
    private final Map<UUID, Double> shaken = new HashMap<>(); // which effects already shook the camera
    private double pruned = Double.NaN;

    @Override
    public int passes(ArtsFrame f) {
        boolean dark = dark(f);
        // While charging, the ring pass 14 and the charge passes are always drawn; the smoke pass
        // 0 is added only in the anti-magic form.
        if (f.charging()) return ArtsCharge.PASSES | ArtsGeometry.mask(14) | (dark ? ArtsGeometry.mask(0) : 0);
        int light = switch (f.part()) {
            // The blast and the eruption also draw shells.
            case 3, 7 -> ArtsGeometry.mask(13, 14, 19);
            default -> ArtsGeometry.mask(13, 14);
        };
        // The anti-magic form adds the smoke and ink passes.
        return dark ? light | ArtsGeometry.mask(0, 2) : light;
    }

    private static boolean dark(ArtsFrame f) {
        return AntiMagicFormClient.anti(f.owner);
    }

    @Override
    public int fade() { return 10; }

    @Override
    public void frame(ArtsFrame f) {
        if (f.charging()) return;
        // Pruning runs at most once per 40 time units, or right away when the clock jumps back or
        // forward by more than that, since the test uses the absolute gap.
        if (Double.isNaN(pruned) || Math.abs(f.now - pruned) > 40) prune(f.now);

        int part = f.part();
        // Shake the camera once when the blast lands.
        if (part == 3 && !shaken.containsKey(f.e.id())) {
            shaken.put(f.e.id(), f.now);
            // Strength and the second value both grow with the tier: tier 0 gives 0.55 and 70,
            // tier 2 gives 1.05 and 90.
            ArtsShake.add(f.world(f.origin), (float) (0.55 + 0.25 * f.e.tier()), 70 + 10 * f.e.tier(), 18);
        }
        // Only the seek (0) and the carry parts (1 and 8) keep a trail; every other part stops
        // here after the one-time shake.
        if (part != 0 && part != 1 && part != 8) return;
        Trail t = trails.computeIfAbsent(f.e.id(), k -> new Trail());
        Vec3 raw = raw(f);

        // A new trail, or a long unseen gap: start over rather than draw a line across it.
        if (Double.isNaN(t.seen) || f.now - t.seen > 3 || f.now < t.seen - 1) {
            t.points.clear();
            t.offset = Vec3.ZERO;
            t.head = raw;
            t.tick = Math.floor(f.now);
            t.ended = f.ending;
            remember(t, f);
            t.seen = f.now;
            return;
        }
        // The gap is clamped to 0..3, so the offset decay below never runs backwards and never
        // uses more than three units of time.
        double dt = Math.clamp(f.now - t.seen, 0, 3);

        if (part == 0) {
            // When the report changes, carry the jump between the old forecast and the new
            // position as an offset instead of snapping the head.
            if (f.ending && !t.ended) {
                // The jump is measured as where the old report forecast the head, minus where the
                // ended flight now puts it; adding it to the offset keeps the head where it was
                // drawn last frame.
                t.offset = t.offset.add(extrapolate(t, f.now).subtract(raw));
                t.ended = true;
            } else if (!f.ending && (f.e.born() != t.born || !f.e.origin().equals(t.origin))) {
                // A report counts as new when its birth time or its origin differs from the
                // remembered one; the head keeps its drawn spot and then eases onto the new path.
                t.offset = t.offset.add(extrapolate(t, f.now).subtract(raw));
                remember(t, f);
            }
            // With 0.3 per unit of time, an offset of 1.0 falls to 0.3 after one unit and to about
            // 0.09 after two, the same whatever the frame rate.
            t.offset = t.offset.scale(Math.pow(0.3, dt)); // the correction decays toward zero
        } else {
            // The carry follows the true position, so it needs no correction.
            t.offset = Vec3.ZERO;
        }
        t.head = raw.add(t.offset);
        t.seen = f.now;

        // One point per game tick.
        if (Math.floor(f.now) > t.tick) {
            t.tick = Math.floor(f.now);
            if (f.ending) {
                // Once ended, nothing new is laid; the tail shrinks by one point each tick.
                if (!t.points.isEmpty()) t.points.removeFirst();
            } else {
                t.points.addLast(t.head);
                // Points are dropped from the oldest end, so the deque keeps at most 9 points for
                // the seek and 14 for the carry.
                int keep = part == 0 ? 9 : 14; // the seek keeps a shorter trail
                while (t.points.size() > keep) t.points.removeFirst();
            }
        }
    }

    /** Where the head is now, in world space: the forecast flight for the seek, the target's body for the carry. */
    private static Vec3 raw(ArtsFrame f) {
        // While the seek flies the head follows the forecast flight position; once it ends, the
        // head goes to the reported origin.
        if (f.part() == 0) return f.world(f.ending ? f.origin : f.flight());
        if (f.ending) return f.world(f.origin);
        // The carry sits at 0.55 of the target's height; with no target it falls back to 0.9 above
        // the origin.
        if (f.target != null) return f.world(f.body).add(0, f.targetHeight * 0.55, 0);
        return f.world(f.origin).add(0, 0.9, 0);
    }

    /** Adopt the current report's clock: its birth time, origin and velocity. */
    private static void remember(Trail t, ArtsFrame f) {
        t.born = f.e.born();
        t.origin = f.e.origin();
        t.velocity = f.e.vector();
    }

    /** Where the last report said the body would be now, from that report's own position and velocity. */
    private static Vec3 extrapolate(Trail t, double now) {
        // Linear forecast: with the report born at 100, origin (0,0,0) and velocity (0.5,0,0), at
        // now 104 it gives (2,0,0).
        return t.origin.add(t.velocity.scale(now - t.born));
    }

    private void prune(double now) {
        pruned = now;
        // Trails unseen for more than 40 time units are dropped, and so are trails whose seen time
        // is still NaN.
        trails.values().removeIf(t -> Double.isNaN(t.seen) || Math.abs(now - t.seen) > 40);
        // Shake marks are kept for 200 time units, much longer than trails, so a blast seen again
        // within that window does not shake the camera a second time.
        shaken.values().removeIf(at -> Math.abs(now - at) > 200);
    }

    @Override
    public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        if (f.charging()) {
            // During charging, gather only draws on passes 13, 14 and 0, and the shared charge
            // effect is left out of 14 and 0, so the two never draw on the same opaque pass.
            if (pass == 14 || pass == 13 || pass == 0) gather(pass, v, m, f);
            if (pass != 14 && pass != 0)
                ArtsCharge.draw(pass, v, m, f, GOLD, DARK);
            return;
        }
        switch (f.part()) {
            case 0 -> seek(pass, v, m, f);
            case 1, 8 -> carry(pass, v, m, f);
            case 2 -> flash(pass, v, m, f, Math.max(0.8, f.e.radius()), 12, 2.4, true);
            case 3 -> blast(pass, v, m, f);
            case 4 -> flash(pass, v, m, f, 0.45, 6, 1.2, false);
            case 5 -> fizzle(pass, v, m, f);
            case 6 -> flash(pass, v, m, f, Math.max(0.8, f.e.radius()), 10, 2.0, false);
            case 7 -> erupt(pass, v, m, f);
            case 9 -> flash(pass, v, m, f, Math.max(1.2, f.e.radius()) * 1.3, 16, 3.4, true);
            default -> { }
        }
    }

    // ---- the seek ----------------------------------------------------------------------------

    private void seek(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        Trail t = trails.get(f.e.id());
        double a = f.presence;
        // The frame method lays the trail, so seek draws nothing until the trail has a head;
        // near-zero presence is also skipped.
        if (t == null || t.head == null || a <= 0.004) return;
        int tier = f.e.tier();
        // The head grows with the tier and shrinks as the flight ends.
        double s = (tier == 2 ? 0.34 : tier == 1 ? 0.28 : 0.24) * (f.ending ? 1 - 0.6 * f.endProgress : 1);
        Vec3 head = t.head.subtract(f.camera);
        boolean dark = dark(f);

        if (pass == 13) {
            // A soft throb, so the pearl reads as alive.
            double throb = 1 + 0.12 * Math.sin(f.now * 0.9 + (f.seed() & 63));
            if (dark) {
                ArtsGeometry.glow(v, m, f.rotation, head, s * 1.7 * throb, WARM, 0.30 * a);
                ArtsGeometry.glow(v, m, f.rotation, head, s * 0.75, CORE, 0.85 * a);
            } else {
                ArtsGeometry.glow(v, m, f.rotation, head, s * 3.2 * throb, WARM, 0.42 * a);
                ArtsGeometry.glow(v, m, f.rotation, head, s * 1.2, CORE, 0.9 * a);
            }
            return;
        }

        double far = head.length();
        Vec3 dir = direction(t, f);

        if (pass == 0) {
            darkHead(v, m, f, head, s, a);
            // Puffs along the trail are only drawn within 48 blocks of the camera.
            smoke(v, m, f, t, head, s, a, far < 48);
            return;
        }
        if (pass == 2) {
            ArtsGeometry.spindle(v, m, head.subtract(dir.scale(s * 2.6)), head.add(dir.scale(s * 1.2)), s * 0.62, 0.62, 6, f.now * 0.35, INK, a * clear(head));
            return;
        }
        if (dark) {
            // Fewer tube sides past 96 blocks, where the detail cannot be seen.
            thread(v, m, f, t, head, s, a, far > 96 ? 3 : 5);
            ArtsGeometry.spindle(v, m, head.subtract(dir.scale(s * 1.8)), head.add(dir.scale(s * 0.8)), s * 0.26, 0.62, 6, f.now * 0.35, CORE, 0.9 * a);
            if (far < 96) glint(v, m, head, s * 0.7, f.now + (f.seed() & 255), 0.8 * a);
            return;
        }
        trail(v, m, f, t, head, s, a, far > 96 ? 4 : 6);
        ArtsGeometry.spindle(v, m, head.subtract(dir.scale(s * 2.4)), head.add(dir.scale(s * 1.1)), s * 0.45, 0.62, 6, f.now * 0.35, CORE, 0.95 * a);
        // Motes only up close.
        if (far < 96) glint(v, m, head, s, f.now + (f.seed() & 255), a);
    }

    /** The head in the anti-magic form: a slowly swelling puff of soot. */
    private static void darkHead(VertexConsumer v, Matrix4f m, ArtsFrame f, Vec3 head, double s, double a) {
        int seed = f.seed();
        double swell = 1 + 0.12 * Math.sin(f.now * (0.5 + 0.3 * ArtsGeometry.hash(seed, 11)) + ArtsGeometry.hash(seed, 12) * TAU);
        AntiMagicLook.puff(v, m, head, s * 1.45 * swell, SOOT, 0.9 * a * clear(head),
            f.now * (0.04 + 0.04 * ArtsGeometry.hash(seed, 13)) + ArtsGeometry.hash(seed, 14) * TAU);
    }

    /** The trail in the anti-magic form: a smoke ribbon along the spine, optionally with puffs on some of its points. */
    private static void smoke(VertexConsumer v, Matrix4f m, ArtsFrame f, Trail t, Vec3 head, double s, double a, boolean lumps) {
        List<Vec3> spine = spine(f, t, head);
        if (spine == null) return;
        smokeTube(v, m, spine, 6, u -> s * (0.35 + 0.95 * Math.pow(1 - u, 0.7)),
            u -> 0.7 * a * Math.pow(u, 0.8), -f.now * 0.12);
        if (!lumps) return;
        // Puffs on a stable, position-seeded subset of the trail points.
        int n = t.points.size();
        int i = 0;
        for (Vec3 p : t.points) {
            i++;
            // The key comes from the point's world position, so each point keeps its puff, or its
            // lack of one, for as long as it stays in the trail.
            int key = Float.floatToIntBits((float) (p.x * 0.731 + p.y * 1.37 + p.z * 0.593)) ^ f.seed();
            // About 40% of the points get a puff, if the hash is spread evenly over 0..1.
            if (ArtsGeometry.hash(key, 0) > 0.4) continue;
            // The index is 1-based, so u runs from 1/n for the oldest point up to 1 for the
            // newest; the newest puffs are the most opaque, and the older ones are larger and
            // lifted higher.
            double u = (double) i / n;
            double old = 1 - u;
            Vec3 centre = p.subtract(f.camera).add(0, 0.2 * old * old * (0.5 + ArtsGeometry.hash(key, 1)), 0);
            AntiMagicLook.puff(v, m, centre,
                s * (0.6 + 1.1 * old) * (0.8 + 0.4 * ArtsGeometry.hash(key, 2)),
                SOOT, 0.45 * a * u * clear(centre),
                ArtsGeometry.hash(key, 3) * TAU + f.now * 0.02, 4, 7);
        }
    }

    /**
     * A smoke tube along a camera-relative spine. Each vertex's alpha is scaled by how much its
     * outward direction faces the camera, so the tube reads round, and fades out near the camera.
     */
    private static void smokeTube(VertexConsumer v, Matrix4f m, List<Vec3> spine, int sides, DoubleUnaryOperator radius, DoubleUnaryOperator alpha, double uOffset) {
        int n = spine.size();
        if (n < 2) return;
        Vec3 normal = null;
        Vec3[] ring0 = new Vec3[sides + 1], ring1 = new Vec3[sides + 1];
        double[] fade0 = new double[sides + 1], fade1 = new double[sides + 1];
        for (int i = 0; i < n; i++) {
            // The last ring reuses the tangent of the segment before it, since it has no next
            // point.
            Vec3 tangent = i < n - 1 ? spine.get(i + 1).subtract(spine.get(i)) : spine.get(i).subtract(spine.get(i - 1));
            // A zero-length segment from two equal points would normalize to NaN, so it falls back
            // to straight up.
            tangent = tangent.lengthSqr() < 1.0e-10 ? new Vec3(0, 1, 0) : tangent.normalize();
            // Parallel-transport the normal along the spine so the rings do not twist.
            if (normal == null) normal = ArtsGeometry.perpendicular(tangent);
            else {
                // Removing the part of the previous normal that lies along the new tangent keeps
                // the frame close to last ring's; if they line up a fresh perpendicular is taken.
                normal = normal.subtract(tangent.scale(normal.dot(tangent)));
                normal = normal.lengthSqr() < 1.0e-8 ? ArtsGeometry.perpendicular(tangent) : normal.normalize();
            }
            Vec3 binormal = tangent.cross(normal);
            double u = (double) i / (n - 1);
            double r = radius.applyAsDouble(u), base = alpha.applyAsDouble(u);
            for (int k = 0; k <= sides; k++) {
                double angle = k * TAU / sides;
                Vec3 dir = normal.scale(Math.cos(angle)).add(binormal.scale(Math.sin(angle)));
                Vec3 p = spine.get(i).add(dir.scale(r));
                double len = p.length();
                // Facing is how closely the vertex's outward direction lines up with the line of
                // sight, so the edges of the tube's silhouette fade out; a vertex at the camera
                // counts as fully facing.
                double facing = len < 1.0e-6 ? 1 : Math.abs(dir.dot(p.scale(1 / len)));
                ring1[k] = p;
                fade1[k] = base * Math.pow(facing, 1.4) * clear(p);
            }
            if (i > 0) {
                // Texture u steps by 1.5 per unit of spine length and is shifted by the scroll
                // offset, so the smoke flows along the tube.
                double u0 = uOffset + (u - 1.0 / (n - 1)) * 1.5, u1 = uOffset + u * 1.5;
                for (int k = 0; k < sides; k++) {
                    double a0 = (double) k / sides, a1 = (double) (k + 1) / sides;
                    ArtsGeometry.vertex(v, m, ring0[k], u0, a0, SOOT, fade0[k]);
                    ArtsGeometry.vertex(v, m, ring1[k], u1, a0, SOOT, fade1[k]);
                    ArtsGeometry.vertex(v, m, ring1[k + 1], u1, a1, SOOT, fade1[k + 1]);
                    ArtsGeometry.vertex(v, m, ring0[k + 1], u0, a1, SOOT, fade0[k + 1]);
                }
            }
            // Swapping the buffers lets this ring become the start of the next segment without
            // allocating new arrays.
            Vec3[] swap = ring0; ring0 = ring1; ring1 = swap;
            double[] swapFade = fade0; fade0 = fade1; fade1 = swapFade;
        }
    }

    /** The trail in the anti-magic form: a thin thread, widest and brightest at the head. */
    private static void thread(VertexConsumer v, Matrix4f m, ArtsFrame f, Trail t, Vec3 head, double s, double a, int sides) {
        List<Vec3> spine = spine(f, t, head);
        if (spine == null) return;
        ArtsGeometry.tube(v, m, spine, sides,
            u -> s * (0.015 + 0.16 * u * u), u -> 0.75 * a * Math.pow(u, 2.4), GOLD, -f.now * 0.26, 2);
    }

    /** Fades geometry out as it nears the camera. */
    private static double clear(Vec3 relative) {
        // Fully hidden within 1.5 blocks of the camera, and rising smoothly to full over the next
        // 4.5 blocks, at 6 blocks.
        return ArtsGeometry.smooth((relative.length() - 1.5) / 4.5);
    }

    /** The trail points and the head as one camera-relative spine, or null when it has fewer than two points. */
    private static List<Vec3> spine(ArtsFrame f, Trail t, Vec3 head) {
        if (t.points.isEmpty()) return null;
        ArrayList<Vec3> spine = new ArrayList<>(t.points.size() + 1);
        for (Vec3 p : t.points) spine.add(p.subtract(f.camera));
        // The head is added only when it is more than 0.01 from the newest point, so no
        // zero-length end segment is made.
        if (spine.get(spine.size() - 1).distanceToSqr(head) > 1.0e-4) spine.add(head);
        // A trail of one point that matches the head gives only one point, too few for a tube.
        return spine.size() < 2 ? null : spine;
    }

    // ---- the carry ----------------------------------------------------------------------------

    /**
     * The carried target: a bright core with three rings turning on different axes around the
     * body. While climbing (part 8) everything swells and pulses faster as it rises.
     */
    private void carry(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        Trail t = trails.get(f.e.id());
        double a = f.presence;
        if (t == null || t.head == null || a <= 0.004) return;
        boolean lift = f.part() == 8;
        // The climb swells in over 26 ticks of age.
        double rise = lift ? ArtsGeometry.smooth(f.age / 26.0) : 0;
        int tier = f.e.tier();
        Vec3 c = t.head.subtract(f.camera);
        double body = Math.max(f.targetWidth, f.targetHeight * 0.6);
        // When the viewer is the one carried, the body glow and glint are skipped and the rest dimmed.
        boolean own = f.ownView();
        Vec3 dir = direction(t, f);
        Vec3 core = c.add(0, f.targetHeight * 0.45 + 0.3, 0).add(dir.scale(0.25));
        double s = (0.30 + 0.06 * tier) * (1 + 0.5 * rise);

        boolean dark = dark(f);
        // Rings and the body puff are dimmed to a quarter when the viewer is the one carried.
        double view = own ? 0.25 : 1.0;
        if (pass == 13) {
            double throb = 1 + (0.1 + 0.25 * rise) * Math.sin(f.now * (0.8 + 1.4 * rise));
            if (dark) {
                if (!own) ArtsGeometry.glow(v, m, f.rotation, c, body * (0.9 + 0.4 * rise) * throb, WARM, (0.08 + 0.10 * rise) * a);
                ArtsGeometry.glow(v, m, f.rotation, core, s * 1.8 * throb, WARM, 0.32 * a);
                ArtsGeometry.glow(v, m, f.rotation, core, s * 0.8, CORE, 0.9 * a);
                return;
            }
            if (!own) ArtsGeometry.glow(v, m, f.rotation, c, body * (1.25 + 0.6 * rise) * throb, WARM, (0.24 + 0.20 * rise) * a);
            ArtsGeometry.glow(v, m, f.rotation, core, s * 3.4 * throb, WARM, 0.45 * a);
            ArtsGeometry.glow(v, m, f.rotation, core, s * 1.3, CORE, 0.95 * a);
            return;
        }

        double width = 0.42 + 0.1 * tier + 0.15 * rise;
        if (pass == 0) {
            darkHead(v, m, f, core, s, a);
            smoke(v, m, f, t, c, width * 0.7, a * (own ? 0.35 : 1.0), true);
            AntiMagicLook.puff(v, m, c, body * (0.85 - 0.15 * rise) + 0.2, SOOT,
                (0.2 + 0.12 * rise) * a * view * clear(c), f.now * 0.03 + ArtsGeometry.hash(f.seed(), 15) * TAU);
            return;
        }
        // In the anti-magic form the thread is drawn only on pass 14; the light trail is drawn on
        // every pass it reaches, pass 2 included.
        if (dark && pass == 14) thread(v, m, f, t, c, width, a * (own ? 0.35 : 1.0), 5);
        else if (!dark) trail(v, m, f, t, c, width, a * (own ? 0.35 : 1.0), 6);
        if (pass == 2) {
            ArtsGeometry.spindle(v, m, core.subtract(dir.scale(s * 2.6)), core.add(dir.scale(s * 1.2)), s * 0.62, 0.62, 6, f.now * 0.35, INK, a);
        } else {
            ArtsGeometry.spindle(v, m, core.subtract(dir.scale(s * (dark ? 1.8 : 2.4))), core.add(dir.scale(s * (dark ? 0.8 : 1.1))),
                s * (dark ? 0.26 : 0.45), 0.62, 6, f.now * 0.35, CORE, (dark ? 0.9 : 0.95) * a);
        }
        for (int k = 0; k < 3; k++) {
            int seed = f.seed() + k * 131;
            Vec3 start = new Vec3(ArtsGeometry.hash(seed, 1) - 0.5, ArtsGeometry.hash(seed, 2) - 0.5, ArtsGeometry.hash(seed, 3) - 0.5);
            // The axis has 0.8 added to its height, so it leans upward and the rings tilt about a
            // mostly upright axis.
            Vec3 axis = new Vec3(ArtsGeometry.hash(seed, 4) - 0.5, ArtsGeometry.hash(seed, 5) - 0.5 + 0.8, ArtsGeometry.hash(seed, 6) - 0.5);
            // A start vector near zero cannot be normalized, so it falls back to straight up.
            if (start.lengthSqr() < 1.0e-4) start = new Vec3(0, 1, 0);
            // Alternate rings turn in opposite directions.
            Vec3 normal = ArtsGeometry.rotate(start.normalize(), axis.normalize(), f.now * (0.12 + 0.1 * ArtsGeometry.hash(seed, 7)) * (k % 2 == 0 ? 1 : -1));
            double r = (body * 0.62 + 0.3 + 0.12 * k) * (1 - 0.25 * rise);
            double w = 0.09 + 0.03 * rise;
            if (pass == 2) ArtsGeometry.ring(v, m, c, normal, r, w * 2.0, 28, INK, (0.8 + 0.2 * rise) * a * view, f.now * 0.05, 1.0);
            else ArtsGeometry.ring(v, m, c, normal, r, dark ? w * 0.45 : w, 28, k == 0 ? CORE : GOLD, (0.7 + 0.3 * rise) * a * view, f.now * 0.05, 1.0);
        }
        if (pass == 14 && c.length() < 96 && !own) glint(v, m, core, dark ? s * 0.7 : s, f.now + (f.seed() & 255), dark ? 0.8 * a : a);
    }

    /** The way the head is pointing: the reported vector for the seek, otherwise the line from a few points back to the head. */
    private static Vec3 direction(Trail t, ArtsFrame f) {
        // The seek uses the reported vector while it is not near zero.
        if (f.part() == 0 && f.e.vector().lengthSqr() > 1.0e-6) return f.e.vector().normalize();
        // Measure against a point a few ticks back rather than the last one, which is too close to be stable.
        Vec3 back = null;
        Iterator<Vec3> it = t.points.descendingIterator();
        // Steps back up to three points from the newest; with fewer points it uses the oldest one
        // it finds.
        for (int k = 0; it.hasNext() && k < 3; k++) back = it.next();
        if (back != null && t.head.distanceToSqr(back) > 1.0e-4) return t.head.subtract(back).normalize();
        // Last fallback is straight up, so callers always get a unit vector.
        return f.e.vector().lengthSqr() > 1.0e-6 ? f.e.vector().normalize() : new Vec3(0, 1, 0);
    }

    /** The trail in light: a wide gold tube with a thinner bright core, both widening toward the head. */
    private static void trail(VertexConsumer v, Matrix4f m, ArtsFrame f, Trail t, Vec3 head, double s, double a, int sides) {
        List<Vec3> spine = spine(f, t, head);
        if (spine == null) return;
        double scroll = -f.now * 0.2;
        ArtsGeometry.tube(v, m, spine, sides,
            u -> s * (0.05 + 1.10 * Math.pow(u, 0.8)), u -> 0.34 * a * u * u, GOLD, scroll, 1.5);
        ArtsGeometry.tube(v, m, spine, Math.max(4, sides - 1), u -> s * (0.03 + 0.36 * u),
            u -> 0.9 * a * Math.pow(u, 1.6), CORE, scroll * 1.3, 2);
    }

    /** A slowly turning cross of two thin spindles facing the camera. */
    private static void glint(VertexConsumer v, Matrix4f m, Vec3 p, double s, double clock, double a) {
        Vec3 view = p.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : p.normalize();
        Vec3 x = ArtsGeometry.perpendicular(view);
        Vec3 y = view.cross(x);
        double turn = clock * 0.09;
        double span = s * 3.2;
        for (int k = 0; k < 2; k++) {
            double head = turn + k * Math.PI / 2;
            Vec3 along = x.scale(Math.cos(head)).add(y.scale(Math.sin(head)));
            ArtsGeometry.spindle(v, m, p.subtract(along.scale(span)), p.add(along.scale(span)),
                s * 0.07, 0.5, 4, 0.0, GOLD, 0.75 * a);
        }
    }

    // ---- the burst ---------------------------------------------------------------------------

    /** A seeded direction on the unit sphere, mirrored into the hemisphere around n when half is set. */
    private static Vec3 spray(int seed, int i, Vec3 n, boolean half) {
        // Height is uniform in −1..1 and the angle is uniform, which spreads points evenly over
        // the sphere's area.
        double y = ArtsGeometry.hash(seed, i * 5 + 1) * 2 - 1;
        double a = ArtsGeometry.hash(seed, i * 5 + 2) * TAU;
        double r = Math.sqrt(Math.max(0, 1 - y * y));
        Vec3 d = new Vec3(Math.cos(a) * r, y, Math.sin(a) * r);
        // Directions on the wrong side of n are reflected across the plane perpendicular to n,
        // which keeps them spread evenly over the half sphere.
        if (half && d.dot(n) < 0) d = d.subtract(n.scale(2 * d.dot(n)));
        return d;
    }

    /** A short flash: a glow, an expanding ring on the effect's axis and a spray of sparks, all fading together. */
    private static void flash(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f, double size, int sparks, double reach, boolean forward) {
        double t = Math.max(0, f.age);
        double life = f.e.duration();
        // Progress is clamped, so the fade reaches zero at the end of the duration and holds
        // there.
        double k = Math.clamp(t / life, 0, 1);
        double fade = (1 - k) * (1 - k);
        Vec3 c = f.origin;
        Vec3 n = f.e.vector().lengthSqr() > 1.0e-6 ? f.e.vector().normalize() : new Vec3(0, 1, 0);
        boolean dark = dark(f);
        int seed = f.seed();

        if (pass == 13) {
            double flash = dark ? 0.55 : 1.0;
            ArtsGeometry.glow(v, m, f.rotation, c, size * (1.4 + 1.2 * ArtsGeometry.easeOut(t / 5)) * flash, CORE, Math.max(0, 1 - t / 5) * (dark ? 0.75 : 0.95));
            ArtsGeometry.glow(v, m, f.rotation, c, size * 2.6 * flash, WARM, (dark ? 0.3 : 0.5) * fade);
            return;
        }
        if (pass == 0) {
            double grow = ArtsGeometry.easeOut(t / (life * 0.5));
            double near = clear(c);
            AntiMagicLook.puff(v, m, c, size * (0.28 + 0.42 * grow), SOOT, 0.8 * fade * near,
                ArtsGeometry.hash(seed, 90) * TAU + f.now * 0.05);
            for (int i = 0; i < 4; i++) {
                Vec3 d = spray(seed, i + 50, n, true);
                double go = reach * (0.3 + 0.3 * ArtsGeometry.hash(seed, i + 70)) * ArtsGeometry.easeOut(t / (life * 0.6));
                AntiMagicLook.puff(v, m, c.add(d.scale(go)), size * (0.12 + 0.18 * grow) * (0.7 + 0.6 * ArtsGeometry.hash(seed, i + 80)),
                    SOOT, 0.6 * fade * near, ArtsGeometry.hash(seed, i + 85) * TAU);
            }
            return;
        }
        double width = 0.16 * (1 - k) + 0.03;
        if (pass == 2)
            ArtsGeometry.ring(v, m, c, n, size * (0.5 + 1.7 * ArtsGeometry.easeOut(t / (life * 0.7))), width * 2.2, 32, INK, 0.8 * fade, 0.0, 1.0);
        else
            ArtsGeometry.ring(v, m, c, n, size * (0.5 + 1.7 * ArtsGeometry.easeOut(t / (life * 0.7))), dark ? width * 0.5 : width, 32, CORE, 0.85 * fade, 0.0, 1.0);
        // Sparks along the normal, slowing as they spread.
        for (int i = 0; i < sparks; i++) {
            Vec3 d = spray(seed, i, n, true);
            // Forward flashes bend every spark toward n by adding 0.6 of it before normalizing.
            if (forward) d = d.add(n.scale(0.6)).normalize();
            double go = reach * (0.6 + 0.6 * ArtsGeometry.hash(seed, i * 3 + 7)) * ArtsGeometry.easeOut(t / (life * 0.55));
            Vec3 tip = c.add(d.scale(go));
            // The tail sits 0.6 to 1.0 behind the tip, but never behind the centre.
            Vec3 tail = c.add(d.scale(Math.max(0, go - 0.6 - 0.4 * ArtsGeometry.hash(seed, i * 3 + 8))));
            if (pass == 2)
                ArtsGeometry.tube(v, m, List.of(tail, tip), 3, u -> 0.05 + 0.08 * u, u -> 0.55 * fade * (0.3 + 0.7 * u), INK, 0, 1);
            else
                ArtsGeometry.tube(v, m, List.of(tail, tip), 3, u -> 0.020 + 0.045 * u, u -> fade * (0.3 + 0.7 * u), GOLD, 0, 1);
        }
    }

    // ---- the fizzle --------------------------------------------------------------------------

    /** A fizzle: a few embers drifting up and out from the origin and fading. */
    private static void fizzle(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double t = Math.max(0, f.age);
        double k = Math.clamp(t / f.e.duration(), 0, 1);
        Vec3 c = f.origin;
        int seed = f.seed();
        boolean dark = dark(f);
        if (pass == 2) return;
        for (int i = 0; i < 7; i++) {
            Vec3 d = spray(seed, i + 20, new Vec3(0, 1, 0), true);
            // The embers spread out by 1/1.4 of the way through, and keep rising 0.6 blocks over
            // the whole life.
            Vec3 p = c.add(d.scale((0.5 + 0.6 * ArtsGeometry.hash(seed, i + 40)) * ArtsGeometry.easeOut(k * 1.4))).add(0, 0.6 * k, 0);
            double a = (1 - k) * (1 - k) * (0.55 + 0.45 * Math.sin(t * 1.3 + i * 2.1));
            if (pass == 0) AntiMagicLook.puff(v, m, p, (0.07 + 0.05 * ArtsGeometry.hash(seed, i + 60)) * (1 - 0.4 * k), SOOT, 0.8 * (1 - k), ArtsGeometry.hash(seed, i + 65) * TAU);
            else if (pass == 13) ArtsGeometry.glow(v, m, f.rotation, p, (0.1 + 0.08 * ArtsGeometry.hash(seed, i + 60)) * (dark ? 0.6 : 1), GOLD, a * 0.8);
            else ArtsGeometry.spindle(v, m, p.subtract(d.scale(0.12)), p.add(d.scale(0.12)), 0.025, 0.5, 4, 0, CORE, a);
        }
        if (pass == 0) AntiMagicLook.puff(v, m, c, 0.35 * (1 - k), SOOT, 0.8 * (1 - k), f.now * 0.05);
        if (pass == 13) ArtsGeometry.glow(v, m, f.rotation, c, 0.6 * (1 - k) * (dark ? 0.55 : 1), CORE, (1 - k) * 0.7);
    }

    /**
     * The eruption at the target: a flat ring at its feet and a tilted ring at its centre
     * expanding, a glow, a shell, and puffs of smoke in the anti-magic form. Dimmed when the
     * viewer is the caster or the target.
     */
    private static void erupt(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double t = Math.max(0, f.age);
        double R = f.e.radius();
        double k = Math.clamp(t / f.e.duration(), 0, 1);
        double fade = Math.pow(1 - k, 1.5);
        Vec3 c = f.target != null ? f.body.add(0, f.targetHeight * 0.85, 0) : f.origin;
        boolean dark = dark(f);
        // The target is compared by identity with the camera entity.
        boolean mine = f.target != null && f.target == Minecraft.getInstance().getCameraEntity();
        double view = f.ownView() ? 0.3 : 1;
        // Haze is cut to 0.3 in the viewer's own view, and to 0.45 when the target is the camera
        // entity.
        double haze = f.ownView() ? 0.3 : mine ? 0.45 : 1;
        double lo = 0.32 * (1 - k) + 0.04, hi = 0.20 * (1 - k) + 0.03;
        Vec3 tilt = new Vec3(ArtsGeometry.hash(f.seed(), 7) - 0.5, 0.9, ArtsGeometry.hash(f.seed(), 8) - 0.5).normalize();

        switch (pass) {
            case 0 -> {
                int seed = f.seed();
                for (int i = 0; i < 12; i++) {
                    // Each puff starts at its own delay and lives for its own span.
                    double s = (t - 3.0 * ArtsGeometry.hash(seed, 400 + i)) / (12.0 + 8.0 * ArtsGeometry.hash(seed, 420 + i));
                    if (s <= 0 || s >= 1) continue;
                    Vec3 d = spray(seed, i + 440, new Vec3(0, 1, 0), true);
                    Vec3 at = c.add(d.scale(R * (0.15 + 0.4 * ArtsGeometry.easeOut(s)) * (0.7 + 0.5 * ArtsGeometry.hash(seed, 460 + i)))).add(0, 0.4 * s, 0);
                    AntiMagicLook.puff(v, m, at, 0.14 + 0.22 * ArtsGeometry.easeOut(s) * (0.7 + 0.6 * ArtsGeometry.hash(seed, 480 + i)),
                        SOOT, 0.55 * Math.sin(Math.PI * s) * haze * clear(at),
                        ArtsGeometry.hash(seed, 500 + i) * TAU + f.now * 0.02);
                }
            }
            case 2 -> {
                ArtsGeometry.ring(v, m, c.add(0, -0.5, 0), new Vec3(0, 1, 0), R * (0.3 + 1.5 * ArtsGeometry.easeOut(t / 11)),
                    lo * 2.2, 44, INK, 0.75 * fade * view, f.now * 0.03, 2.0);
                // The tilted ring starts two ticks after the flat one and fades in over two ticks.
                ArtsGeometry.ring(v, m, c, tilt, R * (0.2 + 1.2 * ArtsGeometry.easeOut((t - 2) / 11)), hi * 2.2, 40, INK,
                    0.65 * fade * ArtsGeometry.smooth(t / 2) * view, f.now * 0.04, 2.0);
            }
            case 13 -> ArtsGeometry.glow(v, m, f.rotation, c, R * (dark ? 0.7 : 1.4),
                CORE, Math.max(0, 1 - t / 5) * (dark ? 0.45 : 0.9));
            case 14 -> {
                ArtsGeometry.ring(v, m, c.add(0, -0.5, 0), new Vec3(0, 1, 0), R * (0.3 + 1.5 * ArtsGeometry.easeOut(t / 11)),
                    dark ? lo * 0.45 : lo, 44, CORE, 0.85 * fade, f.now * 0.03, 2.0);
                ArtsGeometry.ring(v, m, c, tilt, R * (0.2 + 1.2 * ArtsGeometry.easeOut((t - 2) / 11)),
                    dark ? hi * 0.45 : hi, 40, GOLD, 0.7 * fade * ArtsGeometry.smooth(t / 2), f.now * 0.04, 2.0);
            }
            case 19 -> ArtsGeometry.shell(v, m, c, R * (0.3 + 0.9 * ArtsGeometry.easeOut(t / 9)), 10, 18, GOLD,
                (dark ? 0.25 : 0.45) * fade, f.now * 0.01, 2.0, 0.0, 1.0, 0.0, Math.PI, null);
            default -> { }
        }
    }

    /** The blast: expanding shock rings, a sphere of sparks flying out and falling, glows, shells and smoke. */
    private static void blast(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double t = Math.max(0, f.age);
        double life = f.e.duration();
        double R = f.e.radius();
        Vec3 c = f.origin;
        int seed = f.seed();
        int tier = f.e.tier();
        // Tier 0 gives 28 sparks, and tier 2 gives 44.
        int sparks = 28 + 8 * tier;
        boolean dark = dark(f);
        switch (pass) {
            case 0 -> {
                double k = Math.clamp(t / life, 0, 1);
                AntiMagicLook.puff(v, m, c, R * (0.3 + 0.45 * ArtsGeometry.easeOut(t / 10)), SOOT,
                    0.9 * Math.pow(Math.max(0, 1 - t / 26), 1.4), f.now * 0.03);
                // Smoke follows a dozen of the sparks at a slower pace.
                for (int i = 0; i < 12; i++) {
                    // For example, with 28 sparks the smoke follows sparks 0, 2, 4, … 25.
                    int at = i * sparks / 12;
                    double s = Math.clamp(t / (18 + 10 * ArtsGeometry.hash(seed, 600 + i)), 0, 1);
                    if (s >= 1) continue;
                    // The smoke follows its spark at 0.7 of the time and 0.7 of the radius, so it
                    // trails behind.
                    AntiMagicLook.puff(v, m, spark(seed, at, sparks, c, R * 0.7, t * 0.7),
                        R * (0.12 + 0.2 * ArtsGeometry.easeOut(s)) * (0.7 + 0.6 * ArtsGeometry.hash(seed, 620 + i)), SOOT,
                        0.6 * (1 - s) * (1 - k * 0.5), ArtsGeometry.hash(seed, 640 + i) * TAU + f.now * 0.02);
                }
            }
            case 2, 14 -> {
                boolean body = pass == 2;
                for (int k = 0; k < 2; k++) {
                    // The second shock ring starts two ticks after the first and lies flatter.
                    double since = t - 2 * k;
                    if (since <= 0) continue;
                    Vec3 n = new Vec3(ArtsGeometry.hash(seed, 200 + k) - 0.5, k == 0 ? 1.6 : 0.45, ArtsGeometry.hash(seed, 210 + k) - 0.5).normalize();
                    double gone = Math.max(0, 1 - since / 18);
                    double width = 0.5 * gone + 0.05;
                    if (body)
                        ArtsGeometry.ring(v, m, c, n, R * (0.2 + 1.4 * ArtsGeometry.easeOut(since / 10)), width * 2.0, 56, INK, 0.75 * gone, f.now * 0.02, 3.0);
                    else
                        ArtsGeometry.ring(v, m, c, n, R * (0.2 + 1.4 * ArtsGeometry.easeOut(since / 10)), dark ? width * 0.45 : width, 56,
                            k == 0 ? CORE : GOLD, 0.85 * gone, f.now * 0.02, 3.0);
                }
                for (int i = 0; i < sparks; i++) {
                    double a = sparkAlpha(t, life, i);
                    if (a <= 0.01) continue;
                    // Each spark is drawn as a short streak through its recent positions.
                    List<Vec3> spine = new ArrayList<>(4);
                    // The streak holds the spark's positions at 0, 1.5, 3 and 4.5 ticks back,
                    // oldest first, all clamped at time zero.
                    for (int j = 3; j >= 0; j--) spine.add(spark(seed, i, sparks, c, R, Math.max(0, t - 1.5 * j)));
                    // Spark colour steps from white to gold at tick 8 and to ember at tick 22.
                    int rgb = t < 8 ? CORE : t < 22 ? GOLD : EMBER;
                    double w = 0.08 + 0.03 * tier;
                    if (body) ArtsGeometry.tube(v, m, spine, 3, u -> w * (0.8 + 1.4 * u), u -> 0.55 * a * u, INK, 0, 1);
                    else ArtsGeometry.tube(v, m, spine, 3, u -> w * (dark ? 0.6 : 1.0) * (0.3 + u), u -> a * u, rgb, 0, 1);
                }
            }
            case 13 -> {
                double flash = dark ? 0.5 : 1.0;
                ArtsGeometry.glow(v, m, f.rotation, c, R * 1.9 * flash, CORE, Math.max(0, 1 - t / 4) * (dark ? 0.8 : 1.0));
                ArtsGeometry.glow(v, m, f.rotation, c, R * 2.6 * flash, WARM, (dark ? 0.3 : 0.55) * Math.pow(Math.max(0, 1 - t / 16), 2));
                for (int i = 0; i < sparks; i++) {
                    double a = sparkAlpha(t, life, i);
                    if (a > 0.01)
                        ArtsGeometry.glow(v, m, f.rotation, spark(seed, i, sparks, c, R, t), (0.5 + 0.12 * tier) * (dark ? 0.45 : 1.0),
                            t < 8 ? CORE : GOLD, 0.6 * a);
                }
            }
            case 19 -> {
                double r = R * 0.9 * ArtsGeometry.easeOut(t / 9);
                double dim = dark ? 0.45 : 1.0;
                ArtsGeometry.shell(v, m, c, r, 12, 22, GOLD, 0.55 * dim * Math.pow(Math.max(0, 1 - t / 18), 1.3),
                    (seed & 7) * 0.1 + f.now * 0.004, 3.0, 0.0, 2.0, 0.0, Math.PI, null);
                ArtsGeometry.shell(v, m, c, r * 0.55, 10, 16, CORE, 0.6 * dim * Math.pow(Math.max(0, 1 - t / 9), 1.5),
                    f.now * 0.01, 2.0, 0.0, 1.0, 0.0, Math.PI, null);
            }
            default -> { }
        }
    }

    /** A spark's alpha: fading over the effect's life, and flickering once past tick 18. */
    private static double sparkAlpha(double t, double life, int i) {
        double k = Math.clamp(t / life, 0, 1);
        return Math.pow(1 - k, 1.1) * (t > 18 ? 0.55 + 0.45 * Math.sin(t * 1.9 + i * 2.3) : 1);
    }

    /** Position of spark i of n at time tau: spread evenly over a sphere, slowing as it flies out and falling under gravity. */
    private static Vec3 spark(int seed, int i, int n, Vec3 c, double R, double tau) {
        // The heights are stratified, one per slot of width 2/n with a jitter inside it, and
        // 2.39996 radians, the golden angle, turns each spark, so the sparks cover the sphere
        // evenly.
        double y = 1 - 2.0 * (i + ArtsGeometry.hash(seed, i * 4 + 300)) / n;
        double r = Math.sqrt(Math.max(0, 1 - y * y));
        double a = i * 2.39996 + ArtsGeometry.hash(seed, i * 4 + 301) * 0.8;
        Vec3 d = new Vec3(Math.cos(a) * r, y, Math.sin(a) * r);
        double reach = R * (0.8 + 0.6 * ArtsGeometry.hash(seed, i * 4 + 302));
        // Flight eases toward reach with a time constant of 5 to 8 ticks; at tau equal to that
        // constant it has covered about 63%.
        double fly = reach * (1 - Math.exp(-tau / (5 + 3 * ArtsGeometry.hash(seed, i * 4 + 303))));
        // The fall grows with the square of time: at tau 20 the drop is 3 × (0.7..1.3) blocks.
        return c.add(d.scale(fly)).add(0, -0.0075 * tau * tau * (0.7 + 0.6 * ArtsGeometry.hash(seed, i * 4 + 304)), 0);
    }

    /** Charging: a growing swarm of motes circling the caster. */
    private static void gather(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double a = f.presence;
        if (a <= 0.004) return;
        int seed = f.seed();
        // The number of motes grows by one every 2.5 ticks of age, from 5 up to a cap of 24.
        int count = (int) Math.min(24, 5 + Math.max(0, f.age) / 2.5);
        boolean dark = dark(f);
        double view = f.ownView() ? 0.35 : 1;
        Vec3 feet = f.body;
        for (int i = 0; i < count; i++) {
            // Motes past the first five fade in over six ticks, starting when they join the swarm.
            double in = ArtsGeometry.smooth((f.age - Math.max(0, (i - 5) * 2.5)) / 6);
            double way = i % 2 == 0 ? 1 : -1; // alternate motes circle the other way
            double pace = 0.08 + 0.07 * ArtsGeometry.hash(seed, i + 40);
            double ang = ArtsGeometry.hash(seed, i) * TAU + f.now * pace * way;
            double r = 1.0 + 0.8 * ArtsGeometry.hash(seed, i + 80);
            double y = 0.7 + 1.5 * ArtsGeometry.hash(seed, i + 120) + 0.15 * Math.sin(f.now * 0.2 + i);
            Vec3 p = feet.add(Math.cos(ang) * r, y, Math.sin(ang) * r);
            if (pass == 0) {
                AntiMagicLook.puff(v, m, p, (0.09 + 0.05 * ArtsGeometry.hash(seed, i + 200)) * (0.9 + 0.15 * Math.sin(f.now * 0.3 + i)),
                    SOOT, 0.85 * a * in * view, ArtsGeometry.hash(seed, i + 220) * TAU + f.now * 0.04);
            } else if (pass == 13) {
                ArtsGeometry.glow(v, m, f.rotation, p, (0.14 + 0.06 * ArtsGeometry.hash(seed, i + 160)) * (dark ? 0.55 : 1), WARM, 0.7 * a * in);
                ArtsGeometry.glow(v, m, f.rotation, p, 0.05, CORE, 0.95 * a * in);
            } else {
                // Short trailing arcs, brighter at the head.
                List<Vec3> arc = new ArrayList<>(4);
                for (int j = 3; j >= 0; j--) {
                    // Each trailing point is 0.14 radians back along the mote's own circling
                    // direction.
                    double back = ang - way * j * 0.14;
                    arc.add(feet.add(Math.cos(back) * r, y, Math.sin(back) * r));
                }
                ArtsGeometry.tube(v, m, arc, 4, u -> 0.012 + 0.02 * u, u -> 0.6 * a * in * u, GOLD, 0, 1);
            }
        }
    }
}
