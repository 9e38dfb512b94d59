/*
 * Keeps one View per player UUID on the client, filled by server packets through receive. The
 * views are used three ways: the breathe handler grants local water breathing while a fresh active
 * state exists, the client tick fades each view's opacity and drops finished views, and the render
 * stage draws a rippling film sphere with three small rising bubbles at each visible head. follow
 * clears every view whenever the client level object changes, and logout clears them too. In both
 * breathing and fading, a state counts as stale once it is more than 60 game ticks old.
 */
package dev.arcana.magic.airbubble.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.animation.pal.BoneTransformService;
import dev.arcana.magic.airbubble.AirBubbleVisuals;
import dev.arcana.magic.fire.client.FireGeometry;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.entity.living.LivingBreatheEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Draws one translucent, living sphere per tracked breather without simulating or mixing physics. */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class AirBubbleClient {
    /**
     * Keyed by player UUID; receive limits it to 128 entries.
     */
    private static final Map<UUID, View> VIEWS = new HashMap<>();
    private static ClientLevel level;
    /**
     * Built lazily on the first draw and reused afterwards.
     */
    private static RenderType film;
    private AirBubbleClient() {}

    private static final class View {
        /**
         * received is the game time of the last packet. seen records that the player entity was
         * found at least once. previous and amount are last tick's and this tick's opacity in
         * 0..1, used for interpolation. head and size keep the last known placement, so a fading
         * bubble stays put after its entity disappears.
         */
        AirBubbleVisuals.State state; long received; boolean seen;
        float previous, amount; Vec3 head; double size = 1;
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent e) {
        e.enqueueWork(() -> AirBubbleVisuals.client(AirBubbleClient::receive));
    }
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        VIEWS.clear(); level = null;
    }

    private static void follow() {
        ClientLevel current = Minecraft.getInstance().level;
        // The levels are compared by identity, so a new level object (dimension change or
        // reconnect) discards views from the old one.
        if (level != current) { VIEWS.clear(); level = current; }
    }
    private static void receive(AirBubbleVisuals.State state) {
        follow();
        if (level == null || !level.dimension().location().equals(state.dimension())) return;
        // An inactive state creates no new view. For a known player it replaces the state so the
        // fade-out begins.
        if (!state.active() && !VIEWS.containsKey(state.player())) return;
        // Once 128 players are tracked, new players are ignored but existing views still update.
        if (VIEWS.get(state.player()) == null && VIEWS.size() >= 128) return;
        View view = VIEWS.computeIfAbsent(state.player(), ignored -> new View());
        view.state = state; view.received = level.getGameTime();
    }
    private static Player player(View view) {
        Entity entity = level.getEntity(view.state.entity());
        // The UUID check stops a reused entity id from attaching the bubble to another player.
        // Dead, spectating or missing players give null.
        return entity instanceof Player player && player.getUUID().equals(view.state.player())
                && player.isAlive() && !player.isSpectator() ? player : null;
    }

    // The same packet owns breath locally, so bubble visuals and oxygen cannot diverge.
    @SubscribeEvent
    public static void breathe(LivingBreatheEvent event) {
        LivingEntity player = event.getEntity();
        // This runs for any client-side entity whose UUID has a view, not only the local player.
        // The 60-tick limit allows about three missed one-second resends.
        if (!player.level().isClientSide || !player.isEyeInFluid(FluidTags.WATER)) return;
        follow(); View view = VIEWS.get(player.getUUID());
        if (view == null || !view.state.active() || level.getGameTime() - view.received > 60) return;
        event.setCanBreathe(true);
        event.setConsumeAirAmount(0);
        // The refill is a fixed 4 here, whatever tier the server used.
        event.setRefillAirAmount(Math.max(4, event.getRefillAirAmount()));
    }
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        Guard.run("Air Bubble effects", () -> {
            follow();
            // While paused, opacity does not change and no view is removed.
            if (level == null || Minecraft.getInstance().isPaused()) return;
            VIEWS.values().removeIf(view -> {
                Player player = player(view);
                boolean refresh = view.state.active()
                        && level.getGameTime() - view.received <= 60 && (player != null || !view.seen);
                view.seen |= player != null; view.previous = view.amount;
                // Fading in at 0.10 per tick reaches 1 in 10 ticks. Fading out at 0.055 per tick
                // drops from 1 to 0 in 19 ticks.
                view.amount = Math.clamp(view.amount + (refresh ? 0.10F : -0.055F), 0F, 1F);
                // Both values must be zero before removal, so the last interpolated frame reaches
                // zero. For example, 0.03 to 0 keeps the view for one more tick, and it is removed
                // when 0 to 0 follows.
                return !refresh && view.amount == 0F && view.previous == 0F;
            });
        });
    }
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        GuardClient.draw("Air Bubble effects", event.getPoseStack(), () -> draw(event));
    }

    private static void draw(RenderLevelStageEvent event) {
        follow(); if (level == null || VIEWS.isEmpty()) return;
        var mc = Minecraft.getInstance();
        Vec3 camera = event.getCamera().getPosition();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double t = (double) level.getGameTime() + partial;
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        if (film == null) {
            film = FireGeometry.material("arcana_air_bubble_film", "bubble_film", false);
        }
        VertexConsumer vc = buffers.getBuffer(film);
        Matrix4f matrix = event.getPoseStack().last().pose();

        for (View view : VIEWS.values()) {
            Player player = player(view);
            if (player != null) {
                // Default placement: the eye position lowered by 0.08 times the player's scale.
                view.head = player.getEyePosition(partial).add(0, -0.08 * player.getScale(), 0);
                view.size = player.getScale();
                // If a third-person head bone is available, the centre moves 0.25 scaled units
                // along the bone's down axis, and the bone's y scale sets the size.
                BoneTransformService.INSTANCE.latest(player, "head").filter(b -> !b.firstPerson())
                        .ifPresent(b -> {
                            var down = new Vector3f(0, -0.25F * b.scale().y, 0).rotate(b.orientation());
                            view.head = b.position().add(down.x, down.y, down.z);
                            view.size = Math.abs(b.scale().y);
                        });
            }
            // The squared compare skips views farther than 96 blocks without a square root.
            if (view.head == null || view.head.distanceToSqr(camera) > 96.0 * 96.0) continue;
            // The local player's own bubble is hidden in first person.
            if (player == mc.player && mc.options.getCameraType().isFirstPerson()) continue;

            float amount = view.previous + (view.amount - view.previous) * partial;
            // Smoothstep: amount 0.2 gives 0.104, 0.5 gives 0.5 and 1 gives 1.
            double ease = amount * amount * (3 - 2 * amount);
            // The low 16 bits of the UUID give each player a fixed phase offset, so the ripples of
            // different bubbles do not move in step.
            double seed = (view.state.player().getLeastSignificantBits() & 0xffffL) * 0.017;
            // With size 1 the radius grows from 0.4368 at ease 0 to 0.56 at full ease.
            double radius = 0.56 * view.size * (0.78 + 0.22 * ease);
            Vec3 center = view.head.subtract(camera);

            sphere(vc, matrix, center, radius, t, seed, (float) ease, 18, 32);
            // Three small bubbles rise along the film and fade in and out over each cycle.
            for (int i = 0; i < 3; i++) {
                double turn = t * (0.008 + i * 0.0037) + seed + i * 1.7;
                // swim is the fractional part of turn and cycles 0..1. For bubble 0 at 0.008 per
                // tick, one cycle lasts 125 ticks.
                double swim = turn - Math.floor(turn);
                // The sine is zero at both ends of a cycle, so each bubble appears and vanishes
                // without popping; it peaks at 0.65 times ease.
                float alpha = (float) (Math.sin(swim * Math.PI) * ease * 0.65);
                double phase = seed + i * 2.27 + swim * 0.75;
                // Each small bubble rises from -0.8 to +0.8 radius and drifts 0.75 radians around
                // the film during one cycle.
                Vec3 inside = center.add(Math.cos(phase) * radius,
                        (swim - 0.5) * radius * 1.6, Math.sin(phase) * radius);
                // The small bubbles have radii of 0.042, 0.050 and 0.058 of the main radius, on a
                // coarse 6 by 10 mesh.
                sphere(vc, matrix, inside, radius * (0.042 + i * 0.008), t, seed + i, alpha, 6, 10);
            }
        }
        // All spheres go into one film buffer, which is flushed once after the loop.
        buffers.endBatch(film);
    }

    private static void sphere(VertexConsumer vc, Matrix4f m, Vec3 center, double radius,
            double t, double seed, float alpha, int rings, int pies) {
        // Each latitude band and longitude slice emits one quad of four corners, so the main
        // sphere has 18 times 32, or 576, quads.
        for (int y = 0; y < rings; y++)
            for (int x = 0; x < pies; x++) {
                corner(vc, m, center, radius, t, seed, alpha, y, x, rings, pies);
                corner(vc, m, center, radius, t, seed, alpha, y + 1, x, rings, pies);
                corner(vc, m, center, radius, t, seed, alpha, y + 1, x + 1, rings, pies);
                corner(vc, m, center, radius, t, seed, alpha, y, x + 1, rings, pies);
            }
    }

    private static void corner(VertexConsumer vc, Matrix4f m, Vec3 center, double radius,
            double t, double seed, float alpha, int y, int x, int rings, int pies) {
        // v runs from pole to pole over 0..π and u around over 0..2π. x equal to pies lands on 2π,
        // the same point as 0, which closes the seam.
        double v = Math.PI * y / rings, u = Math.PI * 2 * x / pies;
        Vec3 normal = new Vec3(Math.sin(v) * Math.cos(u), Math.cos(v), Math.sin(v) * Math.sin(u));
        // Two travelling sine waves bend the surface by at most 1.8% of the radius.
        double wave = Math.sin(u * 3 + t * 0.027 + seed) * Math.sin(v * 2 + t * 0.019 + seed * 0.7);
        Vec3 position = center.add(normal.scale(radius * (1 + wave * 0.018)));
        // center is already relative to the camera, so position.normalize() is the view direction.
        // Edges seen side-on get rim near 1, giving alpha from 0.035 face-on up to 0.555 at the
        // rim.
        double rim = Math.pow(1 - Math.abs(normal.dot(position.normalize())), 2.4);
        // Light comes from a fixed direction, and the exponent of 28 shrinks the highlight to a
        // small spot.
        double highlight = Math.pow(Math.max(0, normal.dot(new Vec3(-0.45, 0.7, -0.55).normalize())), 28);
        float alphaV = (float) (alpha * (0.035 + rim * 0.52 + highlight * 0.60));
        int rgb = highlight > 0.2 ? 0xE7FFFF : 0x85DCE9;
        // The texture coordinates drift slowly with game time, so the film pattern creeps over the
        // surface.
        FireGeometry.vertex(vc, m, position, (float) (2.0 * x / pies + t * 0.001),
                (float) (1.0 * y / rings + t * 0.0008), rgb, alphaV);
    }

    public static Map<String, Object> debug() {
        Map<String, Object> rows = new LinkedHashMap<>();
        for (var entry : VIEWS.entrySet()) {
            View view = entry.getValue();
            // String.valueOf turns a head that was never placed into the text "null".
            rows.put(entry.getKey().toString(), Map.of("active", view.state.active(),
                    "opacity", view.amount, "head", String.valueOf(view.head)));
        }
        return rows;
    }
}
