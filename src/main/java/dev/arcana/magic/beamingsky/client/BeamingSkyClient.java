/*
 * Tracks the skies and beams that the server reports, plays their sounds, and draws them with a
 * client-generated mesh. On setup the three receivers (sky, beam, stop) are registered with
 * BeamingSkyVisuals. Each receiver first calls currentLevel, which wipes all state when the client
 * level object changes, and then drops messages for other dimensions. The tick handler advances a
 * local tick counter, expires entries and plays charge and release sounds. The render handler
 * draws at the after-particles stage in two batches, seals then mesh. All state is static, and
 * every timestamp is measured on that shared local counter, so clear resets the timestamps
 * together with the counter.
 */
package dev.arcana.magic.beamingsky.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;

import dev.arcana.magic.beamingsky.BeamingSkyVisuals;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.sounds.SoundSource;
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

/**
 * Client side of the Beaming Sky. Keeps the recently received skies and beams of the
 * current level, plays their sounds and draws them after the particle stage.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class BeamingSkyClient {
    /**
     * When a new sky arrives at this limit, the earliest inserted sky is evicted.
     */
    private static final int MAX_SKIES = 16;
    /**
     * At this limit, the oldest beam is dropped from the front of the deque before a new one is
     * appended.
     */
    private static final int MAX_BEAMS = 96;

    /** Client state of one sky; closing stays -1 until a stop arrives. */
    private static final class SkyState {
        /**
         * Latest snapshot from the server; it is replaced only by snapshots that are not older and
         * arrive before a stop.
         */
        BeamingSkyVisuals.Sky value;
        /**
         * Local tick at which value arrived; age continues the server's elapsed count from here.
         */
        long received;
        long closing = -1L;
        /**
         * Starts true for a sky first seen after its charge ended, so no release sound plays for
         * it.
         */
        boolean released;

        SkyState(final BeamingSkyVisuals.Sky value, final long now) {
            this.value = value;
            received = now;
            released = value.elapsedTicks() >= value.chargeTicks();
        }

        /**
         * Example: elapsedTicks 30, received 100, now 112.5 gives an age of 42.5 ticks.
         */
        double age(final double now) {
            return value.elapsedTicks() + now - received;
        }
    }

    /**
     * A beam paired with the local tick it arrived on; beams are never updated after they arrive.
     */
    private record Ray(BeamingSkyVisuals.Beam value, long received) {}

    /**
     * Insertion order lets eviction remove the first key as the oldest sky.
     */
    private static final Map<UUID, SkyState> skies = new LinkedHashMap<>();
    private static final ArrayDeque<Ray> beams =
            new ArrayDeque<>();
    /**
     * The level the stored visuals belong to; it is compared by identity.
     */
    private static ClientLevel level;
    /**
     * Local counter that advances only on unpaused ticks while a level exists, so ages freeze
     * during a pause.
     */
    private static long ticks;
    /**
     * Starting at -100 lets the first beam sound play at once, since ticks - (-100) is at least 4.
     */
    private static long lastBeamSound = -100L;

    private BeamingSkyClient() {}

    @SubscribeEvent
    public static void setup(final FMLClientSetupEvent event) {
        // Runs the registration on the main thread after setup.
        event.enqueueWork(() -> {
            BeamingSkyVisuals.clientReceiver(BeamingSkyClient::sky, BeamingSkyClient::beam,
                BeamingSkyClient::stop);
        });
    }

    @SubscribeEvent
    public static void logout(final ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    @SubscribeEvent
    public static void reload(final RegisterClientReloadListenersEvent event) {
        // A resource reload drops all visuals; the clearing runs on the main thread.
        event.registerReloadListener((ResourceManagerReloadListener) manager ->
            Minecraft.getInstance().execute(BeamingSkyClient::clear));
    }

    /**
     * Resets the counter together with the collections, because stored received ticks would be
     * meaningless against a restarted counter.
     */
    private static void clear() {
        skies.clear();
        beams.clear();
        level = null;
        ticks = 0L;
        lastBeamSound = -100L;
    }

    /**
     * A new level instance, for example after a dimension change or rejoin, discards every sky and
     * beam from the old one.
     */
    private static void currentLevel() {
        final ClientLevel current = Minecraft.getInstance().level;
        if (current != level) {
            clear();
            level = current;
        }
    }

    private static boolean dimension(final ResourceLocation dimension) {
        return level != null && level.dimension().location().equals(dimension);
    }

    /**
     * A repeated instance only refreshes its snapshot; an equal serverTick is accepted, while an
     * older one or any update after a stop is ignored.
     */
    private static void sky(final BeamingSkyVisuals.Sky value) {
        currentLevel();
        if (!dimension(value.dimension())) return;
        final SkyState existing = skies.get(value.instance());
        if (existing != null) {
            if (existing.closing < 0L
                && value.serverTick() >= existing.value.serverTick()) {
                existing.value = value;
                existing.received = ticks;
            }
            return;
        }
        // Only new instances reach this point, so a refresh never evicts anything.
        while (skies.size() >= MAX_SKIES) {
            final Iterator<UUID> oldest = skies.keySet().iterator();
            oldest.next();
            oldest.remove();
        }
        skies.put(value.instance(), new SkyState(value, ticks));
        // The charge sound plays only for skies that are still charging when first seen.
        if (value.elapsedTicks() < value.chargeTicks()) {
            skySound(value, "beaming_sky_charge", 0.65f, 0.7f);
        }
    }

    private static void beam(final BeamingSkyVisuals.Beam value) {
        currentLevel();
        if (!dimension(value.dimension())) return;

        final Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        final double horizontal = horizontalDistanceSqr(camera, value.to());
        // Squared comparison; beams whose target lies more than 768 blocks away horizontally are
        // not stored at all.
        if (horizontal > 768.0 * 768.0) return;

        while (beams.size() >= MAX_BEAMS) beams.removeFirst();
        beams.addLast(new Ray(value, ticks));

        final double distance = Math.sqrt(horizontalDistanceSqr(camera, value.to()));
        // At most one beam sound every 4 ticks, and only within 160 blocks. Example: at 90 blocks
        // the volume is 0.38 * 0.5 = 0.19, and a tier 2 beam gets pitch 1.2 - 0.28 = 0.92.
        if (ticks - lastBeamSound >= 4L && distance < 160.0) {
            // The sound comes from the point of the beam's column nearest to the camera's height.
            final Vec3 nearest = new Vec3(
                value.to().x,
                Math.clamp(
                    camera.y, Math.min(value.to().y, value.from().y),
                    Math.max(value.to().y, value.from().y)
                ),
                value.to().z
            );
            localSound(nearest, "beaming_sky_beam", (float)(0.38 * (1.0 - distance / 180.0)),
                1.2f - value.tier() * 0.14f, 12.0);
            lastBeamSound = ticks;
        }
    }

    /**
     * Only the first stop counts; the sky then stays for a 14 tick fade before the tick handler
     * removes it.
     */
    private static void stop(final BeamingSkyVisuals.Stop value) {
        currentLevel();
        if (!dimension(value.dimension())) return;
        final SkyState state = skies.get(value.instance());
        if (state != null && state.closing < 0L) state.closing = ticks;
    }

    @SubscribeEvent
    public static void tick(final ClientTickEvent.Post event) {
        Guard.run("Beaming Sky (effects)", BeamingSkyClient::tickGuarded);
    }

    /** Expires old visuals and plays the charge and release sounds. */
    private static void tickGuarded() {
        final Minecraft minecraft = Minecraft.getInstance();
        currentLevel();
        // When paused, ticks does not advance, so no sky or beam ages or expires.
        if (level == null || minecraft.isPaused()) return;

        ticks++;
        // A sky is removed after 80 ticks without a snapshot, once its age passes charge plus
        // barrage plus 20 ticks, or 14 ticks after its stop, when its drawn fade has ended.
        skies.entrySet().removeIf(e -> ticks - e.getValue().received > 80L
            || e.getValue().age(ticks) > e.getValue().value.chargeTicks()
                + e.getValue().value.barrageTicks() + 20
            || e.getValue().closing >= 0L && ticks - e.getValue().closing > 14L);
        // Beams are kept 14 ticks, outliving their longest drawn lifetime of 12.
        beams.removeIf(ray -> ticks - ray.received() > 14L);

        for (final SkyState sky : skies.values()) {
            if (sky.closing >= 0L) continue;
            final double age = sky.age(ticks);
            // The release sound plays once, the first tick the age reaches the charge time; higher
            // tiers sound lower.
            if (!sky.released && age >= sky.value.chargeTicks()) {
                sky.released = true;
                skySound(sky.value, "beaming_sky_release", 0.8f,
                    0.82f - sky.value.tier() * 0.06f);
            } else if (!sky.released && (int)age % 60 == 0) {
                skySound(sky.value, "beaming_sky_charge", 0.16f, (float)(0.7 + 0.5 * age / sky.value.chargeTicks()));
            }
        }
    }

    private static double horizontalDistanceSqr(final Vec3 a, final Vec3 b) {
        final double x = a.x - b.x;
        final double z = a.z - b.z;
        return x * x + z * z;
    }

    private static void skySound(
        final BeamingSkyVisuals.Sky sky, final String name, final float volume, final float pitch
    ) {
        final Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // Example: 180 blocks from a sky of radius 100 leaves 80 blocks outside, so the volume is
        // halved; at 260 or more blocks nothing plays.
        final double horizontal = Math.sqrt(horizontalDistanceSqr(camera, sky.center()));
        // The sound fades out over 160 blocks outside the sky's radius.
        final double distance = Math.max(0.0, horizontal - sky.radius());
        final double attenuation = Math.clamp(1.0 - distance / 160.0, 0.0, 1.0);
        if (attenuation > 0.0) {
            localSound(sky.center(), name, (float)(volume * attenuation), pitch, 5.0);
        }
    }

    /**
     * Puts the sound lead blocks from the camera towards the source, so loudness follows the given
     * volume rather than the real distance. A source at the camera position plays 2 blocks above
     * the listener.
     */
    private static void localSound(
        final Vec3 source, final String name, final float volume, final float pitch,
        final double lead
    ) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (level == null || minecraft.player == null) return;
        final Vec3 ear = minecraft.gameRenderer.getMainCamera().getPosition();
        final Vec3 direction = source.subtract(ear);
        // The sound is placed a fixed distance from the listener, in the source's direction.
        final Vec3 at = ear.add(direction.lengthSqr() < 1.0e-6
            ? new Vec3(0.0, 2.0, 0.0)
            : direction.normalize().scale(lead));
        level.playLocalSound(
            at.x, at.y, at.z, MagicSounds.sound(name), SoundSource.PLAYERS, volume, pitch, false
        );
    }

    @SubscribeEvent
    public static void render(final RenderLevelStageEvent event) {
        // Drawing happens only once per frame, after particles.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        GuardClient.draw("Beaming Sky (effects)", event.getPoseStack(), () -> renderGuarded(event));
    }

    /** Draws with fog pushed far out and, where possible, a far plane widened to 2048 blocks. */
    private static void renderGuarded(final RenderLevelStageEvent event) {
        currentLevel();
        if (level == null || skies.isEmpty() && beams.isEmpty()) return;

        // The fog and projection state is saved here so that the finally block restores it even
        // when drawing throws.
        final float fogStart = RenderSystem.getShaderFogStart();
        final float fogEnd = RenderSystem.getShaderFogEnd();
        final Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        final VertexSorting sorting = RenderSystem.getVertexSorting();
        try {
            RenderSystem.setShaderFogStart(2048.0f);
            RenderSystem.setShaderFogEnd(4096.0f);
            // Recover the near and far planes from the current projection.
            final double near = projection.m32() / (projection.m22() - 1.0f);
            final double far = projection.m32() / (projection.m22() + 1.0f);
            // Only a plain perspective projection with a closer far plane is widened.
            if (near > 0.0 && near < 10.0 && far > 0.0 && far < 2048.0
                && Math.abs(projection.m23() + 1.0f) < 0.01) {
                // The same formulas with f = 2048 keep the near plane and move the far plane out.
                final Matrix4f extended = new Matrix4f(projection)
                    .m22((float)(-(2048.0 + near) / (2048.0 - near)))
                    .m32((float)(-4096.0 * near / (2048.0 - near)));
                RenderSystem.setProjectionMatrix(extended, sorting);
            }

            draw(event);
        } finally {
            RenderSystem.setProjectionMatrix(projection, sorting);
            RenderSystem.setShaderFogStart(fogStart);
            RenderSystem.setShaderFogEnd(fogEnd);
        }
    }

    private static void draw(final RenderLevelStageEvent event) {
        final Minecraft minecraft = Minecraft.getInstance();
        final Vec3 camera = event.getCamera().getPosition();
        final Matrix4f matrix = event.getPoseStack().last().pose();
        final MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        // The partial tick makes ages move smoothly between ticks.
        final double clock = ticks + event.getPartialTick().getGameTimeDeltaPartialTick(false);

        // At most the four nearest skies in range are drawn.
        final List<SkyState> visible = skies.values().stream()
            .filter(sky -> horizontalDistanceSqr(camera, sky.value.center()) < Math.pow(sky.value.radius() + 256.0, 2.0))
            .sorted(Comparator.comparingDouble(
                sky -> horizontalDistanceSqr(camera, sky.value.center()))
            ).limit(4L).toList();
        final VertexConsumer seals = buffers.getBuffer(BeamingSkyGeometry.SEALS);
        for (final SkyState state : visible) {
            final BeamingSkyVisuals.Sky sky = state.value;
            final double age = state.age(clock);
            final double charge = Math.clamp(age / sky.chargeTicks(), 0.0, 1.0);
            // Closing goes from 0 to 1 over the 14 ticks after a stop.
            final double closing = state.closing < 0L ? 0.0
                : Math.clamp((clock - state.closing) / 14.0, 0.0, 1.0);
            // Scale starts at 0.12 and reaches 1 once the charge passes 1/2.8, about 0.36; for
            // example, a charge of 0.1 gives about 0.48.
            final double birth = 0.12 + 0.88 * Math.pow(Math.min(1.0, charge * 2.8), 0.7);
            final double collapse = 1.0 - closing * 0.12;
            // The sky fades in over its first 12 ticks of age and fades out while closing.
            final float intensity = (float)(Math.min(1.0, age / 12.0) * (1.0 - closing));
            final double spin = age * (0.00060 + 0.00035 * charge);
            final Vec3 center = sky.center().subtract(camera);

            // Stacked seals appear one after another as the charge progresses.
            for (int index = 0; index < sky.circles(); index++) {
                // Seal i starts at a charge of i*0.07 and is fully shown about 0.11 later; for
                // example, seal 2 appears from 0.14 to about 0.25.
                final double appear = Math.clamp((charge - index * 0.07) * 9.0, 0.0, 1.0);
                if (appear <= 0.0) continue;
                // Each higher seal is 8.7% smaller and grows from 70% to full size as it appears.
                final double seal = sky.radius() * (1.0 - index * 0.087) * birth * collapse * (0.70 + 0.30 * appear);
                // Even seals turn one way and odd seals the other at 1.3 times the speed, each
                // offset by π/8.
                final double direction = (index % 2 == 0 ? spin : -spin * 1.3) + index * Math.PI / 8.0;
                // Seals stack upward, further apart at higher tiers.
                final Vec3 sealCenter = center.add(0.0, index * (3.5 + sky.tier() * 1.3), 0.0);
                final int color = index % 3 == 0 ? BeamingSkyGeometry.GOLD
                    : index % 3 == 1 ? BeamingSkyGeometry.CYAN : BeamingSkyGeometry.VIOLET;
                BeamingSkyGeometry.seal(
                    seals, matrix, sealCenter, seal, direction, 0, color,
                    (float)(intensity * appear * (index == 0 ? 0.84 : 0.56))
                );
                // The bottom and top seals get two extra layers from texture bands 1 and 2, raised
                // slightly above the base quad.
                if (index == 0 || index == sky.circles() - 1) {
                    BeamingSkyGeometry.seal(
                        seals, matrix, sealCenter.add(0.0, 0.35, 0.0), seal * 0.91, -direction * 0.63, 1,
                        BeamingSkyGeometry.WHITE, (float)(intensity * appear * 0.54)
                    );
                    BeamingSkyGeometry.seal(
                        seals, matrix, sealCenter.add(0.0, 0.70, 0.0), seal * 0.66, direction * 0.40, 2,
                        color, (float)(intensity * appear * 0.66)
                    );
                }
            }

        }

        // A small seal flashes at the origin of each beam.
        for (final Ray ray : beams) {
            final double age = clock - ray.received();
            if (age < 0.0 || age > 12.0) continue;
            final BeamingSkyVisuals.Beam beam = ray.value();
            // The flash reaches full strength after half a tick, then falls as (1 - age/12)^1.6;
            // at age 6 it is about 0.33.
            final float intensity = (float)(Math.min(1.0, age * 2.0) * Math.pow(1.0 - age / 12.0, 1.6));
            BeamingSkyGeometry.seal(
                seals, matrix, beam.from().subtract(camera).add(0.0, -0.1, 0.0), beam.width() * 3.2, age * 0.08, 2,
                BeamingSkyGeometry.GOLD, intensity
            );
        }
        // Flushing here submits every seal quad before any mesh geometry.
        buffers.endBatch(BeamingSkyGeometry.SEALS);

        final VertexConsumer mesh = buffers.getBuffer(BeamingSkyGeometry.MESH);
        for (final SkyState state : visible) {
            final BeamingSkyVisuals.Sky sky = state.value;
            final double age = state.age(clock);
            // These values repeat the seal pass so that both passes agree.
            final double charge = Math.clamp(age / sky.chargeTicks(), 0.0, 1.0);
            final double closing = state.closing < 0L ? 0.0
                : Math.clamp((clock - state.closing) / 14.0, 0.0, 1.0);
            final double birth = 0.12 + 0.88 * Math.pow(Math.min(1.0, charge * 2.8), 0.7);
            final double radius = sky.radius() * birth * (1.0 - closing * 0.12);
            final float intensity = (float)(Math.min(1.0, age / 12.0) * (1.0 - closing));
            final Vec3 center = sky.center().subtract(camera);

            // The outer ring fills in with the charge progress.
            BeamingSkyGeometry.ring(
                mesh, matrix, center.add(0.0, -0.25, 0.0), radius * 0.96, Math.max(0.12, radius * 0.00170), age * 0.00070,
                BeamingSkyGeometry.WHITE, intensity * 0.9f, 96, charge
            );
            BeamingSkyGeometry.ring(
                mesh, matrix, center.add(0.0, 0.10, 0.0), radius * 0.42, Math.max(0.10, radius * 0.00150), -age * 0.00100,
                BeamingSkyGeometry.CYAN, intensity * 0.45f, 48, 1.0
            );

            // Short streaks drift outward from the centre and fade in and out on the way.
            final int slips = 8 + sky.tier() * 4;
            for (int index = 0; index < slips; index++) {
                final double a = Math.PI * 2.0 * index / slips + age * 0.00080;
                // Phase cycles from 0 to 1; the 0.618 step staggers the streaks so they do not
                // move in lockstep.
                final double phase = (age * 0.013 + index * 0.618) % 1.0;
                final Vec3 direction = new Vec3(Math.cos(a), 0.0, Math.sin(a));
                // Each streak travels from 25% to 89% of the radius, and its alpha follows
                // sin(phase·π), fading at both ends.
                final double distance = radius * (0.25 + 0.64 * phase);
                final Vec3 slip = center.add(direction.scale(distance)).add(0.0, -0.40, 0.0);
                BeamingSkyGeometry.line(
                    mesh, matrix, slip, slip.add(direction.scale(radius * 0.016)), Math.max(0.14, radius * 0.0020),
                    BeamingSkyGeometry.GOLD, (float)(intensity * 0.70 * Math.sin(phase * Math.PI))
                );
            }

            // During the last 14% of the charge, a ring expands from 10% to 92% of the radius and
            // is brightest halfway.
            if (charge > 0.86 && charge < 1.0) {
                final double impact = (charge - 0.86) / 0.14;
                BeamingSkyGeometry.ring(
                    mesh, matrix, center.add(0.0, -0.60, 0.0), radius * (0.10 + impact * 0.82),
                    radius * 0.0030, 0.0, BeamingSkyGeometry.WHITE,
                    (float)(intensity * Math.sin(impact * Math.PI)), 64, 1.0
                );
            }
        }

        // Only the 64 newest beams are drawn.
        int drawn = 0;
        // The counter increases for every beam visited, including those skipped below, so only the
        // 64 newest are ever considered.
        for (final Iterator<Ray> it = beams.descendingIterator();
            it.hasNext() && drawn++ < 64; ) {
            final Ray ray = it.next();
            final BeamingSkyVisuals.Beam beam = ray.value();
            final double age = clock - ray.received();
            // Tier 2 beams live 9 ticks; all other beams live 12.
            final double lifetime = beam.tier() == 2 ? 9.0 : 12.0;
            if (age < 0.0 || age > lifetime) continue;

            if (horizontalDistanceSqr(camera, beam.to()) > 768.0 * 768.0) continue;
            // The tip flies from the origin to the target in 1.5 ticks for tier 2, or 2.5 ticks
            // otherwise.
            final double flight = Math.min(1.0, age / (beam.tier() == 2 ? 1.5 : 2.5));
            // Fading starts at age 3. Example with a 12 tick lifetime at age 7.5: fade is 0.5,
            // intensity about 0.39, and the radius shrinks to 67.5%.
            final double fade = Math.max(0.0, (age - 3.0) / (lifetime - 3.0));
            final float intensity = (float)(Math.min(1.0, age * 3.0) * Math.pow(1.0 - fade, 1.35));
            final double beamRadius = beam.width() * 0.50 * (1.0 - fade * 0.65);
            final Vec3 origin = beam.from().subtract(camera);
            final Vec3 needle = beam.from().lerp(beam.to(), flight).subtract(camera);
            final double spin = age * 0.22;

            // Four nested tubes go from a wide, faint violet halo to a thin, full-strength white
            // core.
            BeamingSkyGeometry.tube(
                mesh, matrix, origin, needle, beamRadius * 1.80, spin, BeamingSkyGeometry.VIOLET, intensity * 0.12f
            );
            BeamingSkyGeometry.tube(
                mesh, matrix, origin, needle, beamRadius, spin, BeamingSkyGeometry.GOLD, intensity * 0.52f
            );
            BeamingSkyGeometry.tube(
                mesh, matrix, origin, needle, beamRadius * 0.44, -spin * 0.5, BeamingSkyGeometry.WHITE, intensity * 0.92f
            );
            BeamingSkyGeometry.tube(
                mesh, matrix, origin, needle, beamRadius * 0.18, 0.0, 0xFFFFFF, intensity
            );

            // Once the tip arrives, a ring at the target widens from 0.7 to 3.1 beam widths
            // between ages 2 and 8 while fading out.
            if (flight >= 1.0) {
                final double impact = Math.clamp((age - 2.0) / 6.0, 0.0, 1.0);
                BeamingSkyGeometry.ring(
                    mesh, matrix, needle.add(0.0, 0.13, 0.0), beam.width() * (0.70 + 2.40 * impact),
                    beam.width() * 0.075, age * 0.05, BeamingSkyGeometry.CYAN,
                    (float)(intensity * (1.0 - impact) * 0.85), 32, 1.0
                );
            }
        }
        buffers.endBatch(BeamingSkyGeometry.MESH);
    }
}
