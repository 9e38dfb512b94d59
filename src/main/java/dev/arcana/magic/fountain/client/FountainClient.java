/*
 * Client-side visuals for the fountain effect. Server updates arrive through receive, which keeps
 * one View per player in the local dimension. On each unpaused client tick, the code refreshes a
 * looping pose, spawns two droplet streams from each player's hands and advances the shared
 * droplet list. Droplets fly under drag and gravity until they touch a solid block or expire, and
 * the render hook draws falling droplets as camera-facing quads with trails and landed ones as
 * spreading ground rings. All state is static and is wiped when the client level changes or the
 * player logs out.
 */
package dev.arcana.magic.fountain.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.animation.api.AnimationOptions;
import dev.arcana.animation.api.PlaybackHandle;
import dev.arcana.animation.pal.BoneTransformService;
import dev.arcana.animation.pal.PalAnimationService;
import dev.arcana.magic.fire.client.FireGeometry;
import dev.arcana.magic.fountain.Fountain;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.magic.timestop.TimeStop;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class FountainClient {
    /**
     * Per-player display state; seen holds the clock value of the latest server update, and tick
     * discards the view once more than 65 ticks pass without one.
     */
    private static final class View {
        int color;
        long seen;
        PlaybackHandle animation;
        View(Fountain.State state) {
            this.color = state.color();
            this.seen = clock;
        }
    }

    /**
     * One droplet. previous keeps last tick's position for render interpolation, floor is the
     * emitter's feet height, and landed is -1 while falling, -2 after passing the floor over air,
     * or the age at which it hit ground.
     */
    private static final class Drop {
        Vec3 previous;
        Vec3 position;
        Vec3 velocity;
        final int color;
        final double floor;
        int age;
        int landed = -1;
        Drop(Vec3 position, Vec3 velocity, int color, double floor) {
            this.previous = this.position = position;
            this.velocity = velocity;
            this.color = color;
            this.floor = floor;
        }
    }

    private static final Map<UUID, View> VIEWS = new HashMap<>();
    /**
     * Shared by all players and capped at 800 entries by emit.
     */
    private static final List<Drop> DROPS = new ArrayList<>();
    /**
     * Compared by identity in levelChanged to detect a world or dimension switch.
     */
    private static ClientLevel level;
    /**
     * Counts unpaused ticks since the last clear and drives timeouts, emission cadence and sway
     * phase.
     */
    private static long clock;
    /**
     * This and the next two counters are read only by debug.
     */
    private static int emitted;
    private static int markerSamples;
    private static int fallbacks;

    private FountainClient() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork defers the registration to the main thread instead of running it on a
        // parallel setup worker.
        event.enqueueWork(() -> Fountain.client(FountainClient::receive));
    }

    /**
     * Runs before receive and tick act, so views from a previous world are cancelled before new
     * state is applied.
     */
    private static void levelChanged() {
        var current = Minecraft.getInstance().level;
        if (level != current) {
            clear();
            level = current;
        }
    }

    private static void receive(Fountain.State state) {
        levelChanged();
        if (level == null || !level.dimension().location().equals(state.dimension())) return;
        if (!state.active()) {
            // remove returns null for an unknown player, and stop ignores null.
            stop(VIEWS.remove(state.player()));
            return;
        }
        // The first update creates the view, and later updates refresh its color and timestamp.
        var view = VIEWS.computeIfAbsent(state.player(), id -> new View(state));
        view.color = state.color();
        view.seen = clock;
    }

    private static void stop(View view) {
        if (view != null && view.animation != null) {
            PalAnimationService.INSTANCE.cancel(view.animation);
        }
    }

    private static void clear() {
        VIEWS.values().forEach(FountainClient::stop);
        VIEWS.clear();
        DROPS.clear();
        clock = fallbacks = markerSamples = emitted = 0;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
        // Nulling level makes the next levelChanged treat any loaded world as new.
        level = null;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        levelChanged();
        var mc = Minecraft.getInstance();
        // The clock does not advance while paused, so views are not timed out during a pause.
        if (level == null || mc.player == null || mc.isPaused()) return;
        clock++;
        var players = VIEWS.entrySet().iterator();
        while (players.hasNext()) {
            var entry = players.next();
            var view = entry.getValue();
            var player = level.getPlayerByUUID(entry.getKey());
            // For example, a view last seen at clock 100 is dropped on clock 166. Unloaded players
            // (null) are kept only until this timeout.
            if (clock - view.seen > 65L || player != null && !player.isAlive()) {
                stop(view);
                players.remove();
                continue;
            }
            // Players beyond 48 blocks get no pose, droplets or sound, but their view is kept.
            if (player == null || player.distanceToSqr(mc.player) > 48.0 * 48.0) continue;
            Guard.run("Fountain pose", () -> {
                // Starts the looping pose when none exists or the previous handle stopped playing.
                if (view.animation == null || !PalAnimationService.INSTANCE.isPlaying(view.animation)) {
                    view.animation = PalAnimationService.INSTANCE.play(player, "arcana:fountain",
                        AnimationOptions.builder().layer("arcana:fountain")
                            .priority(150)
                            .loop(true).blendIn(6).blendOut(6).build());
                }
            });
            // A frozen player keeps the pose but emits no droplets or sound.
            if (TimeStop.frozen(player)) continue;
            // Every second tick, one droplet per hand is emitted, which averages one droplet per
            // tick per player.
            if (clock % 2L == 0L) {
                for (int sign : new int[] {-1, 1}) emit(player, sign, view.color);
            }
            if (clock % 60L == 0L && player.distanceToSqr(mc.player) < 18.0 * 18.0) {
                level.playLocalSound(player.getX(), player.getY() + 1.0D, player.getZ(),
                    MagicSounds.sound("fountain_flow"), SoundSource.PLAYERS, 0.12F, 1.3F, false);
            }
        }
        // Landed droplets only age for their ring, while falling ones are integrated.
        for (Drop drop : DROPS) {
            if (drop.landed >= 0) {
                drop.age++;
                continue;
            }
            drop.previous = drop.position;
            drop.position = drop.position.add(drop.velocity);
            // Drag is applied before gravity. For example, a vertical speed of 0.185 becomes 0.185
            // × 0.985 − 0.018 ≈ 0.164 on the next tick.
            drop.velocity = drop.velocity.scale(0.985D).add(0.0D, -0.018D, 0.0D);
            drop.age++;
            // -2 marks a drop that reached the floor height over air and keeps falling
            if (drop.landed == -1 && drop.position.y <= drop.floor) {
                // The block half a unit below the floor decides the case: solid records the
                // landing age, and air marks -2 so the droplet falls on unchecked.
                drop.landed = level.getBlockState(BlockPos.containing(
                    drop.position.x, drop.floor - 0.5D, drop.position.z)).isAir() ? -2 : drop.age;
            }
        }
        // Landed droplets live 6 more ticks for the ring animation, and any other droplet is
        // removed at age 29.
        DROPS.removeIf(drop -> drop.landed >= 0 ? drop.age - drop.landed >= 6 : drop.age >= 29);
    }

    /**
     * Tries the fountain bone, then the generic hand bone, accepting a sample only if it matches
     * the current perspective and lies within 4 blocks of the player. Otherwise, the position is
     * estimated from yaw.
     */
    private static Vec3 hand(Player player, int sign) {
        var mc = Minecraft.getInstance();
        boolean first = player == mc.player && mc.options.getCameraType().isFirstPerson();
        for (String name : new String[] {sign > 0 ? "fountain_right" : "fountain_left",
            sign > 0 ? "right_hand" : "left_hand"}) {
            var bone = BoneTransformService.INSTANCE.latest(player, name)
                .filter(sample -> sample.firstPerson() == first)
                .filter(sample -> sample.position().distanceToSqr(player.position()) < 16.0D);
            if (bone.isPresent()) {
                markerSamples++;
                return bone.get().position();
            }
        }
        fallbacks++;
        double yaw = Math.toRadians(player.getYRot());
        var forward = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        var right = new Vec3(Math.cos(yaw), 0.0D, Math.sin(yaw));
        // In first person, the estimate hangs off the camera along the look direction so the
        // streams stay in view.
        if (first) return mc.gameRenderer.getMainCamera().getPosition()
            .add(player.getLookAngle().scale(0.60D))
            .add(right.scale(sign * 0.23D)).add(0.0D, -0.34D, 0.0D);
        // In third person, the estimate sits at 65% of the bounding box height, pushed 0.45
        // forward and 0.31 to the side.
        return player.position().add(0.0D, player.getBbHeight() * 0.65D, 0.0D)
            .add(forward.scale(0.45D)).add(right.scale(sign * 0.31D));
    }

    private static void emit(Player player, int sign, int soul) {
        // When the cap is reached, droplets are dropped silently.
        if (DROPS.size() >= 800) return;
        var at = hand(player, sign);
        double yaw = Math.toRadians(player.getYRot());
        // Adding sign to the phase keeps the two streams from swaying in lockstep.
        double sway = Math.sin(clock * 0.16D + sign) * 0.018D;
        var forward = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        var side = new Vec3(Math.cos(yaw), 0.0D, Math.sin(yaw));
        // The launch is mostly upward at 0.185 ± 0.018, with a small forward and outward push.
        Vec3 velocity = forward.scale(0.025D).add(side.scale(sign * 0.018D + sway))
            .add(0.0D, 0.185D + 0.018D * Math.sin(clock * 0.09D + sign), 0.0D);
        int tint = sign < 0 ? 0x39BEDF : 0x8D75D8;
        // Each channel mixes three parts tint with one part player color. For example, tint red 57
        // with player red 255 gives (171 + 255) / 4 = 106.
        int r = ((tint >> 16 & 255) * 3 + (soul >> 16 & 255)) / 4;
        int g = ((tint >> 8 & 255) * 3 + (soul >> 8 & 255)) / 4;
        int b = ((tint & 255) * 3 + (soul & 255)) / 4;
        // The emitter's current feet Y becomes the landing height, so droplets land on that level
        // even if the player moves.
        DROPS.add(new Drop(at, velocity, r << 16 | g << 8 | b, player.getY()));
        emitted++;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Draws only in the after-particles stage and skips all work when there are no droplets.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || DROPS.isEmpty()) return;
        GuardClient.draw("Fountain streams", event.getPoseStack(), () -> {
            var buffers = Minecraft.getInstance().renderBuffers().bufferSource();
            var vertices = buffers.getBuffer(FireGeometry.Materials.SHEET);
            var matrix = event.getPoseStack().last().pose();
            var camera = event.getCamera();
            // Axes rotated by the camera orientation make the quads face the viewer.
            var right = new Vector3f(1f, 0f, 0f).rotate(camera.rotation());
            var up = new Vector3f(0f, 1f, 0f).rotate(camera.rotation());
            float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
            for (var drop : DROPS) {
                if (drop.landed >= 0) continue;
                var at = drop.previous.lerp(drop.position, partial).subtract(camera.getPosition());
                float alpha = 0.86F * fade(drop, partial);
                // Size swells from 0.012 at age 0 to 0.018 near age 14.5, then shrinks again.
                double size = 0.012D + 0.006D * Math.sin(Math.PI * drop.age / 29.0D);
                var r = new Vec3(right).scale(size);
                var u = new Vec3(up).scale(size * 1.2D);
                quad(vertices, matrix, at, r, u, drop.color, Math.max(0F, alpha));
                quad(vertices, matrix, at.add(u.scale(0.25D)), r.scale(0.2D), u.scale(0.2D),
                    0xCFF4FF, Math.max(0F, alpha * 0.9F));
            }
            // Ending the sheet batch here flushes the droplet quads before the glow pass starts.
            buffers.endBatch(FireGeometry.Materials.SHEET);

            var glow = buffers.getBuffer(FireGeometry.Materials.GLOW);
            for (var drop : DROPS) {
                if (drop.landed >= 0) {
                    // f runs from 0 at landing to 1 six ticks later. The ring radius eases out
                    // from 0.06 to 0.30, while its alpha falls quadratically from 0.40.
                    double f = (drop.age + partial - drop.landed) / 6.0F;
                    if (f >= 1.0D) continue;
                    var at = new Vec3(drop.position.x, drop.floor + 0.03D,
                        drop.position.z).subtract(camera.getPosition());
                    double radius = 0.06D + 0.24D * (1.0D - Math.pow(1.0D - f, 3.0D));
                    quad(glow, matrix, at, new Vec3(radius, 0.0D, 0.0D),
                        new Vec3(0.0D, 0.0D, radius), drop.color,
                        (float)(Math.pow(1.0D - f, 2.0D) * 0.40D));
                } else {
                    var at = drop.previous.lerp(drop.position, partial).subtract(camera.getPosition());
                    // The trail vanishes within 0.4 blocks of the camera and reaches full strength
                    // at 1.6 blocks.
                    float alpha = 0.30F * fade(drop, partial)
                        * (float)Math.clamp((at.length() - 0.4D) / 1.2D, 0.0D, 1.0D);
                    if (alpha > 0.004F) {
                        // The streak starts 1.6 velocity steps behind the droplet, so faster
                        // droplets leave longer trails.
                        FireGeometry.streak(glow, matrix, at.subtract(drop.velocity.scale(1.6D)), at,
                            0.015D, 0.045D, drop.color, 0.0F, drop.color, alpha);
                    }
                }
            }
            buffers.endBatch(FireGeometry.Materials.GLOW);
        });
    }

    private static void quad(VertexConsumer vertices, Matrix4f matrix, Vec3 at, Vec3 r,
                             Vec3 u, int color, float alpha) {
        FireGeometry.quad(vertices, matrix, at, r, u, 0, 1, color, alpha);
    }

    private static float fade(Drop drop, float partial) {
        // Fades in over the first 2 ticks and out over the 7 before age 29. For example, age 25
        // with partial 0 gives t = 4/7 ≈ 0.571, so the fade-out factor is about 0.61.
        return (float)(smooth((29 - drop.age - partial) / 7.0F) * smooth((drop.age + partial) / 2.0F));
    }

    private static double smooth(double t) {
        // Smoothstep: input is clamped to 0..1, and the slope is zero at both ends.
        t = Math.clamp(t, 0.0D, 1.0D);
        return t * t * (3.0D - 2.0D * t);
    }

    /**
     * Diagnostic snapshot; "animations" counts views whose pose handle is still playing.
     */
    public static Map<String, Object> debug() {
        return Map.of("activePlayers", VIEWS.size(), "droplets", DROPS.size(), "emitted", emitted,
            "handMarkers", markerSamples, "fallbacks", fallbacks,
            "animations", VIEWS.values().stream().filter(v -> v.animation != null
                && PalAnimationService.INSTANCE.isPlaying(v.animation)).count());
    }
}
