/*
 * Tracks on the client which players are air walking and at what plane, and supplies that plane to
 * AirWalk as ground support. It turns the local player's jump and crouch presses into plane steps
 * sent to the server, and draws fading footstep glows. Server packets reach receive, which creates
 * or updates a State in STATES; support answers from that State until SERVER_TTL ticks of the
 * client clock pass without a packet. The tick handler advances the clock, drops stale states and
 * queues a Flash about every 0.65 blocks walked on the ground, and render draws every queued
 * Flash. All of this state is wiped when the client level object changes or the player logs out.
 */
package dev.arcana.magic.airwalk.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.animation.api.AnimationOptions;
import dev.arcana.animation.pal.PalAnimationService;
import dev.arcana.magic.airwalk.AirWalk;
import dev.arcana.magic.airwalk.AirWalkMath;
import dev.arcana.magic.airwalk.AirWalkPackets;
import dev.arcana.magic.client.FlightClient;
import dev.arcana.magic.fire.client.FireGeometry;
import dev.arcana.magic.rebirth.client.RebirthClient;
import dev.arcana.magic.timestop.TimeStop;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class AirWalkClient {
    private AirWalkClient() {
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Registration runs as deferred setup work, handing the packet receiver and the support
        // lookup to their owners.
        event.enqueueWork(() -> {
            AirWalkPackets.client(AirWalkClient::receive);
            AirWalk.client(AirWalkClient::support);
        });
    }

    /** What this client knows about one air walker. */
    private static final class State {
        double plane;
        /**
         * Horizontal distance walked since the last footstep flash.
         */
        double distance;
        final int tier;
        /**
         * Latest step sequence: local steps increment it, and server packets replace it only if
         * theirs is at least as high.
         */
        int sequence;
        /**
         * Clock tick of the last packet for this player, which drives expiry.
         */
        long seen;
        /**
         * Earliest clock tick at which another step may be taken, 8 ticks after the last one.
         */
        long nextStep;
        /**
         * Position on the previous tick; null until the first tick after creation.
         */
        Vec3 last;
        /**
         * Jump and crouch key states from the last input event, kept for press-edge detection.
         */
        boolean jump;
        boolean crouch;
        /**
         * Which foot the next footstep glow sits on; flipped for each footstep.
         */
        boolean left;

        State(AirWalkPackets.State s) {
            this.plane = s.plane();
            this.tier = s.tier();
            this.sequence = s.sequence();
            this.seen = clock;
        }
    }

    private record Flash(Vec3 at, float yaw, long tick) {
    }

    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final int VIOLET = 0xA175FF;
    private static final int PALE = 0xE6DCFF;
    // Ticks a state survives without a fresh packet
    private static final long SERVER_TTL = 65L;

    private static final Map<UUID, State> STATES = new HashMap<>();
    /**
     * Flashes in order of creation, oldest at the front, capped at 64 and dropped 14 ticks after
     * creation.
     */
    private static final Deque<Flash> FLASHES = new ArrayDeque<>();
    private static ClientLevel level;
    /**
     * Client tick counter that seen, nextStep and Flash.tick are measured against; it resets to 0
     * with clear.
     */
    private static long clock;

    /**
     * Compares level objects by identity, so any new level wipes states whose ticks belong to the
     * old clock.
     */
    private static void levelChanged() {
        ClientLevel current = Minecraft.getInstance().level;
        if (level != current) {
            clear();
            level = current;
        }
    }

    private static void receive(AirWalkPackets.State packet) {
        levelChanged();
        // Packets for a dimension other than the current level's are dropped.
        if (level == null || !level.dimension().location().equals(packet.dimension())) {
            return;
        }
        if (!packet.active()) {
            STATES.remove(packet.player());
            return;
        }

        State old = STATES.get(packet.player());
        if (old == null) {
            // New in view: take the server's plane as is, and fire the
            // gesture once, not per packet
            old = new State(packet);
            STATES.put(packet.player(), old);
            Player player = level.getPlayerByUUID(packet.player());
            if (player != null) {
                flash(player, old);
                Guard.run("Air Walk gesture", () -> PalAnimationService.INSTANCE.play(player, "arcana:air_walk_cast",
                    AnimationOptions.builder().layer("arcana:air_walk").priority(250)
                        .blendIn(3).blendOut(5).build()));
            }
        } else if (packet.sequence() >= old.sequence) {
            // Only a sequence at least as new moves the plane; older
            // packets are ignored
            old.plane = packet.plane();
            old.sequence = packet.sequence();
        }
        // Any accepted packet refreshes seen, even one whose older sequence left the plane alone.
        old.seen = clock;
    }

    private static AirWalk.Support support(Player player) {
        if (player instanceof LocalPlayer local && FlightClient.active(local)) {
            return null; // Flight outranks Air Walk
        }
        State state = STATES.get(player.getUUID());
        // With seen at 100, support is returned through clock 165 and is null from 166 on.
        return state != null && clock - state.seen <= SERVER_TTL ? new AirWalk.Support(state.plane, state.tier) : null;
    }

    /**
     * LOWEST priority lets this run after other handlers have filled in the movement input.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void input(MovementInputUpdateEvent event) {
        levelChanged();
        Player player = event.getEntity();
        State state = STATES.get(player.getUUID());
        if (state == null || !AirWalk.active(player)) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        boolean jump = mc.options.keyJump.isDown();
        boolean crouch = mc.options.keyShift.isDown();
        Input input = event.getInput();
        // Vanilla jumping is suppressed for the whole air walk, so the jump key only steps.
        input.jumping = false;

        boolean blocked = mc.screen != null || TimeStop.frozen(player) || RebirthClient.ceremonial();
        // Only a press edge counts, and jump wins over crouch; holding jump for 10 ticks yields
        // direction 1 on the first tick only.
        int direction = jump && !state.jump ? 1 : crouch && !state.crouch ? -1 : 0;
        // Key states are stored even when blocked, so a key held through a screen does not step
        // once the screen closes.
        state.jump = jump;
        state.crouch = crouch;
        if (blocked || direction == 0 || clock < state.nextStep
            || !AirWalk.validStep(player, new AirWalk.Support(state.plane, state.tier), direction)) {
            return;
        }

        int planned = AirWalkMath.step(state.tier);
        // The plane moves at once, ahead of the server; the Step message carries the new sequence
        // so the server's reply overrides it if it differs.
        state.plane += direction * planned;
        state.sequence++;
        state.nextStep = clock + 8L;
        PacketDistributor.sendToServer(new AirWalkPackets.Step(state.sequence, direction));
        // Only an upward step gets the jump velocity for the step height; a downward step just
        // lowers the plane.
        if (direction > 0) {
            Vec3 velocity = player.getDeltaMovement();
            player.setDeltaMovement(velocity.x, AirWalkMath.jumpVelocity(planned), velocity.z);
            player.setOnGround(false);
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        levelChanged();
        Minecraft mc = Minecraft.getInstance();
        if (level == null || mc.isPaused()) {
            return;
        }
        // The clock stops while paused, so pausing does not expire states.
        clock++;
        STATES.entrySet().removeIf(e -> clock - e.getValue().seen > SERVER_TTL);
        for (var entry : STATES.entrySet()) {
            Player player = level.getPlayerByUUID(entry.getKey());
            State state = entry.getValue();
            if (player == null || !player.isAlive()) {
                continue;
            }
            Vec3 position = player.position();
            if (state.last != null) {
                double walked = position.subtract(state.last).horizontalDistance();
                // Moves of 3 blocks or more in one tick, such as teleports, are not counted as
                // walking.
                if (walked < 3.0) {
                    state.distance += walked;
                }
            }
            state.last = position;
            // Walking 0.7 blocks while grounded resets the distance and places the next glow on
            // the other foot.
            if (AirWalk.grounded(player) && state.distance >= 0.65) {
                state.distance = 0.0;
                state.left = !state.left;
                flash(player, state);
            }
        }
        // Flashes are appended in clock order, so expiry can stop at the first one still within 14
        // ticks.
        while (!FLASHES.isEmpty() && clock - FLASHES.peekFirst().tick > 14) {
            FLASHES.removeFirst();
        }
    }

    private static void flash(Player player, State state) {
        // The offset of 0.16 runs along (cos yaw, sin yaw), sideways of the facing, and its sign
        // alternates with left.
        double yaw = Math.toRadians(player.getYRot());
        double offset = state.left ? 0.16 : -0.16;
        FLASHES.addLast(new Flash(
            new Vec3(player.getX() + Math.cos(yaw) * offset, player.getY() + 0.013,
                player.getZ() + Math.sin(yaw) * offset),
            player.getYRot(),
            clock));
        while (FLASHES.size() > 64) {
            FLASHES.removeFirst(); // Oldest first, bounded regardless
        }
    }

    // Footstep glow, drawn after particles on the fire glow material
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Drawing happens once per frame at the after-particles stage, and not at all when no
        // flash is queued.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || FLASHES.isEmpty()) {
            return;
        }
        GuardClient.draw("Air Walk footsteps", event.getPoseStack(), () -> {
            MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
            VertexConsumer vertices = buffers.getBuffer(FireGeometry.Materials.GLOW);
            Matrix4f matrix = event.getPoseStack().last().pose();
            Vec3 camera = event.getCamera().getPosition();
            Quaternionf eye = event.getCamera().rotation();
            float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);

            for (Flash flash : FLASHES) {
                // At age 7 ticks, f is 0.5 and the fade-in term is 1, so alpha is 0.5 × 0.62 =
                // 0.31.
                double age = clock - flash.tick + partial;
                double f = Math.min(1, age / 14.0);
                float alpha = (float) (smooth(age / 1.5) * (1 - smooth(f)) * 0.62);
                if (alpha <= 0.004F) {
                    continue;
                }
                Vec3 at = flash.at.subtract(camera);
                double yaw = Math.toRadians(flash.yaw);
                // backOut overshoots over the first 4 ticks; at age 2, backOut(0.5) ≈ 1.088, so
                // size ≈ 0.239 + 0.006 ≈ 0.245.
                double size = 0.22 * backOut(Math.min(1, age / 4.0)) + f * 0.04;

                // The pad, the rune ring, the sigil, and rising motes
                pool(vertices, matrix, at, size * 1.35, VIOLET, alpha * 0.50F);
                // The ring radius eases out from 0.14 to 0.50 while its width thins from 0.02 to
                // 0.004.
                FireGeometry.band(vertices, matrix, at.add(0, 0.004, 0), UP,
                    0.14 + 0.36 * (1 - Math.pow(1 - f, 3.0)), 0.016 * (1 - f) + 0.004,
                    yaw, PALE, alpha * 0.50F * (float) (1 - f), 32, 1.0);
                // Four lines form a square turned 45 degrees from the flash yaw, each side
                // extended 12% past its corners.
                for (int i = 0; i < 4; i++) {
                    double a = yaw + Math.PI * 0.25 + i * Math.PI / 2.0;
                    double b = a + Math.PI / 2.0;
                    Vec3 p = at.add(Math.cos(a) * size, 0, Math.sin(a) * size);
                    Vec3 q = at.add(Math.cos(b) * size, 0, Math.sin(b) * size);
                    FireGeometry.line(vertices, matrix, p.lerp(q, -0.12), p.lerp(q, 1.12), 0.03, VIOLET, alpha);
                }
                FireGeometry.line(vertices, matrix, at.add(-0.07, 0, 0), at.add(0.07, 0, 0), 0.028, PALE, alpha * 0.8F);
                FireGeometry.line(vertices, matrix, at.add(0, 0, -0.07), at.add(0, 0, 0.07), 0.028, PALE, alpha * 0.8F);
                for (int i = 0; i < 3; i++) {
                    // Motes are spread by the golden angle, with tick % 7 shifting the start per
                    // flash, and rise with f.
                    double angle = yaw + i * 2.39996 + (flash.tick % 7);
                    double lift = Math.pow(f, 0.7) * (0.20 + 0.09 * i);
                    FireGeometry.billboard(vertices, matrix,
                        at.add(Math.cos(angle) * size * 0.55, 0.03 + lift, Math.sin(angle) * size * 0.55),
                        eye, 0.03, 0.03, 0, 0, 1, PALE, alpha * 0.75F);
                }
            }
            // The glow batch is flushed here, inside the guarded draw.
            buffers.endBatch(FireGeometry.Materials.GLOW);
        });
    }

    // A flat ground quad
    private static void pool(VertexConsumer v, Matrix4f m, Vec3 at, double radius, int rgb, float alpha) {
        // Nearly invisible or zero-sized pads are skipped.
        if (alpha <= 0.004F || radius <= 0) {
            return;
        }
        FireGeometry.quad(v, m, at, new Vec3(radius, 0, 0), new Vec3(0, 0, radius), 0, 1, rgb, alpha);
    }

    /**
     * Smoothstep: clamps t to 0..1 and eases it, so smooth(0.5) is 0.5.
     */
    private static double smooth(double t) {
        t = Math.clamp(t, 0, 1);
        return t * t * (3 - 2 * t);
    }

    /**
     * Back-out easing: 0 at t = 0, 1 at t = 1, rising above 1 in between before settling.
     */
    private static double backOut(double t) {
        double c = 1.70158;
        double u = t - 1;
        return 1 + (c + 1) * u * u * u + c * u * u;
    }

    /**
     * The level field is not touched here; callers set it afterwards.
     */
    private static void clear() {
        STATES.clear();
        FLASHES.clear();
        clock = 0;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
        // Clearing the level makes the next levelChanged treat any world as new.
        level = null;
    }

    /** What this client knows about the local player's Air Walk. */
    public static Map<String, Object> debug() {
        LocalPlayer player = Minecraft.getInstance().player;
        State s = player == null ? null : STATES.get(player.getUUID());
        // Without a state for the local player, only the flash count is reported.
        return s == null
            ? Map.of("active", false, "flashes", FLASHES.size())
            : Map.of("active", true, "plane", s.plane, "step", AirWalkMath.step(s.tier), "sequence", s.sequence,
            "grounded", AirWalk.grounded(player), "flashes", FLASHES.size());
    }
}
