/*
 * Draws the client-side look of cultivation. passes() picks the render passes for the frame, and
 * draw() sends each pass to one stage method, chosen first by charging and then by f.part(). Every
 * stage scales its brightness by f.presence and stops once it is negligible. Pass 0 draws ground
 * discs and shells, 14 draws rings, 13 draws glows, and the remaining requested pass draws smoke
 * ribbons. Per-index hashes of f.seed() fix each instance's layout, while f.age and f.now animate
 * it. tendril builds the curves the ribbons follow, heartbeat times the gathering's pulses, and
 * wave draws each pulse of the standing cultivation.
 */
package dev.arcana.magic.cultivation.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.advanced.CastBody;
import dev.arcana.magic.cultivation.Cultivation;

import java.util.ArrayList;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The look of cultivation: a chant while charging, then the gathering, the sinking, the emerging and
 * the standing cultivation with its heart, fireflies and recurring pulse waves.
 */
public final class CultivationLook implements ArtsLook {
    /**
     * Packed colour constants; every draw passes its alpha separately, and SMOKE is first run
     * through ArtsGeometry.shade at a world position.
     */
    static final int SHADOW = 0x060409, SMOKE = 0x15111C, VIOLET = 0x7A52D8,
            PALE = 0xD9C8FF, DEEP = 0x3A2468, RED = 0xC0203A, LIGHT = 0xF2E8FF;

    @Override
    public int passes(ArtsFrame f) {
        // While charging, chant only uses the disc (0), smoke (2) and mote (13) passes, so pass 14
        // is not requested.
        if (f.charging()) return ArtsGeometry.mask(0, 2, 13);
        return switch (f.part()) {
            // Parts 1 to 3 also request pass 14; gather has no branch for it, so pass 14 falls
            // through to gather's tendril loop and draws its thin violet ribbons.
            case 1, 2, 3 -> ArtsGeometry.mask(0, 2, 14, 13);
            // The standing cultivation draws only rings and glows, so passes 0 and 2 are skipped;
            // any other part requests nothing and draw() then does nothing.
            case 4 -> ArtsGeometry.mask(14, 13);
            default -> 0;
        };
    }

    @Override
    public int fade() {
        // The same 26 that chant divides its age by to build its ramp k.
        return 26;
    }

    @Override
    public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // Charging takes precedence over f.part(), so a charging frame never reaches the stage
        // switch.
        if (f.charging()) {
            chant(pass, v, m, f);
            return;
        }
        switch (f.part()) {
            case 1 -> gather(pass, v, m, f);
            case 2 -> sink(pass, v, m, f);
            case 3 -> emerge(pass, v, m, f);
            case 4 -> cultivate(pass, v, m, f);
            default -> {
            }
        }
    }

    /** A tendril's curve: spirals from radius r0 to r1 while rising, wobbled by noise. */
    private static ArrayList<Vec3> tendril(Vec3 base, double angle, double r0, double r1, double y0,
                                           double height, double turn, double now, int seed, int i) {
        // Samples twelve points with u running from 0 to 1: the angle advances by turn*u and the
        // radius moves linearly from r0 to r1, e.g. r0 0.6 and r1 0.3 give 0.45 at u 0.5 before
        // noise; offsetting the noise seeds by i, and by a further 17 for height, keeps each
        // tendril's radial and vertical wobble distinct.
        ArrayList<Vec3> pts = new ArrayList<>(12);
        for (int j = 0; j <= 11; j++) {
            double u = j / 11.0;
            double a = angle + turn * u;
            double r = r0 + (r1 - r0) * u
                    + 0.06 * ArtsGeometry.noise(now * 0.06 + i * 3 + u * 2.5, seed + i);
            pts.add(base.add(Math.cos(a) * r, y0 + height * u
                    + 0.05 * ArtsGeometry.noise(now * 0.05 + u * 3 + i, seed + i + 17), Math.sin(a) * r));
        }
        return pts;
    }

    private static double heartbeat(double age, int duration) {
        // Returns the strongest decaying beat already passed, each falling as exp(-(age-beat)/4)
        // and equal to 1 on its tick; with duration 50 or less and age 34, the beat at 33 gives
        // exp(-0.25)≈0.78, and before the first beat the result is 0.
        double best = 0;
        int[] beats = duration > 50
                ? new int[]{14, 30, 42, 51, 58, 63} : new int[]{6, 18, 27, 33};
        for (int beat : beats) {
            if (age >= beat) best = Math.max(best, Math.exp(-(age - beat) / 4.0));
        }
        return best;
    }

    private void chant(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // The whole chant is placed at the owner's feet, so nothing is drawn without an owner.
        if (f.owner == null) return;
        // k scales the disc size, the mote orbit and the brightness with age/26.
        double k = ArtsGeometry.smooth(f.age / 26.0);
        double alpha = f.presence;
        if (alpha <= 0.004) return;
        Vec3 feet = CastBody.feet(f, f.owner);
        if (pass == 0) {
            ArtsGeometry.groundDisc(v, m, f.camera, f.world(feet), 0.4 + 0.9 * k,
                    f.seed() + f.now * 0.012, SHADOW, 0.82 * alpha * k);
            return;
        }
        if (pass == 13) {
            for (int i = 0; i < 6; i++) {
                // Each mote's phase advances at its own hashed speed from a hashed start and wraps
                // with %1.0, so it climbs from the feet and restarts; e.g. age 20, speed 0.04 and
                // start 0.5 give 1.3, wrapped to 0.3, which puts it at height 0.46.
                double t = (f.age * (0.03 + 0.025 * ArtsGeometry.hash(f.seed(), i + 70))
                        + ArtsGeometry.hash(f.seed(), i)) % 1.0;
                double a = ArtsGeometry.hash(f.seed(), i + 10) * Math.PI * 2 + f.age * 0.018;
                double r = (0.3 + 0.5 * ArtsGeometry.hash(f.seed(), i + 20)) * k;
                Vec3 p = feet.add(Math.cos(a) * r, 0.1 + 1.2 * t, Math.sin(a) * r);
                // sin(t*PI) fades each mote in and out across its climb, and every third mote (i =
                // 0 and 3) is red.
                ArtsGeometry.glow(v, m, f.rotation, p, 0.04 + 0.03 * ArtsGeometry.hash(f.seed(), i + 30),
                        i % 3 == 0 ? RED : VIOLET, 0.45 * alpha * k * Math.sin(t * Math.PI));
            }
            return;
        }
        // Any pass other than 0 and 13 lands here, which in practice is pass 2, and draws smoke
        // tendrils shaded by the light at the feet.
        int smoke = ArtsGeometry.shade(SMOKE, f.world(feet));
        for (int i = 0; i < 5; i++) {
            double h = ArtsGeometry.hash(f.seed(), i + 40);
            // Tendril i starts h*4 ticks late and is skipped until grow turns positive.
            double grow = ArtsGeometry.smooth((f.age - h * 4) / 16.0);
            if (grow <= 0) continue;
            // The hash picks the sign, and so the spin direction; the magnitude lies between 1.6
            // and 3.0 radians.
            double turn = (ArtsGeometry.hash(f.seed(), i + 50) < 0.5 ? -1 : 1) * (1.6 + 1.4 * ArtsGeometry.hash(f.seed(), i + 60));
            ArrayList<Vec3> pts = tendril(feet, h * Math.PI * 2 + f.age * 0.015, 0.6, 0.3, 0.02,
                    (0.6 + 0.7 * ArtsGeometry.hash(f.seed(), i + 80)) * grow, turn, f.now, f.seed(), i);
            double w = 0.045 + 0.03 * ArtsGeometry.hash(f.seed(), i + 90);
            // Width narrows to a quarter at the tip, and alpha rises over the first 8% of the
            // length, then falls linearly to zero.
            ArtsGeometry.ribbon(v, m, pts, u -> w * (1 - 0.75 * u),
                    u -> 0.8 * alpha * ArtsGeometry.smooth(u / 0.08) * (1 - u), smoke, -f.now * 0.02 + h, 1.2);
        }
    }

    private void gather(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double life = f.e.duration();
        // Fades in over the first 10 ticks and starts fading out four ticks before duration.
        double up = ArtsGeometry.smooth(f.age / 10.0)
                * (1 - ArtsGeometry.smooth((f.age - life + 4) / 6.0));
        double alpha = f.presence * up;
        if (alpha <= 0.004) return;
        Vec3 seat = f.origin;
        double ripe = ArtsGeometry.smooth(f.age / (life - 6));
        // Passing the duration makes heartbeat choose its long or short beat schedule.
        double beat = heartbeat(f.age, f.e.duration());

        if (pass == 0) {
            // The shadow widens over 34 ticks and swells by 0.1 at each beat.
            ArtsGeometry.groundDisc(v, m, f.camera, f.world(seat),
                    0.6 + 1.3 * ArtsGeometry.easeOut(f.age / 34.0) + 0.1 * beat,
                    f.seed() + f.now * 0.01, SHADOW, 0.92 * alpha);
            // The lambda weights the shell 0.35 at its vv ends and 1 at vv 0.5, and the shell
            // tightens by 0.1 and darkens in as ripe rises.
            ArtsGeometry.shell(v, m, seat.add(0, 0.5, 0), 0.74 - 0.1 * ripe, 10, 20, SMOKE, 0.22 * alpha * ripe,
                    f.age * 0.01, 2, -f.age * 0.015, 1.5, 0, Math.PI, (u, vv) -> 0.35 + 0.65 * Math.sin(vv * Math.PI));
            return;
        }
        if (pass == 13) {
            // Motes rising around the heart, their circle tightening as it ripens
            for (int i = 0; i < 10; i++) {
                double span = 20 + 16 * ArtsGeometry.hash(f.seed(), i + 70);
                // Each mote loops every 20 to 36 ticks, with its hash as starting phase.
                double t = (f.age + ArtsGeometry.hash(f.seed(), i) * span) / span % 1.0;
                double a = ArtsGeometry.hash(f.seed(), i + 10) * 6.28 + f.age * 0.02;
                double r = (0.4 + 1.2 * ArtsGeometry.hash(f.seed(), i + 20)) * (0.4 + 0.6 * ripe);
                Vec3 p = seat.add(Math.cos(a) * r, 0.05 + 1.6 * t, Math.sin(a) * r);
                ArtsGeometry.glow(v, m, f.rotation, p, 0.04 + 0.03 * ArtsGeometry.hash(f.seed(), i + 30),
                        i % 4 == 0 ? RED : VIOLET, 0.55 * alpha * Math.sin(t * Math.PI));
            }
            // The deep halo grows with each beat and only appears as the gathering ripens.
            ArtsGeometry.glow(v, m, f.rotation, seat.add(0, 0.5, 0), 0.9 + 0.3 * beat, DEEP, 0.25 * alpha * ripe);
            return;
        }
        // Passes 2 and 14 both reach this loop: pass 2 draws every tendril as smoke, and pass 14
        // draws the even ones (0, 2, 4, 6) as thin violet strands over the same curves.
        int smoke = ArtsGeometry.shade(SMOKE, f.world(seat.add(0, 0.6, 0)));
        for (int i = 0; i < 7; i++) {
            // Tendrils appear between 3 and 25 ticks in and take about 18 ticks to reach full
            // height.
            double delay = 3 + 22 * ArtsGeometry.hash(f.seed(), i + 40);
            double grow = ArtsGeometry.smooth((f.age - delay) / 18.0);
            if (grow <= 0) continue;
            double spin = (ArtsGeometry.hash(f.seed(), i + 50) < 0.5 ? -1 : 1) * (1.8 + 1.8 * ArtsGeometry.hash(f.seed(), i + 60));
            // Starting radius exceeds the ending radius, so tendrils spiral inward toward the
            // seat, and ripening pulls both radii in further.
            double r0 = (1.2 + 0.6 * ArtsGeometry.hash(f.seed(), i + 80)) * (1 - 0.25 * ripe);
            double r1 = 0.32 + 0.2 * ArtsGeometry.hash(f.seed(), i + 90) - 0.12 * ripe;
            // Math.signum(spin) makes the slow drift of the starting angle turn the same way as
            // the twist.
            ArrayList<Vec3> pts = tendril(seat.add(0, -0.05, 0), ArtsGeometry.hash(f.seed(), i) * 6.28 + f.age * 0.025 * Math.signum(spin), r0, r1, 0,
                    (0.9 + 0.9 * ArtsGeometry.hash(f.seed(), i + 100)) * grow, spin, f.now, f.seed(), i);
            double w = 0.075 + 0.045 * ArtsGeometry.hash(f.seed(), i + 110);
            if (pass == 2) {
                ArtsGeometry.ribbon(v, m, pts, u -> w * (1 - 0.55 * u),
                        u -> 0.82 * alpha * ArtsGeometry.smooth(u / 0.08) * (1 - u), smoke, -f.now * 0.03 + i, 1.4);
            } else if (i % 2 == 0) {
                ArtsGeometry.ribbon(v, m, pts, u -> w * 0.35 * (1 - 0.5 * u),
                        u -> 0.55 * alpha * ArtsGeometry.smooth(u / 0.1) * (1 - u), VIOLET, -f.now * 0.05 + i, 2.0);
            }
        }
    }

    private void sink(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double alpha = f.presence;
        if (alpha <= 0.004) return;
        Vec3 seat = f.origin;
        // The shock wave expands over 16 ticks, while close, from tick 14 over 18 ticks, shrinks
        // the shadow disc toward nothing.
        double wave = ArtsGeometry.easeOut(f.age / 16.0);
        double close = ArtsGeometry.smooth((f.age - 14) / 18.0);
        if (pass == 0) {
            // Radius briefly widens from 1.9 to 2.5, then is scaled down by close; the guard skips
            // the disc once it is too small to show.
            double r = (1.9 + 0.6 * ArtsGeometry.easeOut(f.age / 5.0)) * (1 - close);
            if (r > 0.05) ArtsGeometry.groundDisc(v, m, f.camera, f.world(seat), r, f.seed() + f.now * 0.02, SHADOW, 0.95 * alpha);
            // The smoke disc grows to 5.2 with the wave, and its alpha falls as (1-wave) squared,
            // so it fades faster than it spreads.
            ArtsGeometry.groundDisc(v, m, f.camera, f.world(seat), 0.6 + 4.6 * wave,
                    f.seed() * 0.3, SMOKE, 0.35 * alpha * (1 - wave) * (1 - wave));
            return;
        }
        if (pass == 14) {
            // The ring tracks the smoke disc's radius and thins from 0.35 to 0.05 as the wave
            // spreads.
            ArtsGeometry.ring(v, m, seat.add(0, 0.06, 0), new Vec3(0, 1, 0), 0.6 + 4.6 * wave,
                    0.3 * (1 - wave) + 0.05, 48, VIOLET, 0.75 * alpha * (1 - wave), ArtsGeometry.hash(f.seed(), 2), 5);
            return;
        }
        if (pass == 13) {
            // A bright flare that quickly fades, with embers spraying outward and dying off
            double glint = Math.exp(-f.age / 5.0);
            ArtsGeometry.glow(v, m, f.rotation, seat.add(0, 0.25, 0), 0.7 + 0.9 * glint,
                    VIOLET, 0.8 * alpha * glint);
            ArtsGeometry.glow(v, m, f.rotation, seat.add(0, 0.25, 0), 0.25, PALE, 0.9 * alpha * glint);
            for (int i = 0; i < 12; i++) {
                double a = ArtsGeometry.hash(f.seed(), i + 20) * 6.28;
                double out = (0.5 + 1.6 * ArtsGeometry.hash(f.seed(), i + 30)) * ArtsGeometry.easeOut(f.age / 12.0);
                Vec3 p = seat.add(Math.cos(a) * out, 0.2 + 1.4 * ArtsGeometry.hash(f.seed(), i + 40)
                        * ArtsGeometry.easeOut(f.age / 20.0), Math.sin(a) * out);
                // Each ember dies out over 10 ticks, beginning between tick 8 and 26 by its hash.
                double lifeOf = 1 - ArtsGeometry.smooth((f.age - 8 - 18 * ArtsGeometry.hash(f.seed(), i + 50)) / 10.0);
                ArtsGeometry.glow(v, m, f.rotation, p, 0.05 + 0.04 * ArtsGeometry.hash(f.seed(), i + 60),
                        i % 4 == 0 ? RED : VIOLET, 0.7 * alpha * lifeOf);
            }
            return;
        }
        int smoke = ArtsGeometry.shade(SMOKE, f.world(seat.add(0, 0.5, 0)));
        for (int i = 0; i < 8; i++) {
            // Smoke tendrils spread outward in arcs and fade one by one
            double out = ArtsGeometry.easeOut(f.age / (14 + 10 * ArtsGeometry.hash(f.seed(), i + 70)));
            // Fading starts between tick 10 and 26, and a fully faded tendril is skipped.
            double fade = 1 - ArtsGeometry.smooth((f.age - 10 - 16 * ArtsGeometry.hash(f.seed(), i + 80)) / 14.0);
            if (fade <= 0.004) continue;
            double spin = (ArtsGeometry.hash(f.seed(), i + 90) < 0.5 ? -1 : 1) * (1 + 1.5 * ArtsGeometry.hash(f.seed(), i + 100));
            ArrayList<Vec3> pts = tendril(seat.add(0, 0.02, 0), ArtsGeometry.hash(f.seed(), i) * 6.28,
                    0.3 + 0.8 * out, 0.9 + 2.4 * out, 0,
                    (0.3 + 1.1 * ArtsGeometry.hash(f.seed(), i + 110)) * out, spin * 0.6, f.now, f.seed(), i);
            double w = 0.05 + 0.04 * ArtsGeometry.hash(f.seed(), i + 120);
            ArtsGeometry.ribbon(v, m, pts, u -> w * (1 - 0.4 * u),
                    u -> 0.8 * alpha * fade * ArtsGeometry.smooth(u / 0.1) * (1 - u), smoke, f.now * 0.03 + i, 1.2);
        }
    }

    private void emerge(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double alpha = f.presence;
        if (alpha <= 0.004) return;
        Vec3 seat = f.origin;
        // Tick 32 is when the tendrils are gone and the rise begins; up is negative before it,
        // which gates the ring and the flare.
        double rise = 32.0;
        // The shadow opens over 8 ticks and closes over the 22 ticks after the rise.
        double open = ArtsGeometry.easeOut(f.age / 8.0) * (1 - ArtsGeometry.smooth((f.age - rise) / 22.0));
        double up = f.age - rise;
        if (pass == 0) {
            if (open > 0.004) ArtsGeometry.groundDisc(v, m, f.camera, f.world(seat), 1.75 * open,
                    f.seed() + f.now * 0.012, SHADOW, 0.95 * alpha);
            return;
        }
        if (pass == 14) {
            if (up > 0) {
                double ring = ArtsGeometry.easeOut(up / 16.0);
                ArtsGeometry.ring(v, m, seat.add(0, 0.06, 0), new Vec3(0, 1, 0), 0.6 + 2.2 * ring,
                        0.22 * (1 - ring) + 0.04, 40, VIOLET, 0.6 * alpha * (1 - ring),
                        ArtsGeometry.hash(f.seed(), 3), 4);
            }
            return;
        }
        if (pass == 13) {
            if (up > 0) ArtsGeometry.glow(v, m, f.rotation, seat.add(0, 0.5, 0), 1.1, VIOLET,
                    0.35 * alpha * Math.exp(-up / 6.0));
            for (int i = 0; i < 12; i++) {
                double span = 18 + 14 * ArtsGeometry.hash(f.seed(), i + 70);
                double t = (f.age + ArtsGeometry.hash(f.seed(), i) * span) / span % 1.0;
                double a = ArtsGeometry.hash(f.seed(), i + 10) * 6.28;
                double r = 0.3 + 1.1 * ArtsGeometry.hash(f.seed(), i + 20);
                Vec3 p = seat.add(Math.cos(a) * r, 0.1 + 2.0 * t, Math.sin(a) * r);
                // The motes fade out over 18 ticks, starting six ticks after the rise.
                double fade = 1 - ArtsGeometry.smooth((f.age - rise - 6) / 18.0);
                ArtsGeometry.glow(v, m, f.rotation, p, 0.04 + 0.03 * ArtsGeometry.hash(f.seed(), i + 30),
                        i % 4 == 0 ? RED : VIOLET, 0.55 * alpha * fade * Math.sin(t * Math.PI));
            }
            return;
        }
        int smoke = ArtsGeometry.shade(SMOKE, f.world(seat.add(0, 0.6, 0)));
        for (int i = 0; i < 10; i++) {
            // Tendrils peel outward one after another, then fade
            double peel = ArtsGeometry.smooth((f.age - 6 - 20 * ArtsGeometry.hash(f.seed(), i + 40)) / 20.0);
            // Each tendril starts fading between tick 26 and 40, so they all fade before or soon
            // after the rise.
            double fade = 1 - ArtsGeometry.smooth((f.age - rise + 6 - 14 * ArtsGeometry.hash(f.seed(), i + 50)) / 16.0);
            if (fade <= 0.004) continue;
            double spin = (ArtsGeometry.hash(f.seed(), i + 60) < 0.5 ? -1 : 1) * (1.2 + 1.6 * ArtsGeometry.hash(f.seed(), i + 70));
            // As peel grows, the radius spreads from 0.35 to 1.7 outward and the twist halves, so
            // the tendrils unwind as they peel.
            ArrayList<Vec3> pts = tendril(seat.add(0, -0.02, 0), ArtsGeometry.hash(f.seed(), i) * 6.28 + f.age * 0.02,
                    0.35 + 0.2 * peel, 0.3 + 1.4 * peel, 0,
                    (0.8 + 0.9 * ArtsGeometry.hash(f.seed(), i + 80)) * ArtsGeometry.smooth(f.age / 10.0),
                    spin * (1 - 0.5 * peel), f.now, f.seed(), i);
            double w = 0.04 + 0.03 * ArtsGeometry.hash(f.seed(), i + 90);
            ArtsGeometry.ribbon(v, m, pts, u -> w * (1 - 0.5 * u),
                    u -> 0.8 * alpha * fade * ArtsGeometry.smooth(u / 0.08) * (1 - u), smoke, -f.now * 0.03 + i, 1.4);
        }
    }

    private void cultivate(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double alpha = f.presence;
        if (alpha <= 0.004) return;
        Vec3 seat = f.origin;
        Vec3 core = seat.add(0, 0.62, 0);
        double now = f.now;
        int seed = f.seed();
        // The heart breathes on a sine of now with a hashed period of 110 to 130 ticks and a
        // hashed phase.
        double breath = 0.5 + 0.5 * Math.sin(now * 6.2832 / (110 + 20 * ArtsGeometry.hash(seed, 1))
                + ArtsGeometry.hash(seed, 2) * 6.28);
        // While ending, the fireflies are pulled in toward the heart and the pulse waves fade out
        double closing = f.ending ? ArtsGeometry.smooth(f.endProgress * 1.6) : 0;

        if (pass == 14) {
            // The opening wave, then any of the last two pulses still walking outward
            wave(v, m, core, f.age, 1.25, alpha);
            // k numbers the current 220-tick window of now; checking windows k-1 and k finds a
            // pulse from Cultivation.pulseAt that began earlier and is still in its 40 ticks.
            long k = (long) Math.floor(now / 220.0);
            for (long j = k - 1; j <= k; j++) {
                double since = now - Cultivation.pulseAt(j, seed);
                if (since >= 0 && since < 40) wave(v, m, core, since, 0.7, alpha * (1 - closing));
            }
            return;
        }
        // Any pass other than 14 lands here, which in practice is pass 13: a small white core and
        // a wide violet halo, both breathing.
        ArtsGeometry.glow(v, m, f.rotation, core, 0.2 + 0.06 * breath, LIGHT, 0.55 * alpha);
        ArtsGeometry.glow(v, m, f.rotation, core, 0.8 + 0.2 * breath, VIOLET, 0.12 * alpha);
        // Fireflies: each on its own cycle, drifting in toward the heart
        for (int i = 0; i < 12; i++) {
            // Each firefly loops every 90 to 160 ticks with a hashed phase shift; cycle counts its
            // completed loops and u is its progress through the current one.
            double span = 90 + 70 * ArtsGeometry.hash(seed, i + 200);
            double shift = ArtsGeometry.hash(seed, i + 210) * span;
            double cycle = Math.floor((now + shift) / span);
            double u = (now + shift) / span - cycle;
            // While ending, u is pushed toward 1, e.g. closing 0.5 turns u 0.2 into 0.6, drawing
            // the firefly toward the heart.
            u = Math.min(1, u + closing * (1 - u));
            // Mixing the cycle number into the seed gives each loop a fresh angle, radius, height
            // and colour, while i keeps fireflies apart.
            int s = seed + (int) cycle * 7919 + i * 31;
            double a = ArtsGeometry.hash(s, 1) * 6.28 + u * (ArtsGeometry.hash(s, 2) - 0.5) * 2.4;
            // Radius and height both shrink by easeIn(u), so every firefly converges on the core
            // as u reaches 1.
            double r = (1.1 + 1.3 * ArtsGeometry.hash(s, 3)) * (1 - ArtsGeometry.easeIn(u));
            double y = (-0.4 + 1.8 * ArtsGeometry.hash(s, 4)) * (1 - ArtsGeometry.easeIn(u));
            Vec3 pt = core.add(Math.cos(a) * r, y, Math.sin(a) * r);
            // Fades in over the first 20% of the loop and out over the last 15%.
            double life = ArtsGeometry.smooth(u / 0.2) * (1 - ArtsGeometry.smooth((u - 0.85) / 0.15));
            // Some fly pale violet instead of white
            ArtsGeometry.glow(v, m, f.rotation, pt, 0.025 + 0.025 * ArtsGeometry.hash(s, 5),
                    ArtsGeometry.hash(s, 6) < 0.3 ? PALE : LIGHT, 0.55 * alpha * life);
        }
    }

    /** One pulse, {@code since} ticks after it started: an expanding shell and ground ring. */
    private static void wave(VertexConsumer v, Matrix4f m, Vec3 core, double since, double size, double alpha) {
        // A pulse lasts 40 ticks; outside that span, or when too faint, nothing is drawn.
        if (since < 0 || since > 40 || alpha <= 0.004) return;
        double grow = ArtsGeometry.easeOut(since / 30.0);
        // Fades in over the first 2 ticks, then out by tick 36, while the growth eases out over 30
        // ticks.
        double fade = (1 - ArtsGeometry.smooth(since / 36.0)) * ArtsGeometry.smooth(since / 2.0);
        if (fade <= 0.004) return;
        // With size 1.25 the opening shell reaches radius 0.25+3.25=3.5 at full growth; a pulse
        // with 0.7 reaches 2.07.
        ArtsGeometry.shell(v, m, core, 0.25 + 2.6 * size * grow, 12, 28, LIGHT, 0.16 * alpha * fade,
                since * 0.01, 2, 0, 1, 0, Math.PI, (u, vv) -> 0.25 + 0.75 * Math.sin(vv * Math.PI));
        // The ring sits 0.2 below the core, and its width narrows from 0.15 to 0.03 as it grows.
        ArtsGeometry.ring(v, m, core.add(0, -0.2, 0), new Vec3(0, 1, 0), 0.3 + 3.0 * size * grow,
                0.12 * (1 - grow) + 0.03, 48, LIGHT, 0.35 * alpha * fade, 0, 6);
    }
}
