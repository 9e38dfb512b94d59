/*
 * Renders the Shadow Clone effect's particles, ribbons, rings and discs by dispatching each frame
 * to one of six routines. The routine is chosen by the charging flag first and then by the frame's
 * part number. passes() tells the caller which render passes to run, and draw() is then called
 * once per pass. Each routine branches on the pass: pass 0 draws the ground shadow, 13 draws
 * glows, 15 draws rings or discs, and any other requested pass draws smoke ribbons. Every
 * random-looking choice comes from hash() or noise() keyed on the frame seed, so the same seed and
 * age always reproduce the same shapes.
 */
package dev.arcana.magic.arts.client.shadowclone;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.advanced.CastBody;

import java.util.ArrayList;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

import static dev.arcana.magic.arts.client.ArtsGeometry.disc;
import static dev.arcana.magic.arts.client.ArtsGeometry.easeOut;
import static dev.arcana.magic.arts.client.ArtsGeometry.glow;
import static dev.arcana.magic.arts.client.ArtsGeometry.groundDisc;
import static dev.arcana.magic.arts.client.ArtsGeometry.hash;
import static dev.arcana.magic.arts.client.ArtsGeometry.lerp;
import static dev.arcana.magic.arts.client.ArtsGeometry.mask;
import static dev.arcana.magic.arts.client.ArtsGeometry.mix;
import static dev.arcana.magic.arts.client.ArtsGeometry.noise;
import static dev.arcana.magic.arts.client.ArtsGeometry.perpendicular;
import static dev.arcana.magic.arts.client.ArtsGeometry.ribbon;
import static dev.arcana.magic.arts.client.ArtsGeometry.ring;
import static dev.arcana.magic.arts.client.ArtsGeometry.shade;
import static dev.arcana.magic.arts.client.ArtsGeometry.smooth;

/**
 * Shadow Clone visuals: smoke gathering while chanting, the clone rising out of smoke,
 * its idle aura, a smoke burst when it steps, the cast disc and the clone fading away.
 */
public final class ShadowCloneLook implements ArtsLook {

    /**
     * Packed 0xRRGGBB colours shared by all routines; SMOKE is passed through shade() with a world
     * position before it is used.
     */
    static final int SHADOW = 0x0B0812;
    static final int SMOKE = 0x1E1828;
    static final int VIOLET = 0x8A5CFF;
    static final int PALE = 0xCDBBFF;
    /**
     * World up axis, used as the ring normal so the rise ring lies flat on the ground.
     */
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    // pass 0: ground shadow, 13: glow, 15: rings and discs; any other pass draws smoke and threads
    @Override
    public int passes(ArtsFrame f) {
        // Charging overrides the part number, matching draw(), which also checks charging first.
        if (f.charging()) return mask(0, 2, 13);

        return switch (f.part()) {
            // Only the rise adds pass 15, for its ground ring.
            case 1 -> mask(0, 2, 15, 13);
            case 2, 3 -> mask(0, 2, 13);
            case 4 -> mask(0, 2, 13);
            // Cast requests 14 instead of 0, so it gets no ground shadow, and its threads and
            // strands are drawn in pass 14 through the fallthrough branch.
            case 5 -> mask(15, 14, 13);
            // Unknown parts request no passes, and draw() likewise ignores them.
            default -> 0;
        };
    }

    @Override
    public int fade() {
        return 20;
    }

    /**
     * Converts the effect's vector into a packed colour by rounding each component and clamping it
     * to 0..255; for example (138.4, 92, 255) gives 138<<16 | 92<<8 | 255.
     */
    static int color(ArtsFrame f) {
        Vec3 c = f.e.vector();

        int r = Math.clamp(Math.round(c.x), 0, 255), g = Math.clamp(Math.round(c.y), 0, 255),
                b = Math.clamp(Math.round(c.z), 0, 255);

        // A vector that rounds to all zeros falls back to VIOLET, so an unset colour still renders
        // visibly.
        return r + g + b == 0 ? VIOLET : (r << 16) | (g << 8) | b;
    }

    @Override
    public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        if (f.charging()) {
            chant(pass, v, m, f);

            return;
        }

        // Part numbers map as 1 rise, 2 fade away, 3 step, 4 aura, 5 cast; any other value draws
        // nothing.
        switch (f.part()) {
            case 1 -> rise(pass, v, m, f);
            case 2 -> fadeAway(pass, v, m, f);
            case 3 -> step(pass, v, m, f);
            case 4 -> aura(pass, v, m, f);
            case 5 -> cast(pass, v, m, f);
        }
    }

    /* ================= tendril construction (shared by chant / rise / step) ================= */

    /**
     * Twelve points of a smoke strand spiralling up around the axis, the radius moving
     * from rIn to rOut with a little noise.
     */
    private static ArrayList<Vec3> tendril(Vec3 axis, double angle, double rIn, double rOut, double y0, double span,
                                           double spin, double now, int seed, int i) {
        ArrayList<Vec3> pts = new ArrayList<>(12);

        // j runs 0..11 inclusive, giving the twelve points with u stepping evenly from 0 at the
        // base to 1 at the tip.
        for (int j = 0; j <= 11; j++) {
            // Over the strand the angle turns by spin radians in total and the radius moves
            // linearly between rIn and rOut, with a 0.06-scaled noise wobble keyed on time and
            // strand index.
            double u = j / 11.0,
                    a = angle + spin * u,
                    r = rIn + (rOut - rIn) * u + 0.06 * noise(now * 0.06 + i * 3 + u * 2.5, seed + i);

            // Height climbs from y0 to y0 + span; the +17 seed offset makes the height wobble vary
            // independently of the radius wobble.
            pts.add(axis.add(Math.cos(a) * r, y0 + span * u + 0.05 * noise(now * 0.05 + u * 3 + i, seed + i + 17), Math.sin(a) * r));
        }

        return pts;
    }

    /* ================= chant: smoke gathering at the caster's feet ================= */

    private void chant(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // Needs the owner's body to find the feet, so nothing is drawn without an owner.
        if (f.owner == null) return;

        // k ramps the gathering in over the first 18 units of age and scales disc size, mote
        // spread and alpha; a is the overall presence.
        double k = smooth(f.age / 18), a = f.presence;

        // Below this alpha the effect is treated as invisible and skipped; the same threshold
        // recurs in every routine.
        if (a <= 0.004) return;

        Vec3 feet = CastBody.feet(f, f.owner);

        if (pass == 0) {
            groundDisc(v, m, f.camera, f.world(feet), 0.5 + 0.7 * k, f.seed() + f.now * 0.012, SHADOW, 0.8 * a * k);

            return;
        }

        if (pass == 13) {
            // motes rising around the feet
            for (int i = 0; i < 6; i++) {
                // Each mote loops t through 0..1 at its own rate, 0.035 plus a hashed share of
                // 0.025 per unit of age; the hash offset staggers the motes' phases.
                double t = (f.age * (0.035 + 0.025 * hash(f.seed(), i + 70)) + hash(f.seed(), i)) % 1,
                        ang = hash(f.seed(), i + 10) * Math.PI * 2 + f.age * 0.02,
                        rr = (0.35 + 0.4 * hash(f.seed(), i + 20)) * k;
                Vec3 p = feet.add(Math.cos(ang) * rr, 0.1 + t * 1.2, Math.sin(ang) * rr);

                // sin(t·π) is 0 at both ends of the loop, so motes fade in and out instead of
                // popping when t wraps.
                glow(v, m, f.rotation, p, 0.05 + 0.03 * hash(f.seed(), i + 30), VIOLET, 0.55 * a * k * Math.sin(t * Math.PI));
            }

            return;
        }

        // smoke strands spiralling up around the feet, each appearing with its own delay
        int smoke = shade(SMOKE, f.world(feet));

        for (int i = 0; i < 6; i++) {
            // appear delays each strand by seed·3 age units and then eases it in over 14 units;
            // until then the strand is skipped.
            double seed = hash(f.seed(), i + 40), appear = smooth((f.age - seed * 3) / 14);

            if (appear <= 0) continue;

            double ang = seed * Math.PI * 2 + f.age * 0.015,
                    h = (0.6 + 0.7 * hash(f.seed(), i + 80)) * appear,
                    dir = (hash(f.seed(), i + 50) < 0.5 ? -1 : 1) * (1.6 + 1.4 * hash(f.seed(), i + 60));
            ArrayList<Vec3> pts = tendril(feet, ang, 0.55, 0.32, 0.02, h, dir, f.now, f.seed(), i);

            double w0 = 0.03 + 0.025 * hash(f.seed(), i + 90);
            // Width tapers to a quarter at the tip; alpha fades in over the first 8% of length and
            // falls linearly to zero at the tip.
            ribbon(v, m, pts, t -> w0 * (1 - 0.75 * t), t -> 0.75 * a * smooth(t / 0.08) * (1 - t), smoke,
                    -f.now * 0.02 + seed, 1.2);
        }
    }

    /* ================= rise: the clone forming out of smoke ================= */

    private static final int RISE = 30;

    private void rise(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        Vec3 feet = f.origin;

        // Fades in over 6 age units and starts fading out once age passes RISE, taking about 16
        // more units to vanish.
        double open = smooth(f.age / 6) * (1 - smooth((f.age - RISE) / 16)), a = f.presence * open;

        if (a <= 0.004) return;

        if (pass == 0) {
            groundDisc(v, m, f.camera, f.world(feet), 1.05 + 0.12 * Math.sin(f.age * 0.15), f.seed() + f.now * 0.015, SHADOW, 0.92 * a);

            return;
        }

        if (pass == 15) {
            ring(v, m, feet.add(0, 0.05, 0), UP, 1.08, 0.1, 44, VIOLET, 0.45 * a, f.age * 0.012, 3);

            return;
        }

        if (pass == 13) {
            // violet glow at the feet + motes rising from it
            glow(v, m, f.rotation, feet.add(0, 0.25, 0), 1.3, VIOLET, 0.16 * a);

            for (int i = 0; i < 10; i++) {
                // Mote start times are spread over the first 0.8·RISE = 24 units, and each lives
                // 14–26 units; t is its progress through that life.
                double ps = hash(f.seed(), i + 300), life = 14 + 12 * hash(f.seed(), i + 310),
                        t = (f.age - ps * RISE * 0.8) / life;

                // Motes outside their lifetime are skipped, so none is drawn before it starts or
                // after it ends.
                if (t <= 0 || t >= 1) continue;

                double ang = hash(f.seed(), i + 320) * Math.PI * 2 + t * (hash(f.seed(), i + 330) - 0.5) * 3,
                        rr = 0.3 + 0.6 * hash(f.seed(), i + 340), py = 0.1 + (1.2 + 1.2 * hash(f.seed(), i + 350)) * easeOut(t);
                Vec3 p = feet.add(Math.cos(ang) * rr, py, Math.sin(ang) * rr);

                // Indices 0, 3, 6 and 9 use PALE, the rest VIOLET. Alpha uses presence rather than
                // a, so motes can still be seen while the smoke fades.
                glow(v, m, f.rotation, p, 0.05 + 0.03 * hash(f.seed(), i + 360), i % 3 == 0 ? PALE : VIOLET, 0.6 * f.presence * Math.sin(t * Math.PI));
            }

            return;
        }

        // smoke tendrils growing out of the ground, then loosening as the rise ends
        int smoke = shade(SMOKE, f.world(feet.add(0, 1, 0)));
        // reach grows tendril height over RISE; unfurl begins at age RISE − 4 = 26 and loosens the
        // strands over 18 units.
        double reach = smooth(f.age / RISE), unfurl = smooth((f.age - RISE + 4) / 18);

        for (int i = 0; i < 11; i++) {
            double seed = hash(f.seed(), i),
                    sp = (1.3 + 1.7 * hash(f.seed(), i + 30)) * (hash(f.seed(), i + 20) < 0.5 ? -1 : 1),
                    ang = seed * Math.PI * 2 + f.age * 0.03 * sp,
                    h = (1.2 + 1.0 * hash(f.seed(), i + 50)) * reach;
            // As unfurl goes 0→1 the inner radius widens from 0.62 to 0.87 and the tip radius from
            // 0.3 to 0.8, so the strands splay outward.
            ArrayList<Vec3> pts = tendril(feet, ang, 0.62 + 0.25 * unfurl, 0.3 + 0.5 * unfurl, 0.04, h, sp, f.now, f.seed(), i);

            double w0 = 0.035 + 0.03 * hash(f.seed(), i + 60);
            // Unfurling also widens the ribbons by up to 1.8× and cuts their alpha by up to 60%.
            ribbon(v, m, pts, t -> w0 * (1 - 0.6 * t) * (1 + 0.8 * unfurl),
                    t -> 0.8 * a * smooth(t / 0.1) * (1 - t) * (1 - 0.6 * unfurl), smoke, -f.now * 0.03 + seed, 1.4);
        }
    }

    /* ================= aura: idle smoke around the clone or its target ================= */

    private void aura(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // With a target the aura wraps the target's body and height; otherwise it uses the origin
        // and a fixed 1.8 height.
        Vec3 feet = f.target != null ? f.body : f.origin;

        double a = f.presence;

        if (a <= 0.004) return;

        double h = f.target != null ? f.targetHeight : 1.8;

        if (pass == 0) {
            groundDisc(v, m, f.camera, f.world(feet), 0.62 + 0.06 * Math.sin(f.now * 0.05 + f.seed()), f.seed() + f.now * 0.008, SHADOW, 0.55 * a);

            return;
        }

        if (pass == 13) {
            // violet motes drifting up, each respawning at a new spot every period
            for (int i = 0; i < 5; i++) {
                // Each mote cycles with a hashed period of 38–68 and phase ph. cyc counts
                // completed cycles and t is the fraction of the current one; for per=50, ph=10,
                // now=95 this gives cyc=2, t=0.1.
                double per = 38 + 30 * hash(f.seed(), i + 500), ph = hash(f.seed(), i + 510) * per,
                        cyc = Math.floor((f.now + ph) / per), t = ((f.now + ph) % per) / per;
                // Reseeding from cyc gives each cycle a fresh angle, radius and height, so a mote
                // reappears somewhere new after every period.
                int ps = f.seed() + (int) cyc * 131 + i * 7;
                double ang = hash(ps, 1) * Math.PI * 2, rr = 0.25 + 0.15 * hash(ps, 2);
                // Starting height is 25–85% of body height, and the mote rises up to 0.9 more with
                // easeOut(t).
                Vec3 p = feet.add(
                        Math.cos(ang) * rr + 0.25 * noise(t * 2 + i, ps), h * (0.25 + 0.6 * hash(ps, 3)) + 0.9 * easeOut(t),
                        Math.sin(ang) * rr + 0.25 * noise(t * 2 + i * 3, ps + 5));

                glow(v, m, f.rotation, p, 0.04 + 0.03 * hash(ps, 4), VIOLET, 0.45 * a * Math.sin(t * Math.PI));
            }

            return;
        }

        int smoke = shade(SMOKE, f.world(feet.add(0, 1, 0)));

        // smoke wisps rising from the body and respawning in cycles
        for (int i = 0; i < 7; i++) {
            // Same periodic scheme as the motes, with shorter 26–48 periods and different
            // multipliers so wisps and motes do not share positions.
            double per = 26 + 22 * hash(f.seed(), i + 600), ph = hash(f.seed(), i + 610) * per,
                    cyc = Math.floor((f.now + ph) / per), t = ((f.now + ph) % per) / per;
            int ps = f.seed() + (int) cyc * 977 + i * 31;
            double ang = hash(ps, 1) * Math.PI * 2, rr = 0.22 + 0.12 * hash(ps, 2), h0 = h * (0.3 + 0.62 * hash(ps, 3));
            Vec3 base = feet.add(Math.cos(ang) * rr, h0, Math.sin(ang) * rr);
            double rise = (0.5 + 0.6 * hash(ps, 4)) * easeOut(t), rad = 0.25 + 0.3 * hash(ps, 5);
            ArrayList<Vec3> pts = new ArrayList<>(9);

            for (int j = 0; j <= 8; j++) {
                double u = j / 8.0;
                // Points start at base and spread outward by rad·t, so each wisp leans further out
                // as its cycle advances, while noise scaled by u keeps the root fixed.
                pts.add(base.add(
                        Math.cos(ang) * rad * u * t + 0.18 * noise(f.now * 0.04 + i * 5 + u * 2, ps) * u,
                        rise * u,
                        Math.sin(ang) * rad * u * t + 0.18 * noise(f.now * 0.04 + i * 9 + u * 2, ps + 3) * u));
            }

            // life fades the wisp in over the first 20% of its cycle and out from 45% onward,
            // hiding the jump when the cycle wraps.
            double life = smooth(t / 0.2) * (1 - smooth((t - 0.45) / 0.55)), w0 = 0.025 + 0.02 * hash(ps, 6);
            ribbon(v, m, pts, u -> w0 + 0.07 * u * (0.4 + t),
                    u -> 0.6 * a * life * smooth(u / 0.2) * (1 - 0.6 * u), smoke, -f.now * 0.02 + i, 1.1);
        }
    }

    /* ================= cast: a disc in front of the chest, facing the aim point ================= */

    private void cast(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // Prefers the target's body; falls back to the owner, and uses the origin if neither
        // exists.
        Entity self = f.target != null ? f.target : f.owner;
        int c = color(f);
        double a = f.presence * smooth(f.age / 4);

        if (a <= 0.004) return;

        // The chest point is 72% of the way from feet to head. The aim comes from the effect's
        // first point made relative to the camera; if there are no points, it defaults to one unit
        // along +z from the chest.
        Vec3 chest = self != null ? lerp(CastBody.feet(f, self), CastBody.head(f, self), 0.72) : f.origin,
                aim = f.e.points().isEmpty() ? chest.add(0, 0, 1)
                        : f.e.points().get(0).subtract(f.camera),
                dir = aim.subtract(chest);
        // A near-zero direction cannot be normalized, so it falls back to +z.
        dir = dir.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : dir.normalize();

        Vec3 hand = chest.add(dir.scale(0.55));
        // life is the duration minus 8, but at least 8. pull eases the disc radius from 0.4 to
        // 0.68 over the first min(12, life) units of age.
        double life = Math.max(8, f.e.duration() - 8), pull = easeOut(f.age / Math.min(12, life)),
                r = 0.4 + 0.28 * pull;

        // A darkened colour, 35% of the way from SHADOW toward the effect colour, used for the
        // hand threads.
        int dark = mix(SHADOW, c, 0.35);

        if (pass == 15) { // two counter-spinning discs and a ring
            disc(v, m, hand, dir, r, f.age * 0.08 + f.seed(), c, 0.85 * a);
            disc(v, m, hand.add(dir.scale(0.12)), dir, r * 0.55, -f.age * 0.13 + f.seed(), PALE, 0.5 * a);
            ring(v, m, hand.subtract(dir.scale(0.05)), dir, r * 1.2, 0.05, 36, c, 0.55 * a, f.age * 0.02, 4);

            return;
        }

        if (pass == 13) {
            glow(v, m, f.rotation, hand, r * 1.5, c, 0.3 * a);

            if (self != null) { // glow at both hands
                glow(v, m, f.rotation, CastBody.hand(f, self, true), 0.2, c, 0.45 * a);
                glow(v, m, f.rotation, CastBody.hand(f, self, false), 0.2, c, 0.45 * a);
            }

            return;
        }

        // arched threads from both hands to the disc
        if (self != null) {
            for (int side = 0; side < 2; side++) {
                Vec3 from = CastBody.hand(f, self, side == 0);
                ArrayList<Vec3> pts = new ArrayList<>(7);

                for (int j = 0; j <= 6; j++) {
                    double u = j / 6.0;
                    // Each thread runs from a hand to the disc centre and bows by sin(u·π), zero
                    // at both ends. The right hand (side 0) arches upward and the left downward.
                    pts.add(lerp(from, hand, u).add(0, Math.sin(u * Math.PI) * (side == 0 ? 1 : -1) * (0.06 + 0.05 * hash(f.seed(), side)) + 0.02 * noise(f.age * 0.2 + u * 3, f.seed() + side), 0));
                }

                ribbon(v, m, pts, u -> 0.022, u -> 0.6 * a, dark, f.age * 0.07, 1);
            }
        }

        // late in the cast, three strands reach out from the disc rim along the aim direction
        double extend = smooth((f.age - life * 0.6) / (life * 0.4));

        if (extend > 0) {
            for (int i = 0; i < 3; i++) {
                Vec3 side = perpendicular(dir);
                // 2.094 is roughly 2π/3, spacing the three strands evenly around the rim as they
                // rotate slowly.
                double ang = i * 2.094 + f.age * 0.05 + hash(f.seed(), i + 700);
                // out is a unit-length direction in the disc plane, built from two axes
                // perpendicular to dir.
                Vec3 out = side.scale(Math.cos(ang)).add(dir.cross(side).scale(Math.sin(ang)));
                ArrayList<Vec3> pts = new ArrayList<>(8);

                // Strand length grows from 1.1 to as much as 2.9 as extend goes from 0 to 1.
                double thrust = 1.1 + (1.2 + 0.6 * hash(f.seed(), i + 710)) * extend;

                for (int j = 0; j <= 7; j++) {
                    double u = j / 7.0;
                    // Each strand leaves the rim at 0.9·r and converges onto the aim axis at its
                    // tip.
                    pts.add(hand.add(dir.scale(u * thrust)).add(out.scale(r * (1 - u) * 0.9)));
                }

                ribbon(v, m, pts, u -> 0.024 * (1 - u), u -> 0.5 * a * extend * (1 - u), c, -f.age * 0.1, 1);
            }
        }
    }

    /* ================= step: a short burst of smoke around the feet ================= */

    private void step(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        Vec3 feet = f.origin;

        // The burst opens over 3 age units and fades after age 8 over roughly 14 more.
        double open = smooth(f.age / 3) * (1 - smooth((f.age - 8) / 14)), a = f.presence * open;

        if (a <= 0.004) return;

        if (pass == 0) {
            groundDisc(v, m, f.camera, f.world(feet), 0.85, f.seed() + f.age * 0.02, SHADOW, 0.85 * a);

            return;
        }

        if (pass == 13) {
            glow(v, m, f.rotation, feet.add(0, 0.5, 0), 1, VIOLET, 0.2 * a);

            return;
        }

        int smoke = shade(SMOKE, f.world(feet.add(0, 1, 0)));

        for (int i = 0; i < 7; i++) { // strands bursting out of the ground around the feet
            // Each strand starts after seed·2 units and takes 16–24 units to play out; t is
            // clamped to 0..1, so a strand is skipped until its start.
            double seed = hash(f.seed(), i), t = Math.clamp((f.age - seed * 2) / (16 + 8 * hash(f.seed(), i + 10)), 0, 1);

            if (t <= 0) continue;

            double ang = seed * Math.PI * 2, side = (0.3 + 0.5 * hash(f.seed(), i + 20)) * easeOut(t);
            // Bases drift outward from the feet as side grows, and side also widens the tendril
            // radii.
            Vec3 base = feet.add(Math.cos(ang) * side * 0.3, 0, Math.sin(ang) * side * 0.3);
            ArrayList<Vec3> pts = tendril(base, ang, 0.35 + side, 0.2 + side * 0.6, 0.05, (0.9 + 0.9 * hash(f.seed(), i + 30)) * easeOut(t), (hash(f.seed(), i + 40) - 0.5) * 4, f.now, f.seed(), i);

            // Ribbons widen toward the tip as t advances. Alpha fades with t from 0.35 onward and
            // uses presence rather than the opening ramp a.
            ribbon(v, m, pts, u -> 0.04 + 0.06 * u * t,
                    u -> 0.7 * f.presence * (1 - smooth((t - 0.35) / 0.65)) * smooth(u / 0.1) * (1 - u), smoke,
                    -f.now * 0.02 + seed, 1.2);
        }
    }

    /* ================= fade away: the clone dissolving into rising smoke ================= */

    private void fadeAway(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        Vec3 feet = f.origin;
        // Fixed length of the dissolve in age units; the timing below is derived from it.
        double life = 40;

        if (pass == 0) { // ground shadow shrinking as the clone dissolves
            // The shadow fades in over 8 units and out from 0.7·life = 28 over 18. Its radius
            // shrinks by up to 40%, starting at age 20.
            double exist = smooth(f.age / 8) * (1 - smooth((f.age - life * 0.7) / 18));
            groundDisc(v, m, f.camera, f.world(feet), 0.95 * (1 - 0.4 * smooth((f.age - life * 0.5) / 24)),
                    f.seed() + f.age * 0.01, SHADOW, 0.85 * f.presence * exist);

            return;
        }

        if (pass == 13) {
            // sparks leaving points along the body at staggered times, drifting up and flickering as they fade
            for (int i = 0; i < 16; i++) {
                // Departures spread over the first 0.8·life = 32 units plus up to 6; seed also
                // sets the spark's height along the body, 0.1–1.8.
                double seed = hash(f.seed(), i + 600), depart = seed * life * 0.8 + hash(f.seed(), i + 650) * 6,
                        t = f.age - depart;

                if (t < 0) continue;

                // Each spark lives 14–30 units after departing and is dropped once u reaches 1.
                double arrive = 14 + 16 * hash(f.seed(), i + 700), u = t / arrive;

                if (u >= 1) continue;

                double ang = hash(f.seed(), i + 750) * Math.PI * 2, flutter = 0.25 * noise(t * 0.1 + i, f.seed()),
                        rise = (0.4 + 0.7 * hash(f.seed(), i + 800)) * easeOut(u);
                Vec3 p = feet.add(Math.cos(ang) * 0.22, 0.1 + 1.7 * seed, Math.sin(ang) * 0.22)
                        .add(flutter, rise, 0.25 * noise(t * 0.1 + i * 3, f.seed() + 5));
                double flick = 0.6 + 0.4 * Math.sin(t * 0.9 + i * 2.1);

                // Every fourth spark is PALE. The alpha flickers and fades out over the second
                // half of each spark's life.
                glow(v, m, f.rotation, p, 0.045 + 0.03 * hash(f.seed(), i + 850), i % 4 == 0 ? PALE : VIOLET, 0.5 * f.presence * flick * (1 - smooth((u - 0.5) / 0.5)));
            }

            return;
        }

        // smoke trails rising from points along the body, widening as they go
        int smoke = shade(SMOKE, f.world(feet.add(0, 1, 0)));

        for (int i = 0; i < 16; i++) {
            // Adding i before dividing by 16 orders the trails by index, so their departure times
            // and source heights spread along the body instead of clustering.
            double seed = (i + hash(f.seed(), i)) / 16.0, depart = seed * life * 0.8 + hash(f.seed(), i + 50) * 4,
                    t = f.age - depart;

            if (t < 0) continue;

            // Smoke trails last 28–50 units, longer than the sparks, so smoke lingers after the
            // sparks have faded.
            double arrive = 28 + 22 * hash(f.seed(), i + 100), u = t / arrive;

            if (u >= 1) continue;

            double ang = hash(f.seed(), i + 200) * Math.PI * 2;
            Vec3 src = feet.add(Math.cos(ang) * 0.2, 0.08 + 1.7 * seed, Math.sin(ang) * 0.2);
            // lead is how far a trail has risen, up to 2.2 above its source, easing out with u.
            double lead = (1 + 1.2 * hash(f.seed(), i + 300)) * easeOut(u);
            ArrayList<Vec3> pts = new ArrayList<>(11);

            for (int j = 0; j <= 10; j++) { // pinned at src, drifting outward with u and wobbling with noise
                double k = j / 10.0;
                pts.add(src.add(
                        Math.cos(ang) * 0.3 * k * u + 0.35 * noise(f.now * 0.03 + i * 7 + k * 2.5, f.seed() + i) * k,
                        lead * k,
                        Math.sin(ang) * 0.3 * k * u + 0.35 * noise(f.now * 0.03 + i * 11 + k * 2.5, f.seed() + i + 31) * k));
            }

            // life0 fades the trail in over the first 12% of u and out from 40%. Width grows
            // toward the tip and with age.
            double life0 = smooth(u / 0.12) * (1 - smooth((u - 0.4) / 0.6)), w0 = 0.025 + 0.025 * hash(f.seed(), i + 400);
            ribbon(v, m, pts, k -> w0 + 0.12 * k * (0.4 + 0.6 * u),
                    k -> 0.6 * f.presence * life0 * smooth(k / 0.15) * (1 - 0.55 * k), smoke, -f.now * 0.015 + i, 1.2);
        }
    }
}
