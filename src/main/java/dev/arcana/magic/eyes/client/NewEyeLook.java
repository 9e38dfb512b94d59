/*
 * Draws the look of an eye effect around its target: twisting strands, rising flames, a shimmering
 * shell or a tether from caster to target, chosen by the frame's part number and drawn only on
 * matching render passes. draw first refreshes or reuses a saved world-space anchor for the
 * effect, derives colour, alpha and shrink factor, then either delegates to fire or tether or
 * builds strand paths itself. Every shape is regenerated each frame from a Random seeded with the
 * frame seed, so its parameters stay stable while time moves it.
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

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Draws animated strands, flames, shells and tethers around the affected entity. */
public final class NewEyeLook implements ArtsLook {
    /**
     * Last target and caster positions in world coordinates, plus the frame time they were saved.
     */
    private record Attached(Vec3 body, Vec3 owner, double seen) {}

    /**
     * Keyed by effect id, so an ending effect keeps drawing where its target last was.
     */
    private final Map<UUID, Attached> anchors = new HashMap<>();
    private ResourceLocation dimension;

    @Override
    public int passes(ArtsFrame frame) {
        // The five pass numbers draw handles: 2 and 14 for strands and tethers, 3 and 18 for
        // flames, 7 for the shell.
        return ArtsGeometry.mask(2, 14, 3, 18, 7);
    }

    @Override
    public int fade() {
        return 32;
    }

    @Override
    public void draw(int pass, VertexConsumer vertices, Matrix4f matrix, ArtsFrame frame) {
        // Anchors from another dimension would place effects at wrong positions, so a dimension
        // change drops them all.
        if (!frame.e.dimension().equals(dimension)) {
            dimension = frame.e.dimension();
            anchors.clear();
        }
        // Anchors not refreshed for more than 80 frame-time units are discarded.
        anchors.entrySet().removeIf(entry -> frame.now - entry.getValue().seen > 80);
        Attached saved = anchors.get(frame.e.id());
        // Adding the camera stores camera-independent positions, so a frozen anchor stays put as
        // the camera moves.
        Vec3 body = frame.body.add(frame.camera);
        Vec3 owner = frame.caster.add(frame.camera);
        // While ending or with no target, saved positions are reused; otherwise the anchor is
        // refreshed.
        if (saved != null && (frame.ending || frame.target == null)) {
            body = saved.body;
            owner = saved.owner;
        } else anchors.put(frame.e.id(), new Attached(body, owner, frame.now));
        body = body.subtract(frame.camera);
        owner = owner.subtract(frame.camera);
        // exit scales geometry from 1 down towards 0 as the ending progresses.
        double exit = frame.ending ? 1 - ArtsGeometry.smooth(frame.endProgress) : 1;
        double alpha = frame.presence;
        if (alpha < 0.002 || exit < 0.002)
            return;
        int color = 0xB89CEF;
        // The first point's components are read as red, green and blue from 0 to 1; (1, 0.5, 0)
        // packs to 0xFF7F00.
        if (!frame.e.points().isEmpty()) {
            Vec3 raw = frame.e.points().getFirst();
            color = (int) (raw.x * 255) << 16 | (int) (raw.y * 255) << 8 | (int) (raw.z * 255);
        }
        // The viewer's own effect is drawn at 30 percent of its alpha.
        if (frame.ownView())
            alpha *= 0.30;
        if (frame.part() == 10) {
            // The tether runs from 1.4 above the caster to 80 percent of the target's height.
            tether(pass, vertices, matrix, frame, owner.add(0, 1.4, 0), body.add(0, frame.targetHeight * 0.8, 0), color, exit, alpha);
            return;
        }
        // By default strands centre at 55 percent of the target's height, with size at least 0.5
        // and width at least 0.35.
        double size = Math.max(0.5, frame.targetHeight);
        double width = Math.max(0.35, frame.targetWidth * 0.7);
        Vec3 origin = body.add(0, size * 0.55, 0);
        // Part 12 sits at the feet with fixed dimensions; parts 1 and 5 move to 88 percent of the
        // height with size 0.5; part 4 is wider and taller.
        if (frame.part() == 12) {
            origin = body;
            size = 1;
            width = 0.7;
        }
        if (frame.part() == 1 || frame.part() == 5) {
            origin = body.add(0, size * 0.88, 0);
            size = 0.5;
            width *= 0.8;
        }
        if (frame.part() == 4) {
            width *= 1.6;
            size *= 1.2;
        }
        // Part 3 draws its shell only on pass 7; on passes 2 and 14 it falls through to the
        // strands below.
        if (frame.part() == 3 && pass == 7) {
            ArtsGeometry.shell(vertices, matrix, origin, width * 1.7 * exit, 12, 24, color, alpha * 0.12,
                frame.now * 0.009, 2, 0, 1, 0, Math.PI, (u, v) -> 0.70 + 0.30 * Math.sin(u * 17 + v * 9 + frame.now * 0.024));
            return;
        }
        if (frame.part() == 2) {
            fire(pass, vertices, matrix, frame, body, width, size, color, exit, alpha);
            return;
        }
        // Strands use passes 14 and 2 only, building the same paths twice with different tube
        // radii.
        if (pass != 14 && pass != 2)
            return;
        Random random = new Random(frame.seed());
        int count = frame.part() == 4 ? 13 : 7;
        // Part 9 pulls strands inward to nothing over 25 age units.
        double retract = frame.part() == 9 ? 1 - ArtsGeometry.smooth(frame.age / 25.0) : 1;
        for (int strand = 0; strand < count; strand++) {
            double offset = random.nextDouble() * Math.PI * 2;
            // Each strand spins at 0.012 to 0.054 radians per time unit, in a random direction.
            double turn = (0.012 + random.nextDouble() * 0.042) * (random.nextBoolean() ? 1 : -1);
            double spread = 0.70 + random.nextDouble() * 0.60;
            double phase = random.nextDouble();
            double frequency = 0.08 + random.nextDouble() * 0.20;
            ArrayList<Vec3> path = new ArrayList<>();
            for (int index = 0; index <= 24; index++) {
                double t = index / 24.0;
                // The twist advances with time and winds 2.3 + spread * 3 radians from bottom to
                // top of the strand.
                double twist = offset + frame.now * turn + t * (2.3 + spread * 3);
                double radius = width * spread * exit * retract;
                if (frame.part() == 6)
                    radius *= 0.5 + ArtsGeometry.smooth(frame.age / 20.0);
                // Height spans -size/2 to +size/2 around origin, plus a sine wobble whose
                // amplitude is frequency.
                double height = (t - 0.5) * size + Math.sin(twist * 1.3 + phase) * frequency;
                if (frame.part() == 4) {
                    // Part 4 shifts the span to -0.35 to 0.65 of size and bulges mid-strand, with
                    // radius factor 0.65 at the ends and 1.05 in the middle.
                    height = (t - 0.35) * size + Math.sin(frame.now * turn + offset) * 0.15;
                    radius *= 0.65 + 0.40 * Math.sin(Math.PI * t);
                }
                if (frame.part() == 8 || frame.part() == 13) {
                    // Parts 8 and 13 widen with age, doubling at age 24, and flatten to 60 percent
                    // height.
                    radius *= 1 + frame.age / 24.0;
                    height *= 0.6;
                }
                path.add(origin.add(Math.cos(twist) * radius, height * exit, Math.sin(twist) * radius));
            }
            // alpha is reassigned above, so the lambdas need this effectively final copy.
            double strandAlpha = alpha;
            // Pass 14 tubes are thinner than pass 2; part 4 thickens both by 35 percent.
            double strandRadius = (pass == 14 ? 0.025 : 0.046) * exit * (frame.part() == 4 ? 1.35 : 1);
            ArtsGeometry.tube(vertices, matrix, path, 5, u -> strandRadius * Math.pow(Math.sin(Math.PI * u), 0.7),
                u -> strandAlpha * Math.sin(Math.PI * u), color, offset + frame.now * turn, 2);
        }
    }

    /**
     * Draws eleven flames rising from the target's base, only on passes 3 and 18.
     */
    private static void fire(int pass, VertexConsumer vertices, Matrix4f matrix, ArtsFrame frame, Vec3 body,
        double width, double size, int color, double exit, double alpha) {
        if (pass != 3 && pass != 18)
            return;
        Random random = new Random(frame.seed());
        for (int flame = 0; flame < 11; flame++) {
            double offset = random.nextDouble() * Math.PI * 2;
            double speed = 0.031 + random.nextDouble() * 0.035;
            // Each flame reaches 0.4 to 1.3 times size.
            double rise = 0.40 + random.nextDouble() * 0.90;
            ArrayList<Vec3> path = new ArrayList<>();
            for (int index = 0; index <= 18; index++) {
                double t = index / 18.0;
                double angle = offset + t * 1.2 + Math.sin(frame.now * speed + offset) * 0.2;
                // Radius pulses between 0.65 and 1.0 of width along the flame and over time.
                double radius = width * (0.65 + 0.35 * Math.sin(t * 3 + frame.now * speed)) * exit;
                path.add(body.add(Math.cos(angle) * radius, t * size * rise * exit, Math.sin(angle) * radius));
            }
            double strandAlpha = alpha;
            // Pass 3 draws thicker flames in the effect colour, pass 18 thinner ones in a fixed
            // pale colour; each tube narrows from full radius at the base to zero at the tip.
            double strandRadius = (pass == 3 ? 0.065 : 0.042) * exit;
            ArtsGeometry.tube(vertices, matrix, path, 6, u -> strandRadius * (1 - u),
                u -> strandAlpha * Math.sin(Math.PI * u) * 0.8, pass == 3 ? color : 0xFFE6AC, offset - frame.now * speed, 2);
        }
    }

    /**
     * Draws five strands spiralling along the line from owner to body, on passes 14 and 2.
     */
    private static void tether(int pass, VertexConsumer vertices, Matrix4f matrix, ArtsFrame frame, Vec3 owner,
        Vec3 body, int color, double exit, double alpha) {
        if (pass != 14 && pass != 2)
            return;
        Vec3 axis = body.subtract(owner);
        // A vertical line gives a zero cross product, so side falls back to the x axis.
        Vec3 side = axis.cross(new Vec3(0, 1, 0)).normalize();
        if (side.lengthSqr() < 0.01)
            side = new Vec3(1, 0, 0);
        Random random = new Random(frame.seed());
        for (int strand = 0; strand < 5; strand++) {
            double offset = random.nextDouble() * 6.28;
            double speed = 0.03 + random.nextDouble() * 0.07;
            double width = 0.15 + random.nextDouble() * 0.20;
            ArrayList<Vec3> path = new ArrayList<>();
            for (int index = 0; index <= 30; index++) {
                double t = index / 30.0;
                double angle = offset + t * 9 - frame.now * speed;
                // The sin(πt) factor pins each strand to both endpoints and gives the widest swing
                // mid-way.
                path.add(owner.lerp(body, t).add(side.scale(Math.sin(angle) * width * Math.sin(Math.PI * t) * exit))
                    .add(0, Math.cos(angle) * width * Math.sin(Math.PI * t) * exit, 0));
            }
            double strandAlpha = alpha;
            ArtsGeometry.tube(vertices, matrix, path, 5, u -> 0.025 * exit * Math.sin(Math.PI * u),
                u -> strandAlpha * Math.sin(Math.PI * u), color, offset - frame.now * speed, 3);
        }
    }
}
