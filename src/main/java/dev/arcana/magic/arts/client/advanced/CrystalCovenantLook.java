/*
 * Draws the Crystal Art's visuals, picking each part's look from the frame's charging flag and
 * part number. The host renderer asks `passes` for a bitmask of pass ids, then calls `draw` once
 * per pass, and each part method draws only on the passes it handles. `frame` runs once per frame
 * for one-off effects and `tick` spawns world particles. The first entry of the effect's points
 * doubles as a growth marker, read by `growth` and `crystal` in the same way.
 */
package dev.arcana.magic.arts.client.advanced;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.ArtsPhoton;
import dev.arcana.magic.arts.client.ArtsShake;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Crystal Art visuals: charge, crystal, tether, burst, links and rise. */
public final class CrystalCovenantLook implements ArtsLook {

    /**
     * Colours are packed 0xRRGGBB ints passed straight to the geometry helpers; PINK is the main
     * tint, PALE is for inner cores and second rings, DEEP is the alternate burst colour and WHITE
     * is for flashes and the tether core.
     */
    static final int PINK = 0xFF8FD8, PALE = 0xFFD6F2, DEEP = 0xC2388F, WHITE = 0xFFF4FB;

    /**
     * Each id placed in the mask must match a branch in the part method that `draw` chooses, or
     * that pass draws nothing; charging adds pass 15 for the ground disc.
     */
    @Override
    public int passes(ArtsFrame frame) {
        if (frame.charging()) return ArtsGeometry.mask(1, 20, 14, 13, 15);
        return switch (frame.part()) {
            case 0 -> ArtsGeometry.mask(1, 20, 14, 13);        // crystal: solid, trim, spiral growth, glow
            case 1, 3 -> ArtsGeometry.mask(14, 13);            // tether / links
            case 2 -> ArtsGeometry.mask(1, 20, 13, 22);        // burst
            case 4 -> ArtsGeometry.mask(14, 13);               // rise
            default -> 0;
        };
    }

    /**
     * Runs every frame, so the shake is guarded by a per-entity "shake" mark and fires only the
     * first time a burst part is seen.
     */
    @Override
    public void frame(ArtsFrame frame) {
        if (frame.charging()) return;
        if (frame.part() == 2 && !ArtsPhoton.played(frame.e.id(), "shake")) {
            ArtsPhoton.mark(frame.e.id(), "shake");
            ArtsShake.add(frame.world(frame.origin), 0.9F, 24.0, 14);
        }
    }

    @Override
    public void tick(ArtsFrame frame) {
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null || frame.charging()) return;
        RandomSource random = world.random;
        // On average one tick in four, once the crystal is fully grown and not ending, one end-rod
        // particle drifts up near its centre.
        if (frame.part() == 0 && !frame.ending && growth(frame) > 0.99 && random.nextInt(4) == 0) {
            Vec3 c = frame.world(frame.origin);
            world.addParticle(ParticleTypes.END_ROD, c.x + random.nextGaussian() * 0.3, c.y + random.nextGaussian() * 0.3,
                    c.z + random.nextGaussian() * 0.3, 0, 0.02, 0);
        }
        // The 30 particles are spawned on every tick while age is 0 or 1.
        if (frame.part() == 2 && frame.age < 2) {
            Vec3 c = frame.world(frame.origin);
            for (int i = 0; i < 30; i++) {
                world.addParticle(ParticleTypes.END_ROD, c.x, c.y, c.z,
                        random.nextGaussian() * 0.35, random.nextDouble() * 0.4, random.nextGaussian() * 0.35);
            }
        }
    }

    /**
     * Growth ramps up when the first point carries a ready tick: its x is the offset from birth,
     * and a y above 0.5 means the crystal is already fully grown.
     */
    static double growth(ArtsFrame frame) {
        java.util.List<Vec3> pts = frame.e.points();
        // With no points the crystal counts as fully grown; with x below -99999 it has no ready
        // tick and stays a seed.
        if (pts.isEmpty()) return 1;
        Vec3 c = pts.get(0);
        if (c.y > 0.5) return 1;
        if (c.x < -99999) return 0;
        // Example: born 100 and x 30 give ready 130; at now 124 the ramp input is 1 - 6/12 = 0.5,
        // and it starts from 0 at now 118.
        double ready = frame.e.born() + c.x;
        return ArtsGeometry.smooth(1 - (ready - frame.now) / 12.0);
    }

    /**
     * Charging takes priority over the part number, matching the same check in `passes`.
     */
    @Override
    public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame frame) {
        if (frame.charging()) {
            charge(pass, v, m, frame);
            return;
        }
        switch (frame.part()) {
            case 0 -> crystal(pass, v, m, frame);
            case 1 -> tether(pass, v, m, frame);
            case 2 -> burst(pass, v, m, frame);
            case 3 -> links(pass, v, m, frame);
            case 4 -> rise(pass, v, m, frame);
            default -> {
            }
        }
    }

    /** A summoning in front of the caster. */
    private void charge(int pass, VertexConsumer v, Matrix4f m, ArtsFrame frame) {
        if (frame.owner == null) return;
        // t eases over the first 20 ticks of charging, and a is the overall fade applied to every
        // alpha.
        double t = ArtsGeometry.smooth(frame.age / 20.0), a = frame.presence;
        Vec3 feet = CastBody.feet(frame, frame.owner);   // grows up from the ground
        Vec3 forward = CastBody.forward(frame, frame.owner);
        // The focus point sits 0.55 below the head and 0.55 ahead along the facing direction.
        Vec3 hands = CastBody.head(frame, frame.owner).add(0, -0.55, 0).add(forward.scale(0.55));
        if (pass == 14) {
            // Two ribbons half a turn apart (s * PI) wind two full turns, narrowing from radius
            // 1.1 to 0.7 while rising to 2.2 * t.
            for (int s = 0; s < 2; s++) {
                java.util.ArrayList<Vec3> ribbon = new java.util.ArrayList<>();
                for (int i = 0; i <= 24; i++) {
                    double u = i / 24.0;
                    double angle = u * Math.PI * 4 + frame.now * 0.18 + s * Math.PI;
                    ribbon.add(feet.add(Math.cos(angle) * (1.1 - 0.4 * u), u * 2.2 * t,
                            Math.sin(angle) * (1.1 - 0.4 * u)));
                }
                ArtsGeometry.ribbon(v, m, ribbon, p -> 0.05, p -> 0.8 * p * a, s == 0 ? PINK : PALE, frame.now * 0.1, 3);
            }
        } else if (pass == 1 || pass == 20) {
            // The half-height grows from 0.08 to 0.28 as t goes 0 to 1; pass 20 draws a smaller
            // counter-rotating pale core inside the pass 1 spindle.
            double r = 0.08 + 0.2 * t;
            if (pass == 1) ArtsGeometry.spindle(v, m, hands.add(0, -r, 0), hands.add(0, r, 0), r * 0.55, 0.5, 6, frame.now * 0.1, PINK, 0.75 * a);
            else ArtsGeometry.spindle(v, m, hands.add(0, -r * 0.6, 0), hands.add(0, r * 0.6, 0), r * 0.3, 0.5, 6, -frame.now * 0.13, PALE, 0.8 * a);
        } else if (pass == 13) {
            ArtsGeometry.glow(v, m, frame.rotation, hands, 0.5 + 0.5 * t, PINK, 0.5 * a);
        } else if (pass == 15 && !frame.e.points().isEmpty()) {
            // The disc needs the first point as its centre, so it is skipped while the point list
            // is empty.
            ArtsGeometry.groundDisc(v, m, frame.camera, frame.e.points().get(0), 0.6 + 0.8 * t, frame.now * 0.03, PINK, 0.7 * a);
        }
    }

    /**
     * An empty point list falls back to a marker with y = 1, which treats the crystal as grown, as
     * `growth` does. Before the ready tick it draws a spiral and tip glow; once growth passes 0.01
     * it draws the crystal body.
     */
    private void crystal(int pass, VertexConsumer v, Matrix4f m, ArtsFrame frame) {
        double growth = growth(frame);   // 0 seed → 1 full
        java.util.List<Vec3> pts = frame.e.points();
        Vec3 marker = pts.isEmpty() ? new Vec3(0, 1, 0) : pts.get(0);
        double ready = marker.x < -99999 ? Double.NaN : frame.e.born() + marker.x;
        // Before the crystal is ready, a spiral climbs up from below it over the last 40 ticks.
        if (marker.y < 0.5 && !Double.isNaN(ready) && frame.now > ready - 40.0 && frame.now < ready
                && (pass == 14 || pass == 13)) {
            // k climbs from 0 to 1 over the 40 ticks before ready; example ready 130, now 110
            // gives k = 0.5.
            double k = 1 - (ready - frame.now) / 40.0;
            // The base sits 4.75 below the crystal and the spiral height is u * 4.75, so at k = 1
            // it reaches the crystal centre.
            Vec3 base = frame.origin.add(0, -4.75, 0);
            if (pass == 14) {
                java.util.ArrayList<Vec3> towers = new java.util.ArrayList<>();
                for (int i = 0; i <= 28; i++) {
                    double u = i / 28.0;
                    // Only points with u up to k are kept; with k = 0.5 that is i = 0..14, 15
                    // points ending 2.375 above the base.
                    if (u > k) break;
                    double angle = u * Math.PI * 6 + frame.now * 0.15;
                    towers.add(base.add(Math.cos(angle) * 0.75, u * 4.75, Math.sin(angle) * 0.75));
                }
                // Below k = 1/28 only one point exists, and at least two are needed to form a
                // ribbon.
                if (towers.size() > 1) ArtsGeometry.ribbon(v, m, towers, p -> 0.08, p -> 0.8 * p * frame.presence, PINK, frame.now * 0.1, 3);
            } else {
                // The glow rides the spiral's current tip, k * 4.75 above the base.
                ArtsGeometry.glow(v, m, frame.rotation, base.add(0, k * 4.75, 0), 0.7, PALE, 0.7 * frame.presence);
            }
        }

        // Below this, the seed is too small to draw, though the spiral above may still have been
        // drawn.
        if (growth <= 0.01) return;
        double bob = Math.sin(frame.now * 0.08 + frame.seed()) * 0.12;   // gentle hover
        Vec3 c = frame.origin.add(0, bob, 0);
        // While ending, the size shrinks linearly to 40% of grown size as endProgress reaches 1.
        double scale = growth * (frame.ending ? 1 - 0.6 * frame.endProgress : 1);
        double a = frame.presence;
        double angle = frame.now * 0.05;

        if (pass == 1) {
            ArtsGeometry.spindle(v, m, c.add(0, -0.62 * scale, 0), c.add(0, 0.62 * scale, 0),
                    0.42 * scale, 0.5, 6, angle, PINK, 0.72 * a);
        } else if (pass == 20) {
            ArtsGeometry.spindle(v, m, c.add(0, -0.4 * scale, 0), c.add(0, 0.4 * scale, 0),
                    0.22 * scale, 0.5, 6, -angle * 1.3, PALE, 0.8 * a);
        } else if (pass == 14) {
            // a pair of crown rings orbiting the crystal
            for (int i = 0; i < 2; i++) {
                double spin = frame.now * (0.04 + 0.02 * i) + i * 1.7;
                // Each ring normal is tilted from vertical by a fixed angle (0.9 or 1.4 radians)
                // and swung around the vertical axis by spin, so the two rings wobble at different
                // rates.
                Vec3 normal = new Vec3(Math.cos(spin) * Math.sin(0.9 + i * 0.5),
                        Math.cos(0.9 + i * 0.5), Math.sin(spin) * Math.sin(0.9 + i * 0.5)).normalize();
                // The second ring is slightly larger (1.0 vs 0.85 times scale) so the two do not
                // overlap.
                ArtsGeometry.ring(v, m, c, normal, (0.85 + 0.15 * i) * scale, 0.05, 36, i == 0 ? PINK : PALE, 0.8 * a,
                        frame.now * 0.05, 4);
            }
        } else if (pass == 13) {
            ArtsGeometry.glow(v, m, frame.rotation, c, 1.8 * scale, PINK, 0.45 * a);
        }
    }

    /**
     * Alpha fades in over 3 ticks and out over the last 6 of 24; example age 21 gives min(1, 7,
     * 0.5) = 0.5, and from age 24 a is 0 and nothing is drawn.
     */
    private void tether(int pass, VertexConsumer v, Matrix4f m, ArtsFrame frame) {
        if (frame.target == null) return;
        Math.clamp(frame.age / 24.0, 0, 1);
        double a = Math.min(1, Math.min(frame.age / 3.0, (24.0 - frame.age) / 6.0)) * frame.presence;
        if (a <= 0) return;
        Vec3 from = frame.origin;
        // The target end is aimed at 60% of the target's height, interpolated by the partial tick
        // and moved into the same camera-relative space as origin.
        Vec3 to = frame.target.getPosition(frame.partial).add(0, frame.target.getBbHeight() * 0.6, 0)
                .subtract(frame.camera);
        java.util.ArrayList<Vec3> rope = new java.util.ArrayList<>();
        // the rope arcs upward between its two ends
        double slack = 0.6;
        for (int i = 0; i <= 12; i++) {
            double u = i / 12.0;
            // The 13 rope points follow a straight line raised by a sine arch, peaking at 0.6 in
            // the middle and 0 at both ends.
            rope.add(ArtsGeometry.lerp(from, to, u).add(0, Math.sin(Math.PI * u) * slack, 0));
        }
        if (pass == 14) {
            // A wide translucent pink band with a thin bright white core inside it, each scrolling
            // at its own speed.
            ArtsGeometry.ribbon(v, m, rope, p -> 0.12, p -> 0.55 * a, PINK, -frame.now * 0.2, 4);
            ArtsGeometry.ribbon(v, m, rope, p -> 0.035, p -> 0.9 * a, WHITE, -frame.now * 0.3, 2);
        } else if (pass == 13) {
            ArtsGeometry.glow(v, m, frame.rotation, to, 0.6, PINK, 0.5 * a);
        }
    }

    /**
     * Points are world positions taken as pairs (0,1), (2,3) and so on; a trailing odd point is
     * ignored. Each pair gets a three-point arc with its middle raised 0.3, and only pass 14 draws
     * anything.
     */
    private void links(int pass, VertexConsumer v, Matrix4f m, ArtsFrame frame) {
        java.util.List<Vec3> pts = frame.e.points();
        double a = frame.presence * ArtsGeometry.smooth(frame.age / 10.0);
        for (int i = 0; i + 1 < pts.size(); i += 2) {
            Vec3 from = pts.get(i).subtract(frame.camera);
            Vec3 to = pts.get(i + 1).subtract(frame.camera);
            if (pass == 14) {
                // Adding i to the phase keeps the pulses of different pairs out of step.
                double pulse = 0.6 + 0.4 * Math.sin(frame.now * 0.2 + i);
                ArtsGeometry.ribbon(v, m, java.util.List.of(from, ArtsGeometry.lerp(from, to, 0.5).add(0, 0.3, 0), to),
                        p -> 0.06, p -> 0.55 * pulse * a, PINK, -frame.now * 0.1, 3);
            }
        }
    }

    /**
     * The burst lasts 24 ticks of age and draws nothing afterwards.
     */
    private void burst(int pass, VertexConsumer v, Matrix4f m, ArtsFrame frame) {
        double ageF = Math.clamp(frame.age / 24.0, 0, 1);
        if (ageF >= 1) return;
        // The effect's vector x acts as a flag: above 0.5 the ring and shards use DEEP, otherwise
        // PINK.
        int color = frame.e.vector().x > 0.5 ? DEEP : PINK;
        Vec3 c = frame.origin;
        if (pass == 13 && ageF < 0.5) {
            // The flash shrinks from radius 5 and its alpha falls from 0.9 to 0 by the halfway
            // point.
            ArtsGeometry.glow(v, m, frame.rotation, c, 5.0 * (1 - ageF), WHITE, 0.9 * (1 - ageF * 2));
        }
        if (pass == 22) {   // shock ring expanding past the burst radius
            // The ring eases out from 0.6 to 2.6 beyond the effect radius; its width is capped at
            // half the ring radius so it never folds over the centre.
            double rr = 0.6 + ArtsGeometry.easeOut(ageF) * (frame.e.radius() + 2.0);
            ArtsGeometry.ring(v, m, c, new Vec3(0, 1, 0), rr, Math.min(rr * 0.5, 0.9 * (1 - ageF) + 0.1),
                    40, color, 0.7 * (1 - ageF), 0, 5);
        }
        if (pass == 1 || pass == 20) {
            for (int i = 0; i < 14; i++) {
                // Consecutive shards are spaced by the golden angle in radians, so 14 of them
                // spread evenly around without lining up.
                double angle = i * 2.39996 + frame.seed();
                // Hash offsets of 0, 30 and 60 give each shard independent values for lift, speed
                // and size from the same seed.
                double up = ArtsGeometry.hash(frame.seed(), i) * 1.2 - 0.1;
                double speed = 0.35 + 0.3 * ArtsGeometry.hash(frame.seed(), i + 30);
                Vec3 dir = new Vec3(Math.cos(angle), up, Math.sin(angle)).normalize();
                double t = frame.age;
                // Shards fly straight out at speed per tick and drop by 0.02 * t squared; at age
                // 10 that drop is 2.0.
                Vec3 p = c.add(dir.scale(speed * t)).add(0, -0.02 * t * t, 0);
                double size = (0.18 + 0.14 * ArtsGeometry.hash(frame.seed(), i + 60)) * (1 - ageF);
                dir.cross(new Vec3(0, 1, 0));
                Vec3 tip = p.add(dir.scale(size * 1.6));   // shards point along their flight
                if (pass == 1) ArtsGeometry.spindle(v, m, p, tip, size * 0.6, 0.5, 4, t * 0.3 + i, color, 0.8 * (1 - ageF));
                else ArtsGeometry.spindle(v, m, p, tip, size * 0.3, 0.5, 4, t * 0.3 + i, PALE, 0.8 * (1 - ageF));
            }
        }
    }

    /**
     * The vector's y is the rise length in ticks, at least 1; the whole effect lasts that many
     * plus 10 ticks.
     */
    private void rise(int pass, VertexConsumer v, Matrix4f m, ArtsFrame frame) {
        double depth = Math.max(1, frame.e.vector().y);
        double ageF = Math.clamp(frame.age / (depth + 10), 0, 1);
        if (ageF >= 1) return;
        Vec3 base = frame.origin;
        // The spiral height grows to 4 over depth ticks and then holds; example y = 20 gives
        // height 2 at age 10, and the effect ends at age 30.
        double width = Math.min(1, frame.age / depth) * 4.0;
        if (pass == 14) {
            java.util.ArrayList<Vec3> spiral = new java.util.ArrayList<>();
            for (int i = 0; i <= 24; i++) {
                double u = i / 24.0;
                double angle = u * Math.PI * 5 + frame.now * 0.2;
                spiral.add(base.add(Math.cos(angle) * 0.9, u * width, Math.sin(angle) * 0.9));
            }
            ArtsGeometry.ribbon(v, m, spiral, p -> 0.07, p -> 0.7 * (1 - ageF) * p, PINK, frame.now * 0.1, 3);
        } else if (pass == 13) {
            // The glow sits 0.75 above the spiral top and shrinks to half size as it fades.
            ArtsGeometry.glow(v, m, frame.rotation, base.add(0, width + 0.75, 0), 1.2 * (1 - ageF * 0.5), PALE, 0.6 * (1 - ageF));
        }
    }

    /**
     * Ticks the host keeps fading the look out after it ends.
     */
    @Override
    public int fade() {
        return 20;
    }
}
