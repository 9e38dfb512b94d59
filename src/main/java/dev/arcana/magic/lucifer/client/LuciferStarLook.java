package dev.arcana.magic.lucifer.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

import org.joml.Matrix4f;

/**
 * Client look for the Lucifer star: a flying golden shard with a fading wake
 * and drifting sparks (part 0), an impact burst (part 1) and a small warm
 * burnout puff (part 2).
 *
 * <p>Passes used: 1 body, 13 glow, 14 wake / ring, 20 hot core.
 */
public final class LuciferStarLook implements ArtsLook {

    static final int CORE    = 0xFFF8EC;
    static final int GOLD    = 0xFFD27A;
    static final int HOT     = 0xFFB050;
    static final int CRIMSON = 0xD8263A;
    static final int EMBER   = 0xFF7A3A;

    // ── While the star flies, remember its recent head positions (newest
    //    first) for the wake and the sparks. The head is carried along the
    //    latest origin/vector; when a newer one arrives, the previous path is
    //    blended into the new one over a few ticks. Entries that have not been
    //    seen for a while are pruned.
    private static final int TRAIL = 44;
    private static final double SPACING = 0.3;        // minimum blocks between trail samples
    private static final class Memory {
        long born = Long.MIN_VALUE; Vec3 origin, vector;        // current timeline
        long oldBorn; Vec3 oldOrigin, oldVector; double blendStart;
        final ArrayDeque<double[]> trail = new ArrayDeque<>();  // {x, y, z, time}
        double first = -1, seen;
        Vec3 drawn;                                             // last smooth head
    }
    private static final Map<UUID, Memory> MEMORY = new HashMap<>();
    private static double pruned;

    @Override public int passes(ArtsFrame f) {
        return switch (f.part()) {
            // Pass order in the mask follows the passes listed in the class comment; the burnout
            // has no body or wake pass.
            case 0, 1 -> ArtsGeometry.mask(1, 20, 14, 13);
            case 2    -> ArtsGeometry.mask(20, 13);
            default -> 0;
        };
    }
    @Override public int fade() { return 8; }

    @Override public void frame(ArtsFrame f) {
        if (f.part() != 0) return;
        // Pruning runs at most every 40 ticks and drops entries unseen for more than 60, so a star
        // whose frames stop arriving is eventually forgotten without scanning the map each frame.
        if (f.now - pruned > 40) {
            pruned = f.now;
            MEMORY.values().removeIf(m -> f.now - m.seen > 60);
        }
        Memory m = MEMORY.computeIfAbsent(f.e.id(), k -> new Memory());
        m.seen = f.now;
        // first is set once per memory entry; back-dating it by the age means the grow-in and
        // spark timing count from the real launch, not from when this client first saw it.
        if (m.first < 0) m.first = f.now - f.age;       // a streak already in flight: no spurious birth flash
        Vec3 drawn;
        if (f.ending) {
            Vec3 to = f.world(f.origin);                // ending: the head eases to its final place
            drawn = m.drawn == null ? to : ArtsGeometry.lerp(m.drawn, to, 0.35);
        } else {
            // Comparing birth stamps, not vectors, marks a new timeline; the old origin is kept
            // only if one existed, so the first arrival never blends from nothing.
            if (m.born != f.e.born()) {                 // a new timeline arrives: blend from the old one
                if (m.origin != null) {
                    m.oldOrigin = m.origin; m.oldVector = m.vector;
                    m.oldBorn = m.born; m.blendStart = f.now;
                }
                m.origin = f.e.origin(); m.vector = f.e.vector(); m.born = f.e.born();
            }
            // Carry the head along the current vector from its own anchor.
            drawn = m.origin.add(m.vector.scale(f.now - m.born));
            // blendStart is 0 until a second timeline arrives, so the first blend value is already
            // 1; with a real start it reaches 1 after 3 ticks.
            double blend = ArtsGeometry.smooth((f.now - m.blendStart) / 3.0);
            if (m.oldOrigin != null && blend < 1) {     // ease off the previous estimate line
                Vec3 prior = m.oldOrigin.add(m.oldVector.scale(f.now - m.oldBorn));
                // The blend is applied only while the old and new estimates lie within 8 blocks of
                // each other; a larger jump snaps straight to the new line instead of sweeping the
                // head across the gap.
                if (prior.distanceToSqr(drawn) < 8 * 8) drawn = ArtsGeometry.lerp(prior, drawn, blend);
            }
            double[] head = m.trail.peekFirst();
            // A sample is added only once the head has moved more than SPACING (0.3 blocks) from
            // the newest one, so a slow or stalled star does not flood the trail; the deque then
            // keeps at most TRAIL (44) samples, dropping the oldest.
            if (head == null || drawn.distanceToSqr(head[0], head[1], head[2]) > SPACING * SPACING) {
                m.trail.addFirst(new double[]{drawn.x, drawn.y, drawn.z, f.now});
                while (m.trail.size() > TRAIL) m.trail.removeLast();
            }
        }
        m.drawn = drawn;
    }

    /**
     * Newest sampled position at or before {@code targetF}, else the oldest kept;
     * null when there is none or it was sampled more than one tick after {@code targetF}.
     */
    private static Vec3 when(Memory m, double targetF) {
        // The trail is newest first, so the loop stops at the first sample at or before targetF;
        // if none qualifies, tail ends as the oldest sample.
        double[] tail = null;
        for (double[] s : m.trail) {
            tail = s;
            if (s[3] <= targetF) break;
        }
        // A result sampled more than one tick after targetF is refused, so a spark born before the
        // trail reached back that far is skipped rather than drawn at the wrong place.
        return tail == null || tail[3] > targetF + 1 ? null
            : new Vec3(tail[0], tail[1], tail[2]);
    }

    @Override public void draw(int pass, VertexConsumer v, Matrix4f pose, ArtsFrame f) {
        switch (f.part()) {
            case 0 -> drawShard(pass, v, pose, f);
            case 1 -> drawStrike(pass, v, pose, f);
            case 2 -> drawBurnout(pass, v, pose, f);
            default -> { }
        }
    }

    // ── The shard: head + wake + drifting sparks ────────────────────────────

    private void drawShard(int pass, VertexConsumer v, Matrix4f pose, ArtsFrame f) {
        Memory m = MEMORY.get(f.e.id());
        if (m == null || m.drawn == null) return;       // no ghost star before the shard shows
        Vec3 head = m.drawn.subtract(f.camera);
        Vec3 dir = f.e.vector().lengthSqr() < 1e-6 ? new Vec3(0, 1, 0) : f.e.vector().normalize();
        // The second-newest sample gives the flight direction from actual motion; steps of 0.1
        // blocks or less are ignored so jitter does not swing the shard.
        double[] prev = m.trail.size() > 1 ? m.trail.stream().skip(1).findFirst().orElse(null) : null;
        if (prev != null && !f.ending) {
            Vec3 step = m.drawn.subtract(prev[0], prev[1], prev[2]);
            if (step.lengthSqr() > 0.01) dir = step.normalize();
        }
        double life = f.now - m.first;
        double grow = ArtsGeometry.smooth(life / 2.5);  // fades and grows in over the first ticks
        double vis = f.presence * grow;
        if (vis <= 0.01) return;
        // Tier 2 and up is 20% larger; while ending the size shrinks to 35% at endProgress 1, e.g.
        // 1.0 * 1.0 * 0.35 for a grown tier-1 star.
        double s = (f.e.tier() >= 2 ? 1.2 : 1.0) * (0.55 + 0.45 * grow)
            * (f.ending ? 0.35 + 0.65 * (1 - ArtsGeometry.smooth(f.endProgress)) : 1.0);
        Vec3 tail = head.subtract(dir.scale(1.45 * s));
        Vec3 nose = head.add(dir.scale(0.45 * s));
        double twist = life * 0.5 + ArtsGeometry.hash(f.seed(), 1) * 6.28;
        switch (pass) {
            case 1 -> ArtsGeometry.spindle(v, pose, tail, nose, 0.17 * s, 0.64, 6,
                twist, GOLD, 0.9 * vis);
            case 13 -> {                                // a warm glow around the head
                ArtsGeometry.glow(v, pose, f.rotation, head, 0.8 * s, GOLD, 0.32 * vis);
                ArtsGeometry.glow(v, pose, f.rotation, head, 0.3 * s, CORE, 0.55 * vis);
                // sparks shed along the path, drifting apart and falling
                for (int i = 0; i < 8; i++) {
                    // Sparks are spaced about 2.1 ticks apart with a hashed offset, e.g. i = 3 and
                    // hash 0.5 gives a birth 7.35 ticks after first; each lives 12 ticks.
                    double born = (i + ArtsGeometry.hash(f.seed(), 10 + i)) * 2.1;  // back-dated birth
                    double age = life - born;
                    if (age < 0 || age > 12) continue;
                    Vec3 at = when(m, m.first + born);
                    if (at == null) continue;
                    int sd = f.seed() + i * 31;
                    // Drift grows linearly with age and the drop quadratically, e.g. age 10 sinks
                    // 0.4 + 0.2 = 0.6 blocks.
                    Vec3 speck = at.subtract(f.camera).add(
                        (ArtsGeometry.hash(sd, 1) - 0.5) * 0.5 * age * 0.15,
                        -0.004 * age * age - age * 0.02,             // sinks as it ages
                        (ArtsGeometry.hash(sd, 2) - 0.5) * 0.5 * age * 0.15);
                    double fade = 1 - ArtsGeometry.smooth(age / 12.0);
                    ArtsGeometry.glow(v, pose, f.rotation, speck,
                        (0.08 + 0.07 * ArtsGeometry.hash(sd, 3)) * s,
                        ArtsGeometry.hash(sd, 4) < 0.5 ? EMBER : HOT, 0.85 * fade * f.presence);
                }
            }
            case 14 -> trail(v, pose, f, m, head, vis, s);
            case 20 -> {
                ArtsGeometry.spindle(v, pose, tail.add(dir.scale(0.3 * s)),
                    nose.subtract(dir.scale(0.06 * s)), 0.075 * s, 0.62, 6, twist, CORE, 0.95 * vis);
                // two crossing flares turning around the flight axis
                Vec3 a = ArtsGeometry.perpendicular(dir);
                Vec3 b = dir.cross(a);
                double span = (0.46 + 0.10 * Math.sin(life * 1.3
                    + ArtsGeometry.hash(f.seed(), 2) * 6.28)) * s;
                double spin = life * 0.35 + ArtsGeometry.hash(f.seed(), 3) * 6.28;
                Vec3 a2 = ArtsGeometry.rotate(a, dir, spin);
                Vec3 b2 = ArtsGeometry.rotate(b, dir, spin);
                ArtsGeometry.spindle(v, pose, head.subtract(a2.scale(span)), head.add(a2.scale(span)),
                    0.05 * s, 0.5, 4, 0, CORE, 0.9 * vis);
                ArtsGeometry.spindle(v, pose, head.subtract(b2.scale(span * 0.7)), head.add(b2.scale(span * 0.7)),
                    0.042 * s, 0.5, 4, 0, CORE, 0.8 * vis);
            }
            default -> { }
        }
    }

    private void trail(VertexConsumer v, Matrix4f pose, ArtsFrame f, Memory m, Vec3 head,
                       double vis, double s) {
        int n = m.trail.size();
        int keep = f.ending
            ? (int) Math.ceil(n * (1 - ArtsGeometry.smooth(f.endProgress))) : n;  // the wake shortens while ending
        if (keep < 2) return;
        ArrayList<Vec3> pts = new ArrayList<>(keep + 1);
        pts.add(head);                                   // the current head, then the samples
        int k = 0;
        for (double[] p : m.trail) {
            if (k++ >= keep) break;
            Vec3 w = new Vec3(p[0] - f.camera.x, p[1] - f.camera.y, p[2] - f.camera.z);
            // Points closer than 0.01 blocks to the previous one are dropped so the ribbon never
            // gets a zero-length segment.
            if (w.distanceToSqr(pts.get(pts.size() - 1)) > 1e-4) pts.add(w);
        }
        // At least three points (head plus two samples) are needed to form a ribbon.
        if (pts.size() < 3) return;
        // a wide crimson wake under a narrower gold one that thins faster toward the tail
        ArtsGeometry.ribbon(v, pose, pts, t -> 0.22 * s * (1 - t), t -> 0.5 * vis * (1 - t),
            CRIMSON, -f.now * 0.15, 2.0);
        ArtsGeometry.ribbon(v, pose, pts, t -> 0.10 * s * (1 - t),
            t -> 0.85 * vis * Math.pow(1 - t, 1.8), GOLD, -f.now * 0.25, 2.0);
    }

    // ── STRIKE: the impact burst ────────────────────────────────────────────

    private void drawStrike(int pass, VertexConsumer v, Matrix4f pose, ArtsFrame f) {
        // Duration is floored at 1 so a zero or negative duration cannot divide by zero.
        double k = f.age / Math.max(1, f.e.duration());
        if (k >= 1) return;
        Vec3 o = f.origin;                              // the impact point
        // A strike with no usable vector falls back to pointing down, unlike the shard and burnout
        // which default up.
        Vec3 dir = f.e.vector().lengthSqr() < 1e-6 ? new Vec3(0, -1, 0) : f.e.vector().normalize();
        switch (pass) {
            case 1, 20 -> {                             // splinters thrown forward along the strike
                for (int i = 0; i < 9; i++) {
                    int sd = f.seed() + i * 53;
                    // Each splinter leans 0.8 along the strike plus a hashed offset scaled 2.2, so
                    // splinters spread widely but favour the forward side.
                    Vec3 aim = dir.scale(0.8).add(new Vec3(ArtsGeometry.hash(sd, 1) - 0.5,
                        ArtsGeometry.hash(sd, 2) - 0.5,
                        ArtsGeometry.hash(sd, 3) - 0.5).scale(2.2)).normalize();
                    double born = ArtsGeometry.hash(sd, 4) * 2.0;
                    double life = 6 + 6 * ArtsGeometry.hash(sd, 5);
                    double age = (f.age - born) / life;
                    if (age < 0 || age >= 1) continue;
                    // Splinters start in the first 2 ticks and live 6 to 12; the base never falls
                    // behind the impact point.
                    double extend = (1.1 + 1.6 * ArtsGeometry.hash(sd, 6)) * ArtsGeometry.easeOut(age);
                    double len = (0.5 + 0.7 * ArtsGeometry.hash(sd, 7)) * (1 - age);  // shortens as it fades
                    Vec3 tip = o.add(aim.scale(extend));
                    Vec3 base = o.add(aim.scale(Math.max(0, extend - len)));
                    double fade = 1 - ArtsGeometry.smooth(age);
                    if (pass == 1)
                        ArtsGeometry.spindle(v, pose, base, tip, 0.06 * (1 - age * 0.5), 0.4, 4,
                            ArtsGeometry.hash(sd, 8) * 3, GOLD, 0.85 * fade);
                    else
                        ArtsGeometry.spindle(v, pose, base, tip, 0.025, 0.4, 4,
                            ArtsGeometry.hash(sd, 8) * 3, CORE, 0.9 * fade);
                }
            }
            case 13 -> {
                // a white flash inside a wider, longer gold bloom
                ArtsGeometry.glow(v, pose, f.rotation, o, 2.3, CORE,
                    0.95 * Math.pow(1 - Math.clamp(f.age / 6.0, 0, 1), 2));
                ArtsGeometry.glow(v, pose, f.rotation, o, 3.8, GOLD,
                    0.45 * Math.pow(1 - Math.clamp(f.age / 12.0, 0, 1), 2));
                // sparks thrown out, slowing and falling
                for (int i = 0; i < 12; i++) {
                    int sd = f.seed() + i * 37;
                    // The vertical hash is biased upward (from -0.1 to 0.7) so most sparks rise
                    // before gravity pulls them down.
                    Vec3 aim = new Vec3(ArtsGeometry.hash(sd, 1) - 0.5,
                        ArtsGeometry.hash(sd, 2) * 0.8 - 0.1,
                        ArtsGeometry.hash(sd, 3) - 0.5).normalize().add(dir.scale(0.6)).normalize();
                    double speed = 0.12 + 0.18 * ArtsGeometry.hash(sd, 4);
                    double age = f.age;
                    // The outward distance peaks at age 20 and then shrinks; the burst ends well
                    // before that as each spark fades out after 4 to 12 ticks.
                    Vec3 at = o.add(aim.scale(speed * age * (1 - age / 40.0)));   // decelerating rush
                    at = at.add(0, -0.012 * age * age, 0);
                    double fade = 1 - ArtsGeometry.smooth((age - 4 - 8 * ArtsGeometry.hash(sd, 5)) / 6.0);
                    ArtsGeometry.glow(v, pose, f.rotation, at, 0.10 + 0.06 * ArtsGeometry.hash(sd, 6),
                        ArtsGeometry.hash(sd, 7) < 0.5 ? EMBER : HOT, 0.9 * fade);
                }
            }
            case 14 -> {                                // a gold shock ring spreading around the strike axis
                double t = Math.clamp(f.age / 9.0, 0, 1);
                // The ring widens from 0.3 to 2.4 blocks over 9 ticks while its width thins to
                // 0.04.
                ArtsGeometry.ring(v, pose, o, dir, 0.3 + 2.1 * ArtsGeometry.easeOut(t),
                    0.24 * (1 - t) + 0.04, 30, GOLD,
                    0.7 * (1 - ArtsGeometry.smooth(t)), ArtsGeometry.hash(f.seed(), 9), 3.0);
            }
            default -> { }
        }
    }

    // ── BURNOUT: a small warm puff where the star went out ──────────────────

    private void drawBurnout(int pass, VertexConsumer v, Matrix4f pose, ArtsFrame f) {
        double k = f.age / Math.max(1, f.e.duration());
        if (k >= 1) return;
        Vec3 o = f.origin;                              // where the star went out
        Vec3 dir = f.e.vector().lengthSqr() < 1e-6 ? new Vec3(0, 1, 0) : f.e.vector().normalize();
        if (pass == 13)
            ArtsGeometry.glow(v, pose, f.rotation, o, 0.9, GOLD,
                0.5 * Math.pow(1 - Math.clamp(f.age / 8.0, 0, 1), 2));
        for (int i = 0; i < 5; i++) {
            int sd = f.seed() + i * 41;
            Vec3 aim = dir.scale(0.9).add(new Vec3(ArtsGeometry.hash(sd, 1) - 0.5,
                ArtsGeometry.hash(sd, 2) - 0.5, ArtsGeometry.hash(sd, 3) - 0.5).scale(1.4)).normalize();
            double speed = 0.10 + 0.12 * ArtsGeometry.hash(sd, 4);
            double age = f.age;
            Vec3 at = o.add(aim.scale(speed * age));
            at = at.add(0, -0.006 * age * age, 0);
            double fade = 1 - ArtsGeometry.smooth((age - 3 - 9 * ArtsGeometry.hash(sd, 5)) / 5.0);
            // Fully faded puffs are skipped for both passes; fade hits zero between 8 and 17 ticks
            // depending on the hash.
            if (fade <= 0.01) continue;
            if (pass == 20) {
                Vec3 half = aim.scale(0.18 * fade);
                ArtsGeometry.spindle(v, pose, at.subtract(half), at.add(half), 0.03, 0.5, 4,
                    0, HOT, 0.85 * fade);
            } else if (pass == 13)
                ArtsGeometry.glow(v, pose, f.rotation, at, 0.14, EMBER, 0.7 * fade);
        }
    }

    /** Forgets all remembered stars when leaving a server. */
    @EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
    public static final class Cleanup {
        @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
            // Star ids from one server mean nothing on the next, so all memory is dropped on
            // logout.
            MEMORY.clear();
        }
        private Cleanup() {}
    }
}
