/*
 * Renders client-side visuals for world-utility spells: glowing seals and ground pools over
 * players who are mid-cast, and short pulse effects announced by WorldUtilityVisuals messages.
 * Setup registers applied as the message receiver. Applied filters each message by dimension and
 * event UUID, then queues it stamped against a local tick counter. Tick advances that counter
 * while unpaused and expires old pulses, and draw runs after particles, emitting every shape into
 * the shared glow buffer. All state is static and is reset on logout, on the player clone event,
 * and whenever the client level instance changes.
 */
package dev.arcana.magic.worldutility.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.ability.client.ClientAbilityRuntime;
import dev.arcana.magic.fire.client.FireGeometry;
import dev.arcana.magic.worldutility.WorldUtilityVisuals;
import dev.arcana.util.GuardClient;

import java.util.ArrayDeque;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class WorldUtilityClient {
    /**
     * Received is a value of the local ticks counter, not game time, so draw can age pulses
     * against its own partial-tick clock.
     */
    private record Pulse(WorldUtilityVisuals.Applied value, long received) {}

    private static final Vec3 UP = new Vec3(0, 1, 0);
    /**
     * Indexed by the ability kind 0 to 3; kind 3 is only drawn as a growth pulse, never as a cast
     * seal.
     */
    private static final int[] COLORS = {0xFFD472, 0xB3A0FF, 0x72CFF5, 0x73F5A0};
    private static final ArrayDeque<Pulse> pulses = new ArrayDeque<>();
    /**
     * Insertion order lets the oldest event UUID be evicted first once more than 128 are
     * remembered.
     */
    private static final LinkedHashSet<UUID> seen = new LinkedHashSet<>();
    private static ClientLevel level;
    /**
     * Counts unpaused client ticks since the last clear; pulse stamps and the draw clock both use
     * it.
     */
    private static long ticks;
    /**
     * Both counters hold the totals from the most recent draw and are only read by debug.
     */
    private static int renderedPulses;
    private static int renderedCasts;

    private WorldUtilityClient() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> WorldUtilityVisuals.clientReceiver(WorldUtilityClient::applied));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    @SubscribeEvent
    public static void respawn(ClientPlayerNetworkEvent.Clone event) {
        clear();
    }

    private static void clear() {
        pulses.clear();
        seen.clear();
        level = null;
        // Resetting ticks together with the queue keeps every stored received stamp on the same
        // clock.
        ticks = renderedCasts = renderedPulses = 0;
    }

    /**
     * Compares level instances by reference, so any new ClientLevel, such as after a dimension
     * change, drops queued pulses and the dedupe history.
     */
    private static void current() {
        var next = Minecraft.getInstance().level;
        if (level != next) {
            clear();
            level = next;
        }
    }

    /**
     * Duplicates are rejected before the age check, so a stale message still marks its event as
     * seen. Example: game time 1000 and started 995 gives age 5, so the pulse is stamped five
     * ticks in the past and appears five ticks into its animation. A negative age within range is
     * stamped at the current tick.
     */
    private static void applied(WorldUtilityVisuals.Applied value) {
        current();
        if (level == null || !level.dimension().location().equals(value.dimension()) || !seen.add(value.event())) return;
        while (seen.size() > 128) seen.remove(seen.iterator().next());
        long age = level.getGameTime() - value.started();
        // Messages more than 40 game ticks early or late are ignored rather than queued.
        if (age > 40 || age < -40) return;
        while (pulses.size() >= 24) pulses.removeFirst();
        pulses.addLast(new Pulse(value, ticks - Math.max(0L, age)));
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        current();
        if (level == null || Minecraft.getInstance().isPaused()) return;
        ticks++;
        // The 32-tick lifetime outlasts the longest pulse animation of 30 ticks, so removal never
        // cuts one short.
        pulses.removeIf(pulse -> ticks - pulse.received >= 32L);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // The event fires once per render stage; drawing only at this stage avoids emitting the
        // geometry several times a frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        GuardClient.draw("World utility (effects)", event.getPoseStack(), () -> draw(event));
    }

    private static void draw(RenderLevelStageEvent event) {
        current();
        // Counters are zeroed before the null check so debug reports zero while no level is
        // loaded.
        renderedCasts = renderedPulses = 0;
        if (level == null) return;
        var mc = Minecraft.getInstance();
        Vec3 camera = event.getCamera().getPosition();
        Matrix4f matrix = event.getPoseStack().last().pose();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double clock = ticks + partial;
        var buffers = mc.renderBuffers().bufferSource();
        var vertices = buffers.getBuffer(FireGeometry.Materials.GLOW);
        var eye = event.getCamera().rotation();
        var runtime = ClientAbilityRuntime.INSTANCE;
        for (var player : level.players()) {
            // At most 16 cast seals are drawn, only for visible living players within 64 blocks
            // (4096 is 64 squared).
            if (renderedCasts >= 16 || player.isInvisible() || !player.isAlive() || player.distanceToSqr(camera) > 4096.0) continue;
            var state = runtime.current(player.getUUID());
            if (state == null || state.state().terminal()) continue;
            int kind = WorldUtilityVisuals.kind(state.ability());
            // Negative kinds are not world-utility abilities.
            if (kind < 0 || kind == 3) continue;
            double age = runtime.clock(state);
            // The divisor is at least 1. Example: releaseTick 20 and age 10 give progress 0.5,
            // alpha 0.62 because smooth clamps 2.5 to 1, and radius (0.5 + 0.175) × backOut(1) =
            // 0.675.
            double progress = Math.clamp(age / Math.max(1F, state.releaseTick()), 0.0, 1.0);
            // The seal is shown only while charging and disappears once the release tick is
            // reached.
            if (age >= state.releaseTick()) continue;
            float alpha = (float) (smooth(age / 4.0) * 0.62);
            Vec3 feet = player.getPosition(partial).subtract(camera);
            Vec3 at = feet.add(0.0, 2.35 + progress * 0.15, 0.0);
            // backOut overshoots past 1 before settling, so the seal pops slightly larger during
            // its first 6 ticks.
            double radius = (0.5 + progress * 0.35) * backOut(Math.min(1.0, age / 6.0));
            seal(vertices, matrix, eye, at, radius, clock * 0.035, kind, alpha);
            pool(vertices, matrix, feet.add(0, 0.03, 0), 0.75 + progress * 0.35, COLORS[kind], alpha * (0.2F + 0.25F * (float) progress));
            renderedCasts++;
        }
        for (var pulse : pulses) {
            double age = clock - pulse.received;
            // These durations match the t divisors used by growth and sky.
            double duration = pulse.value.kind() == 3 ? 30.0 : 22.0;
            if (age < 0 || age >= duration) continue;
            var value = pulse.value;
            var position = value.position();
            if (value.kind() == 3) {
                // The live entity is followed only while its id still resolves to a living entity
                // with the expected UUID; otherwise the position sent in the message is used.
                var target = level.getEntity(value.targetId());
                if (target != null && target.isAlive() && target.getUUID().equals(value.target()))
                    position = target.getPosition(partial);
            }
            // Pulses farther than 80 blocks from the camera are skipped (6400 is 80 squared).
            if (position.distanceToSqr(camera) > 6400.0) continue;
            Vec3 at = position.subtract(camera);
            if (value.kind() == 3) growth(vertices, matrix, eye, at, value.width(), value.height(), age);
            else sky(vertices, matrix, eye, at, value.kind(), value.clearRain(), age);
            renderedPulses++;
        }
        // Flushes the glow batch once after all casts and pulses have been written.
        buffers.endBatch(FireGeometry.Materials.GLOW);
    }

    /**
     * Draws two counter-rotating rings and eight tick marks under a white core, then adds a
     * per-kind centre: kind 0 gets a small ring with reverse-spinning spokes, kind 1 a thick inner
     * band, and any other kind three slanted streaks.
     */
    private static void seal(VertexConsumer v, Matrix4f m, Quaternionf eye, Vec3 at, double radius, double spin, int kind, float alpha) {
        int color = COLORS[kind];
        pool(v, m, at.add(0, -0.01, 0), radius * 1.3, color, alpha * 0.32F);
        FireGeometry.billboard(v, m, at, eye, radius * 0.32, radius * 0.32, 0, 0, 1, 0xFFFFFF, alpha * 0.55F);
        FireGeometry.band(v, m, at, UP, radius, 0.026, spin, color, alpha, 48, 1.0);
        FireGeometry.band(v, m, at.add(0, 0.012, 0), UP, radius * 0.77, 0.015, -spin, color, alpha * 0.7F, 48, 1.0);
        for (int i = 0; i < 8; i++) {
            double angle = spin + i * Math.PI / 4.0;
            Vec3 inner = at.add(Math.cos(angle) * radius * 0.86, 0.015, Math.sin(angle) * radius * 0.86);
            Vec3 outer = at.add(Math.cos(angle) * radius * 1.08, 0.015, Math.sin(angle) * radius * 1.08);
            FireGeometry.streak(v, m, inner, outer, 0.019, 0.008, color, alpha, 0xF6F7FF, alpha);
        }
        if (kind == 0) {
            FireGeometry.band(v, m, at, UP, radius * 0.3, 0.038, spin, 0xFFF1C2, alpha, 24, 1.0);
            for (int i = 0; i < 8; i++) {
                double angle = -spin + i * Math.PI / 4.0;
                FireGeometry.streak(v, m, at.add(Math.cos(angle) * radius * 0.42, 0, Math.sin(angle) * radius * 0.42), at.add(Math.cos(angle) * radius * 0.57, 0, Math.sin(angle) * radius * 0.57), 0.016, 0.01, color, alpha, color, alpha);
            }
        } else if (kind == 1) {
            FireGeometry.band(v, m, at, UP, radius * 0.38, 0.055, spin + 0.8, 0xE5DCFF, alpha, 32, 0.7);
        } else {
            for (int i = -1; i <= 1; i++) {
                Vec3 start = at.add(i * radius * 0.22, 0, -radius * 0.2);
                FireGeometry.streak(v, m, start, start.add(-radius * 0.13, 0, radius * 0.4), 0.021, 0.008, 0xD2F7FF, alpha, color, alpha);
            }
        }
    }

    /**
     * Example at age 11: t = 0.5, cubic ease-out gives 0.875 and a radius of 1.84375, and alpha is
     * smooth(5.5) = 1 times (1 − 0.5) × 0.8 = 0.4. The ground ring widens linearly from 0.7 to 3.5
     * as it thins out.
     */
    private static void sky(VertexConsumer v, Matrix4f m, Quaternionf eye, Vec3 feet, int kind, boolean clear, double age) {
        double t = age / 22.0;
        double ease = 1.0 - Math.pow(1.0 - t, 3.0);
        double radius = 0.75 + ease * 1.25;
        float alpha = (float) (smooth(age / 2.0) * (1.0 - smooth(t)) * 0.8);
        Vec3 at = feet.add(0, 2.5 + ease * 0.9, 0);
        flash(v, m, eye, at, age, COLORS[kind]);
        seal(v, m, eye, at, radius, age * 0.035, kind, alpha);
        pool(v, m, feet.add(0, 0.03, 0), 0.7 + t * 2.8, COLORS[kind], alpha * 0.22F);
        FireGeometry.band(v, m, feet.add(0, 0.05, 0), UP, 0.7 + t * 2.8, 0.03 * (1.0 - t), 0, COLORS[kind], alpha * 0.55F, 48, 1.0);
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4.0, b = (i + 1) * Math.PI / 4.0;
            Vec3 left = at.add(Math.cos(a) * radius, 0, Math.sin(a) * radius);
            Vec3 right = at.add(Math.cos(b) * radius, 0, Math.sin(b) * radius);
            Vec3 tip = at.add(0, 0.45 + ease * 0.4, 0);
            FireGeometry.face(v, m, left, right, tip, tip, 0, 1, COLORS[kind], alpha * 0.12F);
            // Motes fall for kind 2 when clear is false and rise in every other case.
            double h = kind == 2 && !clear ? -0.55 : 0.6;
            Vec3 mote = left.add(0, t * h, 0);
            FireGeometry.streak(v, m, mote, mote.add(0, h * 0.18, 0), 0.027, 0.004, COLORS[kind], alpha, 0xFFFFFF, alpha * 0.3F);
        }
    }

    /**
     * Radius and height have floors of 0.35 and 0.7, so tiny targets still show a visible effect.
     * Two helical strands offset by π each make 1.5 turns over 24 segments, tapering toward the
     * top.
     */
    private static void growth(VertexConsumer v, Matrix4f m, Quaternionf eye, Vec3 at, double width, double height, double age) {
        double t = age / 30.0;
        double radius = Math.max(0.35, width * 0.58), h = Math.max(0.7, height);
        float alpha = (float) (smooth(age / 3.0) * (1.0 - smooth(t)));
        flash(v, m, eye, at.add(0, h * 0.5, 0), age, COLORS[3]);
        pool(v, m, at.add(0, 0.03, 0), radius * 1.45, COLORS[3], alpha * 0.35F);
        FireGeometry.billboard(v, m, at.add(0, 0.1 + smooth(t) * h, 0), eye, 0.2, 0.2, 0, 0, 1, 0xE6FFE9, alpha * 0.7F);
        FireGeometry.band(v, m, at.add(0, 0.04, 0), UP, radius * (1.0 + t * 0.55), 0.035 * (1.0 - t), -age * 0.04, COLORS[3], alpha, 40, 1.0);
        for (int strand = 0; strand < 2; strand++) {
            for (int i = 0; i < 24; i++) {
                double p = i / 24.0, q = (i + 1) / 24.0, spin = age * 0.16 + strand * Math.PI;
                double a = spin + p * Math.PI * 3.0, b = spin + q * Math.PI * 3.0;
                Vec3 from = at.add(Math.cos(a) * radius, 0.08 + p * h, Math.sin(a) * radius);
                Vec3 to = at.add(Math.cos(b) * radius, 0.08 + q * h, Math.sin(b) * radius);
                FireGeometry.streak(v, m, from, to, 0.032 * (1.0 - p * 0.5), 0.03 * (1.0 - q * 0.5), COLORS[3], alpha, 0xCBFFD7, alpha);
            }
        }
        for (int i = 0; i < 8; i++) {
            // The modulo wraps each mote back to the bottom, and the i/8 offset staggers the eight
            // motes evenly up the column.
            double angle = i * Math.PI / 4.0 + age * 0.035, rise = (t + i / 8.0) % 1.0;
            Vec3 from = at.add(Math.cos(angle) * radius * 0.8, 0.1 + rise * h, Math.sin(angle) * radius * 0.8);
            FireGeometry.streak(v, m, from, from.add(0.04, 0.11, 0), 0.038, 0.006, 0xD8FFD6, alpha * 0.7F, COLORS[3], 0);
        }
    }

    private static void pool(VertexConsumer v, Matrix4f m, Vec3 at, double radius, int rgb, float alpha) {
        // Skips quads that would be practically invisible or have no area.
        if (alpha <= 0.004F || radius <= 0) return;
        FireGeometry.quad(v, m, at, new Vec3(radius, 0, 0), new Vec3(0, 0, radius), 0, 1, rgb, alpha);
    }

    /**
     * Visible only for the first 6 ticks. The size eases from 0.35 up to 1.65 while the alpha
     * drops quadratically from 0.9 to 0.
     */
    private static void flash(VertexConsumer v, Matrix4f m, Quaternionf eye, Vec3 at, double age, int rgb) {
        if (age >= 6.0) return;
        double f = age / 6.0;
        double size = 0.35 + 1.3 * (1.0 - Math.pow(1.0 - f, 3.0));
        FireGeometry.billboard(v, m, at, eye, size, size, 0, 0, 1, rgb, (float) (Math.pow(1.0 - f, 2.0) * 0.9));
    }

    /**
     * Clamped smoothstep: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
     */
    private static double smooth(double t) {
        t = Math.clamp(t, 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * Back ease-out: backOut(0) = 0 and backOut(1) = 1, and t = 0.8 gives about 1.047, briefly
     * overshooting past 1.
     */
    private static double backOut(double t) {
        double c = 1.70158, u = t - 1.0;
        return 1.0 + (c + 1.0) * u * u * u + c * u * u;
    }

    /**
     * Returns an immutable snapshot of the queue size and the counts from the last frame.
     */
    public static Map<String, Object> debug() {
        return Map.of("queued", pulses.size(), "renderedPulses", renderedPulses, "renderedCasts", renderedCasts);
    }
}
