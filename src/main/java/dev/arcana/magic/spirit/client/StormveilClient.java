package dev.arcana.magic.spirit.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.client.MagicClient;
import dev.arcana.magic.client.hud.HudElements;
import dev.arcana.magic.client.hud.HudLayout;
import dev.arcana.magic.fire.client.FireGeometry;
import dev.arcana.magic.realms.RealmTravel;
import dev.arcana.magic.spirit.StormveilSteppe;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * The thunderstorm over the Stormveil Steppe on the client: the storm's strength where the player stands (open sky
 * turns it up, cover keeps it partial), a dark curtain wall where the steppe ends, a rolling cloud deck overhead, rain
 * around the player, forked lightning with delayed thunder, thick fog, and a HUD vignette with a heartbeat while the
 * player's maximum magicule is low inside the steppe.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class StormveilClient {

    private StormveilClient() {
    }

    static final String FEATURE = "Stormveil Steppe (client)";

    static final ResourceLocation VEINS = ResourceLocation.fromNamespaceAndPath("arcana",
            "textures/gui/magicule_poison.png");

    static final int DECK = 0x232838;
    static final int DECK_HIGH = 0x2C3044;
    static final int DECK_GLOW = 0x6A4CC0;
    static final int LIT = 0xB8A8FF;
    static final int RAIN = 0xB4C0D4;
    static final int CURTAIN = 0x262D3A;
    static final int CORE = 0xF2EEFF;
    static final int BOLT = 0x9A86FF;

    /** The deck's rendered radius — a storm rolling far out past the grounded horizon. */
    static final double DECK_RADIUS = 190.0;

    /** Metres of deck altitude above the world surface. */
    static final double DECK_LIFT = 40.0;

    /** Far fog distance at full storm strength. */
    static final double FOG_FAR = 46.0;

    static final int STREAKS = 520;
    static final int CELL = 8;
    static final int CELLS = 13;
    static final double BOX = 44.0;
    static final double RAIN_TOP = 18.0;              // metres above the eye where streaks are born
    static final double RAIN_DEPTH = 30.0;

    private static double storm;                      // 0..1 storm system strength under the player
    private static double stormO;
    private static double poison;                     // 0..1 poison vignette ramp
    private static double poisonO;
    private static double flash;
    private static double flashO;

    private static long nextBolt = -1;
    private static long nextBeat;
    private static int boltSeq;
    private static int struck;

    private static final List<Bolt> BOLTS = new ArrayList<>();
    private static final List<double[]> THUNDER = new ArrayList<>(); // {time, x, y, z, near, pitch}
    private static final List<Vec3> EDGES = new ArrayList<>();
    private static long edgesAt = -1_000_000L;

    private static ClientLevel level;

    private record Bolt(Vec3 top, Vec3 ground, int seed, long born) {
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Guard.run(FEATURE, StormveilClient::update);
    }

    private static void update() {
        Minecraft mc = Minecraft.getInstance();
        // On a level change all state is dropped, so bolts, thunder and edges from the previous
        // level never carry over.
        if (mc.level != level) {
            clear();
        }
        level = mc.level;
        LocalPlayer player = mc.player;
        if (level == null || player == null || mc.isPaused()) {
            return;
        }
        long now = level.getGameTime();
        boolean spirit = level.dimension().equals(RealmTravel.SPIRIT);
        BlockPos eye = BlockPos.containing(player.getEyePosition());
        boolean inside = spirit && level.getBiome(eye).is(StormveilSteppe.STEPPE);
        // Without open sky above the eye the storm is felt only partly.
        double exposure = level.canSeeSky(eye) ? 1.0 : 0.35;

        stormO = storm;
        // The storm eases 6% of the remaining gap each tick. Under cover it settles at 0.35, below
        // the 0.3 needed for splashes and well above the 0.15 needed for lightning.
        storm += ((inside ? exposure : 0.0) - storm) * 0.06;
        // The storm snaps to exactly zero so the renderers' 0.004 cut-offs stop drawing instead of
        // chasing an endless tail.
        if (storm < 0.001) {
            storm = 0.0;
        }

        // The poison ramps in and out smoothly; a heartbeat sounds while it is strong.
        boolean poisoned = inside && player.isAlive() && !player.isCreative() && !player.isSpectator()
                && MagicClient.INSTANCE.number("maxMagicule") < 5000.0;
        poisonO = poison;
        // The poison moves 8% of the way towards its target each tick. The heartbeat starts once
        // it passes 0.3.
        poison += ((poisoned ? 1 : 0) - poison) * 0.08;
        if (poison > 0.3 && now >= nextBeat) {
            level.playLocalSound(player.getX(), player.getY(), player.getZ(), SoundEvents.WARDEN_HEARTBEAT,
                    SoundSource.PLAYERS, (float) (0.9 * poison), 1.0F, false);
            // Beats fall 20 to 24 ticks apart, varied by now % 5.
            nextBeat = now + 20 + (now % 5);
        }

        // The wall follows the player (rebuilt once a second — it is a handful of biome probes).
        if (spirit && now - edgesAt >= 20) {
            edgesAt = now;
            edges(player.position());
        }
        if (!spirit) {
            EDGES.clear();
        }

        flashO = flash;
        flash *= 0.72;
        // Lightning also runs outside the steppe while a wall is visible, so strikes show beyond
        // the edge.
        if (storm > 0.15 || !EDGES.isEmpty()) {
            lightning(player.position(), now);
        }

        // Bolts live 16 ticks, long enough for flicker() to reach its last drawn value of 0.07 at
        // about age 14.
        BOLTS.removeIf(b -> now - b.born > 16);
        Iterator<double[]> it = THUNDER.iterator();
        while (it.hasNext()) {
            double[] t = it.next();
            if (now >= t[0]) {
                level.playLocalSound(t[1], t[2], t[3], SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER,
                        16.0F, (float) t[5], false);
                if (t[4] > 0) {
                    level.playLocalSound(t[1], t[2], t[3], SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.WEATHER,
                            5.0F, (float) t[5] + 0.1F, false);
                }
                it.remove();
            }
        }

        if (storm > 0.3) {
            splash(player.position(), now);
        }
    }

    /** Rain splashes on the ground around the player, and an occasional patter of rain sound. */
    private static void splash(Vec3 at, long now) {
        RandomSource random = level.random;
        // The splash count scales with the storm, up to 14 per tick. Spots more than 12 blocks
        // above or below the player are skipped.
        int n = (int) (14 * storm);
        for (int i = 0; i < n; i++) {
            int x = Mth.floor(at.x + random.nextGaussian() * 6);
            int z = Mth.floor(at.z + random.nextGaussian() * 6);
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
            if (Math.abs(y - at.y) > 12) {
                continue;
            }
            level.addParticle(ParticleTypes.RAIN,
                    x + random.nextDouble(), y + 0.05, z + random.nextDouble(), 0, 0, 0);
        }
        // The patter under the hood — rare, scaled, never an orchestra.
        if (now % 3 == 0 && random.nextFloat() < 0.5 * storm) {
            int x = Mth.floor(at.x + random.nextGaussian() * 5);
            int z = Mth.floor(at.z + random.nextGaussian() * 5);
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
            level.playLocalSound(x + 0.5, y, z + 0.5, SoundEvents.WEATHER_RAIN, SoundSource.WEATHER,
                    (float) (0.25 * storm), 1.0F, false);
        }
    }

    /**
     * Sample a grid around the player and keep every steppe cell that borders a foreign biome — the storm ends where
     * the steppe does.
     */
    private static void edges(Vec3 at) {
        EDGES.clear();
        int ox = Mth.floor(at.x / CELL);
        int oz = Mth.floor(at.z / CELL);
        // The grid has one extra ring of samples on each side, 2 * CELLS + 3 cells across. Every
        // inner cell checked in the second pass then has four neighbours to compare with.
        boolean[][] steppe = new boolean[2 * CELLS + 3][2 * CELLS + 3];
        boolean[][] known = new boolean[2 * CELLS + 3][2 * CELLS + 3];
        for (int i = 0; i < steppe.length; i++) {
            for (int k = 0; k < steppe.length; k++) {
                int x = (ox + i - CELLS - 1) * CELL + CELL / 2;
                int z = (oz + k - CELLS - 1) * CELL + CELL / 2;
                BlockPos pos = new BlockPos(x, 64, z);
                // Cells in unloaded chunks stay unknown rather than non-steppe. A loading boundary
                // therefore never counts as an edge of the steppe.
                if (!level.hasChunkAt(pos)) {
                    continue;
                }
                known[i][k] = true;
                steppe[i][k] = level.getBiome(pos).is(StormveilSteppe.STEPPE);
            }
        }
        for (int i = 1; i < steppe.length - 1; i++) {
            for (int k = 1; k < steppe.length - 1; k++) {
                if (!known[i][k] || !steppe[i][k]) {
                    continue;
                }
                // Only known non-steppe neighbours mark an edge. An unknown neighbour never adds
                // wall.
                boolean edge = known[i - 1][k] && !steppe[i - 1][k]
                        || known[i + 1][k] && !steppe[i + 1][k]
                        || known[i][k - 1] && !steppe[i][k - 1]
                        || known[i][k + 1] && !steppe[i][k + 1];
                if (edge) {
                    int x = (ox + i - CELLS - 1) * CELL + CELL / 2;
                    int z = (oz + k - CELLS - 1) * CELL + CELL / 2;
                    EDGES.add(new Vec3(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), z));
                }
            }
        }
    }

    private static void lightning(Vec3 at, long now) {
        if (nextBolt < 0) {
            nextBolt = now + 20;
        }
        if (now < nextBolt) {
            return;
        }
        // The seed mixes the game time with a running counter, so two strikes on the same tick
        // still get different shapes.
        int seed = (int) (now * 7919 + boltSeq++ * 104729);
        // The next strike comes 24 to 104 ticks later, since the hash is scaled by 80 and the hash
        // is assumed to lie in 0..1.
        nextBolt = now + 24 + (long) (ArtsGeometry.hash(seed, 1) * 80);
        // The code tries up to six hashed spots 30 to 140 m away. If none is loaded steppe,
        // nothing strikes this round, but nextBolt has already moved on.
        for (int attempt = 0; attempt < 6; attempt++) {
            double a = ArtsGeometry.hash(seed, 10 + attempt) * Math.PI * 2;
            double d = 30 + 110 * ArtsGeometry.hash(seed, 20 + attempt);
            int x = Mth.floor(at.x + Math.cos(a) * d);
            int z = Mth.floor(at.z + Math.sin(a) * d);
            BlockPos pos = new BlockPos(x, 64, z);
            if (!level.hasChunkAt(pos) || !level.getBiome(pos).is(StormveilSteppe.STEPPE)) {
                continue;
            }
            double ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
            Vec3 foot = new Vec3(x + 0.5, ground, z + 0.5);
            Vec3 top = new Vec3(foot.x + (ArtsGeometry.hash(seed, 30) - 0.5) * 24.0,
                    deck(foot) + 2.0,
                    foot.z + (ArtsGeometry.hash(seed, 31) - 0.5) * 24.0);
            BOLTS.add(new Bolt(top, foot, seed, now));
            struck++;
            // The flash fades with distance: a strike at 30 m gives 0.81 and one at 140 m gives
            // 0.125. It is halved when only the wall is present and the storm overhead is weak.
            flash = Math.max(flash, (1.0 - d / 160.0) * (storm > 0.1 ? 1.0 : 0.5));
            // Thunder arrives d/17 ticks after the flash; near strikes add an impact sound.
            double delay = d / 17.0;
            // The fields are {time, x, y, z, near, pitch}, matching the THUNDER layout. The delay
            // puts a 140 m strike about 8 ticks after its flash.
            THUNDER.add(new double[]{now + delay, foot.x, foot.y + 10.0, foot.z, d < 60 ? 1.0 : 0.0,
                    0.7 + 0.3 * ArtsGeometry.hash(seed, 40)});
            return;
        }
    }

    /** Altitude of the storm deck above a point: DECK_LIFT over the ground, but never below y=100. */
    private static double deck(Vec3 at) {
        int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(at.x), Mth.floor(at.z));
        // The floor of y = 100 keeps the deck above low ground. The wall, sheets and bolt tops all
        // share this height.
        return Math.max(100.0, ground + DECK_LIFT);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    private static void clear() {
        flashO = flash = poisonO = poison = stormO = storm = 0;
        BOLTS.clear();
        THUNDER.clear();
        EDGES.clear();
        edgesAt = -1_000_000L;
        nextBolt = -1;
    }

    /**
     * Draws the storm sky dome after the sky, and the wall, deck, rain and bolts after the weather. The dome pulses
     * with the strikes.
     */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        boolean sky = event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY;
        if (!sky && event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER || level == null) {
            return;
        }
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double s = Mth.lerp(partial, stormO, storm);
        if (sky) {
            if (s >= 0.004) {
                GuardClient.draw(FEATURE, event.getPoseStack(), () -> sky(event, partial, s));
            }
            return;
        }
        if (s >= 0.004 || !EDGES.isEmpty() || !BOLTS.isEmpty()) {
            GuardClient.draw(FEATURE, event.getPoseStack(), () -> draw(event, partial, s));
        }
    }

    private static void sky(RenderLevelStageEvent event, float partial, double s) {
        var buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        Matrix4f m = new Matrix4f(event.getModelViewMatrix());
        // The dome takes its colors from the current fog, so its horizon blends into the fogged
        // world.
        float[] fog = RenderSystem.getShaderFogColor();
        int horizon = rgb(fog[0], fog[1], fog[2]);
        int top = rgb(fog[0] * 0.45F, fog[1] * 0.45F, fog[2] * 0.5F);
        double lit = Mth.lerp(partial, flashO, flash);
        // The fog is pushed out so the 60 m dome is not hidden by the storm's own short fog.
        withFog(512.0F, 1024.0F, () -> {
            VertexConsumer v = buffers.getBuffer(FireGeometry.Materials.SHEET);
            dome(v, m, horizon, top, 0.96 * s);
            buffers.endBatch(FireGeometry.Materials.SHEET);
            if (lit > 0.01) {
                v = buffers.getBuffer(FireGeometry.Materials.SHEET_ADD);
                dome(v, m, LIT, 0x5A4C8C, 0.28 * lit * s);
                buffers.endBatch(FireGeometry.Materials.SHEET_ADD);
            }
        });
    }

    /** The dome by latitude bands with vertical color — the horizon wearing the fog, darker towards the top. */
    private static void dome(VertexConsumer v, Matrix4f m, int horizon, int top, double alpha) {
        // Latitude bands from -20° (the underside) up to 90° (the roof), colored by how high they stand.
        int bands = 8;
        int segments = 24;
        double radius = 60.0;
        for (int b = 0; b < bands; b++) {
            double p0 = Math.toRadians(-20 + 110.0 * b / bands);
            double p1 = Math.toRadians(-20 + 110.0 * (b + 1) / bands);
            int c0 = ArtsGeometry.mix(horizon, top, ArtsGeometry.smooth(Math.max(0, Math.sin(p0)) * 1.6));
            int c1 = ArtsGeometry.mix(horizon, top, ArtsGeometry.smooth(Math.max(0, Math.sin(p1)) * 1.6));
            for (int k = 0; k < segments; k++) {
                double a0 = Math.PI * 2 * k / segments;
                double a1 = Math.PI * 2 * (k + 1) / segments;
                ArtsGeometry.vertex(v, m, onDome(radius, p0, a0), 0, 0, c0, alpha);
                ArtsGeometry.vertex(v, m, onDome(radius, p0, a1), 1, 0, c0, alpha);
                ArtsGeometry.vertex(v, m, onDome(radius, p1, a1), 1, 1, c1, alpha);
                ArtsGeometry.vertex(v, m, onDome(radius, p1, a0), 0, 1, c1, alpha);
            }
        }
    }

    private static Vec3 onDome(double radius, double pitch, double yaw) {
        return new Vec3(Math.cos(pitch) * Math.cos(yaw) * radius,
                Math.sin(pitch) * radius,
                Math.cos(pitch) * Math.sin(yaw) * radius);
    }

    private static int rgb(float r, float g, float b) {
        return (Mth.clamp((int) (r * 255), 0, 255) << 16)
                | (Mth.clamp((int) (g * 255), 0, 255) << 8)
                | Mth.clamp((int) (b * 255), 0, 255);
    }

    /** Pushes the shader fog out to at least start/end while body runs, then restores it. */
    private static void withFog(float start, float end, Runnable body) {
        float oldStart = RenderSystem.getShaderFogStart();
        float oldEnd = RenderSystem.getShaderFogEnd();
        try {
            // Math.max only ever pushes the fog further away; it never pulls it closer.
            RenderSystem.setShaderFogStart(Math.max(oldStart, start));
            RenderSystem.setShaderFogEnd(Math.max(oldEnd, end));
            body.run();
        } finally {
            RenderSystem.setShaderFogStart(oldStart);
            RenderSystem.setShaderFogEnd(oldEnd);
        }
    }

    private static void draw(RenderLevelStageEvent event, float partial, double s) {
        Minecraft mc = Minecraft.getInstance();
        Vec3 cam = event.getCamera().getPosition();
        Quaternionf rotation = event.getCamera().rotation();
        Matrix4f m = event.getPoseStack().last().pose();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        double now = (double) level.getGameTime() + partial;
        double lit = Mth.lerp(partial, flashO, flash);
        Vec3 wind = wind(now);

        // The curtain wall at the steppe's edge.
        RenderType body = ArtsGeometry.PASSES[0];
        VertexConsumer v = buffers.getBuffer(body);
        wall(v, m, cam, now, s);
        buffers.endBatch(body);

        // The storm deck and its glow, drawn with the fog pushed out so the far deck stays visible.
        if (s > 0.004) {
            withFog(36.0F, 260.0F, () -> {
                VertexConsumer deck = buffers.getBuffer(body);
                deck(deck, m, cam, now, s, wind);
                buffers.endBatch(body);
                RenderType mist = ArtsGeometry.PASSES[22];
                deck = buffers.getBuffer(mist);
                deckGlow(deck, m, cam, now, s, wind);
                if (lit > 0.01) {
                    deckLight(deck, m, cam, now, s * lit);
                }
                buffers.endBatch(mist);
            });
        }

        // Rain streaks around the camera.
        if (s > 0.004) {
            RenderType streaks = ArtsGeometry.PASSES[2];
            v = buffers.getBuffer(streaks);
            rain(v, m, cam, now, s, wind);
            buffers.endBatch(streaks);
        }

        if (!BOLTS.isEmpty()) {
            withFog(110.0F, 480.0F, () -> {
                RenderType light = ArtsGeometry.PASSES[14];
                VertexConsumer bolts = buffers.getBuffer(light);
                for (Bolt b : BOLTS) {
                    bolt(bolts, m, cam, b, now);
                }
                buffers.endBatch(light);
                RenderType glow = ArtsGeometry.PASSES[13];
                bolts = buffers.getBuffer(glow);
                for (Bolt b : BOLTS) {
                    flashes(bolts, m, rotation, cam, b, now);
                }
                buffers.endBatch(glow);
            });
        }
    }

    /** The wind, slowly changing its mind — one direction for cloud drift and the rain's slant. */
    private static Vec3 wind(double now) {
        double a = 2.1 + 0.9 * Math.sin(now * 0.0021) + 0.35 * Math.sin(now * 0.0073 + 1.3);
        return new Vec3(Math.cos(a), 0, Math.sin(a));
    }

    /** Two deck layers at different drifts and heights — parallax in the clouds. */
    private static void deck(VertexConsumer v, Matrix4f m, Vec3 cam, double now, double s, Vec3 wind) {
        sheet(v, m, cam, now, wind, 0.0, 52.0, 0.055, DECK, s * 0.92);
        sheet(v, m, cam, now, new Vec3(-wind.z, 0, wind.x), 4.5, 37.0, 0.03, DECK_HIGH, s * 0.8);
    }

    /** A pulsing violet glow layer drifting against the wind inside the deck. */
    private static void deckGlow(VertexConsumer v, Matrix4f m, Vec3 cam, double now, double s, Vec3 wind) {
        double pulse = 0.75 + 0.25 * Math.sin(now * 0.05) * Math.sin(now * 0.017 + 1.1);
        sheet(v, m, cam, now, wind.scale(-1), 2.0, 29.0, 0.07, DECK_GLOW, s * 0.24 * pulse);
    }

    /**
     * One undulating cloud sheet centred on the camera: a polar grid that heaves with time, rises slightly outwards,
     * fades towards its rim and scrolls its texture along the drift.
     */
    private static void sheet(VertexConsumer v, Matrix4f m, Vec3 cam, double now, Vec3 drift, double lift, double scale,
            double speed, int color, double strength) {
        double base = deck(cam) + lift;
        int rings = 15;
        int segments = 32;
        double shift = now * speed;
        Vec3[][] grid = new Vec3[rings + 1][segments + 1];
        double[][] alpha = new double[rings + 1][segments + 1];
        for (int r = 0; r <= rings; r++) {
            double rr = DECK_RADIUS * r / rings;
            for (int k = 0; k <= segments; k++) {
                double a = Math.PI * 2 * k / segments;
                double wx = cam.x + Math.cos(a) * rr;
                double wz = cam.z + Math.sin(a) * rr;
                double heave = 3.2 * Math.sin(wx * 0.045 + now * 0.011 + lift) * Math.cos(wz * 0.05 - now * 0.009)
                        + 1.8 * Math.sin((wx + wz) * 0.08 + now * 0.02 + lift * 0.7);
                // The vertices are camera-relative and rise 0.04 m per metre outwards, so the rim
                // at 190 m sits 7.6 m higher.
                grid[r][k] = new Vec3(wx, base + heave + rr * 0.04, wz).subtract(cam);
                // Alpha stays full out to 20% of the radius and then fades to zero at the rim,
                // assuming smooth clamps to 0..1.
                alpha[r][k] = strength * (1.0 - ArtsGeometry.smooth((double) r / rings * 1.25 - 0.25));
            }
        }
        for (int r = 0; r < rings; r++) {
            for (int k = 0; k < segments; k++) {
                Vec3 a = grid[r][k];
                Vec3 b = grid[r][k + 1];
                Vec3 c = grid[r + 1][k + 1];
                Vec3 d = grid[r + 1][k];
                ArtsGeometry.vertex(v, m, a, (a.x + cam.x - drift.x * shift) / scale,
                        (a.z + cam.z - drift.z * shift) / scale, color, alpha[r][k]);
                ArtsGeometry.vertex(v, m, b, (b.x + cam.x - drift.x * shift) / scale,
                        (b.z + cam.z - drift.z * shift) / scale, color, alpha[r][k + 1]);
                ArtsGeometry.vertex(v, m, c, (c.x + cam.x - drift.x * shift) / scale,
                        (c.z + cam.z - drift.z * shift) / scale, color, alpha[r + 1][k + 1]);
                ArtsGeometry.vertex(v, m, d, (d.x + cam.x - drift.x * shift) / scale,
                        (d.z + cam.z - drift.z * shift) / scale, color, alpha[r + 1][k]);
            }
        }
    }

    /** A flash of light under the deck that fades to nothing at the deck's edge. */
    private static void deckLight(VertexConsumer v, Matrix4f m, Vec3 cam, double now, double a) {
        double base = deck(cam) - 0.4;
        int rings = 7;
        int segments = 20;
        for (int r = 0; r < rings; r++) {
            for (int k = 0; k < segments; k++) {
                double r0 = DECK_RADIUS * r / rings;
                double r1 = DECK_RADIUS * (r + 1) / rings;
                double a0 = Math.PI * 2 * k / segments;
                double a1 = Math.PI * 2 * (k + 1) / segments;
                double f0 = a * 0.55 * (1.0 - (double) r / rings);
                double f1 = a * 0.55 * (1.0 - (double) (r + 1) / rings);
                ArtsGeometry.vertex(v, m, new Vec3(Math.cos(a0) * r0, base - cam.y, Math.sin(a0) * r0), r0 / 40.0, a0,
                        LIT, f0);
                ArtsGeometry.vertex(v, m, new Vec3(Math.cos(a1) * r0, base - cam.y, Math.sin(a1) * r0), r0 / 40.0, a1,
                        LIT, f0);
                ArtsGeometry.vertex(v, m, new Vec3(Math.cos(a1) * r1, base - cam.y, Math.sin(a1) * r1), r1 / 40.0, a1,
                        LIT, f1);
                ArtsGeometry.vertex(v, m, new Vec3(Math.cos(a0) * r1, base - cam.y, Math.sin(a0) * r1), r1 / 40.0, a0,
                        LIT, f1);
            }
        }
    }

    /**
     * Rain around the player: hashed streaks scrolled by time (nothing stored), wrapped into a box around the camera,
     * slanted by the wind, and skipped below the ground.
     */
    private static void rain(VertexConsumer v, Matrix4f m, Vec3 cam, double now, double s, Vec3 wind) {
        Vec3 slant = new Vec3(wind.x * 0.55, -1.0, wind.z * 0.55);
        for (int i = 0; i < STREAKS; i++) {
            double speed = 1.1 + 0.7 * ArtsGeometry.hash(i, 1);    // blocks per tick
            double length = 1.3 + 1.1 * ArtsGeometry.hash(i, 2);
            // Each streak restarts its fall every RAIN_DEPTH metres; the hashed offset staggers
            // them so they do not all restart on the same tick. A streak with speed 1.5 at time
            // 100 and offset 0 has fallen 150 % 30 = 0, so it is back at RAIN_TOP.
            double fall = (now * speed + ArtsGeometry.hash(i, 3) * RAIN_DEPTH) % RAIN_DEPTH;
            double y = cam.y + RAIN_TOP - fall;
            double x = wrapAround(ArtsGeometry.hash(i, 4) * BOX + slant.x * fall, cam.x, BOX);
            double z = wrapAround(ArtsGeometry.hash(i, 5) * BOX + slant.z * fall, cam.z, BOX);
            int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(x), Mth.floor(z));
            if (y < ground) {
                continue;
            }
            Vec3 head = new Vec3(x, y, z).subtract(cam);
            Vec3 tail = head.subtract(slant.normalize().scale(length));
            // Fades out towards the edge of the box so streaks do not pop where they wrap around.
            double fade = 1.0 - ArtsGeometry.smooth((head.length() - 14.08) / (BOX / 5));
            if (fade <= 0.01) {
                continue;
            }
            ArtsGeometry.ribbon(v, m, List.of(tail, head), t -> 0.022,
                    t -> s * 0.5 * fade * Math.sin(Math.PI * Math.max(0.15, t)), RAIN, 0, 1);
        }
    }

    private static double wrapAround(double value, double camera, double box) {
        // Shifts value by whole multiples of box until it lies within half a box of the camera.
        // With box 44, camera 100 and value 10: round(90 / 44) = 2, so the result is 98. Streaks
        // therefore tile endlessly as the camera moves.
        return value + box * Math.round((camera - value) / box);
    }

    /**
     * One forked lightning stroke: a jagged trunk from the deck to the ground and a few branching forks, all tapered
     * ribbons dimmed by the flicker.
     */
    private static void bolt(VertexConsumer v, Matrix4f m, Vec3 cam, Bolt b, double now) {
        double a = now - b.born;
        double f = flicker(a);
        if (f <= 0.01) {
            return;
        }
        List<Vec3> main = channel(b.top, b.ground, b.seed, 14, 1.6);
        draw(v, m, cam, main, f, 1.0);
        int forks = 2 + (int) (ArtsGeometry.hash(b.seed, 50) * 3);
        for (int k = 0; k < forks; k++) {
            // The fork starts between point 2 and point size - 4 of the trunk. With the trunk's 15
            // points that is 2..11, keeping forks off both ends.
            int at = 2 + (int) (ArtsGeometry.hash(b.seed, 60 + k) * (main.size() - 5));
            Vec3 from = main.get(at);
            double ang = ArtsGeometry.hash(b.seed, 70 + k) * Math.PI * 2;
            double reach = 5.0 + 9.0 * ArtsGeometry.hash(b.seed, 80 + k);
            Vec3 to = from.add(Math.cos(ang) * reach, -(4.0 + 10.0 * ArtsGeometry.hash(b.seed, 90 + k)),
                    Math.sin(ang) * reach);
            draw(v, m, cam, channel(from, to, b.seed * 31 + k, 6, 1.2), f * 0.7, 0.6);
        }
    }

    private static void draw(VertexConsumer v, Matrix4f m, Vec3 cam, List<Vec3> world, double f, double scale) {
        ArrayList<Vec3> points = new ArrayList<>(world.size());
        for (Vec3 p : world) {
            points.add(p.subtract(cam));
        }
        ArtsGeometry.ribbon(v, m, points, t -> 0.45 * scale, t -> 0.4 * f, BOLT, 0, 1);
        ArtsGeometry.ribbon(v, m, points, t -> 0.11 * scale, t -> 0.95 * f, CORE, 0, 1);
    }

    /** A jagged path between two points: near-straight segments with sideways hops, hashed so it never redraws. */
    private static List<Vec3> channel(Vec3 a, Vec3 b, int seed, int n, double jag) {
        ArrayList<Vec3> out = new ArrayList<>(n + 1);
        Vec3 span = b.subtract(a);
        for (int i = 0; i <= n; i++) {
            double t = (double) i / n;
            // The ends get no offset, so the channel meets its top and ground exactly. The jag
            // grows with length: a 120 m span jags 3 times jag.
            double off = (i == 0 || i == n) ? 0 : jag * (1.0 + span.length() / 60.0);
            out.add(a.add(span.scale(t))
                    .add((ArtsGeometry.hash(seed, i) - 0.5) * off * 2, (ArtsGeometry.hash(seed, i + 40) - 0.5) * off * 0.5,
                            (ArtsGeometry.hash(seed, i + 80) - 0.5) * off * 2));
        }
        return out;
    }

    /** Bright, dim, bright, dark, and a dying echo: the classic neon stutter in one curve. */
    private static double flicker(double age) {
        if (age < 2) {
            return 1.0;
        }
        if (age < 3) {
            return 0.3;
        }
        if (age < 5) {
            return 0.9;
        }
        if (age < 6.5) {
            return 0.25;
        }
        return Math.max(0, 1.0 - (age - 6.5) / 8.0) * 0.7;
    }

    /** The discharge: a soft glow where the bolt leaves the deck and a brighter one where it strikes the ground. */
    private static void flashes(VertexConsumer v, Matrix4f m, Quaternionf rotation, Vec3 cam, Bolt b, double now) {
        double f = flicker(now - b.born);
        if (f <= 0.01) {
            return;
        }
        ArtsGeometry.glow(v, m, rotation, b.top.subtract(cam), 9.0, LIT, 0.35 * f);
        ArtsGeometry.glow(v, m, rotation, b.ground.subtract(cam).add(0, 0.6, 0), 4.5, CORE, 0.7 * f);
    }

    /**
     * The curtain wall at the steppe's edge: one quad per edge cell from the terrain up to the deck, facing the
     * camera, fading towards the top and with distance, its texture scrolling downwards.
     */
    private static void wall(VertexConsumer v, Matrix4f m, Vec3 cam, double now, double s) {
        if (EDGES.isEmpty()) {
            return;
        }
        double top = deck(cam);
        for (Vec3 e : EDGES) {
            Vec3 rel = e.subtract(cam);
            double flat = Math.hypot(rel.x, rel.z);
            // Edges almost under the camera are skipped because the side vector would divide by a
            // near-zero distance.
            if (flat < 2) {
                continue;
            }
            // Wall quads are fully visible to 70 m and gone by 104 m.
            double fade = 1.0 - ArtsGeometry.smooth((flat - 70.0) / 34.0);
            if (fade <= 0.01) {
                continue;
            }
            // Slightly wider than a cell so neighbouring quads overlap.
            Vec3 side = new Vec3(-rel.z / flat, 0, rel.x / flat).scale(CELL * 0.62);
            double a = 0.62 * fade * (1.0 - 0.35 * s); // the wall fades a little as the storm overhead thickens
            double fall = now * 0.07;

            Vec3 b0 = rel.subtract(side);
            Vec3 b1 = rel.add(side);
            double h = top - e.y;
            ArtsGeometry.vertex(v, m, b0, 0, fall + h / 26.0, CURTAIN, a);
            ArtsGeometry.vertex(v, m, b1, 1, fall + h / 26.0, CURTAIN, a);
            ArtsGeometry.vertex(v, m, b1.add(0, h, 0), 1, fall, CURTAIN, a * 0.35);
            ArtsGeometry.vertex(v, m, b0.add(0, h, 0), 0, fall, CURTAIN, a * 0.35);
        }
    }

    /** Pulls the fog in towards FOG_FAR as the storm strengthens. */
    @SubscribeEvent
    public static void fog(ViewportEvent.RenderFog event) {
        double s = Mth.lerp(event.getPartialTick(), stormO, storm);
        if (s <= 0.004) {
            return;
        }
        Guard.run(FEATURE, () -> {
            float vanilla = event.getFarPlaneDistance();
            // The far plane is only ever shortened to FOG_FAR, never lengthened. At s = 0.5 with a
            // 192 m vanilla far plane, the far plane is 119 m.
            float far = (float) Mth.lerp(s, vanilla, Math.min(vanilla, FOG_FAR));
            if (event.getMode() == FogRenderer.FogMode.FOG_SKY) {
                event.setNearPlaneDistance(0);
                event.setFarPlaneDistance(far * 0.85F);
            } else {
                float near = event.getNearPlaneDistance();
                // The near plane only moves inward, towards 8% of the far plane.
                event.setNearPlaneDistance((float) Math.min(near, Mth.lerp(s, near, far * 0.08F)));
                event.setFarPlaneDistance(far);
            }
            // Cancelling makes the changed fog distances take effect.
            event.setCanceled(true);
        });
    }

    @SubscribeEvent
    public static void fogColor(ViewportEvent.ComputeFogColor event) {
        double s = Mth.lerp(event.getPartialTick(), stormO, storm);
        if (s <= 0.004) {
            return;
        }
        double lit = Mth.lerp(event.getPartialTick(), flashO, flash) * s;
        // At full storm, 85% of the fog color is replaced with the dark blue-grey, and lightning
        // brightens it.
        double k = s * 0.85;
        event.setRed((float) (event.getRed() * (1 - k) + 0.085 * k + 0.32 * lit));
        event.setGreen((float) (event.getGreen() * (1 - k) + 0.095 * k + 0.30 * lit));
        event.setBlue((float) (event.getBlue() * (1 - k) + 0.130 * k + 0.42 * lit));
    }

    /** The poison on screen: a pulsing veins overlay laid over the whole view. */
    @SubscribeEvent
    public static void layers(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.CAMERA_OVERLAYS,
                ResourceLocation.fromNamespaceAndPath("arcana", "magicule_poison"),
                (graphics, delta) -> GuardClient.draw(FEATURE, graphics.pose(), () -> {
                    double p = Mth.lerp(delta.getGameTimeDeltaPartialTick(false), poisonO, poison);
                    if (p <= 0.01 || level == null) {
                        return;
                    }
                    float opacity = HudLayout.opacity(HudElements.MAGICULE_POISON_VEINS);
                    if (opacity <= 0) {
                        return;
                    }
                    // A pulse once a second: a quick rise, then a slow fall.
                    double now = (double) level.getGameTime() + delta.getGameTimeDeltaPartialTick(false);
                    double beat = (now % 20) / 20.0;
                    // The pulse rises over the first 3 ticks of every 20 and then falls over the
                    // remaining 17.
                    double pulse = beat < 0.15 ? beat / 0.15 : 1 - (beat - 0.15) / 0.85;
                    float alpha = (float) (p * (0.5 + 0.4 * pulse)) * opacity;

                    int w = graphics.guiWidth();
                    int h = graphics.guiHeight();
                    RenderSystem.enableBlend();
                    RenderSystem.defaultBlendFunc();
                    graphics.setColor(1.0F, 1.0F, 1.0F, alpha);
                    graphics.blit(VEINS, 0, 0, w, h, 0.0F, 0.0F, 512, 512, 512, 512);
                    // The color and blend are reset so later GUI layers are not tinted or faded.
                    graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
                    RenderSystem.disableBlend();
                }));
    }

    public static Map<String, Object> debug() {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("storm", Math.round(storm * 100) / 100.0);
        out.put("poison", Math.round(poison * 100) / 100.0);
        out.put("bolts", BOLTS.size());
        out.put("struck", struck);
        out.put("edges", EDGES.size());
        out.put("flash", Math.round(flash * 100) / 100.0);
        return out;
    }
}
