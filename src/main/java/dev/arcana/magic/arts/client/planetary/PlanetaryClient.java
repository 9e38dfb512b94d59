/*
 * Keeps a client-side mirror of planetary wells, lifted blocks and sealed-entity flares, all
 * stamped against a local tick counter. Registration in setup routes the three server packet types
 * to well, flights and sealed, which fill WELLS, FLIGHTS and SEALS. Each client tick advances the
 * counter, expires old entries, ends wells that have gone silent, and emits screen shakes and
 * falling dust. At the AFTER_PARTICLES stage, draw renders the flying blocks first, then star
 * bodies, then ribbons (rings, tendrils, shockwave), then glows, flushing each batch before the
 * next. The shared state is wiped whenever the client level object changes or the player logs out.
 */
package dev.arcana.magic.arts.client.planetary;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsShake;
import dev.arcana.magic.arts.planetary.PlanetaryPackets;
import dev.arcana.magic.fire.client.FireGeometry;
import dev.arcana.magic.rebirth.client.RebirthGeometry;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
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

/**
 * Client-side effects for the planetary rite, driven by a local tick clock:
 * <ul>
 *   <li><b>the star</b> — a sphere rising from above the well's center to its core,
 *       ringed by three spinning rings;</li>
 *   <li><b>the uproot</b> — blocks flying from their origin to their target, swinging
 *       about the star and tumbling on the way;</li>
 *   <li><b>the tendrils</b> — violet ribbons spiralling from the ground up to the star;</li>
 *   <li><b>the ending</b> — the star shrinks away under a white flash, a shockwave ring
 *       expands from the core and dust falls around it.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class PlanetaryClient {

    /**
     * Label passed to every Guard.run, Guard.always and GuardClient.draw call in this class.
     */
    static final String FEATURE = "Planetary Devastation (effects)";

    // --- palette ----------------------------------------------------------------

    private static final RenderType BODY = FireGeometry.Materials.SHEET;
    /**
     * GLOW carries the camera-facing halos and flares; RIBBON carries the rings, tendrils and
     * shockwave.
     */
    private static final RenderType GLOW = RebirthGeometry.glow("light_orb");
    private static final RenderType RIBBON = RebirthGeometry.glow("arts_ribbon");

    private static final int CORE = 0x050208;      // the star's heart: near black
    /**
     * Colours are packed 0xRRGGBB; alpha is always passed separately to the geometry helpers.
     */
    private static final int VIOLET = 0x9D6BFF;
    private static final int PALE = 0xE6DAFF;
    private static final int WHITE = 0xFFFFFF;

    /** Length of the shockwave, in ticks. */
    private static final int END = 34;
    /** Cap on the number of lifted blocks in flight at once. */
    private static final int MAX_FLIGHTS = 900;

    /**
     * Base star radius in blocks, scaled by size(); a fully risen star has a radius of about 2.4,
     * and rings, halos and tendril ends are all multiples of it.
     */
    private static final double STAR = 2.4;

    /**
     * Ring normal that lays the shockwave flat in the horizontal plane.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Client record of one well: the latest packet plus tick stamps on the local clock.
     */
    static final class Well {
        /**
         * Replaced by each later packet with the same id.
         */
        PlanetaryPackets.Well packet;
        /**
         * Back-dated by the packet's reported age, so a client that hears of a well late still
         * sees the star partway risen: with now=100 and age=30, born=70 and age(100)=30.
         */
        double born;
        /** The tick the star stopped being a star, or -1. */
        double ended = -1;
        /**
         * Tick of the last packet for this well; tick() ends a well that has been silent for more
         * than 200 ticks.
         */
        double heard;

        Well(PlanetaryPackets.Well packet, double now) {
            this.packet = packet;
            this.born = now - packet.age();
            this.heard = now;
        }

        double age(double now) { return now - born; }

        /** Phase 1 in [0,1]: the star rising out of the ring. */
        double rise(double now) { return Math.clamp(age(now) / 40.0, 0, 1); }
    }

    /**
     * One block in flight: well is a key into WELLS, born is its start tick, flight is its
     * duration in ticks, and seed drives its swing and tumble.
     */
    record Flight(int well, BlockState state, Vec3 from, Vec3 to, double born, int flight, int seed) {}

    /**
     * Keyed by well id; insertion order fixes the order in which wells are drawn.
     */
    private static final Map<Integer, Well> WELLS = new LinkedHashMap<>();
    /**
     * Grows only in flights(), up to MAX_FLIGHTS, and shrinks only in tick() or on reset.
     */
    private static final List<Flight> FLIGHTS = new ArrayList<>();
    /**
     * Each entry is {x, mid-height y, z, tick stamp}.
     */
    private static final List<double[]> SEALS = new ArrayList<>();
    /**
     * The level the stored state belongs to; current() compares against it.
     */
    private static ClientLevel level;
    /**
     * Advances only in tick(), while a level exists and the game is unpaused; clear() does not
     * reset it.
     */
    private static long ticks;
    /** Blocks that have actually been drawn this frame — read by {@link #debug()}. */
    private static int drawnFlights;

    private PlanetaryClient() {}

    /**
     * enqueueWork defers receiver registration to the main thread after parallel setup.
     */
    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> PlanetaryPackets.clientReceivers(
                PlanetaryClient::well, PlanetaryClient::flights, PlanetaryClient::sealed));
    }

    /**
     * Dropping everything on logout means the next world starts with no leftover wells.
     */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        Guard.always(FEATURE, PlanetaryClient::clear);
    }

    private static void clear() {
        WELLS.clear();
        FLIGHTS.clear();
        SEALS.clear();
        level = null;
    }

    /**
     * Called at the top of each handler and each tick; a new level object (world or dimension
     * change) discards the old effects instead of drawing them in the wrong place.
     */
    private static void current() {
        ClientLevel now = Minecraft.getInstance().level;
        if (now != level) {
            WELLS.clear();
            FLIGHTS.clear();
            SEALS.clear();
            level = now;
        }
    }

    // --- the packets -----------------------------------------------------------

    private static void well(PlanetaryPackets.Well w) {
        // Runs before the lookup so a packet from a new level never updates a stale well.
        current();
        Well known = WELLS.get(w.id());
        if (known == null) {
            known = new Well(w, ticks);
            WELLS.put(w.id(), known);
        } else {
            // Refreshing heard restarts the 200-tick silence timeout.
            known.packet = w;
            known.heard = ticks;
        }
        // The ending is stamped only once, so repeated END packets neither restart the collapse
        // nor shake again.
        if (w.phase() == PlanetaryPackets.Phase.END && known.ended < 0) {
            known.ended = ticks;
            // A strong shake at the core when the well ends.
            ArtsShake.add(w.core(), 1.6F, 140, 24);
        }
    }

    private static void flights(PlanetaryPackets.Flights f) {
        current();
        // The particles below need a level; without one the whole packet is ignored.
        if (level == null) return;
        // Stops at the cap, and extra blocks are not queued: with 880 in flight, a packet of 50
        // adds only 20. The loop indexes states and to by the length of from.
        for (int i = 0; i < f.from().length && FLIGHTS.size() < MAX_FLIGHTS; i++) {
            BlockState state = Block.stateById(f.states()[i]);
            // BlockPos.of unpacks the long position; atCenterOf moves it to the block's centre.
            Vec3 from = Vec3.atCenterOf(BlockPos.of(f.from()[i]));
            // The seed is the packed origin times 31 plus the index, truncated to int.
            FLIGHTS.add(new Flight(
                    f.id(), state, from, Vec3.atCenterOf(BlockPos.of(f.to()[i])),
                    ticks, f.flight(), (int) (f.from()[i] * 31L + i)));
            // A few block particles where the block is torn out.
            BlockParticleOption option = new BlockParticleOption(ParticleTypes.BLOCK, state);
            // Three particles spread ±0.5 horizontally and 0 to 0.5 upward, with a small upward
            // velocity.
            for (int k = 0; k < 3; k++) {
                level.addParticle(option,
                        from.x + (hash(i, k) - 0.5), from.y + hash(i, k + 3) * 0.5, from.z + (hash(i, k + 6) - 0.5),
                        0, 0.15, 0);
            }
        }
    }

    /**
     * Records a flare at the entity's mid-height; an entity this client does not know produces
     * nothing.
     */
    private static void sealed(PlanetaryPackets.Sealed s) {
        current();
        if (level == null) return;
        Entity e = level.getEntity(s.entity());
        if (e != null) SEALS.add(new double[]{e.getX(), e.getY() + e.getBbHeight() / 2.0f, e.getZ(), ticks});
    }

    // --- clock -----------------------------------------------------------------

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // The tick body runs inside Guard.run under FEATURE.
        Guard.run(FEATURE, () -> {
            current();
            // While paused the clock stops, so flights, fades and flares hold still.
            if (level == null || Minecraft.getInstance().isPaused()) return;
            ticks++;
            double now = ticks;
            // A flight is removed two ticks after its duration; block() already stops drawing at
            // k>=1. Born 100 with flight 40, it goes once now reaches 143.
            FLIGHTS.removeIf(f -> now - f.born() > f.flight() + 2);
            // Sixteen ticks matches the flare's 0 to 1 range in draw().
            SEALS.removeIf(s -> now - s[3] > 16);
            Iterator<Well> it = WELLS.values().iterator();
            while (it.hasNext()) {
                Well w = it.next();
                // A well lingers END+40 = 74 ticks after ending, which covers the 12-tick shrink,
                // the 14-tick flash, the shockwave from tick 8 to 42, and 40 ticks of dust.
                if (w.ended >= 0 && now - w.ended > END + 40) { it.remove(); continue; }
                // An ending reached by silence alone gets no end shake, which only well() adds.
                if (w.ended < 0 && now - w.heard > 200) w.ended = now;
                // Every 10 ticks, a live well shakes out to radius+40, more strongly once the star
                // has fully risen.
                if (w.ended < 0 && ticks % 10 == 0) {
                    ArtsShake.add(w.packet.center(), w.rise(now) < 1 ? 0.5F : 0.7F, w.packet.radius() + 40, 12);
                }
                // Dust falls every other tick for the first 40 ticks after the ending.
                if (w.ended >= 0 && now - w.ended < 40 && ticks % 2 == 0) dust(w);
            }
        });
    }

    /** After the ending, dust falls from the blocks around the core. */
    private static void dust(Well w) {
        // The shell radius is at least 2 blocks.
        double r = Math.max(2.0f, w.packet.surface());
        for (int i = 0; i < 3; i++) {
            // The angle hashes the seed with the tick, so each tick picks new yet repeatable
            // points.
            double a = hash(w.packet.seed(), (int) ticks * 3 + i) * Math.PI * 2;
            // a point on the lower half of the shell around the core
            double y = -hash(w.packet.seed(), (int) ticks * 5 + i) * r;
            // Horizontal radius of the shell at height y, plus 0.3 to sit just outside it: r=4,
            // y=-2 gives sqrt(12)+0.3, about 3.76.
            double rr = Math.sqrt(Math.max(0, r * r - y * y)) + 0.3;
            Vec3 at = w.packet.core().add(Math.cos(a) * rr, y, Math.sin(a) * rr);
            // Samples the block 0.8 inward toward the core; dust is emitted only if that block is
            // solid and takes its texture.
            BlockState state = level.getBlockState(BlockPos.containing(
                    at.subtract(Math.cos(a) * 0.8, 0, Math.sin(a) * 0.8)));
            if (!state.isAir()) level.addParticle(
                    new BlockParticleOption(ParticleTypes.FALLING_DUST, state), at.x, at.y, at.z, 0, 0, 0);
        }
    }

    // --- the frame -------------------------------------------------------------

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Only SEALS left is not enough to start a frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (WELLS.isEmpty() && FLIGHTS.isEmpty()) return;
        PoseStack pose = event.getPoseStack();
        GuardClient.draw(FEATURE, pose, () -> draw(event, pose));
    }

    private static void draw(RenderLevelStageEvent event, PoseStack pose) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // The partial tick makes now fractional, so motion moves smoothly between ticks.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double now = ticks + partial;
        Vec3 cam = event.getCamera().getPosition();
        Quaternionf eye = event.getCamera().rotation();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

        // The lifted blocks, lit like the world around them.
        drawnFlights = 0;
        // Blocks render through their own render types, so endBatch() with no argument flushes all
        // of them.
        for (Flight f : FLIGHTS) block(pose, buffers, f, cam, now);
        buffers.endBatch();

        // Taken after the block pass, since block() pushes and pops its own pose entries.
        Matrix4f m = pose.last().pose();

        // Passes go body, ribbons, glow, and each is ended before the next begins.
        VertexConsumer body = buffers.getBuffer(BODY);
        for (Well w : WELLS.values()) star(body, m, w, cam, now);
        buffers.endBatch(BODY);

        VertexConsumer ribbon = buffers.getBuffer(RIBBON);
        for (Well w : WELLS.values()) {
            rings(ribbon, m, w, cam, now);
            tendrils(ribbon, m, w, cam, now);
            shockwave(ribbon, m, w, cam, now);
        }
        buffers.endBatch(RIBBON);

        VertexConsumer glow = buffers.getBuffer(GLOW);
        for (Well w : WELLS.values()) halo(glow, m, eye, w, cam, now);
        for (double[] s : SEALS) {
            // k runs from 0 to 1 over 16 ticks. At k=0.5 the flare has radius 1.6 and alpha 0.175.
            double k = (now - s[3]) / 16.0;
            if (k < 0 || k >= 1) continue;
            // a short violet flare where an entity was sealed
            ArtsGeometry.glow(glow, m, eye,
                    new Vec3(s[0] - cam.x, s[1] - cam.y, s[2] - cam.z),
                    0.8 + 1.6 * k, VIOLET, 0.7 * (1 - k) * (1 - k));
        }
        buffers.endBatch(GLOW);
    }

    // --- geometry --------------------------------------------------------------

    /** The star's world position, rising from above the center to the core. */
    private static Vec3 starAt(Well w, double now) {
        // Smoothstep 3k²−2k³ eases both ends: k=0.25 gives 0.15625 and k=0.5 gives 0.5.
        double k = w.rise(now);
        double e = k * k * (3 - 2 * k);
        // Starts one block above the centre and ends at the core, bobbing ±0.2 over about 126
        // ticks.
        Vec3 from = w.packet.center().add(0, 1, 0);
        return from.lerp(w.packet.core(), e).add(0, 0.2 * Math.sin(now * 0.05), 0);
    }

    /** The star's current size; it shrinks to nothing after the ending. */
    private static double size(Well w, double now) {
        // The star grows from a quarter size to full size as it rises.
        double grow = 0.25 + 0.75 * w.rise(now);
        // A ±5% pulse while the well is live.
        if (w.ended < 0) return grow * (1.0 + 0.05 * Math.sin(now * 0.21));
        // After the ending the size collapses over 12 ticks along 1−k³: at k=0.5 it is 0.875 of
        // grow.
        double k = (now - w.ended) / 12.0;
        return k >= 1 ? 0 : grow * (1 - k * k * k);
    }

    /** The star's body: a near-opaque sphere. */
    private static void star(VertexConsumer v, Matrix4f m, Well w, Vec3 cam, double now) {
        double s = size(w, now);
        // Rings and halo use the same 0.01 cutoff, so everything vanishes together.
        if (s <= 0.01) return;
        Vec3 at = starAt(w, now).subtract(cam);
        // 14 latitude bands by 20 longitude segments gives 280 quads.
        sphere(v, m, at, STAR * s, CORE, 0.97f, 14, 20);
    }

    /**
     * Emits one four-corner quad per cell; lat divides the polar angle 0..π and lon divides the
     * azimuth 0..2π.
     */
    private static void sphere(VertexConsumer v, Matrix4f m, Vec3 c, double r,
                               int rgb, float alpha, int lat, int lon) {
        for (int i = 0; i < lat; i++) {
            double a0 = Math.PI * i / lat, a1 = Math.PI * (i + 1) / lat;
            for (int j = 0; j < lon; j++) {
                double b0 = Math.PI * 2 * j / lon, b1 = Math.PI * 2 * (j + 1) / lon;
                corner(v, m, c, r, a0, b0, rgb, alpha);
                corner(v, m, c, r, a1, b0, rgb, alpha);
                corner(v, m, c, r, a1, b1, rgb, alpha);
                corner(v, m, c, r, a0, b1, rgb, alpha);
            }
        }
    }

    private static void corner(VertexConsumer v, Matrix4f m, Vec3 c, double r,
                               double a, double b, int rgb, float alpha) {
        // Spherical to Cartesian with y up. The fixed UV 0.5 samples the texture centre, and alpha
        // is scaled to 0–255.
        FireGeometry.vertex(v, m,
                c.x + r * Math.sin(a) * Math.cos(b), c.y + r * Math.cos(a), c.z + r * Math.sin(a) * Math.sin(b),
                0.5f, 0.5f, rgb, (int) (alpha * 255));
    }

    /** The three tilted rings spinning around the star. */
    private static void rings(VertexConsumer v, Matrix4f m, Well w, Vec3 cam, double now) {
        double s = size(w, now);
        if (s <= 0.01) return;
        Vec3 at = starAt(w, now).subtract(cam);
        int seed = w.packet.seed();
        // Each tier widens the rings by 40%.
        double grow = 1.0 + 0.4 * w.packet.tier();
        for (int i = 0; i < 3; i++) {
            // Tilt from vertical falls between 0.35 and 0.85 rad. The middle ring spins the
            // opposite way.
            double tilt = 0.35 + 0.5 * hash(seed, i);
            double turn = now * (0.012 + 0.01 * i) * (i == 1 ? -1 : 1) + hash(seed, i + 3) * 6.0;
            Vec3 n = new Vec3(Math.sin(tilt) * Math.cos(turn), Math.cos(tilt), Math.sin(tilt) * Math.sin(turn));
            // Radius multipliers are 1.18, 1.73 and 2.28 times the star radius, and the band
            // narrows with i.
            double r = STAR * s * (1.18 + 0.55 * i) * grow;
            ArtsGeometry.ring(v, m, at, n, r, (0.35 - 0.08 * i) * s, 48,
                    i == 0 ? PALE : VIOLET, (i == 0 ? 0.9 : 0.55) * Math.min(1, s * 1.5),
                    now * 0.03 * (i + 1), 4.0);
        }
    }

    /** Twisting filaments spiralling from the ground up to the star. */
    private static void tendrils(VertexConsumer v, Matrix4f m, Well w, Vec3 cam, double now) {
        // In RISE, tendrils wait until the rise reaches 0.6 (24 ticks), then fade in over the
        // remaining 0.4: a rise of 0.8 gives fade 0.5. After the ending they fade out over 10
        // ticks.
        if (w.packet.phase() == PlanetaryPackets.Phase.RISE && w.rise(now) < 0.6) return;
        double fade = w.ended >= 0 ? 1 - Math.clamp((now - w.ended) / 10, 0, 1)
                : Math.clamp((w.rise(now) - 0.6) / 0.4, 0, 1);
        if (fade <= 0.01) return;
        Vec3 top = starAt(w, now);
        double r = w.packet.radius();
        int seed = w.packet.seed();
        for (int t = 0; t < 5; t++) {
            double start = hash(seed, t + 10) * Math.PI * 2 + now * 0.006;
            List<Vec3> points = new ArrayList<>(25);
            for (int i = 0; i <= 24; i++) {
                double u = i / 24.0;
                // Each tendril sweeps between 2.4 and 3.4 radians around the centre.
                double angle = start + u * (2.4 + hash(seed, t + 20));
                // Radius shrinks from radius+STAR at the ground to 2·STAR at the star. With radius
                // 20: 22.4 at u=0, 8.6 at u=0.5 and 4.8 at u=1.
                double rr = r * (1 - u) * (1 - u) + STAR * (1 + u);
                // Height climbs quadratically toward the star, lifted one block off the ground.
                Vec3 p = new Vec3(
                        w.packet.center().x + Math.cos(angle) * rr,
                        w.packet.center().y + (top.y - w.packet.center().y) * u * u + 1.0,
                        w.packet.center().z + Math.sin(angle) * rr);
                points.add(p.subtract(cam));
            }
            // Width narrows from 0.85 to 0.25, and alpha is zero at both ends and peaks
            // mid-length.
            ArtsGeometry.ribbon(v, m, points,
                    u -> 0.25 + 0.6 * (1 - u),
                    u -> 0.3 * fade * Math.sin(Math.PI * u),
                    VIOLET, -now * 0.05 + t, 3.0);
        }
    }

    /** The ring expanding outward from the core after the ending. */
    private static void shockwave(VertexConsumer v, Matrix4f m, Well w, Vec3 cam, double now) {
        if (w.ended < 0) return;
        // Starts 8 ticks after the ending and runs 34 ticks.
        double k = (now - w.ended - 8) / 34.0;
        if (k <= 0 || k >= 1) return;
        Vec3 at = w.packet.core().subtract(cam);
        // Cubic ease-out: at k=0.5 the growth factor is 0.875, giving surface+4+1.225·radius.
        double r = w.packet.surface() + 4 + w.packet.radius() * 1.4 * (1 - Math.pow(1 - k, 3));
        ArtsGeometry.ring(v, m, at, UP, r, 3.0 * (1 - k) + 0.5, 96,
                PALE, 0.8 * (1 - k) * (1 - k), 0, 12);
    }

    /** The star's halo and the white flash of its collapse. */
    private static void halo(VertexConsumer v, Matrix4f m, Quaternionf eye, Well w, Vec3 cam, double now) {
        Vec3 at = starAt(w, now).subtract(cam);
        double s = size(w, now);
        if (s > 0.01) {
            ArtsGeometry.glow(v, m, eye, at, STAR * s * 3.2, VIOLET, 0.28);
            ArtsGeometry.glow(v, m, eye, at, STAR * s * 1.5, PALE, 0.22);
        }
        if (w.ended >= 0) {
            // The collapse flash swells from 2·STAR to 11·STAR over 14 ticks while fading
            // quadratically.
            double k = (now - w.ended) / 14.0;
            if (k < 1) {
                ArtsGeometry.glow(v, m, eye, at, STAR * (2 + 9 * k), WHITE, 0.95 * (1 - k) * (1 - k));
            }
        }
    }

    // --- the field ---

    /** Draws one lifted block on its way from its origin to its target. */
    private static void block(PoseStack pose, MultiBufferSource buffers, Flight f, Vec3 cam, double now) {
        // k is the fraction of the flight completed.
        double k = (now - f.born()) / f.flight();
        if (k < 0 || k >= 1) return;
        Well w = WELLS.get(f.well());
        Vec3 axis = w == null ? f.to() : starAt(w, now); // swing around the star, or the target if the well is gone
        // Smoothstep, as in starAt.
        double e = k * k * (3 - 2 * k);
        Vec3 straight = f.from().lerp(f.to(), e);
        // Rotate the straight path about the vertical axis, most strongly mid-flight.
        double swing = (hash(f.seed(), 1) - 0.5) * 2.4 * Math.sin(Math.PI * k);
        // Horizontal offset from the swing axis; the y term cancels to zero.
        Vec3 rel = straight.subtract(axis.x, straight.y, axis.z);
        // Rotates the offset about the vertical. Since swing is zero at k=0 and k=1, the block
        // leaves its origin and lands on its target exactly.
        Vec3 turned = new Vec3(
                rel.x * Math.cos(swing) - rel.z * Math.sin(swing),
                0,
                rel.x * Math.sin(swing) + rel.z * Math.cos(swing));
        // Adds an arc peaking 3 blocks up at mid-flight.
        Vec3 at = new Vec3(axis.x + turned.x, straight.y + Math.sin(Math.PI * k) * 3.0, axis.z + turned.z);
        // Shrinks from 0.92 to 0.82 over the flight.
        double size = 0.92 - 0.1 * k;
        // Blocks farther than 160 blocks are skipped and not counted in drawnFlights.
        if (at.distanceToSqr(cam) > 160 * 160) return;
        Minecraft mc = Minecraft.getInstance();
        // Light is sampled where the block is now, not where it started.
        int light = LevelRenderer.getLightColor(mc.level, BlockPos.containing(at));
        pose.pushPose();
        pose.translate(at.x - cam.x, at.y - cam.y, at.z - cam.z);
        pose.mulPose(Axis.YP.rotation((float) (k * (3 + 4 * hash(f.seed(), 2)))));
        pose.mulPose(Axis.XP.rotation((float) (k * (2 + 3 * hash(f.seed(), 3)))));
        pose.scale((float) size, (float) size, (float) size);
        // Centres the unit block model on the pivot, so the spins turn it about its middle.
        pose.translate(-0.5, -0.5, -0.5);
        mc.getBlockRenderer().renderSingleBlock(f.state(), pose, buffers,
                light, OverlayTexture.NO_OVERLAY);
        pose.popPose();
        drawnFlights++;
    }

    /**
     * Deterministic integer mix mapped to [0,1) from the low 24 bits. The same seed and index
     * always give the same value, keeping effects stable from frame to frame.
     */
    static double hash(int seed, int i) {
        int h = seed * 0x27d4eb2d + i * 0x165667b1;
        h ^= h >>> 15;
        h *= 0x85ebca6b;
        h ^= h >>> 13;
        return (h & 0xffffff) / (double) 0x1000000;
    }

    // --- the verification lens -------------------------------------------------

    public static Map<String, Object> debug() {
        // Snapshot of stored counts; drawnFlights reflects the last rendered frame.
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("wells", WELLS.size());
        out.put("flights", FLIGHTS.size());
        out.put("drawnFlights", drawnFlights);
        return out;
    }
}
