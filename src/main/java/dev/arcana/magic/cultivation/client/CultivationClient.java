package dev.arcana.magic.cultivation.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.arcana.animation.api.AnimationOptions;
import dev.arcana.animation.api.PlaybackHandle;
import dev.arcana.animation.pal.PalAnimationService;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.cultivation.Cultivation;
import dev.arcana.magic.cultivation.CultivationPackets;
import dev.arcana.magic.cultivation.CultivationRealm;
import dev.arcana.util.Guard;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client side of the cultivation chamber: the scripted camera, the overlay drawn over it and the
 * seated pose of every player in a seat. Everything runs under {@link Guard} for {@link #FEATURE},
 * so a failing handler switches the view off instead of holding the player.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class CultivationClient {
    static final String FEATURE = "Cultivation Chamber (view)";

    private static final ResourceLocation LAYER =
        ResourceLocation.fromNamespaceAndPath("arcana", "cultivation_view");
    private static final ResourceLocation VIGNETTE =
        ResourceLocation.withDefaultNamespace("textures/misc/vignette.png");
    /** Hard iris falloff; see {@code lightOver}. */
    private static final ResourceLocation FALLOFF =
        ResourceLocation.fromNamespaceAndPath("arcana", "textures/gui/cultivation_falloff.png");
    /** The soft glow drawn additively for the stone's light. */
    private static final ResourceLocation BLOOM =
        ResourceLocation.fromNamespaceAndPath("arcana", "textures/gui/cultivation_bloom.png");
    /** Animation id of the seated pose. */
    private static final String MEDITATE = "arcana:meditate";
    /** Ticks to blend the camera back to the player's own eye. */
    private static final int GLIDE = 14;
    /** Ticks to wait for the world before quitting anyway. */
    private static final int GIVE_UP = 400;

    /** Ticks on the enter clock where the camera trembles. */
    private static final int[] ENTER_BEATS = {14, 30, 42, 51, 58, 63};

    private static int p = 0;
    private static double age, total, loopStart = -1;
    private static long ticks, barsAt;
    private static Vec3 seat = Vec3.ZERO;
    private static float yaw, pitch;
    private static int seed;
    private static boolean waiting, leaveSent, shifted;
    private static double waited;
    private static Shot start, last, from;
    private static double ending = -1; //when >= 0, blending from that shot to your own eye
    private static float bars;
    private static double fovNow = 70;
    private static long pulsed = Long.MIN_VALUE;
    private static int attunement = -1;
    private static double attunedAt = -1; //total when the attunement last changed
    private static @Nullable CultivationPackets.Progress progress;
    /**
     * A camera pose.
     *
     * @param pos   where the camera stands
     * @param yaw   which way it faces
     * @param pitch how steep
     */
    public record Shot(Vec3 pos, float yaw, float pitch) {
    }

    /**
     * One seated player's pose.
     *
     * @param state the seat state the server sent
     * @param level the level they sit in, so a changing level reads as leaving
     * @param since {@code ticks} when the state arrived
     * @param clip  the pose animation playing, if any
     */
    private record Seated(int state, ClientLevel level, long since, @Nullable PlaybackHandle clip) {
    }

    private static final Map<UUID, Seated> SEATS = new LinkedHashMap<>();
    /** Whether {@code lower} pushed the pose stack for the player being rendered. */
    private static boolean pushed;

    private CultivationClient() {
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            CultivationPackets.sceneReceiver(CultivationClient::scene);
            CultivationPackets.seatReceiver(CultivationClient::seat);
            CultivationPackets.progressReceiver(v -> progress = v);
        });
    }

    public static boolean on() {
        return p != 0 && !Guard.off(FEATURE);
    }

    private static void scene(CultivationPackets.Scene v) {
        Guard.run(FEATURE, () -> {
            Vec3 at = new Vec3(v.x(), v.y(), v.z());
            switch (v.phase()) {
                case 1 -> begin(1, at, v); //enter
                case 2 -> { //arrive: wait for the world first
                    // Each phase packet can arrive with no view running, as after a reconnect;
                    // begin then sets up the seat, facing and seed before the phase takes over.
                    if (p == 0) begin(2, at, v);
                    p = 2;
                    age = 0;
                    seat = at;
                    waiting = true;
                    waited = 0;
                }
                case 3 -> { //loop
                    // A repeated loop packet is ignored so the orbit clock is not restarted
                    // mid-loop.
                    if (p != 3) {
                        if (p == 0) begin(3, at, v);
                        toLoop();
                    }
                }
                case 4 -> { //leave: start from the last camera frame
                    if (p == 0) begin(4, at, v);
                    // The leave glide starts from wherever the camera was last drawn, so the
                    // switch out of the loop has no jump.
                    from = last;
                    p = 4;
                    age = 0;
                    seat = at;
                }
                case 5 -> { //return: wait for the world first
                    if (p == 0) begin(5, at, v);
                    p = 5;
                    age = 0;
                    seat = at;
                    waiting = true;
                    waited = 0;
                }
                case 6 -> {
                    // A done signal during the return ends the view outright only once the return
                    // has played at least 72 ticks past its wait; otherwise it blends back to the
                    // eye.
                    if (p == 5 && !waiting && age >= 72) stop();
                    else home();
                }
                case 7 -> home();
                default -> {
                }
            }
        });
    }

    private static void begin(int to, Vec3 at, CultivationPackets.Scene v) {
        p = to;
        age = total = 0;
        loopStart = -1;
        seat = at;
        yaw = v.yaw();
        pitch = v.pitch();
        seed = v.seed();
        waiting = leaveSent = false;
        ending = -1;
        progress = null;
        attunement = -1;
        // 1.62 above the seat is the standing eye height, so the first shot matches the player's
        // own view.
        start = new Shot(at.add(0, 1.62, 0), yaw, pitch);
        last = from = start;
    }

    private static void toLoop() {
        pulsed = Long.MIN_VALUE;
        p = 3;
        age = 0;
        waiting = false;
        loopStart = total;
    }

    private static void home() {
        // Already blending home, or not attached: a second request must not restart the blend from
        // a shot that is itself a blend.
        if (p == 0 || ending >= 0) return;
        from = last;
        ending = 0;
    }

    private static void stop() {
        p = 0;
        ending = -1;
        waiting = false;
        progress = null;
    }

    private static void seat(CultivationPackets.Seat v) {
        Guard.run(FEATURE, () -> {
            Minecraft mc = Minecraft.getInstance();
            // The old entry is removed first so a state change keeps its playing clip, while state
            // 0 cancels it and leaves no entry.
            Seated old = SEATS.remove(v.player());
            if (v.state() == 0) {
                if (old != null && old.clip != null) PalAnimationService.INSTANCE.cancel(old.clip);
                return;
            }
            SEATS.put(v.player(), new Seated(v.state(), mc.level, ticks, old == null ? null : old.clip));
        });
    }

    /** How far a seated player is lowered at a client tick plus a partial. */
    private static double sunk(@Nullable Seated s, float partial) {
        // Sinking is clamped at zero, so a negative curve value never raises the model.
        return s == null ? 0 : Math.max(0, Cultivation.sunk(s.state, ticks - s.since + partial));
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ticks++;
        Guard.run(FEATURE, () -> {
            seats(mc);
            if (p == 0 || mc.isPaused()) return;

            age++;
            total++;
            // The glide counter advances here, so the blend back to the eye finishes after GLIDE
            // ticks even if a phase would otherwise keep running.
            if (ending >= 0 && ++ending >= GLIDE) { stop(); return; }
            // Losing the player or the level ends the view at once rather than leaving a camera
            // pointed at nothing.
            if (mc.player == null || mc.level == null) { stop(); return; }
            // While waiting, the phase clock is frozen at zero: age is reset once the world is
            // ready, so the scripted timings start from the moment the world can be seen.
            if (waiting) {
                waited++;
                if (ready(mc)) {
                    waiting = false;
                    age = 0;
                    // Tells the server the client is ready in the current phase; the server drives
                    // the next phase change.
                    PacketDistributor.sendToServer(
                        new CultivationPackets.Request(2, p));
                } else if (waited > GIVE_UP) {
                    stop();
                }
                return;
            }
            switch (p) {
                case 1 -> { if (age > 496) home(); }
                case 2 -> { if (age >= 124) toLoop(); }
                case 3 -> {
                    chime(mc);
                    boolean down = mc.options.keyShift.isDown();
                    // Sends the leave request only on the press edge, once per loop, and not in
                    // the first 20 ticks of the loop, so a shift key still held from before does
                    // not end the session at once.
                    if (down && !shifted && !leaveSent && age > 20) {
                        leaveSent = true;
                        PacketDistributor.sendToServer(
                            new CultivationPackets.Request(1, 3));
                    }
                    shifted = down;
                    // The first attunement value seen only records the level; a later change sets
                    // attunedAt, which starts the readout's attunement notice.
                    if (progress != null && progress.attunement() != attunement) {
                        if (attunement >= 0) attunedAt = total;
                        attunement = progress.attunement();
                    }
                }
                case 4 -> { if (age > 448) home(); }
                case 5 -> { if (age > 118) stop(); }
                default -> {
                }
            }
        });
        //a handler that failed once must not steer a player forever afterwards
        if (p != 0 && Guard.off(FEATURE)) stop();
    }

    /** Plays the stone's chime once per pulse, timed by the level's game time. */
    private static void chime(Minecraft mc) {
        if (mc.level == null || !CultivationRealm.is(mc.level)) return;
        double now = mc.level.getGameTime();
        long k = (long) Math.floor(now / 220.0);
        // The pulse index k is the 220-tick bucket of now; if this bucket's pulse is still ahead,
        // the latest pulse passed was the previous one.
        long last = Cultivation.pulseAt(k, seed + 6) <= now ? k : k - 1;
        // The first call only records the current pulse, so entering the loop does not chime for a
        // pulse that already happened.
        if (pulsed != Long.MIN_VALUE && last > pulsed) {
            mc.level.playLocalSound(seat.x, seat.y + 0.8, seat.z, SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, 0.35f, 0.5f + 0.1f*(float) ArtsGeometry.hash(seed, (int) last), false);
        }
        pulsed = last;
    }

    private static boolean ready(Minecraft mc) {
        if (mc.screen instanceof ReceivingLevelScreen
            || mc.player == null || mc.level == null) return false;
        boolean realm = CultivationRealm.is(mc.level);
        // The world is ready only in the expected level: inside the realm for arriving (phase 2),
        // outside it for returning.
        if (realm != (p == 2)) return false;
        // The player must be within 2 blocks of the seat (4 is the squared distance), so a
        // teleport still in flight does not count.
        if (mc.player.position().distanceToSqr(seat) > 4) return false;
        BlockPos pos = BlockPos.containing(seat);
        return mc.level.hasChunk(
            SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()))
            && mc.levelRenderer.isSectionCompiled(pos)
            && mc.levelRenderer.isSectionCompiled(pos.above(4))
            || waited > 60; //after three seconds, play anyway
    }

    private static void seats(Minecraft mc) {
        if (SEATS.isEmpty()) return;
        PalAnimationService animations = PalAnimationService.INSTANCE;
        Iterator<Map.Entry<UUID, Seated>> it = SEATS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Seated> entry = it.next();
            Seated s = entry.getValue();
            // A seat from another level, or with no level, reads as leaving, so its clip is
            // cancelled and the entry dropped.
            if (s.level != mc.level || mc.level == null) {
                if (s.clip != null) animations.cancel(s.clip);
                it.remove();
                continue;
            }
            Player player = mc.level.getPlayerByUUID(entry.getKey());
            // State 5 keeps no pose clip but holds the entry for 30 ticks so sinking and hiding
            // stay consistent just after the return.
            if (s.state == 5) {
                if (s.clip != null) {
                    animations.cancel(s.clip);
                    entry.setValue(new Seated(s.state, s.level, s.since, null));
                }
                if (ticks - s.since > 30) it.remove(); //keep the state briefly after the return
                continue;
            }
            if (player == null) continue; //out of sight: keep the state, draw nothing
            // The pose is restarted whenever it has stopped, since the animation service may end a
            // clip on its own.
            if (s.clip == null || !animations.isPlaying(s.clip)) {
                try {
                    PlaybackHandle clip = animations.play(player, MEDITATE, AnimationOptions.builder()
                        .layer("arcana:cultivation")
                        .priority(660)
                        .loop(true)
                        .blendIn(10)
                        .blendOut(12)
                        .build());
                    entry.setValue(new Seated(s.state, s.level, s.since, clip));
                } catch (IllegalArgumentException | IllegalStateException
                         | UnsupportedOperationException ignored) {
                }
            }
        }
    }

    /** Holds the player's movement input still while attached. */
    @SubscribeEvent
    public static void input(MovementInputUpdateEvent event) {
        if (!on()) return;
        Input in = event.getInput();
        in.forwardImpulse = 0;
        in.leftImpulse = 0;
        // Shift is cleared too, so holding it to leave does not also crouch.
        in.shiftKeyDown = in.jumping = in.right = in.left = in.down = in.up = false;
    }

    /** While attached, interaction keys do nothing and the hand does not swing. */
    @SubscribeEvent
    public static void keys(InputEvent.InteractionKeyMappingTriggered event) {
        if (!on()) return;
        event.setSwingHand(false);
        event.setCanceled(true);
    }

    /** Nails head and body to the seat every frame, so no input can move them. */
    @SubscribeEvent
    public static void frame(RenderFrameEvent.Pre event) {
        still();
    }

    /** The same at a tick edge. */
    @SubscribeEvent
    public static void beforeTick(ClientTickEvent.Pre event) {
        still();
    }

    /**
     * Both current and previous rotations are set so interpolation between ticks cannot show any
     * turn.
     */
    private static void still() {
        Minecraft mc = Minecraft.getInstance();
        if (!on() || mc.player == null) return;
        LocalPlayer p = mc.player;
        p.setYRot(yaw);
        p.setXRot(pitch);
        p.yRotO = yaw;
        p.xRotO = pitch;
        p.setYHeadRot(yaw);
        p.yHeadRotO = yaw;
    }

    /**
     * The camera pose for this frame, or null when not attached. While {@code ending} runs it blends
     * from the last scripted shot to the player's own eye.
     */
    public static @Nullable Shot camera(float partial) {
        if (!on()) return null;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return null;

        // The partial tick is ignored while paused so the frozen camera does not jitter.
        double t = age + (mc.isPaused() ? 0 : partial);
        Shot shot = switch (p) {
            case 1 -> entering(mc, t, partial);
            case 2 -> arriving(waiting ? 0 : t, partial);
            case 3 -> loop(t);
            case 4 -> leaving(t, partial);
            case 5 -> returning(mc, waiting ? 0 : t, partial);
            default -> last;
        };
        if (ending >= 0) {
            LocalPlayer mine = mc.player;
            Shot held = new Shot(mine.getEyePosition(partial), mine.getViewYRot(partial), mine.getViewXRot(partial));
            // The blend target is the player's live eye, so the last frames land exactly on the
            // normal camera.
            shot = blend(from, held, ArtsGeometry.smooth((ending + partial)/GLIDE));
        }
        // Tremble is added after any blend; it is zero while ending, so the hand-off stays smooth.
        if (shot != null) shot = new Shot(shot.pos().add(tremble(t)), shot.yaw(), shot.pitch());
        // last feeds leave, home, the projection and hiding; it always holds the final drawn pose,
        // tremble included.
        if (shot != null) last = shot;
        return shot;
    }

    /** The place the lens circles: chest of the sitting body. */
    private static Vec3 focus() {
        return seat.add(0, 0.62, 0);
    }

    /** A point on the ring around the seat at the given bearing, distance and height. */
    private static Vec3 around(double degrees, double radius, double height) {
        double a = Math.toRadians(degrees);
        return seat.add(-Math.sin(a)*radius, height, Math.cos(a)*radius);
    }

    /** The head of the body in {@code seat}, lowered with its seat. */
    private static Vec3 head(float partial) {
        Minecraft mc = Minecraft.getInstance();
        double down = mc.player == null ? 0 : sunk(SEATS.get(mc.player.getUUID()), partial);
        return seat.add(0, 1.05 - down, 0);
    }

    /**
     * Rises over the shoulder, swings around to the front of the seat while turning to the chest,
     * then dives onto the seat and looks straight down.
     */
    private static Shot entering(Minecraft mc, double t, float partial) {
        Vec3 chest = focus();
        Vec3 away = Vec3.directionFromRotation(0, yaw);
        // Example: at t = 18 the camera has risen the full 1.15 blocks; the pull-back of 1.1
        // blocks completes at t = 22.
        Vec3 over = start.pos().add(0, 1.15*ArtsGeometry.easeOut(t/18), 0)
            .subtract(away.scale(1.1*ArtsGeometry.smooth(t/22)));
        //the swing from over-the-shoulder around to the front of the seat
        double round = ArtsGeometry.smooth((t - 12)/46);
        // 205 degrees of swing start behind the player (yaw + 180) and finish 25 degrees past the
        // front.
        Vec3 behind = around(yaw + 180 + 205*round,
            1.1 + 1.9*ArtsGeometry.smooth((t - 10)/30) - 0.7*ArtsGeometry.smooth((t - 54)/12),
            2.75 - 1.7*ArtsGeometry.smooth((t - 14)/34) - 0.2*ArtsGeometry.smooth((t - 54)/12));
        Vec3 pos = lerp(over, behind, ArtsGeometry.smooth((t - 10)/16));
        Shot overTheShoulder = new Shot(pos, start.yaw(), start.pitch());
        Vec3 watched = lerp(chest, seat.add(0, 0.1, 0), ArtsGeometry.smooth((t - 40)/26));
        Shot landed = blend(overTheShoulder, aim(pos, watched), ArtsGeometry.smooth(t/20));
        // From tick 66 the camera drops to just in front of the seat and tilts to look 82 degrees
        // down; the cover fades to black from tick 74.
        if (t > 66) { //dive onto the seat and look down
            double sink = ArtsGeometry.smooth((t - 66 - 10)/18);
            Vec3 brow = seat.add(away.scale(0.12))
                .add(0, 0.55 - 0.9*ArtsGeometry.easeIn((t - 66 - 18)/12), 0);
            Vec3 low = lerp(landed.pos().add(0, -0.25*ArtsGeometry.smooth((t - 66)/6), 0), brow, sink);
            landed = blend(
                aim(low, seat.add(0, 0.2 - 0.3*ArtsGeometry.smooth((t - 66)/10), 0)),
                new Shot(low, yaw, 82), ArtsGeometry.smooth((t - 66 - 14)/14));
        }
        // The lens is pulled back toward the chest if a block lies between them.
        return new Shot(clip(mc, chest, landed.pos()), landed.yaw(), landed.pitch());
    }

    /** From close to the chest, a slow approach to the loop's first frame. */
    private static Shot arriving(double t, float partial) {
        Vec3 away = Vec3.directionFromRotation(0, yaw);
        Vec3 chest = focus();
        Vec3 brow = chest.add(away.scale(0.34)).add(0, 0.03, 0);
        Vec3 pos = catmull(List.of( //close, then settle into the loop's radius and height on an arc
            brow, around(yaw + 12, 1.2, 0.9), loop(0).pos()),
            ArtsGeometry.smooth((t - 4)/118));
        Vec3 held = lerp(chest, loopTarget(0), ArtsGeometry.smooth((t - 24)/64));
        return aim(pos, held);
    }

    /** The loop camera: a slow, noisy orbit around the seat, never a closed circle. */
    private static Shot loop(double t) {
        // The bearing advances 0.2 degrees a tick, so one full orbit takes 1800 ticks, with noise
        // of up to 13 degrees either way.
        double theta = yaw + 25 + 0.2*t + 26*(ArtsGeometry.noise(t*0.0021, seed + 11) - 0.5);
        double r = 2.2 + 0.45*Math.sin(t*0.0047 + ArtsGeometry.hash(seed, 1)*6.28)
            + 0.2*(ArtsGeometry.noise(t*0.006, seed + 12) - 0.5);
        // The radius is clamped to 1.7 to 2.7 blocks and the height below to 0.15 to 3.3, whatever
        // the noise adds.
        r = Math.max(1.7, Math.min(2.7, r));
        double high = 0.9 + 0.75*Math.sin(t*0.0031 + ArtsGeometry.hash(seed, 2)*6.28)
            + 0.2*(ArtsGeometry.noise(t*0.005, seed + 13) - 0.5);
        high = Math.max(0.15, Math.min(3.3, high));
        return aim(around(theta, r, high), loopTarget(t));
    }

    /** Where the lens is pinned during the loop: the chest, drifting a touch so it is never still. */
    private static Vec3 loopTarget(double t) {
        double dx = 0.08*(ArtsGeometry.noise(t*0.004, seed + 14) - 0.5);
        double dy = 0.15*Math.sin(t*0.0039 + ArtsGeometry.hash(seed, 3)*6.28);
        double dz = 0.08*(ArtsGeometry.noise(t*0.004, seed + 15) - 0.5);
        return focus().add(dx, dy, dz);
    }

    /**
     * Turns from the loop camera toward the seat's facing and closes in on the chest. The bearing
     * takes the shortest turn so it never spins the long way around.
     */
    private static Shot leaving(double t, float partial) {
        Vec3 chest = focus();
        double dx = from.pos().x - seat.x, dz = from.pos().z - seat.z;
        // A floor of 0.5 keeps the bearing defined when the last shot stood almost over the seat.
        double r0 = Math.max(0.5, Math.sqrt(dx*dx + dz*dz));
        double h0 = from.pos().y - seat.y; //the height the loop camera was standing at
        double a0 = Math.toDegrees(Math.atan2(-dx, dz)); //bearing as in around(): 0 = south, 90 = west
        // Example: yaw 170 and bearing -170 give a turn of -20 degrees, not 340.
        double turn = Mth.wrapDegrees(yaw - a0); //shortest path
        double u = t/34;
        double theta = a0 + turn*ArtsGeometry.smooth(u/0.6);
        // The radius shrinks to 0.32 over the later 70% of the 34-tick span, after the turn is
        // mostly done.
        double r = r0 + (0.32 - r0)*ArtsGeometry.smooth((u - 0.3)/0.7);
        double h = h0 + (0.65 - h0)*ArtsGeometry.smooth(u);
        Vec3 pos = around(theta, r, h);
        // The view eases from the last loop frame to aiming at the chest over 14 ticks, while the
        // position already follows the new path.
        Shot turned = blend(from, aim(pos, chest), ArtsGeometry.smooth(t/14));
        return new Shot(pos, turned.yaw(), turned.pitch());
    }

    /**
     * Comes back from above the seat, circles to look at the sitting body, then settles into the
     * player's own eye.
     */
    private static Shot returning(Minecraft mc, double t, float partial) {
        Vec3 away = Vec3.directionFromRotation(0, yaw);
        Vec3 eye = seat.add(0, 1.62, 0);
        Vec3 over = seat.add(away.scale(0.9)).add(0, 2.4, 0),
            survey = around(yaw + 30, 2.6, 1.25);
        Vec3 pos = catmull(List.of(
            over, around(yaw + 15, 2.0, 1.4), survey),
            ArtsGeometry.smooth((t - 4)/38));
        Shot surveying = aim(pos, seat.add(0, -0.3, 0));
        Shot scanning = aim(pos, head(partial).add(0, -0.25, 0));
        Shot shot = blend(surveying, scanning, ArtsGeometry.smooth((t - 8)/16));
        if (t > 40) {
            double b = ArtsGeometry.smooth((t - 44 + 2)/28);
            Vec3 rise = eye.add(0, 1.1, 0).subtract(away.scale(0.3));
            Vec3 dusk = catmull(List.of(survey, around(yaw + 15, 1.1, 2.3), rise, eye), b);
            Shot stand = aim(dusk, seat.add(0, 1.3, 0));
            // The view ends facing the seat's stored yaw and pitch at the eye, so the glide home
            // has little to blend.
            shot = blend(stand, new Shot(dusk, yaw, pitch), ArtsGeometry.smooth((b - 0.35)/0.55));
        }
        return new Shot(clip(mc, seat.add(0, 1, 0), shot.pos()), shot.yaw(), shot.pitch());
    }

    private static Vec3 tremble(double t) {
        double amp = 0;
        if (ending < 0) {
            if (p == 1) amp = 0.004*pulse(t, ENTER_BEATS)*(1 + ArtsGeometry.smooth(t/60))
                + 0.11*kick(t - 66);
            if (p == 2 && !waiting) amp = 0.018*kick(t - 54);
        }
        // Below a tenth of a millimetre no offset is made, saving three noise calls.
        if (amp <= 1e-4) return Vec3.ZERO;
        return new Vec3(ArtsGeometry.noise(t*0.9, seed + 21) - 0.5, ArtsGeometry.noise(t*0.9, seed + 22) - 0.5, ArtsGeometry.noise(t*0.9, seed + 23) - 0.5).scale(2*amp);
    }

    /** Exponential spikes at authored ticks, continuous in t. */
    private static double pulse(double t, int[] beats) {
        double best = 0;
        // Each beat jumps to 1 and halves about every 2.8 ticks (time constant 4); only the
        // strongest live beat counts.
        for (int b : beats) if (t >= b) best = Math.max(best, Math.exp(-(t - b)/4));
        return best;
    }

    /** 1 at the instant past, decaying; zero before it. */
    private static double kick(double since) {
        return since < 0 ? 0 : Math.exp(-since/6);
    }

    /** Pulls a wanted camera position toward its anchor so geometry never swallows the lens. */
    private static Vec3 clip(Minecraft mc, Vec3 from, Vec3 want) {
        // Inside the realm no clipping is done, so the camera may pass through its geometry.
        if (mc.level == null || CultivationRealm.is(mc.level)) return want;
        BlockHitResult hit = mc.level.clip(new ClipContext(
            from, want, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, mc.player));
        if (hit.getType() == HitResult.Type.MISS) return want;
        Vec3 d = want.subtract(from);
        double length = d.length();
        if (length < 1e-4) return want;
        // The lens stops 0.25 short of the hit, but never closer than 0.35 to the anchor.
        return from.add(d.scale(Math.max(0.35, hit.getLocation().distanceTo(from) - 0.25)/length));
    }

    private static Shot aim(Vec3 pos, Vec3 target) {
        Vec3 d = target.subtract(pos);
        double flat = Math.sqrt(d.x*d.x + d.z*d.z);
        // A zero-length aim has no direction, so the previous facing is kept.
        if (flat < 1e-5 && Math.abs(d.y) < 1e-5)
            return new Shot(pos, last == null ? yaw : last.yaw(), last == null ? pitch : last.pitch());
        // Degrees from radians, minus 90 because Minecraft yaw 0 faces +Z.
        float y = (float) (Mth.atan2(d.z, d.x)*57.2957763671875) - 90;
        float x = (float) -(Mth.atan2(d.y, flat)*57.2957763671875);
        // Pitch stays clear of ±90, where the projection's right vector would vanish.
        return new Shot(pos, y, Mth.clamp(x, -89.5f, 89.5f));
    }

    private static Shot blend(Shot a, Shot b, double k) {
        // A null start returns the end shot whole.
        if (a == null) return b;
        k = Math.max(0, Math.min(1, k));
        return new Shot(lerp(a.pos(), b.pos(), k),
            Mth.rotLerp((float) k, a.yaw(), b.yaw()),
            Mth.lerp((float) k, a.pitch(), b.pitch()));
    }

    private static Vec3 lerp(Vec3 a, Vec3 b, double k) {
        return a.add(b.subtract(a).scale(Math.max(0, Math.min(1, k))));
    }

    private static Vec3 catmull(List<Vec3> p, double u) {
        int n = p.size();
        // Example: with 3 points and u = 0.75, t = 1.5, so the segment is k = 1 at s = 0.5; end
        // points are repeated at both ends.
        double t = Math.max(0, Math.min(1, u))*(n - 1);
        int k = Math.min((int) Math.floor(t), n - 2);
        double s = t - k, s2 = s*s, s3 = s2*s;
        Vec3 a = p.get(Math.max(0, k - 1)), b = p.get(k), c = p.get(k + 1), d = p.get(Math.min(n - 1, k + 2));

        return a.scale(-0.5*s3 + s2 - 0.5*s).add(b.scale(1.5*s3 - 2.5*s2 + 1)).add(c.scale(-1.5*s3 + 2*s2 + 0.5*s)).add(d.scale(0.5*s3 - 0.5*s2));
    }

    /** Narrows the field of view while the bars are shown, leaning in on the scene's beats. */
    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov event) {
        if (!on() || bars <= 0) return;
        // The narrowing to at most 64 degrees follows the bars' ease in and out.
        double base = Mth.lerp(bars, event.getFOV(), Math.min(event.getFOV(), 64));
        //leave a field of view other code set alone
        if (!event.usedConfiguredFov()) return;
        double t = age + event.getPartialTick();
        double lean = 0;
        if (ending < 0 && p == 1)
            lean = -6*ArtsGeometry.smooth((t - 30)/36)*(1 - ArtsGeometry.smooth((t - 66 - 4)/10))
                - 12*kick(t - 66);
        if (ending < 0 && p == 4) lean = -7*ArtsGeometry.smooth(t/34);
        if (ending < 0 && p == 2 && !waiting) lean = -5*kick(t - 54);
        event.setFOV(base + lean);
        // Recorded so the overlay's projection uses the same field of view as the world render.
        fovNow = base + lean;
    }

    /** Brightness of the stone's light at scene tick {@code t} and level time {@code now}. */
    private static double light(double t, double now) {
        if (ending >= 0) return 0; //no light while blending back to the player's eye
        // The breath period is 110 to 130 ticks, fixed per seed.
        double breath = 0.5 + 0.5*Math.sin(now*6.2832/(110 + 20*ArtsGeometry.hash(seed + 6, 1))
            + ArtsGeometry.hash(seed + 6, 2)*6.28);
        return switch (p) {
            case 2 -> waiting ? 0 : Math.max(0.13*ArtsGeometry.smooth((t - 4)/24),
                flare(t - 54, 1.15, 0.48) + 0.1*breath*ArtsGeometry.smooth((t - 54 - 20)/30));
            case 3 -> 0.48 + 0.1*breath + 0.35*gentle(now);
            // The leave phase brightens to about 0.95 over 26 ticks, then from tick 30 flashes to
            // 1.4 and decays.
            case 4 -> t < 30 ? 0.48 + 0.1*breath + (0.47 - 0.1*breath)*ArtsGeometry.smooth(t/26)
                : 1.4*Math.exp(-(t - 30)/4);
            default -> 0;
        };
    }

    /** One arrival flash: a quick ease to the peak, then a long settle to the rest level. */
    private static double flare(double s, double peak, double rest) {
        if (s < 0) return 0;
        return ArtsGeometry.easeOut(s/5)*(peak + (rest - peak)*ArtsGeometry.smooth((s - 5)/45));
    }

    /** The stone's pulse: a quick rise and a slow decay after each pulse time. */
    private static double gentle(double now) {
        long k = (long) Math.floor(now / 220.0);
        double best = 0;
        // Three buckets are checked because a pulse time from pulseAt may fall outside its own
        // 220-tick bucket.
        for (long j = k - 1; j <= k + 1; j++) {
            double at = Cultivation.pulseAt(j, seed + 6);
            if (now >= at) best = Math.max(best, Math.exp(-(now - at)/14)*ArtsGeometry.smooth((now - at)/3));
        }
        return best;
    }

    /** Extra light from the stone on the local player's body, in the realm only. */
    public static float glow(AbstractClientPlayer player, float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (!on() || player != mc.player || mc.level == null || !CultivationRealm.is(mc.level)) return 0;
        return (float) (0.42*light(age + partial, (double) mc.level.getGameTime() + partial));
    }

    /**
     * Screen position, camera depth and tangent of half the field of view for a world point, or null
     * behind the lens (or with no camera yet).
     */
    @Nullable
    private static double[] project(Vec3 world, int width, int height) {
        if (last == null) return null;
        Vec3 forward = Vec3.directionFromRotation(last.pitch(), last.yaw());
        Vec3 right = forward.cross(new Vec3(0, 1, 0));
        // Looking straight up or down gives no right vector; the overlay then covers the screen in
        // black.
        if (right.lengthSqr() < 1e-6) return null; //looking straight up or down
        right = right.normalize();
        Vec3 up = right.cross(forward);
        Vec3 d = world.subtract(last.pos());
        double z = d.dot(forward);
        // Points behind or almost on the lens are not projected.
        if (z <= 0.05) return null;

        double tan = Math.tan(Math.toRadians(fovNow/2));
        double aspect = (double) width/height;
        double x = d.dot(right)/(z*tan*aspect), y = d.dot(up)/(z*tan);
        // Returns screen x and y in GUI pixels, depth, and the half-angle tangent.
        return new double[] {(x + 1)/2*width, (1 - y)/2*height, z, tan};
    }

    /**
     * Blacks out everything outside a circle of light around the stone, then draws a bloom over it
     * as the light grows.
     */
    private static void lightOver(GuiGraphics g, double t, float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !CultivationRealm.is(mc.level) || p != 2 && p != 3 && p != 4 || ending >= 0) return;
        if (waiting) return;
        double now = (double) mc.level.getGameTime() + partial;
        double l = light(t, now);
        int w = g.guiWidth(), h = g.guiHeight();
        double[] at = project(focus().add(0, 0.22, 0), w, h);
        if (at == null) { g.fill(0, 0, w, h, 0xFF000000); return; }
        double reach = 0.95 + 0.75*Math.min(l, 1.3);
        // The circle's radius in pixels: a world radius divided by depth times tangent, scaled to
        // half the screen; capped at 4000.
        int r = (int) Math.min(4000, Math.round(reach/(at[2]*at[3])*h/2));
        int cx = (int) Math.round(at[0]), cy = (int) Math.round(at[1]);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        g.blit(FALLOFF, cx - r, cy - r, 2*r, 2*r, 0, 0, 64, 64, 64, 64);
        //black around the falloff square
        g.fill(0, 0, w, Math.max(0, cy - r), 0xFF000000);
        g.fill(0, Math.min(h, cy + r), w, h, 0xFF000000);
        g.fill(0, Math.max(0, cy - r), Math.max(0, cx - r), Math.min(h, cy + r), 0xFF000000);
        g.fill(Math.min(w, cx + r), Math.max(0, cy - r), w, Math.min(h, cy + r), 0xFF000000);
        // Flushed so the fills are drawn before the blend mode changes for the bloom.
        g.flush();
        //the bloom, drawn additively
        double bloom = Math.clamp((l - 0.3)/0.9, 0, 1);
        if (bloom > 0.01) {
            int b = (int) Math.round(Math.min(r*(0.28 + 0.42*bloom), h*0.5));
            RenderSystem.enableBlend();
            // Source alpha plus destination gives an additive glow.
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            g.setColor(0.95f, 0.9f, 1f, (float) (0.18 + 0.5*bloom)*(float) Math.min(1, bloom*3));
            g.blit(BLOOM, cx - b, cy - b, 2*b, 2*b, 0, 0, 64, 64, 64, 64);
            g.setColor(1, 1, 1, 1);
            RenderSystem.defaultBlendFunc();
        }
        RenderSystem.disableBlend();
    }

    /**
     * Hides the HUD while attached, except this view's own layer, the debug overlay, the tab list
     * and, during the loop, chat.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void hud(RenderGuiLayerEvent.Pre event) {
        if (!on()) return;
        if (event.getName().equals(LAYER)
            || event.getName().equals(VanillaGuiLayers.DEBUG_OVERLAY)
            || event.getName().equals(VanillaGuiLayers.TAB_LIST)
            || event.getName().equals(VanillaGuiLayers.CHAT) && p == 3) return;
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void hand(RenderHandEvent event) {
        if (on()) event.setCanceled(true);
    }

    /** No block outline while attached. */
    @SubscribeEvent
    public static void outline(RenderHighlightEvent.Block event) {
        if (on()) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void names(RenderNameTagEvent event) {
        if (on()) event.setCanRender(TriState.FALSE);
    }

    /**
     * Hides a player seated in state 3, and the local player while the camera is close to their eye.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void hide(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        Seated s = SEATS.get(player.getUUID());
        // The level check keeps a stale seat entry from hiding a player who has already changed
        // level.
        if (s != null && s.state == 3 && s.level == player.level()) {
            event.setCanceled(true);
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (!on() || player != mc.player || last == null) return;
        // 1.56 is 1.25 blocks squared: closer than that the model would fill the lens.
        if (last.pos().distanceToSqr(player.getEyePosition(event.getPartialTick())) < 1.56) {
            event.setCanceled(true);
        }
    }

    /** Lowers a seated player's model by its sunk depth; {@code lowered} undoes it. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void lower(RenderPlayerEvent.Pre event) {
        pushed = false;
        Seated s = SEATS.get(event.getEntity().getUUID());
        if (s == null || s.level != event.getEntity().level()) return;
        double down = sunk(s, event.getPartialTick());
        if (down <= 1e-4) return;
        event.getPoseStack().pushPose();
        event.getPoseStack().translate(0, -down, 0);
        pushed = true;
    }

    @SubscribeEvent
    public static void lowered(RenderPlayerEvent.Post event) {
        // Only pops what lower pushed for this same player, keeping the pose stack balanced.
        if (!pushed) return;
        pushed = false;
        event.getPoseStack().popPose();
    }

    @SubscribeEvent
    public static void layers(RegisterGuiLayersEvent event) {
        event.registerAboveAll(LAYER, (g, delta) -> Guard.run(FEATURE, () ->
            overlay(g, delta.getGameTimeDeltaPartialTick(false))));
    }

    /** Replaces the level-loading screen with plain black while attached. */
    @SubscribeEvent
    public static void loading(ScreenEvent.Render.Pre event) {
        if (!on() || !(event.getScreen() instanceof ReceivingLevelScreen)) return;
        event.setCanceled(true);
        Guard.run(FEATURE, () -> {
            GuiGraphics g = event.getGuiGraphics();
            g.fill(0, 0, g.guiWidth(), g.guiHeight(), 0xFF000000);
        });
    }

    /** How strongly the vignette darkens the picture at {@code t}. */
    private static double darkness(double t) {
        if (ending >= 0 || !on()) return 0;
        return switch (p) {
            case 1 -> 0.25 + 0.45*ArtsGeometry.smooth((t - 10)/50)
                + 0.3*pulse(t, ENTER_BEATS)
                + ArtsGeometry.smooth((t - 66 - 2)/8);
            case 5 -> waiting ? 1 : 0.7*(1 - ArtsGeometry.smooth((t - 10)/40)) + 0.2;
            default -> 0;
        };
    }

    /** How much plain black covers the picture at {@code t}. */
    private static double cover(double t) {
        if (ending >= 0) return 0;
        return switch (p) {
            case 1 -> ArtsGeometry.smooth((t - 66 - 8)/10);
            case 2 -> waiting ? 1 : 1 - ArtsGeometry.smooth((t - 4)/20);
            case 4 -> ArtsGeometry.smooth((t - 30 - 1)/9);
            case 5 -> waiting ? 1 : 1 - ArtsGeometry.smooth((t - 2)/18);
            default -> 0;
        };
    }

    private static void overlay(GuiGraphics g, float partial) {
        Minecraft mc = Minecraft.getInstance();
        // The bars open while attached and close during the glide home.
        float want = on() && ending < 0 ? 1 : 0;
        long ms = Util.getMillis();
        // Real milliseconds, capped at 0.1 s, drive the ease so a hitch does not jump it; the
        // first frame has no step.
        float dt = barsAt == 0 ? 0 : Math.min(0.1f, (ms - barsAt)/1000f);
        barsAt = ms;
        // Example: at 60 frames a second the bars close about 5% of the remaining gap each frame.
        bars += (want - bars)*(1 - (float) Math.exp(-dt*3.2)); //an ease, not a curtain
        if (Math.abs(want - bars) < 2e-3f) bars = want;
        // Overlay drawing stops only once the bars are fully closed and the view is off.
        if (bars <= 0 && !on()) return;

        double t = age + (mc.isPaused() ? 0 : partial);
        lightOver(g, t, partial);
        float dark = (float) Math.clamp(darkness(t), 0, 1);
        if (dark > 0) vignette(g, dark);
        float black = (float) cover(t);
        if (black > 0) g.fill(0, 0, g.guiWidth(), g.guiHeight(), (int) (black*255) << 24);
        drawBars(g, bars);
        if (p == 3 && ending < 0) readout(g, mc);
    }

    /** Vanilla's vignette texture, darkening the edges by {@code k}. */
    private static void vignette(GuiGraphics g, float k) {
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        // The texture multiplies the screen by one minus its colour, darkening the edges by k.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ZERO,
            GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR, GlStateManager.SourceFactor.ONE,
            GlStateManager.DestFactor.ZERO);
        g.setColor(k, k, k, 1);
        g.blit(VIGNETTE, 0, 0, -90, 0, 0, g.guiWidth(), g.guiHeight(), g.guiWidth(), g.guiHeight());
        g.setColor(1, 1, 1, 1);
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    private static void drawBars(GuiGraphics g, float shown) {
        int bar = Math.round(g.guiHeight()*0.085f*(float) ArtsGeometry.smooth(shown));
        if (bar <= 0) return;
        g.fill(0, 0, g.guiWidth(), bar, 0xFF000000);
        g.fill(0, g.guiHeight() - bar, g.guiWidth(), g.guiHeight(), 0xFF000000);
    }

    /** Session progress, the leave hint and attunement changes, drawn in the letterbox bars. */
    private static void readout(GuiGraphics g, Minecraft mc) {
        int bar = Math.round(g.guiHeight()*0.085f*(float) ArtsGeometry.smooth(bars));
        // Text is drawn only when the bar is at least 10 pixels tall, taller than the 8-pixel
        // font.
        if (bar < 10) return;

        Font font = mc.font;
        // A loop never started counts from 0.
        double since = total - Math.max(0, loopStart);
        float in = (float) ArtsGeometry.smooth((since - 10)/30);
        if (in > 0.02f) {
            CultivationPackets.Progress pr = progress;
            MutableComponent line = pr == null
                ? Component.translatable("arcana.hud.cultivation.cultivating")
                : pr.insight() > 0
                    ? Component.translatable("arcana.hud.cultivation.progress_insight", clock(pr.seconds()),
                    String.format(Locale.ROOT, "%.1f", pr.reserve()), String.valueOf(pr.insight()))
                    : Component.translatable("arcana.hud.cultivation.progress",
                        clock(pr.seconds()), String.format(Locale.ROOT, "%.1f", pr.reserve()));
            int alpha = Math.max(4, Math.round(in*210));
            g.drawString(font, line, (g.guiWidth() - font.width(line))/2,
                g.guiHeight() - bar + (bar - 8)/2, (alpha << 24) | 0xd9c8ff, false);
        }
        //the leave hint fades in, then out again
        double hint = ArtsGeometry.smooth((since - 20)/20)*(1 - ArtsGeometry.smooth((since - 200)/40));
        if (hint > .02) {
            MutableComponent line = Component.translatable("arcana.hud.cultivation.leave");
            g.drawString(font, line, (g.guiWidth() - font.width(line))/2, (bar - 8)/2,
                Math.max(4, (int) Math.round(hint*170)) << 24 | 0xe8e2f2, false);
        }
        // The attunement notice shows for 120 ticks after a change and replaces the leave hint's
        // spot.
        if (attunedAt >= 0 && total - attunedAt < 120 && attunement > 0) {
            double k = ArtsGeometry.smooth((total - attunedAt)/12)
                *(1 - ArtsGeometry.smooth((total - attunedAt - 90)/30));
            MutableComponent line = Component.translatable("arcana.hud.cultivation.attunement", String.valueOf(attunement));
            if (k > 0.02) g.drawString(font, line, (g.guiWidth() - font.width(line))/2, (bar - 8)/2,
                Math.max(4, (int) Math.round(k*230)) << 24 | 0xffe29a, false);
        }
    }

    private static String clock(int seconds) {
        // Example: 3725 seconds reads 1:02:05; 65 reads 1:05.
        int h = seconds/3600, m = seconds/60%60, s = seconds%60;
        return h > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
            : String.format(Locale.ROOT, "%d:%02d", m, s);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        stop();
        // Every pose clip is cancelled before the entries go, since they belong to players of the
        // old connection.
        for (Seated s : SEATS.values()) if (s.clip != null) PalAnimationService.INSTANCE.cancel(s.clip);
        SEATS.clear();
        bars = 0;
    }

    /** A debug snapshot: phase, camera, seats, progress. */
    public static Map<String, Object> debug() {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("phase", Cultivation.phaseName(p));
        out.put("age", age);
        out.put("waiting", waiting);
        out.put("ending", ending);
        out.put("bars", bars);
        out.put("seat", seat.toString());
        if (last != null) {
            out.put("camera", Map.of("pos", last.pos().toString(), "yaw", last.yaw(), "pitch", last.pitch()));
        }
        HashMap<String, Object> seats = new HashMap<>();
        SEATS.forEach((id, s) -> seats.put(id.toString(), Map.of(
            "state", s.state,
            "clip", s.clip != null && PalAnimationService.INSTANCE.isPlaying(s.clip))));
        out.put("seats", seats);
        if (progress != null) out.put("progress", Map.of(
            "seconds", progress.seconds(), "reserve", progress.reserve(),
            "insight", progress.insight(), "attunement", progress.attunement()));
        return out;
    }
}
