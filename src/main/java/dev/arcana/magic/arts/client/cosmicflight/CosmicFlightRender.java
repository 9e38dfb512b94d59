package dev.arcana.magic.arts.client.cosmicflight;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.fire.client.FireGeometry;
import dev.arcana.magic.rebirth.client.RebirthGeometry;
import dev.arcana.util.GuardClient;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** All the drawing for cosmic flight: one {@code Disc} per flying player with nebula clouds,
    spiral arms, stars, a glowing core and orbiting moons, plus the idle sign, trails, dropped
    stars with their constellation lines, and the click bursts. Called from
    {@link CosmicFlightClient}.
 */
final class CosmicFlightRender {

    private CosmicFlightRender() {}

    private static final RenderType BACK =
            RebirthGeometry.material("arts_mist");
    private static final RenderType NEBULA =
            RebirthGeometry.glow("arts_mist");
    private static final RenderType DUST =
            RebirthGeometry.glow("cosmic_dust");
    private static final RenderType STAR =
            RebirthGeometry.glow("rebirth_star");
    private static final RenderType GLOW =
            RebirthGeometry.glow("light_orb");

    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final int VOID = 0x0C0724;
    private static final int HEART = 0xFFA6E8;
    private static final int VIOLET = 0xA07CFF;
    private static final int BLUE = 0x5C7CFF;
    private static final int CYAN = 0x8FE6FF;
    private static final int WHITE = 0xFFFFFF;
    private static final int[] MOONS = {0x9FE8FF, 0xFFC98A, 0xFF9AD9};

    private static final int RINGS = 6;
    private static final int SEGMENTS = 32;

    private static int drawn;

    /** How many discs the last frame drew. */
    static int drawn() {
        return drawn;
    }

    /** Draws every cosmic flight effect for one frame. */
    static void render(RenderLevelStageEvent event) {
        PoseStack pose = event.getPoseStack();
        GuardClient.draw("Cosmic Flight (effects)", pose, () -> {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Vec3 cam = event.getCamera().getPosition();
        Quaternionf eye = event.getCamera().rotation();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double now = CosmicFlightClient.clock(partial);
        Matrix4f m = pose.last().pose();
        var buffers = mc.renderBuffers().bufferSource();

        // drawn is reset only after the level check. When there is no level, the previous frame's
        // count stays.
        drawn = 0;
        var discs = new ArrayList<Disc>();
        for (var flyer : CosmicFlightClient.FLYERS.values()) {
            Disc d = disc(flyer, cam, now, partial);
            if (d != null)
                discs.add(d);
        }

        // Dark back layer first.
        var back = buffers.getBuffer(BACK);
        for (var d : discs)
            cloud(back, m, d, cam, now, VOID, 0.5, 0.12, false);
        buffers.endBatch(BACK);

        // Coloured nebula layers.
        var nebula = buffers.getBuffer(NEBULA);
        for (var d : discs) {
            cloud(nebula, m, d, cam, now, -1, 0.5, 0.35, true);
            // An offset second layer turning the other way breaks up the repetition.
            cloud(nebula, m, d, cam, now + 311.0, -1, 0.28, -0.22, true);
        }
        buffers.endBatch(NEBULA);

        // Dust: spiral arms, orbit rings, trails, idle rings, constellation lines, burst rings.
        var dust = buffers.getBuffer(DUST);
        for (var d : discs) {
            arms(dust, m, d, cam, now);
            orbits(dust, m, d, cam, now);
        }
        for (var flyer : CosmicFlightClient.FLYERS.values()) {
            trail(dust, m, flyer, cam, now, partial);
            idleRing(dust, m, flyer, cam, now, partial);
        }
        lines(dust, m, cam, now);
        for (var burst : CosmicFlightClient.BURSTS)
            ring(dust, m, burst, cam, now);
        buffers.endBatch(DUST);

        // Star sprites: the flare stars and the dropped stars.
        var star = buffers.getBuffer(STAR);
        for (var d : discs)
            stars(star, m, eye, d, cam, now, true);
        for (var s : CosmicFlightClient.STARS)
            dropped(star, m, eye, s, cam, now);
        buffers.endBatch(STAR);

        // Glow: the small stars, the core, moons, idle points and burst flashes.
        var glow = buffers.getBuffer(GLOW);
        for (var d : discs) {
            stars(glow, m, eye, d, cam, now, false);
            core(glow, m, eye, d, cam, now);
            moons(glow, m, eye, d, cam, now);
        }
        for (var flyer : CosmicFlightClient.FLYERS.values())
            idleStars(glow, m, eye, flyer, cam, now, partial);
        for (var burst : CosmicFlightClient.BURSTS)
            flash(glow, m, eye, burst, cam, now);
        buffers.endBatch(GLOW);

        drawn = discs.size();
        });
    }

    /* ---------- shared state ---------- */

    /** Everything a form draws, resolved once per flyer per frame: where the disc sits, how present
        it is, how large, how finished. */
    private record Disc(CosmicFlightClient.Flyer f, Vec3 center, Vec3 n, Vec3 a, Vec3 b,
                        double radius, double show, double end, double spin, int arms) {
        Vec3 at(double r, double angle) {
            return center.add(a.scale(r * Math.cos(angle))).add(b.scale(r * Math.sin(angle)));
        }
    }

    /** The interpolated feet of the player, or the last known position. */
    private static Vec3 feet(CosmicFlightClient.Flyer f, float partial) {
        ClientLevel level = Minecraft.getInstance().level;
        var entity = level == null ? null : level.getEntity(f.entity);
        // The entity id alone is not trusted. The UUID and alive checks make sure a reused id or a
        // dead body does not move the form, and the last stored position is used instead.
        if (entity instanceof AbstractClientPlayer p && p.getUUID().equals(f.player) && p.isAlive())
            return p.getPosition(partial);
        return f.last;
    }

    /** Invisibility hides the form. */
    private static boolean hidden(CosmicFlightClient.Flyer f) {
        ClientLevel level = Minecraft.getInstance().level;
        var entity = level == null ? null : level.getEntity(f.entity);
        return entity != null && entity.isInvisible();
    }

    private static Vec3 clamp(Vec3 v, double length) {
        double l = v.length();
        return l <= length || l < 1e-9 ? v : v.scale(length / l);
    }

    private static Disc disc(CosmicFlightClient.Flyer f, Vec3 cam, double now, float partial) {
        Vec3 feet = feet(f, partial);
        // Flyers over 96 blocks from the camera, invisible ones, and ones with no known position
        // get no disc. The check compares squared distance against 96 * 96, so no square root is
        // taken.
        if (feet == null || hidden(f) || feet.distanceToSqr(cam) > 96 * 96) return null;
        double end = f.ending(now);
        double show = f.presence(now) * f.air(now);
        // Once the form is ending, presence no longer matters. The disc keeps the air value from
        // the stop time, so it does not fade twice while it also shrinks.
        if (end >= 0) show = f.air(f.stopped);     // hold the air value from the moment of stopping
        // Below this strength nothing would show, so the disc is skipped entirely and is not
        // counted in drawn.
        if (show <= 0.004) return null;
        // The disc radius grows with the time in the air, then shrinks away at the end.
        double size = switch (f.tier) { case 1 -> 1.55; case 2 -> 1.8; default -> 1.35; };
        double shrink = end < 0 ? 1 : 1 - Math.pow(end, 0.7);
        double radius = size * (0.25 + 0.75 * CosmicFlightClient.smooth(f.air(now) * 1.2))
                * shrink * (1 + 0.03 * Math.sin(now * 0.06 + f.seed));
        // While ending, the air-driven growth and the breathing wobble are dropped, so the shrink
        // is the only thing that changes the size. For example, tier 1 at end = 0.5 gives shrink =
        // 1 - 0.5^0.7 ≈ 0.384 and a radius of about 1.55 * 0.384 ≈ 0.60.
        if (end >= 0) radius = size * shrink;
        // The disc tilts with the horizontal velocity.
        Vec3 drift = clamp(new Vec3(f.velocity.x, 0, f.velocity.z), 0.5);
        Vec3 n = UP.subtract(drift.scale(0.8)).normalize();
        Vec3 a = n.cross(new Vec3(0, 0, 1));
        // This guards the cross product in case the normal lies along z. The result is an a, b
        // basis perpendicular to n for Disc.at.
        a = a.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : a.normalize();
        Vec3 b = n.cross(a).normalize();
        // seed & 1023 gives each flyer a fixed phase offset of 0 to 10.23 radians.
        double spin = now * 0.035 + (f.seed & 1023) * 0.01;
        int arms = f.tier == 2 ? 3 : 2;
        // The disc centre sits 0.1 below the feet.
        return new Disc(f, feet.add(0, -0.1, 0), n, a, b, radius, show, end, spin, arms);
    }

    private static double armAngle(Disc d, int k, double s) {
        // Near the end the arms wind tighter.
        double wind = d.end < 0 ? 1 : 1 + 2.5 * d.end;
        double sway = 0.35 * (1 - s) * Math.sin(d.spin * 1.7 + k);
        return d.spin + k * Math.PI * 2 / d.arms + s * 2.7 * wind + sway;
    }

    /* ---------- the nebula clouds ---------- */

    /** A flat disc of concentric rings in the disc plane, textured with a swirl that turns with
        the spin. A negative {@code rgb} uses the heart-violet-blue gradient outward. */
    private static void cloud(VertexConsumer v, Matrix4f m, Disc d, Vec3 cam, double now, int rgb,
                              double strength, double turn, boolean light) {
        double swirl = d.spin * turn * 4.0;
        double wind = light ? 2.4 : 1.2;
        double[] px = new double[SEGMENTS + 1], py = new double[SEGMENTS + 1];
        double[] pz = new double[SEGMENTS + 1], pu = new double[SEGMENTS + 1];
        double[] pv = new double[SEGMENTS + 1], pa = new double[SEGMENTS + 1];
        int[] pc = new int[SEGMENTS + 1];
        // Ring 0 has radius zero. It only fills the previous-ring arrays, so the inner quads
        // collapse to triangles meeting at the centre. That gives 6 rings of 32 quads, or 192
        // quads per layer.
        for (int j = 0; j <= RINGS; j++) {
            double t = j / (double) RINGS;
            // The cloud reaches 1.12 times the disc radius, slightly past the arms.
            double r = d.radius * 1.12 * t;
            // Lit layers fade in from the centre; all layers fade out toward the rim.
            double alpha = strength * d.show * (light ? CosmicFlightClient.smooth(t / 0.08) : 1)
                    * (1 - CosmicFlightClient.smooth((t - 0.35) / 0.65));
            int color = rgb >= 0 ? rgb
                    : t < 0.45 ? ArtsGeometry.mix(HEART, VIOLET, t / 0.45)
                    : ArtsGeometry.mix(VIOLET, BLUE, (t - 0.45) / 0.55);
            // The q arrays are allocated fresh for every ring. Reassigning p to q therefore never
            // aliases the arrays still being read. pa and pc are reused, but only after this
            // ring's quads are emitted.
            double[] qx = new double[SEGMENTS + 1], qy = new double[SEGMENTS + 1];
            double[] qz = new double[SEGMENTS + 1], qu = new double[SEGMENTS + 1];
            double[] qv = new double[SEGMENTS + 1];
            for (int k = 0; k <= SEGMENTS; k++) {
                double angle = k / (double) SEGMENTS * Math.PI * 2;
                Vec3 p = d.at(r, angle).subtract(cam);
                // Texture coordinates swirl with the spin and twist further toward the rim.
                double tex = angle + swirl + wind * t;
                qx[k] = p.x;  qy[k] = p.y;  qz[k] = p.z;
                qu[k] = 0.5 + 0.5 * t * Math.cos(tex);
                qv[k] = 0.5 + 0.5 * t * Math.sin(tex);
            }
            // Each quad joins ring j-1 (the p arrays, with their own colour and alpha) to ring j.
            // The segment at k = SEGMENTS repeats angle 0 so the seam closes.
            if (j > 0)
                for (int k = 0; k < SEGMENTS; k++) {
                    vertex(v, m, px[k], py[k], pz[k], pu[k], pv[k], pc[k], pa[k]);
                    vertex(v, m, qx[k], qy[k], qz[k], qu[k], qv[k], color, alpha);
                    vertex(v, m, qx[k + 1], qy[k + 1], qz[k + 1], qu[k + 1], qv[k + 1], color, alpha);
                    vertex(v, m, px[k + 1], py[k + 1], pz[k + 1], pu[k + 1], pv[k + 1], pc[k + 1], pa[k + 1]);
                }
            px = qx; py = qy; pz = qz; pu = qu; pv = qv;
            for (int k = 0; k <= SEGMENTS; k++) { pa[k] = alpha; pc[k] = color; }
        }
    }

    /* ---------- spiral arms ---------- */

    /** Spiral arms as ribbons in the disc plane: a wide lane and a fine lane per arm, with the
        texture flowing outward. */
    private static void arms(VertexConsumer v, Matrix4f m, Disc d, Vec3 cam, double now) {
        for (int k = 0; k < d.arms; k++)
            for (int lane = 0; lane < 2; lane++) {
                double width = lane == 0 ? 1.0 : 0.34;     // wide lane, fine lane
                double strength = lane == 0 ? 0.6 : 0.85;
                Vec3 prevL = null, prevR = null;
                double prevU = 0, prevA = 0;
                int prevC = 0;
                // 17 samples along each arm make 16 quads. The first sample only fills the prev
                // values, which is why prevL is null at that point.
                for (int i = 0; i <= 16; i++) {
                    double s = i / 16.0;
                    double r = d.radius * (0.08 + 0.92 * s);
                    Vec3 p = d.at(r, armAngle(d, k, s));
                    // Tangent along the arm (backward difference at the tip).
                    Vec3 q = d.at(d.radius * (0.08 + 0.92 * Math.min(1, s + 0.02)),
                            armAngle(d, k, Math.min(1, s + 0.02)));
                    // The tangent uses a forward difference of 0.02 in s. At the tip s = 1 there
                    // is nothing ahead, so it steps back instead.
                    Vec3 tangent = i < 16 ? q.subtract(p)
                            : p.subtract(d.at(d.radius * (0.08 + 0.92 * (s - 0.02)),
                                    armAngle(d, k, s - 0.02)));
                    Vec3 side = d.n.cross(tangent);
                    side = side.lengthSqr() < 1e-9 ? d.a : side.normalize();
                    // sin(pi * s^0.8) is zero at both ends, so an arm is 0.05 of the radius wide
                    // at its root and tip and at most 0.17 of the radius in the middle (times the
                    // lane width).
                    double w = d.radius * (0.05 + 0.12 * Math.sin(Math.PI * Math.pow(s, 0.8))) * width;
                    // Ribbon points closer than 0.5 blocks to the camera vanish, and full strength
                    // returns by 1.7 blocks. This keeps the ribbons from filling the view from
                    // inside the disc.
                    double near = Math.clamp((p.distanceTo(cam) - 0.5) / 1.2, 0, 1);
                    // Arms fade in over the first 12% of their length and fade out over the last
                    // 30%.
                    double alpha = strength * d.show * near * CosmicFlightClient.smooth(s / 0.12)
                            * (1 - CosmicFlightClient.smooth((s - 0.7) / 0.3));
                    // The fine lane stays white-cyan; the wide lane takes the warm palette.
                    int color = lane == 1 ? ArtsGeometry.mix(WHITE, CYAN, s)
                            : s < 0.5 ? ArtsGeometry.mix(HEART, VIOLET, s / 0.5)
                            : ArtsGeometry.mix(VIOLET, CYAN, (s - 0.5) / 0.5);
                    Vec3 left = p.add(side.scale(w)).subtract(cam);
                    Vec3 right = p.subtract(side.scale(w)).subtract(cam);
                    // u decreases with time, so the texture appears to move toward larger s.
                    double u = s * 1.6 - now * 0.012 + k * 0.37 + lane * 0.5;     // energy flows outward
                    if (prevL != null) {
                        FireGeometry.vertex(v, m, prevL, (float) prevU, 0.0F, prevC, (float) prevA);
                        FireGeometry.vertex(v, m, prevR, (float) prevU, 1.0F, prevC, (float) prevA);
                        FireGeometry.vertex(v, m, right, (float) u, 1.0F, color, (float) alpha);
                        FireGeometry.vertex(v, m, left, (float) u, 0.0F, color, (float) alpha);
                    }
                    prevL = left; prevR = right; prevU = u; prevA = alpha; prevC = color;
                }
            }
    }

    /* ---------- stars ---------- */

    /** Stars scattered along the arms and across the disc, seeded per flyer. Every seventh star
        is a larger flare; {@code flares} picks which set this pass draws. When the form ends the
        stars drift outward and fade. */
    private static void stars(VertexConsumer v, Matrix4f m, Quaternionf eye, Disc d, Vec3 cam,
                              double now, boolean flares) {
        // The star count is 22, 30 or 38 for tiers 0, 1 and 2. With i % 7 == 0, tier 0 has four
        // flares (i = 0, 7, 14, 21). The flare pass and the small-star pass split the same seeded
        // set, so both passes place every star identically.
        int count = 22 + 8 * d.f.tier;
        double scatter = d.end < 0 ? 0 : d.end;
        double scale = d.radius / 1.35;
        for (int i = 0; i < count; i++) {
            boolean flare = i % 7 == 0;
            if (flare != flares) continue;
            // Integer overflow only wraps the seed. The hashes stay deterministic per flyer and
            // per index, so the stars hold still from frame to frame.
            int seed = d.f.seed * 131 + i * 977;
            double h1 = ArtsGeometry.hash(seed, 1), h2 = ArtsGeometry.hash(seed, 2);
            double h3 = ArtsGeometry.hash(seed, 3), h4 = ArtsGeometry.hash(seed, 4);
            // Four of every five stars sit on an arm, chosen by i % d.arms. The fifth is spread at
            // a random angle and turns at 0.6 of the spin.
            boolean onArm = i % 5 != 4;           // most stars gather on the arms; some scatter
            double s = 0.1 + 0.9 * h1;
            double angle = onArm ? armAngle(d, i % d.arms, s) + (h2 - 0.5) * 0.45
                    : h2 * Math.PI * 2 + d.spin * 0.6;
            // Scatter pushes the stars outward as the form ends.
            double r = d.radius * (0.08 + 0.92 * s) * (1 + (h3 - 0.5) * 0.16)
                    * (1 + 1.3 * scatter);
            Vec3 p = d.at(r, angle);
            p = p.add(d.n.scale((h4 - 0.5) * 0.18 * scale)); // the disc has a little thickness
            double twinkle = 0.45 + 0.55 * Math.pow(Math.max(0, Math.sin(now * (0.18 + 0.3 * h3)
                    + h4 * 20)), 1.5);
            double size = (flare ? 0.1 + 0.09 * h2 : 0.035 + 0.045 * h2) * scale * (0.7 + 0.6 * twinkle);
            int color = h3 < 0.45 ? WHITE : h3 < 0.75 ? CYAN : HEART;
            double alpha = d.show * (1 - scatter) * (0.55 + 0.45 * twinkle);
            ArtsGeometry.glow(v, m, eye, p.subtract(cam), size, color, alpha);
        }
    }

    /* ---------- the core and the moons ---------- */

    /** A bright centre ringed by violet, pulsing softly; when the form ends it flares once and
        fades. */
    private static void core(VertexConsumer v, Matrix4f m, Quaternionf eye, Disc d, Vec3 cam,
                             double now) {
        Vec3 c = d.center.add(d.n.scale(0.03)).subtract(cam);
        double pulse = 1 + 0.12 * Math.sin(now * 0.09 + d.f.seed);
        // The flare rises while end * 1.6 goes from 0 to 0.5 and peaks at end = 0.3125. It falls
        // back to zero at end = 0.625. The core itself fades from end = 0.55 to 1.
        double flare = d.end < 0 ? 0 : Math.sin(Math.PI * Math.clamp(d.end * 1.6, 0, 1));
        double fade = d.end < 0 ? 1 : 1 - CosmicFlightClient.smooth((d.end - 0.55) / 0.45);
        // The core scales with the size of the form.
        ArtsGeometry.glow(v, m, eye, c, 0.5 * Math.max(d.radius, 0.8) * pulse * (1 + 1.5 * flare),
                0xFFE9FB, 0.85 * d.show * fade + 0.4 * flare);
        ArtsGeometry.glow(v, m, eye, c, 1.3 * Math.max(d.radius, 0.6), VIOLET,
                0.24 * d.show * fade);
    }

    /** Each orbit ring's plane: tilted off the disc plane by a per-moon amount and turned about
        it, so the rings tilt through two angles at once. */
    private static Vec3 orbitNormal(Disc d, int moon) {
        double tilt = 0.35 + 0.25 * moon;
        double turn = moon * 1.3 + d.f.seed * 0.1;
        Vec3 axis = d.a.scale(Math.cos(turn)).add(d.b.scale(Math.sin(turn)));
        return ArtsGeometry.rotate(d.n, axis, tilt).normalize();
    }

    /** A moon's position on its orbit ring at a given time. */
    private static Vec3 moonAt(Disc d, int moon, double now) {
        Vec3 n = orbitNormal(d, moon);
        Vec3 a = ArtsGeometry.perpendicular(n);
        Vec3 b = n.cross(a).normalize();
        // This radius must match the one in orbits so that each moon rides on its drawn ring.
        double r = d.radius * (1.08 + 0.22 * moon);
        // Each moon has its own period; alternate moons orbit the other way.
        double period = 70 + 45 * moon;
        double angle = now / period * Math.PI * 2 * (moon % 2 == 0 ? 1 : -1) + moon * 2.1 + d.f.seed * 0.01;
        return d.center.add(a.scale(r * Math.cos(angle))).add(b.scale(r * Math.sin(angle)));
    }

    /** Orbit rings, each at its own tilt. */
    private static void orbits(VertexConsumer v, Matrix4f m, Disc d, Vec3 cam, double now) {
        // Orbits and moons disappear as soon as the form starts ending, instead of shrinking with
        // it.
        if (d.end >= 0) return;
        // There is one moon per tier step plus one, so tier 2 draws three. This indexes MOONS,
        // which has three colours, so a tier above 2 would index past its end.
        for (int moon = 0; moon <= d.f.tier; moon++) {
            double r = d.radius * (1.08 + 0.22 * moon);
            ArtsGeometry.ring(v, m, d.center.subtract(cam), orbitNormal(d, moon), r, 0.030,
                    48, MOONS[moon], 0.2 * d.show, now * 0.010 + moon, 4);
        }
    }

    /** Moons on their rings: a coloured glow with a white centre. */
    private static void moons(VertexConsumer v, Matrix4f m, Quaternionf eye, Disc d, Vec3 cam,
                              double now) {
        if (d.end >= 0) return;
        for (int moon = 0; moon <= d.f.tier; moon++) {
            Vec3 p = moonAt(d, moon, now).subtract(cam);
            ArtsGeometry.glow(v, m, eye, p, 0.16, MOONS[moon], 0.55 * d.show);
            ArtsGeometry.glow(v, m, eye, p, 0.06, WHITE, 0.9 * d.show);
        }
    }

    /* ---------- the idle sign over a grounded form ---------- */

    /** One loose ring at the feet while not in the air. Strength is the presence times the
        inverse of the air value, so the sign fades as the form takes off. */
    private static void idleRing(VertexConsumer v, Matrix4f m, CosmicFlightClient.Flyer f,
                                 Vec3 cam, double now, float partial) {
        // This is the complement of the disc's strength. The idle sign and the disc cross-fade as
        // the air value rises.
        double show = f.presence(now) * (1 - f.air(now));
        Vec3 feet = feet(f, partial);
        if (show <= 0.004 || feet == null || hidden(f)) return;
        ArtsGeometry.ring(v, m, feet.add(0, 0.12, 0).subtract(cam), UP, 0.48, 0.025,
                40, VIOLET, 0.35 * show, now * 0.02, 3);
    }

    /** Three slow points orbiting the grounded form. */
    private static void idleStars(VertexConsumer v, Matrix4f m, Quaternionf eye,
                                  CosmicFlightClient.Flyer f, Vec3 cam, double now, float partial) {
        double show = f.presence(now) * (1 - f.air(now));
        Vec3 feet = feet(f, partial);
        if (show <= 0.004 || feet == null || hidden(f)) return;
        for (int i = 0; i < 3; i++) {
            double angle = now * (0.07 + 0.025 * i) * (i == 1 ? -1 : 1) + i * 2.1;
            double bob = 0.05 * Math.sin(now * 0.1 + i * 1.7);
            Vec3 p = feet.add(Math.cos(angle) * 0.48, 0.12 + bob + 0.08 * i,
                    Math.sin(angle) * 0.48).subtract(cam);
            ArtsGeometry.glow(v, m, eye, p, 0.07, i == 0 ? CYAN : i == 1 ? HEART : WHITE, 0.8 * show);
        }
    }

    /* ---------- trails ---------- */

    /** Paired ribbons behind the feet while moving: a wide violet trail and a narrow
        heart-coloured core, both fading with the speed and the presence. */
    private static void trail(VertexConsumer v, Matrix4f m, CosmicFlightClient.Flyer f,
                              Vec3 cam, double now, float partial) {
        // At least three stored path points are needed before a trail is drawn. The ribbon uses
        // the feet plus up to 14 of them, so at most 15 points.
        if (f.path.size() < 3 || hidden(f)) return;
        double speed = f.velocity.length();
        // Trails fade in with speed from about 0.05 to 0.35, so hovering leaves none.
        double strength = f.presence(now) * f.air(now)
                * CosmicFlightClient.smooth((speed - 0.05) / 0.3);
        if (strength <= 0.004) return;
        var points = new ArrayList<Vec3>(16);
        Vec3 feet = feet(f, partial);
        if (feet != null) points.add(feet.add(0, -0.05, 0).subtract(cam));
        // At most fourteen path points follow the feet.
        int i = 0;
        for (var p : f.path) {
            if (i++ >= 14) break;
            points.add(p.add(0, -0.05, 0).subtract(cam));
        }
        ArtsGeometry.ribbon(v, m, points, t -> 0.30 * (1 - t) + 0.03,
                t -> 0.7 * strength * Math.pow(1 - t, 1.2), VIOLET, -now * 0.08, 3);
        ArtsGeometry.ribbon(v, m, points, t -> 0.12 * (1 - t) + 0.01,
                t -> 0.8 * strength * Math.pow(1 - t, 1.6), HEART, -now * 0.11 + 0.4, 3);
    }

    /* ---------- dropped stars ---------- */

    /** A dropped star's brightness from 0 to 1; 0 before its birth and after its life. */
    private static double starFade(CosmicFlightClient.Star s, double now) {
        double age = now - s.born();
        double t = age / s.life();
        // Stars before their birth or at the end of their life give 0, and dropped and lines skip
        // them.
        if (age < 0 || t >= 1) return 0;
        // Quick fade-in, then a fade-out over the second half of its life.
        return CosmicFlightClient.smooth(age / 3.0) * (1 - CosmicFlightClient.smooth((t - 0.5) / 0.5));
    }

    /** A dropped star: a twinkling glow that fades over its life. */
    private static void dropped(VertexConsumer v, Matrix4f m, Quaternionf eye,
                                CosmicFlightClient.Star s, Vec3 cam, double now) {
        double fade = starFade(s, now);
        if (fade <= 0.004) return;
        double h = ArtsGeometry.hash(s.seed(), 1);
        double twinkle = 0.5 + 0.5 * Math.sin(now * (0.25 + 0.2 * h) + h * 30);
        int color = h < 0.5 ? WHITE : h < 0.8 ? CYAN : HEART;
        ArtsGeometry.glow(v, m, eye, s.at().subtract(cam),
                (0.16 + 0.08 * h) * (0.6 + 0.4 * fade) * (0.8 + 0.3 * twinkle), color,
                fade * (0.6 + 0.4 * twinkle));
    }

    /** Constellation lines between consecutive stars of the same flyer. A pair more than six
        blocks apart is skipped. */
    private static void lines(VertexConsumer v, Matrix4f m, Vec3 cam, double now) {
        var stars = CosmicFlightClient.STARS;
        var pair = new ArrayList<Vec3>(2);
        // Stars are paired only when they are neighbours in STARS, belong to the same flyer, and
        // have consecutive index values. A gap in the list or in the indices breaks the line.
        for (int i = 1; i < stars.size(); i++) {
            var a = stars.get(i - 1);
            var b = stars.get(i);
            // 36 is six squared, so stars more than six blocks apart are not joined.
            if (!a.flyer().equals(b.flyer()) || b.index() != a.index() + 1
                    || a.at().distanceToSqr(b.at()) > 36) continue;
            // The line lives while both stars live.
            double fade = Math.min(starFade(a, now), starFade(b, now));
            if (fade <= 0.004) continue;
            pair.clear();
            pair.add(a.at().subtract(cam));
            pair.add(b.at().subtract(cam));
            ArtsGeometry.ribbon(v, m, pair, tt -> 0.018, tt -> 0.50 * fade,
                    a.tier() == 2 ? WHITE : CYAN, 0, 1);
        }
    }

    /* ---------- click bursts ---------- */

    private static void ring(VertexConsumer v, Matrix4f m, CosmicFlightClient.Burst b, Vec3 cam,
                             double now) {
        double age = now - b.born();
        if (age < 0 || age > b.life()) return;
        double t = age / b.life();
        double radius = b.size() * (0.12 + 0.88 * ArtsGeometry.easeOut(t));
        // The width narrows from 0.14 of the burst size at the start to 0.02 at the end of its
        // life.
        double width = b.size() * (0.12 * (1 - t) + 0.020);
        // The alpha ramps in over 1.5 time units, so the ring does not pop in at full brightness.
        double alpha = 0.85 * Math.pow(1 - t, 1.4) * CosmicFlightClient.smooth(age / 1.5);
        ArtsGeometry.ring(v, m, b.at().subtract(cam), b.normal(), radius, width,
                48, b.collapse() ? HEART : VIOLET, alpha, b.seed() * 0.01, 4);
        // An inner ring for the first part of the burst.
        if (t < 0.6)
            ArtsGeometry.ring(v, m, b.at().subtract(cam), b.normal(), radius * 0.62, width * 0.5,
                    36, CYAN, alpha * 0.7, -b.seed() * 0.01, 3);
    }

    private static void flash(VertexConsumer v, Matrix4f m, Quaternionf eye,
                              CosmicFlightClient.Burst b, Vec3 cam, double now) {
        double age = now - b.born();
        // The flash has a fixed life of 7 time units, independent of the burst's own life, and
        // fades quadratically.
        if (age < 0 || age > 7) return;
        double t = age / 7.0;
        ArtsGeometry.glow(v, m, eye, b.at().add(0, 0.3, 0).subtract(cam),
                (b.collapse() ? 0.6 : 1.0) + 1.1 * ArtsGeometry.easeOut(t),
                b.collapse() ? 0xFFE9FB : VIOLET, 0.7 * Math.pow(1 - t, 2));
    }

    /* ---------- vertices ---------- */

    /** One vertex; {@code alpha} is 0-1, clamped and scaled to a byte. */
    private static void vertex(VertexConsumer v, Matrix4f m, double x, double y, double z,
                               double u, double vv, int rgb, double alpha) {
        // Alpha is clamped before the byte conversion, so values outside 0 to 1 do not wrap the
        // byte.
        FireGeometry.vertex(v, m, x, y, z, (float) u, (float) vv, rgb,
                (int) (Math.clamp(alpha, 0, 1) * 255));
    }


}
