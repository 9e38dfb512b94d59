/*
 * Draws a demon-eye effect as several parts, and each part has its own geometry. Part 0 is a
 * growing iris sphere with arcing flares. Part 5 is helical strands running from the target up to
 * the caster. Every other part is a ring of tinted looping strands around the caster, or around
 * the origin for part 7. The `attach` cache keeps each effect's caster and target positions
 * between frames. Those positions stop updating while the effect ends, so closing strands stay put
 * instead of following entities. Seeded randoms keep every strand's shape stable from frame to
 * frame.
 */
package dev.arcana.magic.eyes.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class DemonEyeLook implements ArtsLook {

    /** per-effect caster + target anchors, frozen while the effect ends */
    private static final class Attachment {
        /**
         * World-space anchors from `f.world`; draw subtracts `f.camera` before emitting vertices.
         */
        Vec3 caster, target;
        /**
         * The `f.now` of the last `attach` call; once it is more than 80 behind, the entry is
         * evicted.
         */
        double seen;
    }

    /**
     * Keyed by effect id; entries live until stale or until the dimension changes.
     */
    private final Map<UUID, Attachment> attachments = new HashMap<>();
    /**
     * Starts null, so the first `attach` always takes the dimension branch and adopts the current
     * dimension.
     */
    private ResourceLocation world;

    /**
     * Dimension switch and eviction run before lookup, so a stale entry for this effect is dropped
     * and rebuilt from current positions. For example, an entry last seen at now=100 survives
     * until now exceeds 180. Anchors refresh only while not ending, and only from a non-null owner
     * or target, so a missing entity leaves the last known position in place.
     */
    private Attachment attach(ArtsFrame f) {
        if (!f.e.dimension().equals(world)) {
            world = f.e.dimension();
            attachments.clear();
        }
        attachments.values().removeIf(a -> f.now - a.seen > 80);
        Attachment a = attachments.computeIfAbsent(f.e.id(), k -> {
            Attachment at = new Attachment();
            at.caster = f.world(f.caster);
            at.target = f.world(f.body);
            return at;
        });
        if (!f.ending) {
            if (f.owner != null) a.caster = f.world(f.caster);
            if (f.target != null) a.target = f.world(f.body);
        }
        a.seen = f.now;
        return a;
    }

    @Override
    public int fade() {
        return 35;
    }

    @Override
    public int passes(ArtsFrame f) {
        // part 0: shells on 3/18, flares on 14; other parts: strands on 2 and 14.
        return f.part() == 0 ? ArtsGeometry.mask(3, 18, 14) : ArtsGeometry.mask(2, 14);
    }

    /**
     * Each call draws one pass; `passes` decides which passes reach here for each part.
     */
    @Override
    public void draw(int pass, VertexConsumer out, Matrix4f pose, ArtsFrame f) {
        if (f.presence <= 0.004) return;
        // Example: endProgress 0.5 gives smooth(0.5)=0.5, so the shapes shrink to half.
        double away = f.ending ? 1.0 - ArtsGeometry.smooth(f.endProgress) : 1.0; // recede as the eye closes

        if (f.part() == 0) {
            double growth = ArtsGeometry.smooth(f.age / 15.0); // the iris opens
            // Example: effect radius 5 gives 0.7+0.9=1.6 at full growth, scaled down while opening
            // or closing.
            double radius = (0.7 + f.e.radius() * 0.18) * growth * away;
            Vec3 iris = f.origin.add(0, radius * 0.45, 0);
            if (pass == 3 || pass == 18) {
                // The second shell is 1.8% larger and fainter, so it sits just outside the first.
                int color = pass == 3 ? 0xeb641d : 0xffe3a0;
                double alpha = f.presence * (pass == 3 ? 0.85 : 0.6);
                // mottled surface drifting in two directions
                ArtsGeometry.shell(out, pose, iris, radius * (pass == 3 ? 1.0 : 1.018), 18, 32, color, alpha,
                        f.now * 0.008, 3.0,
                        -f.now * 0.012, 2.0, 0, Math.PI,
                        (u, v) -> 0.65 + 0.35 * Math.sin(u * 19 + v * 13 + f.now * 0.034 + f.seed() * 0.01));
            }
            // Passes 3 and 18 stop after the shells; only pass 14 reaches the flares.
            if (pass != 14) return;
            // Seeded per effect, so the 16 flares keep their phase, speed and shape across frames.
            Random rng = new Random(f.seed());
            // flares arcing around the sun
            for (int i = 0; i < 16; i++) {
                double phase = rng.nextDouble() * Math.PI * 2, tm = 0.017 + rng.nextDouble() * 0.03;
                double drift = rng.nextDouble() * 2 - 1, sprawl = 1.1 + rng.nextDouble() * 0.8;
                ArrayList<Vec3> line = new ArrayList<>();
                for (int s = 0; s <= 22; s++) {
                    double t = s / 22.0;
                    // The orbit radius bulges to radius*sprawl at mid-length, e.g. sprawl 1.5
                    // gives 1.5x the radius at t=0.5, and sweeps 2.5 radians end to end.
                    double a = phase + f.now * tm + t * 2.5, r = radius * (1 + Math.sin(Math.PI * t) * (sprawl - 1));
                    // Height is a fixed drift in [-1,1) radii plus a hump of up to half a radius.
                    line.add(iris.add(Math.cos(a) * r, radius * (drift + Math.sin(t * Math.PI) * 0.5), Math.sin(a) * r));
                }
                ArtsGeometry.tube(out, pose, line, 6,
                        t -> radius * 0.035 * Math.sin(t * Math.PI),
                        t -> f.presence * 0.7 * Math.sin(t * Math.PI),
                        0xffb54a, phase - f.now * 0.04, 3);
            }
            return;
        }
        if (f.part() == 5) {
            // The strands use cached anchors, so they keep spanning the last positions while the
            // eye closes.
            Attachment a = attach(f);
            // target to caster: thin strands winding around the line between them
            Vec3 src = a.target.subtract(f.camera).add(0, f.targetHeight * 0.65, 0), dst = a.caster.subtract(f.camera).add(0, 1.2, 0);
            // `side` is horizontal and perpendicular to the strand direction; with the vertical
            // offset it gives the helix its cross-section.
            Vec3 d = dst.subtract(src), side = d.cross(new Vec3(0, 1, 0)).normalize();
            // When the target sits almost straight above or below the caster, the cross product
            // collapses, so the x axis is used instead.
            if (side.lengthSqr() < 1.0E-3) side = new Vec3(1, 0, 0);
            Random rng = new Random(f.seed());
            for (int i = 0; i < 4; i++) {
                double phase = rng.nextDouble() * Math.PI * 2, spin = 0.07 + rng.nextDouble() * 0.07;
                double width = 0.08 + rng.nextDouble() * 0.1;
                ArrayList<Vec3> line = new ArrayList<>();
                for (int s = 0; s <= 30; s++) {
                    // Each strand winds 8 radians along its length; the sin(πt) radius pinches to
                    // zero at both ends, so all four strands meet at the anchors.
                    double t = s / 30.0, angle = phase + t * 8 - f.now * spin, radius = width * Math.sin(Math.PI * t) * away;
                    line.add(src.lerp(dst, t).add(side.scale(Math.sin(angle) * radius)).add(0, Math.cos(angle) * radius, 0));
                }
                // Pass 14 draws a thinner, brighter core over the wider, dimmer pass-2 strand.
                ArtsGeometry.tube(out, pose, line, 5,
                        t -> (pass == 14 ? 0.014 : 0.024) * away * Math.sin(Math.PI * t),
                        t -> f.presence * (pass == 14 ? 0.7 : 0.45) * Math.sin(Math.PI * t),
                        0x52dccf, phase - f.now * spin, 4);
            }
            return;
        }

        double fill = f.presence * (pass == 14 ? 0.65 : 0.45);
        // Strands circle 0.9 above the cached caster anchor, in camera-relative space.
        Vec3 c = attach(f).caster.subtract(f.camera).add(0, 0.9, 0);
        if (f.owner == Minecraft.getInstance().player && Minecraft.getInstance().options.getCameraType().isFirstPerson()) fill *= 0.3; // self read stays subtle
        // Parts 0 and 5 have already returned, so the default covers part 7 and any unlisted part.
        int tint = switch (f.part()) {
            case 1 -> 0x80bcd4;
            case 2 -> 0xffe5a0;
            case 3 -> 0xc45c78;
            case 4 -> 0xc4a2ff;
            case 6 -> 0xe0b75d;
            default -> 0x738cff;
        };
        double r = f.e.radius() * away;
        // Part 7 ignores the caster anchor and the `away` shrink, and centers on the origin
        // instead.
        if (f.part() == 7) {
            // grows over the effect's lifetime, fading in and out
            c = f.origin.add(0, 1.0, 0);
            double progress = Math.clamp(f.age / f.e.duration(), 0, 1);
            r = f.e.radius() * (1.0 + progress * 0.5);
            // Envelope fades in over the first 18% of progress and out over the last 40%; e.g.
            // progress 0.09 or 0.8 each gives a factor of 0.5.
            fill *= ArtsGeometry.smooth(progress / 0.18) * (1.0 - ArtsGeometry.smooth((progress - 0.6) / 0.4));
        }
        Random rng = new Random(f.seed()); // seeded per effect so the strands stay steady between frames
        // Integer division: mastery 5 gives 9 strands and mastery 6 gives 10.
        int n = f.part() == 6 ? 7 + f.e.mastery() / 2 : 7;
        for (int i = 0; i < n; i++) {
            double phase = rng.nextDouble() * Math.PI * 2, tm = 0.012 + rng.nextDouble() * 0.028;
            // The random sign sends about half the strands around the opposite way.
            double spin = tm * (rng.nextBoolean() ? 1 : -1);
            double drift = rng.nextDouble() * 1.5, sprawl = 0.55 + rng.nextDouble() * 0.5;
            ArrayList<Vec3> line = new ArrayList<>();
            for (int s = 0; s <= 28; s++) {
                double t = s / 28.0;
                // The orbit radius wobbles between 64% and 100% of r*sprawl along the strand.
                double a = phase + f.now * spin + t * (3.2 + sprawl * 2), rr = r * sprawl * (0.82 + 0.18 * Math.sin(t * 5 + phase + f.now * 0.014));
                double lift = Math.sin(a * 0.8 + drift) * 0.65;
                // Lift falls linearly from 1.7 at the start to -1.5 at the end.
                if (f.part() == 4) lift = 1.7 - t * 3.2 + 0.15 * Math.sin(a * 2); // rains downward
                line.add(c.add(Math.cos(a) * rr, lift * away, Math.sin(a) * rr));
            }
            double hue = phase + f.now * spin;
            // Sprawl scales alpha from 0.76 to 0.86 of `fill`; pass 14 is the thinner strand.
            double a = fill * (0.65 + sprawl * 0.2), w = pass == 14 ? 0.025 * away : 0.045 * away;
            ArtsGeometry.tube(out, pose, line, 5,
                    t -> w * Math.pow(Math.sin(Math.PI * t), 0.7),
                    t -> a * Math.sin(Math.PI * t),
                    tint, hue, 2);
        }
    }
}
