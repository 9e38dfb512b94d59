package dev.arcana.magic.nimbus.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import dev.arcana.animation.api.AnimationOptions;
import dev.arcana.animation.api.PlaybackHandle;
import dev.arcana.animation.pal.PalAnimationService;
import dev.arcana.magic.client.MagicClient;
import dev.arcana.magic.eyes.client.EyeClient;
import dev.arcana.magic.nimbus.Nimbus;
import dev.arcana.magic.nimbus.NimbusContent;
import dev.arcana.magic.server.WindFlightChunkGuard;
import dev.arcana.magic.server.WindFlightMotion;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

/**
 * Client side of the Flying Nimbus: piloting, rider animation, motion tilt, the hum sound
 * and the wind-trail render hook.
 *
 * <p>The rider plays {@code arcana:nimbus_geton} on boarding (held) and then
 * {@code arcana:nimbus_idle} as the looping seat clip, both on the {@code arcana:nimbus} layer.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class NimbusClient {

    private static final String FEATURE = "Flying Nimbus (client)";

    /** Boarding clip, held once. */
    private static final String GET_ON = "arcana:nimbus_geton";

    /** Settled seat loop. */
    private static final String SIT = "arcana:nimbus_idle";

    /** Animation layer for both rider clips. */
    private static final String LAYER = "arcana:nimbus";

    private static final int SIT_AFTER = 20;

    private static final Map<Integer, NimbusSound> SOUNDS = new HashMap<>();

    /** One boarding: the held get-on clip, then the looping seat clip. */
    private static final class Ride {

        PlaybackHandle getOn;
        PlaybackHandle sit;

        /** The {@code since()} value the get-on clip was last played for. */
        long landed = Long.MIN_VALUE;
    }

    /** Live boardings, keyed by rider UUID. */
    private static final Map<UUID, Ride> RIDES = new HashMap<>();

    /** Who was aboard last tick. */
    private static final Set<UUID> ABOARD = new HashSet<>();

    /** Rider who just left a carrier → remaining ticks to catch a rising leap. */
    private static final Map<UUID, Integer> LEAPING = new HashMap<>();

    /** Per-carrier motion tilt in degrees:
     * {@code {curBank, prevBank, curPitch, prevPitch, lastFacing, lastSpeed, curFacing, prevFacing}}. */
    private static final Map<Integer, float[]> TILT = new HashMap<>();

    /** Renders that actually tilted this frame — pop exactly what was pushed. */
    private static final Set<Player> LEANED =
            Collections.newSetFromMap(new IdentityHashMap<>());

    private static final Set<UUID> FAILED = new HashSet<>();

    private static boolean wasBoosting;
    private static boolean wasRiding;

    /** Ticks since the last dash kick — the cooldown against boost spam. */
    private static int sinceKick = 99;

    private NimbusClient() {}

    @SubscribeEvent
    public static void setup(final FMLClientSetupEvent event) {
        event.enqueueWork(() -> Nimbus.pilot = NimbusClient::pilot);
    }

    @SubscribeEvent
    public static void renderers(final EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(NimbusContent.NIMBUS, NimbusRenderer::new);
    }

    /**
     * Pilots the carrier the local player rides: movement input steers, jump/sneak raise and
     * lower, sprint boosts with a one-off kick on press (10-tick cooldown). Speed scales by
     * {@code MagicClient.INSTANCE.flightSpeedMultiplier()}. A carrier not ridden by the local
     * player is held still.
     */
    static void pilot(final Nimbus n) {
        final Minecraft mc = Minecraft.getInstance();
        final LocalPlayer p = mc.player;
        // Only the local rider's client steers; any other carrier is frozen here so it does not
        // drift on its own velocity.
        if (p == null || p.getVehicle() != n) {
            n.setDeltaMovement(Vec3.ZERO);
            return;
        }
        Guard.run(FEATURE, () -> {
            final Options opt = mc.options;
            final Vec3 in = new Vec3(p.input.leftImpulse, 0, p.input.forwardImpulse);
            final boolean up = opt.keyJump.isDown();
            final boolean down = opt.keyShift.isDown();
            final double rate = 4.8;
            final boolean dash = opt.keySprint.isDown();
            final double base = MagicClient.INSTANCE.flightSpeedMultiplier() * 1.5;

            Vec3 v = n.getDeltaMovement();
            // The counter keeps growing while idle; a kick needs a fresh sprint press and at least
            // 10 ticks since the last kick.
            sinceKick++;
            if (dash && !wasBoosting && sinceKick >= 10) {
                v = v.add(p.getLookAngle().scale(WindFlightMotion.kick(rate, base)));
                sinceKick = 0;
            }
            wasBoosting = dash;

            v = WindFlightMotion.step(v, p.getLookAngle(), in,
                    p.getYRot(), (up ? 1 : 0) - (down ? 1 : 0), dash, rate, 2, base);

            // Restraint is applied before the chunk check so the final velocity is the one tested
            // against unloaded chunks.
            v = EyeClient.restrain(v, n.onGround(), true);

            // Stop instead of moving into chunks that are not loaded yet.
            if (!WindFlightChunkGuard.ready(n.getBoundingBox(), v.x, v.y, v.z,
                    (cx, cz) -> n.level().hasChunk(cx, cz))) {
                v = Vec3.ZERO;
            }
            n.setDeltaMovement(v);
            // The entity yaw is set from the smoothed heading so the model, rider and trail share
            // one facing.
            n.setYRot(facing(n, 1f));
            p.resetFallDistance();
        });
    }

    /**
     * While riding, jump is suppressed; sneaking only passes through when the carrier is on
     * the ground.
     */
    @SubscribeEvent
    public static void input(final MovementInputUpdateEvent event) {
        if (event.getEntity() instanceof final LocalPlayer player
                && player.getVehicle() instanceof final Nimbus n) {
            event.getInput().jumping = false;
            if (!n.onGround()) {
                event.getInput().shiftKeyDown = false;
            }
        }
    }

    @SubscribeEvent
    public static void tick(final ClientTickEvent.Post event) {
        final Minecraft mc = Minecraft.getInstance();
        final ClientLevel level = mc.level;
        if (level == null || mc.isPaused()) {
            return;
        }
        Guard.run(FEATURE, () -> {
            final long now = level.getGameTime();

            // Climbing on shows the controls hint once in the action bar.
            final boolean riding = mc.player != null && mc.player.getVehicle() instanceof Nimbus;
            if (riding && !wasRiding) {
                mc.gui.setOverlayMessage(Component.translatable("arcana.hud.nimbus.controls")
                        .withStyle(st -> st.withColor(0xFFE36A)), false);
            }
            wasRiding = riding;

            final Set<Integer> live = new HashSet<>();
            final Set<UUID> aboard = new HashSet<>();

            for (Entity entity : level.entitiesForRendering()) {
                if (!(entity instanceof final Nimbus n)) {
                    continue;
                }
                live.add(n.getId());

                NimbusSound hum = SOUNDS.get(n.getId());
                if (hum == null || hum.isStopped()) {
                    hum = new NimbusSound(n);
                    SOUNDS.put(n.getId(), hum);
                    mc.getSoundManager().play(hum);
                }

                tilt(n);
                NimbusTrail.tick(n, now, facing(n, 1f), bank(n, 1f));

                clips(level, n, aboard);

                // The rider's body faces the carrier's heading.
                final LivingEntity sitter = n.getControllingPassenger();
                if (sitter instanceof final Player lp) {
                    final float facing = facing(n, 1f);
                    lp.yBodyRot = facing;
                    // The old body rotation uses the previous smoothed heading so rendering
                    // interpolates between ticks without snapping.
                    lp.yBodyRotO = facing(n, 0f);
                }
            }

            leaps(level, aboard);

            // A hum entry is dropped only once its carrier is gone and the sound has stopped, so a
            // fading sound is not replayed.
            final java.util.Iterator<Map.Entry<Integer, NimbusSound>> it = SOUNDS.entrySet().iterator();
            while (it.hasNext()) {
                final Map.Entry<Integer, NimbusSound> e = it.next();
                if (!live.contains(e.getKey()) && e.getValue().isStopped()) {
                    it.remove();
                }
            }
            // Runs before the sounds loop so it sees carriers whose hum is still fading.
            for (Integer id : Set.copyOf(SOUNDS.keySet())) {
                if (!live.contains(id)) {
                    NimbusTrail.forget(id);
                }
            }
            TILT.keySet().removeIf(d -> !live.contains(d));
            NimbusTrail.prune(now);

            // Dismounts fire no event, so rides end by detection.
            for (UUID id : Set.copyOf(RIDES.keySet())) {
                if (!aboard.contains(id)) {
                    end(id);
                }
            }
        });
    }

    /**
     * Plays the rider clips for one carrier: the held get-on clip once per boarding in
     * state 6, then the looping seat clip in state 3.
     */
    private static void clips(final ClientLevel level, final Nimbus n, final Set<UUID> riding) {
        final UUID id = n.friend();
        final int state = n.state();
        if (id == null || (state != 6 && state != 3) || FAILED.contains(id)) {
            return;
        }
        final Player rider = level.getPlayerByUUID(id);
        if (rider == null || !rider.isAlive()) {
            return;
        }
        if (state == 3 && rider.getVehicle() != n) {
            return;
        }
        riding.add(id);
        final Ride ride = RIDES.computeIfAbsent(id, key -> new Ride());
        final PalAnimationService anim = PalAnimationService.INSTANCE;
        try {
            if (state == 6) {
                // since() identifies one boarding, so repeated state-6 ticks for the same boarding
                // do not restart the clip.
                if (ride.landed == n.since()) {
                    return; // already played for this boarding
                }
                ride.landed = n.since();
                if (ride.sit != null) {
                    anim.stop(ride.sit);
                    ride.sit = null;
                }
                ride.getOn = anim.play(rider, GET_ON, AnimationOptions.builder()
                        .layer(LAYER).priority(640)
                        .hold(true)
                        .blendIn(2)
                        .blendOut(6)
                        .interruptible(true)
                        .build());
                return;
            }
            // Flight (state 3): settle into the seat loop once the get-on clip has had time.
            final boolean pending = ride.getOn != null && n.inState() < 13;
            if (pending || (ride.sit != null && anim.isPlaying(ride.sit))) {
                return;
            }
            if (ride.getOn != null) {
                anim.stop(ride.getOn);
                ride.getOn = null;
            }
            ride.sit = anim.play(rider, SIT, AnimationOptions.builder()
                    .layer(LAYER).priority(640)
                    .loop(true)
                    .blendIn(8)
                    .blendOut(6)
                    .build());
        } catch (IllegalArgumentException | IllegalStateException | UnsupportedOperationException e) {
            // A rider whose animation throws is skipped from then on, here and in leaps(), so the
            // failure is logged once instead of every tick.
            FAILED.add(id);
            LogUtils.getLogger().warn("[Arcana] Nimbus rider animation unavailable", e);
        }
    }

    /**
     * For 4 ticks after leaving a carrier, a rider who is rising plays the get-on clip once;
     * a rider who just falls off plays nothing.
     */
    private static void leaps(final ClientLevel level, final Set<UUID> aboard) {
        // Riders aboard last tick but not this tick get a 4-tick window; the value is decremented
        // before use, so the rise is checked on at most 3 ticks.
        for (UUID id : ABOARD) {
            if (!aboard.contains(id) && !FAILED.contains(id)) {
                LEAPING.put(id, 4);
            }
        }
        ABOARD.clear();
        ABOARD.addAll(aboard);
        for (var e : Set.copyOf(LEAPING.entrySet())) {
            final Player rider = level.getPlayerByUUID(e.getKey());
            final int left = e.getValue() - 1;
            if (rider == null || left <= 0) {
                LEAPING.remove(e.getKey());
                continue;
            }
            // Remote players are judged by position change since last tick; the local player's
            // velocity is also checked because it reflects a jump before the position does.
            final boolean rising = rider.getY() - rider.yo > 0.08
                    || (rider == Minecraft.getInstance().player && rider.getDeltaMovement().y > 0.2);
            if (rising) {
                LEAPING.remove(e.getKey());
                try {
                    PalAnimationService.INSTANCE.play(rider, GET_ON, AnimationOptions.builder()
                            .layer(LAYER).priority(640)
                            .blendIn(2).blendOut(4).build());
                } catch (IllegalArgumentException | IllegalStateException | UnsupportedOperationException ex) {
                    FAILED.add(e.getKey());
                }
            } else {
                LEAPING.put(e.getKey(), left);
            }
        }
    }

    /**
     * Updates this tick's tilt: the facing eases toward the motion heading (or the rider's
     * yaw), the bank follows the turn rate, the pitch follows the climb angle and
     * acceleration. Bank and pitch ease into their targets.
     */
    private static void tilt(final Nimbus n) {
        // Index 4 starts as NaN so the first tick after the state is created reports zero turn
        // instead of a jump from 0° to the current heading; indices 6 and 7 start at the entity
        // yaw for the same reason.
        final float[] s = TILT.computeIfAbsent(n.getId(), d -> new float[]{0, 0, 0, 0, Float.NaN, 0,
                n.getYRot(), n.getYRot()});
        // Previous values are copied before any update so bank(), pitch() and facing() can
        // interpolate between last tick and this tick with the partial tick.
        s[1] = s[0];
        s[3] = s[2];
        s[7] = s[6];
        final Vec3 v = n.position().subtract(n.xo, n.yo, n.zo);
        final double spd = v.length();
        final double horiz = Math.sqrt(v.horizontalDistanceSqr());
        final LivingEntity pilot = n.getControllingPassenger();
        final float motionYaw = (float) Math.toDegrees(Math.atan2(-v.x, v.z));
        // With a rider, follow the motion while it is fast and within 110° of the rider's yaw,
        // otherwise the rider's yaw; without one, follow the motion once it moves at all.
        final float want;
        if (pilot != null) {
            // 0.12 blocks per tick is the speed above which a ridden carrier turns toward its
            // motion; sideways or backward drift past 110° from the rider's yaw keeps the rider's
            // yaw.
            want = horiz > 0.12
                    && Math.abs(Mth.wrapDegrees(motionYaw - pilot.getYRot())) < 110f
                    ? motionYaw : pilot.getYRot();
        } else if (horiz > 0.04) {
            want = motionYaw;
        } else {
            want = s[6];
        }
        // The heading eases a fixed fraction of the wrapped gap per tick, 0.35 with a rider and
        // 0.3 without; a gap of 100° closes by 35° on the first ridden tick. Wrapping keeps a step
        // from 170° to -170° a 20° turn rather than 340°.
        s[6] = Mth.wrapDegrees(s[6] + Mth.wrapDegrees(want - s[6]) * (pilot != null ? 0.35f : 0.3f));
        final float raw = Float.isNaN(s[4]) ? 0 : Mth.wrapDegrees(s[6] - s[4]);
        s[4] = s[6];
        // Bank is the per-tick heading change times 2.6, damped at low speed: at spd 0 the factor
        // is 0.35, reaching 1.0 from spd 0.78 up. A 5° turn at full factor gives 13°, and the
        // result is capped at ±36°.
        final float turn = (float) Mth.clamp(
                raw * 2.6 * Math.min(1.0, 0.35 + spd / 1.2), -36, 36);
        // Below 0.05 blocks per tick there is no climb pitch; otherwise half the climb angle,
        // capped at ±28°.
        final float pitch = spd < 0.05 ? 0
                : (float) Mth.clamp(
                        Math.toDegrees(Math.atan2(v.y, horiz)) * 0.5, -28, 28);
        // Acceleration tips the nose back, deceleration forward.
        final float surge = pitch - (float) Mth.clamp(
                (spd - s[5]) * 30, -9, 9);
        s[5] = (float) spd;
        // Bank and pitch move 22% of the way to their targets each tick, so single-tick spikes are
        // smoothed.
        s[0] += (turn - s[0]) * 0.22f;
        s[2] += (surge - s[2]) * 0.22f;
    }

    /**
     * Banks and pitches the pose in the carrier's frame: rotate into its yaw, apply bank and
     * pitch, rotate back.
     */
    static void lean(final PoseStack pose,
                      final float yaw, final float bank, final float pitch) {
        // The yaw turn into the carrier frame is undone last, so bank rolls around the carrier's
        // forward axis regardless of world heading.
        pose.mulPose(Axis.YP.rotationDegrees(180f - yaw));
        pose.mulPose(Axis.ZP.rotationDegrees(-bank));
        pose.mulPose(Axis.XP.rotationDegrees(pitch));
        pose.mulPose(Axis.YP.rotationDegrees(yaw - 180f));
    }

    /** Leans riders with their carrier; runs last so cancelled renders push nothing. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void riders(final RenderPlayerEvent.Pre event) {
        if (event.isCanceled()
                || !(event.getEntity().getVehicle() instanceof final Nimbus n)) {
            return;
        }
        final float pt = event.getPartialTick();
        final float bank = bank(n, pt);
        final float pitch = pitch(n, pt);
        // Near-zero tilt pushes nothing, so the matching Post only pops when LEANED recorded a
        // push.
        if (Math.abs(bank) < 0.01f && Math.abs(pitch) < 0.01f) {
            return;
        }
        event.getPoseStack().pushPose();
        lean(event.getPoseStack(), facing(n, pt), bank, pitch);
        LEANED.add(event.getEntity());
    }

    @SubscribeEvent
    public static void ridden(final RenderPlayerEvent.Post event) {
        if (LEANED.remove(event.getEntity())) {
            event.getPoseStack().popPose();
        }
    }

    static float bank(final Nimbus n, final float pt) {
        final float[] s = TILT.get(n.getId());
        return s == null ? 0 : Mth.lerp(pt, s[1], s[0]);
    }

    static float pitch(final Nimbus n, final float pt) {
        final float[] s = TILT.get(n.getId());
        return s == null ? 0 : Mth.lerp(pt, s[3], s[2]);
    }

    /**
     * The carrier's smoothed heading, shared by the model and the seated rider; falls back to
     * the entity yaw when no tilt state exists.
     */
    static float facing(final Nimbus n, final float pt) {
        final float[] s = TILT.get(n.getId());
        return s == null ? Mth.rotLerp(pt, n.yRotO, n.getYRot())
                         : Mth.rotLerp(pt, s[7], s[6]);
    }

    private static void end(final UUID id) {
        final Ride ride = RIDES.remove(id);
        if (ride == null) {
            return;
        }
        final PalAnimationService anim = PalAnimationService.INSTANCE;
        if (ride.getOn != null) {
            anim.stop(ride.getOn);
        }
        if (ride.sit != null) {
            anim.stop(ride.sit);
        }
    }

    /** Draws the wind trails. See {@link NimbusTrail}. */
    @SubscribeEvent
    public static void render(final RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        final ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        GuardClient.draw(FEATURE, event.getPoseStack(), () ->
                NimbusTrail.draw(event.getPoseStack().last(), event.getCamera().getPosition(),
                        (double) level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false)));
    }

    /** Per-world client state must not carry across servers (entity ids repeat). */
    @SubscribeEvent
    public static void logout(final ClientPlayerNetworkEvent.LoggingOut event) {
        SOUNDS.clear();
        RIDES.clear();
        FAILED.clear();
        ABOARD.clear();
        LEAPING.clear();
        TILT.clear();
    }

    public static Map<String, Object> debug() {
        final LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("hums", SOUNDS.size());
        out.put("trailCubes", NimbusTrail.count());
        out.put("riders", RIDES.size());
        out.put("failed", FAILED.size());
        final LocalPlayer p = Minecraft.getInstance().player;
        if (p != null && p.getVehicle() instanceof final Nimbus n) {
            final Vec3 v = n.getDeltaMovement();
            // Velocity is per tick; times 20 gives blocks per second, and times 10, round, divide
            // by 10 keeps one decimal: 0.5 per tick shows 10.0.
            out.put("speed", Math.round(v.length() * 20 * 10) / 10.0); // blocks per second, 1 dp
            out.put("state", n.state());
        }
        return out;
    }
}
