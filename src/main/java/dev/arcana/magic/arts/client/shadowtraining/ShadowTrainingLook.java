/*
 * Draws the shadow-themed visuals for an ArtsFrame. passes tells the caller which render pass
 * numbers a frame needs, and draw sends each pass to one routine, picked by the charging state
 * first and the part number second. Most routines build an opacity envelope from f.presence and
 * f.age and return early once it drops to 0.004 or below. They then branch on the pass: 0 draws
 * the ground disc, 15 rings and discs, 14 the ward dome, 13 glows, and a pass that reaches the end
 * draws smoke ribbons or strokes. Per-element variation comes from ArtsGeometry.hash keyed by
 * f.seed() and the element index.
 */
package dev.arcana.magic.arts.client.shadowtraining;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.advanced.CastBody;

import java.util.ArrayList;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

// The Arts of Shadow Training: dark ground pools, curling smoke ribbons and
// violet, pale and red glow motes.
public final class ShadowTrainingLook implements ArtsLook {

    /**
     * Packed 0xRRGGBB colors used by all routines. Every ground disc is tinted SHADOW, and every
     * smoke ribbon is shaded from SMOKE through ArtsGeometry.shade.
     */
    static final int SHADOW = 0x060409;
    static final int SMOKE = 0x15111C;
    static final int VIOLET = 0x6A4AB8;
    static final int PALE = 0xD9C8FF;
    static final int RED = 0xD01C34;

    @Override
    public int passes(ArtsFrame f) {
        // Charging frames get the chant mask whatever their part. Each case lists the pass values
        // that its routine in draw branches on, so a new part or a new pass branch must be added
        // to both switches. Parts outside 1..10 return 0.
        if (f.charging()) return ArtsGeometry.mask(0, 2, 13);
        return switch (f.part()) {
            case 1, 2, 3, 4, 7, 8 -> ArtsGeometry.mask(0, 2, 13);
            case 5 -> ArtsGeometry.mask(0, 2, 15, 13);
            // The cast part has no ground pass. Its pass 14 falls through to the hand strokes and
            // the aim threads.
            case 6 -> ArtsGeometry.mask(15, 14, 13);
            // In the ward parts, 14 is the dome and 15 is the ring, and 13 reaches the final
            // flash-and-spark branch.
            case 9, 10 -> ArtsGeometry.mask(14, 15, 13);
            default -> 0;
        };
    }

    @Override
    public int fade() { return 20; }

    @Override
    public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // Charging takes priority over the part, as it does in passes. Parts outside 1..10 draw
        // nothing.
        if (f.charging()) { chant(pass, v, m, f); return; }
        switch (f.part()) {
            case 1 -> depart(pass, v, m, f);
            case 2 -> shroud(pass, v, m, f);
            case 3 -> wake(pass, v, m, f);
            case 4 -> arrive(pass, v, m, f);
            case 5 -> rise(pass, v, m, f);
            case 6 -> cast(pass, v, m, f);
            case 7 -> apart(pass, v, m, f);
            case 8 -> step(pass, v, m, f);
            // Parts 9 and 10 share one routine, and the flag turns on the deflect behavior for
            // part 10.
            case 9 -> ward(pass, v, m, f, false);
            case 10 -> ward(pass, v, m, f, true);
            default -> {}
        }
    }

    /** A smoke tendril ribbon: base position angled at {@code angle}, radius
     *  easing {@code r0 -> r1}, height easing {@code y0 -> y0+height}, with a
     *  wobbling bend of {@code turn} radians. */
    private static ArrayList<Vec3> tendril(Vec3 base, double angle, double r0, double r1,
            double y0, double height, double turn, double now, int seed, int i) {
        // Builds twelve samples at u = 0, 1/11, ..., 1. Along them the angle sweeps from angle to
        // angle+turn, the radius moves from r0 to r1 and the height from y0 to y0+height. For
        // example, with angle 0, turn 2, r0 0.6 and r1 0.3, the last point sits at angle 2 and a
        // radius near 0.3.
        ArrayList<Vec3> pts = new ArrayList<>(12);
        for (int j = 0; j <= 11; j++) {
            double u = j / 11.0;
            double a = angle + turn * u;
            // Radial and vertical wobble read noise at seed+i and seed+i+17, two different
            // streams, so they do not move together and neighbouring strands wobble differently.
            double r = r0 + (r1 - r0) * u + 0.06 * ArtsGeometry.noise(now * 0.06 + i * 3 + u * 2.5, seed + i);
            pts.add(base.add(Math.cos(a) * r, y0 + height * u + 0.05 * ArtsGeometry.noise(now * 0.05 + u * 3 + i, seed + i + 17), Math.sin(a) * r));
        }
        return pts;
    }

    /** The emission color, defaulting to violet when it is black. */
    static int color(ArtsFrame f) {
        // Reads the vector's x, y and z as 0..255 components, then rounds and clamps them. For
        // example, (300, -5, 120.4) gives 255, 0, 120, packed as 0xFF0078. A vector that rounds to
        // all zeros, such as (0.3, 0.2, 0.1), falls back to VIOLET.
        Vec3 c = f.e.vector();
        int r = Math.clamp(Math.round(c.x), 0, 255);
        int g = Math.clamp(Math.round(c.y), 0, 255);
        int b = Math.clamp(Math.round(c.z), 0, 255);
        return (r | g | b) == 0 ? VIOLET : (r << 16) | (g << 8) | b;
    }

    /** The channel: shadow pooling at the feet, dark mist gathering, motes
     *  drifting up. */
    private void chant(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // The pool follows CastBody.feet of the owner, so without an owner nothing is drawn.
        if (f.owner == null) return;
        // k eases in over the first 24 units of age. It scales the pool size, the mote spread and
        // the mote brightness, so the channel builds up gradually.
        double k = ArtsGeometry.smooth(f.age / 24.0);
        double alpha = f.presence;
        if (alpha <= 0.004) return;
        Vec3 feet = CastBody.feet(f, f.owner);
        if (pass == 0) {
            // The disc radius grows from 0.55 to 1.35 as k goes from 0 to 1. The argument after
            // the radius advances with f.now.
            ArtsGeometry.groundDisc(v, m, f.camera, f.world(feet), 0.55 + 0.8 * k,
                    f.seed() + f.now * 0.012, SHADOW, 0.85 * alpha * k);
            return;
        }
        if (pass == 13) {
            // Rising motes around the feet.
            for (int i = 0; i < 7; i++) {
                // t is each mote's climb fraction. It advances with age at a hashed per-mote rate
                // and wraps through % 1.0, so motes loop from 0.1 to 1.4 above the feet. The
                // sin(t*PI) factor fades each mote in at the bottom and out at the top of every
                // loop.
                double t = (f.age * (0.03 + 0.025 * ArtsGeometry.hash(f.seed(), i + 70))
                        + ArtsGeometry.hash(f.seed(), i)) % 1.0;
                double a = ArtsGeometry.hash(f.seed(), i + 10) * Math.PI * 2 + f.age * 0.018;
                double r = (0.35 + 0.45 * ArtsGeometry.hash(f.seed(), i + 20)) * k;
                Vec3 p = feet.add(Math.cos(a) * r, 0.1 + 1.3 * t, Math.sin(a) * r);
                ArtsGeometry.glow(v, m, f.rotation, p, 0.045 + 0.03 * ArtsGeometry.hash(f.seed(), i + 30),
                        (i % 3 == 0) ? RED : VIOLET, 0.45 * alpha * k * Math.sin(t * Math.PI));
            }
            return;
        }
        // Rising smoke: curling strands.
        int smoke = ArtsGeometry.shade(SMOKE, f.world(feet));
        for (int i = 0; i < 7; i++) {
            double h = ArtsGeometry.hash(f.seed(), i + 40);
            // Each strand starts after a hashed delay of up to 4*h age units and then grows over
            // 16 units. Strands whose growth is not yet above zero are skipped.
            double grow = ArtsGeometry.smooth((f.age - h * 4.0) / 16.0);
            if (grow <= 0) continue;
            // The bend takes a hashed sign, so strands curl both ways. Its size is 1.6 plus 1.4
            // times a second hash.
            double turn = (ArtsGeometry.hash(f.seed(), i + 50) < 0.5 ? -1 : 1) * (1.6 + 1.4 * ArtsGeometry.hash(f.seed(), i + 60));
            ArrayList<Vec3> pts = tendril(feet, h * Math.PI * 2 + f.age * 0.015, 0.6, 0.3, 0.02,
                    (0.7 + 0.8 * ArtsGeometry.hash(f.seed(), i + 80)) * grow, turn, f.now, f.seed(), i);
            double w = 0.03 + 0.025 * ArtsGeometry.hash(f.seed(), i + 90);
            // As the ribbon parameter u runs from 0 to 1, the width tapers to a quarter at the
            // tip. The opacity fades in over the first 8% of the strand and falls linearly to zero
            // at the tip.
            ArtsGeometry.ribbon(v, m, pts, u -> w * (1 - 0.75 * u),
                    u -> 0.8 * alpha * ArtsGeometry.smooth(u / 0.08) * (1 - u),
                    smoke, -f.now * 0.02 + h, 1.2);
        }
    }

    /** Departure: a shadow pool spreads across the ground and smoke billows up
     *  in churning strands, then everything fades out together. */
    private void depart(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // Uses the body position when there is a target, and the frame origin otherwise.
        Vec3 feet = (f.target != null) ? f.body : f.origin;
        // open eases in over 5 age units and out over 16 units starting at age 22. Alpha is
        // therefore full from about age 5 to age 22, and the early return fires once it has faded.
        double open = ArtsGeometry.smooth(f.age / 5.0)
                * (1 - ArtsGeometry.smooth((f.age - 22.0) / 16.0));
        double alpha = f.presence * open;
        if (alpha <= 0.004) return;
        if (pass == 0) {
            // The ground widens then recedes with the mist.
            ArtsGeometry.groundDisc(v, m, f.camera, f.world(feet),
                    1.2 + 0.35 * ArtsGeometry.easeOut(f.age / 10.0) - 0.3 * ArtsGeometry.smooth((f.age - 18.0) / 18.0),
                    f.seed() + f.now * 0.015, SHADOW, 0.9 * alpha);
            return;
        }
        if (pass == 13) {
            // A faint violet glow, and a pale mote spiraling down into the feet.
            ArtsGeometry.glow(v, m, f.rotation, feet.add(0, 0.3, 0), 1.4, VIOLET, 0.14 * alpha);
            // u runs from 0 to 1 over 20 age units. Over that span the orbit radius shrinks from
            // 0.45 to 0 and the height falls from 1.05 to 0.05, while the mote spins at 0.5
            // radians per unit. For example, at age 10, u is 0.5 and r is 0.225.
            double u = Math.clamp(f.age / 20.0, 0, 1);
            double a = f.age * 0.5 + ArtsGeometry.hash(f.seed(), 1) * 6.28;
            double r = 0.45 * (1 - u);
            // This mote's opacity uses presence without open, and it fades out over the last 30%
            // of u.
            ArtsGeometry.glow(v, m, f.rotation,
                    feet.add(Math.cos(a) * r, 1.0 * (1 - ArtsGeometry.easeOut(u)) + 0.05, Math.sin(a) * r),
                    0.12, PALE, 0.7 * f.presence * (1 - ArtsGeometry.smooth((u - 0.7) / 0.3)));
            return;
        }
        int smoke = ArtsGeometry.shade(SMOKE, f.world(feet.add(0, 0.6, 0)));
        // Strands curling up around the feet.
        double grown = ArtsGeometry.easeOut(f.age / 16.0);
        for (int i = 0; i < 10; i++) {
            double h0 = ArtsGeometry.hash(f.seed(), i);
            double spin = (ArtsGeometry.hash(f.seed(), i + 20) < 0.5 ? -1 : 1) * (1.6 + 1.6 * ArtsGeometry.hash(f.seed(), i + 30));
            double reach = (0.8 + 0.7 * ArtsGeometry.hash(f.seed(), i + 50)) * grown;
            // The base angle turns at 0.03*spin per age unit, so each strand keeps rotating the
            // same way it bends.
            ArrayList<Vec3> pts = tendril(feet, h0 * Math.PI * 2 + f.age * 0.03 * spin,
                    0.75, 0.35, 0.03, reach, spin, f.now, f.seed(), i);
            double w = 0.035 + 0.03 * ArtsGeometry.hash(f.seed(), i + 60);
            ArtsGeometry.ribbon(v, m, pts, u -> w * (1 - 0.6 * u),
                    u -> 0.8 * alpha * ArtsGeometry.smooth(u / 0.1) * (1 - u),
                    smoke, -f.now * 0.03 + h0, 1.4);
        }
    }

    /** Shroud: shadow pools at the feet, curling smoke wreathes the body in
     *  looping wisps, and violet and red motes drift up through it. */
    private void shroud(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        Vec3 feet = (f.target != null) ? f.body : f.origin;
        double alpha = f.presence;
        if (alpha <= 0.004) return;
        double height = 1.15;
        if (pass == 0) {
            // The disc radius breathes between 0.88 and 1.02, following a sine of now offset by
            // the seed.
            ArtsGeometry.groundDisc(v, m, f.camera, f.world(feet),
                    0.95 + 0.07 * Math.sin(f.now * 0.045 + f.seed()),
                    f.seed() + f.now * 0.006, SHADOW, 0.78 * alpha);
            return;
        }
        if (pass == 13) {
            // Ascending cores gliding up the shape's height, billboarded — one
            // looping particle each.
            for (int i = 0; i < 6; i++) {
                // Each mote loops on its own period of 44 plus 34 times a hash, shifted by a
                // hashed offset. cycle counts the finished loops and u is the fraction into the
                // current loop. For example, period 50, offset 10 and now 135 give cycle 2 and u
                // 0.9.
                double period = 44 + 34 * ArtsGeometry.hash(f.seed(), i + 500);
                double offset = ArtsGeometry.hash(f.seed(), i + 510) * period;
                double cycle = Math.floor((f.now + offset) / period);
                double u = ((f.now + offset) % period) / period;
                // Reseeding with the cycle count gives each loop a new angle, radius, start height
                // and size. The mote therefore reappears somewhere new instead of tracing the same
                // path again.
                int s = f.seed() + (int) cycle * 131 + i * 7;
                double a = ArtsGeometry.hash(s, 1) * Math.PI * 2;
                double r = 0.3 + 0.3 * ArtsGeometry.hash(s, 2);
                // The height is a hashed fraction of height plus 1.1*easeOut(u) climbed during the
                // loop. Noise adds up to 0.25 of sideways sway.
                Vec3 p = feet.add(Math.cos(a) * r + 0.25 * ArtsGeometry.noise(u * 2 + i, s),
                        height * (0.2 + 0.5 * ArtsGeometry.hash(s, 3)) + 1.1 * ArtsGeometry.easeOut(u),
                        Math.sin(a) * r + 0.25 * ArtsGeometry.noise(u * 2 + i * 3, s + 5));
                ArtsGeometry.glow(v, m, f.rotation, p, 0.035 + 0.03 * ArtsGeometry.hash(s, 4),
                        (i % 4 == 0) ? RED : VIOLET, 0.4 * alpha * Math.sin(u * Math.PI));
            }
            return;
        }
        // Rising smoke wisps around the body.
        int smoke = ArtsGeometry.shade(SMOKE, f.world(feet.add(0, 0.6, 0)));
        for (int i = 0; i < 9; i++) {
            // Wisps loop the same way as the motes, but over shorter periods of 30 plus 26 times a
            // hash. They reseed with a cycle multiplier of 977 instead of the motes' 131.
            double period = 30 + 26 * ArtsGeometry.hash(f.seed(), i + 600);
            double offset = ArtsGeometry.hash(f.seed(), i + 610) * period;
            double cycle = Math.floor((f.now + offset) / period);
            double u = ((f.now + offset) % period) / period;
            int s = f.seed() + (int) cycle * 977 + i * 31;
            double a = ArtsGeometry.hash(s, 1) * Math.PI * 2;
            double r = 0.3 + 0.25 * ArtsGeometry.hash(s, 2);
            double y = height * (0.05 + 0.6 * ArtsGeometry.hash(s, 3));
            Vec3 base = feet.add(Math.cos(a) * r, y, Math.sin(a) * r);
            double rise = (0.6 + 0.7 * ArtsGeometry.hash(s, 4)) * ArtsGeometry.easeOut(u);
            double drift = 0.2 + 0.3 * ArtsGeometry.hash(s, 5);
            double curl = (ArtsGeometry.hash(s, 7) - 0.5) * 2.4;
            // Nine points rise from the hashed base by rise*k. Sideways drift and curl both scale
            // with k*u, so a wisp starts almost straight and bends further as its loop goes on.
            ArrayList<Vec3> pts = new ArrayList<>(9);
            for (int j = 0; j <= 8; j++) {
                double k = j / 8.0;
                double aa = a + curl * k * u;
                pts.add(base.add(Math.cos(aa) * drift * k * u + ArtsGeometry.noise(f.now * 0.035 + i * 5 + k * 2, s) * 0.16 * k,
                        rise * k,
                        Math.sin(aa) * drift * k * u + ArtsGeometry.noise(f.now * 0.035 + i * 9 + k * 2, s + 3) * 0.16 * k));
            }
            // life fades in over the first 20% of the loop and fades out from 45% to the end. A
            // wisp is therefore invisible near both ends of its loop, where it reseeds.
            double life = ArtsGeometry.smooth(u / 0.2) * (1 - ArtsGeometry.smooth((u - 0.45) / 0.55));
            double w0 = 0.03 + 0.025 * ArtsGeometry.hash(s, 6);
            // The width grows toward the tip and also as u advances, so wisps spread as they age.
            ArtsGeometry.ribbon(v, m, pts, k -> w0 + 0.08 * k * (0.4 + u),
                    k -> 0.65 * alpha * life * ArtsGeometry.smooth(k / 0.2) * (1 - 0.6 * k),
                    smoke, -f.now * 0.02 + i, 1.1);
        }
    }

    /** Wake: smoke strands surge up out of the floor at the spot and spread
     *  outward, motes rise with them, and the pool shrinks and fades. */
    private void wake(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        Vec3 feet = f.origin;  // the waking spot, not the summoner's body
        double alpha = f.presence;
        if (alpha <= 0.004) return;
        if (pass == 0) {
            // Both radius and opacity fall with smooth(age/26). The radius drops to 40% of 0.95
            // and the opacity drops to zero.
            ArtsGeometry.groundDisc(v, m, f.camera, f.world(feet),
                    0.95 * (1 - 0.6 * ArtsGeometry.smooth(f.age / 26.0)),
                    f.seed() + f.age * 0.01, SHADOW, 0.8 * alpha * (1 - ArtsGeometry.smooth(f.age / 26.0)));
            return;
        }
        if (pass == 13) {
            // Motes climbing at scattered spots around the pool, staggered so
            // they leave the floor in rolling succession.
            for (int i = 0; i < 10; i++) {
                // Each mote starts after up to 6 hashed units and lives 16 plus 14 times a hash.
                // Outside 0 < u < 1 it is skipped, so each mote appears once instead of looping.
                double t = f.age - 6.0 * ArtsGeometry.hash(f.seed(), i + 300);
                double span = 16 + 14 * ArtsGeometry.hash(f.seed(), i + 310);
                double u = t / span;
                if (u <= 0 || u >= 1) continue;
                double a = ArtsGeometry.hash(f.seed(), i + 320) * Math.PI * 2;
                // Radius and height both grow with easeOut(u), so motes move outward and upward
                // together. Every third mote is pale.
                double r = 0.3 + (0.6 + 0.5 * ArtsGeometry.hash(f.seed(), i + 330)) * ArtsGeometry.easeOut(u);
                Vec3 p = feet.add(Math.cos(a) * r, 0.2 + (0.8 + 0.9 * ArtsGeometry.hash(f.seed(), i + 340)) * ArtsGeometry.easeOut(u),
                        Math.sin(a) * r);
                ArtsGeometry.glow(v, m, f.rotation, p, 0.04 + 0.03 * ArtsGeometry.hash(f.seed(), i + 350),
                        (i % 3 == 0) ? PALE : VIOLET, 0.55 * alpha * Math.sin(u * Math.PI));
            }
            return;
        }
        // Curling smoke strands surging up out of the floor.
        int smoke = ArtsGeometry.shade(SMOKE, f.world(feet.add(0, 0.6, 0)));
        for (int i = 0; i < 10; i++) {
            double h = ArtsGeometry.hash(f.seed(), i);
            // u is the strand's progress. It is delayed by up to 3*h, stretched over 20 plus 10
            // times a hash, and clamped to 0..1. Finished strands keep their final shape, and
            // their opacity term has reached zero by then.
            double u = Math.clamp((f.age - 3.0 * h) / (20 + 10 * ArtsGeometry.hash(f.seed(), i + 10)), 0, 1);
            if (u <= 0) continue;
            double a = h * Math.PI * 2;
            double out = (0.4 + 0.6 * ArtsGeometry.hash(f.seed(), i + 20)) * ArtsGeometry.easeOut(u);
            // out pushes both the base and the tip radius outward as u grows, the tip 1.3 times
            // faster, so strands fan away from the spot. Strand height grows by 40% over the
            // strand's life.
            ArrayList<Vec3> pts = tendril(feet, a + (ArtsGeometry.hash(f.seed(), i + 40) - 0.5) * u,
                    0.55 + out, 0.4 + out * 1.3, 0.05,
                    (0.8 + 0.7 * ArtsGeometry.hash(f.seed(), i + 30)) * (1 + 0.4 * u),
                    (ArtsGeometry.hash(f.seed(), i + 50) - 0.5) * 3.0, f.now, f.seed(), i);
            ArtsGeometry.ribbon(v, m, pts, k -> 0.035 + 0.07 * k * u,
                    k -> 0.7 * alpha * (1 - ArtsGeometry.smooth((u - 0.3) / 0.7)) * ArtsGeometry.smooth(k / 0.1) * (1 - k),
                    smoke, -f.now * 0.02 + h, 1.2);
        }
    }

    /** Arrival: a low violet glow with smoke coiling up from the feet. */
    private void arrive(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        Vec3 feet = f.origin;
        // open eases in over 4 units and out over 18 units starting at age 14.
        double open = ArtsGeometry.smooth(f.age / 4.0) * (1 - ArtsGeometry.smooth((f.age - 14.0) / 18.0));
        double alpha = f.presence * open;
        if (alpha <= 0.004) return;
        if (pass == 0) {
            ArtsGeometry.groundDisc(v, m, f.camera, f.world(feet),
                    1.0 + 0.1 * Math.sin(f.age * 0.2), f.seed() + f.age * 0.02, SHADOW, 0.9 * alpha);
            return;
        }
        if (pass == 13) {
            ArtsGeometry.glow(v, m, f.rotation, feet.add(0, 0.4, 0), 1.2, VIOLET, 0.16 * alpha);
            return;
        }
        int smoke = ArtsGeometry.shade(SMOKE, f.world(feet.add(0, 1.0, 0)));
        for (int i = 0; i < 9; i++) {
            double h = ArtsGeometry.hash(f.seed(), i);
            // Strands use the same delayed, clamped progress as in wake, over 18 plus 10 times a
            // hash. Each strand's height grows by easeOut(u) while its tip radius widens from 0.35
            // to 0.65.
            double u = Math.clamp((f.age - 3.0 * h) / (18 + 10 * ArtsGeometry.hash(f.seed(), i + 10)), 0, 1);
            if (u <= 0) continue;
            double a = h * Math.PI * 2;
            double spin = (ArtsGeometry.hash(f.seed(), i + 20) < 0.5 ? -1 : 1) * (1.2 + 1.4 * ArtsGeometry.hash(f.seed(), i + 30));
            ArrayList<Vec3> pts = tendril(feet, a + f.age * 0.02 * spin, 0.55, 0.35 + 0.3 * u,
                    0.04, (1.4 + 1.0 * ArtsGeometry.hash(f.seed(), i + 40)) * ArtsGeometry.easeOut(u),
                    spin, f.now, f.seed(), i);
            // Strand opacity uses presence rather than alpha. After the early-return gate, each
            // strand fades according to its own u from 35% onward.
            ArtsGeometry.ribbon(v, m, pts, k -> 0.035 + 0.05 * k * u,
                    k -> 0.75 * f.presence * (1 - ArtsGeometry.smooth((u - 0.35) / 0.65)) * ArtsGeometry.smooth(k / 0.1) * (1 - k),
                    smoke, -f.now * 0.025 + h, 1.3);
        }
    }

    /** Rise: a dark pool with a slowly turning red ring, embers climbing, and
     *  smoke strands growing up and unravelling as the rite closes. */
    private void rise(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        Vec3 feet = f.origin;
        // rise is the age at which the rite starts to close. open fades from it, embers are
        // scheduled within its first 80%, strands finish growing at it, and unravelling begins 4
        // units before it.
        double rise = 30.0;
        double open = ArtsGeometry.smooth(f.age / 6.0)
                * (1 - ArtsGeometry.smooth((f.age - rise) / 16.0));
        double alpha = f.presence * open;
        if (alpha <= 0.004) return;
        if (pass == 0) {
            ArtsGeometry.groundDisc(v, m, f.camera, f.world(feet),
                    1.1 + 0.12 * Math.sin(f.age * 0.15), f.seed() + f.now * 0.015, SHADOW, 0.94 * alpha);
            return;
        }
        if (pass == 15) {
            // A red ring on the ground, slowly turning.
            ArtsGeometry.ring(v, m, feet.add(0, 0.05, 0), new Vec3(0, 1, 0),
                    1.12, 0.09, 44, RED, 0.35 * alpha, f.age * 0.012, 3.0);
            return;
        }
        if (pass == 13) {
            // A violet glow at the feet.
            ArtsGeometry.glow(v, m, f.rotation, feet.add(0, 0.25, 0), 1.3, VIOLET, 0.14 * alpha);
            // Ascending embers.
            for (int i = 0; i < 10; i++) {
                // Embers start at hashed times up to age 24 and live 14 plus 12 times a hash.
                // While climbing, each one swings around the feet by (hash - 0.5)*3 radians over
                // its life.
                double start = ArtsGeometry.hash(f.seed(), i + 300) * rise * 0.8;
                double span = 14 + 12 * ArtsGeometry.hash(f.seed(), i + 310);
                double u = (f.age - start) / span;
                if (u <= 0 || u >= 1) continue;
                double a = ArtsGeometry.hash(f.seed(), i + 320) * Math.PI * 2
                        + u * (ArtsGeometry.hash(f.seed(), i + 330) - 0.5) * 3;
                double r = 0.3 + 0.6 * ArtsGeometry.hash(f.seed(), i + 340);
                Vec3 p = feet.add(Math.cos(a) * r, 0.1 + (1.2 + 1.2 * ArtsGeometry.hash(f.seed(), i + 350)) * ArtsGeometry.easeOut(u),
                        Math.sin(a) * r);
                ArtsGeometry.glow(v, m, f.rotation, p, 0.05 + 0.03 * ArtsGeometry.hash(f.seed(), i + 360),
                        (i % 3 == 0) ? RED : VIOLET, 0.6 * f.presence * Math.sin(u * Math.PI));
            }
            return;
        }
        // Writhing strands climbing and unravelling as the rite closes.
        int smoke = ArtsGeometry.shade(SMOKE, f.world(feet.add(0, 1.0, 0)));
        // grown reaches full height at age 30. unravel runs from age 26 to age 44: it widens the
        // strand radii, thickens the width by up to 80% and lowers the opacity by up to 60%.
        double grown = ArtsGeometry.smooth(f.age / rise);
        double unravel = ArtsGeometry.smooth((f.age - rise + 4.0) / 18.0);
        for (int i = 0; i < 11; i++) {
            double h0 = ArtsGeometry.hash(f.seed(), i);
            double spin = (ArtsGeometry.hash(f.seed(), i + 20) < 0.5 ? -1 : 1)
                    * (1.3 + 1.7 * ArtsGeometry.hash(f.seed(), i + 30));
            double reach = (1.2 + 1.0 * ArtsGeometry.hash(f.seed(), i + 50)) * grown;
            ArrayList<Vec3> pts = tendril(feet, h0 * Math.PI * 2 + f.age * 0.03 * spin,
                    0.62 + 0.25 * unravel, 0.3 + 0.5 * unravel, 0.04, reach, spin, f.now, f.seed(), i);
            double w = 0.035 + 0.03 * ArtsGeometry.hash(f.seed(), i + 60);
            ArtsGeometry.ribbon(v, m, pts, u -> w * (1 - 0.6 * u) * (1 + 0.8 * unravel),
                    u -> 0.82 * alpha * ArtsGeometry.smooth(u / 0.1) * (1 - u) * (1 - 0.6 * unravel),
                    smoke, -f.now * 0.03 + h0, 1.4);
        }
    }

    /** The cast: a colored disc gathering in front of the chest toward the
     *  aim, fed by strokes from both hands, then threads reaching out along
     *  the aim line. */
    private void cast(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // Prefers the target's body, then the owner's. With neither, the chest falls back to
        // f.origin and the hand glows and strokes are skipped.
        Entity self = (f.target != null) ? f.target : f.owner;
        int c = color(f);
        double alpha = f.presence * ArtsGeometry.smooth(f.age / 4.0);
        if (alpha <= 0.004) return;
        // The chest sits 72% of the way from the feet to the head.
        Vec3 chest = (self != null) ? ArtsGeometry.lerp(CastBody.feet(f, self), CastBody.head(f, self), 0.72) : f.origin;
        // The aim is the first effect point offset by f.camera, which puts it in the same frame as
        // chest. With no points, the aim is one unit along +z from the chest. A near-zero
        // direction also falls back to +z.
        Vec3 aim = f.e.points().isEmpty() ? chest.add(0, 0, 1)
                : f.e.points().getFirst().subtract(f.camera);
        Vec3 dir = aim.subtract(chest);
        dir = (dir.lengthSqr() < 1e-6) ? new Vec3(0, 0, 1) : dir.normalize();
        Vec3 center = chest.add(dir.scale(0.55));
        // length is the effect duration minus 8, with a minimum of 8: duration 40 gives 32, and
        // duration 10 gives 8. grow finishes at min(12, length), so at age 6 of a 32-long cast it
        // is easeOut(0.5).
        double length = Math.max(8, f.e.duration() - 8);
        double grow = ArtsGeometry.easeOut(f.age / Math.min(12.0, length));

        // The radius grows from 0.4 to 0.7 with grow. dark blends SHADOW with the emission color
        // at factor 0.3 and is used for the hand strokes.
        double radius = 0.4 + 0.3 * grow;
        int dark = ArtsGeometry.mix(SHADOW, c, 0.3);
        if (pass == 15) {
            // Two counter-turning discs: the colored body and a smaller red core.
            ArtsGeometry.disc(v, m, center, dir, radius, f.age * 0.08 + f.seed(), c, 0.85 * alpha);
            ArtsGeometry.disc(v, m, center.add(dir.scale(0.12)), dir, radius * 0.55, -f.age * 0.13 + f.seed(),
                    RED, 0.45 * alpha);
            // A faint ring just behind the discs.
            ArtsGeometry.ring(v, m, center.subtract(dir.scale(0.05)), dir, radius * 1.2,
                    0.05, 36, c, 0.55 * alpha, f.age * 0.02, 4.0);
            return;
        }
        if (pass == 13) {
            // A soft glow around the body.
            ArtsGeometry.glow(v, m, f.rotation, center, radius * 1.5, c, 0.3 * alpha);
            // A glow at each hand.
            if (self != null) {
                ArtsGeometry.glow(v, m, f.rotation,
                        CastBody.hand(f, self, true), 0.2, c, 0.45 * alpha);
                ArtsGeometry.glow(v, m, f.rotation,
                        CastBody.hand(f, self, false), 0.2, c, 0.45 * alpha);
            }
            return;
        }
        if (self != null) {
            // Two gathering strokes, one per hand, bowing toward the body.
            for (int side = 0; side < 2; side++) {
                Vec3 hand = CastBody.hand(f, self, side == 0);
                ArrayList<Vec3> pts = new ArrayList<>(7);
                // bow is positive for one hand and negative for the other. sin(u*PI)*bow therefore
                // lifts one stroke and lowers the other at the middle, while both ends stay pinned
                // to the hand and the center.
                double bow = ((side == 0) ? 1 : -1) * (0.06 + 0.05 * ArtsGeometry.hash(f.seed(), side));
                for (int j = 0; j <= 6; j++) {
                    double u = j / 6.0;
                    pts.add(ArtsGeometry.lerp(hand, center, u).add(0, Math.sin(u * Math.PI) * bow
                            + 0.02 * ArtsGeometry.noise(f.age * 0.2 + u * 3, f.seed() + side), 0));
                }
                ArtsGeometry.ribbon(v, m, pts, u -> 0.022, u -> 0.6 * alpha, dark, f.age * 0.07, 1.0);
            }
        }
        // Late in the cast: threads reaching from the body along the aim,
        // braiding around the line.
        double reachOut = ArtsGeometry.smooth((f.age - length * 0.6) / (length * 0.4));
        if (reachOut > 0) {
            for (int i = 0; i < 3; i++) {
                // side and dir×side span the plane across the aim. Offsetting a by 2.094 per
                // thread spaces the three threads about a third of a turn apart, and all of them
                // turn at 0.05 per unit.
                Vec3 side = ArtsGeometry.perpendicular(dir);
                double a = i * 2.094 + f.age * 0.05 + ArtsGeometry.hash(f.seed(), i + 700);
                Vec3 axis = side.scale(Math.cos(a)).add(dir.cross(side).scale(Math.sin(a)));
                ArrayList<Vec3> pts = new ArrayList<>(8);
                double far = 1.1 + (1.2 + 0.6 * ArtsGeometry.hash(f.seed(), i + 710)) * reachOut;
                for (int j = 0; j <= 7; j++) {
                    double u = j / 7.0;
                    // Each thread starts radius*0.9 off the aim axis and closes linearly onto the
                    // axis at distance far. far grows from 1.1 as reachOut rises.
                    pts.add(center.add(dir.scale(u * far)).add(axis.scale(radius * (1 - u) * 0.9)));
                }
                ArtsGeometry.ribbon(v, m, pts, u -> 0.024 * (1 - u), u -> 0.5 * alpha * reachOut * (1 - u),
                        c, -f.age * 0.1, 1.0);
            }
        }
    }

    /** A step: a short puff of pool, glow and smoke at the spot, gone quickly. */
    private void step(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        Vec3 feet = f.origin;
        // open eases in over 3 units and out over 14 units starting at age 8.
        double open = ArtsGeometry.smooth(f.age / 3.0) * (1 - ArtsGeometry.smooth((f.age - 8.0) / 14.0));
        double alpha = f.presence * open;
        if (alpha <= 0.004) return;
        if (pass == 0) {
            ArtsGeometry.groundDisc(v, m, f.camera, f.world(feet),
                    0.85, f.seed() + f.age * 0.02, SHADOW, 0.85 * alpha);
            return;
        }
        if (pass == 13) {
            ArtsGeometry.glow(v, m, f.rotation, feet.add(0, 0.5, 0), 1.0, VIOLET, 0.18 * alpha);
            return;
        }
        int smoke = ArtsGeometry.shade(SMOKE, f.world(feet.add(0, 1.0, 0)));
        for (int i = 0; i < 7; i++) {
            double h = ArtsGeometry.hash(f.seed(), i);
            double u = Math.clamp((f.age - 2.0 * h) / (16 + 8 * ArtsGeometry.hash(f.seed(), i + 10)), 0, 1);
            if (u <= 0) continue;
            double a = h * Math.PI * 2;
            double out = (0.3 + 0.5 * ArtsGeometry.hash(f.seed(), i + 20)) * ArtsGeometry.easeOut(u);
            // The base slides outward by 0.3*out along the strand's angle while the radii grow
            // with out, so the strands splay out from the spot.
            ArrayList<Vec3> pts = tendril(feet.add(Math.cos(a) * out * 0.3, 0, Math.sin(a) * out * 0.3),
                    a, 0.35 + out, 0.2 + out * 0.6, 0.05, (0.9 + 0.9 * ArtsGeometry.hash(f.seed(), i + 30)) * ArtsGeometry.easeOut(u),
                    (ArtsGeometry.hash(f.seed(), i + 40) - 0.5) * 4.0, f.now, f.seed(), i);
            ArtsGeometry.ribbon(v, m, pts, k -> 0.04 + 0.06 * k * u,
                    k -> 0.7 * f.presence * (1 - ArtsGeometry.smooth((u - 0.35) / 0.65)) * ArtsGeometry.smooth(k / 0.1) * (1 - k),
                    smoke, -f.now * 0.02 + h, 1.2);
        }
    }

    /** Wards: a dome around the struck body, a turning ring at the struck
     *  point and sparks there; with {@code deflect} the dome and ring swell
     *  and the sparks fly off along the hit direction, otherwise they draw in
     *  and the sparks spiral into the point. */
    private void ward(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f, boolean deflect) {
        // flash fades from presence to zero over 20 age units. It drives every opacity here except
        // the sparks, which use presence with their own sine envelope.
        double flash = f.presence * (1 - ArtsGeometry.smooth(f.age / 20.0));
        if (flash <= 0.004) return;
        Entity self = f.target;
        // centre is 55% of the way up the target's body, or the origin when there is no target.
        // The struck point is always f.origin.
        Vec3 centre = (self != null) ? ArtsGeometry.lerp(CastBody.feet(f, self), CastBody.head(f, self), 0.55) : f.origin;
        Vec3 point = f.origin;
        // dir is the normalized effect vector, or +z when that vector is near zero. normal points
        // from centre to the struck point, or against dir when the point coincides with centre.
        Vec3 dir = f.e.vector().lengthSqr() < 1e-8 ? new Vec3(0, 0, 1) : f.e.vector().normalize();
        Vec3 normal = point.subtract(centre);
        normal = (normal.lengthSqr() < 1e-6) ? dir.scale(-1) : normal.normalize();
        int color = deflect ? PALE : VIOLET;

        if (pass == 14) {
            // Deflect: the dome swells outward. Otherwise it draws in around
            // the struck body.
            double radius = deflect
                    ? 1.0 + 0.25 * ArtsGeometry.easeOut(f.age / 10.0)
                    : 1.18 - 0.22 * ArtsGeometry.easeOut(f.age / 14.0);
            // When deflecting, the dome grows from 1.0 to 1.25 over 10 units; otherwise it shrinks
            // from 1.18 to 0.96 over 14 units. The final lambda gives 0.35 when its second
            // argument is 0 or 1, rising to 1.0 at 0.5.
            ArtsGeometry.shell(v, m, centre, radius, 10, 24,
                    color, 0.22 * flash, f.age * 0.02 + ArtsGeometry.hash(f.seed(), 1), 2.0,
                    -f.age * 0.03, 1.5, 0, Math.PI, (u, vv) -> 0.35 + 0.65 * Math.sin(vv * Math.PI));
            return;
        }
        if (pass == 15) {
            // The ring at the struck point, turning slowly; deflect widens it,
            // otherwise it closes.
            double radius = deflect
                    ? 0.3 + 0.55 * ArtsGeometry.easeOut(f.age / 8.0)
                    : 0.55 - 0.3 * ArtsGeometry.easeOut(f.age / 10.0);
            // When deflecting, the ring widens from 0.3 to 0.85 over 8 units; otherwise it closes
            // from 0.55 to 0.25 over 10 units. The ring is oriented by normal.
            ArtsGeometry.ring(v, m, point, normal, radius, 0.06, 28,
                    color, 0.6 * flash, f.age * 0.05 + ArtsGeometry.hash(f.seed(), 2), 3.0);
            return;
        }
        // A flash at the struck point and sparks around it.
        ArtsGeometry.glow(v, m, f.rotation, point, 0.5 * flash + 0.1, color, 0.55 * flash);
        // side and up span the plane across dir when deflecting and across normal otherwise, and
        // the sparks' cone offsets are built in that plane.
        Vec3 side = ArtsGeometry.perpendicular(deflect ? dir : normal);
        Vec3 up = (deflect ? dir : normal).cross(side);
        for (int i = 0; i < 10; i++) {
            double h = ArtsGeometry.hash(f.seed(), i + 40);
            double span = 10 + 10 * ArtsGeometry.hash(f.seed(), i + 50);
            // Sparks start within 2*h units and last 10 plus 10 times a hash. Each appears once
            // and is skipped outside 0 < u < 1.
            double u = (f.age - 2.0 * h) / span;
            if (u <= 0 || u >= 1) continue;
            double a = ArtsGeometry.hash(f.seed(), i + 60) * Math.PI * 2;
            double cone = 0.2 + 0.5 * ArtsGeometry.hash(f.seed(), i + 70);
            Vec3 spread = side.scale(Math.cos(a) * cone).add(up.scale(Math.sin(a) * cone));
            Vec3 at;
            if (deflect) {
                // Deflected sparks fly out along dir tilted by the cone offset and normalized.
                // They reach 0.2 plus 1.6 times a hash by the time u reaches 1.
                at = point.add(dir.add(spread).normalize().scale((0.2 + 1.6 * ArtsGeometry.hash(f.seed(), i + 80)) * ArtsGeometry.easeOut(u)));
            } else {
                // Sparks spiraling inward to the point.
                double r = (0.9 + 0.5 * ArtsGeometry.hash(f.seed(), i + 80)) * (1 - ArtsGeometry.easeOut(u));
                // Inward sparks orbit the point in the side/up plane. Their radius shrinks to zero
                // as easeOut(u) reaches 1, while their angle turns 3 radians one way or the other.
                double turn = a + u * ((ArtsGeometry.hash(f.seed(), i + 90) < 0.5 ? -3 : 3));
                at = point.add(side.scale(Math.cos(turn) * r)).add(up.scale(Math.sin(turn) * r));
            }
            ArtsGeometry.glow(v, m, f.rotation, at, 0.045 + 0.03 * ArtsGeometry.hash(f.seed(), i + 100),
                    (i % 3 == 0) ? RED : color, 0.6 * f.presence * Math.sin(u * Math.PI));
        }
    }

    /** Coming apart: the pool shrinks while flickering motes and smoke
     *  tongues rise from along the body's height and drift away. */
    private void apart(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // There is no top-level gate here; each pass builds its own envelope, with fade = 32
        // setting the schedule.
        Vec3 feet = f.origin;
        double fade = 32.0;
        if (pass == 0) {
            // The disc eases in over 8 units and out over 18 units from age 22.4. Its radius
            // shrinks by up to 40% starting at age 16 over 24 units.
            double open = ArtsGeometry.smooth(f.age / 8.0) * (1 - ArtsGeometry.smooth((f.age - fade * 0.7) / 18.0));
            ArtsGeometry.groundDisc(v, m, f.camera, f.world(feet),
                    0.95 * (1 - 0.4 * ArtsGeometry.smooth((f.age - fade * 0.5) / 24.0)),
                    f.seed() + f.age * 0.01, SHADOW, 0.85 * f.presence * open);
            return;
        }
        if (pass == 13) {
            // Flickering motes rising from along the body's height.
            for (int i = 0; i < 16; i++) {
                // Each mote gets a hashed height h along the body and starts at h*25.6 plus up to
                // 6 units, so higher motes tend to start later. It lives 14 plus 16 times a hash,
                // and finished motes are skipped.
                double h = ArtsGeometry.hash(f.seed(), i + 600);
                double t = f.age - (h * fade * 0.8 + ArtsGeometry.hash(f.seed(), i + 650) * 6.0);
                if (t < 0) continue;
                double span = 14 + 16 * ArtsGeometry.hash(f.seed(), i + 700);
                double u = t / span;
                if (u >= 1) continue;
                double a = ArtsGeometry.hash(f.seed(), i + 750) * Math.PI * 2;
                Vec3 p = feet.add(Math.cos(a) * 0.22, 0.1 + 1.7 * h, Math.sin(a) * 0.22)
                        .add(ArtsGeometry.noise(t * 0.1 + i, f.seed()) * 0.25,
                                (0.4 + 0.7 * ArtsGeometry.hash(f.seed(), i + 800)) * ArtsGeometry.easeOut(u),
                                ArtsGeometry.noise(t * 0.1 + i * 3, f.seed() + 5) * 0.25);
                // flicker swings between 0.2 and 1.0 with a per-mote phase. The opacity also fades
                // through the second half of each mote's life.
                double flicker = 0.6 + 0.4 * Math.sin(t * 0.9 + i * 2.1);
                ArtsGeometry.glow(v, m, f.rotation, p, 0.045 + 0.03 * ArtsGeometry.hash(f.seed(), i + 850),
                        (i % 3 == 0) ? RED : VIOLET, 0.5 * f.presence * flicker * (1 - ArtsGeometry.smooth((u - 0.5) / 0.5)));
            }
            return;
        }
        // Smoke tongues rising from along the body's height.
        int smoke = ArtsGeometry.shade(SMOKE, f.world(feet.add(0, 1.0, 0)));
        for (int i = 0; i < 16; i++) {
            // When the hash lies in 0..1, (i + hash)/16 puts strand i in its own sixteenth of the
            // body height, so lower strands start lower and earlier. The start delay is h*25.6
            // plus up to 4 units.
            double h = (i + ArtsGeometry.hash(f.seed(), i)) / 16.0;
            double t = f.age - (h * fade * 0.8 + ArtsGeometry.hash(f.seed(), i + 50) * 4.0);
            if (t < 0) continue;
            double span = 28 + 22 * ArtsGeometry.hash(f.seed(), i + 100);
            double u = t / span;
            if (u >= 1) continue;
            double a = ArtsGeometry.hash(f.seed(), i + 200) * Math.PI * 2;
            Vec3 start = feet.add(Math.cos(a) * 0.2, 0.08 + 1.7 * h, Math.sin(a) * 0.2);
            double rise = (1.0 + 1.2 * ArtsGeometry.hash(f.seed(), i + 300)) * ArtsGeometry.easeOut(u);
            ArrayList<Vec3> pts = new ArrayList<>(11);
            for (int j = 0; j <= 10; j++) {
                double k = j / 10.0;
                double cx = ArtsGeometry.noise(f.now * 0.03 + i * 7 + k * 2.5, f.seed() + i) * 0.35 * k;
                double cz = ArtsGeometry.noise(f.now * 0.03 + i * 11 + k * 2.5, f.seed() + i + 31) * 0.35 * k;
                // Each tongue rises by rise*k and leans out along its angle by 0.3*k*u. It wanders
                // by noise that grows toward the tip.
                pts.add(start.add(Math.cos(a) * 0.3 * k * u + cx, rise * k, Math.sin(a) * 0.3 * k * u + cz));
            }
            // life fades in over the first 12% and fades out from 40% to the end. The width grows
            // with grow as u advances.
            double life = ArtsGeometry.smooth(u / 0.12) * (1 - ArtsGeometry.smooth((u - 0.4) / 0.6));
            double w0 = 0.025 + 0.025 * ArtsGeometry.hash(f.seed(), i + 400);
            double grow = 0.4 + 0.6 * u;
            ArtsGeometry.ribbon(v, m, pts, k1 -> w0 + 0.12 * k1 * grow,
                    k1 -> 0.6 * f.presence * life * ArtsGeometry.smooth(k1 / 0.15) * (1 - 0.55 * k1),
                    smoke, -f.now * 0.015 + i, 1.2);
        }
    }
}
