/*
 * Client-side sand effects for sand worms, built from worm events and drawn each frame. Every
 * unpaused client tick, `tick` expires old state, takes a pending burst from each `SandWorm` near
 * the player, and turns it into a `Burst` record whose random shape is seeded from the worm id and
 * burst time. `render` draws the live bursts back to front in two passes: a dust pass for skirts,
 * sinking swirls and sheet bodies, then a spray pass for grains. `points` fills a shared static
 * scratch grid, and `draw` reads it, so each `points` call must be followed by its `draw` before
 * the next sheet is computed. `BROKE_OUT` records when a worm broke out, and `ended` reads it to
 * fade out sinking swirls.
 */
package dev.arcana.magic.desert.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.arcana.magic.desert.SandWorm;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Client-only sand effects where sand worms break the surface: ejected sheets of sand, a ground-hugging dust skirt, and an inward
 * swirl on the ground while a worm sinks.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class SandBursts {

    /**
     * Feature key passed to `Guard.run` and `GuardClient.draw`, and checked with `Guard.off`
     * before drawing.
     */
    static final String FEATURE = "Sand Worm (sand bursts)";

    /**
     * Both render types come from `material`; `SPRAY` is used only for the grain pass, and `DUST`
     * is used for everything else.
     */
    private static final RenderType SPRAY = material("sand_spray");
    private static final RenderType DUST = material("sand_dust");

    /** Segments around each ring. */
    private static final int RING = 40;
    /**
     * Samples along each sheet, from the newest launched grains at index 0 to the oldest at index
     * `ALONG - 1`.
     */
    private static final int ALONG = 10;
    /**
     * Cap on live bursts; when it is reached, the oldest one is dropped first.
     */
    private static final int MAX = 12;
    /**
     * Horizontal radius around the player searched for worms; the vertical reach is 96.
     */
    private static final double REACH = 160.0;
    private static final double TAU = Math.PI * 2.0;
    /**
     * `SINKING` is the number of ticks a sinking swirl takes to reach full radius; `SINK_FADE` is
     * the length of each of its fade-outs.
     */
    private static final int SINKING = 26;
    private static final int SINK_FADE = 5;

    /** One ejected sheet of sand: start radius, outward and upward speed, gravity, pour duration, strength and ring wobble. */
    private record Sheet(double r0, double u, double v, double g, int pour, double alpha, double[] phases) {

        /** Time at which the last grains poured have landed, with some margin. */
        double end() {

            // The factor 1.2 is the largest value `high` can take in `points`, so the tallest arc
            // is covered. Example: with pour 9, v 0.95 and g 0.08, this gives 9 + 2 × 0.95 × 1.2 /
            // 0.08 = 37.5 ticks.
            return pour + 2.0 * v * 1.2 / g;
        }
    }

    /**
     * `start` is on the local tick counter, `r0` is where the skirt starts, `skirt` is its final
     * radius, `life` is the total lifetime in ticks, and `worm` is the entity id; sinking bursts
     * carry no sheets.
     */
    private record Burst(double x, double y, double z, long start, Sheet[] sheets, double r0, double skirt, int skirtLife,
            double skirtAlpha, double[] skirtPhases, int life, boolean sinking, int worm) {}

    /** Worm id to the local tick at which it broke out of the sand; entries expire after 400 ticks. */
    private static final Map<Integer, Long> BROKE_OUT = new HashMap<>();

    /**
     * Live bursts in insertion order, so index 0 is the oldest.
     */
    private static final List<Burst> BURSTS = new ArrayList<>();
    /**
     * The level last seen by `tick`; when it changes, the bursts are cleared.
     */
    private static ClientLevel seen;
    /**
     * Local time base, advanced only while a level and player exist and the game is not paused, so
     * effects freeze during pauses.
     */
    private static long ticks;

    /** Scratch grid of ring positions, reused by every burst so nothing is allocated per quad. */
    private static final double[] PX = new double[(RING + 1) * ALONG];
    /**
     * Column `RING` repeats angle 2π, which is why the grid holds `RING + 1` columns and the ring
     * closes without a seam.
     */
    private static final double[] PY = new double[PX.length];
    private static final double[] PZ = new double[PX.length];
    /**
     * `PA` holds per-vertex alpha, and `PV` holds the texture v coordinate taken from each
     * sample's launch time.
     */
    private static final double[] PA = new double[PX.length];
    private static final double[] PV = new double[PX.length];

    private SandBursts() {}

    /**
     * Builds a quad type using `arcana:textures/arcane/<name>.png` with translucent blending and
     * culling off, so both faces of a sheet show. It writes colour only and no depth, which is why
     * `render` sorts the bursts.
     */
    private static RenderType material(String name) {

        ResourceLocation texture = ResourceLocation.fromNamespaceAndPath("arcana", "textures/arcane/" + name + ".png");
        return RenderType.create("arcana_" + name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 4096, false, true,
                RenderType.CompositeState.builder().setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(texture, true, false))
                        .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY).setCullState(RenderStateShard.NO_CULL)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE).setOverlayState(RenderStateShard.OVERLAY).createCompositeState(false));
    }

    /**
     * Number of bursts currently held.
     */
    static int count() {

        return BURSTS.size();
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {

        Minecraft mc = Minecraft.getInstance();

        // Clearing here keeps bursts from a previous level from drawing in a new one; `BROKE_OUT`
        // is not cleared but still expires by age.
        if (mc.level != seen) {


            BURSTS.clear();
            seen = mc.level;
        }

        if (mc.level == null || mc.player == null || mc.isPaused()) {


            return;
        }

        ++ticks;

        Guard.run(FEATURE, () -> {


            // A burst is removed once its age in local ticks exceeds its life; breakouts are
            // forgotten after 400 ticks.
            BURSTS.removeIf(b -> ticks - b.start() > b.life());
            BROKE_OUT.values().removeIf(at -> ticks - at > 400L);

            for (Burst b : BURSTS) {


                // This applies only to sinking swirls that have no breakout recorded at or after
                // their start.
                if (b.sinking() && ended(b) < 0L) {


                    Entity entity = mc.level.getEntity(b.worm());

                    /* Anything but a living worm still in mode 2, including a missing entity, ends the sinking swirl. */

                    if (!(entity instanceof SandWorm worm && worm.isAlive() && worm.mode() == 2)) {


                        // Recording the current tick makes `ended(b)` non-negative, which starts
                        // the `SINK_FADE` fade in `sinking`.
                        BROKE_OUT.put(b.worm(), ticks);
                    }
                }
            }

            // Searches a box around the player, inflated by `REACH` horizontally and 96
            // vertically.
            for (SandWorm worm : mc.level.getEntitiesOfClass(SandWorm.class, mc.player.getBoundingBox().inflate(REACH, 96.0, REACH), e -> true)) {


                SandWorm.Burst burst = worm.takeBurst();

                // Age is measured in level game time here, not local ticks; bursts more than 10
                // game ticks old are skipped.
                if (burst == null || mc.level.getGameTime() - burst.time() > 10L) {


                    continue;
                }

                if (BURSTS.size() >= MAX) {


                    // Removing index 0 drops the oldest burst to stay within `MAX`.
                    BURSTS.remove(0);
                }

                BURSTS.add(make(burst, worm.getId()));

                // A kind 1 burst also marks a breakout, which ends any sinking swirl of the same
                // worm that started at or before this tick.
                if (burst.kind() == 1) {


                    BROKE_OUT.put(worm.getId(), ticks);
                }
            }
        });
    }

    private static Burst make(SandWorm.Burst b, int id) {

        // The seed depends only on the worm id and burst time, so the same pair always gives the
        // same sheet speeds and wobble phases.
        RandomSource random = RandomSource.create(id * 0x9E3779B97F4A7C15L ^ b.time() * 0xBF58476D1CE4E5B9L);

        // Kind 2 becomes a sinking swirl, kind 1 a breach with larger sheets and skirt, and any
        // other kind the smaller set.
        if (b.kind() == 2) {


            // A sinking swirl has no sheets; it spreads from radius 1.5 to 4.5 at full alpha and
            // lives 91 ticks.
            return new Burst(b.at().x, b.at().y, b.at().z, ticks, new Sheet[0], 1.5, 4.5, 0, 1.0,
                    phases(random), 91, true, id);
        }

        boolean breach = b.kind() == 1;
        Sheet[] sheets = breach
                ? new Sheet[]{
                sheet(random, 2.0, 0.30, 0.95, 0.08, 9, 1.0),
                sheet(random, 1.6, 0.05, 1.25, 0.07, 14, 0.7)
        }
                : new Sheet[]{
                sheet(random, 1.8, 0.26, 0.70, 0.08, 7, 0.9),
                sheet(random, 1.5, 0.04, 0.90, 0.07, 10, 0.55)
        };
        double skirt = breach ? 12.0 : 9.0;
        int skirtLife = breach ? 46 : 36;
        int life = skirtLife;

        for (Sheet s : sheets) {


            // Life covers the slowest sheet's landing plus 2 ticks. Example for a breach at
            // nominal speeds: the second sheet ends at 14 + 2 × 1.25 × 1.2 / 0.07 ≈ 56.9, so life
            // is 59, above the skirt's 46.
            life = Math.max(life, (int) Math.ceil(s.end()) + 2);
        }

        // The skirt starts at the first sheet's start radius.
        return new Burst(b.at().x, b.at().y, b.at().z, ticks, sheets, sheets[0].r0(), skirt, skirtLife,
                breach ? 0.90 : 0.75, phases(random), life, false, id);
    }

    private static Sheet sheet(RandomSource random, double r0, double u, double v, double g, int pour, double alpha) {

        // Each of the outward and upward speeds is scaled by a random factor in [0.92, 1.08).
        return new Sheet(r0, u * (0.92 + random.nextDouble() * 0.16), v * (0.92 + random.nextDouble() * 0.16),
                g, pour, alpha, phases(random));
    }

    private static double[] phases(RandomSource random) {

        // Six phases in [0, 2π). `wave` reads three consecutive phases from offset 0 or 3, and the
        // thickness term reads from offset 1.
        double[] out = new double[6];

        for (int i = 0; i < out.length; i++) {


            out[i] = random.nextDouble() * TAU;
        }

        return out;
    }

    /** A cheap three-mode wobble around the ring, the same phases every frame so the outline never swims. */
    private static double wave(double angle, double[] phases, int from) {

        // The weights sum to 1, so the result stays within [-1, 1].
        return 0.5 * Math.sin(2.0 * angle + phases[from])
                + 0.3 * Math.sin(3.0 * angle + phases[from + 1])
                + 0.2 * Math.sin(5.0 * angle + phases[from + 2]);
    }

    /**
     * Clamped smoothstep: 0 maps to 0, 0.5 to 0.5, and 1 or more to 1.
     */
    private static double smooth(double t) {

        t = Math.clamp(t, 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {

        // Drawing happens only at the after-particles stage, and only when there is something to
        // draw.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || BURSTS.isEmpty()) {


            return;
        }

        GuardClient.draw(FEATURE, event.getPoseStack(), () -> {


            Minecraft mc = Minecraft.getInstance();

            if (mc.level == null || Guard.off(FEATURE)) {


                return;
            }

            Vec3 cam = event.getCamera().getPosition();
            // Vertices are given relative to the camera, and this pose places them.
            org.joml.Matrix4f m = event.getPoseStack().last().pose();
            float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
            // Time in ticks with the partial tick added, so motion is smooth between ticks.
            double now = ticks + partial;

            /* No depth write, so draw the bursts back to front by horizontal distance. */

            ArrayList<Burst> order = new ArrayList<>(BURSTS);
            // Negated squared horizontal distance puts the farthest burst first; height is
            // ignored.
            order.sort(java.util.Comparator.comparingDouble(b -> -((b.x() - cam.x) * (b.x() - cam.x)
                    + (b.z() - cam.z) * (b.z() - cam.z))));

            MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

            /* Dust pass: skirts, sinking swirls and the sheet bodies. */

            VertexConsumer dust = buffers.getBuffer(DUST);

            for (Burst b : order) {


                // Shade is recomputed per burst, from light 1.5 blocks above its centre.
                int shade = shade(mc.level, b, partial);

                if (b.sinking()) {


                    sinking(dust, m, cam, mc.level, b, now - b.start(), shade);
                    continue;
                }

                skirt(dust, m, cam, mc.level, b, now - b.start(), shade);

                for (Sheet s : b.sheets()) {


                    // The same time is used in both passes, so the spray pass rebuilds exactly the
                    // grid drawn here.
                    if (points(cam, b, s, now - b.start())) {


                        // The body is drawn at 55% alpha, with the texture repeating 2.5 times
                        // around the ring and stretched 0.35 along it.
                        draw(dust, m, shade, BODY, 0.55, 2.5, 0.35);
                    }
                }
            }

            // Flushing dust first ensures the spray batch is drawn over it.
            buffers.endBatch(DUST);

            /* Spray grains drawn last and brighter, over the dust. */

            VertexConsumer spray = buffers.getBuffer(SPRAY);

            for (Burst b : order) {


                int shade = shade(mc.level, b, partial);

                for (Sheet s : b.sheets()) {


                    if (points(cam, b, s, now - b.start())) {


                        // Grains use full alpha, with the texture repeating 4 times around.
                        draw(spray, m, shade, GRAINS, 1.0, 4.0, 1.0);
                    }
                }
            }

            buffers.endBatch(SPRAY);
        });
    }

    private static int shade(ClientLevel level, Burst b, float partial) {

        int light = LevelRenderer.getLightColor(level, BlockPos.containing(b.x(), b.y() + 1.5, b.z()));
        // During a sky flash, sky light counts fully; otherwise it is scaled by the level's sky
        // darkening.
        double sky = level.getSkyFlashTime() > 0 ? 1.0 : level.getSkyDarken(partial);
        double bright = Math.max(LightTexture.block(light) / 15.0, LightTexture.sky(light) / 15.0 * sky);
        // A floor of 30% keeps sand visible in darkness: no light gives 255 × 0.30 = 76, and full
        // light gives 255.
        return (int) (255.0 * (0.30 + 0.70 * bright));
    }

    /**
     * Per-channel multipliers applied to the shade for the dust body and the grains.
     */
    private static final double[] BODY = {0.90, 0.80, 0.64};
    private static final double[] GRAINS = {1.0, 0.95, 0.86};

    /**
     * Fills the scratch grid with this sheet's positions, alphas and texture offsets at time t, or returns false when the sheet is not
     * active. Both passes read the same grid.
     */
    private static boolean points(Vec3 cam, Burst b, Sheet s, double t) {

        // A sheet is inactive before its burst starts and after its `end()`.
        if (t <= 0.0 || t > s.end()) {


            return false;
        }

        // `poured` is the part of the pour window elapsed so far. `torn` ramps from 0 to 1 over
        // the 3 ticks after pouring stops, and `presence` fades the sheet in over 1.5 ticks.
        double poured = Math.min(t, s.pour());
        double torn = smooth((t - s.pour()) / 3.0);
        double presence = smooth(t / 1.5);
        double ox = b.x() - cam.x;
        double oy = b.y() - cam.y;
        double oz = b.z() - cam.z;

        for (int i = 0; i <= RING; i++) {


            double angle = i * TAU / RING;
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            double high = 1.0 + 0.20 * wave(angle, s.phases(), 0);
            double far = 1.0 + 0.20 * wave(angle, s.phases(), 3);
            double thick = 0.8 + 0.2 * wave(angle, s.phases(), 1);

            for (int j = 0; j < ALONG; j++) {


                // Index j = 0 holds the grain launched last and j = `ALONG - 1` the one launched
                // at time 0. Example: with poured 9, j = 0 was launched at 9 and j = 9 at 0, so it
                // is the oldest.
                double launched = poured * (1.0 - j / (ALONG - 1.0));
                double age = t - launched;
                // Grains launched later rise up to 30% slower, so the sheet slumps as pouring goes
                // on.
                double up = s.v() * high * (1.0 - 0.3 * launched / s.pour());
                double r = s.r0() + s.u() * far * age;
                // Height is clamped at the burst's y, so landed grains rest there instead of
                // sinking below.
                double y = Math.max(0.0, up * age - 0.5 * s.g() * age * age);
                double land = 2.0 * up / s.g();
                double x = ox + cos * r;
                double z = oz + sin * r;
                double yy = oy + y;

                // The alpha factors, in order: per-angle thickness; a fade over the last 5 ticks
                // before landing; a fade at the oldest end; once torn, a fade at the newest end so
                // the sheet detaches from the vent; thinning after about 3.4 blocks of outward
                // travel; and the near-camera fade.
                double alpha = s.alpha() * presence * thick
                        * smooth((land - age) / 5.0)
                        * smooth((ALONG - 1 - j) / 2.5)
                        * (1.0 - torn + torn * smooth(j / 2.5))
                        * Math.min(1.0, 2.2 / (1.0 + (r - s.r0()) * 0.35))
                        * near(x, yy, z);

                int k = i * ALONG + j;
                PX[k] = x;
                PY[k] = yy;
                PZ[k] = z;
                PA[k] = alpha;
                // The texture v coordinate follows the launch time, so the texture travels with
                // the grains.
                PV[k] = launched * 0.22;
            }
        }

        return true;
    }

    private static void draw(VertexConsumer v, org.joml.Matrix4f m, int shade, double[] tint, double alpha, double around, double along) {

        int r = (int) (shade * tint[0]);
        int g = (int) (shade * tint[1]);
        int bl = (int) (shade * tint[2]);

        // Each cell joins columns i and i + 1 and rows j and j + 1; column `RING` exists in the
        // grid, so i + 1 is always in range.
        for (int i = 0; i < RING; i++) {


            float u0 = (float) (i / (double) RING * around);
            float u1 = (float) ((i + 1) / (double) RING * around);

            for (int j = 0; j < ALONG - 1; j++) {


                int a = i * ALONG + j;
                int c = (i + 1) * ALONG + j;

                // Cells whose four corner alphas sum below 0.01 are skipped.
                if (PA[a] + PA[a + 1] + PA[c] + PA[c + 1] < 0.01) {


                    continue;
                }

                vertex(v, m, PX[a], PY[a], PZ[a], u0, PV[a] * along, r, g, bl, PA[a] * alpha);
                vertex(v, m, PX[c], PY[c], PZ[c], u1, PV[c] * along, r, g, bl, PA[c] * alpha);
                vertex(v, m, PX[c + 1], PY[c + 1], PZ[c + 1], u1, PV[c + 1] * along, r, g, bl, PA[c + 1] * alpha);
                vertex(v, m, PX[a + 1], PY[a + 1], PZ[a + 1], u0, PV[a + 1] * along, r, g, bl, PA[a + 1] * alpha);
            }
        }
    }

    /**
     * A ground-hugging dust ring in two bands, rising to a billow and falling back to the ground at the rim. It grows outward quickly,
     * flattens as it spreads, and fades over the skirt's life.
     */
    private static void skirt(VertexConsumer v, org.joml.Matrix4f m, Vec3 cam, ClientLevel level, Burst b, double t, int shade) {

        if (t <= 0.0 || t > b.skirtLife()) {


            return;
        }

        double life = b.skirtLife();
        // Ease-out cubic that reaches full size at 80% of the skirt's life. Example: with life 46
        // at t = 18.4, it is 1 − 0.5³ = 0.875.
        double grow = (1.0 - Math.pow(1.0 - Math.min(1.0, t / (life * 0.8)), 3.0));
        // Fades in over 3 ticks, then fades out from 30% of the life to its end.
        double fade = b.skirtAlpha() * smooth(t / 3.0) * (1.0 - smooth((t - life * 0.3) / (life * 0.7)));
        double reach = b.r0() + (b.skirt() - b.r0()) * grow;
        // Crest height shrinks from 1.15 at the start to 0.67 at full spread.
        double billow = 0.35 + 0.80 * (1.0 - grow * 0.6);

        for (int i = 0; i < RING; i++) {


            double a0 = i * TAU / RING;
            double a1 = (i + 1) * TAU / RING;
            float u0 = i / (float) RING * 5.0F;
            float u1 = (i + 1) / (float) RING * 5.0F;

            for (int band = 0; band < 2; band++) {


                // The inner band runs from 10% to 65% of the reach and climbs to the crest; the
                // outer band runs to the rim and drops to 0.05. Alpha is zero at the inner edge
                // and the rim and full at the crest.
                double f0 = band == 0 ? 0.10 : 0.65;
                double f1 = band == 0 ? 0.65 : 1.00;
                double h0 = band == 0 ? 0.10 : billow;
                double h1 = band == 0 ? billow : 0.05;
                double al0 = band == 0 ? 0.0 : fade;
                double al1 = band == 0 ? fade : 0.0;
                // The texture v coordinate scrolls by 0.02 per tick.
                float v0 = (float) (f0 - t * 0.02);
                float v1 = (float) (f1 - t * 0.02);

                skirtVertex(v, m, cam, level, b, a0, f0, h0, reach, u0, v0, shade, al0);
                skirtVertex(v, m, cam, level, b, a1, f0, h0, reach, u1, v0, shade, al0);
                skirtVertex(v, m, cam, level, b, a1, f1, h1, reach, u1, v1, shade, al1);
                skirtVertex(v, m, cam, level, b, a0, f1, h1, reach, u0, v1, shade, al1);
            }
        }
    }

    /** Ticks from the burst's start until its worm broke out, or -1 if it has not. */
    private static long ended(Burst b) {

        Long out = BROKE_OUT.get(b.worm());
        // Breakouts recorded before the burst's start are ignored, so an older breakout cannot end
        // a newer swirl.
        return out != null && out >= b.start() ? out - b.start() : -1L;
    }

    /**
     * A swirl of sand flat on the ground while a worm sinks: it spreads out, its texture turns and pulls inward, and it fades once the
     * worm has broken out or the burst runs out of life.
     */
    private static void sinking(VertexConsumer v, org.joml.Matrix4f m, Vec3 cam, ClientLevel level, Burst b, double t, int shade) {

        if (t <= 0.0) {


            return;
        }

        // Progress from 0 to 1 over `SINKING` ticks.
        double p = Math.min(1.0, t / SINKING);
        long end = ended(b);
        // The alpha fades in over 4 ticks and grows from 55% to 100% with progress. It fades over
        // `SINK_FADE` after a breakout and over the last `SINK_FADE` ticks of life; with life 91,
        // that last fade starts at t = 86.
        double alpha = b.skirtAlpha() * smooth(t / 4.0) * (0.55 + 0.45 * p)
                * (end < 0 ? 1.0 : 1.0 - smooth((t - end) / SINK_FADE))
                * (1.0 - smooth((t - b.life() + SINK_FADE) / SINK_FADE));

        // Nearly invisible swirls are skipped, which also avoids the heightmap lookups.
        if (alpha <= 0.004) {


            return;
        }

        double reach = b.r0() + (b.skirt() - b.r0()) * p;
        /* Texture scroll around and inward, faster as the swirl spreads. */
        double turn = t * (0.015 + 0.030 * p);
        double inward = t * (0.04 + 0.05 * p);
        // The swirl uses the body tint darkened to 80%.
        int r = (int) (shade * BODY[0] * 0.8);
        int g = (int) (shade * BODY[1] * 0.8);
        int bl = (int) (shade * BODY[2] * 0.8);

        /* Three radii (centre, middle, rim) and their alpha weights; two bands of quads between them. */
        double[] along = {0.0, 0.45, 1.0};
        double[] fade = {0.7, 1.0, 0.0};

        for (int i = 0; i < RING; i++) {


            for (int band = 0; band < 2; band++) {


                for (int corner = 0; corner < 4; corner++) {


                    // Corners 0 to 3 map to (i, band), (i + 1, band), (i + 1, band + 1) and (i,
                    // band + 1), making one quad per cell.
                    int ii = i + ((corner == 1 || corner == 2) ? 1 : 0);
                    int k = band + (corner >= 2 ? 1 : 0);
                    double angle = ii * TAU / RING;
                    // At `along` 0 every inner corner collapses to the burst centre, so the inner
                    // band forms a fan.
                    double out = reach * (1.0 + 0.12 * wave(angle, b.skirtPhases(), 0)) * along[k];
                    double x = b.x() + Math.cos(angle) * out;
                    double z = b.z() + Math.sin(angle) * out;
                    double ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(x), Mth.floor(z));

                    // When the terrain height differs from the burst's y by more than 3 blocks,
                    // the burst's y is used instead.
                    if (Math.abs(ground - b.y()) > 3.0) {


                        ground = b.y();
                    }

                    double px = x - cam.x;
                    // The swirl is lifted 0.04 above the surface.
                    double py = ground + 0.04 - cam.y;
                    double pz = z - cam.z;
                    float u = (float) (ii / (double) RING * 3.0 + along[k] * 0.6 + turn);
                    float vv = (float) (along[k] * 1.2 + inward);
                    vertex(v, m, px, py, pz, u, vv, r, g, bl, alpha * fade[k] * near(px, py, pz));
                }
            }
        }
    }

    /** One skirt vertex on the ground, between the vent radius and the wavy outer reach, at the given height above the ground. */
    private static void skirtVertex(VertexConsumer v, org.joml.Matrix4f m, Vec3 cam, ClientLevel level, Burst b, double angle,
            double along, double height, double reach, float u, float vv, int shade, double alpha) {

        // The rim wobbles by up to 14% of the reach.
        double out = reach * (1.0 + 0.14 * wave(angle, b.skirtPhases(), 0));
        // `along` 0 lies at `r0` and 1 at the wobbled rim.
        double r = b.r0() + (out - b.r0()) * along;
        double x = b.x() + Math.cos(angle) * r;
        double z = b.z() + Math.sin(angle) * r;
        double ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(x), Mth.floor(z));

        // The skirt tolerates a height difference of 6 blocks, wider than the swirl's 3.
        if (Math.abs(ground - b.y()) > 6.0) {


            ground = b.y();
        }

        double px = x - cam.x;
        double py = ground + height - cam.y;
        double pz = z - cam.z;
        vertex(v, m, px, py, pz, u, vv, (int) (shade * BODY[0]), (int) (shade * BODY[1]), (int) (shade * BODY[2]),
                alpha * near(px, py, pz));
    }

    /** Fades geometry out within a few blocks of the camera. */
    private static double near(double x, double y, double z) {

        // Zero within 1.5 blocks of the camera, rising to full at 4.5 blocks.
        return smooth((Math.sqrt(x * x + y * y + z * z) - 1.5) / 3.0);
    }

    private static void vertex(VertexConsumer v, org.joml.Matrix4f m, double x, double y, double z, float u, double vv, int r, int g, int b, double alpha) {

        // Alpha is scaled to 0–255 and clamped. Light is full bright because the light level is
        // already baked into the colour by `shade`, and the normal points up.
        v.addVertex(m, (float) x, (float) y, (float) z).setColor(r, g, b, Math.clamp((int) (alpha * 255.0), 0, 255))
                .setUv(u, (float) vv).setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT).setNormal(0, 1, 0);
    }
}
