/*
 * Draws and animates a dark violet spell in two phases, a charge and an eruption, using the same
 * ArtsFrame for every hook. passes picks which numbered render passes run: passes 0 and 14 plus
 * the shared charge passes while charging, and 0, 14 and 13 in part 1. tick spawns world
 * particles, frame triggers camera shakes or hands part 0 frames to WrathClient, and draw routes
 * each pass to charge or erupt. The only state kept between frames is the set of effect ids that
 * have already shaken the screen.
 */
package dev.arcana.magic.arts.client.wrath;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsCharge;
import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.ArtsShake;
import dev.arcana.magic.arts.client.emperor.EmperorBolts;
import dev.arcana.magic.arts.wrath.Wrath;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Wrath's look.
 *
 * Charge: a dark orb swells over the caster, ringed by spinning bands and
 * bolts to the ground, while portal particles stream inward around the feet.
 *
 * Eruption: a dark shell and two wide shock rings spread from the ground,
 * with a bright flash at the chest and a single strong screen shake.
 */
public final class WrathLook implements ArtsLook {

    static final int VIOLET = 0x9D4DFF;
    static final int BRIGHT = 0xC79BFF;
    static final int CORE = 0xF3E8FF;
    static final int BLACK = 0x040108;
    static final int DARK = 0x12051E;

    private static final double TAU = Math.PI * 2;

    /**
     * Effect ids that have already had their eruption shake, so the shake fires only once per
     * effect rather than every frame.
     */
    private final Set<UUID> shaken = new HashSet<>();

    @Override
    public int passes(ArtsFrame f) {
        if (f.charging()) return ArtsCharge.PASSES | ArtsGeometry.mask(0, 14);
        return f.part() == 1 ? ArtsGeometry.mask(0, 14, 13) : 0;
    }

    @Override
    public int fade() {
        return 70;
    }

    @Override
    public void frame(ArtsFrame f) {
        if (f.charging()) return;
        if (f.part() == 0) {
            WrathClient.offer(f);
        } else if (f.part() == 1 && shaken.add(f.e.id())) {
            // Wiping the whole set keeps it bounded; an id removed this way could shake again if
            // its eruption is still drawing.
            if (shaken.size() > 64) shaken.clear();
            // One strong shake per eruption.
            ArtsShake.add(f.world(f.origin), 3.2F, 220.0, 46);
        }
    }

    @Override
    public void tick(ArtsFrame f) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        if (f.charging()) {
            // The cast to int floors age, so the shake fires on ages 0, 8, 16 and so on. Its
            // strength follows smooth(age / 100.0), rising from 0.15 toward 0.75 over the charge.
            if ((int) f.age % 8 == 0) {
                ArtsShake.add(f.world(f.body), (float) (0.15 + 0.6 * ArtsGeometry.smooth(f.age / 100.0)), 40.0, 10);
            }
            Vec3 feet = f.world(f.body);
            // Three particles per tick, each at a random bearing 3 to 7 blocks out from the feet.
            // Each moves back along its bearing at 0.15 per tick, so it drifts toward the caster.
            for (int i = 0; i < 3; i++) {
                double a = mc.level.random.nextDouble() * TAU;
                double r = 3.0 + mc.level.random.nextDouble() * 4.0;
                mc.level.addParticle(ParticleTypes.REVERSE_PORTAL,
                        feet.x + Math.cos(a) * r, feet.y + 0.2 + mc.level.random.nextDouble() * 3.0, feet.z + Math.sin(a) * r,
                        -Math.cos(a) * 0.15, 0.08, -Math.sin(a) * 0.15);
            }
            return;
        }

        if (f.part() == 0 && !f.ending) {
            // Particles along the stretch of the wall nearest the camera.
            Vec3 centre = f.e.origin();
            Vec3 cam = f.camera;
            // The wall's current radius comes from Wrath.radius, the same function the spell
            // itself uses. This keeps the particles on the drawn ring. Only the horizontal
            // distance from the camera to the centre matters.
            double r = Wrath.radius(f.age, (int) f.e.vector().x, f.e.radius());
            double dx = cam.x - centre.x, dz = cam.z - centre.z;
            double d = Math.sqrt(dx * dx + dz * dz);
            // Skips the spawn when the camera is more than 70 blocks inside or outside the wall,
            // so no particles are spent where they could not be seen.
            if (Math.abs(d - r) > 70.0) return;
            double bearing = Math.atan2(dz, dx);
            RandomSource random = mc.level.random;
            for (int i = 0; i < 18; i++) {
                // The spread is capped so the arc covers about 70 blocks of wall at most. For r =
                // 200 the spread is 70 / 200 = 0.35 radians, which is 70 blocks of arc. For r = 30
                // it would be 2.33, so the cap of 1.2 radians applies, about 36 blocks.
                double a = bearing + (random.nextDouble() - 0.5) * Math.min(1.2, 70.0 / Math.max(1.0, r));
                double y = cam.y + (random.nextDouble() - 0.5) * 40.0;
                double x = centre.x + Math.cos(a) * r, z = centre.z + Math.sin(a) * r;
                // Cycling on i % 3 gives six particles of each of the three types per tick.
                SimpleParticleType type = (i % 3 == 0) ? ParticleTypes.SQUID_INK
                        : (i % 3 == 1) ? ParticleTypes.REVERSE_PORTAL : ParticleTypes.DRAGON_BREATH;
                mc.level.addParticle(type, x, y, z, Math.cos(a) * 0.3, 0.05 + random.nextDouble() * 0.2, Math.sin(a) * 0.3);
            }
        }
    }

    @Override
    public void draw(int pass, VertexConsumer c, Matrix4f m, ArtsFrame f) {
        if (f.charging()) {
            charge(pass, c, m, f);
            // The shared charge effect takes every pass but the orb's own two.
            if (pass != 0 && pass != 14) {
                ArtsCharge.draw(pass, c, m, f, VIOLET, BLACK);
            }
            return;
        }
        if (f.part() == 1) erupt(pass, c, m, f);
    }

    private static void charge(int pass, VertexConsumer c, Matrix4f m, ArtsFrame f) {
        double a = f.presence;
        // Nothing is drawn once presence has faded to almost zero.
        if (a <= 0.004) return;
        // s grows with charge age over a scale of 100 ticks. It enlarges the orb from 0.35 toward
        // 1.6 (at s = 1) and lifts it by up to 0.4.
        double s = ArtsGeometry.smooth(f.age / 100.0);
        double size = 0.35 + 1.25 * s;
        Vec3 orb = f.body.add(0, f.targetHeight + 1.1 + 0.4 * s, 0);
        int seed = f.seed();

        switch (pass) {
            case 0 -> ArtsGeometry.shell(c, m, orb, size, 12, 18, BLACK, 0.94 * a, f.now * 0.02, 2.0, 0, 1, 0, Math.PI, null);
            case 13 -> ArtsGeometry.glow(c, m, f.rotation, orb, size * 1.7, VIOLET, (0.14 + 0.1 * s) * a);
            case 14 -> {
                // The violet shell is 7% larger than the black one drawn in pass 0 and spins the
                // other way, so it shows as an outer skin.
                ArtsGeometry.shell(c, m, orb, size * 1.07, 12, 18, VIOLET, 0.6 * a, -f.now * 0.03, 3.0, 0, 1, 0, Math.PI, null);
                for (int i = 0; i < 3; i++) {
                    Vec3 v = new Vec3(ArtsGeometry.hash(seed, i * 3) - 0.5, ArtsGeometry.hash(seed, i * 3 + 1) - 0.5,
                            ArtsGeometry.hash(seed, i * 3 + 2) - 0.5);
                    Vec3 spin = new Vec3(ArtsGeometry.hash(seed, i * 5 + 9) - 0.5, 0.7, ArtsGeometry.hash(seed, i * 5 + 11) - 0.5);
                    // Guards against normalizing a near-zero vector when all three hashes land
                    // close to 0.5.
                    if (v.lengthSqr() < 1e-4) v = new Vec3(0, 1, 0);
                    // Each ring tilts about its own hashed axis. Even-indexed rings turn one way
                    // and odd ones the other, at speeds of 0.09, 0.14 and 0.19. Ring 0 is drawn in
                    // CORE and the others in VIOLET.
                    ArtsGeometry.ring(c, m, orb, ArtsGeometry.rotate(v.normalize(), spin.normalize(),
                                    f.now * (0.09 + 0.05 * i) * (i % 2 == 0 ? 1 : -1)), size * (1.5 + 0.25 * i),
                            0.06 + 0.03 * s, 32, i == 0 ? CORE : VIOLET, 0.8 * a, f.now * 0.05, 2.0);
                }
                // pulse steps every 2 units of f.now. Because it feeds the bolt seed, each bolt's
                // end point and shape jump to new values at each step, giving flicker.
                int pulse = (int) (f.now / 2);
                // The bolt count grows with s, from 2 up to 5 at s = 1. Any bolt whose hash falls
                // below 0.35 is skipped for that pulse.
                for (int i = 0; i < 2 + (int) (3 * s); i++) {
                    int r2 = seed * 31 + i * 97 + pulse * 151;
                    if (ArtsGeometry.hash(r2, 5) < 0.35) continue;
                    double ang = ArtsGeometry.hash(r2, 1) * TAU;
                    double dist = 2.5 + 3.0 * ArtsGeometry.hash(r2, 2);
                    Vec3 to = f.body.add(Math.cos(ang) * dist, 0.05, Math.sin(ang) * dist);
                    var pts = EmperorBolts.bolt(orb, to, r2, 0.5, 1);
                    EmperorBolts.draw(c, m, pts, 0.07 + 0.06 * s, VIOLET, CORE, a * (0.6 + 0.4 * s));
                }
                // Motes spiralling into the orb.
                for (int i = 0; i < 14; i++) {
                    // k cycles through [0, 1) at a hashed speed per mote. As k goes up, the mote
                    // moves from 6 + size out down to the orb's surface and its vertical scatter
                    // shrinks. Its alpha, sin(k·π), is zero at both ends of the trip.
                    double k = (f.age * (0.02 + 0.015 * ArtsGeometry.hash(seed, i + 40)) + ArtsGeometry.hash(seed, i + 60)) % 1.0;
                    double ang = ArtsGeometry.hash(seed, i + 80) * TAU + k * 5 * (i % 2 == 0 ? 1 : -1);
                    double dist = (6.0 * (1 - k)) + size;
                    Vec3 p = orb.add(Math.cos(ang) * dist, (ArtsGeometry.hash(seed, i + 100) - 0.5) * 4.0 * (1 - k),
                            Math.sin(ang) * dist);
                    Vec3 inward = orb.subtract(p).normalize();
                    ArtsGeometry.spindle(c, m, p.subtract(inward.scale(0.35)), p, 0.04, 0.6, 4, 0,
                            BRIGHT, a * Math.sin(k * Math.PI));
                }
            }
        }
    }

    private static void erupt(int pass, VertexConsumer c, Matrix4f m, ArtsFrame f) {
        double age = Math.max(0, f.age);
        // overall is the fraction of the effect's duration that has passed. It drives how all
        // eruption shapes fade: at overall = 0.5 the shell alpha is 0.38 · 0.25 = 0.095.
        double overall = Math.clamp(age / f.e.duration(), 0, 1);
        Vec3 ground = f.target != null ? f.body : f.origin;
        Vec3 chest = ground.add(0, f.targetHeight * 0.7, 0);

        switch (pass) {
            // The shell grows from 2 toward 36 blocks at a rate set by easeOut(age / 18.0), so it
            // swells fastest at the start.
            case 0 -> ArtsGeometry.shell(c, m, ground, 2 + 34.0 * ArtsGeometry.easeOut(age / 18.0), 12, 24,
                    BLACK, 0.38 * Math.pow(1 - overall, 2), f.now * 0.01, 3.0, 0, 1, 0, Math.PI, null);
            case 13 -> {
                // Brief flash at the chest.
                ArtsGeometry.glow(c, m, f.rotation, chest, 7, CORE, Math.pow(Math.max(0, 1 - age / 6.0), 2));
                ArtsGeometry.glow(c, m, f.rotation, chest, 14, VIOLET, 0.6 * Math.pow(Math.max(0, 1 - age / 16.0), 2));
            }
            case 14 -> {
                // Two flat rings: an outer violet one reaching 3 + 70 and an inner bright one
                // reaching 2 + 55. Their widths shrink with overall. For example, the outer width
                // is 2.4 at the start and 1.3 halfway through.
                ArtsGeometry.ring(c, m, ground.add(0, 0.15, 0), new Vec3(0, 1, 0), 3 + 70.0 * ArtsGeometry.easeOut(age / 30.0),
                        2.2 * (1 - overall) + 0.2, 128, VIOLET, Math.pow(1 - overall, 1.4), f.now * 0.03, 24);
                ArtsGeometry.ring(c, m, ground.add(0, 0.2, 0), new Vec3(0, 1, 0), 2 + 55.0 * ArtsGeometry.easeOut(age / 26.0),
                        0.6 * (1 - overall) + 0.1, 128, CORE, 0.8 * Math.pow(1 - overall, 1.6), f.now * 0.05, 24);
            }
            default -> {}
        }
    }
}
