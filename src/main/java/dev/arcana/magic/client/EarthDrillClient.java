package dev.arcana.magic.client;

import com.mojang.logging.LogUtils;

import dev.arcana.magic.earthdrill.EarthDrill;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.util.Guard;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client side of the Earth Drill: tracks each caster's reported drill
 * state, holds the caster's pose, plays the grinding particles and the
 * looping sound, and renders the drill itself.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class EarthDrillClient {
    /**
     * This is the single shared instance, and the static event handlers and the network receiver
     * all act on it.
     */
    public static final EarthDrillClient INSTANCE = new EarthDrillClient();

    static final String FEATURE = "Earth Drill (effects)";

    private static final ResourceLocation BODY = ResourceLocation.fromNamespaceAndPath("arcana",
            "textures/arcane/earth_drill_body.png");
    private static final ResourceLocation FLIGHT = ResourceLocation.fromNamespaceAndPath("arcana",
            "textures/arcane/earth_drill_flight.png");

    /** Looping hold pose played on the caster while the drill is out. */
    private static final String POSE = "arcana:earth_drill_hold";

    /** Ticks without a report before a drill is treated as inactive. */
    private static final int STALE = 60;

    /** Ticks the drill takes to fully spool in or out. */
    private static final float GROW = 6.0F;

    /**
     * Holds one caster's drill state: the last report, the grow and spin values with their
     * previous-tick copies used for interpolation, and the sound and pose this client owns for
     * that caster.
     */
    private static final class Drill {
        boolean active;
        int level;
        int color;
        /**
         * This is the client tick at which the last report arrived; it is compared against STALE.
         */
        long heard;
        float grow;
        float growO;
        float spin;
        float spinO;
        Loop sound;
        dev.arcana.animation.api.PlaybackHandle pose;
        boolean mirrored;
    }

    /**
     * Keyed by the caster's UUID, so a repeated report updates the existing entry rather than
     * adding a second one.
     */
    private final Map<UUID, Drill> drills = new HashMap<>();

    /**
     * This is the level the map belongs to; when it changes, every drill is cleared.
     */
    private ClientLevel level;
    /**
     * Counts only unpaused ticks while a level is present, so the STALE check and the
     * every-fourth-tick and once-a-second cadences all pause along with the game.
     */
    private long tick;

    /** The drill's render types, created on first use. */
    private RenderType body, flight;

    /** {@link #pose}'s gate: a missing pose logs once, not per tick. */
    private boolean poseMissing;
    /** Animation generation last seen; when it changes, a missing pose is
     *  tried again. */
    private int poseGeneration = -1;


    private EarthDrillClient() {
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Reports from the network go into the shared instance, so receive runs on whatever thread
        // the receiver calls it from.
        event.enqueueWork(() -> EarthDrill.clientReceiver(INSTANCE::receive));
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        if (Guard.off(FEATURE)) {
            // Release every sound and pose once the feature is switched off.
            if (!INSTANCE.drills.isEmpty()) Guard.always(FEATURE, INSTANCE::clear);
            return;
        }
        Guard.run(FEATURE, INSTANCE::update);
    }

    @SubscribeEvent
    public static void world(net.neoforged.neoforge.client.event.RenderLevelStageEvent event) {
        dev.arcana.util.GuardClient.draw(FEATURE, event.getPoseStack(), () -> {
            // Drawing only after entities keeps the drill from being covered by the caster's own
            // model.
            if (event.getStage()
                    == net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
                INSTANCE.render(event);
            }
        });
    }

    /**
     * Hides the held main-hand item in first person while the local
     * player's drill is out.
     */
    @SubscribeEvent
    public static void hand(net.neoforged.neoforge.client.event.RenderHandEvent event) {
        dev.arcana.util.GuardClient.draw(FEATURE, event.getPoseStack(), () -> {
        final var mc = net.minecraft.client.Minecraft.getInstance();
        if (event.getHand() != net.minecraft.world.InteractionHand.MAIN_HAND
                || event.getItemStack().isEmpty() || mc.player == null) return;
        final var drill = INSTANCE.drills.get(mc.player.getUUID());
        // Growing or shrinking: the item comes back only once the drill
        // has closed to nothing.
        if (drill != null && drill.grow > 0f) event.setCanceled(true);
        });
    }

    /** On logging out, every drill, sound and pose is dropped. */
    @SubscribeEvent
    public static void logout(net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut event) {
        Guard.always(FEATURE, INSTANCE::clear);
    }

    /** Records a reported drill state for one caster. */
    public void receive(EarthDrill.State state) {
        final var mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.level == null) return;
        // Switching levels first keeps a report from a new world from joining drills that belong
        // to the old one.
        follow(mc);
        // The first report for a caster creates its entry, and later reports overwrite the fields
        // in place.
        final var drill = drills.computeIfAbsent(state.player(), id -> new Drill());
        drill.active = state.active();
        drill.level = state.level();
        drill.color = state.color();
        // Stamping with the client tick means a drill counts as heard even if its caster is not
        // loaded yet.
        drill.heard = tick;
    }

    private void follow(net.minecraft.client.Minecraft mc) {
        // Levels are compared by identity, so both a world change and a dimension change count as
        // a new level.
        if (mc.level == level) return;
        clear();
        level = mc.level;
    }

    /** Per-tick update: drills spool up while active and fold away when
     *  they stop; a drill without a report for {@link #STALE} ticks is
     *  treated as stopped. */
    private void update() {
        final var mc = net.minecraft.client.Minecraft.getInstance();
        follow(mc);
        if (level == null || mc.isPaused()) return;
        tick += 1;
        final var animations = dev.arcana.animation.pal.PalAnimationService.INSTANCE;
        // A reload of the animation service changes the generation, which clears poseMissing so
        // the pose is tried again.
        if (poseGeneration != animations.generation()) {
            poseGeneration = animations.generation();
            poseMissing = false;
        }
        final var drills = this.drills.entrySet().iterator();
        while (drills.hasNext()) {
            final var entry = drills.next();
            final var drill = entry.getValue();
            // A drill with no report for more than STALE ticks starts folding away as if it had
            // been told to stop.
            if (drill.active && tick - drill.heard > STALE) drill.active = false;

            drill.growO = drill.grow;
            final float toward = drill.active ? 1f : 0f;
            // Grow moves at most 1/GROW per tick; for example, from 0 it reaches 1 after 6 ticks.
            drill.grow = Mth.approach(drill.grow, toward, 1f / GROW);
            drill.spinO = drill.spin;
            // The spin speed runs from 0.27 per tick when retracted up to 0.9 per tick when fully
            // out.
            drill.spin += 0.9f * (0.3f + 0.7f * drill.grow);
            // Fold the spin so the phase keeps float precision. The previous
            // value shifts by the same amount so interpolation stays smooth.
            if (drill.spin > 128f * (float) Math.PI) {
                drill.spin -= 128f * (float) Math.PI;
                drill.spinO -= 128f * (float) Math.PI;
            }

            final var caster = level.getPlayerByUUID(entry.getKey());
            // The entry is removed only once it is inactive and fully retracted, so it can fade
            // out even if its caster has unloaded.
            if (!drill.active && drill.grow <= 0f) {
                if (drill.sound != null) drill.sound.done();
                if (drill.pose != null) animations.cancel(drill.pose);
                drills.remove();
                continue;
            }
            // A caster who is not loaded keeps its entry, but no pose, particles or sound are made
            // for it.
            if (caster == null) continue;

            pose(caster, drill);

            // Grinding effects only once the drill is half out and within
            // 32 blocks of the camera.
            if (drill.grow >= 0.5f
                    && !(caster.distanceToSqr(mc.gameRenderer.getMainCamera().getPosition()) > 1024)) {
                grind(mc, caster, drill);
            }
            loop(mc, entry.getKey(), caster, drill);
        }
    }

    /** Plays the hold pose while the drill is active and cancels it once
     *  the drill stops. */
    private void pose(net.minecraft.world.entity.player.Player caster, Drill drill) {
        final var animations = dev.arcana.animation.pal.PalAnimationService.INSTANCE;
        // Mirror the pose for left-handed casters.
        final boolean left = caster.getMainArm() == net.minecraft.world.entity.HumanoidArm.LEFT;
        // While poseMissing is set, an active drill plays no pose and, because it falls through,
        // it does not cancel one either.
        if (drill.active && !poseMissing && caster.isAlive() && !caster.isRemoved()) {
            // Restart when there is no pose, it stopped playing, or the
            // caster's main arm changed.
            if (drill.pose == null || drill.mirrored != left
                    || !animations.isPlaying(drill.pose)) {
                try {
                    // A new handle replaces the old one without cancelling it, so the animation
                    // service is relied on to replace playback on the same layer.
                    drill.pose = animations.play(caster, POSE,
                            dev.arcana.animation.api.AnimationOptions.builder()
                                    .layer("arcana:earth_drill")
                                    .priority(795)
                                    .loop(true)
                                    .blendIn(4).blendOut(6)
                                    .firstPerson(false)
                                    .mirrored(left)
                                    .build());
                    drill.mirrored = left;
                } catch (IllegalArgumentException missing) {
                    // The pose is unavailable; remember it so later ticks
                    // do not retry until the animations reload.
                    poseMissing = true;
                    LogUtils.getLogger()
                            .warn("[Arcana] Earth Drill pose unavailable: {}", missing.getMessage());
                } catch (IllegalStateException passing) {
                    // Not played this time; the next tick tries again.
                    LogUtils.getLogger()
                            .debug("[Arcana] Earth Drill pose not played this time: {}", passing.getMessage());
                }
            }
            return;
        }
        // The hold ends the tick the drill stops.
        if (drill.pose != null && !drill.active) {
            animations.cancel(drill.pose);
            drill.pose = null;
        }
    }

    /** Block-crack particles and scrape sounds where the drill meets solid
     *  blocks. */
    private void grind(net.minecraft.client.Minecraft mc, net.minecraft.world.entity.player.Player caster,
                       Drill drill) {
        final var rng = caster.getRandom();
        final var eye = caster.getEyePosition();
        final var look = caster.getViewVector(1f);
        // The reach scales with grow, so while the drill is retracting the samples move back
        // toward the caster.
        final double length = EarthDrill.length(drill.level) * drill.grow;

        // A caster watching in first person gets a smaller particle budget.
        final boolean self = caster == mc.getCameraEntity()
                && mc.options.getCameraType().isFirstPerson();

        // The crack face is the block face turned toward the caster, which is the one the aim
        // strikes.
        final var face = net.minecraft.core.Direction.getNearest(-look.x, -look.y, -look.z);
        // Sample from the tip back towards the hand, stopping once the
        // budget of solid blocks is spent.
        int budget = self ? 1 : 2;
        boolean shown = false;
        // Samples are taken at t = 1.0, 0.85, 0.70 and 0.55, with at most two solid hits, or one
        // in first person.
        for (double t = 1.0; t >= 0.5 && budget > 0; t -= 0.15) {
            final var at = eye.add(look.scale(0.7 + length * t));
            final var pos = BlockPos.containing(at);
            final var state = level.getBlockState(pos);
            if (state.isAir() || state.getCollisionShape(level, pos).isEmpty()) continue;

            mc.particleEngine.crack(pos, face);
            final var dust = new net.minecraft.core.particles.BlockParticleOption(
                    net.minecraft.core.particles.ParticleTypes.BLOCK, state).setPos(pos);
            // Fling the dust sideways around the bore at a random angle,
            // slightly back along the aim and with a small upward kick.
            final double heading = drill.spin + rng.nextDouble() * (2f * (float) Math.PI);
            var side = look.cross(new Vec3(0, 1, 0));
            // When the view is nearly vertical, the cross product with up is near zero, so a fixed
            // horizontal axis is used instead.
            if (side.lengthSqr() < 1e-4) side = new Vec3(1, 0, 0);
            side = side.normalize();
            final var upon = side.cross(look);
            final var out = side.scale(Math.cos(heading)).add(upon.scale(Math.sin(heading)));
            level.addParticle(dust, at.x, at.y, at.z,
                    out.x * 0.25 - look.x * 0.1,
                    out.y * 0.25 - look.y * 0.1 + 0.06,
                    out.z * 0.25 - look.z * 0.1);
            budget--;

            // At most one scrape sound, every fourth tick.
            if (!shown && (tick + caster.getId()) % 4L == 0L) {
                final var kind = state.getSoundType(level, pos, caster);
                level.playLocalSound(pos, kind.getHitSound(),
                        net.minecraft.sounds.SoundSource.BLOCKS,
                        (kind.getVolume() + 1f) / 8f, kind.getPitch() * 0.5f, false);
                shown = true;
            }
        }
    }

    /** Keeps one looping drill sound playing while the drill is active and
     *  within 32 blocks of the camera. */
    private void loop(net.minecraft.client.Minecraft mc, UUID player,
                      net.minecraft.world.entity.player.Player caster, Drill drill) {
        boolean want = drill.active && !(caster.distanceToSqr(mc.gameRenderer.getMainCamera().getPosition()) > 1024);
        if (!want) return;
        // Returning here means the loop is still audible and does not need to be replaced.
        if (want && drill.sound != null && !drill.sound.isStopped()
                && mc.getSoundManager().isActive(drill.sound)) return;
        // A sound that has not stopped but is not playing is only replaced
        // once a second.
        if (drill.sound != null && tick % 20L != 0L && !drill.sound.isStopped()) return;
        // The old loop is replaced without being stopped; its own tick stops it once drill.sound
        // no longer refers to it.
        drill.sound = new Loop(player, caster);
        mc.getSoundManager().play(drill.sound);
    }

    private static final class Loop extends net.minecraft.client.resources.sounds.AbstractTickableSoundInstance {
        private final UUID id;

        Loop(UUID id, net.minecraft.world.entity.player.Player caster) {
            super(MagicSounds.sound("earth_drill_loop"), net.minecraft.sounds.SoundSource.PLAYERS,
                    caster.getRandom());
            this.id = id;
            this.looping = true;
            this.delay = 0;
            // It starts almost silent, and tick sets the real volume from grow.
            volume = 0.01f;
            pitch = 1.5f;
            x = caster.getX();
            y = caster.getEyeY();
            z = caster.getZ();
        }

        void done() {
            stop();
        }

        @Override
        public void tick() {
            final var mc = net.minecraft.client.Minecraft.getInstance();
            final var drill = INSTANCE.drills.get(id);
            final var caster = mc.level == null ? null : mc.level.getPlayerByUUID(id);
            // A loop stops itself once the feature is off, its drill or caster is gone, it has
            // been replaced, or the drill has fully closed.
            if (Guard.off(FEATURE) || drill == null || caster == null || drill.sound != this
                    || !drill.active && drill.grow <= 0f) {
                stop();
                return;
            }

            // Follow a point in front of the caster's eyes.
            final var at = caster.getEyePosition()
                    .add(caster.getViewVector(1f).scale(1.7));
            x = at.x;
            y = at.y;
            z = at.z;
            // Louder and higher as the drill grows.
            volume = 0.6f * drill.grow;
            pitch = 1.35f + 0.35f * drill.grow;
        }
    }

    /**
     * The render type is created on first use, after the client has loaded, rather than during
     * class initialisation.
     */
    private RenderType body() {
        if (body == null) {
            body = RenderType.entityCutoutNoCull(BODY);
        }
        return body;
    }

    private RenderType flight() {
        if (flight == null) {
            flight = RenderType.entityCutoutNoCull(FLIGHT);
        }
        return flight;
    }

    /** Everything one drill's geometry needs, computed once per frame and
     *  then walked once per pass. */
    private record Frame(Vec3 base, Vec3 axis, Vec3 u, Vec3 w, double length, double radius,
                         double spin, int light, int tint, boolean fine) {
        Vec3 at(double t, double angle, double r) {
            return base.add(axis.scale(t * length))
                    .add(u.scale(Math.cos(angle) * r))
                    .add(w.scale(Math.sin(angle) * r));
        }

        double r(double t) {
            return radius * EarthDrill.profile(t);
        }
    }

    private void render(net.neoforged.neoforge.client.event.RenderLevelStageEvent event) {
        final var mc = net.minecraft.client.Minecraft.getInstance();
        if (drills.isEmpty() || mc.level == null || mc.player == null) return;
        follow(mc);

        final var camera = event.getCamera();
        final var cam = camera.getPosition();
        // The partial tick is used to blend grow and spin between ticks for this frame.
        final float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        final var frames = new java.util.ArrayList<Frame>();

        for (final var entry : drills.entrySet()) {
            final var drill = entry.getValue();
            final var caster = level.getPlayerByUUID(entry.getKey());
            final float grew = Mth.lerp(partial, drill.growO, drill.grow);
            // Below 0.001 the drill is too small to see, so it is skipped.
            if (caster == null || grew <= 0.001f) continue;

            // Hidden along with an invisible caster, except for the local
            // player's own drill.
            if (caster != mc.player && caster.isInvisibleTo(mc.player)) continue;
            // Not drawn beyond 64 blocks.
            if (caster.distanceToSqr(cam) > 4096) continue;

            // In first person the drill is drawn from the camera itself.
            final boolean first = caster == mc.getCameraEntity()
                    && mc.options.getCameraType().isFirstPerson();
            final var eye = first ? cam : caster.getEyePosition(partial);
            final var look = first ? new Vec3(camera.getLookVector())
                    : caster.getViewVector(partial);

            // A frame around the aim: `right` is the body's own horizontal,
            // and `right × look` points up.
            final double yaw = Math.toRadians(caster.getViewYRot(partial));
            // This is horizontal and perpendicular to the yaw, so `up` lies in the plane of the
            // aim.
            var right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
            var up = right.cross(look).normalize();

            // The drill's base: beside the main hand in first person, just
            // below the eyes otherwise.
            final int side = caster.getMainArm() == net.minecraft.world.entity.HumanoidArm.RIGHT ? 1 : -1;
            var hand = first
                    ? eye.add(look.scale(0.75)).add(right.scale(side * 0.5)).add(up.scale(-0.42))
                    : eye.add(look.scale(0.7)).add(up.scale(-0.28));

            // The tip grows out from the base towards the full-length tip.
            final var rest = eye.add(look.scale(0.7 + EarthDrill.length(drill.level)));
            // At grew = 0.5 the tip is halfway between the hand and its full-length position.
            final var tip = hand.add(rest.subtract(hand).scale(grew));
            var axis = tip.subtract(hand);
            final double length = axis.length();
            // A near-zero axis cannot be normalised, so such drills are skipped.
            if (length < 0.02) continue;
            axis = axis.scale(1.0 / length);

            // Cross-section basis perpendicular to the axis.
            var u = right.subtract(axis.scale(right.dot(axis))).normalize();
            var w = axis.cross(u);

            // First person uses its own radius; every drill is thinner while
            // it is still growing.
            final double radius = (first ? 0.2 + 0.025 * drill.level
                            : EarthDrill.radius(drill.level))
                    * (0.35 + 0.65 * grew);
            final int light = LevelRenderer.getLightColor(level, BlockPos.containing(eye));
            final int c = drill.color;
            // Positions are made relative to the camera, because the pose stack for this stage is
            // camera-relative.
            frames.add(new Frame(hand.subtract(cam), axis, u, w, length, radius,
                    Mth.lerp(partial, drill.spinO, drill.spin), light,
                    ArcanaWorldEffects.white(c, 0.78), caster.distanceToSqr(cam) < 576));
        }
        if (frames.isEmpty()) return;

        final var buffers = mc.renderBuffers().bufferSource();
        final var pose = event.getPoseStack().last().pose();

        // The pass for each texture is ended before the next buffer is fetched, so all the bodies
        // are drawn before any flights.
        final var sides = buffers.getBuffer(body());
        for (final var f : frames) core(sides, pose, f);
        buffers.endBatch(body());

        final var blades = buffers.getBuffer(flight());
        for (final var f : frames) flights(blades, pose, f);
        buffers.endBatch(flight());
    }

    /** Draws the drill's tapered body and its flat back cap. */
    private static void core(com.mojang.blaze3d.vertex.VertexConsumer v, org.joml.Matrix4f m, Frame f) {
        final int sides = f.fine ? 16 : 10;
        final int rows = f.fine ? 10 : 6;
        // Normals tilt by the cone's half-angle.
        final double taper = Math.atan2(f.radius, f.length);
        final double cos = Math.cos(taper), sin = Math.sin(taper);

        for (int i = 0; i < rows; i++) {
            final double t0 = (double) i / rows, t1 = (double) (i + 1) / rows;
            for (int j = 0; j < sides; j++) {
                final double a0 = f.spin + j * (2f * (float) Math.PI) / sides;
                final double a1 = f.spin + (j + 1) * (2f * (float) Math.PI) / sides;
                // The texture wraps twice around the circumference; v runs
                // along the length.
                final float u0 = j * 2f / sides;
                final float u1 = (j + 1) * 2f / sides;
                // V advances by 0.5 per block of length, so the texture keeps its scale as the
                // drill grows.
                final float row0 = (float) (t0 * f.length * 0.5);
                final float row1 = (float) (t1 * f.length * 0.5);

                lit(v, m, f.at(t0, a0, f.r(t0)), u0, row0, 0xFFFFFF, f.light, normal(f, a0, cos, sin));
                lit(v, m, f.at(t0, a1, f.r(t0)), u1, row0, 0xFFFFFF, f.light, normal(f, a1, cos, sin));
                lit(v, m, f.at(t1, a1, f.r(t1)), u1, row1, 0xFFFFFF, f.light, normal(f, a1, cos, sin));
                lit(v, m, f.at(t1, a0, f.r(t1)), u0, row1, 0xFFFFFF, f.light,
                        normal(f, a0, cos, sin));
            }
        }
        // The flat end, facing back along the axis.
        final var back = f.axis.scale(-1);
        for (int j = 0; j < sides; j++) {
            final double a0 = f.spin + j * (2f * (float) Math.PI) / sides;
            final double a1 = f.spin + (j + 1) * (2f * (float) Math.PI) / sides;
            final var c = f.base;
            // The cap is one solid grey tone.
            final int gray = 0xB8B0A4;
            // The centre is emitted twice so that each cap wedge is drawn as a quad with one
            // degenerate edge.
            lit(v, m, c, 0.5F, 0.5F, gray, f.light, back);
            lit(v, m, c, 0.5F, 0.5F, gray, f.light, back);
            lit(v, m, f.at(0.0, a1, f.r(0.0)), 0.5F + 0.5F * (float) Math.cos(a1),
                    0.5F + 0.5F * (float) Math.sin(a1), gray, f.light, back);
            lit(v, m, f.at(0.0, a0, f.r(0.0)), 0.5F + 0.5F * (float) Math.cos(a0),
                    0.5F + 0.5F * (float) Math.sin(a0), gray, f.light, back);
        }
    }

    /** The core's outward normal at ring angle `a`. */
    private static Vec3 normal(Frame f, double a, double cos, double sin) {
        return f.u.scale(Math.cos(a) * cos).add(f.w.scale(Math.sin(a) * cos)).add(f.axis.scale(sin));
    }

    /** Three spiral flights winding up the drill, each running from just
     *  inside the body to past its surface. */
    private static void flights(com.mojang.blaze3d.vertex.VertexConsumer v, org.joml.Matrix4f m, Frame f) {
        final int segments = f.fine ? 28 : 16;
        // Turns each flight makes along the drill's length.
        final double turns = 2.2;

        for (int flare = 0; flare < 3; flare++) {
            final double offset = flare * 2 * (float) Math.PI / 3;
            for (int i = 0; i < segments; i++) {
                // T spans 0.02 to 0.97, which keeps the flights just short of both ends.
                final double ta = 0.02 + 0.95 * i / segments;
                final double tb = 0.02 + 0.95 * (i + 1) / segments;
                final double a0 = f.spin + offset + turns * (2f * (float) Math.PI) * ta;
                final double a1 = f.spin + offset + turns * (2f * (float) Math.PI) * tb;

                // Inner edge inside the body, outer edge standing proud of it.
                final double CLEARANCE = 0.035;
                final var in0 = f.at(ta, a0, f.r(ta) * 0.78);
                final var out0 = f.at(ta, a0, f.r(ta) * 1.3 + CLEARANCE);
                final var in1 = f.at(tb, a1, f.r(tb) * 0.78);
                final var out1 = f.at(tb, a1, f.r(tb) * 1.3 + CLEARANCE);

                // Face normal; degenerate faces are skipped.
                var n = out0.subtract(in0).cross(in1.subtract(in0));
                if (n.lengthSqr() < 1e-12) continue;
                n = n.normalize();
                // The flight texture repeats four times along each spiral.
                final float u0 = i * 4f / segments;
                final float u1 = (i + 1) * 4f / segments;
                lit(v, m, in0, u0, 0.02F, 0xFFFFFF, f.light, n);
                lit(v, m, out0, u0, 0.98F, f.tint, f.light, n);
                lit(v, m, out1, u1, 0.98F, f.tint, f.light, n);
                lit(v, m, in1, u1, 0.02F, 0xFFFFFF, f.light, n);
            }
        }
    }

    private static void lit(com.mojang.blaze3d.vertex.VertexConsumer v, org.joml.Matrix4f m,
                            Vec3 p, float u, float vv, int rgb, int light, Vec3 n) {
        v.addVertex(m, (float) p.x, (float) p.y, (float) p.z).setColor(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, 0xFF)
                .setUv(u, vv).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal((float) n.x, (float) n.y, (float) n.z);
    }

    /** Stops every sound and pose and forgets all drills. */
    public void clear() {
        // Cleanup runs before the map is emptied, so no looping sound or pose is left without an
        // owner.
        for (final var drill : drills.values()) {
            if (drill.sound != null) drill.sound.done();
            if (drill.pose != null) dev.arcana.animation.pal.PalAnimationService.INSTANCE.cancel(drill.pose);
        }
        drills.clear();
        poseMissing = false;
    }

    /** Per-caster drill state for debugging. */
    public Map<String, Object> debug() {
        final var out = new LinkedHashMap<String, Object>();
        for (final var entry : drills.entrySet()) {
            final var drill = entry.getValue();
            out.put(entry.getKey().toString(), Map.of(
                    "active", drill.active,
                    "level", drill.level,
                    "grow", drill.grow,
                    "pose", drill.pose != null,
                    "sound", drill.sound != null && !drill.sound.isStopped()));
        }
        return out;
    }
}
