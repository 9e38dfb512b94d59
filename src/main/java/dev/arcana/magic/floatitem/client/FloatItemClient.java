/*
 * Keeps a client-side table of wind effects on dropped items, received as FloatItemVisuals.Wind
 * updates, and uses it to pin those items in place and draw spiral wind trails around them. Each
 * update is stamped with a private tick counter, and its elapsed and remaining times are advanced
 * from that stamp, so entries age without new packets. Client ticks prune stale entries, entity
 * ticks zero the item's motion, and the after-particles render stage draws the nearest entries. A
 * change of client level or a logout empties the table and resets the counter.
 */
package dev.arcana.magic.floatitem.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.arcana.magic.floatitem.FloatItemVisuals;
import dev.arcana.util.GuardClient;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class FloatItemClient {
    /**
     * Pairs a received update with the value of ticks when it arrived. elapsed and remaining shift
     * the sender's figures by the ticks passed since then. An update received at tick 100 with
     * elapsed 5 and remaining 40 reads elapsed 15 and remaining 30 at tick 110.
     */
    private record Wind(FloatItemVisuals.Wind value, long received) {
        double elapsed(double now) { return value.elapsed() + now - received; }
        double remaining(double now) { return value.remaining() - now + received; }
    }

    /**
     * Keyed by entity id. Insertion order lets receive evict the oldest-added entry once 512 are
     * held. Re-putting an id that is already present keeps its old place in that order.
     */
    private static final Map<Integer, Wind> winds = new LinkedHashMap<>();
    private static ClientLevel level;
    /**
     * Counts client ticks only while a level is loaded and the game is not paused. Every Wind
     * stamp and age is measured on this clock.
     */
    private static long ticks;
    /**
     * Number of winds drawn in the most recent frame, reported by debug.
     */
    private static int rendered;
    /**
     * Translucent emissive quads that write colour but not depth and skip back-face culling, so
     * each ribbon shows from both sides.
     */
    private static final RenderType WIND = RenderType.create("arcana_float_item_wind",
        DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 8192, false, true,
        RenderType.CompositeState.builder()
            .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
            .setTextureState(new RenderStateShard.TextureStateShard(
                ResourceLocation.fromNamespaceAndPath("arcana", "textures/arcane/wind_trail.png"), false, false))
            .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
            .setCullState(RenderStateShard.NO_CULL)
            .setWriteMaskState(RenderStateShard.COLOR_WRITE)
            .setOverlayState(RenderStateShard.OVERLAY)
            .createCompositeState(false));

    private FloatItemClient() {}

    @SubscribeEvent public static void setup(FMLClientSetupEvent event) {
        // Queued as setup work, so the receiver is installed from the main thread.
        event.enqueueWork(() -> FloatItemVisuals.clientReceiver(FloatItemClient::receive));
    }

    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { clear(); }

    private static void clear() { winds.clear(); level = null; ticks = 0; rendered = 0; }

    /**
     * Compared by identity, so a dimension change or a new world wipes entries whose entity ids
     * belonged to the old level.
     */
    private static void currentLevel() {
        ClientLevel current = Minecraft.getInstance().level;
        if (level != current) { clear(); level = current; }
    }

    private static void receive(FloatItemVisuals.Wind value) {
        currentLevel();
        // Updates for any dimension other than the current one are dropped.
        if (level == null || !level.dimension().location().equals(value.dimension())) return;
        // A remaining time of exactly zero ends the effect for that entity at once.
        if (value.remaining() == 0) { winds.remove(value.entityId()); return; }
        // Only a new id can cause an eviction; updating a tracked id never shrinks the table.
        if (!winds.containsKey(value.entityId()) && winds.size() >= 512)
            winds.remove(winds.keySet().iterator().next());
        winds.put(value.entityId(), new Wind(value, ticks));
    }

    /**
     * Returns the live item for a wind, or null when the id is unknown, the entity is not an item,
     * is dead or holds an empty stack, or has a different UUID. The UUID check covers an entity id
     * that now belongs to another entity.
     */
    private static ItemEntity item(Wind wind) {
        Entity entity = level == null ? null : level.getEntity(wind.value().entityId());
        return entity instanceof ItemEntity item && item.isAlive() && !item.getItem().isEmpty()
            && item.getUUID().equals(wind.value().uuid()) ? item : null;
    }

    @SubscribeEvent public static void tick(ClientTickEvent.Post event) {
        currentLevel();
        if (level == null || Minecraft.getInstance().isPaused()) return;
        ticks++;
        // Drops a wind once its time runs out, or 80 ticks after its last update, or when its item
        // cannot be resolved more than 8 ticks after that update. The 8 ticks give the entity time
        // to appear after the packet.
        winds.values().removeIf(w -> w.remaining(ticks) <= 0
            || ticks - w.received() > 80
            || ticks - w.received() > 8 && item(w) == null);
    }

    @SubscribeEvent public static void beforeTick(EntityTickEvent.Pre event) {
        steady(event.getEntity());
    }

    @SubscribeEvent public static void afterTick(EntityTickEvent.Post event) {
        steady(event.getEntity());
    }

    /**
     * Called both before and after each entity tick, so motion added during the tick is cleared as
     * well. Pinning starts once the wind has run 12 ticks and stops when its time is up; before
     * that the item moves normally.
     */
    private static void steady(Entity entity) {
        // Only client-side items are pinned here.
        if (!(entity instanceof ItemEntity item) || !item.level().isClientSide) return;
        Wind wind = winds.get(item.getId());
        if (wind != null && wind.value().uuid().equals(item.getUUID())
            && wind.elapsed(ticks) >= 12 && wind.remaining(ticks) > 0)
            item.setDeltaMovement(Vec3.ZERO);
    }

    @SubscribeEvent public static void render(RenderLevelStageEvent event) {
        // Drawn only at the after-particles stage, passed through GuardClient.draw together with
        // the frame's pose stack.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES)
            GuardClient.draw("Float Item (effects)", event.getPoseStack(),
                () -> draw(event));
    }

    private static void draw(RenderLevelStageEvent event) {
        currentLevel();
        // Reset first, so an empty table or a missing level reports zero.
        rendered = 0;
        if (level == null || winds.isEmpty()) return;
        Vec3 camera = event.getCamera().getPosition();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Fractional clock, so the animation moves smoothly between ticks.
        double clock = ticks + partial;
        MultiBufferSource.BufferSource buffer = Minecraft.getInstance().renderBuffers().bufferSource();
        VertexConsumer vertices = buffer.getBuffer(WIND);
        Matrix4f matrix = event.getPoseStack().last().pose();
        // Keeps only resolvable items within 48 blocks of the camera, sorted nearest first and
        // capped at 96 per frame.
        List<Wind> visible = winds.values().stream()
            .filter(w -> item(w) != null && item(w).distanceToSqr(camera) < 48.0 * 48.0)
            .sorted(Comparator.comparingDouble(w -> item(w).distanceToSqr(camera)))
            .limit(96).toList();
        for (Wind wind : visible) {
            ItemEntity item = item(wind);
            double age = wind.elapsed(clock);
            // Fades in over the first 7 ticks of the wind and out over its last 12. At age 3.5
            // with 6 ticks remaining, alpha is 0.5 × 0.5 = 0.25.
            float alpha = (float) (Math.clamp(age / 7.0, 0, 1)
                * Math.clamp(wind.remaining(clock) / 12.0, 0, 1));
            if (alpha <= 0) continue;
            // Interpolated between the last two tick positions, then made relative to the camera.
            Vec3 at = new Vec3(
                Mth.lerp(partial, item.xo, item.getX()),
                Mth.lerp(partial, item.yo, item.getY()),
                Mth.lerp(partial, item.zo, item.getZ())).subtract(camera);
            // The low 8 bits of the UUID hash offset the phase by up to 10.2 radians, so
            // neighbouring items do not swirl in step.
            double phase = clock * 0.14 + (wind.value().uuid().hashCode() & 255) * 0.04;
            // Three strands 120 degrees apart, each a 24-segment ribbon that follows point from t
            // = 0 to 1.
            for (int strand = 0; strand < 3; strand++) for (int segment = 0; segment < 24; segment++) {
                double a = segment / 24.0, b = (segment + 1) / 24.0;
                Vec3 p = point(at, a, phase + strand * Math.PI * 2 / 3);
                Vec3 q = point(at, b, phase + strand * Math.PI * 2 / 3);
                // Ribbon height is 0.018 at either end and peaks at 0.043 mid-strand.
                double thickness = 0.018 + 0.025 * Math.sin(a * Math.PI);
                // The sine taper keeps the ends dim, about 0.22 of full, and the middle bright.
                // Strand 0 is brighter and whiter than the other two.
                float fade = alpha * (float) Math.sin((.07 + a * .86) * Math.PI) * (strand == 0 ? .82f : .5f);
                face(vertices, matrix, p, p.add(0, thickness, 0), q.add(0, thickness, 0), q,
                    strand == 0 ? 0xf1ffff : 0x9cddd9, fade);
            }
            // Five motes, each a fifth of a cycle apart, rise from 0.65 below the item up to its
            // centre while spreading outward. A cycle lasts 1/0.022, about 45 ticks.
            for (int i = 0; i < 5; i++) {
                double t = (clock * 0.022 + i / 5.0) % 1;
                double angle = phase * 0.6 + i * 2.4;
                Vec3 p = at.add(Math.cos(angle) * (0.13 + t * 0.2), -0.65 + t * 0.65,
                    Math.sin(angle) * (0.13 + t * 0.2));
                double r = 0.012 + 0.008 * Math.sin(t * Math.PI);
                // Two crossed quads per mote, so it shows from any horizontal direction.
                face(vertices, matrix, p.add(-r, -r, 0), p.add(r, -r, 0), p.add(r, r, 0), p.add(-r, r, 0),
                    0xdcfff9, alpha * (float) Math.sin(t * Math.PI));
                face(vertices, matrix, p.add(0, -r, -r), p.add(0, -r, r), p.add(0, r, r), p.add(0, r, -r),
                    0xdcfff9, alpha * (float) Math.sin(t * Math.PI));
            }
            rendered++;
        }
        // Flushes this render type now, so the quads are drawn within this stage.
        buffer.endBatch(WIND);
    }

    /**
     * Makes one full turn per strand: as t goes from 0 to 1, the radius widens from 0.085 to 0.315
     * and the height climbs from 0.68 below the item to 0.02 above it.
     */
    private static Vec3 point(Vec3 at, double t, double phase) {
        double angle = phase + t * Math.PI * 2;
        double radius = .085 + .23 * t;
        return at.add(Math.cos(angle) * radius, -.68 + t * .7, Math.sin(angle) * radius);
    }

    /**
     * Emits corners a, b, c and d in that order, with UVs spanning the whole texture.
     */
    private static void face(VertexConsumer v, Matrix4f m, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
        int color, float alpha) {
        vertex(v, m, a, 0, 0, color, alpha);
        vertex(v, m, b, 0, 1, color, alpha);
        vertex(v, m, c, 1, 1, color, alpha);
        vertex(v, m, d, 1, 0, color, alpha);
    }

    private static void vertex(VertexConsumer v, Matrix4f m, Vec3 p, float u, float vv,
        int color, float alpha) {
        // Colour is unpacked from 0xRRGGBB, and alpha is scaled to 0–255 and clamped. The light
        // value is full block and sky light, so the trails stay bright whatever the surroundings.
        v.addVertex(m, (float) p.x, (float) p.y, (float) p.z)
            .setColor((color >> 16) & 255, (color >> 8) & 255, color & 255,
                Math.clamp((int) (alpha * 255), 0, 255))
            .setUv(u, vv).setOverlay(OverlayTexture.NO_OVERLAY).setLight(0x00f000f0)
            .setNormal(0, 1, 0);
    }

    /**
     * Debug snapshot with the table size and the last frame's draw count. For each wind whose item
     * resolves, it also lists id, UUID, remaining ticks on the current clock, tier and position.
     */
    public static Map<String, Object> debug() {
        return Map.of("tracked", winds.size(), "rendered", rendered,
            "items", winds.values().stream().filter(w -> item(w) != null)
                .map(w -> Map.of("id", w.value().entityId(), "uuid", w.value().uuid().toString(),
                    "remaining", w.remaining(ticks), "tier", w.value().tier(),
                    "position", List.of(item(w).getX(), item(w).getY(), item(w).getZ())))
                .toList());
    }
}
