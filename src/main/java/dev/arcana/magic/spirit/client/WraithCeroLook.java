package dev.arcana.magic.spirit.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.spirit.HollowWraith;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The wraith's cero, drawn in three parts.
 *
 * <ul>
 *   <li><b>Charge</b> — a glowing core at the wraith's mouth that swells as it loads, with
 *       streaks spiralling in toward it, a slowly turning ring and two counter-rotating shells.</li>
 *   <li><b>Beam</b> — glows at both ends, a crimson ribbon around a bright core, two counter-rotating
 *       strands winding around it and a tube sheath; when it closes, the beam thins and its start
 *       recedes toward the far end.</li>
 *   <li><b>Impact</b> — a flash that fades to a dark glow, an expanding ring and embers thrown back
 *       out of the hit.</li>
 * </ul>
 */
public final class WraithCeroLook implements ArtsLook {

    static final int CORE = 0xFFF0F0;
    static final int HOT = 0xFF5A6A;
    static final int CRIMSON = 0xE0102A;
    static final int DEEP = 0x8A0418;
    static final int SHEATH = 0xFF2A40;

    /** Red dust tint for the impact particles, built once. */
    private static final DustParticleOptions RED = new DustParticleOptions(new Vector3f(0.9F, 0.1F, 0.16F), 1.0F);

    @Override
    public int passes(ArtsFrame f) {
        return switch (f.part()) {
            // Each part draws only in the passes its mask names, and draw switches on those same
            // pass numbers.
            case 0 -> ArtsGeometry.mask(18, 14, 13);      // charge
            case 1 -> ArtsGeometry.mask(18, 14, 13);      // beam
            case 2 -> ArtsGeometry.mask(14, 13);          // impact
            default -> 0;
        };
    }

    @Override
    public int fade() {
        return 10;
    }

    @Override
    public void tick(ArtsFrame f) {
        // only the impact emits particles, and only during its first moments
        if (f.part() != 2 || f.age > 1.2) return;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;

        Vec3 at = f.world(f.origin);
        RandomSource r = level.random;
        for (int i = 0; i < 8; i++)
            level.addParticle(ParticleTypes.SMOKE, at.x + r.nextGaussian() * 0.4, at.y + r.nextGaussian() * 0.4, at.z + r.nextGaussian() * 0.4,
                    r.nextGaussian() * 0.03, 0.04 + r.nextDouble() * 0.04, r.nextGaussian() * 0.03);
        for (int i = 0; i < 16; i++) // red dust rises off the hit
            level.addParticle(RED, at.x + r.nextGaussian() * 0.5, at.y + r.nextGaussian() * 0.5, at.z + r.nextGaussian() * 0.5,
                    0, 0.06, 0);
    }

    @Override
    public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        switch (f.part()) {
            case 0 -> charge(pass, v, m, f);
            case 1 -> beam(pass, v, m, f);
            case 2 -> impact(pass, v, m, f);
            default -> {}
        }
    }

    /** Where the blast should seem to be born: the live jaw, nudged so the glow sits AHEAD of it. */
    private static Vec3 mouth(ArtsFrame f) {
        // The live jaw is used only while the wraith's look was refreshed within the last 1.5 time
        // units; otherwise the frame origin is used, so a stale pose never places the glow.
        if (f.owner instanceof HollowWraith w && w.look instanceof WraithLook look
                && look.jaw != null && look.mouth != null && f.now - look.seenAt < 1.5) {
            Vec3 between = look.jaw.add(look.mouth).scale(0.5);
            Vec3 ahead = look.beak != null ? look.beak.subtract(between) : Vec3.ZERO;
            // A beak lying almost on the jaw-mouth midpoint would give a zero-length vector, so
            // the nudge is dropped instead of normalizing it.
            ahead = ahead.lengthSqr() < 1.0e-6 ? Vec3.ZERO : ahead.normalize();
            // The result is made relative to the camera, the same space f.origin is given in.
            return between.add(ahead.scale(0.32)).subtract(f.camera);
        }
        return f.origin;
    }

    // === Charge: a glowing core at the mouth ==============================================

    private static void charge(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        Vec3 c = mouth(f);
        // while fading, keep the clock running from the source's birth
        double age = f.ending ? (f.source != null ? f.now - f.source.born() : f.age) : f.age;
        double charge = ArtsGeometry.easeOut(age / 30.0);
        double heart = 0.4 + charge;                                   // the throb deepens as it loads
        double throb = Math.sin(age * (0.9 + charge * 1.4)) * 0.04 * heart;
        // An ending of four or fewer ticks is read as the charge having been released into a beam;
        // a longer ending is a charge that was cancelled.
        boolean fired = f.ending && f.e.duration() <= 4;               // a short ending means the charge was fired
        double end = f.ending ? ArtsGeometry.smooth(f.endProgress) : 0.0;
        // a fired charge shrinks away completely; otherwise it only shrinks to a fifth
        double radius = (0.07 + 0.30 * charge + throb) * (fired ? 1.0 - end : 1.0 - 0.8 * end);
        double a = f.presence;
        // Nothing is drawn once the core is too small to see or presence is almost zero, which
        // also spares every pass the streak and shell work.
        if (radius <= 0.005 || a <= 0.004) return;

        int seed = f.seed();
        switch (pass) {
            case 13 -> { // a crimson pool and a bright core
                ArtsGeometry.glow(v, m, f.rotation, c, radius * 3.4, CRIMSON, a * 0.55);
                ArtsGeometry.glow(v, m, f.rotation, c, radius * 1.3, CORE, a * 0.9);
                if (fired) // the release: a large flash that fades out
                    ArtsGeometry.glow(v, m, f.rotation, c, 1.6 * (1.0 - end), CORE, a * 0.8 * (1.0 - end));
            }
            case 14 -> { // streaks spiralling in toward the mouth
                int count = 11;
                for (int i = 0; i < count; i++) {
                    double period = 9.0 + 7.0 * ArtsGeometry.hash(seed, i);
                    double stagger = ArtsGeometry.hash(seed, i + 20);
                    // The stagger shifts each streak's phase by a fraction of its own period, so
                    // the 11 streaks neither start nor finish together; t runs from 0 to 1 and
                    // wraps.
                    double t = ((age + stagger * period) / period) % 1.0;   // each streak in its own cycle
                    // a charge that ends without firing pulls its streaks in as it fades
                    if (f.ending && !fired) t = Math.max(0.0, 1.0 - end * 1.4 - (1.0 - t) * 0.3);
                    double lon = ArtsGeometry.hash(seed, i + 40) - 0.5;     // direction around the mouth
                    double lat = ArtsGeometry.hash(seed, i + 60) - 0.5;
                    double p = ArtsGeometry.hash(seed, i + 80) - 0.5;
                    Vec3 dir = new Vec3(lon, lat, p);
                    // Three hashes near 0.5 can give an almost zero vector; it falls back to
                    // straight up so normalize never divides by a tiny length.
                    dir = dir.lengthSqr() < 1.0e-4 ? new Vec3(0, 1, 0) : dir.normalize();
                    Vec3 side1 = ArtsGeometry.perpendicular(dir);
                    double reach = (1.4 + 1.4 * ArtsGeometry.hash(seed, i + 100)) * (0.5 + 0.5 * charge);
                    double sign = ArtsGeometry.hash(seed, i + 120) < 0.5 ? 1 : -1;
                    double spin = sign * 2.4;
                    ArrayList<Vec3> tail = new ArrayList<>(7);
                    for (int k = 0; k <= 6; k++) {
                        // Each of the 7 points lags the head by 0.05 of the cycle and is clamped
                        // at 0, so a freshly started streak collapses onto its first point.
                        double s = Math.max(0.0, t - k * 0.05);             // the trail path is BEHIND in time
                        // The distance falls as (1 − s)², so streaks start out at full reach and
                        // speed up as they close on the core, always staying outside 0.8 of its
                        // radius.
                        double falloff = reach * (1.0 - s) * (1.0 - s);
                        tail.add(c.add(ArtsGeometry.rotate(dir, side1, spin * s).scale(falloff + radius * 0.8)));
                    }
                    // The sine fades each streak in and out over its cycle; it peaks at t ≈ 0.42
                    // and stays at zero from t ≈ 0.83 to the wrap.
                    double alpha = a * 0.8 * Math.sin(Math.PI * Math.min(1.0, t * 1.2)) * (fired ? 1.0 - end : 1.0 - end * 0.6);
                    ArtsGeometry.ribbon(v, m, tail, u -> 0.035 * (1 - 0.6 * u), u -> alpha * (1 - u),
                            ArtsGeometry.mix(HOT, CRIMSON, t), 0, 1);
                }
                // a ring around the mouth, slowly turning
                Vec3 up = new Vec3(Math.sin(age * 0.05 + seed), 0.6, Math.cos(age * 0.05 + seed)).normalize();
                ArtsGeometry.ring(v, m, c, up, radius * 1.9 + 0.1, 0.05, 28, CRIMSON,
                        a * 0.55 * charge, age * 0.2, 3.0);
            }
            case 18 -> { // two counter-rotating shells
                ArtsGeometry.shell(v, m, c, radius, 8, 12, CRIMSON, a * 0.9, -age * 0.07, 1, age * 0.05, 1, 0, Math.PI, null);
                ArtsGeometry.shell(v, m, c, radius * 0.62, 6, 10, HOT, a * 0.8, age * 0.11, 1, -age * 0.08, 1, 0, Math.PI, null);
            }
            default -> {}
        }
    }

    // === Beam: end glows, core ribbons, strands and sheath ================================

    private static void beam(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        Vec3 from = f.origin;
        Vec3 span = f.e.vector();
        double length = span.length();
        if (length < 0.05) return;
        Vec3 dir = span.scale(1.0 / length);

        double age = f.age;
        // swells past full width at first, then settles
        double slam = age < 1.5 ? ArtsGeometry.smooth(age / 1.5) * 1.25
                : age < 4.0 ? 1.25 - 0.25 * ArtsGeometry.smooth((age - 1.5) / 2.5)
                : 1.0;
        // The fade starts at age 8 and is complete at age 18, and the beam stops drawing just
        // before that point.
        double fading = Math.clamp((age - 8.0) / 10.0, 0.0, 1.0);
        double endW = ArtsGeometry.smooth(fading);
        if (endW >= 0.999) return;
        double flare = 0.5 * slam * (1.0 + 0.07 * Math.sin(age * 1.6));
        double width = flare * (1.0 - 0.92 * endW);
        // as it fades, the beam's start recedes along the ray toward the far end
        double recede = Math.pow(fading, 0.8);

        // The beam has one segment per 1/1.2 block, clamped between 2 and 40; a 10-block beam gets
        // 12.
        int n = Math.max(2, Math.min(40, (int) (length * 1.2)));
        ArrayList<Vec3> spine = new ArrayList<>(n + 1);
        for (int k = 0; k <= n; k++) spine.add(from.add(span.scale(recede + (1 - recede) * k / n)));

        double alpha = f.presence * (1.0 - 0.5 * endW);
        int seed = f.seed();
        switch (pass) {
            case 13 -> {
                // a glow at the mouth while the start is still there, and one at the far end
                if (recede < 0.05)
                    ArtsGeometry.glow(v, m, f.rotation, from, width * 4.5, CRIMSON, alpha * 0.6);
                ArtsGeometry.glow(v, m, f.rotation, from.add(span), width * 3.5, HOT, alpha * 0.45);
            }
            case 14 -> {
                // a crimson ribbon with a bright thread through it
                ArtsGeometry.ribbon(v, m, spine, u -> width * 0.75 * taper(u, length),
                        u -> alpha * 0.9, CRIMSON, -age * 0.5, length / 4);
                ArtsGeometry.ribbon(v, m, spine, u -> width * 0.30 * taper(u, length),
                        u -> alpha, CORE, -age * 0.8, length / 6);

                Vec3 side = ArtsGeometry.perpendicular(dir);
                int strands = 2;
                for (int s = 0; s < strands; s++) {
                    // each strand has its own turn rate, the two winding in opposite directions
                    double heat = (1.1 + 0.8 * ArtsGeometry.hash(seed, s)) * (s == 0 ? 1 : -1);
                    double phase = ArtsGeometry.hash(seed, 5 + s) * Math.PI * 2;
                    ArrayList<Vec3> helix = new ArrayList<>(n * 2 + 1);
                    // Helices take twice the spine's points so the winding stays smooth.
                    for (int k = 0; k <= n * 2; k++) {
                        double t = recede + (1 - recede) * k / (n * 2);
                        double d = t * length;
                        Vec3 out = ArtsGeometry.rotate(side, dir, heat * d + phase - age * 0.9).scale(width * 1.05);
                        helix.add(from.add(span.scale(t)).add(out));
                    }
                    ArtsGeometry.ribbon(v, m, helix, u -> 0.045, u -> alpha * 0.75, HOT, -age * 0.3, 2);
                }
            }
            case 18 -> // the outer sheath
                ArtsGeometry.tube(v, m, spine, 10, u -> width * 1.25 * taper(u, length),
                        u -> alpha * 0.55, SHEATH, -age * 0.35, length / 3);
            default -> {}
        }
    }

    /** Narrows the beam toward both ends, reaching full width half a block in. */
    private static double taper(double t, double length) {
        double fromEnd = Math.min(t * length, (1 - t) * length);
        // At the very ends the width is 0.55 of full, and it reaches full width 0.5 blocks in; a
        // beam shorter than one block never reaches full width.
        return Math.min(1.0, 0.55 + 0.45 * fromEnd / 0.5);
    }

    // === Impact: a point of light at the hit =============================================

    private static void impact(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        Vec3 at = f.origin;
        double age = f.age;
        double life = f.e.duration();
        // This assumes a positive duration; life scales the fade from 1 down to 0 at the end of
        // the effect.
        double fade = 1.0 - ArtsGeometry.smooth(age / life);
        if (fade <= 0.004) return;
        // A zero-length impact vector defaults to straight down, so the ring lies flat and embers
        // are thrown upward.
        Vec3 dir = f.e.vector().lengthSqr() < 1.0e-6 ? new Vec3(0, -1, 0) : f.e.vector().normalize();
        int seed = f.seed();

        switch (pass) {
            case 13 -> {
            // a flash, bright at first contact
            double pulse = 1.0 - ArtsGeometry.smooth(age / 6.0); // the flash drops fast...
            ArtsGeometry.glow(v, m, f.rotation, at, 3.2 * (1.0 - 0.5 * pulse),
                    ArtsGeometry.mix(CRIMSON, CORE, pulse), f.presence * 0.9 * pulse);
            ArtsGeometry.glow(v, m, f.rotation, at, 2.2, DEEP, f.presence * 0.5 * fade); // ...a dark glow lingers
            }
            case 14 -> {
            // shock ring expanding along the surface
            double grow = ArtsGeometry.easeOut(age / 10.0);
            ArtsGeometry.ring(v, m, at, dir, 0.3 + 2.99 * grow, 0.05 + 0.22 * (1 - grow), 36,
                    CRIMSON, f.presence * 0.8 * (1 - ArtsGeometry.smooth(age / 11.0)), age * 0.1, 4.0);
            // embers hurled back out: short streaks falling under gravity
            Vec3 sideImp = ArtsGeometry.perpendicular(dir);
            for (int i = 0; i < 14; i++) {
                double life2 = 8 + 8 * ArtsGeometry.hash(seed, i);
                double t = age / life2;
                // Each ember lives 8 to 16 units and is skipped once its life ends, so the set
                // thins out over time instead of vanishing at once.
                if (t >= 1) continue;
                double spread = 0.6 + 0.9 * ArtsGeometry.hash(seed, 30 + i);
                double turn = ArtsGeometry.hash(seed, 50 + i) * Math.PI * 2;
                double speed = 0.35 + 0.3 * ArtsGeometry.hash(seed, 70 + i);
                // Embers head back against the impact direction and are tilted sideways by a
                // spread of 0.6–1.5, so they fan out in a cone.
                Vec3 out = dir.scale(-1).add(ArtsGeometry.rotate(sideImp, dir, turn).scale(spread)).normalize();
                ArrayList<Vec3> trail = new ArrayList<>(4);
                for (int k = 0; k <= 3; k++) {
                    double s = Math.max(0, age - k * 0.8); // the trail path is BEHIND in time
                    // The drop of 0.012·s² against a speed of 0.35–0.65 bends each trail into an
                    // arc.
                    trail.add(at.add(out.scale(speed * s)).add(0, -0.012 * s * s, 0)); // gravity bends it
                }
                ArtsGeometry.ribbon(v, m, trail, u -> 0.04 * (1 - u),
                        u -> f.presence * (1 - t) * (1 - u), ArtsGeometry.mix(CORE, CRIMSON, t), 0, 1);
            }
            }
            default -> {}
        }
    }
}
