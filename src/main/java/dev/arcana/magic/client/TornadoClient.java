/*
 * Draws a client-side tornado effect and runs its looping sound, driven by game events. Each
 * client tick, update() starts, replaces or stops one Loop sound per tornado in hearing range. It
 * also records the charge progress of nearby players winding up the tornado ability. Between
 * ticks, tornadoes passed to queue() collect in a per-frame list that the world render pass
 * drains: each becomes a Look, then a ground skirt, two sleeves, ribbons and specks, with every
 * layer flushed after the loop. The same pass draws a small whirl at each winding caster's hand
 * bone, and the hand event draws it in first person when the world pass did not.
 */
package dev.arcana.magic.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.arcana.ability.client.ClientAbilityRuntime;
import dev.arcana.animation.api.BoneTransform;
import dev.arcana.animation.pal.BoneTransformService;
import dev.arcana.magic.server.ArcanaTornado;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.network.AbilityPackets;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Client-side effects for the tornado: a tapered column of wind sleeves braided
 * with ribbons, a skirt on the ground at its foot and dust specks riding its
 * walls, plus the small whirl at a winding caster's hand and the looping sound.
 *
 * <p>Queued tornadoes are drawn at {@code AFTER_PARTICLES} and flushed at the
 * end of the pass, through the emissive entity pipeline.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class TornadoClient {

    /**
     * Single shared instance; the static event handlers forward to it, so all state below lives
     * here.
     */
    public static final TornadoClient INSTANCE = new TornadoClient();

    /**
     * Label passed to every Guard and GuardClient call in this class.
     */
    static final String FEATURE = "Tornado (effects)";

    private static final ResourceLocation WIND =
            ResourceLocation.fromNamespaceAndPath("arcana", "textures/arcane/tornado_wind.png");
    private static final ResourceLocation TRAIL =
            ResourceLocation.fromNamespaceAndPath("arcana", "textures/arcane/wind_trail.png");
    /**
     * Ability id compared against each player's current ability state in update(); a state for any
     * other ability is skipped.
     */
    private static final String ABILITY = "arcana:tornado";

    /**
     * Tornadoes queued since the last world pass, without duplicates; render() copies and empties
     * it, so a tornado must be queued again every frame to stay visible.
     */
    private final List<ArcanaTornado> frame = new ArrayList<>();
    /**
     * One sound per tornado entity, kept in step by update() and stopped by clear().
     */
    private final Map<ArcanaTornado, Loop> loops = new HashMap<>();
    /**
     * Player UUID to charge progress in 0..1, rebuilt each tick by update() and read by render()
     * and firstPerson().
     */
    private final Map<UUID, Float> winding = new LinkedHashMap<>();

    /**
     * Built on first use and then kept, so getBuffer and endBatch receive the same instance and
     * the flush finds the buffer the vertices went into.
     */
    private net.minecraft.client.renderer.RenderType body;
    private net.minecraft.client.renderer.RenderType ribbon;

    // Counters from the last frame, reported by debug().
    private int drawn;
    private int quads;
    /**
     * Set when the world pass already drew the local player's first-person whirl, so the hand
     * event does not draw it a second time.
     */
    private boolean handDrawn;
    /**
     * Counts unpaused client ticks; it paces the retry of lost sounds and drives the whirl's spin,
     * so both freeze while paused.
     */
    private long tick;

    @SubscribeEvent
    public static void clientTick(ClientTickEvent.Post event) {
        Guard.run(FEATURE, INSTANCE::update);
    }

    @SubscribeEvent
    public static void world(RenderLevelStageEvent event) {
        // Other stages return at once, so the queue is drained only at this stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        GuardClient.draw(FEATURE, event.getPoseStack(), () -> INSTANCE.render(event));
    }

    /**
     * Highest priority and receiveCanceled let the whirl be drawn even when another handler
     * cancels hand rendering.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void hand(RenderHandEvent event) {
        GuardClient.draw(FEATURE, event.getPoseStack(), () -> INSTANCE.firstPerson(event));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        Guard.always(FEATURE, INSTANCE::clear);
    }

    /**
     * A second call for the same tornado within one frame is ignored, so it is still drawn once.
     */
    void queue(ArcanaTornado tornado) {
        if (!frame.contains(tornado)) {
            frame.add(tornado);
        }
    }

    /** Keeps the loops in step with the nearby tornadoes and reads who is winding one up. */
    private void update() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            clear();
            return;
        }
        if (!mc.isPaused()) {
            tick++;
        }

        SoundManager sounds = mc.getSoundManager();
        List<ArcanaTornado> near = new ArrayList<>();
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (entity instanceof ArcanaTornado tornado
                    && tornado.distanceToSqr(mc.player) < (tornado.giant() ? 144 * 144 : 96 * 96)) {
                near.add(tornado);
            }
        }

        // A loop is stopped and dropped when its tornado is removed, has left hearing range, or
        // has finished ending (ending(0) reaching 1).
        loops.entrySet().removeIf(entry -> {
            boolean gone = entry.getKey().isRemoved() || !near.contains(entry.getKey())
                    || entry.getKey().ending(0) >= 1.0;
            if (gone) {
                entry.getValue().end();
            }
            return gone;
        });
        for (ArcanaTornado tornado : near) {
            // A tornado whose ended() is zero or more gets no new loop; one already running stays
            // until the pass above drops it.
            if (tornado.ended() >= 0) {
                continue;
            }
            Loop loop = loops.get(tornado);
            boolean playing = loop != null && !loop.isStopped() && sounds.isActive(loop);
            // A tornado without a loop starts one at once; a loop that stopped or is no longer
            // active in the sound manager is replaced only on ticks divisible by 20, so a sound
            // that cannot start is not retried every tick.
            if (playing || (loop != null && tick % 20 != 0)) {
                continue;
            }
            if (loop != null) {
                loop.end();
            }
            loop = new Loop(tornado);
            loops.put(tornado, loop);
            sounds.play(loop);
        }

        // Who is winding one up nearby, and how far along the charge is.
        winding.clear();
        for (AbstractClientPlayer player : mc.level.players()) {
            // Only players within 64 blocks of the local player are considered.
            if (player.distanceToSqr(mc.player) > 64.0 * 64.0) {
                continue;
            }
            AbilityPackets.State state =
                    ClientAbilityRuntime.INSTANCE.current(player.getUUID(), ABILITY);
            if (state == null || !ABILITY.equals(state.ability())) {
                continue;
            }
            float clock = ClientAbilityRuntime.INSTANCE.clock(state);
            float from = state.chargeTick();
            float to = state.releaseTick();
            // Progress runs from chargeTick to releaseTick, and two more ticks after release still
            // show full charge. Example: charge 10, release 30, clock 20 gives (20 - 10) / 20 =
            // 0.5; clock 31 clamps to 1; clock 33 is skipped.
            if (clock < from || clock > to + 2) {
                continue;
            }
            // Math.max(1, ...) keeps the divisor positive when release falls at or before charge.
            winding.put(player.getUUID(), Mth.clamp((clock - from) / Math.max(1, to - from), 0f, 1f));
        }
    }

    private void clear() {
        // Each loop is stopped before the map is emptied; otherwise Loop.tick() would keep a sound
        // for a living tornado playing with nothing left to stop it.
        for (Loop loop : loops.values()) {
            loop.end();
        }
        loops.clear();
        winding.clear();
        frame.clear();
    }

    /**
     * Translucent quad layer on the emissive entity shader with the given texture. Culling is off
     * so the far inside of each sleeve shows through, only colour is written so the layers never
     * hide one another in the depth buffer, and the second boolean asks for sorting on upload.
     */
    private static RenderType type(String name, ResourceLocation texture) {
        return RenderType.create(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536,
                false, true,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(texture, true, false))
                        .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .setOverlayState(RenderStateShard.OVERLAY)
                        .createCompositeState(false));
    }

    private RenderType body() {
        if (body == null) {
            body = type("arcana_tornado_body", WIND);
        }
        return body;
    }

    private RenderType ribbon() {
        if (ribbon == null) {
            ribbon = type("arcana_tornado_ribbon", TRAIL);
        }
        return ribbon;
    }

    private void render(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            frame.clear();
            return;
        }
        Vec3 camera = event.getCamera().getPosition();
        Quaternionf rotation = event.getCamera().rotation();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        var buffers = mc.renderBuffers().bufferSource();
        Matrix4f matrix = event.getPoseStack().last().pose();
        // Reset here and grown by the draw helpers, so debug() reports the last frame only.
        drawn = 0;
        quads = 0;

        // The ring and spark materials are shared with the world effects.
        ArcanaWorldEffects fx = ArcanaWorldEffects.INSTANCE;
        // A copy is drawn and the shared list emptied first, so anything queued while drawing
        // waits for the next frame.
        List<ArcanaTornado> list = new ArrayList<>(frame);
        frame.clear();
        handDrawn = false;
        // Farthest first, so nearer translucent tornadoes blend over farther ones.
        list.sort((a, b) -> Double.compare(b.distanceToSqr(camera), a.distanceToSqr(camera)));
        for (ArcanaTornado tornado : list) {
            // A tornado removed or moved to another level since it was queued is skipped.
            if (tornado.isRemoved() || tornado.level() != mc.level) {
                continue;
            }
            Look look = new Look(tornado, camera, partial, mc);
            // Almost invisible tornadoes are neither drawn nor counted in drawn.
            if (look.alpha <= 0.01) {
                continue;
            }
            skirt(buffers.getBuffer(fx.material("ring")), matrix, look);
            // The body: an inner sleeve for the core, an outer one for the dust.
            sleeve(buffers.getBuffer(body()), matrix, look, 0.60, -1, 0.55, look.core);
            sleeve(buffers.getBuffer(body()), matrix, look, 1.0, 1, 1.25, look.dust);
            ribbons(buffers.getBuffer(ribbon()), matrix, look);
            specks(buffers.getBuffer(fx.material("spark")), matrix, rotation, look);
            drawn++;
        }

        // Each layer is flushed once, after every tornado has added its quads to it: ring, then
        // both sleeves, then ribbons, then specks.
        buffers.endBatch(fx.material("ring"));
        buffers.endBatch(body());
        buffers.endBatch(ribbon());
        buffers.endBatch(fx.material("spark"));

        // The whirl winding up at each caster's tracked casting hand.
        for (Map.Entry<UUID, Float> entry : winding.entrySet()) {
            Player player = mc.level.getPlayerByUUID(entry.getKey());
            if (!(player instanceof AbstractClientPlayer caster)) {
                continue;
            }
            // The whirl uses the latest spell_origin bone transform only when it was taken in the
            // view mode now shown for this player, so a third-person position is never used in
            // first person or the other way round.
            boolean firstPerson = caster == mc.player && mc.options.getCameraType().isFirstPerson();
            Optional<BoneTransform> marker = BoneTransformService.INSTANCE
                    .latest(caster, "spell_origin");
            if (marker.isEmpty() || marker.get().firstPerson() != firstPerson) {
                continue;
            }
            // Tells firstPerson() that this frame's local whirl is already drawn.
            if (firstPerson) {
                handDrawn = true;
            }
            Vec3 at = marker.get().position().subtract(camera);
            // Lowered 0.15 below the bone; time adds the partial tick so the spin is smooth
            // between ticks.
            whirl(buffers.getBuffer(body()), matrix, at.x, at.y - 0.15, at.z,
                    entry.getValue(), tick + partial);
        }
        // The body layer is flushed again because the whirls were added after its first flush.
        buffers.endBatch(body());
    }

    /** What one tornado looks like this frame, resolved once. */
    private static final class Look {
        /**
         * Feet position relative to the camera; all drawing works in camera-relative coordinates.
         */
        final double x;
        final double y;
        final double z;
        final double age;
        final double height;
        /**
         * Overall opacity factor; fully grown with ending at 0.5 gives 1 × 0.5^1.3 ≈ 0.41.
         */
        final double alpha;
        /**
         * Height the column has risen while ending, growing with the square of the ending fraction
         * up to 0.55 of the height.
         */
        final double lift;
        final double widen;
        final double grow;
        final float size;
        final int tier;
        final int seed;
        /**
         * Packed RGB colours, already darkened by the light at the tornado's feet.
         */
        final int dust;
        final int core;
        final int air;
        /**
         * The tornado's own colour, blended into two of the ribbons.
         */
        final int soul;
        final boolean giant;
        final Vec3 camera;

        Look(ArcanaTornado t, Vec3 camera, float partial, Minecraft mc) {
            Vec3 feet = t.getPosition(partial);
            this.camera = camera;
            this.x = feet.x - camera.x;
            this.y = feet.y - camera.y;
            this.z = feet.z - camera.z;
            this.size = t.size();
            this.tier = t.tier();
            this.giant = t.giant();
            this.seed = t.seed();
            this.soul = t.color();
            this.age = t.age(partial);
            this.grow = smooth(t.growth(partial));
            double end = t.ending(partial);
            // Growth is smoothed first, so height eases from 30% of full to full height.
            this.height = ArcanaTornado.height(size) * (0.30 + 0.70 * grow);
            // As it ends the column widens and lifts away.
            this.lift = end * end * height * 0.55;
            this.widen = 1 + 0.45 * end;

            // The dust takes on the colour of the ground beneath.
            ClientLevel level = mc.level;
            // Light is sampled one block above the feet.
            BlockPos at = BlockPos.containing(feet.x, feet.y + 1.0, feet.z);
            int packed = LevelRenderer.getLightColor(level, at);
            // During a sky flash sky light counts fully; otherwise the sky-darkening factor for
            // this partial tick scales it.
            double sky = level.getSkyFlashTime() > 0 ? 1.0 : level.getSkyDarken(partial);
            // The brighter of block light and scaled sky light, each out of 15; shade then runs
            // from 0.32 in full darkness to 1.0 at light 15.
            double light = Math.max(LightTexture.block(packed) / 15.0, LightTexture.sky(packed) / 15.0 * sky);
            double shade = 0.32 + 0.68 * light;
            this.alpha = grow * Math.pow(1 - end, 1.3);

            // The ground is read 0.2 below the feet: water there or under the light sample gives a
            // pale blue dust, lava a dark red-brown, any other block its map colour.
            BlockPos under = BlockPos.containing(feet.x, feet.y - 0.2, feet.z);
            int grass;
            if (level.getFluidState(under).is(FluidTags.WATER)
                    || level.getFluidState(at.below()).is(FluidTags.WATER)) {
                grass = 0x8FBBD6;
            } else if (level.getFluidState(under).is(FluidTags.LAVA)) {
                grass = 0x5A2A1A;
            } else {
                BlockState state = level.getBlockState(under);
                // Grass and plants get a fixed tone; other blocks their map colour.
                MapColor colour = state.getMapColor(level, under);
                // Air and blocks with no map colour fall back to a light grey; grass and plant
                // colours become a brown.
                grass = state.isAir() || colour == MapColor.NONE
                        ? 0xB9B2A6
                        : (colour == MapColor.GRASS || colour == MapColor.PLANT
                                ? 0x8A7058 : colour.col);
            }
            // Ground colour is blended 45% into a base grey, so even a bright block gives muted
            // dust.
            int dirt = mix(0x8E9398, grass, 0.45);
            this.dust = shade(dirt, shade);
            this.core = shade(0xC9CED3, shade);
            this.air = shade(0xCDD2D7, shade);
        }

        /**
         * Point on the column's centre line at height fraction t (0 at the foot, 1 at the top),
         * camera-relative, with the sideways bend from ArcanaTornado.spine and the ending lift
         * added.
         */
        Vec3 spine(double t) {
            Vec3 bend = ArcanaTornado.spine(size, age, t, seed);
            return new Vec3(x + bend.x, y + lift + t * height, z + bend.z);
        }

        /**
         * Wall radius at t, widened up to 45% while ending and starting at 55% of full before
         * growth.
         */
        double radius(double t) {
            return ArcanaTornado.radius(size, t) * widen * (0.55 + 0.45 * grow);
        }
    }

    /**
     * One tapered sleeve of the body: a grid of quads wrapped around the spine,
     * row by row up its height, turning with the tornado's age.
     *
     * @param spin     which way the sleeve turns and its texture scrolls
     * @param flare    how opaque this sleeve is drawn
     */
    private void sleeve(VertexConsumer v, Matrix4f m, Look look, double scale, int spin,
                        double flare, int rgb) {
        // Resolution grows with tier and size: a tier 1 tornado has 20 slats by 9 rows, 180 quads
        // per sleeve; a giant tier 1 one has 28 by 16.
        int around = 16 + 4 * look.tier + (look.giant ? 8 : 0);
        int rows = 7 + 2 * look.tier + (look.giant ? 7 : 0);
        // Turning slows slightly per tier and follows the sign of spin.
        double turn = look.age * spin * (0.22 - 0.03 * look.tier);
        for (int row = 0; row < rows; row++) {
            double t0 = (double) row / rows;
            double t1 = (double) (row + 1) / rows;
            for (int slat = 0; slat < around; slat++) {
                // The last slat passes around rather than 0: the angle lands on the same point
                // while the texture coordinate keeps climbing to 3 instead of jumping back.
                corner(v, m, look, scale, spin, flare, rgb, turn, slat, around, t0, 0);
                corner(v, m, look, scale, spin, flare, rgb, turn, slat + 1, around, t0, 1);
                corner(v, m, look, scale, spin, flare, rgb, turn, slat + 1, around, t1, 1);
                corner(v, m, look, scale, spin, flare, rgb, turn, slat, around, t1, 0);
                quads++;
            }
        }
    }

    private static void corner(VertexConsumer v, Matrix4f m, Look look, double scale, int spin,
                               double flare, int rgb, double turn, int slat, int around,
                               double t, int u) {
        Vec3 spine = look.spine(t);
        double radius = look.radius(t) * scale;
        // The age-driven turn weighs 1.35 at the foot and 0.85 at the top, and a fixed twist of
        // 1.4 radians over the height, signed by spin, spirals the slats.
        double angle = slat * Mth.TWO_PI / around + turn * (1.35 - 0.5 * t) + t * 1.4 * spin;
        double x = spine.x + Math.cos(angle) * radius;
        double y = spine.y;
        double z = spine.z + Math.sin(angle) * radius;

        // Facing tells how far this point is from the silhouette; the rim term
        // weights the edges a little stronger than the middle.
        double distance = Math.max(0.001, Math.sqrt(x * x + y * y + z * z));
        // Because points are camera-relative, facing is the cosine between the outward direction
        // here and the line of sight: near 1 in the middle of the column as seen, near 0 at its
        // edges.
        double facing = Math.abs((Math.cos(angle) * x + Math.sin(angle) * z) / distance);
        double rim = Math.pow(1 - facing, 1.3);
        // Fades in over the lowest 12% and out over the top 28%; t = 0.06 gives 0.5, as does t =
        // 0.86.
        double tips = smooth(Math.min(1, t / 0.12)) * (1 - smooth(Math.max(0, (t - 0.72) / 0.28)));
        // Fade as the surface comes close to the camera.
        double near = Mth.clamp(distance / (2.0 + radius), 0.15, 1.0);
        double alpha = 255.0 * flare * look.alpha * tips * (0.72 + 0.28 * rim) * near;

        // Blends toward the air colour as it climbs.
        int shade = mix(rgb, look.air, t * 0.8);

        // u wraps the texture around the column, v scrolls it up the body.
        float cloth = (float) (slat * 3.0 / around + (spin > 0 ? look.age * 0.012 : -look.age * 0.02));
        // v climbs with height and shifts with age, at 0.7 of the rate on the inner sleeve.
        float wave = (float) (t * look.height * 0.16 - look.age * 0.035 * (spin > 0 ? 1 : 0.7));
        ArcanaWorldEffects.vertex(v, m, x, y, z, cloth, wave, shade, (int) alpha);
    }

    /**
     * The braids: ribbons of air winding around the column just outside the
     * body, each drawn as a strip of quads along its path.
     */
    private void ribbons(VertexConsumer v, Matrix4f m, Look look) {
        // Tier 1 gives 7 threads and giant adds 4; each samples along + 1 points from t = 0.05 to
        // 0.85, giving along quads.
        int threads = 5 + 2 * look.tier + (look.giant ? 4 : 0);
        int along = look.giant ? 28 : 16;
        double thickness = 0.09 + 0.05 * look.size;
        for (int thread = 0; thread < threads; thread++) {
            // Threads are spread evenly around the column and offset by the seed.
            double phase = thread * Mth.TWO_PI / threads + look.seed;
            // The first two threads take 45% of the soul colour; the rest use a whitened air
            // colour.
            int shade = thread < 2 ? mix(look.air, look.soul, 0.45) : white(look.air, 0.35);
            Vec3 lastA = null;
            double lastT = 0;
            for (int i = 0; i <= along; i++) {
                double t = 0.05 + 0.8 * i / along;
                // t * 9 winds each thread 7.2 radians, a little over one turn, across its span,
                // plus an age-driven spin that slows toward the top.
                double angle = phase + t * 9.0 + look.age * (0.3 - 0.03 * look.tier)
                        * (1.3 - 0.5 * t);
                Vec3 spine = look.spine(t);
                double radius = look.radius(t) * 1.04;
                Vec3 here = new Vec3(spine.x + Math.cos(angle) * radius, spine.y,
                        spine.z + Math.sin(angle) * radius);
                if (lastA != null) {
                    Vec3 along2 = here.subtract(lastA);
                    // here is camera-relative, so crossing the segment direction with it gives a
                    // side vector across both the ribbon and the line of sight, keeping the strip
                    // broadside to the camera; its half-width grows from 0.55 to 1.35 times
                    // thickness.
                    Vec3 side = along2.cross(here).normalize().scale(thickness * (0.5 + t));
                    // The sine is 0 at both ends of the span and 1 mid-way, so each ribbon fades
                    // out at its ends with a peak alpha of 105; each end of a segment uses its own
                    // value so alpha runs on smoothly.
                    double fade = Math.sin(Math.PI * (t - 0.05) / 0.8) * look.alpha * 105.0;
                    double fadePrev = Math.sin(Math.PI * (lastT - 0.05) / 0.8) * look.alpha * 105.0;
                    // u runs along the ribbon's length.
                    float u0 = (float) ((i - 1D) / along);
                    float u1 = (float) ((double) i / along);
                    ArcanaWorldEffects.vertex(v, m, lastA.x - side.x, lastA.y - side.y, lastA.z - side.z, u0, 0, shade, (int) fadePrev);
                    ArcanaWorldEffects.vertex(v, m, here.x - side.x, here.y - side.y, here.z - side.z, u1, 0, shade, (int) fade);
                    ArcanaWorldEffects.vertex(v, m, here.x + side.x, here.y + side.y, here.z + side.z, u1, 1, shade, (int) fade);
                    ArcanaWorldEffects.vertex(v, m, lastA.x + side.x, lastA.y + side.y, lastA.z + side.z, u0, 1, shade, (int) fadePrev);
                    quads++;
                }
                lastA = here;
                lastT = t;
            }
        }
    }

    /**
     * The skirt: two counter-rotating discs of dust on the ground at the
     * tornado's foot.
     */
    private void skirt(VertexConsumer v, Matrix4f m, Look look) {
        // Starts at 60% of the foot radius and reaches full size with growth.
        double reach = ArcanaTornado.radius(look.size, 0) * (0.60 + 0.40 * look.grow);
        // Fades as the column lifts off the ground.
        int alpha = (int) (130.0 * look.alpha * (1 - Math.min(1.0, look.lift / 1.5)));
        if (alpha <= 2) {
            return;
        }
        // Giant tornadoes use smaller multiples of their foot radius.
        double inner = look.giant ? 1.2 : 2.8;
        double outer = look.giant ? 1.45 : 4.2;
        // The discs sit 0.06 and 0.10 above the feet and turn in opposite directions; the outer
        // one is drawn at half the alpha.
        ArcanaWorldEffects.flat(v, m, look.x, look.y + 0.06, look.z, reach * inner,
                look.age * 0.16, look.dust, alpha);
        ArcanaWorldEffects.flat(v, m, look.x, look.y + 0.10, look.z, reach * outer,
                -look.age * 0.09 + 1.3, look.dust, alpha / 2);
        quads += 2;
    }

    /**
     * The dust riding the walls, drawn face-on to the camera, circling the
     * column as it climbs and fading in and out along the way.
     */
    private void specks(VertexConsumer v, Matrix4f matrix, Quaternionf facing, Look look) {
        // Tier 1 gives 28 grains; giant adds 60.
        int count = 16 + 12 * look.tier + (look.giant ? 60 : 0);
        for (int i = 0; i < count; i++) {
            // Each grain climbs at its own rate from its own starting point and
            // loops back to the foot when it reaches the top.
            double rate = 0.012 + 0.004 * frac(i * 0.37);
            double phase = frac(look.age * rate + i * 0.618);
            // Fade is sin(π·phase), zero at phase 0 and 1, so a grain vanishes exactly as it wraps
            // from the top back to the foot.
            double t = 0.03 + 0.85 * phase;
            // Multiples of the golden angle in radians scatter the grains around the column
            // without lining them up.
            double angle = i * 2.39996 + look.age * (0.34 - 0.04 * look.tier) * (1.25 - 0.4 * t);
            Vec3 spine = look.spine(t);
            // Each grain rides 5% to 40% outside the wall.
            double radius = look.radius(t) * (1.05 + 0.35 * frac(i * 0.71));
            double fade = look.alpha * 200.0 * Math.sin(Math.PI * phase);
            ArcanaWorldEffects.billboard(v, matrix, facing, spine.x + Math.cos(angle) * radius,
                    spine.y, spine.z + Math.sin(angle) * radius,
                    0.05 + 0.04 * look.size * frac(i * 0.53), i & 3, 4, shade(look.dust, 0.55), (int) fade);
            quads++;
        }
    }

    /**
     * The small whirl winding up at a casting hand: a short tapered sleeve,
     * thin at the hand and widening as it climbs. It spins faster and stands
     * taller as the charge progresses.
     */
    private void whirl(VertexConsumer v, Matrix4f m, double x, double y, double z, float progress, double time) {
        int around = 16;
        int rows = 7;
        // Height grows from 0.30 at no charge to 0.60 at full, and the spin rate from 0.5 to 1.1
        // times time; these quads are not added to the counter.
        double lift = 0.30 + 0.30 * progress;
        double spin = time * (0.5 + 0.6 * progress);
        for (int row = 0; row < rows; row++) {
            double t0 = (double) row / rows;
            double t1 = (double) (row + 1) / rows;
            for (int slat = 0; slat < around; slat++) {
                whirlCorner(v, m, x, y, z, slat, around, t0, lift, spin, progress, 0);
                whirlCorner(v, m, x, y, z, slat + 1, around, t0, lift, spin, progress, 1);
                whirlCorner(v, m, x, y, z, slat + 1, around, t1, lift, spin, progress, 1);
                whirlCorner(v, m, x, y, z, slat, around, t1, lift, spin, progress, 0);
            }
        }
    }

    private static void whirlCorner(VertexConsumer v, Matrix4f m, double x, double y, double z,
                                    int slat, int around, double t, double lift, double spin,
                                    float progress, int u) {
        // From 0.04 at the hand to 0.21 at the top, halved at no charge; progress 0.5 gives 0.1575
        // at the top.
        double radius = (0.04 + 0.17 * Math.pow(t, 1.4)) * (0.5 + 0.5 * progress);
        double angle = slat * Mth.TWO_PI / around + spin * (1.4 - 0.5 * t) + t * 2.0;
        // Zero at both ends, peaking mid-way at 150 × (0.35 + 0.65·progress).
        double alpha = 150.0 * Math.pow(Math.sin(Math.PI * t), 1.5) * (0.35 + 0.65 * progress);
        ArcanaWorldEffects.vertex(v, m, x + Math.cos(angle) * radius, y + t * lift,
                z + Math.sin(angle) * radius, (float) (slat * 2.0 / around + spin * 0.05),
                (float) (t * 0.6 - spin * 0.04), 0xEEF3F7, (int) alpha);
    }

    private void firstPerson(RenderHandEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Only the main-hand event draws, and not when the world pass already drew the whirl at
        // the hand bone.
        if (event.getHand() != InteractionHand.MAIN_HAND || mc.player == null || handDrawn) {
            return;
        }
        Float progress = winding.get(mc.player.getUUID());
        if (progress == null) {
            return;
        }
        // The offset is mirrored for a left main arm.
        int side = mc.player.getMainArm() == HumanoidArm.RIGHT ? 1 : -1;
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        pose.translate(0.42F * side, -0.34F, -0.95F);
        var buffers = event.getMultiBufferSource();
        whirl(buffers.getBuffer(body()), pose.last().pose(), 0, 0, 0, progress, tick + event.getPartialTick());
        // Only a BufferSource can be flushed here; any other source is left to its owner.
        if (buffers instanceof MultiBufferSource.BufferSource source) {
            source.endBatch(body());
        }
        pose.popPose();
    }

    // ==[ sound ]==

    private static final class Loop extends AbstractTickableSoundInstance {
        private final ArcanaTornado tornado;
        /**
         * Base volume, 5.5 for a giant and 1.6 + 0.7 per tier otherwise; tick() scales it down.
         */
        private final float loudness;

        Loop(ArcanaTornado tornado) {
            super(MagicSounds.sound("tornado_loop"), SoundSource.PLAYERS,
                    SoundInstance.createUnseededRandom());
            this.tornado = tornado;
            this.loudness = tornado.giant() ? 5.5F : 1.6F + 0.7F * tornado.tier();
            this.looping = true;
            this.delay = 0;
            this.volume = loudness;
            // Pitch drops 0.15 per tier; a giant uses 0.62.
            this.pitch = tornado.giant() ? 0.62F : 1.05F - 0.15F * tornado.tier();
            follow();
        }

        private void follow() {
            this.x = tornado.getX();
            // The sound sits 30% of the way up the full height.
            this.y = tornado.getY() + ArcanaTornado.height(tornado.size()) * 0.3;
            this.z = tornado.getZ();
        }

        /**
         * Lets the sound manager start the loop even at zero volume, so one begun while quiet
         * keeps playing as it grows louder.
         */
        @Override
        public boolean canStartSilent() {
            return true;
        }

        @Override
        public void tick() {
            // The loop stops itself once its tornado is gone or fully ended, even between update()
            // passes.
            if (tornado.isRemoved() || tornado.ending(0) >= 1.0) {
                stop();
                return;
            }
            follow();
            // Falls with ending and rises with growth from 20% to full; fully grown with ending at
            // 0.5 gives half the loudness.
            double fade = (1 - tornado.ending(0)) * (0.2 + 0.8 * tornado.growth(0));
            this.volume = (float) (loudness * fade);
        }

        void end() {
            stop();
        }
    }

    // ==[ colour ]==

    private static double smooth(double t) {
        // Clamped smoothstep: 0 and 1 at the ends, 0.5 at 0.5, flat at both ends.
        t = Mth.clamp(t, 0, 1);
        return t * t * (3 - 2 * t);
    }

    /**
     * Fractional part in [0, 1), also for negative input: -0.25 gives 0.75.
     */
    private static double frac(double v) {
        return v - Math.floor(v);
    }

    private static int white(int rgb, double k) {
        return ArcanaWorldEffects.white(rgb, k);
    }

    /**
     * Per-channel linear blend of two packed RGB colours, truncated to whole numbers, with
     * anything above the low 24 bits dropped; red 0x8E (142) mixed with 0xB9 (185) at 0.45 gives
     * 161.
     */
    private static int mix(int a, int b, double k) {
        int r = (int) Mth.lerp(k, (a >> 16) & 0xFF, (b >> 16) & 0xFF);
        int g = (int) Mth.lerp(k, (a >> 8) & 0xFF, (b >> 8) & 0xFF);
        int c = (int) Mth.lerp(k, a & 0xFF, b & 0xFF);
        return (r << 16) | (g << 8) | c;
    }

    /**
     * Darkens toward black: k = 1 keeps the colour, k = 0.5 halves each channel.
     */
    private static int shade(int rgb, double k) {
        return mix(0, rgb, k);
    }

    /** Counters from the last frame and the state of each loaded tornado, for debugging. */
    public Map<String, Object> debug() {
        java.util.HashMap<String, Object> doc = new java.util.HashMap<>();
        doc.put("drawn", drawn);
        doc.put("quads", quads);
        // Number of loops currently held, including any the sound manager has already stopped but
        // update() has not yet dropped.
        doc.put("roaring", loops.size());
        doc.put("winding", winding.size());
        Minecraft mc = Minecraft.getInstance();
        List<Map<String, Object>> each = new ArrayList<>();
        if (mc.level != null) {
            for (Entity entity : mc.level.entitiesForRendering()) {
                if (entity instanceof ArcanaTornado t) {
                    // Age and ending are read at partial 0, that is, at the last tick.
                    each.add(Map.of(
                            "tier", t.tier(),
                            "size", t.size(),
                            "age", (int) t.age(0),
                            "ending", t.ending(0),
                            "debris", t.debris().size(),
                            "y", t.getY()));
                }
            }
        }
        doc.put("each", each);
        return doc;
    }
}
