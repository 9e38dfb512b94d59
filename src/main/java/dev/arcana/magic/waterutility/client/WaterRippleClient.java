/*
 * Client-side Water Walk ripples: setup registers receive as the callback for ripples sent through
 * WaterSteps, receive queues each ripple stamped with a local tick counter, tick ages and expires
 * them, and render draws the live ones as two growing rings. All state is static and shared by
 * these handlers. Each entry point first calls current(), which wipes the queue and counters when
 * the client level object changes, and logout wipes them too. debug reports the queue size, the
 * last frame's draw count and the total received.
 */
package dev.arcana.magic.waterutility.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.waterutility.WaterSteps;
import dev.arcana.util.GuardClient;

import java.util.ArrayDeque;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/** Renders the Water Walk ripple effect for its full lifetime. */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class WaterRippleClient {

    private WaterRippleClient() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // The registration is queued so it runs on the main thread instead of during parallel mod
        // setup.
        event.enqueueWork(() -> WaterSteps.clientReceiver(WaterRippleClient::receive));
    }

    /**
     * Oldest ripple first; entries are appended with the current tick, so began never decreases
     * along the queue, which tick relies on to expire from the front.
     */
    private static final ArrayDeque<Ripple> ripples = new ArrayDeque<>();
    private static ClientLevel level;
    /**
     * Local clock that advances only while a level exists and the game is unpaused, so ripples
     * stop ageing during a pause.
     */
    private static long ticks;
    private static long received;
    /**
     * How many ripples the last frame drew, for debug.
     */
    private static int rendered;

    private record Ripple(WaterSteps.Ripple value, long began) {}

    private static void clear() {
        ripples.clear();
        level = null;
        ticks = 0L;
        received = 0L;
        rendered = 0;
    }

    /**
     * Compares by identity; clear() nulls level, so the new level is stored afterwards, and
     * ripples from a previous level are never aged or drawn in a new one.
     */
    private static void current() {
        var next = Minecraft.getInstance().level;
        if (level != next) {
            clear();
            level = next;
        }
    }

    private static void receive(WaterSteps.Ripple value) {
        current();
        // Ripples for another dimension, or arriving with no level loaded, are dropped without
        // being counted.
        if (level == null || !level.dimension().location().equals(value.dimension())) {
            return;
        }
        // Caps the queue at 128: the 129th ripple evicts the oldest.
        if (ripples.size() >= 128) {
            ripples.removeFirst();
        }
        ripples.addLast(new Ripple(value, ticks));
        received++;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { clear(); }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        current();
        if (level == null || Minecraft.getInstance().isPaused()) return;
        ticks++;
        // Lifetime is 22 ticks, e.g. a ripple begun at tick 10 is removed once ticks reaches 32;
        // the loop stops at the first younger ripple.
        while (!ripples.isEmpty() && ticks - ripples.getFirst().began >= 22L) {
            ripples.removeFirst();
        }
    }

    /**
     * Every vertex samples the texture at its centre (UV 0.5, 0.5), so the rings get one texel's
     * colour tinted by the vertex colour.
     */
    private static final RenderType WATER = RenderType.entityTranslucentEmissive(
            ResourceLocation.fromNamespaceAndPath("arcana", "textures/arcane/wind_trail.png"), false);

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Without this check the rings would be drawn once per render stage each frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        GuardClient.draw("Water Walk (ripples)", event.getPoseStack(), () -> draw(event));
    }

    private static void draw(RenderLevelStageEvent event) {
        current();
        // Reset before the early return so debug shows 0 when nothing is drawn.
        rendered = 0;
        if (level == null || ripples.isEmpty()) return;

        Vec3 camera = event.getCamera().getPosition();
        Matrix4f matrix = event.getPoseStack().last().pose();
        MultiBufferSource.BufferSource buffers =
            Minecraft.getInstance().renderBuffers().bufferSource();
        VertexConsumer vertices = buffers.getBuffer(WATER);
        // Adding the partial tick lets the rings grow smoothly between ticks.
        double clock = ticks + event.getPartialTick().getGameTimeDeltaPartialTick(false);

        for (Ripple ripple : ripples) {
            // 2_304 is 48 squared, so ripples more than 48 blocks from the camera are skipped.
            if (ripple.value.position().distanceToSqr(camera) > 2_304) continue;
            // Runs from 0 towards 1 over the lifetime, e.g. a ripple 11 ticks old gives 0.5.
            double progress = (clock - ripple.began) / 22.0;
            // Grows from 0.25 to 1.35 times the size, e.g. size 2 at progress 0.5 gives 2 × 0.8 =
            // 1.6.
            double radius = ripple.value.size() * (0.25 + progress * 1.1);
            Vec3 at = ripple.value.position().subtract(camera);
            // Fades in over the first tenth and is full until progress 1/3, then fades out, e.g.
            // progress 0.8 gives 0.3.
            float alpha = (float) (Math.clamp((1.0 - progress) * 1.5, 0.0, 1.0)
                * Math.clamp(progress * 10.0, 0.0, 1.0));

            // A solid outer ring and a dashed inner ring at 0.68 of the radius; both thin to zero
            // width as the ripple ends.
            ring(vertices, matrix, at, radius, 0.035 * (1.0 - progress), 0xC5FFFA, alpha * 0.9f, false);
            ring(vertices, matrix, at.add(0.0, 0.003, 0.0), radius * 0.68, 0.025 * (1.0 - progress),
                0x369AAF, alpha * 0.75f, true);
            rendered++;
        }
        // Flushes this render type's buffer now, in this stage.
        buffers.endBatch(WATER);
    }

    /** One quad per 11.25° segment; a dashed ring skips every fourth segment. */
    private static void ring(VertexConsumer v, Matrix4f m, Vec3 center, double radius,
                             double thickness, int color, float alpha, boolean dashed) {
        // 32 steps of π/16 make a full circle; dashed rings draw 24 of the 32 quads.
        int segments = 32;
        for (int i = 0; i < segments; i++) {
            if (dashed && i % 4 == 0) continue;
            double a = Math.PI * i / (double) (segments / 2);
            double b = Math.PI * (i + 1) / (double) (segments / 2);
            // Corners go inner a, inner b, outer b, outer a, all flat in the horizontal plane at
            // the ripple's height.
            vertex(v, m, center.add(Math.cos(a) * radius, 0, Math.sin(a) * radius), color, alpha);
            vertex(v, m, center.add(Math.cos(b) * radius, 0, Math.sin(b) * radius), color, alpha);
            vertex(v, m, center.add(Math.cos(b) * (radius + thickness), 0,
                Math.sin(b) * (radius + thickness)), color, alpha);
            vertex(v, m, center.add(Math.cos(a) * (radius + thickness), 0,
                Math.sin(a) * (radius + thickness)), color, alpha);
        }
    }

    private static void vertex(VertexConsumer v, Matrix4f m, Vec3 p, int color, float alpha) {
        // Unpacks the 0xRRGGBB colour, scales alpha to 0–255, uses full block and sky light so
        // rings ignore world lighting, and an upward normal.
        v.addVertex(m, (float) p.x, (float) p.y, (float) p.z)
            .setColor((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF,
                Math.clamp((int) (alpha * 255.0f), 0, 255))
            .setUv(0.5f, 0.5f)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(0x00F000F0)
            .setNormal(0.0f, 1.0f, 0.0f);
    }

    /**
     * An immutable snapshot of the counters for diagnostics.
     */
    public static Map<String, Object> debug() {
        return Map.of("active", ripples.size(), "rendered", rendered, "received", received);
    }
}
