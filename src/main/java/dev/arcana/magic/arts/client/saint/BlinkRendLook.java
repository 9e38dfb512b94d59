/*
 * Draws a jagged violet tear from the effect's origin to its first point, or to origin plus vector
 * when there are no points, and plays photons along the same span. While charging, passes and draw
 * hand off to ArtsCharge and frame does nothing. After charging, only part 0 draws geometry: three
 * passes built from one shared jagged polyline. frame() spawns motes, a delayed burst with shake
 * (part 0) and a flash row (part 1), each row guarded so it plays once per effect id.
 */
package dev.arcana.magic.arts.client.saint;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsCharge;
import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.ArtsPhoton;
import dev.arcana.magic.arts.client.ArtsShake;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Rend: a violet tear along the blink path, with bursts and flashes along it. */
public final class BlinkRendLook implements ArtsLook {

    private static final int VIOLET = 0xC8A0FF;
    private static final int DARK = 0x14081E;
    private static final int EDGE = 0xE8D8FF;
    private static final int VOID = 0x0C0418;

    @Override
    public int passes(ArtsFrame frame) {
        if (frame.charging()) return ArtsCharge.PASSES;
        // Part 0 asks for passes 2, 14 and 13, which the switch in draw handles; any other part
        // draws nothing.
        return frame.part() == 0 ? ArtsGeometry.mask(2, 14, 13) : 0;
    }

    @Override
    public void draw(int pass, VertexConsumer buffer, Matrix4f pose, ArtsFrame frame) {
        if (frame.charging()) {
            ArtsCharge.draw(pass, buffer, pose, frame, VIOLET, DARK);
            return;
        }
        Vec3 a = frame.origin;
        // The end is shifted by frame.camera into the same space as a; frame() goes the other way,
        // turning origin into world space with frame.world.
        Vec3 b = (frame.e.points().isEmpty() ? frame.e.origin().add(frame.e.vector()) : frame.e.points().get(0))
                .subtract(frame.camera);
        // The width eases in over the first 4 age units, then swells up to 35% more by age 22,
        // with an 8% sine wobble, and shrinks with presence while ending. From age 22 on, open
        // stays between 1.27 and 1.43 until ending.
        double open = ArtsGeometry.easeOut(Math.min(1.0, frame.age / 4.0))
                * (1.0 + 0.35 * Math.min(1.0, frame.age / 22.0) + 0.08 * Math.sin(frame.now * 1.7))
                * (frame.ending ? frame.presence : 1.0);
        // A nearly closed tear is skipped; the same check keeps every pass from drawing zero-width
        // ribbons.
        if (open <= 0.01) return;
        // Truncating now/2 changes the flicker noise only once every 2 units of now, so the small
        // jitter steps instead of crawling each frame.
        List<Vec3> rip = jagged(a, b, frame.seed(), (int) (frame.now / 2.0));
        switch (pass) {
            // The dark core uses a narrow width (0.14 of open) tapered by profile, and a constant
            // second value.
            case 2 -> ArtsGeometry.ribbon(buffer, pose, rip,
                    t -> 0.14 * open * profile(t), t -> 0.92,
                    VOID, frame.now * 0.05, 2.0);
            // The wide edge ribbon tapers both of its values with profile and scrolls the opposite
            // way to the core.
            case 14 -> ArtsGeometry.ribbon(buffer, pose, rip,
                    t -> 0.40 * open * profile(t), t -> 0.95 * profile(t),
                    EDGE, -frame.now * 0.08, 3.0);
            case 13 -> {
                // A glow sits on every second point. jagged always returns at least 2 points, so
                // size - 1 is never zero and t runs from 0 to 1.
                for (int i = 0; i < rip.size(); i += 2) {
                    ArtsGeometry.glow(buffer, pose, frame.rotation, rip.get(i), 1.10 * open, VIOLET,
                            0.45 * profile((double) i / (rip.size() - 1)));
                }
            }
            default -> {
            }
        }
    }

    /** Tapers the tear toward both ends. */
    private static double profile(double t) {
        // The result is 0 at both ends and 1 at t = 0.5, and the 0.55 power keeps the middle wide.
        // For example, t = 0.1 gives sin(0.314) = 0.309, and 0.309^0.55 is about 0.52.
        return Math.pow(Math.sin(Math.PI * Math.clamp(t, 0.0, 1.0)), 0.55);
    }

    /** A line with hash-noise along the bend; the flicker value shifts part of the noise. */
    private static List<Vec3> jagged(Vec3 a, Vec3 b, int seed, int flicker) {
        ArrayList<Vec3> out = new ArrayList<>();
        Vec3 ab = b.subtract(a);
        double len = ab.length();
        // A near-zero span would divide by zero when normalising, so only the two end points are
        // returned.
        if (len < 1.0e-4) {
            out.add(a);
            out.add(b);
            return out;
        }
        Vec3 axis = ab.scale(1.0 / len);
        Vec3 u = ArtsGeometry.perpendicular(axis);
        Vec3 v = axis.cross(u);
        // About 2.2 segments per unit of length, never fewer than 6. For example, length 10 gives
        // 22 steps and 23 points.
        int steps = Math.max(6, (int) (len * 2.2));
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            // fade is zero at t = 0 and t = 1, so the first and last points land exactly on a and
            // b.
            double fade = Math.sin(Math.PI * t);
            // The first hash term depends only on seed and index, so it is fixed per tear; the
            // second is offset by flicker and adds a smaller jitter that changes over time.
            double du = (ArtsGeometry.hash(seed, i) - 0.5) * 0.50 + (ArtsGeometry.hash(seed + flicker, i) - 0.5) * 0.12;
            // seed + 99 gives the v offset its own noise stream, with no flicker.
            double dv = (ArtsGeometry.hash(seed + 99, i) - 0.5) * 0.30;
            out.add(a.add(ab.scale(t)).add(u.scale(du * fade)).add(v.scale(dv * fade)));
        }
        return out;
    }

    @Override
    public void frame(ArtsFrame frame) {
        if (frame.charging()) return;
        UUID id = frame.e.id();
        Vec3 from = frame.world(frame.origin);
        // The points are used here without a camera shift, unlike in draw, so they are already
        // world positions.
        Vec3 to = frame.e.points().isEmpty() ? from.add(frame.e.vector()) : frame.e.points().get(0);
        double length = from.distanceTo(to);
        switch (frame.part()) {
            case 0 -> {
                // Only the first key is checked; once() is called per index, so each mote has its
                // own key.
                if (!ArtsPhoton.played(id, "motes0")) {
                    // One mote per 2 units of length, at least 1 step. For example, length 10
                    // gives 5 steps and 6 motes, including both ends.
                    int steps = Math.max(1, (int) (length / 2.0));
                    for (int i = 0; i <= steps; i++) {
                        ArtsPhoton.once(id, "motes" + i, "arcana:saint_blink_tear",
                                ArtsGeometry.lerp(from, to, (double) i / steps), null, 1.0f);
                    }
                }
                // The burst waits until age 22, when the tear's swell tops out, and is skipped if
                // the effect is already more than halfway through ending.
                if (frame.age >= 22.0 && !ArtsPhoton.played(id, "burst0")
                        && !(frame.ending && frame.endProgress > 0.5)) {
                    int steps = Math.max(1, (int) (length / 1.8));
                    for (int i = 0; i <= steps; i++) {
                        ArtsPhoton.once(id, "burst" + i, "arcana:saint_blink_burst",
                                ArtsGeometry.lerp(from, to, (double) i / steps), null, 1.0f);
                    }
                    // The shake is placed at the middle of the tear.
                    ArtsShake.add(ArtsGeometry.lerp(from, to, 0.5), 0.9f, 14.0, 10);
                }
            }
            case 1 -> {
                if (ArtsPhoton.played(id, "flash0")) return;
                // At least 2 steps, so there are always at least 3 flashes: both ends and the
                // middle.
                int steps = Math.max(2, (int) (length / 1.6));
                for (int i = 0; i <= steps; i++) {
                    ArtsPhoton.once(id, "flash" + i, "arcana:saint_blink_flash",
                            ArtsGeometry.lerp(from, to, (double) i / steps), null, 1.0f);
                }
                ArtsShake.add(to, 0.4f, 8.0, 6);
            }
            default -> {
            }
        }
    }

    @Override
    public int fade() {
        return 10;
    }
}
