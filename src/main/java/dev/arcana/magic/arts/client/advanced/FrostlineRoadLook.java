/*
 * Draws the client-side visuals and particles for a multi-part ice spell, choosing what to show
 * from frame.part() and from whether the frame is still charging. passes() names the render passes
 * each part needs, and draw() sends every pass to one per-part routine that branches on the same
 * pass numbers. frame() fires one-shot camera shakes, guarded by ArtsPhoton marks keyed by effect
 * id. tick() spawns snowflake particles and, for steered part 3, records needles that
 * steerNeedles() later draws. Shared helpers (heading, head, travel, mistAt, arc) turn frame data
 * into camera-relative points, and both tick and draw depend on them.
 */
package dev.arcana.magic.arts.client.advanced;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.advanced.FrostlineRoad;
import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.ArtsPhoton;
import dev.arcana.magic.arts.client.ArtsShake;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Frostline Road visuals: frost veins while charging, an ice wedge running along the ground with
 *  needles of ice along both edges, bursts of shards, a rolling mist front, ice blades held in
 *  front of the target and a leap arc with a snow ring on landing. */
public final class FrostlineRoadLook implements ArtsLook {
    /**
     * Colours passed as the colour argument of the ArtsGeometry calls below; pairs such as ICE and
     * WHITE are layered as a body and a thinner core.
     */
    static final int ICE = 0xCFF3FF;
    static final int CYAN = 0x7FDFFF;
    static final int BLUE = 0x3F9FF0;
    static final int DEEP = 0x1D4F99;
    static final int WHITE = 0xF6FEFF;
    static final int MIST_C = 0xE4F7FF;

    /** Lead distance of the riding wedge point, in blocks ahead of the rider. */
    static final double LEAD = 5.0;
    static final double EDGE = 1.35;

    /** A landed spike: where it stands on the ground and which way it leans. */
    private record Needle(Vec3 at, Vec3 lean, double born, int seed) {}

    /**
     * Needles per effect id, appended in time order by tick() and read by steerNeedles(). Each
     * list is pruned by age and capped at 48 entries, and empty lists are swept from the map once
     * it holds more than 8 ids.
     */
    private final Map<UUID, List<Needle>> needles = new HashMap<>();

    @Override
    public int passes(ArtsFrame frame) {
        // Each set lists exactly the pass numbers the matching draw routine branches on. For
        // example, windUp handles 13, 2, 14, 1 and 20. A pass left out here means that geometry is
        // never asked for, even though the routine can draw it.
        if (frame.charging()) return ArtsGeometry.mask(2, 14, 1, 20, 13);
        return switch (frame.part()) {
            case 0, 3 -> ArtsGeometry.mask(0, 1, 20, 14, 13);
            case 1, 6 -> ArtsGeometry.mask(1, 20, 13, 0);
            case 2 -> ArtsGeometry.mask(0, 22, 14);
            case 4 -> ArtsGeometry.mask(1, 20, 13);
            case 5 -> ArtsGeometry.mask(2, 14, 13, 0);
            // Any other part has no passes, so draw() has nothing to emit.
            default -> 0;
        };
    }

    @Override
    public int fade() { return 14; }

    @Override
    public void frame(ArtsFrame frame) {
        // Charging frames never shake the camera.
        if (frame.charging()) return;
        UUID id = frame.e.id();
        switch (frame.part()) {
            case 1 -> {
                // Marking before adding makes the shake fire once per effect id. Part 6 uses the
                // same "shake" key, so one id shakes once even if it shows both parts.
                if (!ArtsPhoton.played(id, "shake")) {
                    ArtsPhoton.mark(id, "shake");
                    ArtsShake.add(frame.world(frame.origin), 0.45f, 16.0, 8);
                }
            }
            case 5 -> { // the landing
                // The landing shake waits for age to reach duration - 16, the same age at which
                // leap() ends its flight. It reads points().get(1), so it needs at least two path
                // points. With duration 40, it fires at age 24.
                if (frame.e.points().size() > 1 && frame.age >= frame.e.duration() - 16
                        && !ArtsPhoton.played(id, "land")) {
                    ArtsPhoton.mark(id, "land");
                    ArtsShake.add(frame.e.points().get(1), 0.5f, 14.0, 9);
                }
            }
            case 6 -> {
                if (!ArtsPhoton.played(id, "shake")) {
                    ArtsPhoton.mark(id, "shake");
                    ArtsShake.add(frame.world(frame.origin), 0.3f, 10.0, 6);
                }
            }
            default -> {}
        }
    }

    @Override
    public void tick(ArtsFrame frame) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Without a loaded client level there is nowhere to spawn particles, so the tick does
        // nothing.
        if (level == null) return;
        RandomSource r = level.random;

        if (frame.charging()) {
            // On about half the ticks, one flake rises from a spot 1 to 3 blocks ahead of the
            // owner's feet, spread sideways by a Gaussian.
            if (frame.owner != null && r.nextInt(2) == 0) {
                Vec3 c = frame.world(CastBody.feet(frame, frame.owner))
                        .add(heading(frame).scale(1.0 + r.nextDouble() * 2.0));
                level.addParticle(ParticleTypes.SNOWFLAKE, c.x + r.nextGaussian() * 0.5,
                        c.y + 0.1, c.z + r.nextGaussian() * 0.5, 0.0, 0.03, 0.0);
            }
            return;
        }
        switch (frame.part()) {
            case 0, 3 -> {
                boolean steer = frame.part() == 3;
                // Only the local player's steered ride reports the game time to
                // FrostlineRoadPilot, and only while the effect is not ending.
                if (steer && frame.owner == mc.player && !frame.ending) {
                    FrostlineRoadPilot.seen(level.getGameTime());
                }
                // Ending frames spawn no snow, lay no needles and skip the map sweep below.
                if (frame.ending) return;
                Vec3 dir = heading(frame);
                // Rotating the flat unit heading by 90 degrees about the vertical gives a unit
                // sideways vector. The same construction recurs throughout the file.
                Vec3 side = new Vec3(-dir.z, 0.0, dir.x);
                Vec3 head = frame.world(head(frame));
                // snow thrown off both sides of the point
                for (int i = 0; i < 3; i++) {
                    // Each flake picks a random side, sits 1.0 to 1.6 blocks out from the point,
                    // and is thrown outward and a little forward.
                    double s = r.nextBoolean() ? 1.0 : -1.0;
                    Vec3 at = head.add(side.scale(s * (1.0 + r.nextDouble() * 0.6)));
                    level.addParticle(ParticleTypes.SNOWFLAKE, at.x, at.y + 0.15, at.z,
                            side.x * s * 0.16 + dir.x * 0.12, 0.06 + r.nextDouble() * 0.1,
                            side.z * s * 0.16 + dir.z * 0.12);
                }
                if (steer && frame.target != null) { // spikes laid along the rider's path
                    // Needles are stored in world space with born set to game time. steerNeedles()
                    // measures age as frame.now minus born.
                    List<Needle> list = needles.computeIfAbsent(frame.e.id(), k -> new ArrayList<>());
                    double now = level.getGameTime();
                    // Needles older than 28 ticks are dropped before new ones are added, so the
                    // list only holds recent path.
                    list.removeIf(n -> now - n.born > 28.0);
                    Vec3 ride = frame.target.position();
                    for (int s = -1; s <= 1; s += 2) {
                        // Each side is skipped with a one-in-three chance, which leaves gaps in
                        // the line.
                        if (r.nextInt(3) == 0) continue; // breathing gaps in the line
                        // Ground height is probed from half a block above the rider's feet. Each
                        // needle then sits 1.35 to 1.65 blocks to one side, leaning outward.
                        Vec3 at = new Vec3(ride.x, ArtsGeometry.ground(ride.x, ride.y + 0.5, ride.z), ride.z)
                                .add(side.scale(s * (1.35 + r.nextDouble() * 0.3)));
                        list.add(new Needle(at, side.scale(s), now, r.nextInt()));
                    }
                    // The list is appended in time order, so clearing its head drops the oldest
                    // entries until 48 remain.
                    if (list.size() > 48) list.subList(0, list.size() - 48).clear();
                }
                // The sweep runs only when more than 8 ids are held, and it removes only lists
                // that have become empty.
                if (needles.size() > 8) needles.keySet().removeIf(k -> needles.get(k).isEmpty());
            }
            case 2 -> { // snow at the mist front
                // Zero blocks behind gives the leading edge. Null means the path has fewer than
                // two points.
                Vec3[] front = mistAt(frame, 0.0);
                if (front == null) return;
                Vec3 c = frame.world(front[0]);
                for (int i = 0; i < 3; i++) {
                    level.addParticle(ParticleTypes.SNOWFLAKE, c.x + r.nextGaussian() * 1.2,
                            c.y + 0.3 + r.nextDouble() * 0.6, c.z + r.nextGaussian() * 1.2, 0.0, 0.01, 0.0);
                }
            }
            case 5 -> { // snow falling from the leaping body while in flight
                // Flight lasts duration - 16 ticks, floored at 1 so the divisor is never zero. The
                // same split is used by leap().
                double t = Math.min(1.0, frame.age / Math.max(1, frame.e.duration() - 16));
                Vec3 at = arc(frame, t);
                // Nothing falls without a path or once the body has landed.
                if (at == null || frame.age > frame.e.duration() - 16) return;
                Vec3 c = frame.world(at);
                level.addParticle(ParticleTypes.SNOWFLAKE, c.x + r.nextGaussian() * 0.4, c.y,
                        c.z + r.nextGaussian() * 0.4, 0.0, -0.02, 0.0);
            }
            default -> {}
        }
    }

    @Override
    public void draw(int pass, VertexConsumer consumer, Matrix4f pose, ArtsFrame frame) {
        // Charging frames draw only the wind-up, whatever the part.
        if (frame.charging()) { windUp(pass, consumer, pose, frame); return; }
        switch (frame.part()) {
            case 0, 3 -> front(pass, consumer, pose, frame);
            case 1 -> shards(pass, consumer, pose, frame, 16, false);
            case 2 -> mist(pass, consumer, pose, frame);
            case 4 -> ram(pass, consumer, pose, frame);
            case 5 -> leap(pass, consumer, pose, frame);
            case 6 -> shards(pass, consumer, pose, frame, 10, true);
            default -> {}
        }
    }

    /** Horizontal heading of a spell, defaulting to +X for a vertical vector. */
    static Vec3 flat(Vec3 v) {
        // Dropping y keeps headings flat. A vector that is near-vertical (squared horizontal
        // length under 1e-8) falls back to +X, so normalize never sees zero length.
        Vec3 h = new Vec3(v.x, 0.0, v.z);
        return h.lengthSqr() < 1.0e-8 ? new Vec3(1, 0, 0) : h.normalize();
    }

    /** Flat heading; in parts 3 and 4 it follows the target's movement, falling back to the
     *  owner's facing. */
    static Vec3 heading(ArtsFrame frame) {
        if (frame.part() == 3 || frame.part() == 4) {
            Entity ride = frame.target;
            if (ride != null) {
                // The target's horizontal motion since its previous tick. The 0.0025 squared
                // threshold means moving faster than 0.05 blocks per tick. Below that, the heading
                // falls back to the owner's facing, and then to the effect vector.
                Vec3 d = new Vec3(ride.getX() - ride.xo, 0.0, ride.getZ() - ride.zo);
                if (d.lengthSqr() > 0.0025) return d.normalize();
            }
            if (frame.owner != null) return CastBody.forward(frame, frame.owner);
        }
        return flat(frame.e.vector());
    }

    /** Distance the body has run from its start. */
    static double travel(ArtsFrame frame) {
        // While ending, distance is measured from the first path point (or from the origin itself,
        // giving 0) to the current origin, ignoring height.
        if (frame.ending) {
            Vec3 start = frame.e.points().isEmpty() ? frame.world(frame.origin) : frame.e.points().get(0);
            return frame.world(frame.origin).subtract(start).horizontalDistance();
        }
        // Speed times age, capped at radius. With a vector length of 0.8 and age 10 that gives 8;
        // with radius 6, the result is 6.
        return Math.min(frame.e.radius(), frame.e.vector().length() * frame.age);
    }

    /** Camera-relative head position of the body's point. */
    static Vec3 head(ArtsFrame frame) {
        if (frame.part() == 3) {
            // A steered head with no rider, or one that is ending, stays at the origin.
            if (frame.ending || frame.target == null) return frame.origin;
            Vec3 ride = frame.target.getPosition(frame.partial).subtract(frame.camera);
            // The point is led LEAD blocks ahead of the rider's interpolated position along its
            // heading. Subtracting the camera makes it camera-relative, like frame.origin.
            return ride.add(heading(frame).scale(LEAD));
        }
        if (frame.ending) return frame.origin;
        // Unsteered parts advance the origin along the flat spell vector by the distance
        // travelled.
        return frame.origin.add(flat(frame.e.vector()).scale(travel(frame)));
    }

    /** Charging: hoarfrost veins spread across the ground from the caster's feet with small ice
     *  spikes at their tips, and the casting hand glows cyan. */
    private void windUp(int pass, VertexConsumer consumer, Matrix4f pose, ArtsFrame frame) {
        if (frame.owner == null) return;
        // The vein length grows over the first 14 ticks of charging.
        double k = ArtsGeometry.smooth(frame.age / 14.0);
        double alpha = frame.presence;
        Vec3 feet = CastBody.feet(frame, frame.owner);
        Vec3 fwd = heading(frame);
        Vec3 side = new Vec3(-fwd.z, 0.0, fwd.x);

        // Pass 13 draws only the hand glow and returns before any vein work.
        if (pass == 13) { // the palm flickering with cold light
            ArtsGeometry.glow(consumer, pose, frame.rotation, CastBody.hand(frame, frame.owner, true),
                    0.30 + 0.08 * Math.sin(frame.now * 0.6), CYAN, 0.5 * alpha);
            return;
        }
        for (int i = 0; i < 5; i++) {
            // Five veins fan out at steps of 0.36 radians, from -0.72 to +0.72 around the heading.
            // Each gets a hashed jitter of up to ±0.11.
            double spread = (i - 2) * 0.36 + (ArtsGeometry.hash(frame.seed(), i) - 0.5) * 0.22;
            double len = (2.2 + 1.8 * ArtsGeometry.hash(frame.seed(), i + 9)) * k;
            // Very early in the charge, veins shorter than 0.15 are skipped entirely, along with
            // their fronds and spike.
            if (len < 0.15) continue;
            Vec3 dir = fwd.scale(Math.cos(spread)).add(side.scale(Math.sin(spread)));
            // Seeds come from frame.seed() and the vein index rather than the level's random
            // source, so each vein keeps its own bend pattern.
            List<Vec3> vein = vein(frame, feet.add(dir.scale(0.3)), dir, len, frame.seed() + i * 31, 8);
            if (pass == 2) ArtsGeometry.tube(consumer, pose, vein, 4, u -> 0.045 * (1.0 - 0.7 * u),
                    u -> 0.8 * alpha, DEEP, 0.0, 1.0);
            else if (pass == 14) ArtsGeometry.ribbon(consumer, pose, vein, u -> 0.030 * (1.0 - 0.6 * u),
                    u -> 0.9 * alpha * (1.0 - 0.4 * u), CYAN, frame.now * 0.1, 2.0);
            // frost fronds off the main stem
            for (int b = 0; b < 2; b++) {
                // The first frond sits 30 to 40 percent along the vein and the second 60 to 70
                // percent, turning to opposite sides.
                double at = 0.30 + 0.30 * b + 0.10 * ArtsGeometry.hash(frame.seed(), i * 7 + b);
                double turn = (b == 0 ? 1 : -1) * (0.6 + 0.3 * ArtsGeometry.hash(frame.seed(), i * 5 + b + 3));
                // The fraction is mapped to a point index. With 9 points and at = 0.35, round(2.8)
                // picks index 3.
                Vec3 root = vein.get((int) Math.round(at * (vein.size() - 1)));
                Vec3 bd = dir.scale(Math.cos(turn)).add(side.scale(Math.sin(turn)));
                // Later fronds are shorter, because of the (1 - at * 0.5) factor, and they use 4
                // segments instead of 8.
                List<Vec3> frond = vein(frame, root, bd, len * (0.35 + 0.2 * ArtsGeometry.hash(frame.seed(), i + b * 11)) * (1.0 - at * 0.5),
                        frame.seed() + i * 17 + b, 4);
                if (pass == 2) ArtsGeometry.tube(consumer, pose, frond, 3, u -> 0.03 * (1.0 - 0.7 * u),
                        u -> 0.7 * alpha, DEEP, 0.0, 1.0);
                else if (pass == 14) ArtsGeometry.ribbon(consumer, pose, frond, u -> 0.02,
                        u -> 0.8 * alpha * (1.0 - 0.5 * u), CYAN, frame.now * 0.1, 1.0);
            }
            // a small ice spike at the end of the vein
            if (pass == 1 || pass == 20) {
                // The spike stands on the vein's last point. Pass 1 draws the body, and pass 20
                // draws a thinner white core reaching 70 percent up.
                Vec3 tip = vein.get(vein.size() - 1);
                double h = (0.25 + 0.25 * ArtsGeometry.hash(frame.seed(), i + 20)) * k;
                Vec3 top = tip.add(dir.scale(0.08)).add(0.0, h, 0.0);
                if (pass == 1) ArtsGeometry.spindle(consumer, pose, tip, top, 0.07, 0.35, 4,
                        frame.seed() + i, ICE, 0.85 * alpha);
                else ArtsGeometry.spindle(consumer, pose, tip, ArtsGeometry.lerp(tip, top, 0.7),
                        0.030, 0.35, 4, frame.seed() + i, WHITE, 0.8 * alpha);
            }
        }
    }

    /** A wandering vein of hoarfrost; points are camera-relative and snapped just above the
     *  ground. */
    private static List<Vec3> vein(ArtsFrame frame, Vec3 start, Vec3 dir, double len, int seed, int segments) {
        // Returns segments + 1 points, so the step of len / segments spans roughly len in total.
        ArrayList<Vec3> out = new ArrayList<>(segments + 1);
        Vec3 p = start;
        Vec3 d = dir;
        for (int j = 0; j <= segments; j++) {
            Vec3 w = frame.world(p);
            // Ground is probed 0.6 above the world-space point. The result is turned back into
            // camera-relative height by subtracting camera.y, then lifted 0.035 so the vein does
            // not sink into the surface.
            double gy = ArtsGeometry.ground(w.x, w.y + 0.6, w.z) - frame.camera.y + 0.035;
            out.add(new Vec3(p.x, gy, p.z));
            // the frost wanders as it spreads
            double bend = (ArtsGeometry.hash(seed, j) - 0.5) * 0.55;
            d = new Vec3(d.x * Math.cos(bend) - d.z * Math.sin(bend), 0.0,
                    d.x * Math.sin(bend) + d.z * Math.cos(bend));
            p = p.add(d.scale(len / segments));
        }
        return out;
    }

    private void front(int pass, VertexConsumer consumer, Matrix4f pose, ArtsFrame frame) {
        boolean steer = frame.part() == 3;
        Vec3 dir = heading(frame);
        Vec3 side = new Vec3(-dir.z, 0.0, dir.x);
        Vec3 head = head(frame);
        double alpha = frame.presence;
        // Shrink falls from 1 to 0 as endProgress runs, scaling the blade lengths and widths, the
        // wake alpha and the glow.
        double shrink = frame.ending ? 1.0 - frame.endProgress : 1.0; // the body gathers as it parts
        double spin = frame.now * 0.25 + frame.seed();

        if (pass == 1 || pass == 20) {
            // The wedge: a point flanked by two small ones, long axes along the heading, just
            // above the ground like a blade held flat.
            for (int i = 0; i < 3; i++) {
                // The three blades fan at -0.42, 0 and +0.42 radians. The centre blade is longer
                // (1.9 against 1.2) and breathes with a sine.
                double fan = (i - 1) * 0.42;
                double len = (i == 1 ? 1.9 : 1.2) * (0.9 + 0.1 * Math.sin(frame.now * 0.7 + i)) * shrink;
                if (len < 0.05) continue;
                Vec3 d = dir.scale(Math.cos(fan)).add(side.scale(Math.sin(fan)));
                // All three tips share one point 0.4 ahead of the head, with the centre raised
                // higher. Each tail drops 0.15 below its tip, so the blades slope down backward.
                Vec3 tip = head.add(dir.scale(0.4)).add(0.0, i == 1 ? 0.30 : 0.18, 0.0);
                Vec3 tail = tip.subtract(d.scale(len)).add(0.0, -0.15, 0.0);
                if (pass == 1) {
                    ArtsGeometry.spindle(consumer, pose, tail, tip, (i == 1 ? 0.24 : 0.15) * shrink,
                            0.7, 5, spin + i, i == 1 ? ICE : CYAN, 0.8 * alpha);
                } else {
                    ArtsGeometry.spindle(consumer, pose, ArtsGeometry.lerp(tail, tip, 0.3), tip,
                            (i == 1 ? 0.10 : 0.06) * shrink, 0.7, 5, -spin + i, WHITE, 0.8 * alpha);
                }
            }
            // Steered mode draws the needles recorded in tick(). Other modes derive needles from
            // the distance travelled.
            if (steer) steerNeedles(pass, consumer, pose, frame);
            else roadNeedles(pass, consumer, pose, frame, dir, side);
        } else if (pass == 14) {
            // Trails along both edges and the center, fading as they run.
            double back = steer ? LEAD : Math.min(12.0, travel(frame));
            if (back < 0.3) return;
            // The offsets -1.35, 0 and +1.35 put one trail on each edge and one in the centre.
            for (int s = -1; s <= 1; s++) { // three trails: both edges and the center
                ArrayList<Vec3> line = new ArrayList<>(13);
                for (int i = 0; i <= 12; i++) {
                    line.add(head.subtract(dir.scale(back * i / 12.0)).add(side.scale(s * 1.35)).add(0.0, 0.04, 0.0));
                }
                // The centre trail is wider and stronger. Alpha falls to zero at the far end,
                // where u is 1.
                double w = s == 0 ? 0.32 : 0.07;
                double a = s == 0 ? 0.75 : 0.45;
                ArtsGeometry.ribbon(consumer, pose, line, u -> w * (1.0 - 0.8 * u) + 0.02,
                        u -> a * alpha * (1.0 - u), s == 0 ? CYAN : WHITE, -frame.now * 0.2, 3.0);
            }
        } else if (pass == 0) {
            // A low dust of snow shouldered up at the edges, trailing behind.
            double back = steer ? LEAD + 2.0 : Math.min(9.0, travel(frame));
            if (back < 0.5) return;
            for (int s = -1; s <= 1; s += 2) {
                ArrayList<Vec3> wake = new ArrayList<>(10);
                for (int i = 0; i <= 9; i++) {
                    double u = i / 9.0;
                    // The wake widens from 0.7 to 1.5 blocks out and rises as it trails back, with
                    // a small sine wobble.
                    wake.add(head.subtract(dir.scale(back * u)).add(side.scale(s * (0.7 + 0.8 * u)))
                            .add(0.0, 0.25 + 0.35 * u + 0.08 * Math.sin(frame.now * 0.3 + i + s), 0.0));
                }
                // Alpha fades in over the first sixth of the wake, through smooth(u * 6), and out
                // toward the tail.
                ArtsGeometry.tube(consumer, pose, wake, 7, u -> 0.12 + 0.45 * u,
                        u -> 0.32 * alpha * shrink * (1.0 - u) * ArtsGeometry.smooth(u * 6.0),
                        MIST_C, -frame.now * 0.05, 2.0);
            }
        } else if (pass == 13) {
            // The glow radius shrinks from 1.5 to 0.3 as the body gathers at its end.
            ArtsGeometry.glow(consumer, pose, frame.rotation, head.add(0.0, 0.3, 0.0),
                    0.30 + 1.2 * shrink, CYAN, 0.55 * alpha);
        }
    }

    /** Ice needles along both edges of the road, laid block by block as the body passes; each
     *  grows in, lingers, then shrinks away. */
    private void roadNeedles(int pass, VertexConsumer consumer, Matrix4f pose, ArtsFrame frame,
                             Vec3 dir, Vec3 side) {
        // Speed is floored at 0.2 so that d / speed stays finite when the vector is tiny.
        double speed = Math.max(0.2, frame.e.vector().length());
        double travel = travel(frame);
        Vec3 start = (frame.e.points().isEmpty() ? frame.world(frame.origin) : frame.e.points().get(0))
                .subtract(frame.camera);
        // After the end, the clock continues from the tick at which travel was reached, so needles
        // that have been laid keep ageing and fading.
        double clock = frame.ending ? travel / speed + frame.endAge : frame.age;
        // Whole-block slots from the current travel back through at most 16 earlier blocks, one
        // potential needle per side each.
        for (int d = (int) travel; d >= Math.max(0, (int) travel - 16); d--) {
            // The needle at block d was laid when the clock passed d / speed. With speed 0.5 and
            // clock 20, block 10 is 0 ticks old and block 4 is 12.
            double age = clock - d / speed; // frames since it was laid
            if (age < 0.0 || age > 26.0) continue;
            for (int s = -1; s <= 1; s += 2) {
                int seed = frame.seed() + d * 13 + s;
                // A hashed per-needle gap replaces the random gaps tick() uses, so the same
                // needles stay missing from frame to frame.
                if (ArtsGeometry.hash(seed, 1) < 0.25) continue; // breathing gaps in the line
                double grow = ArtsGeometry.backOut(age / 3.0);
                // Each needle springs up over 3 ticks, starts fading 12 to 18 ticks after it was
                // laid, and shrinks out over 10 more.
                double gone = ArtsGeometry.smooth((age - 12.0 - 6.0 * ArtsGeometry.hash(seed, 2)) / 10.0);
                double size = grow * (1.0 - gone);
                if (size <= 0.02) continue;
                double along = d + ArtsGeometry.hash(seed, 3) - 0.5;
                // Positions are built from the first path point made camera-relative, plus the
                // slot distance along the heading.
                Vec3 base = start.add(dir.scale(along)).add(side.scale(s * (1.35 + 0.2 * ArtsGeometry.hash(seed, 4))));
                double h = (0.35 + 0.6 * ArtsGeometry.hash(seed, 5)) * size;
                Vec3 tip = base.add(side.scale(s * (0.15 + 0.3 * ArtsGeometry.hash(seed, 6)) * size))
                        .add(dir.scale((ArtsGeometry.hash(seed, 7) - 0.5) * 0.3))
                        .add(0.0, h, 0.0);
                // Pass 1 draws every body, coloured by hash. The other pass (20) gives only about
                // half the needles a white core.
                if (pass == 1) {
                    ArtsGeometry.spindle(consumer, pose, base, tip, 0.09 * size, 0.3, 4, seed,
                            ArtsGeometry.hash(seed, 8) < 0.5 ? ICE : CYAN, 0.85 * frame.presence);
                } else if (ArtsGeometry.hash(seed, 9) < 0.5) {
                    ArtsGeometry.spindle(consumer, pose, base, ArtsGeometry.lerp(base, tip, 0.8), 0.04 * size, 0.3, 4, seed,
                            WHITE, 0.75 * frame.presence);
                }
            }
        }
    }

    /** Needles recorded in {@link #tick} along the steered rider's path. */
    private void steerNeedles(int pass, VertexConsumer consumer, Matrix4f pose, ArtsFrame frame) {
        List<Needle> list = needles.get(frame.e.id());
        // Before tick() has recorded anything for this id, no needles are drawn.
        if (list == null) return;
        double now = frame.now;
        for (Needle n : list) {
            double age = now - n.born;
            // The same grow curve as the road needles. The fade starts 10 to 16 ticks after birth
            // and lasts 12.
            double size = ArtsGeometry.backOut(age / 3.0)
                    * (1.0 - ArtsGeometry.smooth((age - 10.0 - 6.0 * ArtsGeometry.hash(n.seed, 2)) / 12.0));
            if (size <= 0.02) continue;
            // Needles are stored in world space and made camera-relative only here, so they stay
            // put while the camera moves.
            Vec3 base = n.at.subtract(frame.camera);
            double h = (0.35 + 0.55 * ArtsGeometry.hash(n.seed, 5)) * size;
            Vec3 tip = base.add(n.lean.scale((0.15 + 0.3 * ArtsGeometry.hash(n.seed, 6)) * size))
                    .add(0.0, h, 0.0);
            if (pass == 1) {
                ArtsGeometry.spindle(consumer, pose, base, tip, 0.09 * size, 0.3, 4, n.seed,
                        ArtsGeometry.hash(n.seed, 8) < 0.5 ? ICE : CYAN, 0.85 * frame.presence);
            } else if (ArtsGeometry.hash(n.seed, 9) < 0.5) {
                ArtsGeometry.spindle(consumer, pose, base, ArtsGeometry.lerp(base, tip, 0.8), 0.04 * size, 0.3, 4, n.seed,
                        WHITE, 0.75 * frame.presence);
            }
        }
    }

    private void shards(int pass, VertexConsumer consumer, Matrix4f pose, ArtsFrame frame,
                        int count, boolean onward) {
        double life = frame.e.duration();
        double t = frame.age;
        // Nothing is drawn once age passes the effect's duration.
        if (t > life) return;
        Vec3 dir = flat(frame.e.vector());
        Vec3 side = new Vec3(-dir.z, 0.0, dir.x);
        double k = t / life;
        // Shards stay fully opaque for the first 45 percent of life, then fade smoothly to zero at
        // the end.
        double fade = 1.0 - ArtsGeometry.smooth((k - 0.45) / 0.55);

        if (pass == 13) {
            // The flash lasts only the first 7 ticks, shrinking and dimming linearly.
            if (t < 7.0) ArtsGeometry.glow(consumer, pose, frame.rotation,
                    frame.origin.add(0.0, 0.3, 0.0), 1.8 * (1.0 - t / 7.0) + 0.3, WHITE, 0.7 * (1.0 - t / 7.0));
            return;
        }
        if (pass == 0) {
            // a pale ring of dust expanding from the impact point
            ArtsGeometry.ring(consumer, pose, frame.origin.add(0.0, 0.15 + 0.25 * k, 0.0),
                    new Vec3(0, 1, 0), 0.5 + 2.2 * ArtsGeometry.easeOut(k), 0.35 + 0.5 * k, 28,
                    MIST_C, 0.5 * (1.0 - k), frame.now * 0.02, 3.0);
            return;
        }
        for (int i = 0; i < count; i++) {
            // The hashed values a, b and c (a mapped to -1..1) fix each shard's sideways drift,
            // forward or backward share and lift, and stay the same across frames.
            double a = ArtsGeometry.hash(frame.seed(), i) * 2.0 - 1.0;
            double b = ArtsGeometry.hash(frame.seed(), i + 40);
            double c = ArtsGeometry.hash(frame.seed(), i + 80);
            // thrown shard: forward when onward, otherwise backward, with sideways drift
            Vec3 d = dir.scale(onward ? 0.4 + 0.8 * b : -0.2 - 0.7 * b)
                    .add(side.scale(a))
                    .add(0.0, 0.5 + 0.9 * c, 0.0).normalize();
            double speed = 0.14 + 0.20 * ArtsGeometry.hash(frame.seed(), i + 120);
            // Straight-line motion plus a drop of 0.02 * t squared gives a falling arc. At t = 10
            // that is 0.2 below the straight line.
            Vec3 pos = frame.origin.add(d.scale(speed * t)).add(0.0, -0.02 * t * t, 0.0); // gravity
            double len = (0.22 + 0.30 * c) * (1.0 - 0.6 * k);
            // tumbling: rotate d around the horizontal axis, fast enough to show the faces turning
            Vec3 axis = ArtsGeometry.rotate(d, side, t * (0.25 + 0.30 * b) * (a < 0.0 ? -1 : 1));
            Vec3 tail = pos.subtract(axis.scale(len * 0.5));
            Vec3 tip = pos.add(axis.scale(len * 0.5));
            if (pass == 1) {
                ArtsGeometry.spindle(consumer, pose, tail, tip, len * 0.35, 0.5, 4, frame.seed() + i,
                        i % 2 == 0 ? ICE : CYAN, 0.85 * fade);
            } else if (i % 3 == 0) {
                ArtsGeometry.spindle(consumer, pose, tail, tip, len * 0.15, 0.5, 4, frame.seed() + i,
                        WHITE, 0.8 * fade);
            }
        }
    }

    /** Camera-relative position and forward flat direction of the mist front, `behind` blocks of
     *  path behind the leading edge, or null if there is no path or the point is before its start. */
    private static Vec3[] mistAt(ArtsFrame frame, double behind) {
        List<Vec3> pts = frame.e.points();
        if (pts.size() < 2) return null;
        // The front crosses the whole path in duration - 24 ticks, floored at 1.
        double run = Math.max(1, frame.e.duration() - 24);
        double total = 0.0;
        // cum[i] is the path length from the first point to point i. cum[0] stays 0.
        double[] cum = new double[pts.size()];
        for (int i = 1; i < pts.size(); i++) {
            total += pts.get(i).distanceTo(pts.get(i - 1));
            cum[i] = total;
        }
        // Example: segments of 4 and 6 give a total of 10. With run 20 and age 10 the front is at
        // 5; with behind 0, want is 5.
        double want = Math.clamp(frame.age / run, 0.0, 1.0) * total - behind;
        if (want < 0.0) return null;
        int i = 1;
        while (i < pts.size() - 1 && cum[i] < want) i++;
        // The floor avoids dividing by zero on a repeated point. In the example, t = (5 - 4) / 6,
        // about 0.167.
        double seg = Math.max(1.0e-6, cum[i] - cum[i - 1]);
        double t = Math.clamp((want - cum[i - 1]) / seg, 0.0, 1.0);
        Vec3 at = ArtsGeometry.lerp(pts.get(i - 1), pts.get(i), t).subtract(frame.camera);
        Vec3 dir = flat(pts.get(i).subtract(pts.get(i - 1)));
        return new Vec3[]{at, dir};
    }

    private void mist(int pass, VertexConsumer consumer, Matrix4f pose, ArtsFrame frame) {
        double life = frame.e.duration();
        // Fades in over 4 ticks and out over the last 20 ticks of the duration.
        double fade = ArtsGeometry.smooth(frame.age / 4.0)
                * (1.0 - ArtsGeometry.smooth((frame.age - (life - 20.0)) / 20.0));
        if (fade <= 0.01) return;
        for (int roll = 0; roll < 3; roll++) { // the front, and two trailing rolls of mist
            // Rolls sit 0, 2.2 and 4.4 blocks behind the front. A roll whose point would fall
            // before the path start is skipped.
            Vec3[] here = mistAt(frame, roll * 2.2);
            if (here == null) continue;
            Vec3 at = here[0];
            Vec3 side = new Vec3(-here[1].z, 0.0, here[1].x);
            // Alpha is 1, 0.55 and 0.275 for the three rolls, while their thickness swells.
            double a = fade * (roll == 0 ? 1.0 : 0.55 / roll);
            double swell = 1.0 + 0.35 * roll;
            if (pass == 0) {
                ArrayList<Vec3> spine = new ArrayList<>(9);
                for (int i = 0; i <= 8; i++) {
                    // The spine spans 4.2 blocks across the path, centred on the front. The sine
                    // envelope thins its ends.
                    double u = i / 8.0 - 0.5;
                    spine.add(at.add(side.scale(u * 4.2)).add(0.0, 0.45 + 0.12 * Math.sin(frame.now * 0.15 + i * 1.3 + roll), 0.0));
                }
                double al = a, sw = swell;
                ArtsGeometry.tube(consumer, pose, spine, 8,
                        u -> (0.35 + 0.30 * Math.sin(Math.PI * u)) * sw,
                        u -> 0.45 * al * Math.sin(Math.PI * u), MIST_C, frame.now * 0.02, 2.0);
            } else if (pass == 22 && roll == 0) {
                ArtsGeometry.glow(consumer, pose, frame.rotation, at.add(0.0, 0.5, 0.0),
                        1.8, WHITE, 0.25 * a);
            } else if (pass == 14 && roll == 0) {
                ArrayList<Vec3> crest = new ArrayList<>(9);
                for (int i = 0; i <= 8; i++) {
                    crest.add(at.add(side.scale((i / 8.0 - 0.5) * 3.6))
                            .add(0.0, 0.95 + 0.10 * Math.sin(frame.now * 0.2 + i), 0.0));
                }
                ArtsGeometry.ribbon(consumer, pose, crest, u -> 0.05,
                        u -> 0.6 * a * Math.sin(Math.PI * u), WHITE, frame.now * 0.05, 2.0);
            }
        }
    }

    /** Ice blade geometry: a long central blade flanked by two swept blades and a raised one,
     *  oriented along `dir`, at `base` (camera-relative), scaled by `scale`. */
    private static List<Vec3[]> blades(Vec3 base, Vec3 dir, Vec3 side, double scale) {
        // Each entry holds {tail, tip, width in x}, and ram() reads the width as b[2].x. Scale
        // applies to tip reach and width, not to the tail offsets.
        ArrayList<Vec3[]> out = new ArrayList<>(5);
        // each entry: {tail, tip, (width, 0, 0)}
        out.add(new Vec3[]{base.subtract(dir.scale(0.4)),
                base.add(dir.scale(1.9 * scale)).add(0.0, 0.15, 0.0), new Vec3(0.38 * scale, 0, 0)});
        // The two flanking blades sweep out to 1.05 * scale to either side.
        for (int s = -1; s <= 1; s += 2) {
            Vec3 tail = base.add(side.scale(s * 0.55)).subtract(dir.scale(0.6));
            out.add(new Vec3[]{tail, base.add(dir.scale(1.1 * scale)).add(side.scale(s * 1.05 * scale)).add(0.0, 0.05, 0.0),
                    new Vec3(0.26 * scale, 0, 0)});
        }
        // a small blade raised above the others
        out.add(new Vec3[]{base.add(0.0, 0.2, 0.0).subtract(dir.scale(0.3)),
                base.add(dir.scale(0.7 * scale)).add(0.0, 0.95 * scale, 0.0), new Vec3(0.18 * scale, 0, 0)});
        return out;
    }

    private void ram(int pass, VertexConsumer consumer, Matrix4f pose, ArtsFrame frame) {
        Vec3 dir = heading(frame);
        Vec3 side = new Vec3(-dir.z, 0.0, dir.x);
        Vec3 base; // the blades' position, camera-relative
        // Ending, or having no target, pins the blades to the origin. Otherwise they sit at the
        // target's interpolated position, pushed forward by half its bounding width plus 0.15 so
        // they start ahead of its body.
        if (frame.ending || frame.target == null) {
            base = frame.origin.add(0.0, 0.45, 0.0).add(dir.scale(0.8));
        } else {
            base = frame.target.getPosition(frame.partial).subtract(frame.camera)
                    .add(0.0, 0.45, 0.0)
                    .add(dir.scale(frame.target.getBbWidth() * 0.5 + 0.15));
        }
        double alpha = frame.presence;
        List<Vec3[]> blades = blades(base, dir, side, 1.0);

        // Before the end, the blades are drawn whole.
        if (!frame.ending) {
            if (pass == 13) {
                // The glow sits on the main blade's tip, blades.get(0)[1].
                ArtsGeometry.glow(consumer, pose, frame.rotation, blades.get(0)[1],
                        0.7 + 0.15 * Math.sin(frame.now * 0.5), CYAN, 0.5 * alpha);
                return;
            }
            for (int i = 0; i < blades.size(); i++) {
                Vec3[] b = blades.get(i);
                double w = b[2].x;
                // Pass 1 draws the blade bodies, and the other pass (20) draws white cores
                // starting 20 percent along.
                if (pass == 1) {
                    ArtsGeometry.spindle(consumer, pose, b[0], b[1], w, 0.45, 5, frame.seed() + i,
                            i == 0 ? ICE : CYAN, 0.8 * alpha);
                } else {
                    ArtsGeometry.spindle(consumer, pose, ArtsGeometry.lerp(b[0], b[1], 0.2), b[1],
                            w * 0.4, 0.45, 5, frame.seed() + i, WHITE, 0.75 * alpha);
                }
            }
            return;
        }

        // The break: the blades part into shards that arc away.
        double k = frame.endProgress;
        if (pass == 13) {
            // The break flashes only during the first 30 percent of endProgress.
            if (k < 0.3) ArtsGeometry.glow(consumer, pose, frame.rotation, base,
                    2.0 * (1.0 - k / 0.3), WHITE, 0.6 * (1.0 - k / 0.3));
            return;
        }
        for (int i = 0; i < blades.size(); i++) {
            Vec3[] b = blades.get(i);
            Vec3 along = b[1].subtract(b[0]);
            // Each blade is split into thirds, each a third of the blade's length.
            double len = along.length() / 3.0;
            Vec3 axis0 = along.normalize();
            for (int j = 0; j < 3; j++) { // thirds fly off apart
                int seed = frame.seed() + i * 7 + j;
                // Each third flies out mostly along the blade, with hashed sideways spread and
                // lift.
                Vec3 out = axis0.scale(0.5 + ArtsGeometry.hash(seed, 1))
                        .add(side.scale((ArtsGeometry.hash(seed, 2) - 0.5) * 2.0))
                        .add(0.0, 0.4 + ArtsGeometry.hash(seed, 3), 0.0).normalize();
                // Each third starts at its own centre, moves out by k times 1.5 to 3 blocks, and
                // drops by k squared times 1.4.
                Vec3 c = ArtsGeometry.lerp(b[0], b[1], (j + 0.5) / 3.0)
                        .add(out.scale(k * (1.5 + 1.5 * ArtsGeometry.hash(seed, 4))))
                        .add(0.0, -k * k * 1.4, 0.0);
                Vec3 axis = ArtsGeometry.rotate(axis0, side, k * (3.0 + 3.0 * ArtsGeometry.hash(seed, 5)));
                // Pieces shrink linearly to nothing as k reaches 1, and are skipped once shorter
                // than 0.02.
                double l = len * (1.0 - k);
                if (l < 0.02) continue;
                if (pass == 1) ArtsGeometry.spindle(consumer, pose, c.subtract(axis.scale(l * 0.5)),
                        c.add(axis.scale(l * 0.5)), b[2].x * (1.0 - k), 0.5, 4, seed,
                        j % 2 == 0 ? ICE : CYAN, 0.8 * alpha);
                else if (j == 1) ArtsGeometry.spindle(consumer, pose, c.subtract(axis.scale(l * 0.4)),
                        c.add(axis.scale(l * 0.4)), b[2].x * 0.4 * (1.0 - k), 0.5, 4, seed,
                        WHITE, 0.7 * alpha);
            }
        }
    }

    /** The leap arc at parameter t, camera-relative, or null without two path points. */
    private static Vec3 arc(ArtsFrame frame, double t) {
        List<Vec3> pts = frame.e.points();
        if (pts.size() < 2) return null;
        // FrostlineRoad.arc runs from the first path point to the second, taking the vector's y as
        // an argument. The result is lifted 0.4 and made camera-relative.
        return FrostlineRoad.arc(pts.get(0), pts.get(1), frame.e.vector().y, t)
                .add(0.0, 0.4, 0.0).subtract(frame.camera);
    }

    private void leap(int pass, VertexConsumer consumer, Matrix4f pose, ArtsFrame frame) {
        // With duration 40, flight lasts 24 ticks. At age 12, t is 0.5. At age 32, after is 8, so
        // fade is 1 - smooth(0.5).
        double flight = Math.max(1, frame.e.duration() - 16);
        double t = Math.min(1.0, frame.age / flight);
        double after = Math.max(0.0, frame.age - flight);
        double fade = 1.0 - ArtsGeometry.smooth(after / 16.0);
        // Drawing stops once the post-landing fade ends or the path lacks two points.
        if (fade <= 0.01 || frame.e.points().size() < 2) return;

        if (pass == 2 || pass == 14) {
            ArrayList<Vec3> line = new ArrayList<>(25);
            // The 25 samples run from take-off to the current t, so the trail grows behind the
            // body as it flies.
            for (int i = 0; i <= 24; i++) line.add(arc(frame, t * i / 24.0));
            // Width and alpha rise toward u = 1, the body's current end of the trail.
            if (pass == 2) ArtsGeometry.tube(consumer, pose, line, 5, u -> 0.05 + 0.07 * u,
                    u -> 0.55 * fade * u, DEEP, 0.0, 1.0);
            else ArtsGeometry.ribbon(consumer, pose, line, u -> 0.10 + 0.12 * u,
                    u -> 0.85 * fade * u, CYAN, -frame.now * 0.2, 4.0);
        } else if (pass == 13) {
            // While flying, the glow rides the body. After landing, it sits on the landing spot,
            // shrinking and fading over 16 ticks.
            if (t < 1.0) ArtsGeometry.glow(consumer, pose, frame.rotation, arc(frame, t), 0.9, WHITE, 0.6);
            else ArtsGeometry.glow(consumer, pose, frame.rotation, arc(frame, 1.0),
                    2.2 * (1.0 - after / 16.0) + 0.2, CYAN, 0.5 * fade);
        } else if (pass == 0 && after > 0.0) { // the snow ring on landing
            Vec3 land = frame.e.points().get(1).subtract(frame.camera);
            double k = after / 16.0;
            ArtsGeometry.ring(consumer, pose, land.add(0.0, 0.2 + 0.3 * k, 0.0), new Vec3(0, 1, 0),
                    0.6 + 3.0 * ArtsGeometry.easeOut(k), 0.4 + 0.6 * k, 32, MIST_C,
                    0.55 * (1.0 - k), frame.now * 0.02, 3.0);
        }
    }
}
