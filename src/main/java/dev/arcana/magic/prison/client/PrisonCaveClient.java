package dev.arcana.magic.prison.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.prison.PrisonPackets;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Client-side visuals of a prison cave: a glowing column of light with
 * drifting cubes, a turning sigil on its floor, rings and cubes around the
 * players standing inside, an ambient hum, and a white-out while the cave
 * opens.
 *
 * Placement comes from a hash of the column's position, so it is the same for
 * everyone.
 */
@SuppressWarnings({"deprecation", "unchecked"})
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class PrisonCaveClient {

    private static final String FEATURE = "Prison caves (visuals)";

    /** Height slices of the column. */
    private static final int PANELS = 24;

    /** Most drifting cubes shown in the column. */
    private static final int NEAR_CUBES = 200;

    /** Drifting cubes shown while nobody rides the column. */
    private static final int NEAR_IDLE = 80;

    /** Radius of the outer column shell, in blocks. */
    private static final double RADIUS = 4.15;

    /** The cave last received for the current dimension, or null. */
    private static PrisonPackets.Cave cave;

    /** The level the cave was learned in; changing level clears it. */
    private static ClientLevel level;

    /** Smoothed presence of riders, and its previous-tick value. */
    private static double activity, lastActivity;

    /** The channelled light itself, eased in and out. */
    private static double power, lastPower;

    /** Animation time, advanced faster while riders are present. */
    private static double flow, lastFlow;

    /** Client ticks counted while the cave is shown. */
    private static long clock;

    /** Progress of the white-out while the cave opens. */
    private static double opening;

    /** The ambient hum, while it plays. */
    private static Hum hum;

    /**
     * Per player inside the column: presence, previous presence, and last
     * known x, y and z.
     */
    private static final Map<UUID, double[]> RIDERS = new LinkedHashMap<>();

    private PrisonCaveClient() {
    }

    @SubscribeEvent
    public static void setup(final FMLClientSetupEvent event) {
        // Registration is deferred to the main thread through the setup queue, and each update
        // runs under the feature guard.
        event.enqueueWork(
                () -> PrisonPackets.caves(value -> Guard.run(FEATURE, () -> receive(value))));
    }

    @SubscribeEvent
    public static void logout(final ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /** Fades the screen toward white while the cave opens. */
    @SubscribeEvent
    public static void whiteout(final RenderGuiEvent.Post event) {
        if (opening <= 0.55 || Guard.off(FEATURE)) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        int w = mc.getWindow().getGuiScaledWidth();
        int h = mc.getWindow().getGuiScaledHeight();
        // Only the last 45% of opening shows. For example, opening 0.775 gives strength 0.5 and
        // alpha 117, and full opening caps alpha at 235.
        double strength = Mth.clamp((opening - 0.55) / 0.45, 0.0, 1.0);
        int alpha = (int) (strength * 235.0);
        // Alpha goes in the top byte; the low 24 bits are the tint.
        event.getGuiGraphics().fill(0, 0, w, h, (alpha << 24) | 0x00F6F0FF);
    }

    private static void clear() {
        cave = null;
        level = null;
        lastPower = power = lastActivity = activity = 0.0;
        opening = 0.0;
        RIDERS.clear();
        if (hum != null) {
            hum.cut();
            hum = null;
        }
        PrisonWardClient.cleared();
    }

    public static PrisonPackets.Cave cave() {
        return cave;
    }

    private static void current() {
        // Any change of level, including leaving one, wipes all cave state before the new level is
        // stored.
        ClientLevel l = Minecraft.getInstance().level;
        if (l != level) {
            clear();
            level = l;
        }
    }

    /** Takes a cave update if it belongs to the current dimension. */
    private static void receive(final PrisonPackets.Cave value) {
        current();
        // Updates for other dimensions are ignored. They must not replace the cave shown in this
        // one.
        if (level == null || !level.dimension().location().equals(value.dimension())) {
            return;
        }
        cave = value;
        PrisonWardClient.walled(value);
    }

    /** Clears everything while the feature is switched off; otherwise advances the animation. */
    @SubscribeEvent
    public static void tick(final ClientTickEvent.Post event) {
        if (Guard.off(FEATURE)) {
            // Clearing runs only while something is still held, so the switched-off state does no
            // repeated work.
            if (cave != null || hum != null) {
                clear();
            }
            return;
        }
        Guard.run(FEATURE, PrisonCaveClient::advance);
    }

    private static void advance() {
        current();
        Minecraft mc = Minecraft.getInstance();
        if (level == null || cave == null || mc.isPaused()) {
            return;
        }
        clock++;
        lastActivity = activity;
        lastPower = power;
        lastFlow = flow;

        double want = cave.state() == 1 ? 1.0 : 0.0;
        // Easing is asymmetric. Power closes 5% of the gap per tick while rising and 3% while
        // falling, so the light comes on faster than it fades.
        power += (want - power) * (want > power ? 0.05 : 0.03);

        boolean anyone = false;
        for (double[] r : RIDERS.values()) {
            // Each rider's presence is copied to the previous slot before this tick changes it, so
            // rendering can interpolate between the two. Riders no longer in the player list fade
            // out from here.
            r[1] = r[0];
            r[0] = Math.max(0.0, r[0] - 0.1);
        }
        for (var player : level.players()) {
            // A margin of 0.2 means a player counts as inside only within 4.3 blocks of the axis.
            // Spectators never count.
            boolean in = !player.isSpectator() && inColumn(player.position(), 0.2);
            double[] r = RIDERS.get(player.getUUID());
            if (in && r == null) {
                // A rider entry is created only on entering. Players outside without an entry are
                // skipped below.
                RIDERS.put(player.getUUID(), r = new double[] { 0.0, 0.0, 0, 0, 0 });
            }
            if (r == null) {
                continue;
            }
            // Presence rises 0.14 per tick and falls 0.1. Reaching full takes about 8 ticks, and
            // fading out from full takes 10.
            r[0] = Mth.clamp(r[1] + (in ? 0.14 : -0.1), 0.0, 1.0);
            r[2] = player.getX();
            r[3] = player.getY();
            r[4] = player.getZ();
            anyone |= in;
        }
        // A rider is dropped only when both current and previous presence are zero. This lets the
        // last frame interpolate all the way down to nothing.
        RIDERS.values().removeIf(r -> r[0] <= 0 && r[1] <= 0);

        // Activity moves 6% toward 1 while anyone is inside, and toward 0 otherwise.
        activity += ((anyone ? 1.0 : 0.0) - activity) * 0.06;
        // Flow always advances at least 1 per tick and up to 2.8 at full activity. This speeds
        // every animation driven by it.
        flow += 1.0 + 1.8 * activity;

        // The hum starts only once the light is visible and the cave is shown. If the sound is not
        // registered, it is simply skipped.
        if (hum == null && power > 0.02 && cave.state() == 1) {
            SoundEvent sound = BuiltInRegistries.SOUND_EVENT
                    .get(ResourceLocation.fromNamespaceAndPath("arcana", "prison_hum"));
            if (sound != null) {
                hum = new Hum(sound);
                mc.getSoundManager().play(hum);
            }
        }
        // The reference is dropped after the sound system stops the hum, so a later tick can start
        // a new one.
        if (hum != null && hum.isStopped()) {
            hum = null;
        }

        // While the cave opens the white-out builds up; otherwise it eases away.
        if (cave.state() == 2) {
            // The white-out builds by 1/60 per tick, so it is full after 60 ticks of opening.
            opening = Math.min(1.0, opening + 1.0 / 60.0);
        } else {
            // It clears much faster, from full to zero in 10 ticks.
            opening = Math.max(0.0, opening - 0.10);
        }

        // Forget the cave once it is no longer shown, the light has faded,
        // nobody rides and the white-out is gone.
        if (cave.state() != 1 && power < 0.004
                && RIDERS.isEmpty() && opening <= 0.0) {
            cave = null;
            if (hum != null) {
                // The hum is not stopped at once. It is flagged to fade out in its own ticks.
                hum.ending = true;
            }
        }
    }

    static boolean inColumn(final Vec3 feet, final double margin) {
        Vec3 lift = cave.lift();
        return Math.hypot(feet.x - lift.x, feet.z - lift.z) < 4.5 - margin
                && feet.y >= lift.y - 0.5 && feet.y < cave.top() + 1.25;
    }

    /**
     * Looping ambient hum at the column, swelling and rising in pitch with the
     * riders' presence, and fading out once the cave is gone.
     */
    private static final class Hum extends AbstractTickableSoundInstance {

        float fade;

        boolean ending;

        Hum(final SoundEvent sound) {
            super(sound, SoundSource.AMBIENT, SoundInstance.createUnseededRandom());
            this.looping = true;
            this.delay = 0;
            this.volume = 0.001f;
            this.pitch = 0.62f;
            this.attenuation = SoundInstance.Attenuation.LINEAR;
            this.relative = false;
            place();
        }

        /** Keeps the sound on the column's axis, at the camera's height within it. */
        private void place() {
            if (cave == null) {
                return;
            }
            Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            this.x = cave.lift().x;
            this.z = cave.lift().z;
            // The height follows the camera but stays between 1 block above the floor and 2 below
            // the top.
            this.y = Mth.clamp(camera.y, cave.lift().y + 1.0, cave.top() - 2.0);
        }

        void cut() {
            stop();
        }

        @Override
        public void tick() {
            // Losing the cave without an explicit flag still starts the fade-out.
            if (cave == null && !ending) {
                ending = true;
            }
            // The target volume scales with power, from 0.55 at no activity to 1.0 at full. It is
            // forced to 0 once ending.
            float target = ending ? 0f : (float) ((0.55 + 0.45 * activity) * power);
            fade += (target - fade) * (ending ? 0.12f : 0.06f);
            // Volume stays above zero while the hum plays.
            volume = Math.max(0.001f, fade);
            pitch = 0.62f + (float) activity * 0.16f;
            place();
            // Fading at 12% per tick, a full hum drops below 0.015 and stops after roughly 34
            // ticks.
            if (ending && fade < 0.015f) {
                stop();
            }
        }
    }

    @SubscribeEvent
    public static void render(final RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        GuardClient.draw(FEATURE, event.getPoseStack(), () -> draw(event));
    }

    private static void draw(final RenderLevelStageEvent event) {
        current();
        if (level == null || cave == null) {
            return;
        }
        // Interpolating with the partial tick keeps motion smooth between the 20 Hz updates.
        double t = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double act = Mth.lerp(t, lastActivity, activity);
        double pow = Mth.lerp(t, lastPower, power);
        double fl = Mth.lerp(t, lastFlow, flow);
        // Nothing is drawn once the light is gone and no rider entry remains.
        if (pow < 0.003 && RIDERS.isEmpty()) {
            return;
        }
        Vec3 camera = event.getCamera().getPosition();
        // Skip when the camera is far from the column horizontally.
        Vec3 lift = cave.lift();
        // Beyond 220 blocks horizontally, the whole effect is skipped.
        if (Math.hypot(lift.x - camera.x, lift.z - camera.z) > 220.0) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer vertices = buffers.getBuffer(PrisonGeometry.LIGHT);
        Matrix4f matrix = event.getPoseStack().last().pose();

        Vec3 base = lift.subtract(camera);
        double top = cave.top() - lift.y;
        // Light colour: the cave colour blended toward a pale violet-white.
        int glowColor = mix(cave.color(), 0xF4ECFF, 0.58);
        // The seed comes only from the bit patterns of the column's x and z. Every client
        // therefore places and spins the cubes the same way for the same cave.
        long seed = Double.doubleToLongBits(lift.x) * 31 + Double.doubleToLongBits(lift.z);
        if (pow > 0.003) {
            column(vertices, matrix, base, top, fl, act, pow, glowColor);
            cubes(vertices, matrix, base, top, fl, act, pow, glowColor, cave.color(), seed);
            sigil(vertices, matrix, base, top, fl, act, pow, glowColor);
        }
        riders(vertices, matrix, camera, t, fl, glowColor, cave.color(), seed);
        buffers.endBatch(PrisonGeometry.LIGHT);
    }

    // ---------------------------------------------------------------------
    // The column.
    // ---------------------------------------------------------------------

    /**
     * Two open cylinders of translucent quads, an outer and an inner one,
     * each cut into height slices whose opacity comes from {@link #shell}.
     */
    private static void column(final VertexConsumer c, final Matrix4f m, final Vec3 base,
            final double top, final double fl, final double act, final double pow, final int glow) {
        for (int shell = 0; shell < 2; shell++) {
            double radius = shell == 0 ? RADIUS : 1.7;
            // The outer shell uses 40 sides and the inner shell uses 18.
            int panels = shell == 0 ? PANELS * 5 / 3 : PANELS * 3 / 4;
            for (int i = 0; i < PANELS; i++) {
                double y0 = top * i / PANELS;
                double y1 = top * (i + 1) / PANELS;
                float a0 = shell(y0, top, fl, act, pow, shell);
                float a1 = shell(y1, top, fl, act, pow, shell);
                // Height slices that are invisible at both edges are skipped entirely.
                if (a0 <= 0.002f && a1 <= 0.002f) {
                    continue;
                }
                for (int side = 0; side < panels; side++) {
                    double d0 = Math.PI * 2 * side / panels;
                    double d1 = Math.PI * 2 * (side + 1) / panels;
                    double x0 = Math.cos(d0) * radius;
                    double z0 = Math.sin(d0) * radius;
                    double x1 = Math.cos(d1) * radius;
                    double z1 = Math.sin(d1) * radius;
                    quad(c, m, base.add(x0, y0, z0), base.add(x1, y0, z1),
                            base.add(x1, y1, z1), base.add(x0, y1, z0),
                            glow, a0, a0, a1, a1);
                }
            }
        }
    }

    /**
     * Opacity at height y: moving bands, faded at both ends, with an extra
     * glow near the floor of the outer shell.
     */
    private static float shell(final double y, final double top, final double fl,
            final double act, final double pow, final int shell) {
        double k = y / top;
        double breath = 0.68 + 0.32 * Math.sin(y * 0.42 - fl * 0.12);
        // Opacity fades in over the lowest 1.2 blocks and out over the top 6 blocks.
        double caps = PrisonCavesMath.smooth(0, 1.2, y)
                * PrisonCavesMath.smooth(0, 6.0, top - y);
        double body = shell == 0 ? 0.075 + 0.060 * act : 0.050 + 0.070 * act;
        // The extra floor glow is added only on the outer shell. It falls linearly from 0.05 times
        // power at y 0 to nothing at 1.2.
        return (float) (body * (1.0 - k * 0.55) * breath * caps * pow
                + (shell == 0 && y < 1.2 ? 0.050 * pow * (1.0 - y / 1.2) : 0));
    }

    // ---------------------------------------------------------------------
    // The cubes.
    // ---------------------------------------------------------------------

    /**
     * Spinning cubes drifting up through the column and wrapping at its top;
     * more of them show as riders gather.
     */
    private static void cubes(final VertexConsumer c, final Matrix4f m, final Vec3 base,
            final double top, final double fl, final double act, final double pow,
            final int glow, final int soul, final long seed) {
        // how many cubes show; the last one fades in fractionally
        double near = NEAR_IDLE + (NEAR_CUBES - NEAR_IDLE) * act;
        for (int i = 0; i < NEAR_CUBES; i++) {
            // The visible count is 80 plus 120 times activity. At activity 0.5 that is 140, so
            // cube 140 is the first with alpha 0, and the loop stops there.
            double alpha = Mth.clamp(near - i, 0.0, 1.0);
            if (alpha <= 0.0) {
                break;
            }
            // The square root spreads cubes evenly over the area of a disc of radius 3.6, not
            // bunched at the centre.
            double r = 3.6 * Math.sqrt(unit(seed, i, 1));
            double speed = 0.045 + 0.130 * unit(seed, i, 3);
            // The modulo wraps each cube back to the floor after it passes the top.
            double y = (unit(seed, i, 10) * top + speed * fl) % top;
            double yaw = unit(seed, i, 2) * Math.PI * 2
                    + (unit(seed, i, 9) - 0.5) * 0.006 * fl;
            // Squaring the random value makes small cubes far more common than large ones. Sizes
            // range from 0.06 to 0.25.
            double size = 0.060 + 0.19 * Math.pow(unit(seed, i, 4), 2.0);
            double vanish = PrisonCavesMath.smooth(0, 2.5, y)
                    * PrisonCavesMath.smooth(0, 5.0, top - y);
            Vec3 at = base.add(Math.cos(yaw) * r, y, Math.sin(yaw) * r);
            // This uses the distance from the camera, so cubes within about 0.7 blocks of the eye
            // are hidden and they fade in by 2.2.
            vanish *= PrisonCavesMath.smooth(0.7, 2.2, at.length());
            double knot = 0.42 + 0.40 * unit(seed, i, 11);
            float opacity = (float) (knot * vanish * alpha * pow);
            if (opacity <= 0.01f) {
                continue;
            }
            Vec3 axis = new Vec3(unit(seed, i, 5) - 0.5,
                    unit(seed, i, 6) - 0.5,
                    unit(seed, i, 7) - 0.5);
            // A near-zero random axis would not normalise, so it falls back to straight up.
            axis = axis.lengthSqr() < 1.0E-4 ? new Vec3(0, 1, 0) : axis.normalize();
            double spin = unit(seed, i, 8) * Math.PI * 2
                    + fl * (0.012 + 0.050 * unit(seed, i, 12));
            int color = mix(soul, glow, 0.35 + 0.65 * unit(seed, i, 13));
            cube(c, m, at, size, axis, spin, color, opacity);
        }

    }

    // ---------------------------------------------------------------------
    // The sigil.
    // ---------------------------------------------------------------------

    /**
     * Two floor rings of dashes turning opposite ways with six small squares
     * circling between them, and a fainter ring at the top of the column.
     */
    private static void sigil(final VertexConsumer c, final Matrix4f m, final Vec3 base,
            final double top, final double fl, final double act, final double pow,
            final int glow) {
        float alpha = (float) ((0.32 + 0.38 * act + 0.06 * Math.sin(fl * 0.05)) * pow);
        // just above the floor
        Vec3 face = base.add(0, 0.035, 0);
        dashes(c, m, face, 4.25, 0.08, 16, 0.70, fl * 0.004, glow, alpha);
        dashes(c, m, face, 3.10, 0.05, 9, 0.55, -fl * 0.006, glow, alpha * 0.8f);
        // six small squares turning between the rings
        for (int i = 0; i < 6; i++) {
            double yaw = Math.PI * i / 3.0 + fl * 0.009;
            double r = 2.15;
            Vec3 at = face.add(Math.cos(yaw) * r, 0, Math.sin(yaw) * r);
            double s = 0.26;
            flat(c, m, at, s, yaw + Math.PI / 4, glow, alpha);
        }
        // a fainter ring at the top of the column
        dashes(c, m, base.add(0, top - 0.02, 0), 4.45, 0.06, 20, 0.60,
                -fl * 0.003, glow, alpha * 0.55f);
    }

    // ---------------------------------------------------------------------
    // Riders.
    // ---------------------------------------------------------------------

    /** A turning ring and orbiting cubes around each rider. */
    private static void riders(final VertexConsumer c, final Matrix4f m, final Vec3 camera,
            final double t, final double fl, final int glow, final int soul, final long seed) {
        for (var entry : RIDERS.entrySet()) {
            double[] r = entry.getValue();
            float presence = (float) Mth.lerp(t, r[1], r[0]);
            if (presence <= 0.01f) {
                continue;
            }
            // The player may not be loaded. The last stored position is used instead.
            Player player = level.getPlayerByUUID(entry.getKey());
            // never occlude the rider's own forward view
            if (player == Minecraft.getInstance().getCameraEntity()
                    && Minecraft.getInstance().options.getCameraType().isFirstPerson()) {
                continue;
            }
            Vec3 feet = player != null
                    ? player.getPosition((float) t)
                    : new Vec3(r[2], r[3], r[4]);
            Vec3 at = feet.subtract(camera);
            // Mixing in the player's id gives each rider a distinct but stable pattern.
            long own = seed ^ entry.getKey().getLeastSignificantBits();

            // a turning ring under the feet
            dashes(c, m, at.add(0, 0.04, 0), 0.95 + 0.080 * Math.sin(fl * 0.10), 0.05, 10, 0.65,
                    fl * 0.030, glow, 0.60f * presence);

            // twelve small cubes orbiting the rider, alternating direction
            for (int i = 0; i < 12; i++) {
                double yaw = unit(own, i, 1) * Math.PI * 2
                        + fl * (0.030 + 0.040 * unit(own, i, 2))
                        * (i % 2 == 0 ? 1 : -1);
                double radius = 0.75 + 0.45 * unit(own, i, 3);
                double y = 0.10 + 1.80 * unit(own, i, 4)
                        + 0.15 * Math.sin(fl * 0.05 + i);
                Vec3 axis = new Vec3(unit(own, i, 5) - 0.5,
                        unit(own, i, 6) - 0.5 + 0.01,
                        unit(own, i, 7) - 0.5).normalize();
                cube(c, m, at.add(Math.cos(yaw) * radius, y, Math.sin(yaw) * radius),
                        0.05 + 0.060 * unit(own, i, 8), axis,
                        fl * 0.06 + i,
                        mix(soul, glow, 0.5 + 0.5 * unit(own, i, 9)),
                        0.75f * presence);
            }
        }
    }

    // ---------------------------------------------------------------------
    // Primitives.
    // ---------------------------------------------------------------------

    private static void cube(final VertexConsumer c, final Matrix4f m, final Vec3 centre,
            final double size, final Vec3 axis, final double yaw, final int color,
            final float alpha) {
        Vec3 x = rotate(new Vec3(size, 0, 0), axis, yaw);
        Vec3 y = rotate(new Vec3(0, size, 0), axis, yaw);
        Vec3 z = rotate(new Vec3(0, 0, size), axis, yaw);
        // Eight corners are built from the rotated half-extents. The faces below are shaded
        // differently so the cube reads as solid.
        Vec3 a = centre.subtract(x).subtract(y).subtract(z);
        Vec3 b = centre.add(x).subtract(y).subtract(z);
        Vec3 d = centre.add(x).add(y).subtract(z);
        Vec3 e = centre.subtract(x).add(y).subtract(z);
        Vec3 fl = centre.subtract(x).subtract(y).add(z);
        Vec3 g = centre.add(x).subtract(y).add(z);
        Vec3 h = centre.add(x).add(y).add(z);
        Vec3 i = centre.subtract(x).add(y).add(z);
        PrisonGeometry.face(c, m, a, b, d, e, shade(color, 0.80), alpha);
        PrisonGeometry.face(c, m, fl, i, h, g, color, alpha);
        PrisonGeometry.face(c, m, a, fl, g, b, shade(color, 0.62), alpha);
        PrisonGeometry.face(c, m, e, d, h, i, shade(color, 1.12), alpha);
        PrisonGeometry.face(c, m, a, e, i, fl, shade(color, 0.90), alpha);
        PrisonGeometry.face(c, m, b, g, h, d, shade(color, 0.95), alpha);
    }

    /** One flat square on the XZ plane, turned to the given yaw. */
    private static void flat(final VertexConsumer c, final Matrix4f m, final Vec3 at,
            final double size, final double yaw, final int color, final float alpha) {
        Vec3 across = new Vec3(Math.cos(yaw) * size, 0, Math.sin(yaw) * size);
        Vec3 along = new Vec3(-Math.sin(yaw) * size, 0, Math.cos(yaw) * size);
        PrisonGeometry.face(c, m, at.subtract(across).subtract(along),
                at.add(across).subtract(along),
                at.add(across).add(along),
                at.subtract(across).add(along), color, alpha);
    }

    /** Short arcs around a circle on the XZ plane. */
    private static void dashes(final VertexConsumer c, final Matrix4f m, final Vec3 centre,
            final double radius, final double width, final int count, final double fill,
            final double offset, final int color, final float alpha) {
        if (alpha <= 0.002f) {
            return;
        }
        for (int i = 0; i < count; i++) {
            double start = offset + Math.PI * 2 * i / count;
            // Each dash covers a fill fraction of its slot. For example, 16 dashes at 0.70 leave
            // 30% gaps.
            double end = start + fill * Math.PI * 2 / count;
            // Four straight segments approximate each arc.
            int n = 4;
            for (int k = 0; k < n; k++) {
                double a = Mth.lerp(k / (double) n, start, end);
                double b = Mth.lerp((k + 1) / (double) n, start, end);
                Vec3 a0 = centre.add(Math.cos(a) * (radius - width), 0, Math.sin(a) * (radius - width));
                Vec3 a1 = centre.add(Math.cos(a) * (radius + width), 0, Math.sin(a) * (radius + width));
                Vec3 b0 = centre.add(Math.cos(b) * (radius - width), 0, Math.sin(b) * (radius - width));
                Vec3 b1 = centre.add(Math.cos(b) * (radius + width), 0, Math.sin(b) * (radius + width));
                PrisonGeometry.face(c, m, a0, a1, b1, b0, color, alpha);
            }
        }
    }

    private static void quad(final VertexConsumer c, final Matrix4f m, final Vec3 a, final Vec3 b,
            final Vec3 em, final Vec3 d, final int color, final float ai, final float bi, final float ei, final float di) {
        PrisonGeometry.vertex(c, m, a, 0, 0, color, ai);
        PrisonGeometry.vertex(c, m, b, 0, 1, color, bi);
        PrisonGeometry.vertex(c, m, em, 1, 1, color, ei);
        PrisonGeometry.vertex(c, m, d, 1, 0, color, di);
    }

    private static Vec3 rotate(final Vec3 v, final Vec3 axis, final double angle) {
        double ca = Math.cos(angle);
        double sa = Math.sin(angle);
        // This is Rodrigues' rotation formula, which requires a unit-length axis.
        return v.scale(ca)
                .add(axis.cross(v).scale(sa))
                .add(axis.scale(axis.dot(v) * (1 - ca)));
    }

    private static int shade(final int color, final double f) {
        // Each channel is scaled and capped at 255. The result carries no alpha.
        return Math.min(255, (int) (((color >> 16) & 255) * f)) << 16
                | Math.min(255, (int) (((color >> 8) & 255) * f)) << 8
                | Math.min(255, (int) ((color & 255) * f));
    }

    static int mix(final int a, final int b, final double k) {
        int r = (int) Mth.lerp(k, (a >> 16) & 255, (b >> 16) & 255);
        int g = (int) Mth.lerp(k, (a >> 8) & 255, (b >> 8) & 255);
        int bl = (int) Mth.lerp(k, a & 255, b & 255);
        // The result is plain RGB with no alpha byte, and k 0 gives a and k 1 gives b.
        return r << 16 | g << 8 | bl;
    }

    /** Deterministic hash in [0, 1): no RNG is ever involved. */
    static double unit(final long seed, final long index, final long salt) {
        // Index and salt are spread by separate multipliers before mixing, so each salt gives a
        // separate, repeatable value for the same seed and index. Callers use salts 1 to 13 for
        // the different traits of one cube.
        long n = seed ^ index * 0x9E3779B97F4A7C15L ^ salt * 0xC2B2AE3D27D4EB4FL;
        n = (n ^ (n >>> 30)) * 0xBF58476D1CE4E5B9L;
        n = (n ^ (n >>> 27)) * 0x94D049BB133111EBL;
        // The top 53 bits times 2^-53 give a double in [0, 1). The result can be 0 but never
        // reaches 1.
        return ((n ^ (n >>> 31)) >>> 11) * 0x1.0p-53;
    }

    // ---------------------------------------------------------------------
    // Debugging.
    // ---------------------------------------------------------------------

    public static java.util.Map<String, Object> debug() {
        var m = new java.util.LinkedHashMap<String, Object>();
        m.put("cave", cave != null);
        m.put("power", power);
        m.put("activity", activity);
        m.put("riders", RIDERS.size());
        m.put("hum", hum != null && !hum.isStopped());
        if (hum != null) {
            m.put("humVolume", hum.fade);
        }
        if (cave != null) {
            m.put("lift", List.of(cave.lift().x, cave.lift().y, cave.lift().z));
            m.put("state", cave.state());
            m.put("color", cave.color());
        }
        return m;
    }

    /** Smoothstep helper for the placement maths. */
    static final class PrisonCavesMath {

        private PrisonCavesMath() {
        }

        static double smooth(final double lo, final double hi, final double v) {
            // The value is 0 at lo or below and 1 at hi or above, with an S-shaped ramp between.
            // hi must differ from lo.
            double k = Mth.clamp((v - lo) / (hi - lo), 0, 1);
            return k * k * (3 - 2 * k);
        }
    }
}
