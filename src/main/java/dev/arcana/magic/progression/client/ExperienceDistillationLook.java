package dev.arcana.magic.progression.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Experience distillation — motes rise from around the feet, orbit a sphere
 * that hangs above the head, then spiral down into the chest.
 *
 * <p>Every mote is written in closed form as "attract → orbit → converge",
 * driven by age alone, so the same seed and age always give the same
 * picture.</p>
 */
public final class ExperienceDistillationLook implements ArtsLook {

    /** Glow colours: lime turning violet. */
    private static final int LIME = 0x9CFF3F;
    private static final int DEEP = 0x2F6B12;
    /** Body colours: deep green turning dusk. */
    private static final int VIOLET = 0xB36BFF;
    private static final int PALE = 0xE8D2FF;
    private static final int DUSK = 0x3A1866;
    private static final int CORE = 0xFFF4FF;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    @Override
    public int passes(ArtsFrame f) {
        return ArtsGeometry.mask(2, 14, 13);
    }

    @Override
    public int fade() {
        return 10;
    }

    private static int count(ArtsFrame f) {
        // Scales with the effect radius. Eight to twenty-six motes.
        return 8 + (int) Math.round(18 * Math.clamp(f.e.radius(), 0, 1));
    }

    /** World-space position of mote `i` at age `age` — the whole model. */
    private static Vec3 mote(int seed, int i, int count, double age, Vec3 feet, Vec3 chest, Vec3 crest, double height) {
        // Per-mote seed; the multipliers keep neighbouring indices from sharing hash inputs.
        // colour() and the width and size hashes in draw() build the same value, so all of these
        // must change together.
        int s = seed * 31 + i * 7919;
        // Release delay runs from 0 to 8 ticks. Hash channel 1 feeds only this delay, and each
        // other channel feeds one attribute each.
        double delay = 8 * ArtsGeometry.hash(s, 1);
        double leave = age - delay;
        // Null means "draw nothing". The trail sampler in draw() simply skips such samples.
        if (leave < 0) return null;                                  // not set loose yet

        // Where this one came from: a spawn ring around the feet.
        double angle = (i + 0.55 * ArtsGeometry.hash(s, 2)) * Math.PI * 2 / count;
        Vec3 start = feet.add(Math.cos(angle) * 0.28, (0.2 + 0.75 * ArtsGeometry.hash(s, 3)) * height, Math.sin(angle) * 0.28);
        double orbitR = 0.6 + 0.55 * ArtsGeometry.hash(s, 6);
        // Even motes orbit one way and odd motes the other. The converge spiral later reads this
        // sign through signum(speed).
        double speed = (0.09 + 0.07 * ArtsGeometry.hash(s, 7)) * (i % 2 == 0 ? 1 : -1);
        double tilt = (ArtsGeometry.hash(s, 12) - 0.5) * 0.5;        // orbit plane wobble
        double phase0 = angle + (ArtsGeometry.hash(s, 13) - 0.5) * 1.2;

        double arrive = 16 + 8 * ArtsGeometry.hash(s, 4);

        // Convergence is keyed to absolute age, not to arrival. A late mote (delay 8 plus arrive
        // 24, which is 32) still orbits until at least age 36.
        double back = 36 + 10 * ArtsGeometry.hash(s, 9);             // leaving the orbit
        double down = 12 + 8 * ArtsGeometry.hash(s, 10);             // settling in

        // Orbit entry is at leave equal to arrive, and it lands on phase0 with no wobble. That
        // matches the rise's end point except for the wobble term.
        if (leave < arrive) {
            // Rising: a curved arc up to its orbit slot, bent sideways so
            // the path is never a straight line.
            double u = ArtsGeometry.easeOut(leave / arrive);
            Vec3 place = orbit(crest, orbitR, phase0, tilt, 0);
            Vec3 out = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            Vec3 bend = start.add(out.scale(0.5 + 0.6 * ArtsGeometry.hash(s, 5))).add(0, 0.8 + 0.5 * ArtsGeometry.hash(s, 14), 0)
                    .add(new Vec3(-out.z, 0, out.x).scale((ArtsGeometry.hash(s, 15) - 0.5) * 1.4));
            // Quadratic Bézier from start through bend to place. At u=0 it is start, and at u=1 it
            // is the orbit slot.
            return start.scale((1 - u) * (1 - u)).add(bend.scale(2 * u * (1 - u))).add(place.scale(u * u));
        }

        // Orbiting: phase advances with age from the arrival slot, with a
        // small vertical wobble so the ring is never a drawn circle.
        double around = age - delay - arrive;
        // around is zero on arrival, so phi starts at phase0 and keeps the rise and the orbit
        // continuous.
        double phi = phase0 + around * speed;
        double wobble = 0.12 * Math.sin(age * (0.13 + 0.06 * ArtsGeometry.hash(s, 16)) + 7 * ArtsGeometry.hash(s, 17));
        if (age < back) return orbit(crest, orbitR, phi, tilt, wobble);

        // Converging: from wherever the orbit had carried it, drawn down into
        // the chest by a spiral that keeps its orbital direction, so every
        // mote enters on a different arc.
        double v = (age - back) / down;
        // The latest a mote can vanish is 46 plus 20, which is 66, inside the 70-tick life used by
        // draw().
        if (v >= 1) return null;                                     // it has gone
        Vec3 from = orbit(crest, orbitR, phi, tilt, wobble);
        // The radius shrinks to zero at v=1 while the height eases to chest.y, so the spiral ends
        // exactly at the chest.
        double r = orbitR * (1 - ArtsGeometry.easeIn(v));
        double turn = phi + v * (2.2 + 2.0 * ArtsGeometry.hash(s, 11)) * Math.PI * 2 * Math.signum(speed);
        double y = from.y + (chest.y - from.y) * ArtsGeometry.easeIn(v);
        return new Vec3(chest.x + Math.cos(turn) * r, y, chest.z + Math.sin(turn) * r);
    }

    private static Vec3 orbit(Vec3 crest, double r, double phi, double tilt, double wobble) {
        // tilt is at most ±0.25, so the ring leans by at most a quarter of its radius, plus the
        // wobble.
        return crest.add(Math.cos(phi) * r, Math.sin(phi) * r * tilt + wobble, Math.sin(phi) * r);
    }

    /** Green shifting to violet (deep to dusk for the body pass), staggered per mote. */
    private static int colour(int seed, int i, double age, boolean body) {
        int s = seed * 31 + i * 7919;
        // The colour turn starts at age 22 to 36 per mote and completes about 9 ticks later.
        double turn = ArtsGeometry.smooth((age - 22 - 14 * ArtsGeometry.hash(s, 8)) / 9.0);
        return body ? lerp(DEEP, DUSK, turn) : lerp(LIME, VIOLET, turn);
    }

    private static int lerp(int a, int b, double t) {
        // Per-channel lerp on 0xRRGGBB. With t in [0,1] each channel stays in 0–255. A t outside
        // that range would spill into the neighbouring channel.
        int r = (int) Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int g = (int) Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int c = (int) Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return (r << 16) | (g << 8) | c;
    }

    @Override
    public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // Negative ages clamp to 0, before the first mote is released.
        double age = Math.max(0, f.age);
        Vec3 feet = f.target != null ? f.body : f.origin;
        double height = f.target != null ? f.targetHeight : 1.8;
        double scale = Math.clamp(f.e.radius(), 0, 1);

        Vec3 chest = feet.add(0, height * 0.58, 0);
        // The sphere rises with scale: 0.75 above the head at scale 0 and 1.10 at scale 1.
        Vec3 crest = feet.add(0, height + 0.75 + 0.35 * scale, 0);    // the sphere hangs here

        // The longest life of any phase.
        double life = 70;
        // 4-tick fade in, then a fade out over ages 60–70. At 70 the product is 0 and the early
        // return skips all drawing.
        double show = f.presence * ArtsGeometry.smooth(age / 4.0) * (1 - ArtsGeometry.smooth((age - (life - 10)) / 10.0));
        if (show <= 0.01) return;
        boolean own = f.ownView();
        int seed = f.seed();
        int count = count(f);
        double orbiting = 1
                - 0.5 * ArtsGeometry.smooth((age - 18) / 8.0) * (1 - ArtsGeometry.smooth((age - 40) / 8.0));   // dimmer while orbiting

        if (pass == 14 || pass == 2) {
            boolean body = pass == 2;

            // One trailing ribbon per mote, sampled over its recent path.
            for (int i = 0; i < count; i++) {
                ArrayList<Vec3> trail = new ArrayList<>(9);
                // Oldest sample first, 0.7 ticks apart, so the last element is the head. Samples
                // before release or after vanishing are dropped.
                for (int k = 8; k >= 0; k--) {
                    Vec3 p = mote(seed, i, count, age - k * 0.7, feet, chest, crest, height);
                    if (p != null) trail.add(p);
                }
                // A ribbon needs at least two points.
                if (trail.size() < 2) continue;
                // Fade out ribbons whose head is close to the camera.
                Vec3 head = trail.get(trail.size() - 1);
                // The position is camera-relative here, so length() is the distance to the camera.
                // The ribbon is hidden within 1 block and fully shown from 2.2 blocks.
                double clear = ArtsGeometry.smooth((head.length() - 1.0) / 1.2);
                double a = (body ? 0.22 : 0.75 * orbiting) * show * clear;
                double w = (body ? 0.07 : 0.04) * (0.8 + 0.4 * ArtsGeometry.hash(seed * 31 + i * 7919, 18));
                ArtsGeometry.ribbon(v, m, trail, t -> w * (0.35 + 0.65 * t), t -> a * t,
                        colour(seed, i, age, body), -age * 0.05, 1.0);
            }

            if (!body) {
                // Two rings on the ground that widen and fade after the motes land.
                double p = (age - 54) / 16;
                if (p > 0 && p < 1) {
                    Vec3 ground = feet.add(0, 0.05, 0);
                    double r = 0.3 + (0.9 + 0.9 * scale) * ArtsGeometry.easeOut(p);
                    ArtsGeometry.ring(v, m, ground, UP, r, 0.09, 44, VIOLET,
                            0.6 * Math.pow(1 - p, 1.6) * show, age * 0.02, 4.0);
                    ArtsGeometry.ring(v, m, ground.add(0, 0.02, 0), UP, r * 0.6, 0.05, 32, PALE,
                            0.35 * Math.pow(1 - p, 1.4) * show, -age * 0.03, 3.0);
                }
            }
        }

        if (pass == 13) {
            for (int i = 0; i < count; i++) {
                Vec3 p = mote(seed, i, count, age, feet, chest, crest, height);
                if (p == null) continue;
                double clear = ArtsGeometry.smooth((p.length() - 1.0) / 1.2);
                double size = 0.05 + 0.035 * ArtsGeometry.hash(seed * 31 + i * 7919, 19);
                ArtsGeometry.glow(v, m, f.rotation, p, size, colour(seed, i, age, false), 0.65 * orbiting * show * clear);
            }

            // The sphere itself, swelling while the motes orbit it.
            double swell = ArtsGeometry.smooth((age - 14) / 14.0) * (1 - ArtsGeometry.smooth((age - 44) / 12.0));
            // Fade it out when the camera is close to the crest.
            double crestClear = ArtsGeometry.smooth((crest.length() - 1.4) / 1.5);
            if (swell > 0.01)
                ArtsGeometry.glow(v, m, f.rotation, crest, (0.4 + 0.25 * scale) * (0.8 + 0.2 * Math.sin(age * 0.3)),
                        VIOLET, 0.28 * swell * show * crestClear);
            if (swell > 0.01)
                ArtsGeometry.glow(v, m, f.rotation, crest, 0.07 + 0.04 * scale, PALE, 0.22 * swell * show * crestClear);

            // One bright beat at the chest as the motes land; not drawn in first person.
            double flash = (age < 52 || age > 66) ? 0 : (age < 54.5 ? (age - 52) / 2.5 : Math.exp(-(age - 54.5) / 3.5));
            if (flash > 0.01 && !own)
                ArtsGeometry.glow(v, m, f.rotation, chest, 0.5 + 0.2 * scale, PALE, 0.7 * flash * show);
            // A few sparks drifting up and outwards from the chest afterwards.
            for (int i = 0; i < 6; i++) {
                // A separate seed stream, so the sparks do not correlate with the motes.
                int s = seed * 17 + i * 4271;
                double k = (age - 56 - 4 * ArtsGeometry.hash(s, 1)) / (10 + 4 * ArtsGeometry.hash(s, 2));
                if (k <= 0 || k >= 1) continue;
                double angle = ArtsGeometry.hash(s, 3) * Math.PI * 2;
                Vec3 p = chest.add(Math.cos(angle) * 0.9 * ArtsGeometry.easeOut(k),
                        0.5 * ArtsGeometry.hash(s, 4) + 0.7 * k, Math.sin(angle) * 0.9 * ArtsGeometry.easeOut(k));
                ArtsGeometry.glow(v, m, f.rotation, p, 0.05, VIOLET, 0.7 * Math.sin(Math.PI * k) * show * ArtsGeometry.smooth((p.length() - 1.0) / 1.2));
            }
        }
    }

    @Override
    public void tick(ArtsFrame f) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // floor makes each cue fire on the tick where age reaches that integer. This assumes tick
        // runs about once per whole age step.
        int age = (int) Math.floor(f.age);
        Vec3 feet = f.world(f.target != null ? f.body : f.origin);
        // Sounds use world coordinates via f.world, unlike the camera-relative positions in
        // draw().
        if (age == 26) {
            mc.level.playLocalSound(feet.x, feet.y + 2.4, feet.z, SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.PLAYERS, 0.8f, 1.4f, false);
        } else if (age == 54) {
            // The landing: a low chime and a quieter beacon note together.
            mc.level.playLocalSound(feet.x, feet.y + 1.0, feet.z, SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.PLAYERS, 1.0f, 0.7f, false);
            mc.level.playLocalSound(feet.x, feet.y + 1.0, feet.z, SoundEvents.BEACON_POWER_SELECT,
                    SoundSource.PLAYERS, 0.35f, 1.7f, false);
        }
    }
}
