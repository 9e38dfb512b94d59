/*
 * Turns wave messages into short-lived client effects and draws them each frame. The receive
 * callback stores each wave in an insertion-ordered map, stamped with a local tick counter. The
 * tick handler advances that counter and prunes expired entries. The render handler draws the
 * nearest live waves in four additive and outline passes. Kind 10 waves also answer the rooted
 * query, and kind 12 waves only mark blocks as friendly. All state is dropped whenever the client
 * level changes, on logout and on resource reload.
 */
package dev.arcana.magic.beginner.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.beginner.BeginnerMenus;
import dev.arcana.magic.beginner.BeginnerVisuals;
import dev.arcana.magic.beginner.WebSnare;
import dev.arcana.magic.fire.client.FireGeometry;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Owns only client-side presentation state. */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class BeginnerClient {
    private BeginnerClient() {
    }

    /**
     * A received wave plus the local tick it counts as born at; age is always measured against the
     * local counter, not game time.
     */
    private record Live(BeginnerVisuals.Wave wave, long born) {
    }

    /**
     * Live waves keyed by wave id; a LinkedHashMap keeps insertion order, so the first key is the
     * oldest and is the one evicted when over the cap.
     */
    private static final Map<UUID, Live> LIVE = new LinkedHashMap<>();
    /**
     * Block positions mapped to the local tick at which their friendly mark expires.
     */
    private static final Map<BlockPos, Long> FRIENDLY = new HashMap<>();
    /**
     * The level the stored state belongs to; current() compares by identity and wipes everything
     * when it changes.
     */
    private static ClientLevel level;
    /**
     * Local tick counter; it only advances while a level exists and the game is unpaused, so
     * effects freeze while paused.
     */
    private static long ticks;
    /**
     * Number of waves drawn in the last frame's shape and outline passes, reported by debug().
     */
    private static int drawn;

    /**
     * Unit axes used as the two spanning vectors of circle planes: X with Y gives an upright ring,
     * X with Z a flat one.
     */
    private static final Vec3 X = new Vec3(1, 0, 0);
    private static final Vec3 Y = new Vec3(0, 1, 0);
    private static final Vec3 Z = new Vec3(0, 0, 1);
    private static final RenderType OUTLINE = FireGeometry.material("ore_ping_outline", "meteor_mesh", true, false);
    private static final RenderType ORE_GLOW = FireGeometry.material("ore_ping_glow", "light_orb", true, false);

    /**
     * Also clears the menu screen state, so menu and effects never outlive the level they came
     * from.
     */
    private static void clear() { LIVE.clear(); FRIENDLY.clear(); ticks = 0; level = null; drawn = 0; BeginnerMenuScreen.clear(); }
    /**
     * Called at the start of each entry point so stale state from a previous world is never used;
     * a null level means no world is loaded.
     */
    private static void current() {
        ClientLevel now = Minecraft.getInstance().level;
        if (now != level) { clear(); level = now; }
    }

    /**
     * Drops waves for other dimensions and waves that arrive with no level loaded.
     */
    private static void receive(BeginnerVisuals.Wave wave) {
        current();
        if (level == null || !level.dimension().location().equals(wave.dimension())) return;
        // Kind 12 only marks blocks as friendly for a while; it is never drawn.
        if (wave.kind() == 12) { wave.blocks().forEach(p -> FRIENDLY.put(p, ticks + wave.duration())); return; }
        // Back-date waves that arrived late so they stay in step with the server.
        long delay = Math.clamp(level.getGameTime() - wave.serverTick(), 0, wave.duration());
        // Example: serverTick 100, game time 105, duration 40 gives delay 5, so the wave starts
        // already 5 ticks old; a very late wave is clamped to its full duration and is pruned on
        // the next tick. A repeated id replaces the entry but keeps its original eviction
        // position.
        LIVE.put(wave.id(), new Live(wave, ticks - delay));
        while (LIVE.size() > 128) LIVE.remove(LIVE.keySet().iterator().next());
    }

    /**
     * True while any unexpired kind 10 wave targets this entity's UUID; WebSnare queries it on the
     * client.
     */
    private static boolean rooted(Entity e) {
        return LIVE.values().stream().anyMatch(l -> l.wave.kind() == 10
                && l.wave.target().equals(e.getUUID()) && ticks - l.born < l.wave.duration());
    }

    /**
     * The work is queued so the callbacks are registered on the main thread rather than during
     * parallel setup.
     */
    @SubscribeEvent public static void setup(FMLClientSetupEvent event) { event.enqueueWork(() -> {
        BeginnerVisuals.client(BeginnerClient::receive);
        BeginnerMenus.client(BeginnerMenuScreen::receive);
        WebSnare.client(BeginnerClient::rooted);
        // A block counts as friendly only for the local player, and only until its stored expiry
        // tick; an unknown position defaults to 0 and so is never friendly.
        WebSnare.clientFriendly((e, p) -> e == Minecraft.getInstance().player
                && FRIENDLY.getOrDefault(p, 0L) > ticks);
        // The snare block is given the cutout layer so that its transparent pixels are not drawn.
        ItemBlockRenderTypes.setRenderLayer(WebSnare.BLOCK, RenderType.cutout());
    }); }

    @SubscribeEvent public static void tick(ClientTickEvent.Post event) { Guard.run("Beginner magic (effects)", () -> {
        current();
        // Returning before ticks++ is what pauses every effect's age.
        if (level == null || Minecraft.getInstance().isPaused()) return;
        ticks++;
        // Prunes by the same counter the entries were stamped with; a wave lives until its age
        // exceeds its duration.
        FRIENDLY.values().removeIf(t -> t <= ticks);
        LIVE.values().removeIf(l -> ticks - l.born > l.wave.duration());
    }); }

    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { clear(); }
    @SubscribeEvent public static void reload(RegisterClientReloadListenersEvent event) {
        // Clearing is posted to the main thread because reload listeners may run elsewhere while
        // the maps are unsynchronised.
        event.registerReloadListener((ResourceManagerReloadListener) r -> Minecraft.getInstance().execute(BeginnerClient::clear));
    }

    @SubscribeEvent public static void render(RenderLevelStageEvent event) {
        // Drawn once per frame, after particles, inside the guarded draw wrapper.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES)
            GuardClient.draw("Beginner magic (effects)", event.getPoseStack(), () -> draw(event));
    }

    /**
     * Base tint per wave kind; kinds sharing an effect family share a color, and unknown kinds
     * fall back to a pale violet.
     */
    private static int color(int kind) {
        return switch (kind) {
            case 0, 9 -> 0xFFC675;
            case 1, 3 -> 0x8ADFFF;
            case 2 -> 0xCAA1FF;
            case 4 -> 0xBFFF70;
            case 5 -> 0x69CAFF;
            case 6, 10 -> 0xE4E3C9;
            case 7 -> 0xFFBC64;
            case 8 -> 0xA4FFD0;
            default -> 0xE8DBFF;
        };
    }

    /**
     * Builds a per-frame list of the waves to draw, then makes one pass per material. Each batch
     * is ended before the next material, so the layers stack in this order: sheets, glows, block
     * outlines, ore glows.
     */
    private static void draw(RenderLevelStageEvent event) {
        current();
        drawn = 0;
        if (level == null) return;
        Vec3 cam = event.getCamera().getPosition();
        // Fractional time in local ticks, so animations move smoothly between ticks.
        double now = ticks + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Matrix4f matrix = event.getPoseStack().last().pose();
        // 16384 is 128 squared: a wave is kept if either end is within 128 blocks. The 48 closest
        // by start point are drawn.
        var active = LIVE.values().stream()
                .filter(l -> l.wave.from().distanceToSqr(cam) < 16_384 || l.wave.to().distanceToSqr(cam) < 16_384)
                .sorted(Comparator.comparingDouble(l -> l.wave.from().distanceToSqr(cam)))
                .limit(48).toList();
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        for (RenderType material : List.of(FireGeometry.Materials.SHEET_ADD, FireGeometry.Materials.GLOW, OUTLINE, ORE_GLOW)) {
            VertexConsumer v = buffers.getBuffer(material);
            boolean glow = material == FireGeometry.Materials.GLOW;
            for (Live live : active) {
                BeginnerVisuals.Wave w = live.wave;
                // Kind 9 highlights blocks and is drawn only with the outline materials.
                boolean outline = w.kind() == 9;
                // Non-outline waves draw only in the sheet and glow passes; kind 9 draws only in
                // the two outline passes.
                if (outline != (material == OUTLINE || material == ORE_GLOW)) continue;
                double age = now - live.born, t = Math.clamp(age / w.duration(), 0, 1);
                // The first factor fades in over about 4 ticks, the second fades out over the
                // final quarter of the duration. Example: at t = 0.875, (1 - t) * 4 = 0.5 and
                // smooth gives 0.5.
                float alpha = (float) (smooth(age / 4) * smooth((1 - t) * 4));
                if (alpha < .01) continue;
                Vec3 from = w.from().subtract(cam), to = w.to().subtract(cam);
                // Fades shapes whose start is near the camera: 0 at 0.15 blocks, full at 0.85, so
                // an effect cast at the player does not cover the view.
                double near = Math.clamp((from.length() - .15) / .7, 0, 1);
                if (!outline) alpha = (float) (alpha * near);
                int rgb = color(w.kind());
                if (outline && material == ORE_GLOW) { ores(v, matrix, event.getCamera().rotation(), w, cam, age, alpha); continue; }
                if (outline) {
                    // Outline alpha pulses between 0.45 and 0.85 times the fade.
                    for (BlockPos p : w.blocks()) outline(v, matrix, Vec3.atLowerCornerOf(p).subtract(cam), alpha * (float) (.65 + .2 * Math.sin(age * .18)));
                    drawn++; continue;
                }
                if (glow) glow(v, matrix, event.getCamera().rotation(), w, from, to, cam, age, t, alpha, rgb);
                else drawShape(v, matrix, w, from, to, age, t, alpha, rgb);
                // The glow pass is not counted, so each wave is counted once per frame.
                if (!glow) drawn++;
            }
            buffers.endBatch(material);
        }
    }

    /**
     * Straight blend from a to b lifted by a sine bump that peaks at 1.1 blocks when t is 0.5 and
     * is zero at both ends.
     */
    private static Vec3 arc(Vec3 a, Vec3 b, double t) { return a.lerp(b, t).add(0, Math.sin(t * Math.PI) * 1.1, 0); }
    private static void line(VertexConsumer v, Matrix4f m, Vec3 a, Vec3 b, double width, int rgb, float alpha) {
        // The streak tapers to 60 percent of its starting width.
        FireGeometry.streak(v, m, a, b, width, width * .6, rgb, alpha, rgb, alpha);
    }
    /**
     * Draws a ring of 40 segments of pi/20 each, which covers a full turn, in the plane spanned by
     * a and b; turn rotates the starting point.
     */
    private static void circle(VertexConsumer v, Matrix4f m, Vec3 c, Vec3 a, Vec3 b, double r, double turn, int rgb, float alpha) {
        for (int i = 0; i < 40; i++) {
            double p = i * Math.PI / 20 + turn, q = (i + 1) * Math.PI / 20 + turn;
            line(v, m, c.add(a.scale(Math.cos(p) * r)).add(b.scale(Math.sin(p) * r)),
                    c.add(a.scale(Math.cos(q) * r)).add(b.scale(Math.sin(q) * r)), .018, rgb, alpha);
        }
    }

    private static void drawShape(VertexConsumer v, Matrix4f m, BeginnerVisuals.Wave w, Vec3 a, Vec3 b, double age, double t, float alpha, int rgb) {
        // seed is a stable per-wave value in [0, 1). expand eases from 0 to 1 over 9 ticks with
        // overshoot, so rings briefly grow past full size.
        double seed = Math.floorMod(w.id().hashCode(), 1000) / 1000.0, expand = backOut(Math.min(1, age / 9));
        switch (w.kind()) {
            case 2 -> {
                // Projectiles arc from the start point and ring at the landing point.
                for (int i = 0; i < 18; i++) line(v, m, arc(a, b, i / 18.), arc(a, b, (i + 1) / 18.), .055, rgb, alpha * .35f);
                // Three projectiles trail each other by 0.13 of progress; the 1.3 factor lets the
                // last one land before the wave ends.
                for (int i = 0; i < 3; i++) {
                    double p = smooth(t * 1.3 - i * .13);
                    Vec3 at = arc(a, b, p);
                    FireGeometry.chunk(v, m, at, .09, age * .13 + i, 0xEEE2FF, alpha);
                    circle(v, m, at, X, Y, .16, age * .1, rgb, alpha * .6f);
                }
                circle(v, m, b, X, Z, .45 * expand, age * .1, rgb, alpha);
            }
            case 1 -> {
                // A dial 1.35 above the target: two rings, twelve tick marks at 30 degree steps,
                // and two hands turning at 0.7 and 0.12 radians per tick.
                Vec3 body = a.add(0, 1.35, 0);
                circle(v, m, body, X, Y, .68 * expand, 0, rgb, alpha);
                circle(v, m, body, X, Y, .79 * expand, 0, rgb, alpha * .3f);
                for (int i = 0; i < 12; i++) {
                    double angle = i * Math.PI / 6;
                    line(v, m, body.add(Math.cos(angle) * .54, Math.sin(angle) * .54, 0),
                            body.add(Math.cos(angle) * .64, Math.sin(angle) * .64, 0), .024, 0xE9FFFF, alpha);
                }
                line(v, m, body, body.add(Math.cos(age * .7) * .47, Math.sin(age * .7) * .47, 0), .024, 0xFFFFFF, alpha);
                line(v, m, body, body.add(Math.cos(age * .12) * .32, Math.sin(age * .12) * .32, 0), .035, rgb, alpha);
            }
            case 3 -> {
                // side is horizontal and perpendicular to the travel direction, so each gust is an
                // arch across the path.
                Vec3 axis = b.subtract(a).normalize(), side = axis.cross(Y).normalize();
                double distance = b.distanceTo(a);
                for (int gust = 0; gust < 3; gust++) {
                    double p = gust(t, gust); Vec3 c = a.add(axis.scale(distance * p));
                    for (int i = 0; i < 26; i++) {
                        // Each gust is an arch of 1.6 pi drawn as 26 short segments, and later
                        // gusts are 20 percent fainter each.
                        double q = i / 26.0 * Math.PI * 1.6;
                        Vec3 s = c.add(side.scale(Math.cos(q) * w.radius())).add(0, Math.sin(q) * .7, 0);
                        Vec3 e = c.add(side.scale(Math.cos(q + .16) * w.radius())).add(0, Math.sin(q + .16) * .7, 0);
                        line(v, m, s, e, .07, rgb, alpha * (1 - gust * .2f));
                    }
                    for (int j = 0; j < 5; j++) {
                        // 2.399 radians spreads the five chunks around each gust without visible
                        // lines.
                        double theta = j * 2.399 + age * .15;
                        FireGeometry.chunk(v, m, c.add(side.scale(Math.cos(theta) * w.radius() * .7)).add(0, Math.sin(theta) * .6, 0), .055, theta, 0x6DA64C, alpha);
                    }
                }
            }
            case 7 -> {
                for (int i = 0; i < 3; i++) {
                    // The ring around each object shrinks from 0.4 at launch to 0.05 on landing.
                    double p = smooth(t * 1.6 - i * .15);
                    Vec3 at = arc(a, b, p);
                    FireGeometry.chunk(v, m, at, .085, age * .1 + i, 0xFFDFA0, alpha);
                    circle(v, m, at, X, Y, .35 * (1 - p) + .05, age * .08, rgb, alpha * .7f);
                }
            }
            case 4 -> {
                // Five spiral strands curl inward to the center and rise 0.7. Radius is capped at
                // 8 and shrinks to 65 percent over the duration, and strands brighten toward the
                // center.
                double r = Math.min(w.radius(), 8);
                for (int strand = 0; strand < 5; strand++) for (int i = 0; i < 16; i++) {
                    double p = i / 16.0, angle = p * 4 + strand * Math.PI * .4 + age * .1;
                    double dist = r * (1 - p) * (.65 + .35 * (1 - t));
                    Vec3 s = a.add(Math.cos(angle) * dist, p * .7, Math.sin(angle) * dist);
                    double q = (i + 1) / 16.0, qa = q * 4 + strand * Math.PI * .4 + age * .1;
                    Vec3 e = a.add(Math.cos(qa) * r * (1 - q) * (.65 + .35 * (1 - t)), q * .7,
                            Math.sin(qa) * r * (1 - q) * (.65 + .35 * (1 - t)));
                    line(v, m, s, e, .024, 0xB8FF67, alpha * (float) (.2 + .6 * p));
                }
            }
            case 5 -> {
                circle(v, m, a.add(0, -.45, 0), X, Z, 1.3 * expand, age * .06, rgb, alpha);
                for (int i = 0; i < 18; i++) {
                    // Sparks spread outward in three distance bands, 0.4, 0.8 and 1.2 times a
                    // growing base. Height rises then falls with sin(t pi), and every third spark
                    // is white.
                    double angle = i * 2.399 + seed, dist = (.2 + t * 1.7) * (i % 3 + 1) * .4;
                    Vec3 at = a.add(Math.cos(angle) * dist, Math.sin(t * Math.PI) * 1.4 - t * .6, Math.sin(angle) * dist);
                    line(v, m, at, at.add(0, .17, 0), .036, i % 3 == 0 ? 0xF1FFFF : rgb, alpha);
                    FireGeometry.chunk(v, m, at, .025, age * .1 + i, rgb, alpha);
                }
            }
            case 6, 10 -> {
                // Kind 10 uses a small fixed web 0.4 above the target; kind 6 uses the wave radius
                // at the origin.
                double r = (w.kind() == 10 ? .38 : w.radius()) * expand;
                Vec3 c = w.kind() == 10 ? a.add(0, .4, 0) : a;
                for (int i = 0; i < 8; i++) {
                    double angle = i * Math.PI / 4; Vec3 edge = c.add(Math.cos(angle) * r, .15 * Math.sin(age * .1 + angle), Math.sin(angle) * r);
                    line(v, m, c, edge, .016, 0xFFFFEE, alpha);
                    // Each spoke gets three chords to the next spoke at one, two and three thirds
                    // of the radius, forming octagonal rings.
                    for (int ring = 1; ring <= 3; ring++) {
                        double distance = r * ring / 3.0;
                        line(v, m, c.add(Math.cos(angle) * distance, 0, Math.sin(angle) * distance),
                                c.add(Math.cos(angle + Math.PI / 4) * distance, 0, Math.sin(angle + Math.PI / 4) * distance), .015, rgb, alpha * .7f);
                    }
                }
                // Kind 10 adds three stacked rings that shrink to 70 percent as it ages.
                if (w.kind() == 10) for (int i = 0; i < 3; i++)
                    circle(v, m, a.add(0, .3 + i * .4, 0), X, Z, r * (1 - t * .3), age * .1, rgb, alpha);
            }
            case 8 -> {
                double r = w.radius();
                // Three helical strands 120 degrees apart rise from 0.5 below to about 0.9 above,
                // narrowing to 60 percent radius; the first strand is drawn pale.
                for (int strand = 0; strand < 3; strand++) for (int i = 0; i < 20; i++) {
                    double p = i / 20.0, angle = p * 5 + age * .12 + strand * Math.PI * 2 / 3;
                    double dist = r * (1 - p * .4) * expand;
                    Vec3 s = a.add(Math.cos(angle) * dist, p * 1.4 - .5, Math.sin(angle) * dist);
                    Vec3 e = a.add(Math.cos(angle + .25) * dist, (p + .05) * 1.4 - .5, Math.sin(angle + .25) * dist);
                    line(v, m, s, e, .028, strand == 0 ? 0xF1FFEB : rgb, alpha * (float) (1 - p * .5));
                }
                circle(v, m, a.add(0, -.3, 0), X, Z, r * expand, age * .08, rgb, alpha * .6f);
            }
            default -> {
                // Three rings start 4 ticks apart and each expands over 20 ticks with a cubic
                // ease-out, fading as it grows. Kind 0 rings stand upright and scale with radius
                // up to 3.5; others lie flat at 0.55.
                for (int i = 0; i < 3; i++) {
                    double prog = Math.clamp((age - i * 4) / 20.0, 0, 1);
                    double r = (w.kind() == 0 ? Math.min(3.5, w.radius() * .3) : .55)
                            * (1 - Math.pow(1 - prog, 3));
                    circle(v, m, a, X, w.kind() == 0 ? Y : Z, r, seed, rgb,
                            alpha * (1 - i * .22f) * (float) (1 - prog * prog * .8));
                }
            }
        }
    }

    private static void glow(VertexConsumer v, Matrix4f m, Quaternionf eye, BeginnerVisuals.Wave w, Vec3 a, Vec3 b, Vec3 cam, double age, double t, float alpha, int rgb) {
        // Soft glows for each kind, drawn in the glow pass. pop eases in over 8 ticks with
        // overshoot.
        double pop = backOut(Math.min(1, age / 8));
        switch (w.kind()) {
            case 0 -> {
                // Pulls the point 0.62 blocks toward the camera along the view ray, since a is
                // camera-relative. Example: at 10 blocks the factor is 0.938.
                Vec3 face = a.scale(1 - .62 / Math.max(.7, a.length())); flash(v, m, eye, face, age, 1.1, 0xFFF3D6);
                orb(v, m, eye, face, .45 * pop, rgb, alpha * .45f); orb(v, m, eye, face, 1.3 * pop, rgb, alpha * .12f);
            }
            case 1 -> {
                Vec3 body = a.add(0, 1.35, 0); flash(v, m, eye, body, age, 1.0, 0xFFF1C2);
                orb(v, m, eye, body, .85 * pop, rgb, alpha * .26f); pool(v, m, a.add(0, .52, 0), .8 * pop, rgb, alpha * .4f);
            }
            case 2 -> {
                for (int i = 0; i < 3; i++) { Vec3 at = arc(a, b, smooth(t * 1.3 - i * .13));
                    orb(v, m, eye, at, .22, rgb, alpha * .5f); orb(v, m, eye, at, .07, 0xFFFFFF, alpha * .8f); }
                // Impact time matches when the front projectile reaches the end, since t * 1.3
                // hits 1 at duration / 1.3. Before that, a negative age makes flash draw nothing.
                double impact = age - w.duration() / 1.3;
                double opening = smooth(impact / 6);
                flash(v, m, eye, b, impact, .8, 0xF2E8FF); pool(v, m, b, (.45 + .25 * opening) * pop, rgb, alpha * (.15f + .25f * (float) opening));
            }
            case 3 -> {
                Vec3 delta = b.subtract(a); flash(v, m, eye, a, age, .8, 0xEAFFD8);
                for (int gust = 0; gust < 3; gust++) {
                    // Gusts that have not started yet are skipped, so nothing appears at the start
                    // point early.
                    double p = gust(t, gust); if (p <= 0) continue;
                    Vec3 c = a.add(delta.scale(p)); float fade = alpha * (1 - gust * .2f) * (float) smooth(p * 6);
                    orb(v, m, eye, c.add(0, .3, 0), w.radius() * .75, 0xDFFFC8, fade * .1f);
                    pool(v, m, ground(c, cam, -.65), w.radius() * .9, rgb, fade * .16f);
                }
            }
            case 4 -> { Vec3 body = a.add(0, .7, 0); flash(v, m, eye, body, age, .7, 0xEAFFC0);
                orb(v, m, eye, body, .3 * pop, rgb, alpha * .4f); orb(v, m, eye, body, .09, 0xFFFFFF, alpha * .6f);
                pool(v, m, ground(a, cam, -.2), Math.min(w.radius() * .8, 5) * (.65 + .35 * (1 - t)) * pop, rgb, alpha * .14f); }
            case 5 -> { flash(v, m, eye, a, age, 1.1, 0xE8FBFF); orb(v, m, eye, a, .9 * pop, 0x9FE6FF, alpha * .16f); pool(v, m, a.add(0, -.57, 0), 1.3 * pop, rgb, alpha * .3f); }
            case 6 -> { flash(v, m, eye, a, age, .7, 0xFFFFF0); orb(v, m, eye, a, .45 * pop, rgb, alpha * .1f); pool(v, m, a.add(0, -.47, 0), .95 * pop, rgb, alpha * .2f); }
            case 7 -> {
                for (int i = 0; i < 3; i++) { Vec3 at = arc(a, b, smooth(t * 1.6 - i * .15)); orb(v, m, eye, at, .2, rgb, alpha * .5f); orb(v, m, eye, at, .06, 0xFFF3D0, alpha * .8f); }
                // Same landing timing as the kind 7 shapes, with the 1.6 factor.
                double landed = age - w.duration() / 1.6; flash(v, m, eye, b, landed, .7, 0xFFE2B0); pool(v, m, ground(b, cam, -1), .7 * smooth(landed / 6), rgb, alpha * .28f);
            }
            case 8 -> { flash(v, m, eye, a, age, 1.0, 0xFFFFFF); orb(v, m, eye, a.add(0, .2, 0), w.radius() * .9 * pop, rgb, alpha * .14f); pool(v, m, ground(a, cam, -.5), w.radius() * 1.25 * pop, rgb, alpha * .3f); }
            case 10 -> { flash(v, m, eye, a.add(0, .6, 0), age, .7, 0xFFFFF0); pool(v, m, a.add(0, .03, 0), .7 * pop, rgb, alpha * .25f); }
            // Kinds without their own glow get only a pool that grows over 6 ticks.
            default -> pool(v, m, a.add(0, -.07, 0), .6 * smooth(age / 6), rgb, alpha * .3f);
        }
    }

    /**
     * One orb at the center of each highlighted block. The running index offsets each pulse phase
     * so the orbs flicker out of step.
     */
    private static void ores(VertexConsumer v, Matrix4f m, Quaternionf eye, BeginnerVisuals.Wave w, Vec3 cam, double age, float alpha) {
        double pop = backOut(Math.min(1, age / 8)); int i = 0;
        for (BlockPos pos : w.blocks()) orb(v, m, eye, Vec3.atCenterOf(pos).subtract(cam), .62 * pop, 0xFFC766, alpha * (float) (.3 + .1 * Math.sin(age * .18 + i++)));
    }

    /**
     * Gust index starts 0.13 later in progress than the one before and eases out quadratically; it
     * returns 0 until it starts and 1 once it arrives.
     */
    private static double gust(double t, int index) {
        double p = Math.clamp(t * 1.3 - index * .13, 0, 1); return 1 - (1 - p) * (1 - p);
    }
    private static void orb(VertexConsumer v, Matrix4f m, Quaternionf eye, Vec3 at, double r, int rgb, float alpha) {
        // Billboards fade out close to the camera: 0 at 0.4 blocks, full at 1.8.
        alpha *= (float) Math.clamp((at.length() - .4) / 1.4, 0, 1);
        if (alpha > .004f && r > 0) FireGeometry.billboard(v, m, at, eye, r, r, 0.0, 0, 1, rgb, alpha);
    }
    private static void pool(VertexConsumer v, Matrix4f m, Vec3 at, double r, int rgb, float alpha) {
        // A flat horizontal square of half-size r centered on the point.
        if (alpha > .004f && r > 0) FireGeometry.quad(v, m, at, new Vec3(r, 0, 0), new Vec3(0, 0, r), 0, 1, rgb, alpha);
    }
    private static void flash(VertexConsumer v, Matrix4f m, Quaternionf eye, Vec3 at, double age, double r, int rgb) {
        // A 6 tick burst that grows from 0.3 r to 1.3 r while its alpha drops from 0.8 as (1 - p)
        // squared.
        if (age < 0 || age >= 6) return; double p = age / 6; orb(v, m, eye, at, r * (.3 + (1 - Math.pow(1 - p, 3))), rgb, (float) (Math.pow(1 - p, 2) * .8));
    }
    /**
     * Snaps a camera-relative point to the surface of its column if that surface lies between 2.5
     * below and 0.6 above it. Otherwise it uses the point's height plus rise. The 0.03 lift keeps
     * the quad just above the surface. It reads level, so it is only called from draw after the
     * null check.
     */
    private static Vec3 ground(Vec3 at, Vec3 cam, double rise) {
        double y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(at.x + cam.x), (int) Math.floor(at.z + cam.z)) - cam.y;
        return new Vec3(at.x, (y <= at.y + .6 && y >= at.y - 2.5 ? y : at.y + rise) + .03, at.z);
    }
    /**
     * Smoothstep on the clamped input: 0 and 1 at the ends, 0.5 at the midpoint.
     */
    private static double smooth(double p) { p = Math.clamp(p, 0, 1); return p * p * (3 - 2 * p); }
    /**
     * Ease-out with overshoot: 0 at p = 0, 1 at p = 1, peaking near 1.1 at about p = 0.58.
     */
    private static double backOut(double p) { double c = 1.70158, q = p - 1; return 1 + (c + 1) * q * q * q + c * q * q; }
    private static void outline(VertexConsumer v, Matrix4f m, Vec3 a, float alpha) {
        // Twelve cube edges: along each axis, one edge from each of the four corners formed by the
        // other two coordinates.
        for (int axis = 0; axis < 3; axis++) for (int x = 0; x < 2; x++) for (int y = 0; y < 2; y++) {
            Vec3 s = a.add(axis == 0 ? 0 : x, axis == 1 ? 0 : axis == 0 ? x : y, axis == 2 ? 0 : y);
            line(v, m, s, s.add(axis == 0 ? 1 : 0, axis == 1 ? 1 : 0, axis == 2 ? 1 : 0), .013, 0xFFD77A, alpha);
        }
    }

    /**
     * Counts for diagnostics: stored waves, waves drawn last frame, blocks highlighted by kind 9,
     * and stored kind 10 waves.
     */
    public static Map<String, Object> debug() { return Map.of("active", LIVE.size(), "drawn", drawn,
            "highlights", LIVE.values().stream().filter(v -> v.wave.kind() == 9).mapToInt(v -> v.wave.blocks().size()).sum(),
            "roots", LIVE.values().stream().filter(v -> v.wave.kind() == 10).count()); }
}
