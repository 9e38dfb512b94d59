package dev.arcana.race.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.arcana.race.RacePackets;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The race ability effects, all in one place.
 *
 * <p>Each effect received from the server is kept for its lifetime in the level it was sent into. Particles
 * are spawned on the client tick; the geometry (lit tentacle and coil bodies, then the emissive shafts,
 * rings, spikes and tubes) is drawn after particles.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
final class RaceEffects {

    /** The feature name reported by the guards around the tick and draw passes. */
    private static final String FEATURE = "Races (ability effects)";

    /** An emissive translucent layer for the glow geometry. */
    private static final RenderType GLOW = RenderType.create("arcana_race_effects", DefaultVertexFormat.NEW_ENTITY,
            VertexFormat.Mode.QUADS, 16384, false, true, RenderType.CompositeState.builder()
            .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
            .setTextureState(new RenderStateShard.TextureStateShard(
                    ResourceLocation.parse("arcana:textures/arcane/wind_trail.png"), false, false))
            .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
            .setCullState(RenderStateShard.NO_CULL)
            .setWriteMaskState(RenderStateShard.COLOR_WRITE)
            .setOverlayState(RenderStateShard.OVERLAY)
            .createCompositeState(false));

    /** A lit translucent layer for the tentacle and coil bodies. */
    private static final RenderType BODY = RenderType.entityTranslucent(
            ResourceLocation.parse("arcana:textures/races/effect_white.png"));

    /** Tick timings of the effects' phases. */
    private static final int SMITE_DROP = 5;
    private static final int SHATTER = 9;
    private static final int GRASP_REACH = 4;
    private static final int GRASP_RETRACT = 8;
    private static final int UNWIND = 10;

    /** One shown effect. {@code start} is on the {@link #ticks} clock. */
    private static final class Shown {
        final RacePackets.Effect value;
        final long start;
        /**
         * The last known position of the followed entity, kept so the release can still be placed
         * after the entity is gone.
         */
        Vec3 anchor;
        /**
         * -1 means the hold has not broken early; otherwise the age, in ticks, at which it broke.
         */
        double ended = -1;

        Shown(RacePackets.Effect value, long start) {
            this.value = value;
            this.start = start;
            anchor = value.from();
        }
    }

    private static final List<Shown> SHOWN = new ArrayList<>();

    /** The level the effects were shown in; a change of level drops them. */
    private static ClientLevel level;

    /** Unpaused client ticks since the level last changed, the clock the effects age against. */
    private static long ticks;

    /** Effects drawn in the glow pass this frame, for {@link #debug()}. */
    private static int drawn;

    private RaceEffects() {}

    /** Drops the shown effects and restarts the clock when the client level changes. */
    private static void current() {
        ClientLevel next = Minecraft.getInstance().level;
        // Effect start times are on the tick clock, which restarts at zero here, so kept effects
        // would age wrongly; they are dropped together with the clock reset.
        if (level != next) {
            SHOWN.clear();
            level = next;
            ticks = 0;
        }
    }

    /**
     * Show a race effect if it was cast in the current dimension. Past 96 shown effects the oldest is
     * dropped.
     */
    static void receive(RacePackets.Effect value) {
        current();
        // A null level means no world is loaded, so nothing is kept.
        if (level == null || !level.dimension().location().equals(value.dimension())) {
            return;
        }
        // Effects are appended in arrival order, so index 0 is always the oldest. The list never
        // holds more than 96.
        if (SHOWN.size() >= 96) {
            SHOWN.remove(0);
        }
        SHOWN.add(new Shown(value, ticks));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing the level makes the next current() treat whatever level follows as new, which
        // also restarts the clock.
        SHOWN.clear();
        level = null;
    }

    /** How many ticks an effect lasts; freeze and constrict add time for their release. */
    private static int life(RacePackets.Effect value) {
        return switch (value.kind()) {
            // The extra nine ticks cover the shards' burst, which runs over nine ticks once the
            // hold ends.
            case "freeze" -> value.ticks() + 9;
            // The extra ten ticks cover the unwind, which runs over ten ticks after the hold ends.
            case "constrict" -> value.ticks() + 10;
            default -> value.ticks();
        };
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        current();
        Minecraft mc = Minecraft.getInstance();
        // The clock does not advance while paused, so effects freeze in place rather than expiring
        // unseen.
        if (level == null || mc.isPaused()) {
            return;
        }
        ticks++;
        Guard.run(FEATURE, () -> {
            // Keeps each effect one tick past its life, so the draw pass, which ages by a
            // fractional clock and skips ages over the life, can still show it between ticks
            // before it is dropped.
            SHOWN.removeIf(s -> ticks - s.start > life(s.value) + 1);
            for (Shown s : SHOWN) {
                RacePackets.Effect value = s.value;
                long age = ticks - s.start;
                // Seeded by the effect and its age, so the same effect at the same age always
                // throws the same particles, while each tick gets a fresh pattern.
                Random random = new Random(value.seed() * 31 + age);
                switch (value.kind()) {
                    // The smite: a burst of end-rod motes on impact, then dust rising off the struck ground.
                    case "smite" -> {
                        Vec3 at = value.from();
                        // Age 5 is the tick the shaft reaches the ground (SMITE_DROP).
                        if (age == 5) {
                            for (int i = 0; i < 18; i++) {
                                double a = random.nextDouble() * Math.PI * 2;
                                double speed = 0.12 + random.nextDouble() * 0.2;
                                RaceRenderEvents.mote(mc, ParticleTypes.END_ROD, at.x, at.y + 0.15, at.z,
                                        Math.cos(a) * speed, 0.02 + random.nextDouble() * 0.1,
                                        Math.sin(a) * speed, 0.8f);
                            }
                        }
                        // Motes rising off the struck ground while the shaft stands.
                        if (age > 5 && age < value.ticks() - 4 && random.nextInt(2) == 0) {
                            double a = random.nextDouble() * Math.PI * 2;
                            double r = random.nextDouble() * value.size();
                            level.addParticle(new DustParticleOptions(new Vector3f(1.0f, 0.9f, 0.55f),
                                    0.7f + random.nextFloat() * 0.5f), at.x + Math.cos(a) * r, at.y + 0.1,
                                    at.z + Math.sin(a) * r, 0.0, 0.04 + random.nextDouble() * 0.05, 0.0);
                        }
                    }
                    // The stalker's pounce: a streak of dust along the arc of the leap.
                    case "pounce" -> {
                        if (age < 10) {
                            for (int i = 0; i < 3; i++) {
                                // The floor of age / 12 keeps the motes behind the leaper, so the
                                // streak's start moves along the arc while its end stays at the
                                // landing point.
                                double f = Math.max(age / 12.0, random.nextDouble());
                                Vec3 p = value.from().lerp(value.to(), f)
                                        .add(0, Math.sin(f * Math.PI) * 0.6, 0);
                                level.addParticle(new DustParticleOptions(new Vector3f(0.16f, 0.10f, 0.24f),
                                        0.7f + random.nextFloat() * 0.6f),
                                        p.x + (random.nextDouble() - 0.5) * 0.5,
                                        p.y + (random.nextDouble() - 0.5) * 0.5,
                                        p.z + (random.nextDouble() - 0.5) * 0.5,
                                        (random.nextDouble() - 0.5) * 0.02, 0.015,
                                        (random.nextDouble() - 0.5) * 0.02);
                            }
                        }
                        if (age == 0) { // the landing crunch
                            for (int i = 0; i < 8; i++) {
                                level.addParticle(new DustParticleOptions(new Vector3f(0.62f, 0.45f, 0.95f), 0.6f),
                                        value.to().x + (random.nextDouble() - 0.5) * 0.8,
                                        value.to().y + (random.nextDouble() - 0.5) * 0.9,
                                        value.to().z + (random.nextDouble() - 0.5) * 0.8,
                                        0.0, 0.02, 0.0);
                            }
                        }
                    }
                    // The golem's howl: a snow wave racing out from the howler.
                    case "howl" -> {
                        if (age <= 8) {
                            // The front grows linearly to the full radius at age 8, matching the
                            // drawn ring's eight-tick sweep.
                            double front = value.size() * age / 8.0;
                            for (int i = 0; i < 6; i++) {
                                double a = random.nextDouble() * Math.PI * 2;
                                Vec3 c = value.from();
                                level.addParticle(ParticleTypes.SNOWFLAKE,
                                        c.x + Math.cos(a) * front, c.y + 0.2 + random.nextDouble() * 0.5,
                                        c.z + Math.sin(a) * front, Math.cos(a) * 0.08, 0.03,
                                        Math.sin(a) * 0.08);
                            }
                        }
                    }
                    // The wail: pale dust drifting out along the cone, widening with distance.
                    case "wail" -> {
                        if (age < 14) {
                            for (int i = 0; i < 3; i++) {
                                // f runs from 0 toward 1 over 14 ticks, so the dust moves outward
                                // and spreads wider (by up to 5 blocks across) the farther it
                                // goes.
                                double f = (age + random.nextDouble()) / 14.0;
                                Vec3 dir = value.to().subtract(value.from()).normalize();
                                Vec3 p = value.from().add(dir.scale(value.size() * f))
                                        .add((random.nextDouble() - 0.5) * f * 5.0,
                                                (random.nextDouble() - 0.5) * f * 3.0,
                                                (random.nextDouble() - 0.5) * f * 5.0);
                                level.addParticle(new DustParticleOptions(new Vector3f(0.8f, 0.94f, 1.0f),
                                        0.6f + random.nextFloat() * 0.5f), p.x, p.y, p.z,
                                        dir.x * 0.05, 0.01, dir.z * 0.05);
                            }
                        }
                    }
                    // The shatter: amethyst shards thrown up by the ring, and again as the spikes crumble.
                    case "shatter" -> {
                        Vec3 c = value.from();
                        BlockParticleOption shard = new BlockParticleOption(
                                ParticleTypes.BLOCK, Blocks.AMETHYST_CLUSTER.defaultBlockState());
                        if (age <= 8) {
                            for (int i = 0; i < 6; i++) {
                                double a = random.nextDouble() * Math.PI * 2;
                                double r = value.size() * age / 8.0;
                                level.addParticle(shard, c.x + Math.cos(a) * r, c.y + 0.2,
                                        c.z + Math.sin(a) * r, 0.0, 0.1, 0.0);
                            }
                        }
                        // The crumble burst runs for eight ticks, starting 14 ticks before the end
                        // of the effect.
                        if (age >= value.ticks() - 14 && age < value.ticks() - 6) {
                            for (int i = 0; i < 4; i++) {
                                double a = random.nextDouble() * Math.PI * 2;
                                // Radii start at 1 block, away from the caster's feet; a size
                                // under 1 gives a radius below 1.
                                double r = 1.0 + random.nextDouble() * (value.size() - 1);
                                level.addParticle(shard, c.x + Math.cos(a) * r, c.y + 0.4,
                                        c.z + Math.sin(a) * r, 0.0, 0.05, 0.0);
                            }
                        }
                    }
                    // The naga's constrict: follow the target, and note when the hold breaks early (either
                    // side gone or dead, or too far apart).
                    case "constrict" -> {
                        Entity target = entity(value, 0);
                        Entity naga = entity(value, 1);
                        if (target != null && target.isAlive()) {
                            s.anchor = target.position();
                        }
                        // Breaking is recorded only once and only during the hold; after
                        // value.ticks() the normal end applies.
                        if (s.ended < 0 && age < value.ticks()
                                && (target == null || !target.isAlive()
                                || naga == null || !naga.isAlive() || naga.distanceTo(target) > 6.5)) {
                            s.ended = age;
                        }
                        // ended holds a whole tick age, so the ceil below matches the recorded
                        // tick exactly.
                        double end = s.ended >= 0 ? s.ended : value.ticks();
                        // Dust puffed off the target at the moment it lets go.
                        if (age == (long) Math.ceil(end) && target != null) {
                            for (int i = 0; i < 10; i++) {
                                level.addParticle(new DustParticleOptions(
                                        new Vector3f(0.75f, 0.80f, 0.70f), 0.5f + random.nextFloat() * 0.4f),
                                        s.anchor.x + (random.nextDouble() - 0.5) * 1.2,
                                        s.anchor.y + random.nextDouble() * target.getBbHeight(),
                                        s.anchor.z + (random.nextDouble() - 0.5) * 1.2, 0.0, 0.02, 0.0);
                            }
                        }
                    }
                    // The grasp: ink sprayed at the seized entity as the tentacle reaches it.
                    case "grasp" -> {
                        Entity tip = entity(value, 1);
                        if (age == 4 && tip != null) {
                            for (int i = 0; i < 8; i++) {
                                Vec3 c = tip.getBoundingBox().getCenter();
                                // Six plain ink particles and two glowing ones.
                                level.addParticle(i < 6 ? ParticleTypes.SQUID_INK : ParticleTypes.GLOW_SQUID_INK,
                                        c.x + (random.nextDouble() - 0.5) * 0.6,
                                        c.y + (random.nextDouble() - 0.5) * 0.6,
                                        c.z + (random.nextDouble() - 0.5) * 0.6,
                                        (random.nextDouble() - 0.5) * 0.05, 0.02,
                                        (random.nextDouble() - 0.5) * 0.05);
                            }
                        }
                    }
                    // The glamour: rainbow sparks drifting down around the caster.
                    case "glamour" -> {
                        if (age < 16) {
                            for (int i = 0; i < 2; i++) {
                                Vec3 c = value.from();
                                double a = random.nextDouble() * Math.PI * 2;
                                double r = 0.2 + random.nextDouble() * 0.5;
                                // Random hue at half saturation and full value, giving pastel
                                // sparks.
                                int rgb = Mth.hsvToRgb(random.nextFloat(), 0.5f, 1.0f);
                                level.addParticle(new DustParticleOptions(new Vector3f(
                                        ((rgb >> 16) & 0xff) / 255f, ((rgb >> 8) & 0xff) / 255f,
                                        (rgb & 0xff) / 255f), 0.5f),
                                        c.x + Math.cos(a) * r, c.y + random.nextDouble() * value.size() * 1.4,
                                        c.z + Math.sin(a) * r, 0.0, -0.01, 0.0);
                            }
                        }
                    }
                    // The attunement: dust in the attuned colour spreading out from the caster.
                    case "attune" -> {
                        if (age < 10 && random.nextInt(2) == 0) {
                            Vec3 c = value.from();
                            double a = random.nextDouble() * Math.PI * 2;
                            double r = 0.3 + random.nextDouble() * 0.5;
                            // The colour is packed as 0xRRGGBB; each byte is scaled to 0–1 for the
                            // dust.
                            int colour = value.color();
                            level.addParticle(new DustParticleOptions(new Vector3f(
                                    ((colour >> 16) & 0xff) / 255f, ((colour >> 8) & 0xff) / 255f,
                                    (colour & 0xff) / 255f), 0.6f + random.nextFloat() * 0.4f),
                                    c.x + Math.cos(a) * r, c.y + 0.2 + random.nextDouble() * 1.6,
                                    c.z + Math.sin(a) * r, Math.cos(a) * 0.03, 0.03, Math.sin(a) * 0.03);
                        }
                    }
                    // The freeze: follow the target, and burst ice off it when the hold ends.
                    case "freeze" -> {
                        Entity entity = value.entities().isEmpty() ? null
                                : level.getEntity(value.entities().get(0));
                        if (entity != null) {
                            s.anchor = entity.position();
                        }
                        // The burst fires on the tick the hold ends; the drawn shards burst at the
                        // same moment.
                        if (age == value.ticks()) {
                            BlockParticleOption ice = new BlockParticleOption(
                                    ParticleTypes.BLOCK, Blocks.ICE.defaultBlockState());
                            // 1.8 is the fallback height used when the entity is not loaded.
                            double h = entity != null ? entity.getBbHeight() : 1.8;
                            for (int i = 0; i < 16; i++) {
                                level.addParticle(ice,
                                        s.anchor.x + (random.nextDouble() - 0.5) * value.size() * 1.4,
                                        s.anchor.y + random.nextDouble() * h,
                                        s.anchor.z + (random.nextDouble() - 0.5) * value.size() * 1.4,
                                        0.0, 0.0, 0.0);
                            }
                        }
                    }
                    default -> { }
                }
            }
        });
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // The geometry is drawn after particles, so it sits over them in the frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || SHOWN.isEmpty()) {
            return;
        }
        GuardClient.draw(FEATURE, event.getPoseStack(), () -> draw(event));
    }

    private static void draw(RenderLevelStageEvent event) {
        // current() can clear the list on a level change, so emptiness is checked again after it.
        current();
        drawn = 0;
        if (level == null || SHOWN.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Vec3 camera = event.getCamera().getPosition();
        Matrix4f matrix = event.getPoseStack().last().pose();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // Adding the partial tick gives smooth motion between ticks; every effect's age derives
        // from this clock.
        double clock = ticks + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        PoseStack.Pose pose = event.getPoseStack().last();

        // Lit bodies first, then the emissive glow pass. Effects with both ends past 128 blocks are skipped.
        VertexConsumer v = buffers.getBuffer(BODY);
        for (Shown s : SHOWN) {
            double age = clock - s.start;
            // 16384 is 128 squared. An effect is culled only when both of its ends are beyond 128
            // blocks, so a long reach toward the camera still draws.
            if (age < 0 || age > life(s.value)
                    || s.value.from().distanceToSqr(camera) > 16384
                    && s.value.to().distanceToSqr(camera) > 16384) {
                continue;
            }
            switch (s.value.kind()) {
                case "grasp" -> tentacle(v, pose, camera, s.value, age, clock, partial);
                case "constrict" -> coils(v, pose, camera, s.value, s, age, clock, partial);
                default -> { }
            }
        }
        // Ending the lit batch before opening the glow buffer makes the bodies land in the depth
        // buffer first, so the glow, which writes colour only, blends over them.
        buffers.endBatch(BODY);

        VertexConsumer v2 = buffers.getBuffer(GLOW);
        for (Shown s : SHOWN) {
            RacePackets.Effect value = s.value;
            if (value.from().distanceToSqr(camera) > 16384 && value.to().distanceToSqr(camera) > 16384) {
                continue;
            }
            double age = clock - s.start;
            if (age < 0 || age > life(value)) {
                continue;
            }
            switch (value.kind()) {
                case "smite" -> smite(v2, matrix, camera, value, age, clock);
                case "pounce" -> pounce(v2, matrix, camera, value, age);
                case "howl" -> howl(v2, matrix, camera, value, age);
                case "freeze" -> freeze(v2, matrix, camera, value, s, age, clock, event.getPartialTick().getGameTimeDeltaPartialTick(false));
                case "wail" -> wail(v2, matrix, camera, value, age, clock);
                case "shatter" -> shatter(v2, matrix, camera, value, age);
                case "grasp" -> glints(v2, matrix, camera, value, age, clock, partial);
                // The constrict draws only in the lit pass, but it still counts as drawn.
                case "constrict" -> { }
                case "attune" -> attune(v2, matrix, camera, value, age);
                case "glamour" -> glamour(v2, matrix, camera, value, age, clock);
                // Unknown kinds are skipped without being counted in drawn.
                default -> { continue; }
            }
            drawn++;
        }
        buffers.endBatch(GLOW);
    }

    /**
     * The smite: a tall white-and-gold shaft that drops from the sky onto the ground, with rings sliding
     * down it, a ring swelling out on impact, and a fading glow on the ground.
     */
    private static void smite(VertexConsumer v, Matrix4f m, Vec3 camera, RacePackets.Effect value,
                              double age, double clock) {
        Vec3 ground = value.from().subtract(camera);
        double top = 16.0;
        double life = value.ticks();
        // The fall: the shaft's bottom slides down from the top and reaches the ground at the strike.
        double drop = Math.clamp(age / 5.0, 0.0, 1.0);
        // Eases in: bottom = 16 × (1 − drop²), so at age 2.5 the bottom is at 12 and it lands at
        // age 5.
        double bottom = top * (1.0 - drop * drop);
        // Fades out over the last stretch of its life.
        double fade = Math.clamp((life - age) / (life - 14), 0.0, 1.0);
        // Width grows over the drop, then follows the fade.
        double width = (age < 9 ? 1.0 : fade) * (0.6 + 0.4 * Math.min(1.0, age / 5.0));

        int gold = value.color();
        int white = 0xFFFDF2;

        // The shaft: a twelve-sided column, a white core inside a gold sheath. The rim shimmers with a slow
        // per-facet wobble.
        if (width > 0.01) {
            int sides = 12;
            for (int k = 0; k < sides; k++) {
                double a0 = Math.PI * 2 * k / sides;
                double a1 = Math.PI * 2 * (k + 1) / sides;
                // Each facet's phase is seeded, and neighbouring corners share one value, so the
                // column's edges stay joined as they wobble.
                double j0 = 1.0 + 0.14 * Math.sin(clock * 0.9 + seed(value.seed(), k) * 6.3);
                double j1 = 1.0 + 0.14 * Math.sin(clock * 0.9 + seed(value.seed(), (k + 1) % sides) * 6.3);
                for (int layer = 0; layer < 2; layer++) {
                    double r = (layer == 0 ? 0.32 : 0.95) * width;
                    float alpha = (float) ((layer == 0 ? 0.95 : 0.42) * Math.min(1.0, fade * 1.6));
                    int colour = layer == 0 ? white : gold;
                    Vec3 b0 = ground.add(Math.cos(a0) * r * j0, bottom, Math.sin(a0) * r * j0);
                    Vec3 b1 = ground.add(Math.cos(a1) * r * j1, bottom, Math.sin(a1) * r * j1);
                    // The top is 1.25 times wider than the bottom, so the column flares toward the
                    // sky.
                    Vec3 t0 = ground.add(Math.cos(a0) * r * j0 * 1.25, top, Math.sin(a0) * r * j0 * 1.25);
                    Vec3 t1 = ground.add(Math.cos(a1) * r * j1 * 1.25, top, Math.sin(a1) * r * j1 * 1.25);
                    quad(v, m, b0, b1, t1, t0, colour, brighten(colour, 0.3), alpha, alpha * 0.35f);
                }
            }
            // Gold rings sliding down the shaft, one after another.
            for (int band = 0; band < 3; band++) {
                // Rings start from age 5 onward, about three ticks apart with a seeded jitter, and
                // each takes 9 to 14 ticks to slide down.
                double start = 5 + band * 3 + seed(value.seed(), 40 + band) * 3.0;
                double pace = 9.0 + seed(value.seed(), 50 + band) * 5.0;
                double f = (age - start) / pace;
                if (f < 0 || f > 1) {
                    continue;
                }
                double y = top * (1.0 - f) + 0.2;
                annulus(v, m, ground.add(0, y, 0), 1.0 * width, 1.35 * width, gold,
                        (float) (0.55 * Math.sin(Math.PI * f) * fade));
            }
        }

        // The strike: a ring swelling out on the ground, over a fading disc.
        if (age >= 5) {
            double f = Math.clamp((age - 5) / 13.0, 0.0, 1.0);
            // Eases out to size + 1.4 blocks over 13 ticks after the strike.
            double r = 0.4 + (value.size() + 1.0f) * (1 - (1 - f) * (1 - f));
            annulus(v, m, ground.add(0, 0.06, 0), r - 0.22, r + 0.22, gold, (float) (0.75 * (1 - f)));
            disc(v, m, ground.add(0, 0.05, 0), 1.3 * Math.max(width, 0.2), gold, (float) (0.4 * fade));
        }
    }

    /**
     * The stalker's pounce: a tube arcing from where he sprang to where he lands, with wisps spiralling
     * around it.
     */
    private static void pounce(VertexConsumer v, Matrix4f m, Vec3 camera, RacePackets.Effect value, double age) {
        double life = value.ticks();
        // The tail catches up to the landing point over most of the life, and the last ticks fade out.
        double tail = Math.clamp(age / (life * 0.8), 0.0, 1.0);
        tail = tail * tail * (3 - 2 * tail);
        // Fully opaque until the last six ticks.
        float alpha = (float) Math.clamp((life - age) / 6.0, 0.0, 1.0);
        // The main arc, thickest mid-leap.
        int segments = 18;
        Vec3 previous = null;
        double previousRadius = 0;
        for (int i = 0; i <= segments; i++) {
            // Segments span only the part of the arc from the tail to the landing, so the tube
            // shortens as the tail advances.
            double f = tail + (1.0 - tail) * i / segments;
            Vec3 p = path(value, f).subtract(camera);
            // Thickest at mid-arc; thins by up to 60% as the tail catches up. The size factor has
            // a floor of 0.6.
            double radius = (0.12 + 0.32 * Math.sin(Math.PI * f)) * Math.max(0.6, value.size() * 1.6) * (1.0 - 0.6 * tail);
            if (previous != null) {
                // A dark core with a fainter, wider halo around it.
                tube(v, m, previous, p, previousRadius, radius, 7, value.color(), 0x3B2766, alpha * 0.85f);
                tube(v, m, previous, p, previousRadius * 1.45, radius * 1.45, 7, 0x6B46B8, 0x8A64D8, alpha * 0.30f);
            }
            previous = p;
            previousRadius = radius;
        }
        // Three thin wisps spiralling around the arc.
        for (int w = 0; w < 3; w++) {
            double phase = seed(value.seed(), w) * Math.PI * 2;
            double turns = 1.5 + seed(value.seed(), 10 + w) * 1.5;
            double reach = 0.25 + seed(value.seed(), 20 + w) * 0.2;
            previous = null;
            for (int i = 0; i <= segments; i++) {
                double f = tail + (1.0 - tail) * i / segments;
                double a = phase + f * turns * Math.PI * 2;
                double r = reach * Math.sin(Math.PI * f);
                // The vertical offset is scaled by 0.7, so the wisps' circle is squashed.
                Vec3 p = path(value, f).add(Math.cos(a) * r, Math.sin(a) * r * 0.7, Math.sin(a) * r).subtract(camera);
                if (previous != null) {
                    tube(v, m, previous, p, 0.05, 0.05, 4, 0x9A70E0, 0x2A1F3D, alpha * 0.75f);
                }
                previous = p;
            }
        }
    }

    private static Vec3 path(RacePackets.Effect value, double f) {
        return value.from().lerp(value.to(), f).add(0, Math.sin(f * Math.PI) * 0.6, 0);
    }

    /**
     * The golem's howl: a ring racing out over the ground, with a field of frost spikes rising behind it
     * and melting away later.
     */
    private static void howl(VertexConsumer v, Matrix4f m, Vec3 camera, RacePackets.Effect value, double age) {
        Vec3 centre = value.from().subtract(camera);
        double radius = value.size();
        double life = value.ticks();
        // Two rings: the front, and a fainter one trailing inside it.
        double f = Math.clamp(age / 8.0, 0.0, 1.0);
        // Eases out, reaching the full radius at age 8.
        double front = radius * (1 - (1 - f) * (1 - f));
        float ring = (float) Math.clamp((16.0 - age) / 10.0, 0.0, 1.0);
        annulus(v, m, centre.add(0, 0.05, 0), Math.max(0, front - 0.35), front + 0.2, 0xE8FBFF, 0.7f * ring);
        annulus(v, m, centre.add(0, 0.04, 0), Math.max(0, front * 0.7 - 0.2), front * 0.7 + 0.15, value.color(), 0.35f * ring);
        // Frost spikes rising as the front passes them and sinking as they melt near the end.
        int spikes = 28;
        for (int i = 0; i < spikes; i++) {
            double a = seed(value.seed(), i * 7) * Math.PI * 2;
            // The square root spreads the spikes evenly over the ring's area instead of bunching
            // them at the centre. They start 0.8 from the centre.
            double r = 0.8 + Math.sqrt(seed(value.seed(), i * 7 + 1)) * (radius - 0.8);
            // A spike starts rising when the linear front (radius × age / 8) reaches it, and is
            // fully up three ticks later.
            double rise = Math.clamp((age - 8.0 * r / radius) / 3.0, 0.0, 1.0);
            if (rise <= 0) {
                continue;
            }
            // Melting starts between 18 and 12 ticks before the end, per spike, and takes 12
            // ticks; a melting spike sinks into the ground as it fades.
            double melt = Math.clamp((age - (life - 18 + seed(value.seed(), i * 7 + 2) * 6)) / 12.0, 0.0, 1.0);
            double height = (0.45 + seed(value.seed(), i * 7 + 3) * 1.1) * backOut(rise);
            double width = 0.14 + seed(value.seed(), i * 7 + 4) * 0.2;
            // Each leans outward by its own amount.
            double lean = 0.25 + seed(value.seed(), i * 7 + 5) * 0.35;
            Vec3 base = centre.add(Math.cos(a) * r, -height * 0.8 * melt, Math.sin(a) * r);
            Vec3 tip = base.add(Math.cos(a) * lean * height, height, Math.sin(a) * lean * height);
            spike(v, m, base, tip, width * (1 - 0.4 * melt), 5, seed(value.seed(), i * 7 + 6) * Math.PI,
                    0xA9E6FF, 0xF6FFFF, (float) (0.85 * (1 - melt)));
        }
    }

    /**
     * The freeze: ice shards growing out of the target, then flung off and falling once the hold ends.
     */
    private static void freeze(VertexConsumer v, Matrix4f m, Vec3 camera, RacePackets.Effect value,
                               Shown s, double age, double clock, float partial) {
        Entity entity = value.entities().isEmpty() ? null : level.getEntity(value.entities().get(0));
        // Interpolated position while loaded; otherwise the last anchor the tick pass saw.
        Vec3 at = entity != null ? entity.getPosition(partial) : s.anchor;
        double height = entity != null ? entity.getBbHeight() : 1.8;
        double width = Math.max(0.4, entity != null ? entity.getBbWidth() : value.size());
        // The hold: shards grow in, then burst the instant it ends.
        double hold = value.ticks();
        double grow = Math.clamp(age / 4.0, 0.0, 1.0);
        // 0 during the hold, then rises to 1 over the nine ticks added to the life.
        double burst = Math.clamp((age - hold) / 9.0, 0.0, 1.0);
        int shards = 9;
        for (int i = 0; i < shards; i++) {
            double a = Math.PI * 2 * (i + seed(value.seed(), i * 5) * 0.7) / shards;
            double y = height * (0.12 + 0.8 * seed(value.seed(), i * 5 + 1));
            double out = width * (0.5 + 0.15 * seed(value.seed(), i * 5 + 2));
            double length = height * (0.28 + 0.22 * seed(value.seed(), i * 5 + 3)) * backOut(grow);
            Vec3 dir = new Vec3(Math.cos(a), 0.45 + 0.5 * seed(value.seed(), i * 5 + 4), Math.sin(a)).normalize();
            Vec3 base = at.add(Math.cos(a) * out * 0.55, y, Math.sin(a) * out * 0.55);
            if (burst > 0) {
                // Released: the shards fly out, tumble and drop away.
                double t = burst * 9.0 / 20.0;
                base = base.add(dir.x * 3.2 * t, dir.y * 2.2 * t - 4.9 * t * t, dir.z * 3.2 * t);
                dir = dir.yRot((float) (burst * (2.0 + seed(value.seed(), i * 5 + 4) * 3.0))).add(0, -burst * 0.8, 0).normalize();
            }
            Vec3 b = base.subtract(camera);
            Vec3 tip = b.add(dir.scale(length));
            // The spike starts a quarter of its length back inside the body.
            spike(v, m, b.subtract(dir.scale(length * 0.25)), tip, length * 0.32, 4,
                    seed(value.seed(), i * 5 + 2) * Math.PI, 0x9ADAF7, 0xF4FEFF, (float) (0.8 * (1 - burst)));
        }
    }

    /**
     * The wail: curved sheets rippling out along the cone from the eye, each a patch of a sphere around it.
     */
    private static void wail(VertexConsumer v, Matrix4f m, Vec3 camera, RacePackets.Effect value,
                             double age, double clock) {
        Vec3 eye = value.from();
        Vec3 look = value.to().subtract(eye).normalize();
        // Yaw and pitch of the look direction, in the form the grid's direction below inverts: at
        // u = w = 0 it rebuilds look exactly.
        double yaw = Math.atan2(-look.x, look.z);
        double pitch = Math.asin(Math.clamp(-look.y, -1, 1));
        int across = 14;
        int up = 6;
        // Five ripples a few ticks apart, each growing outward from the eye and fading as it goes.
        for (int ripple = 0; ripple < 5; ripple++) {
            // Ripples start about three ticks apart, with a seeded jitter of up to 1.5, and each
            // lives 12 ticks.
            double start = ripple * 3 + seed(value.seed(), ripple) * 1.5;
            double f = (age - start) / 12.0;
            if (f <= 0 || f >= 1) {
                continue;
            }
            // Quick fade-in over the first fifth, then a slow fade-out.
            float alpha = (float) (0.9 * Math.pow(1.0 - f, 1.5) * Math.min(1.0, f * 5));
            for (int layer = 0; layer < 2; layer++) {
                double radius = 0.6 + value.size() * f - layer * 0.35;
                // The inner layer sits 0.35 closer to the eye and is skipped while that would put
                // it within 0.3 of it.
                if (radius <= 0.3) {
                    continue;
                }
                float strength = layer == 0 ? alpha : alpha * 0.55f;
                // A grid over 70 by 36 degrees around the look direction, wobbling slightly over time.
                Vec3[][] grid = new Vec3[across + 1][up + 1];
                for (int i = 0; i <= across; i++) {
                    for (int j = 0; j <= up; j++) {
                        double u = Math.toRadians(-35 + 70.0 * i / across);
                        double w = Math.toRadians(-18 + 36.0 * j / up);
                        double wobble = 1.0 + 0.06 * Math.sin(clock * 0.7 + i * 1.3
                                + seed(value.seed(), 10 + ripple) * 6) * Math.cos(j * 1.7 + ripple);
                        double y = yaw + u, p = pitch + w;
                        Vec3 dir = new Vec3(-Math.sin(y) * Math.cos(p), -Math.sin(p),
                                Math.cos(y) * Math.cos(p));
                        grid[i][j] = eye.add(dir.scale(radius * wobble)).subtract(camera);
                    }
                }
                for (int i = 0; i < across; i++) {
                    for (int j = 0; j < up; j++) {
                        // Fade toward the patch's edges.
                        double edge = Math.sqrt(Math.sin(Math.PI * (i + 0.5) / across)
                                * Math.sin(Math.PI * (j + 0.5) / up));
                        float a = (float) (strength * edge);
                        quad(v, m, grid[i][j], grid[i + 1][j], grid[i + 1][j + 1], grid[i][j + 1],
                                value.color(), 0xFFFFFF, a, a * 0.85f);
                    }
                }
            }
        }
    }

    /**
     * The shatter: a ring sweeping out around the caster, then crystal spikes thrust up where it passed,
     * leaning outward and crumbling near the end.
     */
    private static void shatter(VertexConsumer v, Matrix4f m, Vec3 camera, RacePackets.Effect value, double age) {
        Vec3 centre = value.from().subtract(camera);
        double radius = value.size();
        double life = value.ticks();
        // The ring sweeping outward.
        double f = Math.clamp(age / 8.0, 0.0, 1.0);
        annulus(v, m, centre.add(0, 0.05, 0), Math.max(0, radius * f - 0.4), radius * f + 0.25,
                value.color(), (float) (0.6 * Math.clamp((14.0 - age) / 8.0, 0.0, 1.0)));
        int spikes = 30;
        for (int i = 0; i < spikes; i++) {
            double a = seed(value.seed(), i * 7) * Math.PI * 2;
            double r = 1.2 + Math.sqrt(seed(value.seed(), i * 7 + 1)) * (radius - 1.2);
            // The shards follow the ring outward and grow in a wave with it.
            double rise = Math.clamp((age - 8.0 * r / radius) / 3.0, 0.0, 1.0);
            if (rise <= 0) {
                continue;
            }
            double crumble = Math.clamp((age - (life - 16 + seed(value.seed(), i * 7 + 2) * 6)) / 10.0, 0.0, 1.0);
            double height = (0.6 + seed(value.seed(), i * 7 + 3) * 1.4) * backOut(rise) * (1 - 0.5 * crumble);
            double width = 0.16 + seed(value.seed(), i * 7 + 4) * 0.2;
            double lean = 0.2 + seed(value.seed(), i * 7 + 5) * 0.4;
            Vec3 base = centre.add(Math.cos(a) * r, -height * 0.7 * crumble, Math.sin(a) * r);
            Vec3 tip = base.add(Math.cos(a) * lean * height, height, Math.sin(a) * lean * height);
            spike(v, m, base, tip, width, 6, seed(value.seed(), i * 7 + 6) * Math.PI,
                    0x7B3FD0, 0xF1DDFF, (float) (0.9 * (1 - crumble)));
        }
    }

    /** The effect's entity at {@code index}, or null when absent, negative or not loaded. */
    private static Entity entity(RacePackets.Effect value, int index) {
        // Negative ids mean no entity in that slot.
        return value.entities().size() > index && value.entities().get(index) >= 0
                ? level.getEntity(value.entities().get(index)) : null;
    }

    /** A point on the owner's back, two thirds up, behind its body rotation. */
    private static Vec3 back(Entity owner, float partial) {
        // Living entities use the body's yaw so the point stays on the back when the head turns.
        double yaw = Math.toRadians(owner instanceof LivingEntity living
                ? living.yBodyRot : owner.getYRot());
        return owner.getPosition(partial).add(Math.sin(yaw) * 0.28,
                owner.getBbHeight() * 0.66, -Math.cos(yaw) * 0.28);
    }

    /** A tentacle's centreline and radii, plus how it coils round the seized entity. Camera-relative. */
    private record Reach(List<Vec3> points, double[] radii, Vec3 up, float alpha,
                         Vec3 centre, double girth, double height, double facing, double close, double thick) {}

    /** A tube's surface colour for an outward normal and a 0-1 position along the tube. */
    @FunctionalInterface
    private interface Shade {
        int at(Vec3 centred, double along);
    }

    /**
     * The grasp tentacle's bent centreline from the owner's back toward the seized entity: reaching out,
     * rippling, and drawing back at the end of its life. Shared by the body and the glints so both line up.
     * Null while it is too short to draw.
     */
    private static Reach reach(RacePackets.Effect value, double age, double clock, float partial, Vec3 camera) {
        Entity owner = entity(value, 0);
        Entity seized = entity(value, 1);
        double life = value.ticks();
        Vec3 root = owner != null ? back(owner, partial) : value.from();
        // The reach completes at age 4 (GRASP_REACH); the retract is a smoothstep over the last
        // eight ticks (GRASP_RETRACT).
        double reach = Math.clamp(age / 4.0, 0.0, 1.0);
        double retract = Math.clamp((age - (life - 8)) / 8.0, 0.0, 1.0);
        retract = retract * retract * (3 - 2 * retract);

        // The seized entity's size, and the direction from it toward the root.
        double height = seized != null ? seized.getBbHeight() : 0;
        double girth = seized != null ? seized.getBbWidth() * 0.5 + 0.1 : 0;
        Vec3 centre = seized != null ? seized.getPosition(partial) : value.to();
        // Angle in the horizontal plane from the seized entity toward the root, used to aim and
        // start the coil on the near side.
        double facing = seized != null ? Math.atan2(root.z - centre.z, root.x - centre.x) : 0;
        // The tip aims at the seized entity's near side, a little below mid-height.
        Vec3 mark = seized != null
                ? centre.add(Math.cos(facing) * girth, height * 0.38, Math.sin(facing) * girth)
                : value.to();
        // backOut overshoots, so the tip briefly passes the mark before settling on it.
        Vec3 tip = root.lerp(mark, backOut(reach) * (1 - retract));
        Vec3 span = tip.subtract(root);
        double length = span.length();
        // Too short to give a stable direction for the frame below.
        if (length < 0.05) {
            return null;
        }
        Vec3 axis = span.scale(1 / length);
        // Crosses with the world up unless the tentacle is nearly vertical, where that cross would
        // vanish.
        Vec3 side = axis.cross(Math.abs(axis.y) < 0.95 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).normalize();
        Vec3 up = side.cross(axis).normalize();
        // Which way it bows, and how far, is seeded per effect.
        double bowSide = (seed(value.seed(), 1) - 0.5) * 2;
        double bowUp = 0.45 + seed(value.seed(), 2) * 0.55;
        float alpha = (float) (1 - retract * retract * retract);
        double thick = value.size() * (1 - 0.45 * retract);
        int segments = 20;
        ArrayList<Vec3> points = new ArrayList<>();
        double[] radii = new double[segments + 1];
        for (int i = 0; i <= segments; i++) {
            double f = (double) i / segments;
            double bow = Math.sin(Math.PI * f) * length * 0.16;
            double ripple = Math.sin(f * Math.PI * 3 - clock * 0.8 + seed(value.seed(), 3) * 6.3)
                    * 0.1 * Math.sin(Math.PI * f) * Math.min(1.0, length / 3.0);
            Vec3 along = span.scale(f);
            points.add(root.add(along).add(side.scale(bow * bowSide + ripple)).add(up.scale(bow * bowUp))
                    .subtract(camera));
            // Tapers from 1.5 × thick at the root to 0.4 × thick at the tip.
            radii[i] = thick * (1.5 - 1.1 * f);
        }
        // Once the tip has arrived, it coils round the seized entity.
        double close = seized != null && reach >= 1
                ? Math.clamp((age - 4) / 3.0, 0.0, 1.0) * (1 - retract) : 0;
        return new Reach(points, radii, up, alpha, centre.subtract(camera), girth, height, facing, close, thick);
    }

    /** The grasp's tentacle body, lit by the world light at its middle. */
    private static void tentacle(VertexConsumer v, PoseStack.Pose pose, Vec3 camera, RacePackets.Effect value,
                                 double age, double clock, float partial) {
        Reach shape = reach(value, age, clock, partial, camera);
        if (shape == null) {
            return;
        }
        int light = LevelRenderer.getLightColor(level,
                BlockPos.containing(shape.points.get(shape.points.size() / 2).add(camera)));
        // Deep on top shading to a lighter side, and a pale underside banded with suckers.
        int deep = 0x4A1856, top = 0x7A2E80, pale = 0xD9A3D6, sucker = 0xA8689F;
        Shade skin = (out, along) -> {
            double under = Math.max(0, -out.y);
            if (under > 0.55) {
                // Bands along the underside: one sucker stripe in every three fortieths of the
                // length.
                return (int) (along * 40) % 3 == 0 ? sucker : pale;
            }
            return mix(top, deep, Math.max(0, out.y));
        };
        body(v, pose, shape.points, shape.radii, 10, skin, shape.alpha, light);
        // A thinner coil wrapping round the seized entity from the side the tentacle arrived on.
        if (shape.close > 0) {
            int turns = 16;
            ArrayList<Vec3> points = new ArrayList<>();
            double[] radii = new double[turns + 1];
            for (int i = 0; i <= turns; i++) {
                // Scaling by close makes the coil grow along its length as it winds, up to about
                // 1.15 turns.
                double f = (double) i / turns * shape.close;
                double a = shape.facing + f * Math.PI * 2.3;
                points.add(shape.centre.add(Math.cos(a) * shape.girth,
                        shape.height * (0.38 + 0.3 * f), Math.sin(a) * shape.girth));
                radii[i] = shape.thick * 0.4 * (1 - 0.55 * f);
            }
            body(v, pose, points, radii, 8, skin, shape.alpha, light);
        }
    }

    /** Glowing spots on the upper side of the tentacle, on a seeded subset of its segments. */
    private static void glints(VertexConsumer v, Matrix4f m, Vec3 camera, RacePackets.Effect value,
                               double age, double clock, float partial) {
        Reach shape = reach(value, age, clock, partial, camera);
        if (shape == null) {
            return;
        }
        for (int i = 1; i < shape.points.size(); i++) {
            // The same seed each frame, so the same segments always carry a glint.
            if (seed(value.seed(), 10 + i) > 0.35) {
                continue; // Only some segments get one.
            }
            Vec3 a = shape.points.get(i - 1);
            Vec3 dir = shape.points.get(i).subtract(a);
            Vec3 spot = a.add(dir.scale(seed(value.seed(), 40 + i) * 0.6))
                    .add(shape.up.scale(shape.radii[i - 1] * 0.96));
            double r = shape.radii[i - 1] * (0.20 + 0.1 * seed(value.seed(), 70 + i));
            float glow = (float) (shape.alpha * (0.7 + 0.3 * Math.sin(clock * 0.5 + i * 1.7)));
            tube(v, m, spot, spot.add(dir.normalize().scale(r * 2.2)), r, r * 0.8, 5, 0x8AF6FF, 0xD8FFFF, glow);
        }
    }

    /**
     * The naga's constrict: a coil winding up round the target and squeezing every ten ticks, joined to the
     * naga by a strand, which unwinds and fades once the hold ends.
     */
    private static void coils(VertexConsumer v, PoseStack.Pose pose, Vec3 camera, RacePackets.Effect value,
                              Shown s, double age, double clock, float partial) {
        Entity target = entity(value, 0);
        Entity naga = entity(value, 1);
        Vec3 at = target != null && target.isAlive() ? target.getPosition(partial) : s.anchor;
        double height = target != null ? target.getBbHeight() : 1.8;
        double width = Math.max(0.4, target != null ? target.getBbWidth() : value.size());
        double end = s.ended >= 0 ? s.ended : value.ticks();
        // Unwinding over ten ticks after the hold ends.
        double unwind = Math.clamp((age - end) / 10.0, 0.0, 1.0);
        if (unwind >= 1) {
            return;
        }
        double wrap = Math.clamp(age / 6.0, 0.0, 1.0);
        wrap = 1 - (1 - wrap) * (1 - wrap);
        // The squeeze: tightest on each ten-tick beat, easing off after it.
        double since = (age + 1) % 10.0;
        double squeeze = age >= 6 && age < end ? Math.exp(-since * 0.45) * 0.2 : 0;
        int soul = naga instanceof AbstractClientPlayer player ? RaceClient.soulTint(player) : 0x48D6BC;
        int dark = brighten(soul, -0.45);
        // Paler belly scales, on the side facing the target.
        int belly = brighten(soul, 0.55);
        float alpha = (float) (1 - unwind * unwind);

        double tube = (0.12 + width * 0.1) * (1 - 0.6 * unwind);
        // Loose: the coil stands off the target so it stays visible inside.
        double coil = width * 0.5 + tube * 0.65;
        double turns = 2.6;
        double base = seed(value.seed(), 1) * Math.PI * 2;
        double shown = wrap * (1 - unwind);
        int light = LevelRenderer.getLightColor(level, BlockPos.containing(at.add(0, height * 0.5, 0)));
        Vec3 axis = at.subtract(camera);

        // The coil's centreline, as far as it has wound.
        ArrayList<Vec3> points = new ArrayList<>();
        int steps = 44;
        for (int i = 0; i <= steps; i++) {
            double f = (double) i / steps;
            // Points past the wound-in fraction are cut off, so the coil grows along its length.
            if (f > shown) {
                break;
            }
            double a = base + f * turns * Math.PI * 2;
            double r = coil * (1 - squeeze) * (1 + unwind * 0.6) + 0.03 * Math.sin(f * 19 + seed(value.seed(), 2) * 6);
            // Stacked upright: a slow spiral rising the height of the target.
            points.add(axis.add(Math.cos(a) * r, height * (0.06 + 0.7 * f) - unwind * height * 0.3, Math.sin(a) * r));
        }
        // Fewer than two points cannot make a tube segment.
        if (points.size() < 2) {
            return;
        }
        double[] radii = new double[points.size()];
        for (int i = 0; i < radii.length; i++) {
            radii[i] = tube * (1 - 0.3 * i / steps);
        }
        Shade scales = (out, along) -> {
            double side = out.x * out.x + out.z * out.z;
            // Belly scales only on the sides, not the top or bottom, and only where they face the
            // target.
            if (side > 0.2 && out.y * out.y < 0.5 && inward(out, along, axis, points)) {
                return belly;
            }
            return (int) (along * 26) % 2 == 0 ? soul : dark;
        };
        body(v, pose, points, radii, 9, scales, alpha, light);

        // A strand from the naga's hips to the start of the coil, while it holds.
        if (naga != null && unwind <= 0) {
            Vec3 hips = naga.getPosition(partial).add(0, 0.4, 0).subtract(camera);
            Vec3 first = points.get(0);
            ArrayList<Vec3> strand = new ArrayList<>();
            int segments = 12;
            double[] widths = new double[segments + 1];
            for (int i = 0; i <= segments; i++) {
                double f = (double) i / segments;
                strand.add(hips.lerp(first, f).add(0, -Math.sin(Math.PI * f) * 0.25 + Math.sin(f * 9 - clock * 0.4) * 0.04, 0));
                widths[i] = tube * (1.3 - 0.3 * f) * wrap;
            }
            body(v, pose, strand, widths, 9, (out, along) -> out.y < -0.5 ? belly : (int) (along * 26) % 2 == 0 ? soul : dark, alpha, light);
        }
    }

    /** True where a surface normal at that point along the coil faces in toward the coil's axis. */
    private static boolean inward(Vec3 out, double along, Vec3 axis, List<Vec3> points) {
        // Maps the 0–1 position to the nearest centreline point.
        int i = Math.min(points.size() - 1, (int) Math.round(along * (points.size() - 1)));
        Vec3 p = points.get(i);
        // Horizontal only, because the coil winds round an upright axis.
        Vec3 in = new Vec3(axis.x - p.x, 0, axis.z - p.z);
        return in.lengthSqr() > 1.0E-6 && out.dot(in.normalize()) > 0.45;
    }

    /**
     * A lit tube through the points with a radius per point, coloured by {@code shade}. The ends are left
     * open.
     */
    private static void body(VertexConsumer v, PoseStack.Pose pose, List<Vec3> points, double[] radii, int sides,
                             Shade shade, float alpha, int light) {
        int n = points.size();
        if (n < 2 || alpha <= 0) {
            return;
        }
        Vec3[][] rings = new Vec3[n][sides];
        Vec3[][] normals = new Vec3[n][sides];
        // Parallel transport, so the ring frame follows the bend without flipping.
        Vec3 normal = null;
        for (int i = 0; i < n; i++) {
            // A central difference, clamped to one side at the ends.
            Vec3 tangent = points.get(Math.min(n - 1, i + 1)).subtract(points.get(Math.max(0, i - 1)));
            tangent = tangent.lengthSqr() < 1.0E-10 ? new Vec3(0, 1, 0) : tangent.normalize();
            if (normal == null) {
                normal = tangent.cross(Math.abs(tangent.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).normalize();
            } else {
                // Removes the part along the new tangent from the previous normal, which keeps the
                // ring from twisting as the tube bends.
                normal = normal.subtract(tangent.scale(normal.dot(tangent)));
                // Falls back to a fresh perpendicular if the normal lies along the tangent.
                normal = normal.lengthSqr() < 1.0E-8 ? tangent.cross(new Vec3(1, 0, 0)).normalize() : normal.normalize();
            }
            Vec3 binormal = tangent.cross(normal);
            for (int k = 0; k < sides; k++) {
                double a = Math.PI * 2 * k / sides;
                Vec3 out = normal.scale(Math.cos(a)).add(binormal.scale(Math.sin(a)));
                normals[i][k] = out;
                rings[i][k] = points.get(i).add(out.scale(Math.max(0, radii[i])));
            }
        }
        for (int i = 0; i + 1 < n; i++) {
            double f0 = (double) i / (n - 1), f1 = (double) (i + 1) / (n - 1);
            for (int k = 0; k < sides; k++) {
                int k1 = (k + 1) % sides;
                // Four corners of one side face, in ring order, so the quad winds consistently.
                lit(v, pose, rings[i][k], normals[i][k], shade.at(normals[i][k], f0), alpha, light);
                lit(v, pose, rings[i][k1], normals[i][k1], shade.at(normals[i][k1], f0), alpha, light);
                lit(v, pose, rings[i + 1][k1], normals[i + 1][k1], shade.at(normals[i + 1][k1], f1), alpha, light);
                lit(v, pose, rings[i + 1][k], normals[i + 1][k], shade.at(normals[i + 1][k], f1), alpha, light);
            }
        }
    }

    private static void lit(VertexConsumer v, PoseStack.Pose pose, Vec3 p, Vec3 normal, int colour, float alpha, int light) {
        v.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                .setColor((colour >> 16) & 0xff, (colour >> 8) & 0xff, colour & 0xff, Math.clamp((int) (alpha * 255), 0, 255))
                .setUv(0.5f, 0.5f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z);
    }

    private static int mix(int a, int b, double t) {
        t = Math.clamp(t, 0, 1);
        int r = (int) (((a >> 16) & 0xff) * (1 - t) + ((b >> 16) & 0xff) * t);
        int g = (int) (((a >> 8) & 0xff) * (1 - t) + ((b >> 8) & 0xff) * t);
        int bl = (int) ((a & 0xff) * (1 - t) + (b & 0xff) * t);
        // Linear blend per channel: t = 0 gives a, t = 1 gives b.
        return r << 16 | g << 8 | bl;
    }

    /** The attunement: a ring rising up the caster over a ground ring, with shards drifting outward. */
    private static void attune(VertexConsumer v, Matrix4f m, Vec3 camera, RacePackets.Effect value, double age) {
        Vec3 centre = value.from().subtract(camera);
        double life = value.ticks();
        double f = Math.clamp(age / life, 0.0, 1.0);
        int colour = value.color();
        int white = brighten(colour, 0.6);
        // Eases out, so the ring rises fast and then slows.
        double rise = 1 - (1 - f) * (1 - f);
        float fade = (float) Math.pow(1.0 - f, 1.4);
        double r = 0.5 + value.size() * rise;
        annulus(v, m, centre.add(0, 0.05 + rise * 1.9, 0), Math.max(0, r - 0.18), r + 0.12, colour, 0.8f * fade);
        annulus(v, m, centre.add(0, 0.04, 0), Math.max(0, r * 1.2 - 0.3), r * 1.2, white, 0.5f * fade);
        // Small shards drifting outward, each at its own height.
        int shards = 10;
        for (int i = 0; i < shards; i++) {
            double a = seed(value.seed(), i * 3) * Math.PI * 2;
            double lift = 0.3 + seed(value.seed(), i * 3 + 1) * 1.4;
            double out = 0.3 + rise * (1.1 + seed(value.seed(), i * 3 + 2) * 1.2);
            Vec3 direction = new Vec3(Math.cos(a), 0.3 + seed(value.seed(), i * 3 + 1) * 0.6, Math.sin(a)).normalize();
            Vec3 b = centre.add(Math.cos(a) * out, lift + rise * 0.4, Math.sin(a) * out);
            spike(v, m, b, b.add(direction.scale(0.35 * (1 - 0.5 * f))), 0.09 * (1 - 0.4 * f), 4, a,
                    colour, white, 0.9f * fade);
        }
    }

    /**
     * The glamour: three coloured bands spiralling up round the caster, then unravelling from the bottom.
     */
    private static void glamour(VertexConsumer v, Matrix4f m, Vec3 camera, RacePackets.Effect value,
                                double age, double clock) {
        Vec3 centre = value.from().subtract(camera);
        double life = value.ticks();
        double f = Math.clamp(age / life, 0.0, 1.0);
        double height = Math.max(0.4, value.size()) * 1.6;
        int[] colours = {0x8AF6FF, 0xFF8AD8, 0xFFE07A};
        for (int k = 0; k < 3; k++) {
            double phase = seed(value.seed(), k) * Math.PI * 2;
            double turns = 1.4 + seed(value.seed(), 10 + k) * 0.8;
            // Each band has its own pace: it climbs first, then unravels from the bottom up.
            double pace = 0.85 + seed(value.seed(), 20 + k) * 0.3;
            double radius = (0.18 + 0.12 * seed(value.seed(), 30 + k)) * Math.max(0.4, value.size()) * 1.4;
            double rise = Math.clamp(f * pace * 1.3, 0.0, 1.0);
            // Unravelling starts at 35% of the band's own pace and takes the next 60%.
            double unravel = Math.clamp((f * pace - 0.35) / 0.6, 0.0, 1.0);
            float alpha = (float) (0.85 * (1 - unravel * unravel));
            int segments = 22;
            Vec3 previous = null;
            for (int i = 0; i <= segments; i++) {
                double t = (double) i / segments;
                if (t < unravel || t > rise) {
                    // Clearing previous stops a tube from bridging the missing stretch of the
                    // band.
                    previous = null;
                    continue;
                }
                // The spiral turns slowly and widens toward the top and as the effect ages.
                double a = phase + t * turns * Math.PI * 2 + clock * 0.05;
                double r = radius * (1 + 0.8 * t) * (1 + 0.5 * f);
                Vec3 p = centre.add(Math.cos(a) * r, t * height * (0.6 + 0.4 * f), Math.sin(a) * r);
                if (previous != null) {
                    tube(v, m, previous, p, 0.035, 0.035, 5, colours[k], 0xFFFFFF, alpha);
                }
                previous = p;
            }
        }
    }

    /** An open tube between two points, tapering from {@code ra} to {@code rb}. */
    private static void tube(VertexConsumer v, Matrix4f m, Vec3 a, Vec3 b, double ra, double rb, int sides,
                             int colourA, int colourB, float alpha) {
        Vec3 axis = b.subtract(a);
        if (axis.lengthSqr() < 1.0E-8) {
            return;
        }
        axis = axis.normalize();
        Vec3 side = axis.cross(Math.abs(axis.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).normalize();
        Vec3 up = side.cross(axis).normalize();
        for (int k = 0; k < sides; k++) {
            double a0 = Math.PI * 2 * k / sides, a1 = Math.PI * 2 * (k + 1) / sides;
            Vec3 o0 = side.scale(Math.cos(a0)).add(up.scale(Math.sin(a0)));
            Vec3 o1 = side.scale(Math.cos(a1)).add(up.scale(Math.sin(a1)));
            quad(v, m, a.add(o0.scale(ra)), a.add(o1.scale(ra)), b.add(o1.scale(rb)), b.add(o0.scale(rb)),
                    colourA, colourB, alpha, alpha);
        }
    }

    /** A pyramid from a ring round {@code base} to a point at {@code tip}, alternate faces brightened. */
    private static void spike(VertexConsumer v, Matrix4f m, Vec3 base, Vec3 tip, double radius, int sides,
                              double twist, int baseColour, int tipColour, float alpha) {
        if (alpha <= 0 || radius <= 0) {
            return;
        }
        Vec3 axis = tip.subtract(base);
        if (axis.lengthSqr() < 1.0E-8) {
            return;
        }
        axis = axis.normalize();
        Vec3 side = axis.cross(Math.abs(axis.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).normalize();
        Vec3 up = side.cross(axis).normalize();
        for (int k = 0; k < sides; k++) {
            double a0 = twist + Math.PI * 2 * k / sides;
            double a1 = twist + Math.PI * 2 * (k + 1) / sides;
            Vec3 p0 = base.add(side.scale(Math.cos(a0) * radius)).add(up.scale(Math.sin(a0) * radius));
            Vec3 p1 = base.add(side.scale(Math.cos(a1) * radius)).add(up.scale(Math.sin(a1) * radius));
            // The last two corners coincide at the tip, so each quad draws as a triangle.
            quad(v, m, p0, p1, tip, tip, k % 2 == 0 ? baseColour : brighten(baseColour, 0.25), tipColour,
                    alpha, alpha * 0.9f);
        }
    }

    /** A flat ring between two radii, fainter at its inner edge. */
    private static void annulus(VertexConsumer v, Matrix4f m, Vec3 centre, double inner, double outer,
                                int colour, float alpha) {
        if (alpha <= 0 || outer <= inner) {
            return;
        }
        int sides = 48;
        for (int k = 0; k < sides; k++) {
            double a0 = Math.PI * 2 * k / sides;
            double a1 = Math.PI * 2 * (k + 1) / sides;
            quad(v, m,
                    centre.add(Math.cos(a0) * inner, 0, Math.sin(a0) * inner),
                    centre.add(Math.cos(a1) * inner, 0, Math.sin(a1) * inner),
                    centre.add(Math.cos(a1) * outer, 0, Math.sin(a1) * outer),
                    centre.add(Math.cos(a0) * outer, 0, Math.sin(a0) * outer),
                    colour, colour, alpha * 0.4f, alpha);
        }
    }

    private static void disc(VertexConsumer v, Matrix4f m, Vec3 centre, double radius, int colour, float alpha) {
        if (alpha <= 0) {
            return;
        }
        int sides = 24;
        // Each quad is the centre plus three rim points, covering two slices of the 24.
        for (int k = 0; k < sides; k += 2) {
            double a0 = Math.PI * 2 * k / sides;
            double a1 = Math.PI * 2 * (k + 1) / sides;
            double a2 = Math.PI * 2 * (k + 2) / sides;
            quad(v, m, centre,
                    centre.add(Math.cos(a0) * radius, 0, Math.sin(a0) * radius),
                    centre.add(Math.cos(a1) * radius, 0, Math.sin(a1) * radius),
                    centre.add(Math.cos(a2) * radius, 0, Math.sin(a2) * radius),
                    colour, colour, alpha, alpha * 0.2f);
        }
    }

    /** A glow quad: the first two vertices take the low colour and alpha, the last two the high. */
    private static void quad(VertexConsumer v, Matrix4f m, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                             int low, int high, float alphaLow, float alphaHigh) {
        vertex(v, m, a, low, alphaLow);
        vertex(v, m, b, low, alphaLow);
        vertex(v, m, c, high, alphaHigh);
        vertex(v, m, d, high, alphaHigh);
    }

    private static void vertex(VertexConsumer v, Matrix4f m, Vec3 p, int colour, float alpha) {
        v.addVertex(m, (float) p.x, (float) p.y, (float) p.z)
                .setColor((colour >> 16) & 0xff, (colour >> 8) & 0xff, colour & 0xff, Math.clamp((int) (alpha * 255), 0, 255))
                .setUv(0.5f, 0.5f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15 << 20 | 15 << 4)
                .setNormal(0, 1, 0);
    }

    /**
     * An easing curve that overshoots before settling: 0 at t = 0, about 1.10 near t = 0.58, and
     * exactly 1 at t = 1. Spikes and shards grown with it briefly pass their full size.
     */
    private static double backOut(double t) {
        double s = 1.7;
        t -= 1;
        return t * t * ((s + 1) * t + s) + 1;
    }

    private static int brighten(int colour, double amount) {
        int r = (colour >> 16) & 0xff, g = (colour >> 8) & 0xff, b = colour & 0xff;
        if (amount < 0) {
            // A negative amount darkens by scaling toward black; -0.45 keeps 55% of each channel.
            double k = 1 + amount;
            return (int) (r * k) << 16 | (int) (g * k) << 8 | (int) (b * k);
        }
        // A positive amount moves each channel toward 255; 0.3 covers 30% of the gap.
        return (int) (r + (255 - r) * amount) << 16 | (int) (g + (255 - g) * amount) << 8 | (int) (b + (255 - b) * amount);
    }

    /** A stable value in [0, 1) for a seed and a slot. */
    private static double seed(long seed, int salt) {
        // A 64-bit mix: the salt is scaled by the multiplier before the XOR, so neighbouring salts
        // land far apart, and the shift-multiply rounds spread every input bit over the whole
        // word.
        long x = seed ^ salt * 0x9E3779B97F4A7C15L;
        x ^= x >>> 33;
        x *= 0xFF51AFD7ED558CCDL;
        x ^= x >>> 33;
        x *= 0xC4CEB9FE1A85EC53L;
        x ^= x >>> 33;
        // The top 53 bits become a double in [0, 1); 1.0 itself is never returned, so scaling by
        // 2π never repeats the angle at zero.
        return (x >>> 11) * 0x1.0p-53;
    }

    /** The shown effects counted by kind, and how many were drawn last frame. */
    static Map<String, Object> debug() {
        TreeMap<String, Integer> kinds = new TreeMap<>();
        for (Shown s : SHOWN) {
            kinds.merge(s.value.kind(), 1, Integer::sum);
        }
        return Map.of("shown", kinds, "drawn", drawn);
    }
}
