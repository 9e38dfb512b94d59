/*
 * Keeps a table of rupture visual states received through RuptureVisuals, keyed by entity UUID,
 * and uses it both to change how those mobs look and to draw extra effects around them. Incoming
 * states are filtered to the current dimension and capped in number. The table is wiped whenever
 * the client level changes or the player logs out, and a client tick prunes entries 90 ticks after
 * their end or ash time. The public active, scale, tint and glow methods derive fades from each
 * state's born and ash ticks. After particles, render draws a portal gate at each state's
 * entrance, ash flakes for ashing mobs and drifting veins for living ones, in two material passes.
 */
package dev.arcana.magic.king.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.fire.client.FireGeometry;
import dev.arcana.magic.king.KingShapes;
import dev.arcana.magic.king.RuptureVisuals;
import dev.arcana.magic.rebirth.client.RebirthGeometry;
import dev.arcana.util.GuardClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/** Client-side tracking, timing and rendering of rupture mob visuals. */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class RuptureMobClient {
    /**
     * Holds at most 192 entries, because receive adds new keys only below that size while
     * replacing existing ones freely.
     */
    private static final Map<UUID, RuptureVisuals.State> STATES = new HashMap<>();
    /**
     * Level the table belongs to; current() compares it with the client's live level, so a change
     * of level drops every stored state.
     */
    private static ClientLevel level;
    /**
     * Translucent entity material over a plain block texture, used for the dark portal disc and
     * the ash flakes in pass 0.
     */
    private static final RenderType ASH = RenderType.entityTranslucent(
        ResourceLocation.withDefaultNamespace("textures/block/gray_concrete.png")
    );

    private RuptureMobClient() {}

    /**
     * Uses reference comparison, so any different ClientLevel instance clears the table, and so
     * does the level becoming null.
     */
    private static void current() {
        var next = Minecraft.getInstance().level;
        if (level != next) {
            STATES.clear();
            level = next;
        }
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent e) {
        // Registration goes through enqueueWork so the handler is installed on the main thread
        // rather than during parallel setup.
        e.enqueueWork(() -> RuptureVisuals.client(RuptureMobClient::receive));
    }

    /**
     * States for another dimension are dropped. An update for an entity already tracked is always
     * accepted, but a new entity is accepted only while fewer than 192 are tracked, so further
     * distinct mobs are ignored until pruning frees room.
     */
    private static void receive(RuptureVisuals.State state) {
        current();
        if (level != null
            && state.dimension().equals(level.dimension().location())
            && (STATES.containsKey(state.entity()) || STATES.size() < 192)) {
            STATES.put(state.entity(), state);
        }
    }

    /**
     * Interpolated game time in ticks: tick 1000 with a partial tick of 0.25 gives 1000.25.
     * Returns 0 when no level is loaded.
     */
    private static double now() {
        return level == null
            ? 0
            : level.getGameTime()
                + Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
    }

    public static boolean active(Entity entity) {
        current();
        return STATES.containsKey(entity.getUUID());
    }

    /**
     * Ash progress for a state. A negative ash tick means the mob is not turning to ash and yields
     * 0; otherwise the ratio fed to smooth reaches 1 at 36 ticks after the ash tick.
     */
    private static double ash(RuptureVisuals.State state, double time) {
        return state.ash() < 0
            ? 0
            : KingShapes.smooth((time - state.ash()) / 36.0);
    }

    /**
     * Size multiplier that starts at 0.35, grows toward 1.0 over 28 ticks after an 8-tick delay
     * from born, then shrinks with ash progress. Untracked entities keep scale 1.
     */
    public static float scale(LivingEntity entity) {
        var state = STATES.get(entity.getUUID());
        if (state == null) {
            return 1f;
        }
        var time = now();
        var growth = KingShapes.smooth((time - state.born() - 8.0) / 28.0);
        // The 0.001 floor keeps the multiplier from reaching zero or going negative when ash
        // progress is at or above 1.
        var shrink = Math.max(0.001, 1 - ash(state, time));
        // With growth 0.5 and no ash, the result is 0.35 + 0.325 = 0.675.
        return (float) ((0.35 + growth * 0.65) * shrink);
    }

    /**
     * Keeps the original alpha byte, scaled by a 10-tick fade-in that starts 8 ticks after born
     * and by 1 minus ash progress. It replaces the colour with a fixed hue whose tint factor drops
     * from 1 to 0.6 as ash completes. For example, original alpha 255 with fade 1 and ash 0.5
     * gives 127.
     */
    public static int tint(LivingEntity entity, int original) {
        var state = STATES.get(entity.getUUID());
        if (state == null) {
            return original;
        }
        var ash = ash(state, now());
        var fade = KingShapes.smooth((now() - state.born() - 8.0) / 10.0);
        var alpha = (int) ((original >>> 24) * fade * (1 - ash));
        var rgb = FireGeometry.tint(0xc38aef, 1 - ash * 0.4);
        return (alpha << 24) | rgb;
    }

    /**
     * Extra glow colour carrying its strength in the alpha byte; 0 for untracked entities.
     */
    public static int glow(LivingEntity entity) {
        var state = STATES.get(entity.getUUID());
        if (state == null) {
            return 0;
        }
        var time = now();
        var seed = KingShapes.random(entity.getUUID().getLeastSignificantBits());
        // Pulses between 0.12 and 0.26. The UUID-derived seed gives each mob its own speed and
        // phase, so neighbours don't flash in step. At full appear and no ash, this caps alpha
        // near 66.
        var pulse = 0.19 + 0.07 * Math.sin(time * (0.045 + seed * 0.023) + seed * 12.0);
        var appear = KingShapes.smooth((time - state.born() - 8.0) / 10.0);
        var alpha = (int) (255 * pulse * appear * (1 - ash(state, time)));
        return (alpha << 24) | 0x9d62f5;
    }

    /**
     * Removes states 90 ticks after their end: the until tick for living mobs, or the ash tick
     * once ashing has started. Ash effects last at most 78 ticks, so they finish before removal.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        current();
        if (level != null) {
            STATES.values()
                .removeIf(
                    state -> level.getGameTime()
                        > (state.ash() < 0 ? state.until() : state.ash()) + 90
                );
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Only the after-particles stage draws, so the effects are emitted once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        GuardClient.draw("King spell effects", event.getPoseStack(), () -> {
            current();
            if (level == null || STATES.isEmpty()) {
                return;
            }
            // Maps tracked UUIDs to entities currently being rendered, so live positions can
            // replace the position stored in the state.
            var entities = new HashMap<UUID, Entity>();
            for (var entity : level.entitiesForRendering()) {
                if (STATES.containsKey(entity.getUUID())) {
                    entities.put(entity.getUUID(), entity);
                }
            }
            var time = level.getGameTime()
                + event.getPartialTick().getGameTimeDeltaPartialTick(false);
            var camera = event.getCamera().getPosition();
            var matrix = event.getPoseStack().last().pose();
            var buffers = Minecraft.getInstance().renderBuffers().bufferSource();
            // Pass 0 emits in the ash material and pass 1 in the glow material. endBatch after
            // each pass flushes that material before the next one begins, and each helper checks
            // pass to emit only its share.
            for (int pass = 0; pass < 2; pass++) {
                var material = pass == 0 ? ASH : RebirthGeometry.glow("light_orb");
                var buffer = buffers.getBuffer(material);
                for (var state : STATES.values()) {
                    var entity = entities.get(state.entity());
                    // Uses the interpolated entity position when the entity is loaded, otherwise
                    // the state's stored position, so ash still falls where an unloaded mob was.
                    var at = entity == null
                        ? state.at()
                        : entity.getPosition(
                            event.getPartialTick().getGameTimeDeltaPartialTick(false)
                        );
                    // Skips states more than 128 blocks from the camera, compared as squares to
                    // avoid a square root.
                    if (at.distanceToSqr(camera) > 128 * 128) {
                        continue;
                    }
                    var seed = state.entity().getLeastSignificantBits();
                    // The gate is drawn for ashing and living states alike, before the branch
                    // below.
                    gate(buffer, matrix, state, time, camera, pass);
                    var ashing = state.ash() >= 0;
                    if (ashing) {
                        var age = time - state.ash();
                        // The 78-tick window covers the latest flake, which starts up to 20 ticks
                        // late and lives up to 53 ticks, ending by tick 73.
                        if (age < 0 || age > 78.0) {
                            continue;
                        }
                        for (int i = 0; i < 64; i++) {
                            // Each of the 64 flakes derives its timing, size and path from the
                            // UUID seed mixed with distinct multipliers, so the same mob produces
                            // the same ash every frame.
                            var fall = KingShapes.random(seed + i * 7919L);
                            var start = fall * 20.0;
                            var life = 26 + KingShapes.random(seed + i * 313L) * 27;
                            var local = age - start;
                            if (local < 0 || local > life) {
                                continue;
                            }
                            var unit = local / life;
                            var angle = KingShapes.random(seed + i * 53L) * Math.PI * 2;
                            var drift = 0.012 + fall * 0.024;
                            var origin = at.add(
                                (KingShapes.random(seed + i * 97L) - 0.5) * state.width(),
                                0.12 + KingShapes.random(seed + i * 211L) * state.height(),
                                (KingShapes.random(seed + i * 419L) - 0.5) * state.width()
                            );
                            // Horizontal drift grows linearly with local age along the flake's
                            // angle, plus a small sideways wobble. Vertically the flake arcs up by
                            // a sine over its life while sinking 0.012 per tick.
                            var position = origin.add(
                                Math.cos(angle) * drift * local + Math.sin(local * 0.09 + fall * 13) * 0.12,
                                Math.sin(unit * Math.PI) * (0.35 + fall) - local * 0.012,
                                Math.sin(angle) * drift * local
                            );
                            // Fades in over the first 4 ticks and fades out across the last 55
                            // percent of its life.
                            var alpha = (float) (KingShapes.smooth(local / 4.0)
                                * (1 - KingShapes.smooth((unit - 0.45) / 0.55)));
                            // Pass 0 draws the flake itself; in pass 1 only every fifth flake, 13
                            // of the 64, gets a short glowing streak.
                            if (pass == 0) {
                                flake(
                                    buffer,
                                    matrix,
                                    position.subtract(camera),
                                    (0.026 + fall * 0.055) * (1 - unit * 0.6),
                                    local * (0.03 + fall * 0.07),
                                    fall < 0.25 ? 0x9c73bc : 0x79717f,
                                    alpha
                                );
                            } else if (i % 5 == 0) {
                                KingGeometry.tube(
                                    buffer,
                                    matrix,
                                    List.of(position.add(0, -0.13, 0), position, position.add(0.025, 0.1, 0.025)),
                                    0.025,
                                    0xb482f5,
                                    alpha * 0.6F,
                                    camera,
                                    local,
                                    0,
                                    1
                                );
                            }
                        }
                        // Ashing mobs skip the veins.
                        continue;
                    }
                    // Veins need a loaded entity and are drawn only in the glow pass.
                    if (entity == null || pass != 1) {
                        continue;
                    }
                    var life = time - state.born();
                    // Fades in over 18 ticks from born and out over the last 35 ticks before
                    // until.
                    var alpha = (float) (KingShapes.smooth(life / 18.0)
                        * KingShapes.smooth((state.until() - time) / 35.0));
                    for (int i = 0; i < 4; i++) {
                        var step = KingShapes.random(seed + i * 137L);
                        // Each of the 4 veins loops with its own period of 29 to 44 ticks, offset
                        // by step times 37 so the veins start at different points.
                        var local = (time + step * 37) % (29 + step * 15);
                        var unit = local / (29 + step * 15);
                        var angle = step * 6.28 + unit * 2.3;
                        var veins = new ArrayList<Vec3>();
                        // Seven points span one radian around a circle of 0.7 times the width and
                        // climb 12 percent of the height. Each vein is therefore a short rising
                        // arc, placed at unit times the mob's height.
                        for (int v = 0; v < 7; v++) {
                            var along = v / 6.0;
                            veins.add(
                                at.add(
                                    Math.cos(angle + along) * state.width() * 0.7,
                                    state.height() * (unit + along * 0.12),
                                    Math.sin(angle + along) * state.width() * 0.7
                                )
                            );
                        }
                        // Alpha is multiplied by sin(unit times pi), so each vein is invisible at
                        // the start and end of its loop and brightest halfway.
                        KingGeometry.tube(
                            buffer,
                            matrix,
                            veins,
                            0.027,
                            0xaf78ed,
                            (float) (alpha * 0.5 * Math.sin(unit * Math.PI)),
                            camera,
                            local,
                            0,
                            1
                        );
                    }
                }
                buffers.endBatch(material);
            }
        });
    }

    /**
     * Draws the entrance portal for 56 ticks after born, in both passes: a dark lens-shaped disc
     * in pass 0, and a glowing rim with outward streams in pass 1.
     */
    private static void gate(
        VertexConsumer buffer,
        Matrix4f matrix,
        RuptureVisuals.State state,
        double time,
        Vec3 camera,
        int pass
    ) {
        var age = time - state.born();
        if (age < 0 || age > 56.0) {
            return;
        }
        // The portal opens over the first 10 ticks and closes from tick 36 to tick 56. Once ashing
        // starts, it also collapses over 12 ticks.
        var open = KingShapes.smooth(age / 10.0);
        var close = 1 - KingShapes.smooth((age - 36.0) / 20.0);
        if (state.ash() >= 0) {
            close *= 1 - KingShapes.smooth((time - state.ash()) / 12.0);
        }
        var appear = open * close;
        // Stops once the portal is nearly invisible, so no faded geometry is emitted.
        if (appear < 0.001) {
            return;
        }
        // The portal stands 0.65 taller than the mob, centred half that height above the entrance.
        // Its width scales with appear, and its height shrinks to 70 percent as appear drops.
        var portalHeight = state.height() + 0.65;
        var width = (state.width() * 0.72 + 0.38) * appear;
        var height = portalHeight * (0.7 + 0.3 * appear);
        var center = state.entrance().add(0, portalHeight * 0.5, 0);
        var side = KingShapes.right(state.direction());
        var seed = state.entity().getLeastSignificantBits();
        var ring = new ArrayList<Vec3>();
        // 49 points for theta from 0 to 2π in steps of π/24, so the first and last points coincide
        // and the rim tube closes. The two sine terms wobble the radius by up to about 7 percent,
        // animated by age.
        for (int i = 0; i <= 48; i++) {
            var theta = Math.PI * i / 24.0;
            var irregular = 1
                + 0.045 * Math.sin(theta * 7 + age * 0.13 + KingShapes.random(seed) * 8)
                + 0.025 * Math.sin(theta * 13 - age * 0.07);
            ring.add(
                center.add(side.scale(Math.cos(theta) * width * irregular))
                    .add(0, Math.sin(theta) * height * 0.5 * irregular, 0)
            );
        }
        if (pass == 0) {
            // Four concentric shells times 48 segments times two faces makes 384 quads, each
            // emitted as four vertices to suit the quad-based material.
            for (int shell = 0; shell < 4; shell++) {
                for (int i = 0; i < ring.size() - 1; i++) {
                    for (var face : new int[] { -1, 1 }) {
                        var inner = shell / 4.0;
                        var outer = (shell + 1) / 4.0;
                        var p0 = portalSurface(center, ring.get(i), state.direction(), inner, face);
                        var p1 = portalSurface(center, ring.get(i + 1), state.direction(), inner, face);
                        var p2 = portalSurface(center, ring.get(i + 1), state.direction(), outer, face);
                        var p3 = portalSurface(center, ring.get(i), state.direction(), outer, face);
                        for (var point : List.of(p0, p1, p2, p3)) {
                            FireGeometry.vertex(
                                buffer,
                                matrix,
                                point.subtract(camera),
                                0.5f,
                                0.5f,
                                0x130822,
                                (float) (appear * 0.95)
                            );
                        }
                    }
                }
            }
            return;
        }
        // A thick outer rim and a thin bright core are drawn as two tubes along the same ring.
        KingGeometry.tube(
            buffer,
            matrix,
            ring,
            0.09 * appear,
            0x9b51ed,
            (float) (appear * 0.8),
            camera,
            age,
            0,
            1
        );
        KingGeometry.tube(buffer, matrix, ring, 0.024 * appear, 0xe8cdff, (float) appear, camera, age, 0, 1);
        // Five streams start on the rim at angles that rotate with age. Each rises 0.5, sways
        // sideways and bends forward along the facing direction by up to 0.35.
        for (int i = 0; i < 5; i++) {
            var phase = KingShapes.random(seed + i * 37L);
            var angle = phase * 6.28 + age * (0.035 + phase * 0.035);
            var origin = center.add(side.scale(Math.cos(angle) * width))
                .add(0, Math.sin(angle) * height * 0.5, 0);
            var stream = new ArrayList<Vec3>();
            for (int length = 0; length < 9; length++) {
                var unit = length / 8.0;
                stream.add(
                    origin.add(
                        side.scale(Math.sin(unit * 3 + phase * 7) * 0.13 * unit)
                    ).add(0, unit * 0.5, 0).add(state.direction().scale(unit * unit * 0.35))
                );
            }
            KingGeometry.tube(
                buffer,
                matrix,
                stream,
                0.022,
                0xc499ff,
                (float) (appear * 0.5),
                camera,
                age,
                0,
                1
            );
        }
    }

    /**
     * Returns the point on the disc at fraction radialT from center to edge, pushed along the
     * normal by 0.2 times (1 minus radialT squared) on the given side. At radialT 0.5 the bulge is
     * 0.15; at the rim it is 0, so both faces meet there.
     */
    private static Vec3 portalSurface(
        Vec3 center,
        Vec3 edge,
        Vec3 normal,
        double radialT,
        int side
    ) {
        return center.lerp(edge, radialT).add(normal.scale(side * 0.2 * (1 - radialT * radialT)));
    }

    /**
     * Draws an eight-sided double pyramid rotated by phase. Each triangle is sent as a quad whose
     * last vertex repeats the tip, since the material takes quads. Vertices are used as given, so
     * center must already be camera-relative.
     */
    private static void flake(
        VertexConsumer buffer,
        Matrix4f matrix,
        Vec3 center,
        double radius,
        double phase,
        int color,
        float alpha
    ) {
        var top = center.add(0, radius, 0);
        var bottom = center.add(0, -radius, 0);
        for (int i = 0; i < 4; i++) {
            var a = phase + i * Math.PI / 2;
            var b = a + Math.PI / 2;
            var pa = center.add(Math.cos(a) * radius, 0, Math.sin(a) * radius);
            var pb = center.add(Math.cos(b) * radius, 0, Math.sin(b) * radius);
            for (var tip : List.of(top, bottom)) {
                FireGeometry.vertex(buffer, matrix, pa, 0, 0, color, alpha);
                FireGeometry.vertex(buffer, matrix, pb, 1, 0, color, alpha);
                FireGeometry.vertex(buffer, matrix, tip, 0.5f, 1, color, alpha);
                FireGeometry.vertex(buffer, matrix, tip, 0.5f, 1, color, alpha);
            }
        }
    }

    /**
     * Also resets level, so current() treats whatever level comes next as new.
     */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        STATES.clear();
        level = null;
    }
}
