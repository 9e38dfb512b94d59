/*
 * Draws the client-side visuals for players charging the "arcana:explosion_shot" ability. Each
 * client tick, update rebuilds the charging map from synced ability state for nearby players and
 * spawns fire and smoke particles around third-person casters. After particles render, render
 * reads that map and draws, per caster, three circles along the aim and a layered sun at the
 * "spell_origin" bone. The charging map and the tick counter are the shared state: render only
 * sees what the last tick stored, and logging out empties the map. Each layer is drawn into its
 * own buffer and flushed at once, so call order sets layering.
 */
package dev.arcana.magic.explosionshot.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.arcana.ability.client.ClientAbilityRuntime;
import dev.arcana.animation.pal.BoneTransformService;
import dev.arcana.magic.client.ArcanaWorldEffects;
import dev.arcana.magic.explosionshot.ExplosionShotBalance;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Explosion Shot's client-side effects: the in-hand sun with its plasma shell,
 * lava tongues, embers and corona, the three-layer magic circle along the caster's
 * aim, and the charging particles. Client-only, tracked per player.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class ExplosionShotCharge {
    /**
     * Label passed to every Guard and GuardClient call in this class.
     */
    static final String FEATURE = "Explosion Shot (effects)";

    /** Additive halo around the sun. */
    private static final RenderType GLOW = type("arcana_explosion_charge_glow", "light_orb", true);
    /**
     * Additive ember texture, used both for the sun's embers and for the sparks on each circle's
     * rim.
     */
    private static final RenderType SPARK = type("arcana_explosion_charge_spark", "explosion_shot_ember", true);
    /**
     * Additive texture for the lat/long shell drawn just outside the fireball mesh.
     */
    private static final RenderType PLASMA = type("arcana_explosion_charge_plasma", "explosion_shot_plasma", true);
    /** Inner, middle and outer circle textures. */
    private static final String[] SEALS = {"explosion_shot_circle_inner", "explosion_shot_circle",
        "explosion_shot_circle_outer"
    };
    /**
     * Index i matches SEALS[i] and ring i in seals; these use translucent blending, SEAL_GLOW the
     * additive variant of the same texture.
     */
    private static final RenderType[] SEAL = new RenderType[3];
    private static final RenderType[] SEAL_GLOW = new RenderType[3];

    static {
        // Runs at class load, so both arrays are filled before any render call can index them.
        for (int i = 0; i < 3; i++) {
            SEAL[i] = type("arcana_explosion_seal_" + i, SEALS[i], false);
            SEAL_GLOW[i] = type("arcana_explosion_seal_glow_" + i, SEALS[i], true);
        }
    }

    /** One cast in progress: its charge window mirrored from synced ability state. */
    private record Charge(float clock, float speed, float from, float to, int tier) {
        /**
         * Extrapolates the synced clock by partial ticks at the synced speed. Example: clock 10,
         * partial 0.5, speed 2, from 5, to 25 gives (11 - 5) / 20 = 0.3. The Math.max(1, ...)
         * keeps the divisor at least 1 when to is not after from.
         */
        float progress(float partial) {
            return Mth.clamp((clock + partial * speed - from) / Math.max(1f, to - from), 0f, 1f);
        }

        /**
         * Ticks since release, or -1 while still charging (including exactly at to); render and
         * seals read any value >= 0 as released.
         */
        float after(float partial) {
            float t = clock + partial * speed;
            return t > to ? t - to : -1f;
        }
    }

    /** Casts in range this tick, in insertion order. */
    private static final Map<UUID, Charge> charging = new LinkedHashMap<>();
    /**
     * Local counter, advanced only while the game is not paused, so every animation driven by tick
     * + partial freezes on pause.
     */
    private static long tick;

    private ExplosionShotCharge() {}

    /**
     * Every layer shares this state: emissive translucent entity shader, quads, no culling, and
     * colour-only writes so layers never hide each other through depth. Only the transparency
     * differs between additive and normal blending.
     */
    private static RenderType type(String name, String texture, boolean additive) {
        return RenderType.create(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 2048, false,
            true, RenderType.CompositeState.builder()
                .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                .setTextureState(new RenderStateShard.TextureStateShard(
                    ResourceLocation.fromNamespaceAndPath("arcana", "textures/arcane/" + texture + ".png"),
                    false, false
                ))
                .setTransparencyState(additive ? RenderStateShard.LIGHTNING_TRANSPARENCY
                    : RenderStateShard.TRANSLUCENT_TRANSPARENCY).setCullState(RenderStateShard.NO_CULL)
                .setWriteMaskState(RenderStateShard.COLOR_WRITE).setOverlayState(RenderStateShard.OVERLAY)
                .createCompositeState(false));
    }

    @SubscribeEvent
    public static void clientTick(ClientTickEvent.Post event) {
        Guard.run(FEATURE, () -> update());
    }

    @SubscribeEvent
    public static void world(RenderLevelStageEvent event) {
        // The event fires for several stages; drawing only after particles makes the effects one
        // pass per frame.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            GuardClient.draw(FEATURE, event.getPoseStack(), () -> render(event));
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Drops casters from the previous world so nothing stale is drawn after reconnecting.
        Guard.always(FEATURE, charging::clear);
    }

    private static void update() {
        Minecraft mc = Minecraft.getInstance();
        // Rebuilt from scratch every tick, so a player who stops casting or moves out of range
        // disappears the next tick.
        charging.clear();
        if (mc.level == null || mc.player == null) return;
        if (!mc.isPaused()) tick += 1;
        for (var player : mc.level.players()) {
            // 4096 is 64 squared, so only players within 64 blocks are tracked.
            if (player.distanceToSqr(mc.player) > 4096.0D) continue;
            var state = ClientAbilityRuntime.INSTANCE.current(player.getUUID(), "arcana:explosion_shot");
            if (state == null || !"arcana:explosion_shot".equals(state.ability())) continue;
            // Ignores states whose server tick is more than 60 game ticks old.
            if (mc.level.getGameTime() - state.serverTick() > 60) continue;
            float clock = ClientAbilityRuntime.INSTANCE.clock(state);
            float from = state.chargeTick();
            float to = state.releaseTick();
            // Keeps a cast for 8 ticks past release so the circles can fade; seals divides after
            // by the same 8.
            if (clock < from || clock > to + 8F) continue;
            float progress = Mth.clamp((clock - from) / Math.max(1f, to - from), 0f, 1f);
            int tier = Mth.clamp(state.tier(), 0, 2);
            // Speed floored at 0.1 so partial-tick extrapolation in Charge always advances.
            charging.put(player.getUUID(), new Charge(clock, Math.max(0.1f, state.speed()), from, to, tier));
            boolean own = player == mc.player && mc.options.getCameraType().isFirstPerson();
            var born = BoneTransformService.INSTANCE.latest(player, "spell_origin");
            // Particles only come from a third-person bone of a still-charging caster; the local
            // player's own first-person view gets none, and nothing spawns while paused.
            if (clock > to || own || born.isEmpty() || born.get().firstPerson() || mc.isPaused()) continue;
            Vec3 at = born.get().position();
            RandomSource random = mc.level.random;
            double r = sunRadius(progress, tier, false);
            // Spawn chance rises from 0.3 to 0.9 per tick with progress. A normalised Gaussian
            // vector is a uniform random direction, so the particle sits on the sun's surface and
            // moves outward with a small upward bias.
            if (random.nextFloat() < 0.3f + 0.6f * progress) {
                Vec3 d = new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian()).normalize();
                mc.level.addParticle(
                    random.nextInt(3) == 0 ? ParticleTypes.LAVA : ParticleTypes.SMALL_FLAME,
                    at.x + d.x * r, at.y + d.y * r, at.z + d.z * r, d.x * 0.03, 0.02 + d.y * 0.03, d.z * 0.03
                );
            }
            // Smoke chance reaches 0.15 at full charge and rises from the top of the sun.
            if (random.nextFloat() < 0.15f * progress) {
                mc.level.addParticle(ParticleTypes.SMOKE, at.x, at.y + r, at.z, 0, 0.03, 0);
            }
        }
    }

    /**
     * Example: progress 0.425 gives grow = 1 - 0.5^2.2 ≈ 0.78, so radius ≈ full * 0.80; progress 0
     * gives 0.08 * full; from 0.85 grow is 1. At progress 1 the squeeze reaches 1 - 0.18 = 0.82.
     * First-person radius is further scaled by 0.55.
     */
    private static double sunRadius(float progress, int tier, boolean firstPerson) {
        // Eases in to full size, then squeezes slightly at the very end of the charge.
        double full = 0.23D * ExplosionShotBalance.scale(tier) * 1.15D;
        double grow = 1D - Math.pow(1D - Math.min(1D, progress / 0.85D), 2.2D);
        double squeeze = progress > 0.88D ? 1D - 0.18D * Math.sin((progress - 0.88D) / 0.12D * Math.PI * 0.5D) : 1D;
        return full * (0.08D + 0.92D * grow) * squeeze * (firstPerson ? 0.55D : 1D);
    }

    private static void render(RenderLevelStageEvent event) {
        if (charging.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Camera right and up vectors in world space, used to billboard the glow quads toward the
        // viewer.
        Vec3 camera = event.getCamera().getPosition();
        Quaternionf rotation = event.getCamera().rotation();
        Vector3f right3 = new Vector3f(1, 0, 0).rotate(rotation);
        Vector3f up3 = new Vector3f(0, 1, 0).rotate(rotation);
        Vec3 right = new Vec3(right3.x, right3.y, right3.z);
        Vec3 up = new Vec3(up3.x, up3.y, up3.z);
        Matrix4f matrix = event.getPoseStack().last().pose();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Animation clock from the local tick, not the synced ability clock, so visuals keep
        // moving smoothly between syncs.
        double clock = tick + partial;

        for (var entry : charging.entrySet()) {
            // Skips UUIDs whose player has left the level since the last tick.
            if (!(mc.level.getPlayerByUUID(entry.getKey()) instanceof AbstractClientPlayer caster)) continue;
            boolean firstPerson = caster == mc.player && mc.options.getCameraType().isFirstPerson();
            Charge charge = entry.getValue();
            float progress = charge.progress(partial);
            float after = charge.after(partial);
            int tier = charge.tier();
            Vec3 aim = caster.getViewVector(partial).normalize();
            float size = ArcanaWorldEffects.INSTANCE.circleRadius(entry.getKey()) * (firstPerson ? 0.7F : 1F);
            // Circles are drawn before the release check, so they keep fading for the 8 ticks
            // after release while the sun does not. Positions are made camera-relative to match
            // the pose matrix.
            seals(buffers, matrix, caster.getEyePosition(partial).subtract(camera), aim,
                size, clock, progress, after, firstPerson);

            var born = BoneTransformService.INSTANCE.latest(caster, "spell_origin");
            // The sun is drawn only when the bone's recorded view mode matches the caster's
            // current one.
            if (born.isEmpty() || born.get().firstPerson() != firstPerson) continue;
            Vec3 center = born.get().position().subtract(camera);
            double r = sunRadius(progress, tier, firstPerson);
            // Sustained pulse that quickens as the sun gathers.
            double sun = r * (1D + (0.05D + 0.05D * progress) * Math.sin(clock * (0.35D + 1.1D * progress)));
            if (after >= 0F) continue; // released: only the fading circle remains
            // Flipbook frame cycles through 8 frames at about 1.4 frames per tick.
            ExplosionShotGeometry.fireball(buffers.getBuffer(ExplosionShotGeometry.MESH), matrix, center,
                new Vec3(sun, sun, sun), clock * 1.6D, 1F, Math.floorMod((int) (clock * 1.4D), 8));
            // Layers are flushed in order: fireball, plasma at 1.14 times the sun, tongues,
            // embers, then the glow.
            buffers.endBatch(ExplosionShotGeometry.MESH);
            plasma(buffers.getBuffer(PLASMA), matrix, center, sun * 1.14D, clock, progress);
            buffers.endBatch(PLASMA);
            tongues(buffers.getBuffer(ExplosionShotGeometry.FIRE), matrix, center, sun, clock, progress, tier);
            buffers.endBatch(ExplosionShotGeometry.FIRE);
            embers(buffers.getBuffer(SPARK), matrix, center, sun, clock, progress, tier, firstPerson);
            buffers.endBatch(SPARK);
            glow(buffers.getBuffer(GLOW), matrix, center, right, up, sun, clock, progress);
            buffers.endBatch(GLOW);
        }
    }

    // --- star plasma: a lat/long shell of additive quads -------------------------

    private static void plasma(VertexConsumer v, Matrix4f m, Vec3 center, double radius, double clock,
                               float progress) {
        // 8 by 16 grid gives 128 quads; each emits its corners in the order (y,x), (y+1,x),
        // (y+1,x+1), (y,x+1).
        int lat = 8;
        int lon = 16;
        for (int y = 0; y < lat; y++) {
            for (int x = 0; x < lon; x++) {
                plasmaVertex(v, m, center, radius, clock, progress, y, x, lat, lon);
                plasmaVertex(v, m, center, radius, clock, progress, y + 1, x, lat, lon);
                plasmaVertex(v, m, center, radius, clock, progress, y + 1, x + 1, lat, lon);
                plasmaVertex(v, m, center, radius, clock, progress, y, x + 1, lat, lon);
            }
        }
    }

    private static void plasmaVertex(VertexConsumer v, Matrix4f m, Vec3 center, double radius, double clock,
                                     float progress, int y, int x, int lat, int lon) {
        // y runs 0..lat, so polar reaches both poles; x = lon gives 2π, closing the seam onto x =
        // 0.
        double polar = Math.PI * y / lat;
        double azimuth = Math.PI * 2D * x / lon + clock * 0.02D;
        // Domain-warp the surface so it boils instead of rotating.
        double swell = 1D + 0.06D * Math.sin(azimuth * 3D + polar * 5D + clock * 0.5D) * Math.sin(polar);
        Vec3 n = new Vec3(Math.sin(polar) * Math.cos(azimuth), Math.cos(polar),
            Math.sin(polar) * Math.sin(azimuth));
        Vec3 p = center.add(n.scale(radius * swell));
        // p is camera-relative, so p.normalize() is the view ray; facing is near 1 on the side
        // toward the camera and near 0 at the silhouette.
        double facing = Math.abs(n.dot(p.normalize()));
        // Silhouette glows hotter than the face (limb brightening).
        double rim = Math.pow(1D - facing, 1.4D);
        // Example: rim 0 gives 70 and rim 1 gives 240, each scaled from 0.35 at progress 0 to 1 at
        // full charge.
        int alpha = (int) ((70D + 170D * rim) * (0.35D + 0.65D * progress));
        int color = rim > 0.5D ? 0xFF7A2A : 0xFFC060;
        // Scroll the texture over the sphere.
        float u = (float) ((double) x / lon * 2D + clock * 0.025D);
        float vv = (float) ((double) y / lat - clock * 0.045D);
        v.addVertex(m, (float) p.x, (float) p.y, (float) p.z)
            .setColor((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, Math.clamp(alpha, 0, 255))
            .setUv(u, vv).setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT)
            .setNormal(0, 1, 0);
    }

    // --- lava tongues: flipbook quads licking out along the surface --------------

    private static void tongues(VertexConsumer v, Matrix4f m, Vec3 center, double sun, double clock,
                                float progress, int tier) {
        // 7, 9 or 11 tongues for tiers 0 to 2.
        int count = 7 + 2 * tier;
        for (int i = 0; i < count; i++) {
            // Golden-angle spread; alternate tongues drift in opposite directions.
            double lat = Math.asin(2D * ((i * 0.618034D) % 1D) - 1D);
            double lon = i * 2.399963D + clock * (0.03D + 0.05D * progress) * (i % 2 == 0 ? 1D : -1D);
            Vec3 dir = new Vec3(Math.cos(lat) * Math.cos(lon), Math.sin(lat), Math.cos(lat) * Math.sin(lon));
            double flicker = 0.75D + 0.25D * Math.sin(clock * 0.9D + i * 1.7D) + 0.15D * Math.sin(clock * 2.3D + i);
            double length = sun * (0.55D + 0.5D * progress) * flicker;
            double width = sun * (0.32D + 0.1D * (i % 3));
            Vec3 base = center.add(dir.scale(sun * 0.78D));
            // Side is perpendicular to both the tongue and the view ray, so the quad faces the
            // camera; it degenerates when the tongue points straight at the viewer, hence the
            // skip.
            Vec3 side = dir.cross(base.scale(-1D).normalize());
            if (side.lengthSqr() < 1.0e-6D) continue;
            side = side.normalize().scale(width);
            // Frame offset i * 3 keeps neighbouring tongues out of step.
            ExplosionShotGeometry.quad(v, m, base.add(dir.scale(length)), side, dir.scale(length),
                Math.floorMod((int) (clock * 1.3D) + i * 3, 8), 8, 0xFFCF7A,
                (float) (0.55D + 0.35D * progress));
        }
    }

    // --- embers: streaks spiralling in toward the sun ----------------------------

    private static void embers(VertexConsumer v, Matrix4f m, Vec3 center, double sun, double clock,
                               float progress, int tier, boolean firstPerson) {
        // Embers stop above 95% progress.
        if (progress > 0.95D) return;
        int count = 16 + 8 * tier;
        double reach = (firstPerson ? 0.55D : 1.25D) + 0.25D * tier;
        for (int i = 0; i < count; i++) {
            // Phase loops 0..1; each ember travels from reach in to just above the surface, then
            // restarts.
            double phase = (clock * (0.035D + 0.02D * progress) + i * 0.618034D) % 1D;
            double lat = Math.asin(2D * ((i * 0.381966D) % 1D) - 1D);
            Vec3 here = emberAt(center, lat, i, phase, reach, sun);
            // The tail is the same path 0.09 phase earlier, clamped at 0, so at the start of a
            // loop head and tail coincide and the zero-length streak is skipped.
            Vec3 there = emberAt(center, lat, i, Math.max(0D, phase - 0.09D), reach, sun);
            Vec3 along = here.subtract(there);
            Vec3 side = along.cross(here.scale(-1D).normalize());
            if (side.lengthSqr() < 1.0e-10D || along.lengthSqr() < 1.0e-8D) continue;
            double width = (0.012D + 0.01D * ((i * 0.7D) % 1D)) * (firstPerson ? 0.6D : 1D);
            side = side.normalize().scale(width);
            // sin(π * phase) fades each streak in and out over its trip.
            float alpha = (float) (Math.sin(Math.PI * phase) * (0.5D + 0.5D * progress));
            ExplosionShotGeometry.quad(v, m, here.add(there).scale(0.5D), side, along.scale(0.5D).add(
                along.normalize().scale(width)), 0, 1, i % 5 == 0 ? 0xFFE9A8 : 0xFFA54A, alpha);
        }
    }

    private static Vec3 emberAt(Vec3 center, double lat, int i, double phase, double reach, double sun) {
        double lon = i * 2.399963D + phase * 5D;
        // Interpolating by phase squared starts slow and speeds up near the sun. Example: phase
        // 0.5 moves a quarter of the way from reach toward 1.05 times the sun radius.
        double dist = Mth.lerp(phase * phase, reach, sun * 1.05D);
        return center.add(Math.cos(lat) * Math.cos(lon) * dist, Math.sin(lat) * dist, Math.cos(lat) * Math.sin(lon) * dist);
    }

    // --- corona: unlit halo + white-hot body, blown up late in the charge --------

    private static void glow(VertexConsumer v, Matrix4f m, Vec3 center, Vec3 right, Vec3 up, double sun,
                             double clock, float progress) {
        // Same angular rate as the sun pulse, swinging between 0.7 and 1.0.
        double beat = 0.85D + 0.15D * Math.sin(clock * (0.35D + 1.1D * progress));
        // Halo spans 3.2 to 4 sun radii, scaled by the beat.
        double halo = sun * (3.2D + 0.8D * progress) * beat;
        double heart = sun * 1.25D;
        ExplosionShotGeometry.quad(v, m, center, right.scale(halo), up.scale(halo), 0, 1, 0xFF7A2A,
            (float) ((0.25D + 0.45D * progress) * beat));
        ExplosionShotGeometry.quad(v, m, center, right.scale(heart), up.scale(heart), 0, 1, 0xFFF1C2,
            (float) (0.35D + 0.5D * progress));
        if (progress > 0.88D) {
            // the harsh flash in the last instants of the hold
            double flare = (progress - 0.88D) / 0.12D;
            double size = sun * (2D + 5D * flare);
            ExplosionShotGeometry.quad(v, m, center, right.scale(size), up.scale(size * 0.35D), 0, 1, 0xFFE0A0,
                (float) (0.6D * flare));
        }
    }

    // --- magic circle: three counter-rotating circles at growing distance along the aim

    private static void seals(MultiBufferSource.BufferSource buffers, Matrix4f m, Vec3 eye, Vec3 aim,
                              float size, double clock, float progress, float after, boolean firstPerson) {
        // Builds an orthonormal basis around the aim; when the aim is nearly vertical, the world
        // up cross product is too short, so the x axis is used instead.
        Vec3 across = aim.cross(new Vec3(0, 1, 0));
        if (across.lengthSqr() < 1.0e-4D) across = aim.cross(new Vec3(1, 0, 0));
        across = across.normalize();
        Vec3 upward = across.cross(aim).normalize();
        // While charging, fade and burst are 1; after release, alpha falls linearly to 0 and
        // radius grows to 1.6 times over 8 ticks.
        double fade = after < 0F ? 1D : Math.max(0F, 1F - after / 8F);
        double burst = after < 0F ? 1D : 1D + 0.6D * (after / 8F);
        for (int i = 0; i < 3; i++) {
            // Ring i opens over a 0.18 progress window starting at 0.08, 0.28 and 0.48, so the
            // rings are fully open at 0.26, 0.46 and 0.66.
            double open = Mth.clamp((progress - (0.08D + 0.2D * i)) / 0.18D, 0D, 1D);
            if (open <= 0D) continue;
            // Sine ease with a bump that overshoots mid-opening and settles to exactly 1 once
            // open.
            double pop = open < 1D ? Math.sin(open * Math.PI * 0.5D) * (1D + 0.18D * Math.sin(open * Math.PI)) : 1D;
            double radius = (0.26D + 0.17D * i) * size * pop * burst;
            // Later rings sit further out, and the spacing grows with size.
            double distance = (firstPerson ? 1.5D : 1.1D) + i * (0.3D + 0.12D * size);
            Vec3 center = eye.add(aim.scale(distance));
            // Even rings spin one way and odd rings the other; + i offsets their starting angles.
            double spin = clock * (0.03D + 0.09D * progress) * (i % 2 == 0 ? 1D : -1D) + i;
            // r and u are the basis axes rotated by spin and scaled by radius, giving the quad's
            // rotated half-extents.
            Vec3 r = across.scale(Math.cos(spin) * radius).add(upward.scale(Math.sin(spin) * radius));
            Vec3 u = across.scale(-Math.sin(spin) * radius).add(upward.scale(Math.cos(spin) * radius));
            int frame = Math.floorMod((int) (clock * 0.45D) + i * 3, 8);
            float alpha = (float) ((0.55D + 0.45D * progress) * fade);
            ExplosionShotGeometry.quad(buffers.getBuffer(SEAL[i]), m, center, r, u, frame, 8, 0xFFFFFF, alpha);
            buffers.endBatch(SEAL[i]);
            ExplosionShotGeometry.quad(buffers.getBuffer(SEAL_GLOW[i]), m, center, r.scale(1.06D), u.scale(1.06D),
                frame, 8, 0xFFB060, (float) ((0.25D + 0.4D * progress) * fade * (after < 0F ? 1D : 1.6D)));
            buffers.endBatch(SEAL_GLOW[i]);
            // a few drifting sparks at each ring's rim
            VertexConsumer spark = buffers.getBuffer(SPARK);
            // 6, 8 and 10 sparks for rings 0 to 2, evenly spaced just inside the rim and turning
            // 1.6 times faster than the ring.
            for (int k = 0; k < 6 + 2 * i; k++) {
                double a = Math.PI * 2D * k / (6 + 2 * i) + spin * 1.6D;
                Vec3 at = center.add(across.scale(Math.cos(a) * radius * 0.96D))
                    .add(upward.scale(Math.sin(a) * radius * 0.96D));
                double s = 0.03D * size * (firstPerson ? 0.6D : 1D);
                ExplosionShotGeometry.quad(spark, m, at, across.scale(s), upward.scale(s), 0, 1, 0xFFD48A,
                    (float) (0.8D * alpha));
            }
            buffers.endBatch(SPARK);
        }
    }
}
