/*
 * Keeps client-side state for fall-magic effects and draws it each frame. Presence updates
 * (per-entity feather and boots values) and landing events arrive through the two callbacks
 * registered at setup. Both are dropped unless they match the current level's dimension, and both
 * are stamped with a local tick counter. The tick handler advances that counter and expires stale
 * entries. The render handler draws rings around airborne feather users, a first-person boots
 * ring, expanding landing bursts and camera-facing feather quads. Any change of client level, or a
 * logout, wipes all state through clear, and ImpactBootsLayer reads the same state through state
 * and clock.
 */
package dev.arcana.magic.fallmagic.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.fallmagic.FallMagicVisuals;
import dev.arcana.util.GuardClient;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class FallMagicClient {
    /**
     * Pairs the latest presence for an entity with the value of ticks when it arrived; tick uses
     * the stamp to expire it.
     */
    private record Seen(FallMagicVisuals.Presence value, long tick) { }
    private record Impact(FallMagicVisuals.Landing value, long tick) { }

    /**
     * Keyed by entity UUID. Insertion order lets presence evict the earliest-inserted entry once
     * the cap of 192 is reached.
     */
    private static final Map<UUID, Seen> presences = new LinkedHashMap<>();
    /**
     * Landings in arrival order, oldest at the front, capped at 32 entries.
     */
    private static final ArrayDeque<Impact> impacts = new ArrayDeque<>();
    private static ClientLevel level;
    /**
     * Advances only on unpaused ticks while a level is present, and returns to zero whenever clear
     * runs.
     */
    private static long ticks;
    private static long receivedLandings;
    private static int renderedFeathers;
    private static int renderedLandings;
    private static int bootDraws;

    private FallMagicClient() { }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // The receivers are registered through enqueueWork, so registration runs on the main
        // thread rather than during parallel setup.
        event.enqueueWork(() -> FallMagicVisuals.clientReceivers(FallMagicClient::presence, FallMagicClient::landing));
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.AddLayers event) {
        // Adds the boots layer to the renderer of every player skin model; a skin with no renderer
        // is skipped.
        for (PlayerSkin.Model skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) {
                renderer.addLayer(new ImpactBootsLayer(renderer));
            }
        }
    }

    private static void clear() {
        presences.clear();
        impacts.clear();
        level = null;
        receivedLandings = 0L;
        ticks = 0L;
        bootDraws = 0;
        renderedLandings = 0;
        renderedFeathers = 0;
    }

    /**
     * Detects a level switch by reference comparison. Every entry point calls this first, so
     * nothing received or drawn after a world change sees entries from the old world.
     */
    private static void current() {
        ClientLevel next = Minecraft.getInstance().level;
        if (next != level) {
            clear();
            level = next;
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    private static void presence(FallMagicVisuals.Presence value) {
        current();
        if (level == null || !level.dimension().location().equals(value.dimension())) {
            return;
        }
        // Negative feather and boots values together mean both effects ended, so the entity stops
        // being tracked.
        if (value.feather() < 0 && value.boots() < 0) {
            presences.remove(value.uuid());
            return;
        }
        // Only a new UUID can trigger eviction. An update for an already tracked UUID replaces the
        // value and keeps its place in insertion order.
        if (presences.size() >= 192 && !presences.containsKey(value.uuid())) {
            presences.remove(presences.keySet().iterator().next());
        }
        // Re-stamping with the current tick gives a refreshed presence another 65 ticks before
        // tick expires it.
        presences.put(value.uuid(), new Seen(value, ticks));
    }

    private static void landing(FallMagicVisuals.Landing value) {
        current();
        if (level == null || !level.dimension().location().equals(value.dimension())) {
            return;
        }
        if (impacts.size() >= 32) {
            impacts.removeFirst();
        }
        impacts.addLast(new Impact(value, ticks));
        // Counts every accepted landing, including ones later pushed out by the cap or by expiry.
        receivedLandings++;
    }

    /**
     * The stored entityId must equal the entity's current numeric id. A presence recorded under an
     * earlier id for the same UUID is therefore ignored.
     */
    static FallMagicVisuals.Presence state(LivingEntity entity) {
        if (level != entity.level() || !entity.isAlive() || entity.isInvisible() || entity.isSpectator()) {
            return null;
        }
        Seen seen = presences.get(entity.getUUID());
        return seen != null && seen.value.entityId() == entity.getId() ? seen.value : null;
    }

    /**
     * Fractional tick time used to drive animation; for example, ticks 100 with partial 0.25 gives
     * 100.25.
     */
    static double clock(float partial) {
        return ticks + partial;
    }

    static void bootDrawn() {
        bootDraws++;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        current();
        if (level == null || Minecraft.getInstance().isPaused()) {
            return;
        }
        // The counter does not advance while the game is paused, so animation and expiry both
        // freeze.
        ticks++;
        // Resetting bootDraws here makes debug report the boot-layer draws made since the last
        // tick.
        bootDraws = 0;
        // A presence expires after more than 65 ticks without an update: one stamped at tick 10
        // survives through tick 75 and is removed at tick 76.
        presences.values().removeIf(value -> ticks - value.tick > 65L);
        // Tick stamps never decrease along the deque, so pruning stops at the first young entry. A
        // landing stamped at tick 10 is removed at tick 32, matching the 22-tick animation in
        // draw.
        while (!impacts.isEmpty() && ticks - impacts.getFirst().tick >= 22L) {
            impacts.removeFirst();
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // The event fires for several stages, so this check restricts drawing to the single
        // AFTER_PARTICLES pass.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        GuardClient.draw("Fall magic (effects)", event.getPoseStack(), () -> draw(event));
    }

    private static void draw(RenderLevelStageEvent event) {
        current();
        // The counters are reset every frame, so debug reflects only the most recent frame.
        renderedLandings = 0;
        renderedFeathers = 0;
        if (level == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Vec3 camera = event.getCamera().getPosition();
        // Positions below are made camera-relative by subtracting the camera position before they
        // go through this pose matrix.
        Matrix4f matrix = event.getPoseStack().last().pose();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double clock = clock(partial);

        // Rings and impact lines share this glow buffer, which is flushed before the feather
        // render type is requested.
        VertexConsumer glow = buffers.getBuffer(FallMagicMesh.GLOW);
        for (Seen seen : presences.values()) {
            Entity entity = level.getEntity(seen.value.entityId());
            if (!(entity instanceof LivingEntity) || state((LivingEntity) entity) == null
                    || entity.distanceToSqr(camera) > 64.0 * 64.0) {
                continue;
            }
            Vec3 feet = entity.getPosition(partial).subtract(camera);
            // Two broken rings are drawn, at heights 0.07 and 0.31 with radii 0.45 and 0.59. Their
            // angles differ by one radian and they spin slowly with the clock.
            if (seen.value.feather() >= 0 && !entity.onGround() && !entity.isInWater()) {
                for (int j = 0; j < 2; j++) {
                    FallMagicMesh.ring(glow, matrix, feet.add(0, 0.07 + j * 0.24, 0), 0.45 + j * 0.14, 0.014,
                            clock * 0.035 + j, 0xB7F9EA, 0.38F, true);
                }
            }
            // ImpactBootsLayer skips the first-person pass, so this ring marks active boots for
            // the local player in first-person view.
            if (seen.value.boots() >= 0 && entity == mc.player && mc.options.getCameraType().isFirstPerson()) {
                FallMagicMesh.ring(glow, matrix, feet.add(0, 0.04, 0), 0.36, 0.012, -clock * 0.025, 0x59E797, 0.26F, true);
            }
        }
        for (Impact impact : impacts) {
            if (impact.value.position().distanceToSqr(camera) > 64.0 * 64.0) {
                continue;
            }
            // Progress over the 22-tick burst; for example, 11 ticks after the landing gives t
            // 0.5.
            double t = Math.clamp((clock - impact.tick) / 22.0, 0.0, 1.0);
            double size = impact.value.scale();
            Vec3 at = impact.value.position().subtract(camera);
            // Alpha fades in over the first twelfth, then fades out. At t 0.04 it is 0.96 × 0.48 ≈
            // 0.46, and at t 0.5 it is 0.5.
            float alpha = (float) ((1.0 - t) * Math.min(1.0, t * 12.0));
            // The outer ring grows from 0.25 to 1.9 times the landing scale while its width
            // shrinks to zero.
            FallMagicMesh.ring(glow, matrix, at, (0.25 + 1.65 * t) * size, 0.065 * (1.0 - t), 0,
                    0x88FFC1, alpha, false);
            FallMagicMesh.ring(glow, matrix, at.add(0, 0.004, 0), (0.12 + 1.05 * t) * size, 0.035 * (1.0 - t),
                    t * 0.6, 0x24BA60, alpha * 0.85F, true);
            // Ten spokes 36° apart rise and fall with sin(t·π), peaking at t 0.5, across three
            // height tiers chosen by i % 3.
            for (int i = 0; i < 10; i++) {
                double a = i * Math.PI / 5.0;
                double r = (0.25 + t) * size;
                Vec3 p = at.add(Math.cos(a) * r, Math.sin(t * Math.PI) * (0.25 + (i % 3) * 0.12), Math.sin(a) * r);
                FallMagicMesh.line(glow, matrix, p, p.add(Math.cos(a) * 0.14, 0.1, Math.sin(a) * 0.14), 0.035, 0xB8FFBF, alpha);
            }
            renderedLandings++;
        }
        buffers.endBatch(FallMagicMesh.GLOW);

        VertexConsumer feathers = buffers.getBuffer(FallMagicMesh.FEATHER);
        // Limits feather emitters to 64 entities per frame, each within 48 blocks.
        int count = 0;
        for (Seen seen : presences.values()) {
            if (seen.value.feather() < 0 || count >= 64) {
                continue;
            }
            Entity entity = level.getEntity(seen.value.entityId());
            if (!(entity instanceof LivingEntity) || state((LivingEntity) entity) == null
                    || entity.distanceToSqr(camera) > 48.0 * 48.0) {
                continue;
            }
            count++;
            Vec3 feet = entity.getPosition(partial).subtract(camera);
            // An entity with a feather value of 32 or more gets 5 feathers; any other non-negative
            // value gets 3.
            int amount = seen.value.feather() >= 32 ? 5 : 3;
            for (int i = 0; i < amount; i++) {
                // Phases are spread evenly around the entity. floorMod(id, 9) adds a per-entity
                // offset so nearby entities do not move in step.
                double a = clock * 0.027 + i * Math.PI * 2.0 / amount + Math.floorMod(entity.getId(), 9);
                double radius = Math.max(0.42, entity.getBbWidth() * 0.60);
                // Height oscillates between 0.17 and 0.72 above the feet as a changes.
                Vec3 at = feet.add(Math.cos(a) * radius, 0.17 + (0.5 + 0.5 * Math.sin(a * 1.5)) * 0.55, Math.sin(a) * radius);
                float scale = entity.onGround() ? 0.12F : 0.19F;
                float angle = (float) (Math.sin(a) * 0.45);
                // The quad corners are first tilted in plane by angle, then rotated by the camera
                // rotation so each feather faces the viewer.
                float[][] xy = {{-scale, -scale}, {scale, -scale}, {scale, scale}, {-scale, scale}};
                for (int j = 0; j < 4; j++) {
                    float x = xy[j][0];
                    float y = xy[j][1];
                    Vector3f offset = new Vector3f((float) (x * Math.cos(angle) - y * Math.sin(angle)),
                            (float) (x * Math.sin(angle) + y * Math.cos(angle)), 0).rotate(event.getCamera().rotation());
                    // UVs map corner 0 to (0,1), corner 1 to (1,1), corner 2 to (1,0) and corner 3
                    // to (0,0), covering the whole feather texture.
                    FallMagicMesh.vertex(feathers, matrix, at.add(offset.x, offset.y, offset.z), 0xD6FFF1,
                            0.82F, j == 0 || j == 3 ? 0.0F : 1.0F, j < 2 ? 1.0F : 0.0F);
                }
                renderedFeathers++;
            }
        }
        buffers.endBatch(FallMagicMesh.FEATHER);
    }

    /**
     * Map.of returns an immutable snapshot; later draws and ticks do not change it.
     */
    public static Map<String, Object> debug() {
        return Map.of(
                "tracked", presences.size(),
                "feathers", renderedFeathers,
                "bootDraws", bootDraws,
                "landings", renderedLandings,
                "receivedLandings", receivedLandings);
    }
}
