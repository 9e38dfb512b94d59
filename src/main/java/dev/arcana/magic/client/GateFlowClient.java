/*
 * Draws short-lived flow pulses as glowing ribbons that arc from a start point to a target in the
 * current dimension. receive queues each flow with the game time it arrived, and clear empties
 * that shared static list. render passes the pose stack and a label to GuardClient.draw, which is
 * given draw to run. draw first prunes finished or foreign-dimension pulses, then makes two passes
 * over the rest: three tapered tube strands per pulse in one ribbon batch, then a camera-facing
 * glow at each leading tip in a second batch. Both passes place geometry with path.
 */
package dev.arcana.magic.client;

import dev.arcana.magic.fire.client.FireGeometry;
import dev.arcana.magic.progression.ArchiveVisuals;
import dev.arcana.magic.rebirth.client.RebirthGeometry;
import dev.arcana.util.GuardClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

final class GateFlowClient {
    private record Pulse(ArchiveVisuals.Flow flow, long started) {
    }

    private static final List<Pulse> PULSES = new ArrayList<>();
    private static final RenderType RIBBON = FireGeometry.material("arcana_archive_gate_flow", "wind_trail", true);
    private static final RenderType GLOW = RebirthGeometry.glow("light_orb");

    private GateFlowClient() {
    }

    /**
     * Flows for another dimension, or arriving with no level loaded, are dropped; the start stamp
     * is game time, so ages are measured in ticks.
     */
    static void receive(ArchiveVisuals.Flow flow) {
        var level = Minecraft.getInstance().level;
        if (level != null && level.dimension().location().equals(flow.dimension())) {
            PULSES.add(new Pulse(flow, level.getGameTime()));
        }
    }

    static void clear() {
        PULSES.clear();
    }

    static void render(RenderLevelStageEvent event) {
        GuardClient.draw("Archive gate flow", event.getPoseStack(), () -> draw(event));
    }

    private static void draw(RenderLevelStageEvent event) {
        var mc = Minecraft.getInstance();
        if (mc.level == null || PULSES.isEmpty()) return;
        // Adding the partial tick lets age advance smoothly between game ticks instead of stepping
        // once per tick.
        double clock = (double) mc.level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // After this prune every remaining pulse has age below its duration and matches the
        // current dimension, so later ratios stay in range.
        PULSES.removeIf(p -> !p.flow.dimension().equals(mc.level.dimension().location())
                || clock - p.started >= p.flow.duration());
        if (PULSES.isEmpty()) return;
        var buffers = mc.renderBuffers().bufferSource();
        var matrix = event.getPoseStack().last().pose();
        Vec3 camera = event.getCamera().getPosition();
        var ribbon = buffers.getBuffer(RIBBON);
        for (Pulse pulse : PULSES) {
            ArchiveVisuals.Flow flow = pulse.flow();
            double age = clock - pulse.started();
            // Pulses whose target is more than 192 blocks from the camera are skipped; squared
            // distances avoid a square root.
            if (flow.to().distanceToSqr(camera) > 192.0D * 192.0D) continue;
            // presence fades in and out over the whole duration, e.g. a quarter of the way through
            // gives sin(pi/4), about 0.71, and it peaks at the midpoint.
            double presence = Math.sin(Math.PI * Math.clamp(age / flow.duration(), 0.0D, 1.0D));
            // The head reaches the target at 62% of the duration, eased so it starts and stops
            // gently; the tail lags 0.44 behind, so once the head arrives the ribbon covers 0.56
            // to 1 while it fades.
            double head = smooth(Math.clamp(age / (flow.duration() * 0.62D), 0.0D, 1.0D));
            double tail = Math.max(0.0D, head - 0.44D);
            // Thickness follows sqrt(amount)/1.2 clamped to 0.9..1.5, e.g. amount 1 gives 0.83,
            // raised to 0.9, and amount 4 gives 1.67, cut to 1.5.
            double size = Math.clamp(Math.sqrt(flow.amount()) / 1.2D, 0.9D, 1.5D);
            for (int strand = 0; strand < 3; strand++) {
                for (int segment = 0; segment < 16; segment++) {
                    double t0 = tail + (head - tail) * segment / 16.0D;
                    double t1 = tail + (head - tail) * (segment + 1) / 16.0D;
                    // taper is near zero at the first and last of the 16 segments and largest in
                    // the middle, thinning both ends of the ribbon.
                    double taper = Math.sin(Math.PI * (segment + 0.5D) / 16.0D);
                    float alpha = (float) (presence * taper * (strand == 0 ? 0.85D : 0.48D));
                    double radius = size * (strand == 0 ? 0.12D : 0.055D) * taper;
                    // Only the main strand gets an extra wide, faint halo tube at 20% of its alpha
                    // under the bright core.
                    if (strand == 0) {
                        FireGeometry.tube(ribbon, matrix, path(flow, strand, t0, age).subtract(camera),
                                path(flow, strand, t1, age).subtract(camera), size * 0.26D * taper,
                                age * 0.16D, 0x71C7EF, alpha * 0.20F);
                    }
                    FireGeometry.tube(ribbon, matrix, path(flow, strand, t0, age).subtract(camera),
                            path(flow, strand, t1, age).subtract(camera), radius, age * 0.16D + strand * 2.09D,
                            strand == 0 ? 0xD9F9FF : 0x80D8F2, alpha);
                }
            }
        }
        // The ribbon batch is flushed before the glow buffer is requested, so the two render types
        // are drawn separately.
        buffers.endBatch(RIBBON);

        var glow = buffers.getBuffer(GLOW);
        for (Pulse pulse : PULSES) {
            ArchiveVisuals.Flow flow = pulse.flow();
            double age = clock - pulse.started();
            if (flow.to().distanceToSqr(camera) > 192.0D * 192.0D) continue;
            double presence = Math.sin(Math.PI * Math.clamp(age / flow.duration(), 0.0D, 1.0D));
            double head = smooth(Math.clamp(age / (flow.duration() * 0.62D), 0.0D, 1.0D));
            // Uses the same head formula and strand 0 as the ribbon pass, so the glow sits on the
            // ribbon's leading tip.
            Vec3 tip = path(flow, 0, head, age).subtract(camera);
            RebirthGeometry.billboard(glow, matrix, event.getCamera().rotation(), tip.x, tip.y, tip.z,
                    0.22D + Math.sqrt(flow.amount()) * 0.008D, 0xD9F9FF, (float) (presence * 0.80D));
        }
        buffers.endBatch(GLOW);
    }

    private static Vec3 path(ArchiveVisuals.Flow flow, int strand, double t, double age) {
        Vec3 direction = flow.to().subtract(flow.from()).normalize();
        Vec3 side = direction.cross(new Vec3(0.0D, 1.0D, 0.0D));
        // When the flow runs straight up or down, the cross product with up is near zero, so the x
        // axis is used as the sideways direction.
        if (side.lengthSqr() < 0.000001D) side = new Vec3(1.0D, 0.0D, 0.0D);
        side = side.normalize();
        // Each strand reads its own 13-bit slice of the seed (shift by strand*13, mask 8191),
        // giving it its own phase between 0 and 2*pi.
        int seed = (int) (flow.seed() >>> strand * 13 & 8191L);
        double phase = seed * Math.PI * 2.0D / 8191.0D;
        // arc is zero at t=0 and t=1, so sway and lift vanish at both endpoints and the path
        // starts and ends exactly on them.
        double arc = Math.sin(Math.PI * t);
        double sway = Math.sin(t * (8.0D + strand * 2.0D) + phase + age * (0.11D + strand * 0.025D))
                * arc * (0.20D + strand * 0.08D);
        double lift = arc * (1.40D + strand * 0.16D)
                + Math.cos(t * 11.0D + phase * 0.7D - age * 0.09D) * arc * 0.08D;
        return flow.from().lerp(flow.to(), t).add(side.scale(sway)).add(0.0D, lift, 0.0D);
    }

    /**
     * Smoothstep: maps 0 to 0, 0.5 to 0.5 and 1 to 1 with zero slope at both ends.
     */
    private static double smooth(double t) {
        return t * t * (3.0D - 2.0D * t);
    }
}
