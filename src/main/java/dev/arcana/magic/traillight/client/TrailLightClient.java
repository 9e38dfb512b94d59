/*
 * Receives Trail Light frames from the network, keeps each owner's footprints with their own
 * lifetime and fade-out, and draws them after particles. receive is registered as the packet
 * handler at client setup and stamps prints with the client tick counter. tick advances that
 * counter and drops expired prints. draw interpolates the same clock with the partial tick, so
 * ages, fade-ins and fade-outs move smoothly between ticks. All state is static and shared.
 * current() wipes it whenever the client level object changes, and logout and resource reloads
 * also wipe it.
 */
package dev.arcana.magic.traillight.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.fire.client.FireGeometry;
import dev.arcana.magic.traillight.TrailLightPackets;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

// Client-only owner map with per-footprint expiry and spatial culling.
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class TrailLightClient {
    private static final String EFFECT = "Trail Light (effects)";
    /**
     * One received print. received is the client tick at arrival, and ends is the tick when a
     * fade-out finishes, with Long.MAX_VALUE meaning no fade-out is running. age adds the time
     * elapsed since arrival to the age the print already had when sent: value.age() 5, received
     * 100, now 110 gives 15.
     */
    private record Foot(TrailLightPackets.Print value, long received, float brightness, int range, long ends) {
        double age(double now) {
            return value.age() + now - received;
        }
    }
    /**
     * Insertion-ordered at both levels so that the caps in receive evict the earliest owner and
     * the earliest print first.
     */
    private static final Map<UUID, LinkedHashMap<Long, Foot>> TRAILS = new LinkedHashMap<>();
    private static ClientLevel level;
    /**
     * Advances only while a level is loaded and the game is not paused, so print ages freeze
     * during a pause.
     */
    private static long ticks;
    /**
     * Per-frame counts from the last draw, used by debug.
     */
    private static int drawn;
    private static int farDrawn;

    private TrailLightClient() {
    }

    private static void clear() {
        TRAILS.clear();
        level = null;
        ticks = 0L;
        farDrawn = 0;
        drawn = 0;
    }
    /**
     * Compares by reference, so any new level object, including null, clears all trails. level is
     * assigned after clear() because clear() nulls it.
     */
    private static void current() {
        ClientLevel next = Minecraft.getInstance().level;
        if (next != level) {
            clear();
            level = next;
        }
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Registers receive as the client handler for Trail Light frames during setup.
        event.enqueueWork(() -> TrailLightPackets.client(TrailLightClient::receive));
    }

    private static void receive(TrailLightPackets.Frame frame) {
        current();
        // Frames for another dimension than the loaded level are dropped.
        if (level == null || !level.dimension().location().equals(frame.dimension())) {
            return;
        }
        LinkedHashMap<Long, Foot> trail = TRAILS.computeIfAbsent(frame.owner(), owner -> new LinkedHashMap<>());
        // A replace frame fades out the live prints it no longer lists.
        if (frame.replace()) {
            HashSet<Long> retained = new HashSet<>();
            for (TrailLightPackets.Print print : frame.prints()) {
                retained.add(print.id());
            }
            // Prints already fading keep their original end, so repeated replace frames cannot
            // extend a fade. Others get ends = ticks + 12, which matches the 12-tick window draw
            // uses.
            trail.replaceAll((id, foot) -> retained.contains(id) || foot.ends != Long.MAX_VALUE ? foot : new Foot(foot.value, foot.received, foot.brightness, foot.range, ticks + 12L));
        }
        for (TrailLightPackets.Print print : frame.prints()) {
            // Re-putting an existing id keeps its place in the insertion order. It also resets
            // received and clears any running fade.
            trail.put(print.id(), new Foot(print, ticks, frame.brightness(), frame.range(), Long.MAX_VALUE));
        }
        while (trail.size() > 512) {
            // Evict the oldest insertion, not the smallest id.
            trail.remove(trail.keySet().iterator().next());
        }
        // Caps tracked owners at 64. computeIfAbsent on an existing owner does not move it, so the
        // owner seen first is dropped.
        while (TRAILS.size() > 64) {
            TRAILS.remove(TRAILS.keySet().iterator().next());
        }
        // A frame with no prints for a previously unknown owner would otherwise leave an empty map
        // behind.
        if (trail.isEmpty()) {
            TRAILS.remove(frame.owner());
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Guard.run("Trail Light (effects)", () -> {
            current();
            if (level == null || Minecraft.getInstance().isPaused()) {
                return;
            }
            // The increment happens before expiry, so prints received this tick already count one
            // tick of age.
            ticks++;
            // A print goes when its age reaches its lifetime or when its fade-out end passes,
            // whichever comes first.
            TRAILS.values().forEach(trail -> trail.values().removeIf(foot ->
                    foot.age(ticks) >= foot.value.lifetime() || ticks >= foot.ends));
            TRAILS.values().removeIf(Map::isEmpty);
        });
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        // Reload listeners may run off the main thread, so the clear is handed to the client
        // thread.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> Minecraft.getInstance().execute(TrailLightClient::clear));
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            GuardClient.draw(EFFECT, event.getPoseStack(), () -> draw(event));
        }
    }

    // Near prints are drawn normally; distant ones go through the far-plane pass.
    private static void draw(RenderLevelStageEvent event) {
        current();
        farDrawn = 0;
        drawn = 0;
        if (level == null || TRAILS.isEmpty()) {
            return;
        }
        Vec3 camera = event.getCamera().getPosition();
        // Fractional tick time, for example ticks 40 plus partial 0.25 gives 40.25.
        double clock = ticks + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Candidates are prints inside their own trail's range, nearest first, at most 640. Both
        // passes take their prints from this list.
        List<Foot> all = TRAILS.values().stream()
                .flatMap(trail -> trail.values().stream())
                .filter(foot -> foot.value.position().distanceToSqr(camera)
                        < foot.range * foot.range)
                .sorted(Comparator.comparingDouble(foot -> foot.value.position().distanceToSqr(camera)))
                .limit(640L)
                .toList();
        drawPass(event, all.stream().filter(foot ->
                foot.value.position().distanceToSqr(camera) < 96.0 * 96.0).toList(),
                camera, clock, false);
        // Prints at least 96 blocks away, only for trails whose range exceeds 64.
        List<Foot> far = all.stream().filter(foot ->
                foot.range > 64 && foot.value.position().distanceToSqr(camera) >= 96.0 * 96.0)
                .limit(160L).toList();
        if (!far.isEmpty()) {
            FireGeometry.farPlane(() -> drawPass(event, far, camera, clock, true));
        }
    }

    private static void drawPass(RenderLevelStageEvent event, List<Foot> feet, Vec3 camera,
                                 double clock, boolean far) {
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        Matrix4f matrix = event.getPoseStack().last().pose();
        // Each print is visited twice per pass, once for the solid sheet and once for the glow
        // layer. Each material is flushed with endBatch before the next.
        for (RenderType material : List.of(FireGeometry.Materials.SHEET_ADD, FireGeometry.Materials.GLOW)) {
            VertexConsumer v = buffers.getBuffer(material);
            boolean glow = material == FireGeometry.Materials.GLOW;
            for (Foot foot : feet) {
                TrailLightPackets.Print p = foot.value;
                double age = foot.age(clock);
                double remaining = p.lifetime() - age;
                // Fades in over three ticks and out over the last quarter of the
                // lifetime, capped at 100 ticks.
                float alpha = (float) (smooth(age / 3.0) * Math.pow(Math.clamp(remaining / Math.min(100.0, p.lifetime() * 0.25), 0.0, 1.0), 1.4) * foot.brightness);
                // A print that is not fading has ends at Long.MAX_VALUE, so the factor clamps to
                // 1. With 6 ticks left in a fade it is smooth(0.5) = 0.5.
                alpha *= (float) smooth((foot.ends - clock) / 12.0);
                if (alpha <= 0.005) continue;
                Vec3 center = p.position().subtract(camera);
                double distance = center.length();
                // Fade out prints right next to the camera.
                float near = (float) Math.clamp((distance - 0.35) / 0.50, 0.0, 1.0);
                alpha *= near;
                if (far) {
                    // Only every fourth far print is drawn, as a small billboard.
                    if (Math.floorMod(p.id(), 4) != 0) {
                        continue;
                    }
                    // Grows with distance, for example 0.90 at 200 blocks, reaching the 1.2 cap at
                    // 320 blocks.
                    double size = Math.min(1.2, 0.40 + distance / 400.0);
                    if (glow) {
                        FireGeometry.billboard(v, matrix, center.add(0, 0.60, 0), event.getCamera().rotation(),
                                size, size * 0.65, 0.0, 0, 1, 0xFFD875, alpha * 0.65f);
                    } else {
                        FireGeometry.billboard(v, matrix, center.add(0, 0.60, 0), event.getCamera().rotation(),
                                size * 0.09, size * 0.25, Math.PI / 4.0, 0, 1, 0xFFF3CE, alpha);
                    }
                    // Counted only on the sheet material so each far print is counted once.
                    if (!glow) {
                        farDrawn++;
                    }
                    continue;
                }
                // Yaw 0 gives forward (0, 0, 1) and side (1, 0, 0). Side is forward turned a
                // quarter turn in the horizontal plane.
                double yaw = Math.toRadians(p.yaw());
                Vec3 forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
                Vec3 side = new Vec3(forward.z, 0, -forward.x);
                if (glow) {
                    // Guiding prints pulse.
                    float pulse = p.guide() ? (float) (0.68 + 0.32 * Math.cos(clock * 0.11 - Math.abs(p.id()) * 0.52)) : 1.0f;
                    FireGeometry.quad(v, matrix, center.add(0, -0.012, 0), side.scale(0.40), forward.scale(0.56), 0, 1, 0xFFCE62, alpha * 0.30f * pulse);
                    rect(v, matrix, center.add(0, 0.004, 0), side, forward, 0, -0.13, 0.16, 0.12, 0xFFD77B, alpha * 0.50f * pulse);
                    rect(v, matrix, center.add(0, 0.004, 0), side, forward, 0, 0.10, 0.20, 0.16, 0xFFF0C0, alpha * 0.45f * pulse);
                    // An expanding ring for the first 12 ticks, eased out cubically from radius
                    // 0.16 to 0.58, for example 0.53 at age 6, while its alpha falls with (1 -
                    // f)^2.
                    if (age < 12.0) {
                        double f = age / 12.0;
                        double radius = 0.16 + 0.42 * (1.0 - Math.pow(1.0 - f, 3.0));
                        FireGeometry.quad(v, matrix, center.add(0, 0.006, 0), side.scale(radius), forward.scale(radius), 0, 1, 0xFFE7A1, alpha * (float) Math.pow(1.0 - f, 2.0) * 0.45f);
                    }
                    // Sparks rise from fresh and guiding prints.
                    if (age < 20.0 || p.guide()) {
                        // Java's % keeps the sign of negative ids, so t is shifted back into 0 to
                        // 1. The spark then rises 0.32 blocks and fades as t grows.
                        double t = (clock * 0.027 + p.id() * 0.17) % 1.0;
                        if (t < 0.0) {
                            t += 1.0;
                        }
                        Vec3 spark = center.add(Math.sin(p.id()) * 0.10, 0.04 + t * 0.32, Math.cos(p.id()) * 0.10);
                        FireGeometry.billboard(v, matrix, spark, event.getCamera().rotation(), 0.025, 0.025, Math.PI / 4.0, 0, 1, 0xFFE8A0, alpha * (float) (1.0 - t) * 0.80f);
                    }
                    continue;
                }
                // The print shape itself, built from four rectangles.
                float solid = alpha * (p.guide() ? (float) (0.68 + 0.32 * Math.cos(clock * 0.11 - Math.abs(p.id()) * 0.52)) : 1.0f);
                rect(v, matrix, center, side, forward, 0, -0.13, 0.105, 0.072, 0xFFD77B, solid);
                // The middle pad is shifted toward one side according to p.left, so left and right
                // prints mirror each other.
                rect(v, matrix, center, side, forward, p.left() ? 0.018 : -0.018, -0.012, 0.080, 0.052, 0xFFE8AC, solid);
                rect(v, matrix, center, side, forward, 0, 0.105, 0.135, 0.075, 0xFFF3C8, solid);
                rect(v, matrix, center.add(0, 0.002, 0), side, forward, 0, 0.12, 0.083, 0.045, 0xFFFFFF, solid * 0.75f);
                // Counted only on the sheet material, once per near print actually drawn.
                drawn++;
            }
            buffers.endBatch(material);
        }
    }

    /**
     * Places a quad in print-local coordinates: x units along side and z units along forward from
     * at, with extents width and length along the same axes.
     */
    private static void rect(VertexConsumer v, Matrix4f m, Vec3 at, Vec3 side, Vec3 forward,
                             double x, double z, double width, double length, int color, float alpha) {
        FireGeometry.quad(v, m, at.add(side.scale(x)).add(forward.scale(z)), side.scale(width), forward.scale(length), 0, 1, color, alpha);
    }

    /**
     * Smoothstep: clamps t to 0 to 1, then returns 3t^2 - 2t^3, so 0.5 maps to 0.5 and ends have
     * zero slope.
     */
    private static double smooth(double t) { t = Math.clamp(t, 0.0, 1.0); return t * t * (3 - 2 * t); }
    // Counters for diagnostics.
    public static Map<String, Object> debug() {
        return Map.of("owners", TRAILS.size(), "footprints", TRAILS.values().stream().mapToInt(Map::size).sum(),
                "guidance", TRAILS.values().stream().flatMap(trail -> trail.values().stream()).filter(foot -> foot.value.guide()).count(),
                "drawn", drawn, "farDrawn", farDrawn);
    }
}
