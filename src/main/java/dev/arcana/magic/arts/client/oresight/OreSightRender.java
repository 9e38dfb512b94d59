/*
 * Draws every Ore Sight effect for one frame from state held in OreSightClient: the active and
 * fading sights, the pulses and the flying blocks. render is the single entry point and fills one
 * batch at a time, ending each before the next begins. The flying blocks are flushed first with
 * normal depth. Then come the underground pulse slices, the surface bands, the ore frames and
 * lights, the glows, the trails and the labels. The x-ray batches share the XRAY layering, which
 * stores the prior depth-test state in one static field, so its setup and clear must pair without
 * nesting. The debug counters are reset at the start of each frame, and floor heights are cached
 * in a map cleared every 10 game ticks.
 */
package dev.arcana.magic.arts.client.oresight;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.oresight.OreKinds;
import dev.arcana.magic.fire.client.FireGeometry;
import dev.arcana.magic.rebirth.client.RebirthGeometry;
import dev.arcana.util.GuardClient;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/**
 * Client-side drawing for Ore Sight: the pulses, the ore marks seen
 * through stone, the flying blocks with their trails, and the vein labels.
 */
final class OreSightRender {

    /** Layering that turns depth testing off for the x-ray batches and
     *  restores it afterwards if it was on. */
    private static boolean depthWas;
    /**
     * Setup records in depthWas whether GL depth testing was on, and clear turns it back on only
     * in that case. Because depthWas is one shared field, two batches using this layering must not
     * be open at the same time; render ends each batch before opening the next.
     */
    private static final RenderStateShard.LayeringStateShard XRAY =
            new RenderStateShard.LayeringStateShard("arcana_ore_sight_xray",
                    () -> {
                        depthWas = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
                        // Enabling first makes the following disable reach GL even when
                        // RenderSystem's cached state already reads disabled.
                        RenderSystem.enableDepthTest();
                        RenderSystem.disableDepthTest();
                    },
                    () -> {
                        if (depthWas) RenderSystem.enableDepthTest();
                    });

    /** Ore and flyer frames, drawn through stone. */
    private static final RenderType FRAME = through("frame", "ore_sight_frame", false);
    /** Glows around ores and flyers. */
    private static final RenderType LIGHT = through("light", "light_orb", true);
    /** Underground pulse slices. */
    private static final RenderType DEEP = through("deep", "ore_sight_wave", true);
    /** Flyer trails. */
    private static final RenderType TRAIL = through("trail", "wind_trail", true);
    private static final RenderType WAVE = RebirthGeometry.glow("ore_sight_wave");
    private static final RenderType GLOW = RebirthGeometry.glow("light_orb");

    /**
     * Normal handed to the slice rings so they lie flat in the horizontal plane.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);
    /** Warm earth tint mixed into the pulse colors. */
    private static final int EARTH = 0xFFC46B;
    /**
     * Mixing target used to whiten colors for fresh marks, flashes and label-free glows.
     */
    private static final int WHITE = 0xFFFFFF;
    /** Distance where frames start fading out, over BLEND blocks. */
    private static final double NEAR = 40.0;
    /**
     * Frames fade fully between NEAR and NEAR + BLEND, that is 40 to 54 blocks, which is why
     * frames skips anything past 54.
     */
    private static final double BLEND = 14.0;
    /**
     * Outward unit normals in the order +x, -x, +y, -y, +z, -z; used both to place each mark face
     * and to find the neighbour across it.
     */
    private static final int[][] FACES = {{ 1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0},
            {0, 0, 1}, {0, 0, -1}};
    /** Corner indices of each cube face, for the flyer frames. */
    private static final int[][] CUBE = {
            {1, 3, 7, 5}, {0, 4, 6, 2}, {2, 6, 7, 3},
            {0, 1, 5, 4}, {4, 5, 7, 6}, {0, 2, 3, 1}};
    /**
     * Most vein labels drawn per sight, nearest first.
     */
    private static final int LABELS = 10;

    /**
     * Ore marks that passed the distance, facing and alpha checks in frames this frame.
     */
    private static int drawn;
    /** Debug counters: depth slices and surface bands drawn this frame. */
    private static int rings;
    private static int bands;

    /**
     * Static members only; never instantiated.
     */
    private OreSightRender() {}

    // ---- debug readouts

    static int drawn() { return drawn; }

    /**
     * Values from the most recent frame, since render resets them before drawing.
     */
    static Map<String, Object> pulseDebug() {
        return Map.of("rings", rings, "bands", bands);
    }

    // ---- the batches

    /** Translucent, drawn through the world without culling or depth test. */
    private static RenderType through(String name, String texture, boolean blur) {
        // The two flags after the buffer size are affectsCrumbling false and sortOnUpload true.
        // blur selects linear texture filtering. COLOR_WRITE means no depth is written, and
        // LIGHTNING_TRANSPARENCY blends additively, so overlapping marks brighten instead of
        // hiding each other.
        return RenderType.create("arcana_ore_sight_" + name,
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 8192, false, true,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(
                                FireGeometry.texture(texture), blur, false))
                        .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .setDepthTestState(RenderStateShard.NO_DEPTH_TEST)
                        .setLayeringState(XRAY)
                        .setOverlayState(RenderStateShard.OVERLAY)
                        .createCompositeState(false));
    }

    // ---- the frame

    static void render(RenderLevelStageEvent event) {
        PoseStack pose = event.getPoseStack();
        GuardClient.draw("Ore Sight (effects)", pose, () -> {
            Minecraft mc = Minecraft.getInstance();
            // Returning here leaves the counters holding the previous frame's values.
            if (mc.level == null) return;
            Vec3 cam = event.getCamera().getPosition();
            Quaternionf eye = event.getCamera().rotation();
            Vec3 look = new Vec3(event.getCamera().getLookVector());
            float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
            // Time in ticks including the partial tick. Every age, fade and flicker below is
            // measured against it.
            double now = OreSightClient.clock(partial);
            MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
            // Counters restart so the debug readouts describe just this frame.
            drawn = 0;
            rings = 0;
            bands = 0;

            // Fading sights come first and the active one last, so within each batch the active
            // sight is drawn over the ones fading out.
            ArrayList<OreSightClient.Sight> sights = new ArrayList<>(OreSightClient.FADING);
            if (OreSightClient.sight != null) sights.add(OreSightClient.sight);

            /* ---- flying blocks, flushed before the effect batches ---- */
            if (!OreSightClient.FLYERS.isEmpty()) {
                // Blocks go through the shared buffer source with their own render types. The full
                // endBatch draws them with normal depth before any x-ray batch opens.
                for (OreSightClient.Flyer f : OreSightClient.FLYERS) block(pose, buffers, f, cam, now, partial);
                buffers.endBatch();
            }

            // Taken after block has pushed and popped its transforms, so it holds only the camera
            // pose. Every position passed below is relative to the camera.
            Matrix4f m = pose.last().pose();

            /* ---- the pulses: underground slices, then the surface wave ---- */
            VertexConsumer deep = buffers.getBuffer(DEEP);
            // Only pulses whose mine flag is set get underground slices; every pulse gets a
            // surface band.
            for (OreSightClient.Pulse p : OreSightClient.PULSES) if (p.mine()) slices(deep, m, p, cam, now);
            // Each batch is ended right after it is filled, which keeps the XRAY setup and clear
            // in strict pairs.
            buffers.endBatch(DEEP);
            VertexConsumer wave = buffers.getBuffer(WAVE);
            for (OreSightClient.Pulse p : OreSightClient.PULSES) ripple(wave, m, p, cam, now);
            buffers.endBatch(WAVE);

            /* ---- marks through stone ---- */
            VertexConsumer frame = buffers.getBuffer(FRAME);
            for (OreSightClient.Sight s : sights) frames(frame, m, s, cam, look, now);
            for (OreSightClient.Flyer f : OreSightClient.FLYERS) flyerFrame(frame, m, f, cam, now);
            buffers.endBatch(FRAME);
            VertexConsumer light = buffers.getBuffer(LIGHT);
            for (OreSightClient.Sight s : sights) lights(light, m, eye, s, cam, look, now);
            for (OreSightClient.Flyer f : OreSightClient.FLYERS) flyerLight(light, m, eye, f, cam, now);
            buffers.endBatch(LIGHT);

            /* ---- glows: pulse flares and flyer arrivals ---- */
            VertexConsumer glow = buffers.getBuffer(GLOW);
            // Only pulses flagged first produce the flare at their centre.
            for (OreSightClient.Pulse p : OreSightClient.PULSES) if (p.first()) flare(glow, m, eye, p, cam, now);
            for (OreSightClient.Flyer f : OreSightClient.FLYERS) arrival(glow, m, eye, f, cam, now);
            buffers.endBatch(GLOW);

            /* ---- flyer trails ---- */
            VertexConsumer trail = buffers.getBuffer(TRAIL);
            for (OreSightClient.Flyer f : OreSightClient.FLYERS) trail(trail, m, f, cam, now, partial);
            buffers.endBatch(TRAIL);

            /* ---- labels, last, over everything ---- */
            for (OreSightClient.Sight s : sights) if (s.tier >= 1) labels(pose, buffers, eye, s, cam, look, now);
        });
    }

    // ---- marks through stone ----

    /** Whether the offset lies behind the camera by more than min(2, d). */
    private static boolean behind(double x, double y, double z, double d, Vec3 look) {
        // Dot product of the offset with the look vector. With a unit look vector, an ore 3 blocks
        // straight behind gives -3 < -2 and is culled. One 1 block behind gives -1, not below -1,
        // so it is kept; nothing within 2 blocks is ever culled.
        return x * look.x + y * look.y + z * look.z < -Math.min(2.0, d);
    }

    /**
     * Brightness of an ore mark: fades in after lighting, breathes slowly,
     * fades out as the ore goes, and flickers as an active sight nears its end.
     */
    private static double shine(OreSightClient.Sight s, OreSightClient.Ore ore, double now) {
        // Negative when the ore is lit at a later time, so it is not shown yet.
        double since = now - ore.lit;
        if (since < 0.0) return 0.0;
        // Negative while the ore is present, rising from 0 toward 1 while it fades out; at 1 or
        // more it is gone.
        double gone = ore.gone(now);
        if (gone >= 1.0) return 0.0;
        // Breathes between 0.6 and 1.0, at a rate hashed from the ore's seed so neighbouring marks
        // drift out of step.
        double breathe = 0.80
                + 0.20 * Math.sin(now * (0.045 + OreSightClient.hash(ore.seed, 7) * 0.07) + ore.seed);
        // Fades in over the first 3 ticks after lighting. While fading, 1 - gone is raised to 1.4,
        // so gone 0.5 leaves about 0.38.
        double alpha = OreSightClient.smooth(since / 3.0) * breathe
                * (gone < 0.0 ? 1.0 : Math.pow(1.0 - gone, 1.4));
        /* Flicker as the sight nears its end, each mark out of step,
           evening out the less time is left. */
        if (s.ended < 0.0) {
            // Share of the last 60 ticks still to run, for example 30 ticks left gives 0.5.
            double left = Math.clamp((s.ends - now) / 60.0, 0.0, 1.0);
            if (left < 1.0) {
                double rate = 0.45 + OreSightClient.hash(ore.seed, 8) * 0.6;
                // Flicker swings between 0.15 and 1.0.
                double flicker = 0.15
                        + 0.85 * Math.pow(0.5 + 0.5 * Math.sin(now * rate + ore.seed * 0.37), 2.0);
                // With left 0.5 and flicker at its low of 0.15, alpha is scaled by 0.15 + 0.85 ×
                // 0.5 = 0.575. At left 1 there is no flicker, and at left 0 the full swing
                // applies.
                alpha *= flicker + (1.0 - flicker) * left;
            }
        }
        return alpha;
    }

    /** Mark size: starts at 1.4 and settles to 1.0 over 10 ticks,
     *  shrinks to 0.2 as the ore goes. */
    private static double scale(OreSightClient.Ore ore, double now) {
        double since = now - ore.lit;
        /* Opening bloom over the first 10 ticks. */
        double grow = since < 10.0 ? 1.4 - 0.4 * backOut(since / 10.0) : 1.0;
        double gone = ore.gone(now);
        // At gone 1 the size is grow × 0.2.
        return gone < 0.0 ? grow : grow * (1.0 - 0.8 * OreSightClient.smooth(gone));
    }

    /**
     * A face counts as shared when the neighbour across it is the same kind, is not fading (out <
     * 0), and was lit no more than 2 ticks after this ore. A neighbour lit later than that leaves
     * the shared face drawn until it appears.
     */
    private static boolean joined(OreSightClient.Sight s, OreSightClient.Ore ore, int[] face) {
        OreSightClient.Ore other = s.ores.get(
                BlockPos.asLong(ore.x + face[0], ore.y + face[1], ore.z + face[2]));
        return other != null && other.kind == ore.kind && other.out < 0.0
                && other.lit <= ore.lit + 2.0;
    }

    private static void frames(VertexConsumer v, Matrix4f m, OreSightClient.Sight s, Vec3 cam,
                               Vec3 look, double now) {
        // Overall fade of the whole sight; marks are skipped outright when it is near zero.
        double presence = s.presence(now);
        if (presence <= 0.004) return;
        for (OreSightClient.Ore ore : s.list) {
            double x = ore.x + 0.5 - cam.x;
            double y = ore.y + 0.5 - cam.y;
            double z = ore.z + 0.5 - cam.z;
            double d = Math.sqrt(x * x + y * y + z * z);

            // Past 54 blocks the distance fade has already reached zero.
            if (d > 54.0 || behind(x, y, z, d, look)) continue;
            // Product of the ore's shine, the sight's presence and the distance fade, which starts
            // dropping at NEAR.
            double alpha = shine(s, ore, now) * presence * (1.0 - OreSightClient.smooth((d - NEAR) / BLEND));
            if (alpha <= 0.01) continue;

            double since = now - ore.lit;

            // The extra 0.004 sets the faces just outside the block's own surfaces. At scale 1 the
            // half-size is 0.504.
            double half = 0.5 * scale(ore, now) + 0.004;
            // Whitened for the first 10 ticks: 60% white at lighting, 30% at 5 ticks.
            int rgb = since < 10.0
                    ? RebirthGeometry.mix(s.color(ore.kind), WHITE, 0.6 * (1.0 - since / 10.0))
                    : s.color(ore.kind);
            // Alpha is capped at 235 out of 255.
            int a255 = (int) (alpha * 235.0);
            drawn++;
            // A fading mark shrinks away from its neighbours, so it draws all six faces.
            boolean fading = ore.out >= 0.0;
            /* Faces shared with a joined neighbour of the same kind are skipped. */
            for (int[] face : FACES) {
                if (!fading && joined(s, ore, face)) continue;
                face(v, m, x, y, z, half, face, rgb, a255);
            }
        }
    }

    /** One face quad of a mark cube, centred along the face normal. */
    private static void face(VertexConsumer v, Matrix4f m, double x, double y, double z,
                             double half, int[] n, int rgb, int a) {
        // The centre is pushed out along the normal by half. The a and b offsets pick the two
        // tangent axes: y and z for an x normal, x and z for a y normal, and x and y for a z
        // normal.
        double cx = x + n[0] * half;
        double cy = y + n[1] * half;
        double cz = z + n[2] * half;
        double ax = n[0] != 0 ? 0.0 : half;
        double ay = n[0] != 0 ? half : 0.0;
        double by = n[2] != 0 ? half : 0.0;
        double bz = n[2] != 0 ? 0.0 : half;
        FireGeometry.vertex(v, m, cx - ax, cy - ay - by, cz - bz, 0F, 0F, rgb, a);
        FireGeometry.vertex(v, m, cx - ax, cy - ay + by, cz + bz, 0F, 1F, rgb, a);
        FireGeometry.vertex(v, m, cx + ax, cy + ay + by, cz + bz, 1F, 1F, rgb, a);
        FireGeometry.vertex(v, m, cx + ax, cy + ay - by, cz - bz, 1F, 0F, rgb, a);
    }

    // ---- light through stone ----

    private static void lights(VertexConsumer v, Matrix4f m, Quaternionf eye, OreSightClient.Sight s,
                               Vec3 cam, Vec3 look, double now) {
        // Unlike frames, there is no distance cutoff here; far ores switch to larger glows
        // instead.
        double presence = s.presence(now);
        if (presence <= 0.004) return;
        for (OreSightClient.Ore ore : s.list) {
            double x = ore.x + 0.5 - cam.x;
            double y = ore.y + 0.5 - cam.y;
            double z = ore.z + 0.5 - cam.z;
            double d = Math.sqrt(x * x + y * y + z * z);
            if (behind(x, y, z, d, look)) continue;
            double alpha = shine(s, ore, now) * presence;
            if (alpha <= 0.01) continue;
            int rgb = s.color(ore.kind);
            Vec3 at = new Vec3(x, y, z);

            /* Swells briefly while the ore fades out. */
            double gone = ore.gone(now);
            // Peaks at 1.7 halfway through the fade-out (gone 0.5) and returns to 1.0 at the end.
            double swell = gone < 0.0 ? 1.0 : 1.0 + 0.7 * Math.sin(gone * Math.PI);

            /* Near: a small glow with the frame. Far: a distance-sized glow
               and a whiter core, thinning further out. */
            double far = OreSightClient.smooth((d - NEAR) / BLEND);
            if (far < 1.0) {
                ArtsGeometry.glow(v, m, eye, at, 0.62 * scale(ore, now) * swell,
                        rgb, alpha * 0.34 * (1.0 - far));
            }
            if (far > 0.0) {
                // Grows with distance so far ores stay visible: 100 blocks gives 1.35, and
                // anything under about 37 blocks uses the floor of 0.5.
                double size = Math.max(0.5, d * 0.0135);
                // Dims to 0.6 of full as distance runs from 60 to 200 blocks.
                double fall = 1.0 - 0.4 * OreSightClient.smooth((d - NEAR - 20.0) / 140.0);
                ArtsGeometry.glow(v, m, eye, at, size * swell, rgb, alpha * 0.72 * fall * far);
                ArtsGeometry.glow(v, m, eye, at, size * 0.38, RebirthGeometry.mix(rgb, WHITE, 0.55),
                        alpha * 0.60 * fall * far);
            }

            /* ---- a flash in the first 8 ticks after lighting ---- */
            double since = now - ore.lit;
            // Flash size is multiplied by d × 0.012 once that exceeds 1, that is beyond about 83
            // blocks.
            if (since < 8.0) {
                double f = since / 8.0;
                ArtsGeometry.glow(v, m, eye, at, (0.6 + 1.3 * OreSightClient.easeOut(f)) * Math.max(1.0, d * 0.012),
                        RebirthGeometry.mix(rgb, WHITE, 0.5), Math.pow(1.0 - f, 2.0) * 0.8 * presence);
            }
        }
    }

    // ---- the pulses ----

    private static double reach(OreSightClient.Pulse p, double now) {
        // Radius of the expanding pulse: age in ticks times speed.
        return (now - p.born()) * p.speed();
    }

    /**
     * Fades in over the first 2 ticks of age and fades out as the radius grows from `from` to
     * `to`.
     */
    private static double pulseAlpha(OreSightClient.Pulse p, double now, double from, double to) {
        double r = reach(p, now);
        return OreSightClient.smooth((now - p.born()) / 2.0)
                * (1.0 - OreSightClient.smooth((r - from) / (to - from)));
    }

    /**
     * Rings at 6, 14 and 26 blocks below the pulse centre, each where the
     * expanding sphere crosses that depth, fainter the deeper they lie.
     */
    private static void slices(VertexConsumer v, Matrix4f m, OreSightClient.Pulse p,
                               Vec3 cam, double now) {
        double r = reach(p, now);
        // Slices fade as the radius runs from 60 to 170; pulses not flagged first are drawn at
        // 60%.
        double fade = pulseAlpha(p, now, 60.0, 170.0) * (p.first() ? 1.0 : 0.6);
        if (fade <= 0.004) return;
        Vec3 center = p.center().subtract(cam);
        int color = RebirthGeometry.mix(p.color(), EARTH, 0.45);
        int i = 0;
        // i counts the depths from 1 and feeds both the hash and the drift direction.
        for (double depth : new double[] {6.0, 14.0, 26.0}) {
            i++;
            // The sphere has not reached this depth yet.
            if (r <= depth) continue;
            // Where the sphere crosses the plane at this depth; radius 10 at depth 6 gives 8.
            double radius = Math.sqrt(r * r - depth * depth);
            // About 1.1 segments per block of radius, kept between 24 and 160.
            int segments = (int) Math.clamp(radius * 1.1, 24, 160);
            /* Alternate depths drift in opposite directions. */
            double drift = OreSightClient.hash(p.seed(), i) + (now - p.born()) * 0.004 * (i % 2 == 0 ? 1 : -1);
            rings++;
            // Width grows with depth (3.56 at 26) while alpha shrinks by 1 - depth/40 (0.35 at
            // 26). The last argument is about one per 6 blocks of radius and never below 2.
            ArtsGeometry.ring(v, m, center.add(0, -depth, 0), UP, radius,
                    2.0 + depth * 0.06, segments, color, fade * 0.45 * (1.0 - depth / 40.0),
                    drift, Math.max(2, Math.round(radius / 6.0)));
        }
    }

    /** Cached floor heights per sample, NaN where there is none;
     *  cleared every 10 game ticks. */
    private static final Long2DoubleOpenHashMap FLOORS = new Long2DoubleOpenHashMap();
    /**
     * Index of the 10-tick bucket the cache belongs to. Long.MIN_VALUE forces a clear on first
     * use.
     */
    private static long floorsAt = Long.MIN_VALUE;

    /**
     * Reads Minecraft's level without a null check; it is reached only from ripple, after render
     * has checked the level.
     */
    private static double floor(int x, int y, int z) {
        ClientLevel level = Minecraft.getInstance().level;
        // Game time 1234 falls in bucket 123. The cache is dropped whenever the bucket changes, so
        // block changes show within 10 ticks.
        long tick = level.getGameTime() / 10L;
        if (tick != floorsAt) {
            FLOORS.clear();
            floorsAt = tick;
        }
        long key = BlockPos.asLong(x, y, z);
        // containsKey is needed because a stored NaN means no floor, while a plain get on a
        // missing key returns the map's default of 0.0.
        if (FLOORS.containsKey(key)) return FLOORS.get(key);
        double top = Double.NaN;
        // The scan starts 3 above the sample.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, y + 3, z);
        /* Only a sample that starts in open air has a floor; scan down
           up to 9 blocks for the first collision shape. */
        if (level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
            // Checks the nine blocks from y+2 down to y-6.
            for (int i = 0; i < 9; i++) {
                pos.move(0, -1, 0);
                VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
                if (!shape.isEmpty()) {
                    // Shape height is capped at 1, so a taller shape such as a fence counts as a
                    // full block.
                    top = pos.getY() + Math.min(1.0, shape.max(Direction.Axis.Y));
                    break;
                }
            }
        }
        FLOORS.put(key, top);
        return top;
    }

    /** The surface band of a pulse, draped over the ground around its centre. */
    private static void ripple(VertexConsumer v, Matrix4f m, OreSightClient.Pulse p,
                               Vec3 cam, double now) {
        double r = reach(p, now);
        double alpha = pulseAlpha(p, now, 40.0, 110.0) * (p.first() ? 1.0 : 0.6);
        // Nothing is drawn until the band has a radius of at least half a block.
        if (alpha <= 0.004 || r < 0.5) return;
        bands++;
        int color = RebirthGeometry.mix(p.color(), EARTH, 0.65);

        /* Band from 3.2 behind the front to 0.9 ahead of it. */
        double inner = Math.max(0.0, r - 3.2);
        double outer = r + 0.9;

        // About 1.6 segments per block of radius, kept between 16 and 160.
        int segments = (int) Math.clamp(r * 1.6, 16, 160);
        double spin = OreSightClient.hash(p.seed(), 9);
        Vec3 c = p.center();
        // The texture repeats about once per 5 blocks of radius around the ring, at least twice; r
        // = 20 gives 4.
        double repeat = Math.max(2, Math.round(r / 5.0));
        // Each segment is one quad from the inner to the outer edge, with u running from spin to
        // spin + repeat around the circle.
        for (int k = 0; k < segments; k++) {
            double a0 = 2.0 * Math.PI * k / segments;
            double a1 = 2.0 * Math.PI * (k + 1) / segments;
            double u0 = spin + repeat * k / segments;
            double u1 = spin + repeat * (k + 1) / segments;
            groundVertex(v, m, c, cam, a0, inner, u0, 0.0, color, alpha);
            groundVertex(v, m, c, cam, a0, outer, u0, 1.0, color, alpha);
            groundVertex(v, m, c, cam, a1, outer, u1, 1.0, color, alpha);
            groundVertex(v, m, c, cam, a1, inner, u1, 0.0, color, alpha);
        }
    }

    private static void groundVertex(VertexConsumer v, Matrix4f m, Vec3 c, Vec3 cam,
                                     double angle, double radius, double u, double vt,
                                     int rgb, double alpha) {
        double x = c.x + Math.cos(angle) * radius;
        double z = c.z + Math.sin(angle) * radius;
        /* Rest 0.1 above the floor found below; where there is none the
           vertex sits at 0.4 under the centre and is hidden. */
        double floor = floor((int) Math.floor(x), (int) Math.floor(c.y - 0.2), (int) Math.floor(z));
        double y = Double.isNaN(floor) ? c.y - 0.4 : floor + 0.1;
        if (Double.isNaN(floor)) alpha = 0.0;
        /* Fade out vertices close to the camera. */
        double near = Math.clamp((Math.sqrt((x - cam.x) * (x - cam.x)
                + (y - cam.y) * (y - cam.y) + (z - cam.z) * (z - cam.z)) - 0.8) / 2.0, 0.0, 1.0);
        ArtsGeometry.vertex(v, m, new Vec3(x - cam.x, y - cam.y, z - cam.z), u, vt, rgb, alpha * near);
    }

    // ---- the flare ----

    private static void flare(VertexConsumer v, Matrix4f m, Quaternionf eye, OreSightClient.Pulse p,
                              Vec3 cam, double now) {
        // The flare lasts the pulse's first 12 ticks.
        double age = now - p.born();
        if (age < 0.0 || age > 12.0) return;
        double f = age / 12.0;
        Vec3 feet = p.center().subtract(cam).add(0, -0.35, 0);
        int color = RebirthGeometry.mix(p.color(), EARTH, 0.4);
        // Centred 0.05 above the pulse centre, growing from 0.8 to 2.4 while fading quadratically.
        ArtsGeometry.glow(v, m, eye, feet.add(0, 0.4, 0), 0.8 + 1.6 * OreSightClient.easeOut(f),
                RebirthGeometry.mix(color, WHITE, 0.4), Math.pow(1.0 - f, 2.0) * 0.75);
        /* A flat glow pool on the ground, widening as it fades. */
        double pool = 1.2 + 3.0 * OreSightClient.easeOut(f);
        // A horizontal quad spanning pool blocks along x and z, 0.45 below the centre.
        FireGeometry.quad(v, m, feet.add(0, -0.1, 0), new Vec3(pool, 0, 0),
                new Vec3(0, 0, pool), 0, 1, color,
                (float) (Math.pow(1.0 - f, 1.5) * 0.6));
    }

    // ---- the pickup ----

    /**
     * The flying block itself, placed, turned and scaled along its flight,
     * lit at least to block light 11.
     */
    private static void block(PoseStack pose, MultiBufferSource buffers, OreSightClient.Flyer f,
                              Vec3 cam, double now, float partial) {
        // Before the start age is negative; it is clamped to 0 so the block rests at its start
        // point during any delay.
        double age = f.age(now);
        double t = f.progress(now);
        if (t >= 1.0) return;
        Vec3 at = f.at(Math.max(0.0, age));
        // Size depends on flight progress and on distance to the camera.
        double size = f.size(t, at.distanceTo(cam));
        if (size <= 0.01) return;
        ClientLevel level = Minecraft.getInstance().level;
        int packed = LevelRenderer.getLightColor(level, BlockPos.containing(at));
        // Block light is raised to at least 11 and sky light is kept: packed block light 4 becomes
        // 11, and 14 stays 14.
        int light = LightTexture.pack(Math.max(LightTexture.block(packed), 11), LightTexture.sky(packed));
        pose.pushPose();
        // Order matters: move to the position, yaw, pitch, scale, then shift by -0.5 so the 0..1
        // block model turns and scales about its centre.
        pose.translate(at.x - cam.x, at.y - cam.y, at.z - cam.z);
        pose.mulPose(Axis.YP.rotation(f.yaw(age)));
        pose.mulPose(Axis.XP.rotation(f.pitch(age)));
        pose.scale((float) size, (float) size, (float) size);
        pose.translate(-0.5, -0.5, -0.5);
        Minecraft.getInstance().getBlockRenderer().renderSingleBlock(f.state, pose,
                buffers, light, OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }

    /**
     * A cube frame around a flying block, whitened for the first 4 ticks
     * and fading out at the end of the flight.
     */
    private static void flyerFrame(VertexConsumer v, Matrix4f m, OreSightClient.Flyer f,
                                   Vec3 cam, double now) {
        double age = f.age(now);
        double t = f.progress(now);
        if (t >= 1.0) return;
        Vec3 at = f.at(Math.max(0.0, age)).subtract(cam);
        // The frame sits 0.03 outside the block on each side; a half-size of 0.04 or less, that is
        // a block of 0.02 or less, is skipped.
        double half = f.size(t, at.length()) * 0.5 + 0.03;
        if (half <= 0.04) return;
        // Holds at 0.85 until progress 0.85, then fades to 0 by the end of the flight.
        float a = (float) (0.85 * (1.0 - OreSightClient.smooth((t - 0.85) / 0.15)));
        // The same yaw-then-pitch order as block, so the frame matches the drawn block.
        Quaternionf turn = new Quaternionf().rotationY(f.yaw(age)).rotateX(f.pitch(age));
        Vec3[] corners = new Vec3[8];
        for (int i = 0; i < 8; i++) {
            // Bit 0 of i picks the x sign, bit 1 the y sign and bit 2 the z sign. CUBE's corner
            // indices follow this numbering, so {1, 3, 7, 5} is the +x face.
            Vector3f c = turn.transform(new Vector3f((i & 1) == 0 ? -1 : 1, (i & 2) == 0 ? -1 : 1, (i & 4) == 0 ? -1 : 1).mul((float) half));
            corners[i] = at.add(c.x, c.y, c.z);
        }
        // During any delay age is negative and clamps to 0, so the frame is 50% white. The
        // whitening falls to nothing at 4 ticks.
        int rgb = age < 4.0 ? RebirthGeometry.mix(f.color, WHITE, 0.5 * (1.0 - Math.max(0.0, age) / 4.0)) : f.color;
        for (int[] q : CUBE) {
            FireGeometry.vertex(v, m, corners[q[0]], 0.0F, 0.0F, rgb, a);
            FireGeometry.vertex(v, m, corners[q[1]], 0.0F, 1.0F, rgb, a);
            FireGeometry.vertex(v, m, corners[q[2]], 1.0F, 1.0F, rgb, a);
            FireGeometry.vertex(v, m, corners[q[3]], 1.0F, 0.0F, rgb, a);
        }
    }

    private static void flyerLight(VertexConsumer v, Matrix4f m, Quaternionf eye, OreSightClient.Flyer f,
                                   Vec3 cam, double now) {
        double age = f.age(now);
        double t = f.progress(now);
        if (age < 0.0 || t >= 1.0) return;
        Vec3 at = f.at(age).subtract(cam);
        // Glow grows from 0.5 to 0.8 over the first 4 ticks and fades out over the last 15% of the
        // flight.
        double lift = Math.min(1.0, age / 4.0);
        ArtsGeometry.glow(v, m, eye, at, 0.5 + 0.3 * lift, f.color,
                0.5 * lift * (1.0 - OreSightClient.smooth((t - 0.85) / 0.15)));

        /* A flash at the starting point during the first 6 ticks. */
        if (age < 6.0) {
            // Drawn at the starting point f.from, not the current position.
            ArtsGeometry.glow(v, m, eye, f.from.subtract(cam), 1.3 * OreSightClient.easeOut(age / 6.0),
                    RebirthGeometry.mix(f.color, WHITE, 0.4), Math.pow(1.0 - age / 6.0, 2.0) * 0.75);
        }
    }

    /** A flash at the target during the 8 ticks after the flight lands. */
    private static void arrival(VertexConsumer v, Matrix4f m, Quaternionf eye, OreSightClient.Flyer f,
                                Vec3 cam, double now) {
        // Counts ticks from the moment the age reaches flight - delay. A flyer with no target gets
        // no flash.
        double after = f.age(now) - (f.flight - f.delay);
        if (after < 0.0 || after > 8.0 || f.target == null) return;
        double k = after / 8.0;
        ArtsGeometry.glow(v, m, eye, f.target.subtract(cam), 0.3 + 0.8 * OreSightClient.easeOut(k),
                RebirthGeometry.mix(f.color, WHITE, 0.5), Math.pow(1.0 - k, 2.0) * 0.5);
    }

    private static void trail(VertexConsumer v, Matrix4f m, OreSightClient.Flyer f, Vec3 cam,
                              double now, float partial) {
        // Fewer than two recorded points cannot form a ribbon.
        if (f.trail.size() < 2) return;
        ArrayList<Vec3> points = new ArrayList<>(f.trail.size() + 1);
        double age = f.age(now);
        // The live position goes first, so the ribbon starts at the block and runs back through
        // the recorded points.
        if (age > 0.0 && f.progress(now) < 1.0) points.add(f.at(age).subtract(cam));
        for (Vec3 p : f.trail) points.add(p.subtract(cam));
        if (points.size() < 2) return;
        /* Fade out over the last fifth of the flight. */
        double fade = 1.0 - OreSightClient.smooth((f.progress(now) - 0.8) / 0.2);
        // Width tapers from 0.16 to 0 and alpha falls quadratically along the ribbon. The texture
        // offset -age × 0.15 makes it scroll as the flyer ages.
        ArtsGeometry.ribbon(v, m, points, t -> 0.16 * (1.0 - t),
                t -> 0.65 * fade * (1.0 - t) * (1.0 - t),
                f.color, -age * 0.15, 1.0);
    }

    // ---- the names ----

    private static void labels(PoseStack pose, MultiBufferSource.BufferSource buffers,
                               Quaternionf eye, OreSightClient.Sight s, Vec3 cam, Vec3 look, double now) {
        double presence = s.presence(now);
        // Labels need a somewhat stronger presence than marks before they appear.
        if (presence <= 0.06 || s.veins.isEmpty()) return;
        /* Veins within 36 blocks in front of the camera, nearest first,
           at most LABELS of them. */
        ArrayList<OreSightClient.Vein> near = new ArrayList<>();
        for (OreSightClient.Vein vn : s.veins) {
            Vec3 rel = vn.top().subtract(cam);
            double d = rel.length();
            // The 0.3 × d test keeps veins within about 72.5 degrees of the look direction.
            if (d < 36.0 && d > 1.5 && rel.dot(look) > 0.3 * d) near.add(vn);
        }
        if (near.isEmpty()) return;
        // Squared distances sort in the same order and avoid square roots.
        near.sort((a, b) -> Double.compare(a.top().distanceToSqr(cam), b.top().distanceToSqr(cam)));
        Font font = Minecraft.getInstance().font;
        // subList is a view, enough here since the list is only read.
        List<OreSightClient.Vein> shown = near.size() > LABELS ? near.subList(0, LABELS) : near;
        for (OreSightClient.Vein vein : shown) {
            Vec3 rel = vein.top().subtract(cam);
            double d = rel.length();
            // Labels fade out between 26 and 36 blocks.
            double alpha = presence * (1.0 - OreSightClient.smooth((d - 26.0) / 10.0));
            // Labels whose alpha would be below 10 of 255 are skipped.
            if (alpha * 255.0 < 10.0) continue;
            // A kind index inside ids gets a translated ore name; any other index falls back to
            // the sight's own label text.
            Component kind = vein.kind() >= 0 && vein.kind() < s.ids.size()
                    ? OreKinds.labelText(s.ids.get(vein.kind()))
                    : Component.literal(s.label(vein.kind()));
            // A count above 1 wraps the name in the vein translation along with the count.
            Component line = vein.count() > 1
                    ? Component.translatable("arcana.hud.ore_sight.vein", kind, String.valueOf(vein.count()))
                    : kind;
            /* Scale grows with distance; a slight bob over time. */
            float k = (float) (0.016 + 0.003 * d);
            double bob = 0.08 * Math.sin(now * 0.06 + vein.seed());
            pose.pushPose();
            pose.translate(rel.x, rel.y + bob, rel.z);
            pose.mulPose(eye);
            // The negative y scale flips the font's downward y axis so text reads upright.
            pose.scale(k, -k, k);
            // Alpha goes in the top byte of the ARGB color.
            int color = ((int) (alpha * 255.0) << 24) | s.color(vein.kind());
            int back = (int) (alpha * 90.0) << 24;
            // Text is centred horizontally and drawn see-through at full packed brightness
            // 0xF000F0, with a background up to 90 alpha.
            font.drawInBatch(line, -font.width(line) / 2f, 0, color,
                    false, pose.last().pose(), buffers, Font.DisplayMode.SEE_THROUGH, back, 0xF000F0);
            pose.popPose();
        }
        /* Flush the labels with depth testing off, then restore it. */
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        RenderSystem.enableDepthTest();
        RenderSystem.disableDepthTest();
        buffers.endBatch();
        if (depth) RenderSystem.enableDepthTest();
    }

    /**
     * Back ease-out with c = 1.70158: starts at 0, overshoots to about 1.1 mid-way, and ends at 1.
     * Input is clamped to 0..1.
     */
    private static double backOut(double t) {
        t = Math.clamp(t, 0.0, 1.0);
        double c = 1.70158, u = t - 1;
        return 1 + (c + 1) * u * u * u + c * u * u;
    }
}
