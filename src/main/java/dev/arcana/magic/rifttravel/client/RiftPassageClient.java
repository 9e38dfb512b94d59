package dev.arcana.magic.rifttravel.client;

import com.mojang.logging.LogUtils;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;

import dev.arcana.animation.api.AnimationOptions;
import dev.arcana.animation.api.PlaybackHandle;
import dev.arcana.animation.api.PlaybackSnapshot;
import dev.arcana.animation.api.RootMotionMode;
import dev.arcana.animation.pal.PalAnimationService;
import dev.arcana.magic.rifttravel.RiftGate;
import dev.arcana.magic.rifttravel.RiftGeometry;
import dev.arcana.magic.rifttravel.RiftTravelPackets;
import dev.arcana.util.Guard;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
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
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.util.TriState;

/**
 * The client side of a rift passage. It follows the passage states the server
 * sends for each player: it plays the crawl animation, pins the local player
 * to the passage curve, tilts and narrows the camera, lowers the eye, and
 * hides travelling players and their name tags.
 *
 * <p>Phases: 0 crawl in, 1 transit, 2 crawl out, 3 done, 4 aborted.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class RiftPassageClient {
    /** Guard key of this feature. */
    static final String CRAWL = "Rift Travel (crawl)";
    /**
     * Once this limit is reached, the oldest track is evicted to make room.
     */
    private static final int MAX_TRACKS = 64; // past this, the oldest track is dropped
    private static final int STALE = 200;     // ticks without a packet before a track is dropped
    private static final int AFTERGLOW = 40;  // ticks a finished passage is kept around
    private static final int PRIORITY = 1100; // animation layer priority of the crawl
    private static final float LOW_EYE = 0.55F; // crawling eye height
    private static final float TILT = 20.0F;    // full camera pitch while crawling, in degrees

    // One track per player, in insertion order so the oldest can be evicted first.
    private static final class Track {
        RiftTravelPackets.Passage value;
        long heard;
        long doneAt = Long.MIN_VALUE;
        PlaybackHandle clip;      // owned pose, cancelled on completion/silence
        String clipId;            // the animation id the handle plays
        boolean failed;           // retried after a service reload; the crawl is cosmetic
        // the real head yaw, parked while the render pose is overridden
        float headYaw, headYawO;
        boolean headHeld;
        // camera tilt at the moment the passage ended, eased out afterwards
        float endTilt;
        // ...and the field of view factor at that moment, for the same reason
        float endFov = 1.0F;
        int color = -1;
    }

    /**
     * The local player's passage at a partial tick. {@code phase} is the
     * passage phase; {@code gateCenter} is the centre of the gate being
     * travelled, or an estimate of it when the gate entity is not loaded.
     */
    public record Local(int phase, float age, Vec3 gateCenter, float yaw, int seed, int color,
                        boolean arrivalReady) {}

    private static final Map<UUID, Track> TRACKS = new LinkedHashMap<>();
    private static ClientLevel level;
    private static int generation = -1;
    // whether the local player was pinned this tick
    private static boolean smoothed;
    // what the last frame applied, for the debug output
    private static float lastPitch;
    private static float lastFov = 1.0F;
    // the requested tilt and field of view factor before the accessibility options scale them
    private static float rawTilt;
    private static float rawFov = 1.0F;

    /**
     * Declared here but not referenced by any code in this class.
     */
    private static final int SETTLE = 8;

    private RiftPassageClient() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> RiftTravelPackets.passageReceiver(RiftPassageClient::receive));
    }

    static void receive(RiftTravelPackets.Passage value) {
        Guard.always(CRAWL, () -> {
            // Calling current() first clears every track when the client level has changed, so no
            // passage carries over between worlds.
            current();
            if (level == null || value == null) return;
            // Passages from another dimension are ignored, because their positions and gate ids
            // mean nothing in this level.
            if (!level.dimension().location().equals(value.dimension())) return;
            long now = level.getGameTime();
            Track track = TRACKS.get(value.player());
            if (track == null) {
                // an end message for an unknown passage starts nothing
                if (value.phase() == 3) return;
                // Entries are evicted in insertion order, so the map never holds more than
                // MAX_TRACKS entries. Evicted clips stop without blending, because their track is
                // gone and nothing would finish the blend.
                while (TRACKS.size() >= MAX_TRACKS) {
                    UUID oldest = TRACKS.keySet().iterator().next();
                    stopClip(TRACKS.remove(oldest), false);
                }
                track = new Track();
                TRACKS.put(value.player(), track);
            }
            // when the passage ends, remember the local camera's tilt and field
            // of view so they can ease back instead of snapping
            boolean ending = value.phase() == 3;
            // The end moment is recorded only on the first end message; repeated end messages keep
            // the original doneAt and captured tilt, so the afterglow is not restarted.
            if (ending && (track.value == null || track.value.phase() != 3)) {
                track.doneAt = now;
                var mc = Minecraft.getInstance();
                boolean mine = mc.player != null && mc.player.getUUID().equals(value.player());
                // Only the local player's own track captures the live camera values; other
                // players' tracks get neutral values, so nothing eases back for them.
                track.endTilt = mine ? rawTilt : 0.0F;
                track.endFov = mine ? rawFov : 1.0F;
            } else if (!ending) {
                // Any non-end phase clears doneAt, so a later end message is treated as a new
                // ending and captures fresh camera values.
                track.doneAt = Long.MIN_VALUE; // a fresh passage: the next end is a new moment
            }
            track.value = value;
            track.heard = now;
            if (Guard.enter(CRAWL)) {
                animate(value.player(), track, now);
            } else {
                stopClip(track, true);
            }
        });
    }

    /**
     * Where and how the local player's passage stands at this partial tick, or
     * {@code null} when there is none or it ended more than the afterglow ago.
     */
    public static Local local(float partial) {
        var mc = Minecraft.getInstance();
        if (mc.player == null || level == null || level != mc.level) return null;
        Track track = TRACKS.get(mc.player.getUUID());
        if (track == null || track.value == null) return null;
        RiftTravelPackets.Passage v = track.value;
        long now = level.getGameTime();
        // Past the afterglow, an ended passage reports nothing even though its track may not yet
        // have been removed by tick().
        if (v.phase() == 3 && now - track.doneAt > AFTERGLOW) return null;
        float age = Math.max(0.0F, (now - v.start()) + partial);
        RiftGate gate = level.getEntity(v.gate()) instanceof RiftGate g ? g : null;
        // remember the gate's colour so it survives the gate entity unloading
        if (gate != null) track.color = gate.color() & 0xFFFFFF;
        int color = track.color >= 0 ? track.color : 0xB58CFF;
        // Arrival is reported ready only while crawling out or after the end, and only once the
        // destination is loaded and its sections are compiled, so the view does not reveal an
        // unbuilt area.
        boolean ready = (v.phase() == 2 || v.phase() == 3)
                && arrived(v.to());
        return new Local(v.phase(), age, centre(v, gate), v.yaw(), v.seed(), color, ready);
    }

    /** True while the player has a passage that has not ended. */
    public static boolean travelling(UUID player) {
        Track track = player == null ? null : TRACKS.get(player);
        return track != null && track.value != null && track.value.phase() != 3;
    }

    /** Debug snapshot of all tracked passages and of the local one. */
    public static Map<String, Object> debug() {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        LinkedHashMap<String, Object> tracks = new LinkedHashMap<>();
        for (Map.Entry<UUID, Track> entry : TRACKS.entrySet()) {
            Track t = entry.getValue();
            if (t.value == null) continue;
            LinkedHashMap<String, Object> row = new LinkedHashMap<>();
            double age = age(t, 0.0F);
            row.put("phase", phaseName(t.value.phase()));
            row.put("age", Math.round(age * 10.0) / 10.0);
            row.put("hidden", RiftGeometry.hidden(t.value.phase(), age));
            row.put("clip", t.clipId == null ? "" : t.clipId);
            row.put("playing", t.clip != null && PalAnimationService.INSTANCE.isPlaying(t.clip));
            row.put("clipFailed", t.failed);
            row.put("gate", t.value.gate());
            tracks.put(entry.getKey().toString(), row);
        }
        out.put("passages", tracks);
        Local local = local(0F);
        if (local == null) {
            out.put("local", null);
        } else {
            LinkedHashMap<String, Object> row = new LinkedHashMap<>();
            row.put("phase", phaseName(local.phase()));
            row.put("age", Math.round(local.age() * 10.0F) / 10.0);
            row.put("arrivalReady", local.arrivalReady());
            row.put("smoothed", smoothed);
            // what the client camera applied on the last frame
            row.put("pitch", Math.round(lastPitch * 10.0F) / 10.0);
            row.put("fov", Math.round(lastFov * 1000.0F) / 1000.0);
            row.put("eye", Math.round(lastEye * 100.0F) / 100.0);
            row.put("eyeLowering", eyeBroken ? "unavailable" : "ok");
            row.put("gateCenter", local.gateCenter() == null ? null : List.of(
                    round(local.gateCenter().x), round(local.gateCenter().y), round(local.gateCenter().z)));
            out.put("local", row);
        }
        return out;
    }

    /**
     * The greatest passage age among the passages through this gate that are
     * crawling in, crawling out or aborting, or negative when there is none.
     */
    static double swallow(int gate) {
        if (level == null || TRACKS.isEmpty()) return -1.0;
        double age = -1.0;
        for (Track t : TRACKS.values()) {
            if (t.value == null || t.value.gate() != gate
                    || (t.value.phase() != 0
                    && t.value.phase() != 2
                    && t.value.phase() != 4)) continue;
            age = Math.max(age, age(t, 0.0F));
        }
        return age;
    }

    /** True while a passage through this gate is crawling out or aborting. */
    static boolean swallowsOut(int gate) {
        for (Track t : TRACKS.values()) {
            if (t.value == null || t.value.gate() != gate) continue;
            if (t.value.phase() == 2
                    || t.value.phase() == 4) return true;
        }
        return false;
    }

    /** True while the first-person camera of the local player is crawling out
     *  of (or aborting at) this gate. */
    static boolean cameraInside(int gate) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null || mc.getCameraEntity() != mc.player
                || !mc.options.getCameraType().isFirstPerson()) return false;
        Track t = TRACKS.get(mc.player.getUUID());
        return t != null && t.value != null && t.value.gate() == gate
                && (t.value.phase() == 2
                        || t.value.phase() == 4);
    }

    // === clocks ===

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // A live clip must not leak when the feature turns off.
        if (Guard.off(CRAWL) && !TRACKS.isEmpty()) {
            Guard.always(CRAWL, () -> {
                for (Track t : TRACKS.values()) stopClip(t, true);
            });
        }
        Guard.run(CRAWL, () -> {
            current();
            if (level == null) return;
            long now = level.getGameTime();
            PalAnimationService animations = PalAnimationService.INSTANCE;
            // Handles from an earlier service generation are dropped without a cancel, and failed
            // clips become eligible again, because the reloaded service no longer knows the old
            // handles.
            if (generation != animations.generation()) {
                generation = animations.generation();
                for (Track t : TRACKS.values()) {
                    t.failed = false; // the reloaded service may play again
                    t.clip = null;
                    t.clipId = null;
                }
            }
            Iterator<Map.Entry<UUID, Track>> iterator = TRACKS.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<UUID, Track> entry = iterator.next();
                Track t = entry.getValue();
                boolean done = t.value == null || t.value.phase() == 3;
                // Ended tracks expire AFTERGLOW ticks after doneAt, so the camera has time to ease
                // back. Live tracks expire STALE ticks after the last packet, which covers
                // passages whose end message never arrived.
                if ((done ? now - t.doneAt > AFTERGLOW : now - t.heard > STALE)) {
                    stopClip(t, true);
                    iterator.remove();
                } else {
                    animate(entry.getKey(), t, now);
                }
            }
            var player = Minecraft.getInstance().player;
            smoothed = false;
            if (player != null) {
                Track t = TRACKS.get(player.getUUID());
                if (t != null && moving(t) && player.isAlive()) pin(player, t);
            }
        });
    }

    @SubscribeEvent
    public static void frame(RenderFrameEvent.Pre event) {
        Guard.run(CRAWL, () -> {
            var mc = Minecraft.getInstance();
            if (mc.player == null || level == null || level != mc.level) return;
            Track t = TRACKS.get(mc.player.getUUID());
            // Resetting lastEye here reports no lowering in the debug output once the passage
            // stops moving the player.
            if (t == null || !moving(t) || !mc.player.isAlive()) {
                lastEye = -1.0F;
                return;
            }
            // The player is pinned again every frame as well as every tick, so the render position
            // follows the curve between ticks without drifting on client movement.
            pin(mc.player, t);
            float partial = event.getPartialTick().getGameTimeDeltaPartialTick(true);
            eye(mc.gameRenderer.getMainCamera(), eyeHeight(t, age(t, partial), mc.player.getEyeHeight()));
        });
    }

    @SubscribeEvent
    public static void input(MovementInputUpdateEvent event) {
        Guard.run(CRAWL, () -> {
            var mc = Minecraft.getInstance();
            if (event.getEntity() != mc.player) return;
            Track t = TRACKS.get(event.getEntity().getUUID());
            if (t == null || !moving(t)) return;
            // no movement input while the passage carries the player
            Input input = event.getInput();
            input.forwardImpulse = 0F;
            input.leftImpulse = 0F;
            input.shiftKeyDown = false;
            input.jumping = false;
            input.right = false;
            input.left = false;
            input.down = false;
            input.up = false;
            event.getEntity().setSprinting(false);
        });
    }

    @SubscribeEvent
    public static void angles(ViewportEvent.ComputeCameraAngles event) {
        Guard.run(CRAWL, () -> {
            var mc = Minecraft.getInstance();
            lastPitch = 0F;
            if (mc.player == null || event.getCamera().getEntity() != mc.player) return;
            Track t = TRACKS.get(mc.player.getUUID());
            // The raw values are recorded before the options scale them, because receive() stores
            // them as the end values to ease back from.
            rawTilt = 0F;
            if (t == null || t.value == null) return;
            double age = age(t, (float) event.getPartialTick());
            double tiltTarget = tilt(t, age);
            rawTilt = (float) tiltTarget;
            // Below this small threshold the camera is left untouched, so angles finish exactly at
            // their normal values.
            if (tiltTarget <= 0.001) return;
            double tilt = tiltTarget;
            // third person gets half the pitch and roll
            double scale = mc.options.getCameraType().isFirstPerson() ? 1.0 : 0.5;
            // The clamp keeps the added pitch inside the camera's valid range of -90 to 90
            // degrees.
            event.setPitch((float) Math.clamp(event.getPitch() + (tilt * scale), -90.0, 90.0));
            // a small roll from two seeded sine waves, scaled by the screen effect option
            int seed = t.value.seed();
            double clock = level.getGameTime() + event.getPartialTick();
            double small = 0.6 * Math.sin(clock * (0.19 + 0.08 * RiftMesh.hash(seed, 900))
                    + RiftMesh.phase(seed, 901));
            double large = 0.4 * Math.sin(clock * (0.43 + 0.12 * RiftMesh.hash(seed, 902))
                    + RiftMesh.phase(seed, 903));
            // The roll scales with tilt over TILT, so it fades in and out together with the pitch.
            // Its peak is 2 × (0.6 + 0.4) = 2 degrees, reached at full tilt.
            double roll = 2.0 * (tilt / TILT) * (small + large);
            event.setRoll(event.getRoll() + (float) (roll * scale
                    * mc.options.screenEffectScale().get()));
            lastPitch = (float) (tilt * scale);
        });
    }

    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov event) {
        Guard.run(CRAWL, () -> {
            var mc = Minecraft.getInstance();
            // only the player's own configured field of view is rewritten
            if (!event.usedConfiguredFov() || mc.player == null) return;
            Track t = TRACKS.get(mc.player.getUUID());
            rawFov = 1.0F;
            lastFov = 1.0F;
            if (t == null || t.value == null) return;
            double age = age(t, (float) event.getPartialTick());
            double real;
            switch (t.value.phase()) {
                case 0 -> real = 1.0 - 0.08 * RiftGeometry.ease(age / 12.0);
                case 1 -> real = 0.92;
                case 2, 4 -> real = 1.06 - 0.06 * RiftGeometry.ease(age / 16.0);
                // After the end, the factor eases from the value captured at the end back to 1
                // over 8 ticks.
                case 3 -> real = 1.0 + (t.endFov - 1.0) * (1.0 - RiftGeometry.ease(age / 8.0));
                default -> real = 1.0;
            }
            // scaled by the FOV effect option
            double k = real;
            rawFov = (float) k;
            // The effect option scales only the deviation from 1. For example, a factor of 0.92 at
            // an option of 0.5 becomes 0.96.
            k = 1.0 + (k - 1.0) * mc.options.fovEffectScale().get();
            lastFov = (float) k;
            event.setFOV(event.getFOV() * k);
        });
    }

    // === presence ===

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void hide(RenderPlayerEvent.Pre event) {
        var player = event.getEntity();
        Track track = TRACKS.get(player.getUUID());
        // A finished passage, or a player without one, never reaches the guarded code, so normal
        // rendering costs only a map lookup.
        if (track == null || track.value == null || track.value.phase() == 3) return;
        Guard.run(CRAWL, () -> {
            Minecraft mc = Minecraft.getInstance();
            // The player's own first-person pass is left alone, so the first-person crawl
            // animation stays visible.
            boolean firstPerson = FirstPersonMode.isFirstPersonPass() && player == mc.getCameraEntity();
            if (firstPerson) return;
            if (RiftGeometry.hidden(track.value.phase(), age(track, event.getPartialTick()))) {
                event.setCanceled(true);
                return;
            }
            // Turn the body to the passage yaw and keep the head near it;
            // the head is restored after the model renders.
            float yaw = track.value.yaw();
            player.yBodyRotO = yaw;
            player.yBodyRot = yaw;
            // The real head yaw is parked here, and shown() puts it back after this model renders;
            // without that, the clamp would change the actual rotation that the game sends and
            // reads.
            track.headYaw = player.yHeadRot;
            track.headYawO = player.yHeadRotO;
            track.headHeld = true;
            // The head is kept within 35 degrees of the passage yaw. Wrapping first makes 350
            // degrees count as -10.
            player.yHeadRot = yaw + Mth.clamp(
                    Mth.wrapDegrees(player.yHeadRot - yaw),
                    -35.0F, 35.0F);
            player.yHeadRotO = yaw + Mth.clamp(
                    Mth.wrapDegrees(player.yHeadRotO - yaw),
                    -35.0F, 35.0F);
        });
    }

    @SubscribeEvent
    public static void shown(RenderPlayerEvent.Post event) {
        Track track = TRACKS.get(event.getEntity().getUUID());
        if (track == null || !track.headHeld) return;
        // The head is restored even if the feature turned off between the Pre and Post events, so
        // a clamped head yaw is never left on the entity.
        Guard.always(CRAWL, () -> {
            event.getEntity().yHeadRot = track.headYaw;
            event.getEntity().yHeadRotO = track.headYawO;
            track.headHeld = false;
        });
    }

    @SubscribeEvent
    public static void name(RenderNameTagEvent event) {
        if (!(event.getEntity() instanceof Player player) || TRACKS.isEmpty()) return;
        Guard.run(CRAWL, () -> {
            if (travelling(player.getUUID())) event.setCanRender(TriState.FALSE);
        });
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        Guard.always(CRAWL, RiftPassageClient::clear);
    }

    private static void current() {
        Minecraft mc = Minecraft.getInstance();
        if (level != mc.level) {
            clear();
            level = mc.level;
        }
    }

    private static void clear() {
        for (Track t : TRACKS.values()) stopClip(t, false);
        TRACKS.clear();
        level = null;
        smoothed = false;
        lastEye = -1.0F;
    }

    private static boolean moving(Track t) {
        if (t.value == null) return false;
        int phase = t.value.phase();
        return phase == 0
                || phase == 1
                || phase == 2
                || phase == 4;
    }

    private static double age(Track t, float partial) {
        return level == null || t.value == null ? 0.0
                : Math.max(0.0, (double) (level.getGameTime() - t.value.start()) + partial);
    }

    // === model ===

    private static void animate(UUID id, Track t, long now) {
        if (t.value == null || level == null) return;
        int phase = t.value.phase();
        String wanted = switch (phase) {
            case 0, 1 -> "arcana:rift_travel_crawl_in";
            case 2, 4 -> "arcana:rift_travel_crawl_out";
            default -> null;
        };
        PalAnimationService animations = PalAnimationService.INSTANCE;
        if (wanted == null) {
            stopClip(t, true);
            return;
        }
        var body = level.getPlayerByUUID(id);
        // When the player's body is missing or dead, the handle is forgotten without a cancel, and
        // animate retries once the body is back.
        if (!(body instanceof AbstractClientPlayer player)
                || !player.isAlive() || player.isRemoved()) {
            t.clip = null;
            t.clipId = null;
            return;
        }
        // An already playing clip of the wanted animation is left alone; restarting it every tick
        // would snap the pose back to its first frame.
        if (t.clip != null && wanted.equals(t.clipId) && animations.isPlaying(t.clip)) return;
        if (t.failed) return;

        try {
            t.clip = animations.play(
                    player,
                    wanted,
                    AnimationOptions.builder()
                            .layer("arcana:rift_travel")
                            .priority(PRIORITY)
                            .blendIn(3)
                            .blendOut(6)
                            .rootMotion(RootMotionMode.VISUAL_ONLY)
                            .hold(true)
                            .firstPerson(true)
                            .thirdPerson(true)
                            .build());
            t.clipId = wanted;
            // seek to the passage's age; in transit the crawl-in clip holds its last frame
            float duration = animations.status(t.clip)
                    .map(PlaybackSnapshot::durationTicks).orElse(20.0F);
            // The seek point is the passage age in ticks, except in transit, where the crawl-in
            // clip jumps to its end so a late joiner sees the held final pose. For example, a
            // passage that started 5 ticks ago seeks to tick 5 of the clip.
            float into = phase == 1 ? duration : now - t.value.start();
            if (into > 1.0F) {
                // Seeking stops 0.05 ticks short of the end so a held clip stays on its last frame
                // rather than completing; ages of one tick or less play from the start.
                animations.seek(t.clip, Math.min(into, duration - 0.05F));
            }
        } catch (IllegalArgumentException | IllegalStateException | UnsupportedOperationException e) {
            // Set after the first thrown failure so the clip is not requested again every tick;
            // the generation check in tick() clears it when the animation service reloads.
            t.failed = true; // retried only when the service generation advances
            t.clip = null;
            t.clipId = null;
            LogUtils.getLogger().warn(
                    "[Arcana] Rift Travel crawl animation {} unavailable: {}", wanted, e.getMessage());
        }
    }

    private static void stopClip(Track t, boolean blend) {
        if (t == null || t.clip == null) return;
        try {
            if (blend) {
                PalAnimationService.INSTANCE.cancel(t.clip);
            } else {
                PalAnimationService.INSTANCE.stop(t.clip);
            }
        } catch (RuntimeException ignored) {
            // the handle may already be gone; nothing left to stop
        }
        t.clip = null;
        t.clipId = null;
    }

    // === the hold ===

    /**
     * Put the local player on the passage curve for this tick: position and
     * both interpolation origins (the previous tick's point on the curve),
     * velocity zeroed, fall distance reset and body yaw set to the passage yaw.
     * In transit the player is parked at the destination.
     */
    private static void pin(LocalPlayer player, Track t) {
        RiftTravelPackets.Passage v = t.value;
        long age = level.getGameTime() - v.start();
        Vec3 feet;
        Vec3 previous;
        // In transit, both positions are the destination, so the camera does not interpolate
        // across the jump.
        if (v.phase() == 1) {
            feet = previous = v.to();
        } else {
            // The phase length is at least 1, so the curve parameter never divides by zero.
            double length = Math.max(1, RiftGeometry.phaseLength(v.phase()));
            feet = RiftGeometry.along(v.from(), v.to(), age / length);
            // The previous position is the curve point one tick earlier, so render interpolation
            // moves smoothly along the curve instead of from where the player stood.
            previous = RiftGeometry.along(v.from(), v.to(), (age - 1) / length);
        }
        player.setPos(feet.x, feet.y, feet.z);
        player.xo = player.xOld = previous.x;
        player.yo = player.yOld = previous.y;
        player.zo = player.zOld = previous.z;
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0F;
        player.yBodyRot = player.yBodyRotO = v.yaw();
        smoothed = true;
    }

    /** The camera pitch added for the passage: eased in while crawling in, held
     *  in transit, eased out while crawling out or aborting, and eased from the
     *  tilt held at the end once the passage is done. */
    private static double tilt(Track t, double age) {
        return switch (t.value.phase()) {
            case 0 -> TILT * RiftGeometry.ease(age / 8.0);
            case 1 -> TILT;
            case 2, 4 -> TILT * (1.0 - RiftGeometry.ease(age / 20.0));
            case 3 -> t.endTilt * (1.0 - RiftGeometry.ease(age / 8.0));
            default -> 0.0;
        };
    }

    /** The camera eye height: lowered while crawling in, low in transit, and
     *  raised again while crawling out or aborting. */
    private static float eyeHeight(Track t, double age, float standing) {
        // The crawling eye height is never set above the standing height, for entities whose eye
        // is already lower.
        double low = Math.min(LOW_EYE, standing);
        double value = switch (t.value.phase()) {
            case 0 -> standing + (low - standing) * RiftGeometry.ease(age / 8.0);
            case 1 -> low;
            // The eye stays low for the first 14 ticks of crawling out and then rises over 10
            // ticks.
            case 2, 4 -> low + (standing - low) * RiftGeometry.ease((age - 14.0) / 10.0);
            default -> standing;
        };
        return (float) value;
    }

    // === the eye ===

    // set after the first failed reflective write; lowering is then skipped
    private static boolean eyeBroken;
    // the eye height written last frame, -1 when none
    private static float lastEye = -1.0F;

    /**
     * Set the camera's eye height through reflection. After the first failure
     * it stops trying and the camera keeps the standing eye.
     */
    private static void eye(Camera camera, float target) {
        // After one failure, later frames skip the reflection entirely.
        if (eyeBroken || camera == null) return;
        try {
            // The fields are looked up once and cached; they are set accessible because they are
            // private members of Camera.
            if (eyeHeight == null) {
                Field eye = Camera.class.getDeclaredField("eyeHeight");
                Field old = Camera.class.getDeclaredField("eyeHeightOld");
                eye.setAccessible(true);
                old.setAccessible(true);
                eyeHeight = eye;
                eyeHeightOld = old;
            }
            // both values, so the camera does not interpolate from the standing eye
            eyeHeight.setFloat(camera, target);
            eyeHeightOld.setFloat(camera, target);
            lastEye = target;
        } catch (ReflectiveOperationException | RuntimeException e) {
            eyeBroken = true;
            LogUtils.getLogger().warn(
                "[Arcana] Rift Travel cannot lower the crawling camera; it keeps the standing eye", e);
        }
    }

    private static Field eyeHeight;
    private static Field eyeHeightOld;

    /**
     * The centre of the gate being travelled: 0.4 of its height above its
     * position when the gate entity is loaded, otherwise an estimate from the
     * passage ends and yaw for the current phase.
     */
    private static Vec3 centre(RiftTravelPackets.Passage v, RiftGate gate) {
        // A loaded gate gives the exact centre; without it, the centre is estimated from the
        // passage ends for the current phase, and it is null when done.
        if (gate != null) return gate.position().add(0.0, 0.4 * gate.gateHeight(), 0.0);
        Vec3 face = RiftGeometry.facing(v.yaw());
        Vec3 base = switch (v.phase()) {
            case 0 -> v.to().subtract(face.scale(0.85));
            case 1 -> v.to().add(face.scale(1.3));
            case 2 -> v.from().add(face.scale(1.3));
            case 4 -> v.from().add(face.scale(0.85));
            default -> null;
        };
        return base == null ? null : base.add(0.0, 0.8, 0.0);
    }

    // === the wall ===

    /**
     * Whether the destination is loaded and its two block sections at the
     * arrival point have been compiled for rendering.
     */
    private static boolean arrived(Vec3 to) {
        var mc = Minecraft.getInstance();
        if (level == null || to == null) return false;
        BlockPos feet = BlockPos.containing(to);
        // Both the feet block section and the one above must be compiled, covering the player's
        // body height.
        return level.hasChunk(SectionPos.blockToSectionCoord(feet.getX()),
                              SectionPos.blockToSectionCoord(feet.getZ()))
            && mc.levelRenderer.isSectionCompiled(feet)
            && mc.levelRenderer.isSectionCompiled(feet.above());
    }

    // === diagnostics ===

    private static String phaseName(int phase) {
        return switch (phase) {
            case 0 -> "crawl_in";
            case 1 -> "transit";
            case 2 -> "crawl_out";
            case 3 -> "done";
            case 4 -> "aborted";
            default -> "unknown";
        };
    }

    private static double round(double value) {
        return Math.round(value * 100.0) / 100.0;
    }

    /** Players with a passage that has not ended. */
    static List<String> travellers() {
        var out = new ArrayList<String>();
        for (Map.Entry<UUID, Track> entry : TRACKS.entrySet()) {
            if (travelling(entry.getKey())) out.add(entry.getKey().toString());
        }
        return out;
    }
}
