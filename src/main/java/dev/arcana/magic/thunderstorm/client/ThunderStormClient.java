/*
 * Shows the storms, lightning strikes and stops that a receiver passes in, once that receiver is
 * registered at client setup. Storms are kept in a static map keyed by instance, and bolts are
 * kept in a deque. Each unpaused client tick advances a local tick counter, drops stale storms and
 * bolts, plays charge, thunder and rumble sounds, and eases the rain and darkening levels that the
 * fog handlers and the public getters read. Each frame draws the nearest storms' cloud deck
 * layers, puffs, rain curtains, veils and a depth pass, then bolt strips and glows, with shader
 * fog pushed back while drawing. All state is static: clear() wipes it on logout, on resource
 * reload and whenever currentLevel() sees a different world, and each entry point calls
 * currentLevel() first.
 */
package dev.arcana.magic.thunderstorm.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.server.MagicSounds;
import dev.arcana.magic.thunderstorm.ThunderStormBalance;
import dev.arcana.magic.thunderstorm.ThunderStormVisuals;
import dev.arcana.magic.thunderstorm.ThunderStormVisuals.Stop;
import dev.arcana.magic.thunderstorm.ThunderStormVisuals.Storm;
import dev.arcana.magic.thunderstorm.ThunderStormVisuals.Strike;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL32;

/**
 * Client view of every active Thunder Storm: the circulating cloud deck and
 * its bright puffs, distance band rain veils, forked lightning with glow and
 * ground splash, real thunder pulses and rumble, sky flashes, and the
 * gameplay fog/darkening.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class ThunderStormClient {
    /**
     * Label under which Guard runs the tick and fog handlers and GuardClient runs the render
     * handler; debug() reads the feature's off state back through it.
     */
    private static final String FEATURE = "Thunder Storm (effects)";
    /**
     * storm() evicts the oldest inserted entries until the map is below this size, then adds the
     * new one.
     */
    private static final int MAX_STORMS = 8;
    /**
     * strike() drops bolts from the front of the deque, oldest first, to stay under this count.
     */
    private static final int MAX_BOLTS = 160;
    /**
     * Only this many storms, the nearest ones within range, become views each frame.
     */
    private static final int DRAWN_STORMS = 3;
    /**
     * Cap on bolt strips drawn per frame, counted newest first; glows are not limited by it.
     */
    private static final int DRAWN_BOLTS = 96;
    /**
     * Most bolt lights handed to cloud lighting per frame.
     */
    private static final int MAX_LIGHTS = 16;
    /**
     * Ticks a bolt is shown; tick() keeps bolts two ticks longer so the render age, which includes
     * the partial tick, can still reach the end of the flicker.
     */
    private static final int BOLT_LIFE = 10;
    /**
     * Length of the fade after a stop; both the envelope close factor and expiry use it.
     */
    private static final int CLOSE_TICKS = 40;
    /** client ticks without a fresh announcement before a storm is dropped */
    private static final int TTL = 80;
    /**
     * Ticks of the ease in after release and the ease out before the duration ends; expiry also
     * pads by it.
     */
    private static final double RAMP = 60;
    /** render distance cap for the geometry layers */
    private static final double CULL = 1400;

    /**
     * Edge length in blocks of one deck grid cell.
     */
    private static final double CELL = 32;
    /**
     * Extra blocks the deck reaches beyond the storm radius.
     */
    private static final double DECK_MARGIN = 24;
    /**
     * Vertical gap between deck layers; the above test in draw() and below() use the top layer at
     * twice this.
     */
    private static final double LAYER_STEP = 7;
    /**
     * Horizontal radius in blocks over which one bolt light brightens clouds.
     */
    private static final double FLASH_REACH = 170;
    /**
     * Haze starts at 180 blocks and grows by 1/1300 per block until it caps at 0.45, which it
     * reaches at 180 + 0.45 × 1300 = 765 blocks.
     */
    private static final double HAZE_START = 180;
    private static final double HAZE_RANGE = 1300;
    private static final double HAZE_MAX = 0.45;
    /**
     * Per-tick change of the eased rain and dark levels, so a full swing from 0 to 1 takes 25
     * ticks.
     */
    private static final double WEATHER_STEP = 0.04;

    /**
     * The per-layer arrays are indexed by layer; deck() loops over LAYER_ALPHA.length, so every
     * layer array needs at least that many entries.
     */
    private static final double[] LAYER_ALPHA = {0.85, 0.7, 0.55};
    /**
     * Texture units per block; for layer 0 the texture repeats once every 160 blocks.
     */
    private static final double[] LAYER_SCALE = {1 / 160.0, 9 / 1215.0, 8 / 1520.0};
    /**
     * Radians of texture turn per tick of storm age; the opposite signs make neighbouring layers
     * counter-rotate.
     */
    private static final double[] LAYER_SPIN = {0.00035, -0.00022, 0.00016};
    private static final int[] LAYER_RGB = {0x3C424C, 0x474E59, 0x535B67};
    /**
     * Texture u and v offset per tick of age, one pair per layer.
     */
    private static final double[][] LAYER_DRIFT = {{0.0009, 0.0004}, {-0.0006, 0.0011}, {0.0012, -0.0007}};
    private static final int PUFF_RGB = 0x4A515C;
    private static final int RAIN_RGB = 0x8A96A8;
    private static final int VEIL_RGB = 0x5D6674;
    private static final int FLASH_RGB = 0xD8DEFF;
    private static final int BOLT_RGB = 0x9FB4FF;
    private static final int CORE_RGB = 0xFFFFFF;
    private static final int IMPACT_RGB = 0xC8D4FF;
    /**
     * Storm fog colour that fogColorGuarded blends toward.
     */
    private static final float FOG_RED = 0.235F, FOG_GREEN = 0.259F, FOG_BLUE = 0.298F;

    /**
     * Placement is relative to the storm: an angle around the centre, a fraction of the radius, a
     * y offset from the centre, a size in blocks, an atlas frame from 0 to 3, a roll and a
     * brightness multiplier.
     */
    private record Puff(double angle, double at, double y, double size, int frame, double roll, double tone) {}

    /**
     * A rain column placed by angle and radius fraction, with a width in blocks, a yaw for its
     * crossed quads, and a phase and pace for its pulse and scroll.
     */
    private record Curtain(double angle, double at, double width, double turn, double phase, double pace) {}

    /**
     * Gather is charge progress from 0 to 1; cloud, rain and dark are multipliers from 0 to 1 for
     * the deck and puffs, the rain, and the darkening.
     */
    private record Envelope(double gather, double cloud, double rain, double dark) {}

    private record Light(double x, double z, double strength) {}

    /**
     * Snapshot of one storm for one frame, with age and flash taken at the fractional render
     * clock.
     */
    private record View(StormState state, Envelope env, double age, double flash) {}

    /**
     * Per-storm client data; the puffs and curtains are fixed at creation, while value and the
     * timestamps follow announcements.
     */
    private static final class StormState {
        Storm value;
        /**
         * Timestamps use the local ticks counter, which clear() resets, so they only compare
         * against ticks from the same session.
         */
        long received; // client clock time of the last announcement
        long closing = -1; // client clock time the fade-out started
        long lastChargeSound; // client clock time of the last charge pulse
        double releaseAge; // storm age at which the tempest broke, -1 while gathering
        final Puff[] puffs;
        final Curtain[] curtains;

        StormState(Storm value, long now) {
            this.value = value;
            this.received = now;
            this.lastChargeSound = now;
            // A storm first seen after it has released is treated as having released at its
            // elapsed age or at the end of its charge, whichever is earlier.
            this.releaseAge = value.released() ? Math.min(value.elapsedTicks(), value.chargeTicks()) : -1;
            // Seeding from the instance UUID gives every client the same puffs and curtains for
            // the same storm.
            RandomSource rng = RandomSource.create(value.instance().getMostSignificantBits() ^ value.instance().getLeastSignificantBits());
            // Count grows with tier; tier 2, for example, gives 120 puffs and 48 curtains.
            puffs = new Puff[60 + 30 * value.tier()];
            for (int i = 0; i < puffs.length; i++) {
                // Two puffs in every three are rim puffs (i % 3 is 0 or 1); the third sits in the
                // interior.
                boolean rim = i % 3 != 2;
                // Rim puffs span y offsets from -8 to 14, and interior puffs sit lower, from -14
                // to -3.
                double y = rim ? -8 + rng.nextDouble() * 22 : -3 - rng.nextDouble() * 11;
                // Rim puffs lie between 0.84 and 1.0 of the radius; interior puffs use a
                // square-root radius so their density per area is even out to 0.9. Rim puffs
                // higher than 4 get tone 1.16, other rim puffs 1, and interior puffs 0.84.
                puffs[i] = new Puff(
                        rng.nextDouble() * Mth.TWO_PI,
                        rim ? 0.84 + 0.16 * rng.nextDouble() : 0.9 * Math.sqrt(rng.nextDouble()),
                        y,
                        rim ? 40 + rng.nextDouble() * 50 : 34 + rng.nextDouble() * 40,
                        rng.nextInt(4),
                        rng.nextDouble() * Mth.TWO_PI,
                        rim ? (y > 4 ? 1.16 : 1) : 0.84);
            }
            curtains = new Curtain[24 + 12 * value.tier()];
            for (int i = 0; i < curtains.length; i++) {
                // The square-root radius spreads curtains evenly over the area within 0.9 of the
                // radius; widths run from 10 to 24 blocks.
                curtains[i] = new Curtain(
                        rng.nextDouble() * Mth.TWO_PI,
                        0.9 * Math.sqrt(rng.nextDouble()),
                        10 + rng.nextDouble() * 14,
                        rng.nextDouble() * Math.PI,
                        rng.nextDouble() * Mth.TWO_PI,
                        0.7 + 0.6 * rng.nextDouble());
            }
        }

        /**
         * The server's elapsed ticks at the last announcement plus the client ticks since it
         * arrived; render passes a fractional clock so the age moves smoothly between ticks.
         */
        double age(double now) {
            return value.elapsedTicks() + now - received;
        }
    }

    /**
     * Lightning geometry built once from the strike's seed: a jagged trunk from from to to, plus
     * forks, stored as flat point and width arrays.
     */
    private static final class Bolt {
        final Strike value;
        final long received;
        final double width;
        final Vec3 middle;
        /**
         * Polyline 0 is the trunk, and each later one is a fork; starts and counts give each
         * polyline's first point index and number of points.
         */
        final double[] points; // xyz triples
        final double[] widths;
        final int[] starts;
        final int[] counts;

        Bolt(Strike value, long received) {
            this.value = value;
            this.received = received;
            this.width = ThunderStormBalance.boltWidth(value.tier());
            // The midpoint is used for culling and for widening distant bolts.
            this.middle = value.from().add(value.to()).scale(0.5);
            RandomSource rng = RandomSource.create(value.seed());
            Vec3 a = value.from();
            Vec3 delta = value.to().subtract(a);
            double len = delta.length();
            // A bolt of near zero length falls back to pointing straight down, so the
            // perpendicular vectors stay defined.
            Vec3 dir = len < 0.001 ? new Vec3(0, -1, 0) : delta.scale(1 / len);
            // side and side2 are perpendicular to the bolt and to each other; the zigzag offsets
            // are applied along them.
            Vec3 side = across(dir);
            Vec3 side2 = dir.cross(side).normalize();

            // The trunk has 10 to 16 segments and there are 2 to 4 forks; each fork has at most 7
            // points (3 to 6 segments plus one), which is what the arrays reserve.
            int trunk = 10 + rng.nextInt(7);
            int forks = 2 + rng.nextInt(3);
            points = new double[(trunk + 1 + forks * 7) * 3];
            widths = new double[trunk + 1 + forks * 7];
            starts = new int[1 + forks];
            counts = new int[1 + forks];

            // Zigzag amplitude is 2 to 4 blocks, scaled by length/70 clamped to 0.5..1.6; a
            // 140-block bolt, for example, clamps to 1.6 and jolts 3.2 to 6.4.
            double jolt = (2 + 2 * rng.nextDouble()) * Math.clamp(len / 70, 0.5, 1.6);
            double j1 = 0, j2 = 0;
            int index = 0;
            // The end points sit exactly on from and to; inner points also have their position
            // along the bolt jittered by up to a quarter segment.
            for (int i = 0; i <= trunk; i++) {
                boolean end = i == 0 || i == trunk;
                double t = end ? (double) i / trunk : (i + (rng.nextDouble() - 0.5) * 0.5) / trunk;
                if (!end) {
                    // Each offset keeps half of its previous value and adds fresh noise, which
                    // gives a correlated zigzag instead of independent spikes.
                    j1 = j1 * 0.5 + (rng.nextDouble() * 2 - 1) * jolt;
                    j2 = j2 * 0.5 + (rng.nextDouble() * 2 - 1) * jolt;
                }
                // The taper sin(πt)^0.6 is 0 at both ends and 1 at the middle, so the jaggedness
                // vanishes toward the endpoints.
                double bend = end ? 0 : Math.pow(Math.sin(Math.PI * t), 0.6);
                // Trunk width goes from 0.8 at the top to 1.0 at the bottom.
                put(index++,
                        a.x + delta.x * t + (side.x * j1 + side2.x * j2) * bend,
                        a.y + delta.y * t + (side.y * j1 + side2.y * j2) * bend,
                        a.z + delta.z * t + (side.z * j1 + side2.z * j2) * bend,
                        0.8 + 0.2 * t);
            }
            // starts[0] keeps its default of 0 because the trunk is written first.
            counts[0] = trunk + 1;

            for (int f = 0; f < forks; f++) {
                // nextInt(bound) returns 0..bound-1, so forks join at trunk points 1..bound; for a
                // 10-segment trunk the bound is 6, which keeps joins in the first 70% from the
                // origin.
                int joinAt = 1 + rng.nextInt(Math.max(1, (int) (trunk * 0.7) - 1));
                double spread = rng.nextDouble() * Mth.TWO_PI;
                // A fork heads mostly along the trunk, at 0.75 weight, bent by a random horizontal
                // vector of length 0.55 to 1.05, and is then normalised.
                Vec3 d = dir.scale(0.75).add(new Vec3(Math.cos(spread), 0, Math.sin(spread))
                        .scale(0.55 + 0.5 * rng.nextDouble())).normalize();
                Vec3 fs = across(d);
                Vec3 fs2 = d.cross(fs).normalize();
                // Each fork is 12% to 30% as long as the bolt.
                double flen = len * (0.12 + 0.18 * rng.nextDouble());
                double g1 = 0, g2 = 0;
                int segments = 3 + rng.nextInt(4);
                starts[f + 1] = index;
                counts[f + 1] = segments + 1;
                // At i = 0 the offsets are still 0, so the fork's first point lands exactly on its
                // join point.
                for (int i = 0; i <= segments; i++) {
                    double t = (double) i / segments;
                    if (i > 0) {
                        g1 = g1 * 0.5 + (rng.nextDouble() * 2 - 1) * jolt * 0.55;
                        g2 = g2 * 0.5 + (rng.nextDouble() * 2 - 1) * jolt * 0.55;
                    }
                    // Fork width starts at half the join width and tapers to an eighth of it at
                    // the tip.
                    put(index++,
                            points[joinAt * 3] + d.x * flen * t + fs.x * g1 + fs2.x * g2,
                            points[joinAt * 3 + 1] + d.y * flen * t + fs.y * g1 + fs2.y * g2,
                            points[joinAt * 3 + 2] + d.z * flen * t + fs.z * g1 + fs2.z * g2,
                            widths[joinAt] * 0.5 * (1 - 0.75 * t));
                }
            }
        }

        private void put(int i, double x, double y, double z, double wide) {
            points[i * 3] = x;
            points[i * 3 + 1] = y;
            points[i * 3 + 2] = z;
            widths[i] = wide;
        }

        /**
         * Crossing with the up axis fails for near-vertical directions, so those use the x axis
         * instead.
         */
        private static Vec3 across(Vec3 dir) {
            return dir.cross(Math.abs(dir.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
        }
    }

    /**
     * Insertion order lets storm() evict the oldest storm; the bolt deque holds the newest bolt at
     * the back.
     */
    private static final Map<UUID, StormState> storms = new LinkedHashMap<>();
    private static final ArrayDeque<Bolt> bolts = new ArrayDeque<>();
    /**
     * Local randomness for pitches, particles and rumble positions, unrelated to the shared storm
     * and bolt seeds.
     */
    private static final RandomSource random = RandomSource.create();

    /**
     * The world the stored storms belong to; currentLevel() compares it by identity.
     */
    private static ClientLevel level;
    /**
     * Local clock that only advances in unpaused ticks; every stored timestamp is in these units.
     */
    private static long ticks;
    /**
     * Starting at -100 keeps the first thunder and the first sky flash from being throttled.
     */
    private static long lastThunder = -100;
    private static long lastSkyFlash = -100;
    private static long nextRumble;
    /**
     * The nearest strike not yet voiced, so that one clap per throttle window goes to the closest
     * bolt.
     */
    private static Strike pendingThunder;
    private static double pendingDistance;

    /**
     * Previous and current eased levels, kept in pairs so the getters can interpolate by partial
     * tick.
     */
    private static float rainNow, rainBefore;
    private static float darkNow, darkBefore;

    /**
     * Scratch arrays for one deck layer's grid corners, shared by deck() and deckDepth() and grown
     * whenever a larger grid is needed.
     */
    private static float[] deckU = new float[0], deckV = new float[0], deckAlpha = new float[0];
    private static int[] deckRgb = new int[0];

    private ThunderStormClient() {
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork defers the registration of the three handlers until setup work runs.
        event.enqueueWork(() -> ThunderStormVisuals.clientReceiver(
                ThunderStormClient::storm, ThunderStormClient::strike, ThunderStormClient::stop));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        // The clear is posted to the client thread through execute instead of running on the
        // reload thread.
        event.registerReloadListener((ResourceManagerReloadListener) manager ->
                Minecraft.getInstance().execute(ThunderStormClient::clear));
    }

    /**
     * ticks is reset together with all stored timestamps, because bolts and storms keep times
     * measured on this clock.
     */
    private static void clear() {
        storms.clear();
        bolts.clear();
        level = null;
        ticks = 0;
        lastThunder = -100;
        lastSkyFlash = -100;
        nextRumble = 0;
        pendingThunder = null;
        darkNow = darkBefore = rainNow = rainBefore = 0;
    }

    /** React to the player changing dimension: storms are per-world. */
    private static void currentLevel() {
        ClientLevel now = Minecraft.getInstance().level;
        if (now != level) {
            clear();
            level = now;
        }
    }

    /**
     * Returns false while no world is set, so packets that arrive before a world exists are
     * dropped.
     */
    private static boolean dimension(ResourceLocation dimension) {
        return level != null && level.dimension().location().equals(dimension);
    }

    private static Vec3 camera() {
        return Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
    }

    /** Storm rain level at this camera, 0 when no storm rains on it. */
    public static float rainLevel(float partial) {
        // Returns 0 when the stored world is not the current one, so levels left from a previous
        // world are not applied before the next tick.
        if ((rainNow <= 0 && rainBefore <= 0) || level == null || level != Minecraft.getInstance().level) return 0;
        return Mth.lerp(partial, rainBefore, rainNow);
    }

    /** Extra ambient darkening at this camera, 0 when storms are elsewhere. */
    public static float thunderLevel(float partial) {
        if ((darkNow <= 0 && darkBefore <= 0) || level == null || level != Minecraft.getInstance().level) return 0;
        return Mth.lerp(partial, darkBefore, darkNow);
    }

    /**
     * Refreshes a known storm or creates a new one; the timing fields are all read against ticks.
     */
    private static void storm(Storm value) {
        currentLevel();
        if (!dimension(value.dimension())) return;
        StormState existing = storms.get(value.instance());
        if (existing != null) {
            // Ignores announcements once a storm is closing, and also older out-of-order ones; one
            // with an equal serverTick still refreshes.
            if (existing.closing < 0 && value.serverTick() >= existing.value.serverTick()) {
                // True only for the first announcement after release, so the release effects run
                // once per storm.
                boolean breaking = existing.releaseAge < 0 && value.released();
                existing.value = value;
                existing.received = ticks;
                if (breaking) {
                    existing.releaseAge = value.elapsedTicks();
                    release(existing);
                }
            }
            return;
        }
        // Removes the first key in insertion order, which is the storm added earliest.
        while (storms.size() >= MAX_STORMS) {
            Iterator<UUID> it = storms.keySet().iterator();
            it.next();
            it.remove();
        }
        StormState state = new StormState(value, ticks);
        storms.put(value.instance(), state);
        // The opening charge cue plays only for storms first seen while still gathering.
        if (!value.released()) stormSound(state, "thunder_storm_charge", 0.8F, 0.6F);
    }

    private static void release(StormState state) {
        // Pitch drops as tier rises; tier 2, for example, gives 0.92 - 0.12 = 0.80.
        stormSound(state, "thunder_storm_release", 2F, 0.92F - state.value.tier() * 0.06F);
        // Flashes the sky only when the camera is inside the storm's edge and at least 3 ticks
        // have passed since the last flash.
        if (level != null && edge(state, camera().x, camera().z) > 0 && ticks - lastSkyFlash >= 3) {
            level.setSkyFlashTime(3);
            lastSkyFlash = ticks;
        }
    }

    private static void strike(Strike value) {
        currentLevel();
        if (!dimension(value.dimension())) return;
        Vec3 camera = camera();
        // Geometry is stored only for impacts within 1600 horizontal blocks, but the flash and
        // thunder below still run for farther strikes.
        if (horizontalDistanceSqr(camera, value.to()) < 1600.0 * 1600.0) {
            while (bolts.size() >= MAX_BOLTS) bolts.removeFirst();
            bolts.addLast(new Bolt(value, ticks));
        }
        StormState storm = storms.get(value.instance());
        // Overhead means within radius + 64 of a known storm's centre, or else within 320 blocks
        // of the impact, since 400 × 256 = 320².
        boolean overhead = storm != null
                ? horizontalDistanceSqr(camera, storm.value.center()) < Math.pow(storm.value.radius() + 64, 2)
                : horizontalDistanceSqr(camera, value.to()) < 400 * 256.0;
        if (overhead && ticks - lastSkyFlash >= 3) {
            level.setSkyFlashTime(2);
            lastSkyFlash = ticks;
        }
        double distance = camera.distanceTo(value.to());
        // Keeps the closest pending strike, so several strikes inside one throttle window produce
        // a single clap at the nearest one.
        if (pendingThunder == null || distance < pendingDistance) {
            pendingThunder = value;
            pendingDistance = distance;
        }
        // Plays right away if the 5-tick throttle allows; otherwise tickGuarded retries it.
        thunderclap();
        // Within 48 blocks, adds an impact crack plus 12 sparks and 6 smoke puffs around the
        // impact point.
        if (distance < 48) {
            Vec3 to = value.to();
            level.playLocalSound(to.x, to.y, to.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.WEATHER,
                    2.0F, 0.5F + random.nextFloat() * 0.2F, false);
            for (int i = 0; i < 12; i++) {
                level.addParticle(ParticleTypes.ELECTRIC_SPARK, true,
                        to.x + random.nextDouble() - 0.5, to.y + 0.2 + random.nextDouble() * 0.6, to.z + random.nextDouble() - 0.5,
                        (random.nextDouble() - 0.5) * 0.9, random.nextDouble() * 0.6, (random.nextDouble() - 0.5) * 0.9);
            }
            for (int i = 0; i < 6; i++) {
                level.addParticle(ParticleTypes.SMOKE, true,
                        to.x + (random.nextDouble() - 0.5) * 1.2, to.y + 0.1 + random.nextDouble() * 0.5, to.z + (random.nextDouble() - 0.5) * 1.2,
                        (random.nextDouble() - 0.5) * 0.04, 0.05 + random.nextDouble() * 0.06, (random.nextDouble() - 0.5) * 0.04);
            }
        }
    }

    /**
     * Marks the storm's fade start once; a repeated stop does not restart the fade.
     */
    private static void stop(Stop value) {
        currentLevel();
        if (!dimension(value.dimension())) return;
        StormState state = storms.get(value.instance());
        if (state != null && state.closing < 0) state.closing = ticks;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Guard.run(FEATURE, ThunderStormClient::tickGuarded);
    }

    private static void tickGuarded() {
        currentLevel();
        // While paused, ticks does not advance, so ages, fades and bolt lifetimes hold still.
        if (level == null || Minecraft.getInstance().isPaused()) return;
        ticks++;

        // Expiry runs before the levels are computed, so a dropped storm no longer adds rain or
        // darkness.
        storms.entrySet().removeIf(entry -> expired(entry.getValue()));
        bolts.removeIf(bolt -> ticks - bolt.received > BOLT_LIFE + 2);

        Vec3 camera = camera();
        float rain = 0;
        float dark = 0;
        for (StormState state : storms.values()) {
            Envelope env = envelope(state, ticks);
            // Repeats the charge cue every 60 ticks while gathering; at gather 0.5, for example,
            // volume is 0.65 and pitch 0.675.
            if (state.closing < 0 && state.releaseAge < 0 && ticks - state.lastChargeSound >= 60) {
                stormSound(state, "thunder_storm_charge",
                        (float) (0.45 + 0.4 * env.gather()), (float) (0.55 + 0.25 * env.gather()));
                state.lastChargeSound = ticks;
            }
            // inside weighs horizontal position against the storm edge, and under weighs height
            // against the deck.
            double inside = edge(state, camera.x, camera.z);
            double under = below(state, camera.y);
            // Takes the strongest storm rather than summing, so overlapping storms do not exceed
            // one storm's rain.
            rain = Math.max(rain, (float) (env.rain() * inside * under));
            // Darkening keeps 30% of its strength even above the deck.
            dark = Math.max(dark, (float) (env.dark() * inside * (0.3 + 0.7 * under)));
        }
        // The previous values are stored before approach() moves the current ones, so the getters
        // blend last tick with this tick.
        rainBefore = rainNow;
        darkBefore = darkNow;
        rainNow = approach(rainNow, rain);
        darkNow = approach(darkNow, dark);

        // Retried every tick so a strike held back by the throttle is voiced as soon as 5 ticks
        // have passed.
        thunderclap();
        rumble(camera);
    }

    /**
     * A storm expires if no announcement came for TTL ticks, if its age passes release (or charge
     * end) + duration + RAMP + 20, or if it has been closing for more than CLOSE_TICKS. For
     * example, with 200 charge and 600 duration and no release seen, it ends at age 880.
     */
    private static boolean expired(StormState state) {
        Storm value = state.value;
        double end = (state.releaseAge < 0 ? value.chargeTicks() : state.releaseAge)
                + value.durationTicks() + RAMP + 20;
        return ticks - state.received > TTL
                || state.age(ticks) > end
                || state.closing >= 0 && ticks - state.closing > CLOSE_TICKS;
    }

    /**
     * Moves from toward to by at most WEATHER_STEP without overshooting.
     */
    private static float approach(float from, float to) {
        return from < to ? (float) Math.min(to, from + WEATHER_STEP) : (float) Math.max(to, from - WEATHER_STEP);
    }

    /** Storm-wide visual envelopes: an age curve and the closing fade. */
    private static Envelope envelope(StormState state, double clock) {
        Storm value = state.value;
        double age = state.age(clock);
        // The close factor falls linearly from 1 to 0 over CLOSE_TICKS after a stop and scales
        // every curve.
        double close = state.closing < 0 ? 1 : 1 - Math.clamp((clock - state.closing) / CLOSE_TICKS, 0, 1);
        if (state.releaseAge < 0) {
            double gather = Math.clamp(age / value.chargeTicks(), 0, 1);
            return new Envelope(gather, smooth(gather * 1.25) * close, 0, 0.6 * smooth(gather) * close);
        }
        double t = age - state.releaseAge;
        double up = smooth(t / RAMP);
        double down = smooth((value.durationTicks() - t) / RAMP);
        return new Envelope(1,
                smooth(1 - (t - value.durationTicks()) / RAMP) * close,
                Math.min(up, down) * close,
                Math.min(0.6 + 0.4 * up, down) * close);
    }

    /**
     * Returns 1 out to 48 blocks inside the radius and 0 from 16 blocks beyond it, smooth in
     * between; with radius 100, full up to 52 blocks and zero from 116.
     */
    private static double edge(StormState state, double x, double z) {
        Vec3 c = state.value.center();
        double dx = x - c.x;
        double dz = z - c.z;
        return 1 - smooth((Math.sqrt(dx * dx + dz * dz) - state.value.radius() + 48) / 64);
    }

    /**
     * Returns 1 up to 20 blocks above the storm centre (two layer steps plus 6), falling smoothly
     * to 0 at 50 above.
     */
    private static double below(StormState state, double y) {
        return 1 - smooth((y - state.value.center().y - LAYER_STEP * 2 - 6) / 30);
    }

    /**
     * Text label used only by debug(); the stage bounds come from RAMP and the duration.
     */
    private static String phase(StormState state) {
        if (state.closing >= 0) return "closing";
        if (state.releaseAge < 0) return "gathering";
        double t = state.age(ticks) - state.releaseAge;
        double duration = state.value.durationTicks();
        return t < RAMP ? "breaking" : t < duration - RAMP ? "raging" : t < duration ? "easing" : "clearing";
    }

    /**
     * At most one clap per 5 ticks; volume grows with tier, and the true flag asks for a delay by
     * distance.
     */
    private static void thunderclap() {
        if (pendingThunder == null || level == null || ticks - lastThunder < 5) return;
        Strike value = pendingThunder;
        pendingThunder = null;
        lastThunder = ticks;
        Vec3 to = value.to();
        level.playLocalSound(to.x, to.y, to.z, MagicSounds.sound("thunder_storm_strike"), SoundSource.WEATHER,
                20 + 8 * value.tier(), 0.85F + random.nextFloat() * 0.2F, true);
    }

    /**
     * The first storm in insertion order that is released, not closing, raining above 0.2 and with
     * the camera at edge above 0.5 drives the rumble; with none, it checks again in 20 ticks.
     */
    private static void rumble(Vec3 camera) {
        if (ticks < nextRumble) return;
        StormState over = null;
        for (StormState state : storms.values()) {
            if (state.closing < 0 && state.releaseAge >= 0
                    && envelope(state, ticks).rain() > 0.2 && edge(state, camera.x, camera.z) > 0.5) {
                over = state;
                break;
            }
        }
        if (over == null) {
            nextRumble = ticks + 20;
            return;
        }
        // The rumble plays 60 to 140 blocks away in a random direction, at least 20 blocks above
        // the camera; the next one comes 80 to 200 ticks later.
        double angle = random.nextDouble() * Mth.TWO_PI;
        double distance = 60 + random.nextDouble() * 80;
        level.playLocalSound(camera.x + Math.cos(angle) * distance,
                Math.max(camera.y + 20, over.value.center().y - 10),
                camera.z + Math.sin(angle) * distance,
                MagicSounds.sound("thunder_storm_rumble"), SoundSource.WEATHER,
                12, 0.8F + random.nextFloat() * 0.2F, false);
        nextRumble = ticks + 80 + random.nextInt(121);
    }

    private static double horizontalDistanceSqr(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return dx * dx + dz * dz;
    }

    private static void stormSound(StormState state, String name, float volume, float pitch) {
        // Full volume anywhere inside the radius, fading linearly to silence 256 blocks beyond it;
        // 128 blocks out, for example, gives half volume.
        double away = Math.sqrt(horizontalDistanceSqr(camera(), state.value.center())) - state.value.radius();
        double fade = Math.clamp(1 - Math.max(0, away) / 256, 0, 1);
        if (fade <= 0) return;
        localSound(state.value.center(), name, (float) (volume * fade), pitch, 5);
    }

    /**
     * Plays a cue at a fixed distance from the camera, in the direction of the
     * source.
     */
    private static void localSound(Vec3 source, String name, float volume, float pitch, double distance) {
        Minecraft mc = Minecraft.getInstance();
        if (level == null || mc.player == null) return;
        Vec3 ear = camera();
        Vec3 toward = source.subtract(ear);
        Vec3 at = ear.add(toward.lengthSqr() < 1.0E-6 ? new Vec3(0, 2, 0) : toward.normalize().scale(distance));
        level.playLocalSound(at.x, at.y, at.z, MagicSounds.sound(name), SoundSource.PLAYERS,
                volume, pitch, false);
    }

    // ----- fog -----

    @SubscribeEvent
    public static void fog(ViewportEvent.RenderFog event) {
        Guard.run(FEATURE, () -> fogGuarded(event));
    }

    @SubscribeEvent
    public static void fogColor(ViewportEvent.ComputeFogColor event) {
        Guard.run(FEATURE, () -> fogColorGuarded(event));
    }

    private static void fogGuarded(ViewportEvent.RenderFog event) {
        // Changes only terrain fog with no fluid around the camera.
        if (event.getMode() != FogRenderer.FogMode.FOG_TERRAIN || event.getType() != FogType.NONE) return;
        float rain = rainLevel((float) event.getPartialTick());
        if (rain <= 0.01F) return;
        // At full rain the far plane is 75% of normal; near is scaled too and kept at no more than
        // 90% of far.
        float scale = 1 - 0.25F * rain;
        float far = event.getFarPlaneDistance() * scale;
        event.setNearPlaneDistance(Math.min(event.getNearPlaneDistance() * scale, far * 0.9F));
        event.setFarPlaneDistance(far);
        // Cancelling the event is what makes the changed plane distances take effect.
        event.setCanceled(true);
    }

    private static void fogColorGuarded(ViewportEvent.ComputeFogColor event) {
        if (event.getCamera().getFluidInCamera() != FogType.NONE) return;
        float dark = thunderLevel((float) event.getPartialTick());
        if (dark <= 0.01F) return;
        // Blends at most 35% of the way toward the storm fog colour, at full darkness.
        float k = dark * 0.35F;
        event.setRed(Mth.lerp(k, event.getRed(), FOG_RED));
        event.setGreen(Mth.lerp(k, event.getGreen(), FOG_GREEN));
        event.setBlue(Mth.lerp(k, event.getBlue(), FOG_BLUE));
    }

    // ----- world rendering -----

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void render(RenderLevelStageEvent event) {
        // Draws once per frame, in the after-particles stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        GuardClient.draw(FEATURE, event.getPoseStack(), () -> renderGuarded(event));
    }

    private static void renderGuarded(RenderLevelStageEvent event) {
        currentLevel();
        if (level == null || storms.isEmpty() && bolts.isEmpty()) return;
        // The shader fog range is saved, pushed out to 2048 to 4096 while storm geometry draws,
        // and restored in finally even if drawing throws; depth clamp is switched on only for the
        // same span.
        float start = RenderSystem.getShaderFogStart();
        float end = RenderSystem.getShaderFogEnd();
        try {
            RenderSystem.setShaderFogStart(2048);
            RenderSystem.setShaderFogEnd(4096);
            GL11.glEnable(GL32.GL_DEPTH_CLAMP);
            draw(event);
        } finally {
            GL11.glDisable(GL32.GL_DEPTH_CLAMP);
            RenderSystem.setShaderFogStart(start);
            RenderSystem.setShaderFogEnd(end);
        }
    }

    /**
     * Builds the per-frame lights and views, then issues each render layer in a fixed order,
     * ending every batch before the next layer starts.
     */
    private static void draw(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        Vec3 camera = event.getCamera().getPosition();
        Quaternionf rotation = event.getCamera().rotation();
        Matrix4f matrix = event.getPoseStack().last().pose();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Fractional tick clock, so ages and flicker move between ticks.
        double clock = ticks + partial;
        // When the lightning flash option is hidden, no lights or storm flashes are gathered, and
        // bolts use the steady flicker.
        boolean flashes = !mc.options.hideLightningFlash().get();
        // Cloud brightness ranges from 0.3 to 1 with the level's sky darken value at this partial
        // tick.
        double shade = 0.3 + 0.7 * level.getSkyDarken(partial);
        int fog = ThunderStormGeometry.rgb(RenderSystem.getShaderFogColor());

        ArrayList<Light> lights = new ArrayList<>();
        HashMap<UUID, Double> stormFlash = new HashMap<>();
        if (flashes) {
            // Newest bolts come first, so the 16 light slots go to the most recent flickers.
            for (Iterator<Bolt> it = bolts.descendingIterator(); it.hasNext(); ) {
                Bolt bolt = it.next();
                double f = flicker(clock - bolt.received, true);
                if (f <= 0) continue;
                if (lights.size() < MAX_LIGHTS) {
                    lights.add(new Light(bolt.value.from().x, bolt.value.from().z,
                            f * (bolt.value.struck() ? 1.15 : 1)));
                }
                // A storm's flash is its brightest current bolt flicker; each view scales it by
                // 0.22.
                stormFlash.merge(bolt.value.instance(), f, Math::max);
            }
        }

        // Storms within radius + 768 horizontal blocks are kept, and the 3 nearest become views.
        List<View> views = storms.values().stream()
                .filter(s -> horizontalDistanceSqr(camera, s.value.center())
                        < Math.pow(s.value.radius() + 256 + 512, 2))
                .sorted(Comparator.comparingDouble(s -> horizontalDistanceSqr(camera, s.value.center())))
                .limit(DRAWN_STORMS)
                .map(s -> new View(s, envelope(s, clock), s.age(clock),
                        0.22 * stormFlash.getOrDefault(s.value.instance(), 0.0)))
                .toList();
        if (!views.isEmpty()) {
            // rain goes before the clouds when seen from above, after them from below
            boolean above = camera.y > views.getFirst().state.value.center().y + LAYER_STEP * 2;
            if (above) rain(buffers, matrix, views, camera, clock, shade, fog);

            VertexConsumer decks = buffers.getBuffer(ThunderStormGeometry.CLOUDS);
            for (View view : views) deck(decks, matrix, view, camera, shade, fog, lights);
            buffers.endBatch(ThunderStormGeometry.CLOUDS);

            VertexConsumer opaque = buffers.getBuffer(ThunderStormGeometry.PUFFS);
            for (View view : views) puffs(opaque, matrix, rotation, view, camera, shade, fog, lights);
            buffers.endBatch(ThunderStormGeometry.PUFFS);

            if (!above) rain(buffers, matrix, views, camera, clock, shade, fog);

            // the deck's depth pass last
            VertexConsumer depth = buffers.getBuffer(ThunderStormGeometry.DECK_DEPTH);
            for (View view : views) deckDepth(depth, matrix, view, camera);
            buffers.endBatch(ThunderStormGeometry.DECK_DEPTH);
        }

        if (bolts.isEmpty()) return;
        VertexConsumer bolt = buffers.getBuffer(ThunderStormGeometry.BOLT);
        bolts(bolt, matrix, camera, clock, flashes);
        buffers.endBatch(ThunderStormGeometry.BOLT);
        VertexConsumer glow = buffers.getBuffer(ThunderStormGeometry.GLOW);
        glows(glow, matrix, rotation, camera, clock, flashes);
        buffers.endBatch(ThunderStormGeometry.GLOW);
    }

    /** How far the deck sheets reach from the center: a thin patch that grows into the sky. */
    private static double spread(Envelope env) {
        return 0.16 + 0.84 * smooth(env.gather());
    }

    /** Scrolling, turning cloud sheets, one per layer. */
    private static void deck(VertexConsumer v, Matrix4f m, View view, Vec3 camera,
                             double shade, int fog, List<Light> lights) {
        Vec3 c = view.state.value.center();
        double radius = view.state.value.radius() + DECK_MARGIN;
        double reach = radius * spread(view.env);
        // Cells per side from the centre; radius 200 with margin 24 at full spread gives n = 7 and
        // a 15 × 15 grid of 225 corners.
        int n = Math.max(1, (int) Math.ceil(reach / CELL));
        int cells = 2 * n + 1;
        int corners = cells * cells;
        if (deckU.length < corners) {
            deckU = new float[corners];
            deckV = new float[corners];
            deckAlpha = new float[corners];
            deckRgb = new int[corners];
        }

        for (int layer = 0; layer < LAYER_ALPHA.length; layer++) {
            double layerAlpha = LAYER_ALPHA[layer] * view.env.cloud();
            // Skips layers that are almost invisible.
            if (layerAlpha < 0.004) continue;
            // Each layer sits LAYER_STEP above the one below, given relative to the camera.
            double y = c.y + layer * LAYER_STEP - camera.y;
            double spin = -view.age * LAYER_SPIN[layer];
            double cs = Math.cos(spin), sn = Math.sin(spin);
            double scale = LAYER_SCALE[layer];
            double drift = view.age;
            double offU = drift * LAYER_DRIFT[layer][0], offV = drift * LAYER_DRIFT[layer][1];

            for (int i = 0; i < cells; i++) {
                for (int j = 0; j < cells; j++) {
                    int k = i * cells + j;
                    double px = (i - n) * CELL;
                    double pz = (j - n) * CELL;
                    double ring = Math.sqrt(px * px + pz * pz);
                    // Alpha is full out to 85% of reach and falls smoothly to 0 at the reach.
                    deckAlpha[k] = (float) (layerAlpha * (1 - smooth((ring - reach * 0.85) / (reach * 0.15))));
                    // The grid stays fixed in the world while its texture coordinates are rotated
                    // and offset by age, so the cloud pattern turns and drifts across it.
                    deckU[k] = (float) ((px * cs - pz * sn) * scale + offU);
                    deckV[k] = (float) ((px * sn + pz * cs) * scale + offV);
                    double ax = c.x + px, az = c.z + pz;
                    double rx = ax - camera.x, rz = az - camera.z;
                    // Colour is 0.8 of shaded at the centre and rises to full shade at the radius.
                    int rgb = ThunderStormGeometry.scale(LAYER_RGB[layer], shade * (0.8 + 0.2 * Math.min(1, ring / radius)));
                    deckRgb[k] = haze(lit(rgb, ax, az, view.flash, lights), fog,
                            Math.sqrt(rx * rx + y * y + rz * rz));
                }
            }

            for (int i = 0; i < cells - 1; i++) {
                for (int j = 0; j < cells - 1; j++) {
                    int a = i * cells + j, b = a + 1, d = a + cells, e = d + 1;
                    // Cells whose four corners are all transparent are skipped.
                    if (deckAlpha[a] <= 0 && deckAlpha[b] <= 0 && deckAlpha[d] <= 0 && deckAlpha[e] <= 0) continue;
                    double x0 = c.x + (i - n) * CELL - camera.x;
                    double z0 = c.z + (j - n) * CELL - camera.z;
                    double cellX = x0 + CELL / 2, cellZ = z0 + CELL / 2;
                    // Culled by the distance from the camera to the cell centre.
                    if (cellX * cellX + cellZ * cellZ + y * y > (double) CULL * CULL) continue;
                    // Corner order a, b, e, d walks the cell's edge so the four vertices form one
                    // quad.
                    corner(v, m, x0, y, z0, a);
                    corner(v, m, x0, y, z0 + CELL, b);
                    corner(v, m, x0 + CELL, y, z0 + CELL, e);
                    corner(v, m, x0 + CELL, y, z0, d);
                }
            }
        }
    }

    /** Depth pass of the lowest deck layer, only where it is at least half opaque. */
    private static void deckDepth(VertexConsumer v, Matrix4f m, View view, Vec3 camera) {
        // Depth is written only while the lowest layer is at least half opaque overall, and per
        // cell only where all four corners are.
        double layerAlpha = LAYER_ALPHA[0] * view.env.cloud();
        if (layerAlpha < 0.5) return;
        Vec3 c = view.state.value.center();
        double radius = view.state.value.radius() + DECK_MARGIN;
        double reach = radius * spread(view.env);
        int n = Math.max(1, (int) Math.ceil(reach / CELL));
        int cells = 2 * n + 1;
        int corners = cells * cells;
        if (deckU.length < corners) {
            deckU = new float[corners];
            deckV = new float[corners];
            deckAlpha = new float[corners];
            deckRgb = new int[corners];
        }

        double y = c.y - camera.y;
        double spin = -view.age * LAYER_SPIN[0];
        double cs = Math.cos(spin), sn = Math.sin(spin);
        double scale = LAYER_SCALE[0];
        double offU = view.age * LAYER_DRIFT[0][0], offV = view.age * LAYER_DRIFT[0][1];
        for (int i = 0; i < cells; i++) {
            for (int j = 0; j < cells; j++) {
                int k = i * cells + j;
                double px = (i - n) * CELL;
                double pz = (j - n) * CELL;
                double ring = Math.sqrt(px * px + pz * pz);
                deckAlpha[k] = (float) (layerAlpha * (1 - smooth((ring - reach * 0.85) / (reach * 0.15))));
                deckU[k] = (float) ((px * cs - pz * sn) * scale + offU);
                deckV[k] = (float) ((px * sn + pz * cs) * scale + offV);
                // The corner colour is set to plain white for the depth layer.
                deckRgb[k] = 0xFFFFFF;
            }
        }

        for (int i = 0; i < cells - 1; i++) {
            for (int j = 0; j < cells - 1; j++) {
                int a = i * cells + j, b = a + 1, d = a + cells, e = d + 1;
                if (deckAlpha[a] < 0.5F || deckAlpha[b] < 0.5F || deckAlpha[d] < 0.5F || deckAlpha[e] < 0.5F) continue;
                double x0 = c.x + (i - n) * CELL - camera.x;
                double z0 = c.z + (j - n) * CELL - camera.z;
                double cellX = x0 + CELL / 2, cellZ = z0 + CELL / 2;
                if (cellX * cellX + cellZ * cellZ + y * y > (double) CULL * CULL) continue;
                corner(v, m, x0, y, z0, a);
                corner(v, m, x0, y, z0 + CELL, b);
                corner(v, m, x0 + CELL, y, z0 + CELL, e);
                corner(v, m, x0 + CELL, y, z0, d);
            }
        }
    }

    private static void corner(VertexConsumer v, Matrix4f m, double x, double y, double z, int k) {
        ThunderStormGeometry.vertex(v, m, x, y, z, deckU[k], deckV[k], deckRgb[k], deckAlpha[k]);
    }

    /** Bright storm puffs: part of the cloud, lit, brightest at the top, flashed by lightning. */
    private static void puffs(VertexConsumer v, Matrix4f m, Quaternionf rotation, View view, Vec3 camera,
                              double shade, int fog, List<Light> lights) {
        StormState state = view.state;
        Vec3 c = state.value.center();
        double radius = state.value.radius();
        double spread = spread(view.env);
        // Puffs turn at the lowest layer's rate; the deck uses the opposite sign in its texture
        // rotation, so both move the same way in the world.
        double spin = view.age * LAYER_SPIN[0];
        if (view.env.cloud() < 0.004) return;
        for (Puff puff : state.puffs) {
            // A puff appears once spread passes 95% of its radius fraction, fading in over 0.08,
            // so rim puffs show up last as the deck grows.
            double appear = smooth((spread - puff.at() * 0.95) / 0.08);
            double alpha = 0.78 * view.env.cloud() * appear;
            if (alpha < 0.01) continue;
            double angle = puff.angle() + spin;
            double at = puff.at() * radius;
            double x = c.x + Math.cos(angle) * at;
            double y = c.y + puff.y();
            double z = c.z + Math.sin(angle) * at;
            double rx = x - camera.x, ry = y - camera.y, rz = z - camera.z;
            double distance = Math.sqrt(rx * rx + ry * ry + rz * rz);
            if (distance > CULL) continue;
            double size = puff.size() * (0.75 + 0.25 * appear);
            // fade out as the camera flies inside a puff
            alpha *= Math.clamp((distance - size * 0.35) / (size * 0.7), 0, 1);
            if (alpha < 0.01) continue;
            int rgb = haze(lit(ThunderStormGeometry.scale(PUFF_RGB, shade * puff.tone()), x, z, view.flash, lights), fog, distance);
            ThunderStormGeometry.billboard(v, m, rotation, rx, ry, rz, size * 0.5, puff.roll(), puff.frame(), 4, rgb, (float) alpha);
        }
    }

    /** Falling rain curtains plus the distant veils below the clouds. */
    private static void rain(MultiBufferSource.BufferSource buffers, Matrix4f m, List<View> views,
                             Vec3 camera, double clock, double shade, int fog) {
        // Opens the rain batch only if some view rains at all.
        if (views.stream().noneMatch(v -> v.env.rain() >= 0.01)) return;
        VertexConsumer v = buffers.getBuffer(ThunderStormGeometry.RAIN);
        int tint = ThunderStormGeometry.scale(RAIN_RGB, shade);
        for (View view : views) {
            StormState state = view.state;
            double rain = view.env.rain();
            if (rain < 0.01) continue;
            Vec3 c = state.value.center();
            double radius = state.value.radius();
            double spin = view.age * LAYER_SPIN[0];
            for (Curtain cur : state.curtains) {
                double angle = cur.angle() + spin;
                double dist = cur.at() * radius;
                double x = c.x + Math.cos(angle) * dist;
                double z = c.z + Math.sin(angle) * dist;
                double horiz = Math.sqrt((x - camera.x) * (x - camera.x) + (z - camera.z) * (z - camera.z));
                // Curtains nearer than 24 blocks are skipped and fade in over the next 40.
                if (horiz < 24 || horiz > CULL) continue;
                // A curtain runs from 2 blocks under the centre down to the ground at its position
                // and is skipped if shorter than 6 blocks.
                double top = c.y - 2;
                double bottom = ground(x, z, c.y);
                if (top - bottom < 6) continue;
                // Strength pulses between 0.24 and 1.0 at each curtain's own pace and phase.
                double pulse = 0.62 + 0.38 * Math.sin(clock * 0.011 * cur.pace() + cur.phase());
                float alpha = (float) (0.5 * rain * pulse
                        * edge(state, x, z) * smooth((horiz - 24) / 40));
                if (alpha < 0.01F) continue;
                int rgb = haze(tint, fog, horiz);
                // The v offset scrolls with the clock, and the v span is height / 48, so the
                // texture repeats every 48 blocks of height.
                float vTop = (float) frac(cur.phase() - clock * 0.055 * cur.pace());
                float vBot = vTop + (float) ((top - bottom) / 48);
                float uv = (float) (cur.width() / 16);
                // Two quads crossed at 90° give each curtain some thickness from every side.
                for (int k = 0; k < 2; k++) {
                    ThunderStormGeometry.vertical(v, m, x - camera.x, z - camera.z,
                            cur.turn() + k * Math.PI / 2, cur.width() * 0.5,
                            bottom - camera.y, top - camera.y, 0, uv, vTop, vBot, rgb, alpha, alpha * 0.65F);
                }
            }
        }
        buffers.endBatch(ThunderStormGeometry.RAIN);

        // veils: wide translucent sheets facing the camera, fading in with distance
        VertexConsumer mist = buffers.getBuffer(ThunderStormGeometry.VEIL);
        int mistRgb = ThunderStormGeometry.scale(VEIL_RGB, shade);
        for (View view : views) {
            StormState state = view.state;
            double rain = view.env.rain();
            if (rain < 0.01) continue;
            Vec3 c = state.value.center();
            double radius = state.value.radius();
            double spin = view.age * LAYER_SPIN[0];
            for (Curtain cur : state.curtains) {
                double angle = cur.angle() + spin;
                double dist = cur.at() * radius;
                double x = c.x + Math.cos(angle) * dist;
                double z = c.z + Math.sin(angle) * dist;
                double horiz = Math.sqrt((x - camera.x) * (x - camera.x) + (z - camera.z) * (z - camera.z));
                // Veils use the same curtain positions but start 60 blocks out, fade in over 160
                // blocks and always face the camera.
                if (horiz < 60 || horiz > CULL) continue;
                double top = c.y - 1;
                double bottom = ground(x, z, c.y);
                if (top - bottom < 6) continue;
                float alpha = (float) (0.5 * rain * edge(state, x, z) * smooth((horiz - 60) / 160));
                if (alpha < 0.01F) continue;
                int rgb = haze(mistRgb, fog, horiz);
                ThunderStormGeometry.vertical(mist, m, x - camera.x, z - camera.z,
                        Math.atan2(z - camera.z, x - camera.x) + Math.PI / 2, cur.width() * 1.7,
                        bottom - camera.y, top - camera.y, 0, 1, 0, 1, rgb, alpha, alpha * 0.35F);
            }
        }
        buffers.endBatch(ThunderStormGeometry.VEIL);
    }

    /**
     * Uses the motion-blocking heightmap where the chunk is loaded, and otherwise 70 blocks below
     * base.
     */
    private static double ground(double x, double z, double base) {
        int bx = Mth.floor(x), bz = Mth.floor(z);
        if (level != null && level.getChunkSource().hasChunk(bx >> 4, bz >> 4)) {
            return level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz);
        }
        return base - 70;
    }

    /** The lazy-electricity flicker curve shared by the forks and their lights. */
    private static double flicker(double age, boolean flashes) {
        if (age < 0 || age >= BOLT_LIFE) return 0;
        double decay = Math.pow(1 - age / (double) BOLT_LIFE, 1.2);
        if (!flashes) return age < 6 ? decay : 0;
        return age < 3 || age >= 4 && age < 6 || age >= 7 && age < 9 ? decay : 0;
    }

    private static void bolts(VertexConsumer v, Matrix4f m, Vec3 camera, double clock, boolean flashes) {
        int drawn = 0;
        // Walks newest first and stops after DRAWN_BOLTS visible bolts.
        for (Iterator<Bolt> it = bolts.descendingIterator(); it.hasNext() && drawn < DRAWN_BOLTS; ) {
            Bolt bolt = it.next();
            double f = flicker(clock - bolt.received, flashes);
            if (f <= 0) continue;
            double distance = bolt.middle.distanceTo(camera);
            if (distance > CULL) continue;
            drawn++;
            // Width grows past 250 blocks so far bolts stay visible; at 500 blocks it doubles.
            double w = bolt.width * Math.max(1, distance / 250);
            for (int line = 0; line < bolt.starts.length; line++) {
                // Forks draw at 75% of the trunk's strength.
                float strength = (float) (f * (line == 0 ? 1 : 0.75));
                // Each polyline gets a wide tinted halo at 35% strength, then a narrow white core
                // at full strength.
                ThunderStormGeometry.strip(v, m, bolt.points, bolt.widths, bolt.starts[line], bolt.counts[line],
                        camera, 2.4 * w, BOLT_RGB, 0.35F * strength);
                ThunderStormGeometry.strip(v, m, bolt.points, bolt.widths, bolt.starts[line], bolt.counts[line],
                        camera, 0.55 * w, CORE_RGB, strength);
            }
        }
    }

    /**
     * Glows go to every live bolt within CULL, independent of the drawn-bolt cap.
     */
    private static void glows(VertexConsumer v, Matrix4f m, Quaternionf rotation, Vec3 camera, double clock, boolean flashes) {
        for (Bolt bolt : bolts) {
            double age = clock - bolt.received;
            if (age < 0 || age >= BOLT_LIFE) continue;
            Vec3 from = bolt.value.from();
            Vec3 to = bolt.value.to();
            double distance = bolt.middle.distanceTo(camera);
            if (distance > CULL) continue;
            double w = bolt.width * Math.max(1, distance / 250);
            // For the first 6 ticks there is an impact glow, a billboard plus a ground quad 0.08
            // above the impact, fading as (1 - age/6)^1.5.
            if (age < 6) {
                float fade = (float) Math.pow(1 - age / 6, 1.5);
                double size = 6 * w * (bolt.value.struck() ? 1.25 : 1);
                double x = to.x - camera.x, y = to.y - camera.y, z = to.z - camera.z;
                ThunderStormGeometry.billboard(v, m, rotation, x, y + size * 0.25, z, size * 0.5,
                        0, 0, 1, IMPACT_RGB, 0.9F * fade);
                ThunderStormGeometry.horizontal(v, m, x - size * 0.6, z - size * 0.6, x + size * 0.6, z + size * 0.6,
                        y + 0.08, 0, 0, 1, 1, IMPACT_RGB, 0.6F * fade);
            }
            // While the bolt flickers, a glow also sits 2 blocks below its origin.
            double f = flicker(age, flashes);
            if (f > 0) {
                ThunderStormGeometry.billboard(v, m, rotation, from.x - camera.x, from.y - 2 - camera.y,
                        from.z - camera.z, 7 * w, 0, 0, 1, BOLT_RGB, (float) (0.45 * f));
            }
        }
    }

    /** Brightens a cloud color by the storm's flash and the lightning lights around it. */
    private static int lit(int rgb, double x, double z, double flash, List<Light> lights) {
        double k = flash;
        for (Light light : lights) {
            double dx = x - light.x(), dz = z - light.z();
            double d = (dx * dx + dz * dz) / (FLASH_REACH * FLASH_REACH);
            if (d < 1) {
                double f = 1 - d;
                k += light.strength() * f * f;
            }
        }
        return k <= 0 ? rgb : ThunderStormGeometry.mix(rgb, FLASH_RGB, Math.min(0.8, k * 0.75));
    }

    /**
     * No change within HAZE_START; beyond it, blends toward fog up to HAZE_MAX.
     */
    private static int haze(int rgb, int fog, double distance) {
        double k = Math.clamp((distance - HAZE_START) / HAZE_RANGE, 0, HAZE_MAX);
        return k <= 0 ? rgb : ThunderStormGeometry.mix(rgb, fog, k);
    }

    /**
     * Smoothstep on t clamped to 0..1, with zero slope at both ends.
     */
    private static double smooth(double t) {
        t = Math.clamp(t, 0, 1);
        return t * t * (3 - 2 * t);
    }

    /**
     * Always in [0, 1), including for negative input: -0.3 gives 0.7.
     */
    private static double frac(double d) {
        return d - Math.floor(d);
    }

    /** Debug snapshot of the client storm state. */
    public static Map<String, Object> debug() {
        LinkedHashMap<String, Object> report = new LinkedHashMap<>();
        report.put("storms", storms.size());
        report.put("bolts", bolts.size());
        report.put("rain", rainNow);
        report.put("thunder", darkNow);
        report.put("off", Guard.off(FEATURE));
        if (level == null || storms.isEmpty()) return report;
        Vec3 camera = camera();
        StormState nearest = storms.values().stream()
                .min(Comparator.comparingDouble(s -> horizontalDistanceSqr(camera, s.value.center()))).orElseThrow();
        Envelope env = envelope(nearest, ticks);
        LinkedHashMap<String, Object> storm = new LinkedHashMap<>();
        storm.put("instance", nearest.value.instance().toString());
        storm.put("phase", phase(nearest));
        storm.put("age", nearest.age(ticks));
        storm.put("releaseAge", nearest.releaseAge);
        storm.put("chargeTicks", nearest.value.chargeTicks());
        storm.put("durationTicks", nearest.value.durationTicks());
        storm.put("radius", nearest.value.radius());
        storm.put("tier", nearest.value.tier());
        storm.put("level", nearest.value.level());
        storm.put("distance", Math.sqrt(horizontalDistanceSqr(camera, nearest.value.center())));
        storm.put("edge", edge(nearest, camera.x, camera.z));
        storm.put("gather", env.gather());
        storm.put("cloud", env.cloud());
        storm.put("rainEnvelope", env.rain());
        storm.put("darkEnvelope", env.dark());
        report.put("nearest", storm);
        return report;
    }
}
