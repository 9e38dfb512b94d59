/*
 * Draws the client-side visuals for Wrath effects: a tall dome wall, a sky and ground column, a
 * violet fog tint, and lightning on the wall. Frames arrive through offer and are kept as Beam
 * snapshots in BEAMS, keyed by effect id. The level-stage handler draws every snapshot once per
 * pass in ORDER, flushing each pass's buffer before the next. The fog handler reads the same map
 * to darken the fog while the camera is inside a dome. BEAMS is emptied on logout and on a level
 * change, and current drops snapshots that have not been refreshed for more than 3 ticks.
 */
package dev.arcana.magic.arts.client.wrath;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.emperor.EmperorBolts;
import dev.arcana.magic.arts.wrath.Wrath;
import dev.arcana.magic.fire.client.FireGeometry;
import dev.arcana.util.Guard;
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
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;

/**
 * Registered for the physical client only, so none of these handlers run on a dedicated server.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class WrathClient {

    /**
     * Label handed to Guard and GuardClient with every guarded block in this class.
     */
    static final String FEATURE = "Wrath (effects)";
    /**
     * Packed 0xRRGGBB colors: violet for sheens and rings, a lighter violet for alternate rings
     * and runes, and a near-white for bright cores and rims.
     */
    private static final int VIOLET = 0x9D4DFF, BRIGHT = 0xC79BFF, CORE = 0xF3E8FF;
    private static final int BLACK = 0x040108;
    private static final double TAU = Math.PI * 2;
    private static final Vec3 UP = new Vec3(0, 1, 0);
    /** Order in which the render passes are drawn. */
    private static final int[] ORDER = {10, 0, 22, 17, 14, 13};
    /**
     * Deep night color for the solid wall (pass 10) and the columns' core.
     */
    private static final int NIGHT = 0x1A0B30;

    /**
     * Immutable snapshot of one offered frame; seen is the frame time when it was last offered,
     * and current uses it to decide staleness.
     */
    private record Beam(
            UUID id,
            Vec3 origin,
            long born,
            int wave,
            double reach,
            int seed,
            int tier,
            float presence,
            boolean ending,
            double endProgress,
            double seen) {}

    /**
     * Keyed by effect id, so offering the same effect again replaces its earlier snapshot rather
     * than adding a second beam; level holds the world current last saw.
     */
    private static final Map<UUID, Beam> BEAMS = new HashMap<>();
    private static ClientLevel level;

    /**
     * The wave number is taken from the x component of the effect's vector, cut to int (2.9
     * becomes 2), and reach comes from the effect's radius; both later feed Wrath.radius.
     */
    static void offer(ArtsFrame f) {
        BEAMS.put(
                f.e.id(),
                new Beam(
                        f.e.id(),
                        f.e.origin(),
                        f.e.born(),
                        (int) f.e.vector().x,
                        f.e.radius(),
                        f.seed(),
                        f.e.tier(),
                        f.presence,
                        f.ending,
                        f.endProgress,
                        f.now));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears every snapshot on logout so beams from the old session are not drawn after
        // joining another world.
        Guard.always(FEATURE, BEAMS::clear);
    }

    /**
     * Compares worlds by identity; any switch, including to null, empties the map before the new
     * world is stored.
     */
    private static List<Beam> current(double now) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != level) {
            BEAMS.clear();
            level = mc.level;
        }
        // Drops snapshots whose seen differs from now by more than 3 in either direction: seen 100
        // with now 103.5 is removed, with now 102.9 kept.
        BEAMS.values().removeIf(b -> Math.abs(now - b.seen) > 3.0);
        // Returns an unmodifiable copy, so the draw loops iterate a fixed list.
        return List.copyOf(BEAMS.values());
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Skips every stage but AFTER_PARTICLES, and does nothing at all while no beam is stored.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || BEAMS.isEmpty()) {
            return;
        }
        GuardClient.draw(FEATURE, event.getPoseStack(), () -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) {
                return;
            }
            // Fractional tick for smooth motion; game time 1200 with partial 0.25 gives now
            // 1200.25.
            float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
            double now = (double) mc.level.getGameTime() + partial;
            List<Beam> beams = current(now);
            if (beams.isEmpty()) {
                return;
            }
            Vec3 cam = event.getCamera().getPosition();
            // Positions are later built relative to the camera (origin minus cam), so this pose
            // matrix is used directly.
            var m = event.getPoseStack().last().pose();
            MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
            // The pass loop runs inside FireGeometry.farPlane.
            FireGeometry.farPlane(() -> {
                // Pass-major order: every beam is drawn into one RenderType, then endBatch flushes
                // it, so each layer of all beams is drawn before the next layer starts.
                for (int pass : ORDER) {
                    RenderType type = ArtsGeometry.PASSES[pass];
                    VertexConsumer v = buffers.getBuffer(type);
                    for (Beam b : beams) {
                        draw(pass, v, m, b, cam, now, mc.level);
                    }
                    buffers.endBatch(type);
                }
            });
        });
    }

    /** Inside a beam's dome the fog color is pulled toward a deep violet. */
    @SubscribeEvent
    public static void fog(ViewportEvent.ComputeFogColor event) {
        if (BEAMS.isEmpty()) {
            return;
        }
        Guard.run(FEATURE, () -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) {
                return;
            }
            // Uses the event's own partial tick, while the renderer reads it through
            // getGameTimeDeltaPartialTick.
            double now = mc.level.getGameTime() + event.getPartialTick();
            Vec3 cam = event.getCamera().getPosition();
            double tint = 0;
            for (Beam b : BEAMS.values()) {
                // Uses the same Wrath.radius call as the wall, so the fog starts where the drawn
                // wall stands.
                double r = Wrath.radius(now - b.born, b.wave, b.reach);
                double dx = cam.x - b.origin.x, dz = cam.z - b.origin.z;
                // Only horizontal distance counts, so the camera is inside at any height within
                // the dome's circle.
                if (dx * dx + dz * dz < r * r) {
                    // The strongest beam wins, capped at 0.6; presence 1 and ending at progress
                    // 0.5 gives 0.3.
                    tint = Math.max(tint, 0.6 * b.presence * (b.ending ? 1 - b.endProgress : 1));
                }
            }
            if (tint <= 0) {
                return;
            }
            // Linear blend toward a dark violet (0.035, 0.008, 0.07); with tint 0.6 a red of 0.5
            // becomes 0.5 × 0.4 + 0.021 = 0.221.
            event.setRed((float) (event.getRed() * (1 - tint) + 0.035 * tint));
            event.setGreen((float) (event.getGreen() * (1 - tint) + 0.008 * tint));
            event.setBlue((float) (event.getBlue() * (1 - tint) + 0.07 * tint));
        });
    }

    private static void draw(
            int pass, VertexConsumer v, Matrix4f m, Beam b, Vec3 cam, double now, ClientLevel world) {
        double a = b.presence;
        // Beams with negligible presence are skipped for every pass, before any geometry work.
        if (a <= 0.004) {
            return;
        }
        double age = now - b.born;
        // End progress only counts while the beam is ending; otherwise every ending fade uses 0.
        double e = b.ending ? b.endProgress : 0;
        double r = Wrath.radius(age, b.wave, b.reach);
        Vec3 c = b.origin.subtract(cam);
        // Bottom and top are offsets from the origin's y: 8 below the minimum build height and 40
        // above the maximum; with a minimum of -64 and origin y 70, bottom is -142.
        double bottom = world.getMinBuildHeight() - 8 - b.origin.y;
        double top = world.getMaxBuildHeight() + 40 - b.origin.y;

        wall(pass, v, m, b, c, r, bottom, top, now, a, e, cam);
        pillar(pass, v, m, b, c, r, bottom, top, age, now, a, e);
    }

    private static void wall(
            int pass,
            VertexConsumer v,
            Matrix4f m,
            Beam b,
            Vec3 c,
            double r,
            double bottom,
            double top,
            double now,
            double a,
            double e,
            Vec3 cam) {
        // Small domes draw no wall, rings or lightning; the column is still drawn.
        if (r < 4) {
            return;
        }
        // About 0.9 segments per block of radius, kept within 48–220: r = 100 gives 90, r = 30
        // gives 48.
        int segments = (int) Math.clamp(r * 0.9, 48, 220);
        // Brightening at the start of the ending, fading out over its first 15%.
        double flare = b.ending && e < 0.15 ? 1 + 2 * (1 - e / 0.15) : 1;
        double gone = 1 - ArtsGeometry.smooth(e);
        // While ending, the wall's top climbs skyward and the ground rings spread outward.
        double crest = top + 90 * ArtsGeometry.easeIn(e);
        double spread = r * (1 + 0.07 * ArtsGeometry.easeOut(e));
        // Texture tile size grows with radius but never drops below 3; r = 100 gives about 7.1.
        double tile = Math.max(3, r / 14);
        // Passes with no case here (13) draw no wall geometry.
        switch (pass) {
            case 0 -> // dark inner layer of the wall
                    ArtsGeometry.band(
                            v,
                            m,
                            c.add(0, bottom, 0),
                            UP,
                            r * 0.996,
                            crest - bottom,
                            segments,
                            BLACK,
                            0.55 * a * gone,
                            now * 0.0012,
                            tile,
                            now * 0.004);
            // Slightly larger than the dark layer at 0.996 r, with double tile and opposite
            // scroll, so the two layers drift against each other.
            case 10 -> // the wall itself
                    ArtsGeometry.band(
                            v,
                            m,
                            c.add(0, bottom, 0),
                            UP,
                            r,
                            crest - bottom,
                            segments,
                            NIGHT,
                            0.9 * a * gone,
                            now * 0.0006,
                            tile * 2,
                            -now * 0.002);
            case 14 -> {
                // violet sheen over the wall
                ArtsGeometry.band(
                        v,
                        m,
                        c.add(0, bottom, 0),
                        UP,
                        r * 1.002,
                        crest - bottom,
                        segments,
                        VIOLET,
                        0.13 * a * gone * flare,
                        -now * 0.002,
                        tile,
                        0);
                // wide ring on the ground
                ArtsGeometry.ring(
                        v,
                        m,
                        c.add(0, 0.3, 0),
                        UP,
                        spread,
                        8,
                        segments,
                        VIOLET,
                        a * (1 - e) * flare,
                        now * 0.02,
                        r / 6);
                // thin bright ring on the ground
                ArtsGeometry.ring(
                        v,
                        m,
                        c.add(0, 0.4, 0),
                        UP,
                        spread,
                        1.8,
                        segments,
                        CORE,
                        0.9 * a * (1 - e) * flare,
                        now * 0.05,
                        r / 6);
                // rings along the crest: violet, then a bright rim above it
                ArtsGeometry.ring(
                        v,
                        m,
                        c.add(0, crest, 0),
                        UP,
                        r,
                        6,
                        segments,
                        VIOLET,
                        0.9 * a * (1 - e) * flare,
                        -now * 0.02,
                        r / 6);
                ArtsGeometry.ring(
                        v,
                        m,
                        c.add(0, crest + 0.5, 0),
                        UP,
                        r,
                        1.5,
                        segments,
                        CORE,
                        0.8 * a * (1 - e),
                        -now * 0.05,
                        r / 6);
                // ring at the wall's foot
                ArtsGeometry.ring(
                        v,
                        m,
                        c.add(0, bottom, 0),
                        UP,
                        r,
                        4,
                        segments,
                        VIOLET,
                        0.5 * a * gone,
                        now * 0.02,
                        r / 6);
                // lightning along the wall, fading out early in the ending
                if (e < 0.3) {
                    // Lightning alpha falls linearly from full at e = 0 to zero at e = 0.3.
                    lightning(v, m, b, c, r, now, a * (1 - e / 0.3), cam);
                }
            }
            case 17 -> {
                // rune band around the wall
                int ringSize = (int) Math.clamp(r / 5, 16, 120);
                ArtsGeometry.runeBand(
                        v,
                        m,
                        c.add(0, 34, 0),
                        UP,
                        r * 0.998,
                        9,
                        ringSize,
                        b.seed,
                        now * 0.0009,
                        0.35,
                        VIOLET,
                        0.55 * a * gone * flare,
                        null);
                // a second, higher rune band, counter-rotating
                ArtsGeometry.runeBand(
                        v,
                        m,
                        c.add(0, 104, 0),
                        UP,
                        r * 0.998,
                        7,
                        ringSize,
                        b.seed + 7,
                        -now * 0.0012,
                        0.45,
                        BRIGHT,
                        0.4 * a * gone * flare,
                        null);
            }
            case 22 -> // low glow band around the base of the wall
                    ArtsGeometry.band(
                            v,
                            m,
                            c.add(0, -12, 0),
                            UP,
                            r,
                            40,
                            segments,
                            VIOLET,
                            0.16 * a * gone * flare,
                            -now * 0.002,
                            tile,
                            now * 0.01);
        }
    }

    /** Lightning bolts running up the wall on the side facing the camera, reshuffled every 3 ticks. */
    private static void lightning(
            VertexConsumer v, Matrix4f m, Beam b, Vec3 c, double r, double now, double a, Vec3 cam) {
        // roll changes every 3 ticks and picks a new bolt set; within falls from 1 toward 0 over
        // each window, so bolts dim to half brightness before being replaced.
        int roll = (int) Math.floor(now / 3.0);
        double within = 1 - (now / 3.0 - roll);
        // Since c is origin minus camera, negating it gives the direction from the origin toward
        // the camera, so bolts cluster on the near side of the wall.
        double bearing = Math.atan2(-c.z, -c.x);
        for (int k = 0; k < 20; k++) {
            // Mixing seed, bolt index and roll gives each bolt a fixed pseudo-random layout for
            // the whole 3-tick window.
            int s = b.seed * 131 + k * 97 + roll * 151;
            // Bolts whose hash falls below 0.3 are skipped for this window, so fewer than 20
            // appear.
            if (ArtsGeometry.hash(s, 3) < 0.3) {
                continue;
            }
            // The angular spread is 300 / r radians, capped at a full turn, keeping the covered
            // arc near 300 blocks long; r = 100 gives a spread of 3 radians centred on the
            // bearing.
            double ang = bearing + (ArtsGeometry.hash(s, 1) - 0.5) * Math.min(TAU, 300 / Math.max(1, r));
            Vec3 foot = c.add(Math.cos(ang) * r, -4 + 8 * ArtsGeometry.hash(s, 2), Math.sin(ang) * r);
            // Bolts whose foot lies more than 260 blocks from the camera are not drawn.
            if (foot.length() > 260) {
                continue;
            }
            // A small angular offset so the tip sits slightly sideways from the foot, tilting the
            // bolt.
            double side = (ArtsGeometry.hash(s, 4) - 0.5) * 0.12;
            Vec3 tip = c.add(
                    Math.cos(ang + side) * r, 40 + 90 * ArtsGeometry.hash(s, 5), Math.sin(ang + side) * r);
            EmperorBolts.draw(
                    v,
                    m,
                    EmperorBolts.bolt(foot, tip, s, 3.5, 2),
                    0.7 + 0.5 * ArtsGeometry.hash(s, 6),
                    VIOLET,
                    CORE,
                    a * (0.5 + 0.5 * within));
        }
    }

    private static void pillar(
            int pass,
            VertexConsumer v,
            Matrix4f m,
            Beam b,
            Vec3 c,
            double r,
            double bottom,
            double top,
            double age,
            double now,
            double a,
            double e) {
        // the column widens over its first ticks and pulses slightly; higher tiers are wider
        double width = (4 + 3 * ArtsGeometry.smooth(age / 10.0) + 0.4 * Math.sin(now * 0.21))
                * (b.tier == 2 ? 1.4 : b.tier == 1 ? 1.2 : 1.0);
        // While ending, the upper column's lower end rises toward its peak.
        double peak = top + 70;
        // The upper column's lower end moves from 3 toward peak as easeIn(e) grows, shortening the
        // column from below.
        double lower = 3 + (peak - 3) * ArtsGeometry.easeIn(e);
        // While ending, the lower column's top sinks toward its bottom.
        double deep = bottom - 40;
        // The lower column's top moves from -2 toward deep in the same way.
        double abyssTop = -2 + (deep + 2) * ArtsGeometry.easeIn(e);
        List<Vec3> up = spine(c, lower, peak);
        // The min keeps the lower spine's top at or below -2 even if abyssTop rises above it.
        List<Vec3> down = spine(c, deep, Math.min(-2, abyssTop));
        // Vortex radius is 0.55 r but at most 240 (r = 200 gives 110), shrinking to nothing as the
        // ending progresses.
        double vortex = Math.min(r * 0.55, 240) * (1 - ArtsGeometry.smooth(e));

        switch (pass) {
            case 0 -> {
                // dark outer shell of the columns
                if (peak - lower > 1) {
                    ArtsGeometry.tube(
                            v, m, up, 12, t -> width * 1.03, t -> 0.6 * a, BLACK, now * 0.02, 6);
                }
                if (abyssTop - deep > 1) {
                    ArtsGeometry.tube(
                            v,
                            m,
                            down,
                            12,
                            t -> width * 1.03,
                            t -> 0.6 * a * (1 - e),
                            BLACK,
                            now * 0.02,
                            6);
                }
                // the sky vortex above the column: a stack of dark rings, widening downward
                for (int k = 1; k <= 6 && vortex > 4; k++) {
                    // Ring k has radius vortex × k / 6.5 and sits 1.5 blocks lower than the last;
                    // its spin factor (7 - k) makes the inner rings turn fastest.
                    double rr = vortex * k / 6.5;
                    ArtsGeometry.ring(
                            v,
                            m,
                            c.add(0, peak + 4 - k * 1.5, 0),
                            UP,
                            rr,
                            vortex / 6.3,
                            64,
                            BLACK,
                            0.7 * a,
                            now * 0.004 * (7 - k),
                            3);
                }
            }
            case 10 -> {
                // the columns' solid dark core
                if (peak - lower > 1) {
                    ArtsGeometry.tube(v, m, up, 16, t -> width, t -> 0.95 * a, NIGHT, now * 0.01, 4);
                }
                if (abyssTop - deep > 1) {
                    ArtsGeometry.tube(v, m, down, 16, t -> width, t -> 0.95 * a * (1 - e), NIGHT, now * 0.01, 4);
                }
            }
            case 13 -> {
                // glow at the top of the column
                ArtsGeometry.glow(v, m, ArtsGeometry.camera(), c.add(0, peak, 0), Math.max(12, vortex * 0.5), VIOLET, 0.45 * a);
                // glow at the column's base, unless the camera is close to it
                if (c.length() > 12) {
                    ArtsGeometry.glow(v, m, ArtsGeometry.camera(), c.add(0, 1.5, 0), 6, VIOLET, 0.35 * a * (1 - e));
                }
            }
            case 14 -> {
                // violet sheath and bright core thread on both columns
                if (peak - lower > 1) {
                    ArtsGeometry.tube(
                            v, m, up, 16, t -> width * 1.10, t -> 0.45 * a, VIOLET, -now * 0.03, 8);
                    ArtsGeometry.tube(v, m, up, 6, t -> width * 0.08, t -> 0.35 * a, CORE, -now * 0.08, 10);
                }
                if (abyssTop - deep > 1) {
                    ArtsGeometry.tube(
                            v, m, down, 16, t -> width * 1.10, t -> 0.45 * a * (1 - e), VIOLET, now * 0.03, 8);
                    ArtsGeometry.tube(
                            v, m, down, 6, t -> width * 0.08, t -> 0.35 * a * (1 - e), CORE, now * 0.08, 10);
                }
                // rings climbing the upper column, wrapping back to its lower end
                double span = peak - lower;
                // Rings are only placed on a column taller than 8 blocks.
                for (int k = 0; k < 8 && span > 8; k++) {
                    // Eight rings spaced span / 8 apart climb 1.6 blocks per tick and wrap by
                    // modulo; with span 200, ring 1 at now 10 sits 16 + 25 = 41 above lower.
                    double y = lower + ((now * 1.6 + k * span / 8.0) % span);
                    ArtsGeometry.ring(
                            v,
                            m,
                            c.add(0, y, 0),
                            UP,
                            width * 2.3,
                            0.45,
                            28,
                            k % 2 == 0 ? VIOLET : BRIGHT,
                            0.75 * a * (1 - e),
                            now * 0.1,
                            4);
                }
                // spiral arms of the sky vortex, reaching out from the column's top
                if (vortex > 4) {
                    // Five arms, a fifth of a turn apart, slowly rotating with now.
                    for (int arm = 0; arm < 5; arm++) {
                        var points = new java.util.ArrayList<Vec3>(18);
                        double turn = arm * TAU / 5 + now * 0.012;
                        for (int i = 0; i <= 17; i++) {
                            double t = i / 17.0;
                            // Each arm's 18 points widen from the column width out to the vortex
                            // radius, twist 3.2 radians, and drop 6 blocks from peak + 2.
                            double rr = width + (vortex - width) * t;
                            double ang = turn + t * 3.2;
                            points.add(c.add(
                                    Math.cos(ang) * rr, peak + 2 - 6 * t, Math.sin(ang) * rr));
                        }
                        ArtsGeometry.ribbon(
                                v,
                                m,
                                points,
                                t -> 1.2 + 5 * t,
                                t -> 0.75 * a * (1 - t * 0.6),
                                VIOLET,
                                now * 0.01,
                                2);
                    }
                }
            }
        }
    }

    /**
     * Nine points evenly spaced along the vertical line through c, from the offset from to the
     * offset to, forming the spine the tubes follow.
     */
    private static List<Vec3> spine(Vec3 c, double from, double to) {
        var out = new java.util.ArrayList<Vec3>(9);
        for (int i = 0; i <= 8; i++) {
            out.add(c.add(0, from + (to - from) * i / 8.0, 0));
        }
        return out;
    }

    /**
     * Private constructor: the class is only used through its static members.
     */
    private WrathClient() {}
}
