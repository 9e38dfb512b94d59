/*
 * Tracks and draws Sky Castle mana engines and forges on the client, keyed by sentinel block
 * position. Each client tick rechecks every tracked Presence against its sentinel block entity,
 * ramps its strength up while it matches and down while it does not, and drops entries that have
 * faded out. Render draws each entry through SkyCastleManaGeometry, with opacity taken from the
 * interpolated strength and the camera distance. A change of client level or a logout clears all
 * entries. Debug reports the same opacity math.
 */
package dev.arcana.magic.skycastle.client;

import dev.arcana.magic.skycastle.OverworldSkyCastleLayout;
import dev.arcana.magic.skycastle.SkyCastleSentinel;
import dev.arcana.util.GuardClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class SkyCastleManaClient {
    static final String FEATURE = "Sky Castle mana engine";
    /**
     * Distance fade for engines, in blocks: full opacity up to 272 and none from 368; forges use
     * 64 to 96 instead.
     */
    private static final double FADE_START = 272, FADE_END = 368;
    private static final Map<BlockPos, Presence> ENGINES = new HashMap<>();
    private static ClientLevel level;
    /**
     * Engine and quad counts from the most recent draw, read by debug.
     */
    private static int lastDrawn, lastQuads;

    private SkyCastleManaClient() {}

    @SubscribeEvent public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(SkyCastleSentinel.TYPE, SkyCastleManaRenderer::new);
    }

    static void observe(SkyCastleSentinel source) {}

    @SubscribeEvent public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // A new world or dimension makes every tracked position meaningless, so the map is emptied
        // and the new level is remembered.
        if (mc.level != level) clear(mc.level);
        if (level == null || mc.isPaused()) return;

        Iterator<Presence> iterator = ENGINES.values().iterator();
        while (iterator.hasNext()) {
            Presence engine = iterator.next();
            // An engine stays present only while its sentinel still matches the recorded room layout.
            boolean present = level.hasChunkAt(engine.sentinel)
                    && level.getBlockState(engine.sentinel).is(SkyCastleSentinel.BLOCK)
                    && level.getBlockEntity(engine.sentinel) instanceof SkyCastleSentinel sentinel
                    && !sentinel.isRemoved() && sentinel.layoutVersion() == engine.layoutVersion
                    && (engine.layoutVersion < 3 || sentinel.roomRole().equals(engine.forge ? "forge" : "engine")
                    && engine.roomCenter.equals(sentinel.roomCenter())
                    && engine.roomRotation == sentinel.roomRotation());
            engine.present = present;
            engine.previousStrength = engine.strength;
            // Strength rises 1/16 per tick while present (16 ticks from 0 to 1) and falls 1/12 per
            // tick while absent (12 ticks back to 0). previousStrength keeps last tick's value for
            // partial-tick interpolation.
            engine.strength = Math.clamp(engine.strength + (present ? 0.0625F : -1F / 12F), 0F, 1F);
            // An entry is removed only once it is both absent and fully faded, so a sentinel that
            // reappears mid-fade ramps back up.
            if (!present && engine.strength <= 0F) iterator.remove();
        }
        if (ENGINES.isEmpty()) { lastDrawn = 0; lastQuads = 0; }
    }

    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { clear(null); }

    private static void clear(ClientLevel next) {
        ENGINES.clear(); level = next; lastDrawn = 0; lastQuads = 0;
    }

    public static Map<String, Object> debug() {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("tracked", ENGINES.size()); out.put("drawn", lastDrawn); out.put("quads", lastQuads);
        var sites = new ArrayList<Map<String, Object>>();
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        for (Presence engine : ENGINES.values()) {
            double distance = camera.distanceTo(engine.core);
            double start = engine.forge ? 64 : FADE_START, end = engine.forge ? 96 : FADE_END;
            // Same fade as in draw but without partial-tick interpolation, so the value can differ
            // slightly from what is on screen.
            double opacity = smooth(engine.strength) * (1 - smooth((distance - start) / (end - start)));
            sites.add(Map.of(
                    "sentinel", engine.sentinel.toShortString(), "version", engine.layoutVersion,
                    "kind", engine.forge ? "forge" : "engine",
                    "phase", engine.present ? engine.strength < 1 ? "forming" : "steady" : "dissolving",
                    "opacity", Math.round(opacity * 100) / 100F, "distance", Math.round(distance),
                    "ribs", engine.anchors.size(), "radius", Math.round(engine.radius * 10) / 10D));
        }
        out.put("sites", sites);
        return out;
    }

    @SubscribeEvent public static void render(RenderLevelStageEvent event) {
        // Drawing happens only in the after-particles stage and only while engines are tracked;
        // GuardClient.draw wraps the work under the feature name.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || ENGINES.isEmpty()) return;
        GuardClient.draw(FEATURE, event.getPoseStack(), () -> draw(event));
    }

    private static void draw(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Skips frames where the tracked level is not the one being rendered, such as before the
        // next tick clears a stale map.
        if (mc.level == null || mc.level != level) return;
        Vec3 camera = event.getCamera().getPosition();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double clock = (double) level.getGameTime() + partial;
        MultiBufferSource.BufferSource buffer = mc.renderBuffers().bufferSource();
        Matrix4f matrix = event.getPoseStack().last().pose();
        lastDrawn = 0; lastQuads = 0;
        for (Presence engine : ENGINES.values()) {
            double distance = camera.distanceTo(engine.core);
            double start = engine.forge ? 64 : FADE_START, end = engine.forge ? 96 : FADE_END;
            if (distance >= end || engine.strength <= 0) continue;
            // Example: an engine at full strength 320 blocks away gives (320-272)/96 = 0.5, which
            // smooths to 0.5, so opacity is 0.5. Entries below 0.004 are skipped.
            double opacity = smooth(engine.previousStrength + (engine.strength - engine.previousStrength) * partial)
                    * (1 - smooth((distance - start) / (end - start)));
            if (opacity <= 0.004) continue;
            lastQuads += SkyCastleManaGeometry.draw(engine, camera, clock, opacity, matrix, buffer,
                    event.getCamera().rotation(), level);
            lastDrawn++;
        }
    }

    /**
     * Clamped smoothstep with zero slope at both ends: 0 stays 0, 0.25 becomes 0.15625, 0.5 stays
     * 0.5, and 1 stays 1.
     */
    private static double smooth(double value) {
        double t = Math.clamp(value, 0, 1);
        return t * t * (3 - 2 * t);
    }

    /**
     * Holds one sentinel's room geometry and layout identity, plus the fading strength that tick
     * updates.
     */
    static final class Presence {
        final BlockPos sentinel;
        final Vec3 core;
        final long seed;
        final double radius;
        final double height;
        final double reach;
        final List<Vec3> anchors;
        final int layoutVersion;
        final boolean forge;
        final BlockPos roomCenter;
        final Rotation roomRotation;
        float previousStrength;
        float strength;
        boolean present = true;

        /**
         * Builds one of three shapes: a forge for version 3+ rooms whose role is forge, a room
         * engine for other version 3+ rooms, or a footprint-scaled engine for older layouts.
         */
        Presence(SkyCastleSentinel source) {
            this.sentinel = source.getBlockPos().immutable();
            this.layoutVersion = source.layoutVersion();
            this.forge = layoutVersion >= 3 && source.roomRole().equals("forge");
            this.roomCenter = source.roomCenter().immutable();
            this.roomRotation = source.roomRotation();
            if (forge) {
                this.core = local(-7.2, 5, 0);
                // Multiplication binds tighter than ^, so the position product is XORed with the
                // variant seed.
                this.seed = source.variantSeed() ^ sentinel.asLong() * 0x9E3779B97F4A7C15L;
                this.radius = 0.9; this.height = 1.8; this.reach = 4;
                this.anchors = List.of(local(-5.65, 4, -4), local(-5.65, 4, 4));
                return;
            }
            if (layoutVersion >= 3) {
                BlockPos center = source.roomCenter();
                // The core sits 9 blocks below the room center; the four anchors lie 15 blocks out
                // along each horizontal axis and 3 below center, turned with the room.
                this.core = Vec3.atCenterOf(center.offset(0, -9, 0));
                this.seed = source.variantSeed() ^ sentinel.asLong() * 0x9E3779B97F4A7C15L;
                this.radius = 5; this.height = 8.5; this.reach = 22;
                this.anchors = java.util.stream.Stream.of(new BlockPos(-15, -3, 0), new BlockPos(15, -3, 0),
                        new BlockPos(0, -3, -15), new BlockPos(0, -3, 15))
                        .map(offset -> Vec3.atCenterOf(center.offset(offset.rotate(source.roomRotation())))).toList();
                return;
            }
            BlockPos origin = sentinel.above();
            BlockPos anchor = OverworldSkyCastleLayout.anchor(origin, "engine");
            BoundingBox bounds = OverworldSkyCastleLayout.bounds(origin, layoutVersion);
            // Footprint is the larger horizontal span of the layout bounds, raised to at least 160
            // for versions above 1. At 160 this gives radius 9.28, height 16.8 and reach 51.2; a
            // version 1 span of 100 gives 5.8, 10.5 and 32.
            double footprint = Math.max(layoutVersion > 1 ? 160 : 0, Math.max(bounds.getXSpan(), bounds.getZSpan()));
            this.core = Vec3.atCenterOf(anchor);
            this.seed = sentinel.asLong() * 0x9E3779B97F4A7C15L;
            this.radius = Math.clamp(footprint * 0.058, 3.3, 15);
            this.height = Math.clamp(footprint * 0.105, 8, 27);
            this.reach = Math.clamp(footprint * 0.32, 13, 78);
            this.anchors = OverworldSkyCastleLayout.engineAnchors(origin, layoutVersion).stream()
                    .map(Vec3::atCenterOf).toList();
        }

        /**
         * Rotates a horizontal offset by roomRotation about the vertical axis; for example,
         * CLOCKWISE_90 turns (1, y, 0) into (0, y, 1).
         */
        Vec3 direction(double x, double y, double z) {
            return switch (roomRotation) {
                case NONE -> new Vec3(x, y, z);
                case CLOCKWISE_90 -> new Vec3(-z, y, x);
                case CLOCKWISE_180 -> new Vec3(-x, y, -z);
                case COUNTERCLOCKWISE_90 -> new Vec3(z, y, -x);
            };
        }
        /**
         * Offsets are measured from the center of the room center block.
         */
        Vec3 local(double x, double y, double z) { return Vec3.atCenterOf(roomCenter).add(direction(x, y, z)); }
    }

    private static Presence newPresence(SkyCastleSentinel source, BlockPos ignored) { return new Presence(source); }
}
