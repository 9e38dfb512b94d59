/*
 * Client side of Earth Spike. Handlers for charge, spike and stop payloads fill three
 * insertion-ordered maps, keyed by cast or spike UUID. Each entry is stamped with a local tick
 * counter that advances only on unpaused client ticks. Each tick prunes stale or finished entries
 * and fires the one-time shatter sound and particles. Each frame after particles draws the nearest
 * spikes as stone, seals and dust, positioned relative to the camera. Every entry point first
 * calls currentLevel, so a change of client level wipes all state, as do logout and resource
 * reload.
 */
package dev.arcana.magic.earthspike.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;

import dev.arcana.magic.earthspike.EarthSpikeShape;
import dev.arcana.magic.earthspike.EarthSpikeVisuals;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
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
import org.joml.Vector3f;

/**
 * Client presentation for Earth Spike.
 *
 * Tracks received charge, spike and stop payloads on a local tick clock and draws
 * them in three batches: stone (spike bodies and chips), glowing seals, then dust.
 * While drawing, the projection's far plane is pushed out to 2048 blocks and shader
 * fog is moved away so long spikes are not clipped or fogged.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class EarthSpikeClient {
    /** A charge that has not been refreshed for this many local ticks is dropped. */
    private static final long CHARGE_STALE_TICKS = 100L;
    /** A spike that has not been refreshed for this many local ticks is dropped. */
    private static final long SPIKE_STALE_TICKS = 20L * 50L;
    /** How long a stopped cast keeps ignoring further payloads. */
    private static final long STOPPED_STALE_TICKS = 120L;

    /** Received charge/gather state. */
    private static final class Charge {
        /**
         * Latest payload for the cast. It is replaced only by payloads whose server tick is not
         * older, and only until closing is set.
         */
        EarthSpikeVisuals.Charge value;
        /** Local tick at which {@link #value} was received. */
        long received;
        /** Local tick at which the stop arrived, or -1. */
        long closing = -1;
        /** Local tick at which each source emitted its spike. */
        final Map<Vec3, Long> emitted = new LinkedHashMap<>();

        Charge(final EarthSpikeVisuals.Charge value, final long received) {
            this.value = value;
            this.received = received;
        }

        /**
         * Age in ticks is the server-side elapsed ticks at receipt plus the local ticks since
         * then. partial is an absolute local tick, fractional while rendering. For example,
         * elapsedTicks 10 received at local tick 200 gives an age of 15.5 at partial 205.5.
         */
        double age(final double partial) {
            return value.elapsedTicks() + partial - received;
        }
    }

    /** Received spike state. */
    private static final class Spike {
        /**
         * Latest payload for this spike. It is no longer replaced once closing is set.
         */
        EarthSpikeVisuals.Spike value;
        /**
         * Local tick at which value was received; both age and the staleness check in tickGuarded
         * count from it.
         */
        long received;
        /** Local tick where break/stop first froze the tip, or -1. */
        long closing = -1;
        /** Growth fraction at the moment of {@link #closing}. */
        double closingGrowth;
        /**
         * Set by the first tick that sees the break under way, so the shatter sound and particles
         * fire at most once per spike.
         */
        boolean shattered;

        Spike(final EarthSpikeVisuals.Spike value, final long received) {
            this.value = value;
            this.received = received;
        }

        double age(final double partial) {
            return value.elapsedTicks() + partial - received;
        }

        /**
         * Growth fraction of the standing body. Once closing is set it is 0, so draw stops drawing
         * the body and only chips and dust remain.
         */
        double growth(final double partial) {
            return closing < 0
                ? EarthSpikeShape.growthFraction(
                    age(partial), value.growTicks(), value.holdTicks(), value.crumbleTicks())
                : 0.0;
        }

        /**
         * Ticks since the break began; negative while the spike still stands. Without closing, the
         * break starts after growTicks plus holdTicks: grow 6, hold 40 and age 50 give 4. With
         * closing set, it counts from the freeze tick.
         */
        double breakAge(final double partial) {
            return closing < 0 ? age(partial) - value.growTicks() - value.holdTicks() : partial - closing;
        }

        /**
         * Fraction of the full length that breaks into chips: the whole length after a natural
         * break, or the frozen growth after a stop.
         */
        double brokenGrowth() {
            return closing < 0 ? 1.0 : closingGrowth;
        }
    }

    /**
     * Charges by cast UUID, capped at 16 entries; insertion order lets bound evict the oldest
     * first.
     */
    private static final Map<UUID, Charge> charges = new LinkedHashMap<>();
    /**
     * Spikes by spike UUID, capped at 128 entries.
     */
    private static final Map<UUID, Spike> spikes = new LinkedHashMap<>();
    /** Receive times of stopped casts, oldest first. */
    private static final Map<UUID, Long> stopped = new LinkedHashMap<>();

    /**
     * Level the current state belongs to; a mismatch with the client's live level triggers clear.
     */
    private static ClientLevel level;
    /**
     * Local clock in client ticks. It stands still while paused and resets to 0 on clear. Every
     * received and closing stamp is measured on this clock.
     */
    private static long ticks;
    /**
     * Local tick of the last rise sound. It starts at -100 so the first sound after a reset is
     * never throttled; lastShatter works the same way.
     */
    private static long lastRise = -100L;
    private static long lastShatter = -100L;

    private EarthSpikeClient() {
    }

    @SubscribeEvent
    public static void setup(final FMLClientSetupEvent event) {
        // enqueueWork runs the registration on the main thread. The three method references are
        // passed to EarthSpikeVisuals.clientReceiver for charge, spike and stop payloads.
        event.enqueueWork(() -> EarthSpikeVisuals.clientReceiver(
            EarthSpikeClient::charge,
            EarthSpikeClient::spike,
            EarthSpikeClient::stop));
    }

    @SubscribeEvent
    public static void logout(final ClientPlayerNetworkEvent.LoggingOut event) {
        // Drops all state so nothing from the old connection carries over into the next session.
        clear();
    }

    @SubscribeEvent
    public static void reload(final RegisterClientReloadListenersEvent event) {
        // Any resource reload queues clear on the client's executor, which also resets
        // EarthSpikeMaterial.
        event.registerReloadListener((ResourceManagerReloadListener) (resource) ->
            Minecraft.getInstance().execute(EarthSpikeClient::clear));
    }

    /**
     * Resets every map, the clock and both sound throttles, and calls EarthSpikeMaterial.clear.
     * Setting level to null makes the next currentLevel adopt whatever level is live.
     */
    private static void clear() {
        charges.clear();
        spikes.clear();
        stopped.clear();
        EarthSpikeMaterial.clear();
        level = null;
        ticks = 0L;
        lastRise = -100L;
        lastShatter = -100L;
    }

    /**
     * Runs at the start of every handler, tick and render. When the client level has changed (new
     * world, other dimension, or none), everything is wiped before the new level is adopted, so
     * stamps on the old clock never mix with the new one.
     */
    private static void currentLevel() {
        final ClientLevel current = Minecraft.getInstance().level;
        if (level != current) {
            clear();
            level = current;
        }
    }

    /**
     * True only when a level is present and the payload's dimension matches it; payloads for any
     * other dimension are ignored.
     */
    private static boolean dimension(final ResourceLocation value) {
        return level != null && level.dimension().location().equals(value);
    }

    /**
     * Evicts the oldest-inserted keys until size is below maximum, leaving room for exactly one
     * put. A full 16-entry map loses its first key, then holds 16 again after the put. Replacing
     * the value of an existing key does not change its position.
     */
    private static <T> void bound(final Map<UUID, T> map, final int maximum) {
        while (map.size() >= maximum) {
            final Iterator<UUID> oldest = map.keySet().iterator();
            oldest.next();
            oldest.remove();
        }
    }

    /**
     * A new cast adds a charge and plays one sound; repeated payloads only refresh it. Payloads
     * for another dimension or an already stopped cast are ignored.
     */
    private static void charge(final EarthSpikeVisuals.Charge value) {
        currentLevel();
        if (!dimension(value.dimension()) || stopped.containsKey(value.cast())) {
            return;
        }
        final Charge existing = charges.get(value.cast());
        if (existing != null) {
            // A refresh needs the charge not to be closing and the server tick not to go
            // backwards, so out-of-order payloads are dropped. Resetting received re-anchors age
            // to the new elapsedTicks and restarts the stale timer.
            if (existing.closing < 0
                && value.serverTick() >= existing.value.serverTick()) {
                existing.value = value;
                existing.received = ticks;
            }
            return;
        }

        // Evict before inserting so the map never holds more than 16 charges.
        bound(charges, 16);
        charges.put(value.cast(), new Charge(value, ticks));
        final Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // The charge sound plays once, at the source nearest to the camera.
        final EarthSpikeVisuals.Source nearest = value.sources().stream()
            .min(Comparator.comparingDouble(source -> source.position().distanceToSqr(camera)))
            .orElseThrow();
        // sources must not be empty, or orElseThrow throws. Pitch drops by 0.10 per tier, so tier
        // 2 plays at 0.70; the sound is audible within 128 blocks.
        sound(nearest.position(), "earth_spike_charge", 0.60f,
            0.90f - value.tier() * 0.10f, 128.0);
    }

    /**
     * Records which charge source launched this spike, then adds or refreshes the spike. A new
     * spike may also play the rise sound and throw up particles at its base.
     */
    private static void spike(final EarthSpikeVisuals.Spike value) {
        currentLevel();
        if (!dimension(value.dimension()) || stopped.containsKey(value.cast())) {
            return;
        }

        final Charge charge = charges.get(value.cast());
        if (charge != null) {
            for (final EarthSpikeVisuals.Source source : charge.value.sources()) {
                // A source counts as the launch point when it lies within 0.2 blocks of the spike
                // base (0.04 is that distance squared). putIfAbsent keeps the first launch tick,
                // so refreshes never restart that source's seal fade.
                if (source.position().distanceToSqr(value.from()) < 0.04) {
                    charge.emitted.putIfAbsent(source.position(), ticks);
                }
            }
        }

        final Spike existing = spikes.get(value.spike());
        if (existing != null) {
            // Same refresh rule as for charges: no update once closing, and never from an older
            // server tick.
            if (existing.closing < 0
                && value.serverTick() >= existing.value.serverTick()) {
                existing.value = value;
                existing.received = ticks;
            }
            return;
        }

        // Evict before inserting so at most 128 spikes are tracked.
        bound(spikes, 128);
        spikes.put(value.spike(), new Spike(value, ticks));
        // Rise sounds are throttled so a multi-spike cast does not stack them.
        if (value.elapsedTicks() < value.growTicks() && ticks - lastRise >= 3) {
            sound(value.from(), "earth_spike_rise", 0.90f, 1.0f - value.tier() * 0.12f, 160.0);
            lastRise = ticks;
        }

        // Block particles burst from the base of a spike that is still growing near the player.
        final Minecraft mc = Minecraft.getInstance();
        if (value.elapsedTicks() < value.growTicks()
            && mc.player != null && mc.player.distanceToSqr(value.from()) < 64.0 * 64.0) {
            final Vec3 normal = value.surfaceNormal();
            final Vec3 right = EarthSpikeShape.right(normal);
            final Vec3 up = normal.cross(right).normalize();
            // Eight particles step around the base by about 2.4 radians each. They sit 0.35 widths
            // out and 0.09 blocks along the normal. Upward speed starts at 0.08 and rises by 0.013
            // per particle.
            for (int i = 0; i < 8; i++) {
                final double angle = i * 2.399963;
                final Vec3 outward = right.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
                final Vec3 origin = value.from().add(normal.scale(0.09))
                    .add(outward.scale(value.width() * 0.35));
                final Vec3 motion = normal.scale(0.08 + i * 0.013).add(outward.scale(0.08));
                level.addParticle(
                    new BlockParticleOption(ParticleTypes.BLOCK, EarthSpikeMaterial.state(value.blockState())),
                    origin.x, origin.y, origin.z, motion.x, motion.y, motion.z);
            }
        }
    }

    /**
     * Marks the whole cast as stopped, so late charge or spike payloads for it are ignored for
     * STOPPED_STALE_TICKS. It also starts the charge's 8-tick fade and freezes any standing spikes
     * of the cast.
     */
    private static void stop(final EarthSpikeVisuals.Stop value) {
        currentLevel();
        if (!dimension(value.dimension())) {
            return;
        }
        // Stop applies to the whole cast: later payloads of this cast are ignored.
        bound(stopped, 256);
        // Putting a cast that is already present updates its time but keeps its original eviction
        // position.
        stopped.put(value.cast(), ticks);
        final Charge charge = charges.get(value.cast());
        if (charge != null && charge.closing < 0) {
            charge.closing = ticks;
        }
        // Freeze every still-standing spike of the cast at its current growth.
        for (final Spike active : spikes.values()) {
            // Only spikes whose break has not begun are frozen. growth(ticks) measures the height
            // at the current tick. Setting closing afterwards turns breakAge into ticks since now,
            // so the spike shatters from its frozen height on the next tick.
            if (active.value.cast().equals(value.cast()) && active.closing < 0
                && active.breakAge(ticks) < 0.0) {
                active.closingGrowth = active.growth(ticks);
                active.closing = ticks;
            }
        }
    }

    @SubscribeEvent
    public static void tick(final ClientTickEvent.Post event) {
        Guard.run("Earth Spike (effects)", EarthSpikeClient::tickGuarded);
    }

    private static void tickGuarded() {
        currentLevel();
        // With no level or a paused game the clock does not advance, so all ages and fades hold
        // still.
        if (level == null || Minecraft.getInstance().isPaused()) {
            return;
        }
        ticks++;
        // Stopped casts are forgotten after 120 local ticks; after that, payloads for that cast
        // are accepted again.
        stopped.entrySet().removeIf(stop -> ticks - stop.getValue() > STOPPED_STALE_TICKS);
        // A charge is removed when it has not been refreshed for 100 ticks, or when its age
        // exceeds chargeTicks plus 48 (where its fade in draw reaches zero), or 8 ticks after a
        // stop (matching the closing fade).
        charges.entrySet().removeIf(entry -> {
            final Charge charge = entry.getValue();
            return ticks - charge.received > CHARGE_STALE_TICKS
                || charge.age(ticks) > charge.value.chargeTicks() + 48
                || charge.closing >= 0 && ticks - charge.closing > 8L;
        });
        // A spike is removed when it has not been refreshed for 1000 ticks, or once its break is
        // more than 12 ticks old, the same span over which its chips and dust fade out.
        spikes.entrySet().removeIf(entry -> {
            final Spike spike = entry.getValue();
            return ticks - spike.received > SPIKE_STALE_TICKS
                || spike.breakAge(ticks) > 12.0;
        });

        // Budget of 96 shatter particles per tick, shared by all spikes.
        int shatters = 96;
        final Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        for (final Spike spike : spikes.values()) {
            // Skips spikes that are still standing and spikes already handled.
            if (spike.shattered || spike.breakAge(ticks) < 0.0) {
                continue;
            }
            if (spike.closing < 0) {
                // Broke on its own schedule: anchor closing at the tick the break began.
                final double preciseBreakAge = spike.breakAge(ticks);
                spike.closingGrowth = 1.0;
                // Truncation keeps closing on a whole tick. breakAge 2.6 at local tick 100 gives
                // closing 98, so breakAge then reads 2.0 at this tick.
                spike.closing = ticks - (long) preciseBreakAge;
            }
            spike.shattered = true;
            final EarthSpikeVisuals.Spike value = spike.value;
            final Vec3 tip = value.from().add(value.to().subtract(value.from())
                .scale(spike.brokenGrowth()));
            // The shatter sound plays at the middle of the broken length. It is throttled to one
            // every 3 ticks and skipped if the break was first seen 3 or more ticks late.
            if (ticks - lastShatter >= 3 && spike.breakAge(ticks) < 3.0) {
                sound(value.from().add(tip.subtract(value.from()).scale(0.50)),
                    "earth_spike_shatter", 0.75f, 1.05f - value.tier() * 0.12f, 160.0);
                lastShatter = ticks;
            }
            // Particles need budget left, a fresh break, and the spike's nearest point within 96
            // blocks of the camera (compared as squares).
            if (shatters <= 0 || spike.breakAge(ticks) >= 3.0
                || distance(value, camera) >= 96.0 * 96.0) {
                continue;
            }
            final Vec3 forward = tip.subtract(value.from()).normalize();
            final Vec3 right = EarthSpikeShape.right(forward);
            final Vec3 up = forward.cross(right).normalize();
            // 20 particles plus 8 per tier, capped by what is left in the budget: tier 2 takes 36
            // and leaves 60.
            final int count = Math.min(shatters, 20 + value.tier() * 8);
            shatters -= count;
            for (int i = 0; i < count; i++) {
                // t places particles at evenly spaced cell centres from base to broken tip. Each
                // sits 0.55 of the local radius out from the axis.
                final double t = (i + 0.5) / count;
                final double angle = i * 2.399963;
                final Vec3 outward = right.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
                final Vec3 origin = value.from().add(tip.subtract(value.from()).scale(t))
                    .add(outward.scale(EarthSpikeShape.radiusAt(value.width(), t) * 0.55));
                final Vec3 motion = outward.scale(0.10 + 0.04 * value.tier()).add(0.0, 0.03, 0.0);
                level.addParticle(new BlockParticleOption(
                        ParticleTypes.BLOCK, EarthSpikeMaterial.state(value.blockState())),
                    origin.x, origin.y, origin.z, motion.x, motion.y, motion.z);
            }
        }
    }

    /**
     * Plays a local sound on the PLAYERS channel. Nothing plays beyond range, or while there is no
     * level or no player.
     */
    private static void sound(final Vec3 source, final String id, final float volume,
                              final float pitch, final double range) {
        final Minecraft mc = Minecraft.getInstance();
        if (level == null || mc.player == null) {
            return;
        }
        final Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
        final Vec3 escape = source.subtract(camera);
        final double distance = escape.length();
        if (distance > range) {
            return;
        }
        // Distant sounds are played 8 blocks from the camera in their direction, with
        // volume falling off over the range.
        final Vec3 emitted = distance < 8.0 ? source : camera.add(escape.scale(8.0 / distance));
        // Volume falls linearly from full to 20% at range. At 64 blocks with range 128 and volume
        // 0.9, the result is 0.9 × 0.6 = 0.54. That source is emitted 8 blocks from the camera, in
        // the source's direction.
        level.playLocalSound(emitted.x, emitted.y, emitted.z, MagicSounds.sound(id),
            SoundSource.PLAYERS, (float) (volume * (0.20 + 0.80 * (1.0 - distance / range))), pitch, false);
    }

    @SubscribeEvent
    public static void render(final RenderLevelStageEvent event) {
        // Drawing happens once per frame, only at the stage after particles.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            GuardClient.draw("Earth Spike (effects)", event.getPoseStack(),
                () -> renderGuarded(event));
        }
    }

    private static void renderGuarded(final RenderLevelStageEvent event) {
        currentLevel();
        // With nothing to draw, render state is left unchanged.
        if (level == null || charges.isEmpty() && spikes.isEmpty()) {
            return;
        }
        // Fog range, projection and vertex sorting are saved first, so the finally block restores
        // them even if drawing throws.
        final float fogStart = RenderSystem.getShaderFogStart();
        final float fogEnd = RenderSystem.getShaderFogEnd();
        final Matrix4f clean = new Matrix4f(RenderSystem.getProjectionMatrix());
        final VertexSorting sorting = RenderSystem.getVertexSorting();
        try {
            // Move fog away and, for an ordinary perspective projection, rebuild the
            // far plane at 2048 so long spikes are not clipped.
            RenderSystem.setShaderFogStart(2048.0F);
            RenderSystem.setShaderFogEnd(4096.0F);
            // For a perspective matrix of this form, m22 = (f+n)/(n-f), m32 = 2fn/(n-f) and m23 =
            // -1, so these two lines recover n and f. For example, near 0.05 and far 1024 give m22
            // ≈ -1.0002 and m32 ≈ -0.1, and -0.1 / -2.0002 ≈ 0.05.
            final double near = clean.m32() / (clean.m22() - 1.0F);
            final double far = clean.m32() / (clean.m22() + 1.0F);
            // The matrix is rebuilt only when it looks like a perspective projection: m23 near -1,
            // near under 10 and far under 2048. Any other projection, such as an orthographic one,
            // is left as it is. The new m22 and m32 use the same formulas with f = 2048.
            if (near > 0.0 && near < 10.0 && far > 0.0 && far < 2048.0
                && Math.abs(clean.m23() + 1.0F) < 0.01) {
                RenderSystem.setProjectionMatrix(new Matrix4f(clean)
                    .m22((float) (-(2048.0 + near) / (2048.0 - near)))
                    .m32((float) (-2.0 * 2048.0 * near / (2048.0 - near))), sorting);
            }
            draw(event);
        } finally {
            RenderSystem.setProjectionMatrix(clean, sorting);
            RenderSystem.setShaderFogStart(fogStart);
            RenderSystem.setShaderFogEnd(fogEnd);
        }
    }

    /**
     * Draws three batches in order (stone, seals, dust), ending each before the next begins.
     * Spikes are limited to the 48 nearest within 768 blocks, nearest first.
     */
    private static void draw(final RenderLevelStageEvent event) {
        final Minecraft mc = Minecraft.getInstance();
        final Vec3 camera = event.getCamera().getPosition();
        final Matrix4f pose = event.getPoseStack().last().pose();
        final MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // Render time on the local clock: the current tick plus the frame fraction, so ages move
        // smoothly between ticks.
        final double partial = ticks + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        final List<Spike> active = spikes.values().stream()
            .filter(spike -> distance(spike.value, camera) < 768.0 * 768.0)
            .sorted(Comparator.comparingDouble(spike -> distance(spike.value, camera)))
            .limit(48)
            .toList();

        // The stone batch holds intact spike bodies, base chips of young spikes, and chips of
        // breaking spikes.
        final VertexConsumer stone = buffers.getBuffer(EarthSpikeGeometry.STONE);
        for (final Spike spike : active) {
            final EarthSpikeVisuals.Spike value = spike.value;
            final double growth = spike.growth(partial);
            final double breakAge = spike.breakAge(partial);
            final double age = spike.age(partial);
            // Hash of the spike UUID. Its low five bits rotate the chip pattern, so neighbouring
            // spikes do not look alike.
            final int seed = value.spike().hashCode();
            final EarthSpikeMaterial.Sample material =
                EarthSpikeMaterial.sample(value.blockState(), value.surfaceNormal(), value.from());

            if (breakAge >= 0.0) {
                // Eighteen chips along the broken length drift outward and follow a small rise
                // then a fall. They shrink to nothing at breakAge 12, so at breakAge 6 they are
                // half size; the base size never drops below 0.05.
                if (breakAge < 12.0 && spike.brokenGrowth() > 0.001) {
                    final Vec3 tip = value.to().subtract(value.from()).scale(spike.brokenGrowth());
                    final Vec3 forward = tip.normalize();
                    final Vec3 right = EarthSpikeShape.right(forward);
                    final Vec3 up = forward.cross(right).normalize();
                    for (int i = 0; i < 18; i++) {
                        final double t = (i + 0.5) / 18.0;
                        final double angle = i * 2.399963 + (seed & 31);
                        final double radius = EarthSpikeShape.radiusAt(value.width(), t);
                        final Vec3 outward = right.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
                        final Vec3 origin = value.from().subtract(camera)
                            .add(tip.scale(t))
                            .add(outward.scale(radius * 0.45 + breakAge * (0.07 + i % 3 * 0.025)))
                            .add(0.0, breakAge * 0.025 - breakAge * breakAge * 0.013, 0.0);
                        final double scale = Math.max(0.05, radius * (0.14 + i % 3 * 0.035))
                            * (1.0 - breakAge / 12.0);
                        EarthSpikeGeometry.chip(stone, pose, origin, scale, material);
                    }
                }
                continue;
            }
            // Skips bodies that are not yet visible. Frozen spikes have growth 0 but are caught by
            // the break branch above.
            if (growth < 0.001) {
                continue;
            }
            final Vec3 from = value.from().subtract(camera);
            // The tip is the camera-relative base plus the full axis scaled by growth.
            final Vec3 tip = from.add(value.to().subtract(value.from()).scale(growth));
            EarthSpikeGeometry.spike(stone, pose, from, tip, value.width(), seed, material);
            // During the first 15 ticks of age, and within 128 blocks, ten chips fly from the
            // base. They spread from 0.23 to 1.03 widths out and hop along the normal (the hop is
            // never negative). They shrink to nothing as lift reaches 1.
            if (age < 15.0 && distance(value, camera) < 128.0 * 128.0) {
                final Vec3 normal = value.surfaceNormal();
                final Vec3 right = EarthSpikeShape.right(normal);
                final Vec3 up = normal.cross(right).normalize();
                for (int i = 0; i < 10; i++) {
                    final double angle = i * 2.399963 + (seed & 31);
                    final double lift = age / 15.0;
                    final Vec3 outward = right.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
                    final double jump = Math.max(0.0,
                        age * (0.10 + i % 3 * 0.020) - age * age * 0.009);
                    final Vec3 center = from.add(outward.scale(value.width() * (0.23 + lift * 0.80)))
                        .add(normal.scale(0.060 + jump));
                    EarthSpikeGeometry.chip(stone, pose, center,
                        value.width() * (0.050 + i % 3 * 0.014) * (1.0 - lift), material);
                }
            }
        }
        buffers.endBatch(EarthSpikeGeometry.STONE);

        // The seal batch draws rings under each spike, then rings at every charge source.
        final VertexConsumer seals = buffers.getBuffer(EarthSpikeGeometry.SEALS);
        for (final Spike spike : active) {
            final EarthSpikeVisuals.Spike value = spike.value;
            final double age = spike.age(partial);
            final double growth = spike.growth(partial);
            final double breakAge = spike.breakAge(partial);
            // Seals fade in over the first quarter of growth (growth 0.1 gives alpha 0.4). After
            // the break begins, they fade out over 6 ticks.
            final float alpha = (float) (breakAge < 0.0
                ? Math.min(1.0, growth * 4.0)
                : Math.max(0.0, 1.0 - breakAge / 6.0));
            // The ring radius opens from 0.75 of the width to the full width over the first 5
            // ticks.
            final double radius = value.width() * (0.75 + 0.25 * Math.min(1.0, age / 5.0));
            final Vec3 center = value.from().subtract(camera);
            final Vec3 normal = value.surfaceNormal();
            EarthSpikeGeometry.seal(seals, pose, center.add(normal.scale(0.035)), normal,
                radius, age * 0.007, 0, 14269043, alpha * 0.75f);
            EarthSpikeGeometry.seal(seals, pose, center.add(normal.scale(0.075)), normal,
                radius * 0.80, -age * 0.011, 1,
                10473097, alpha * 0.60f);
            // Tiers above 0 add a third, smaller ring. It rises up to 0.25 blocks along the normal
            // on a sine ease over the same 5 ticks.
            if (value.tier() > 0) {
                EarthSpikeGeometry.seal(seals, pose,
                    center.add(normal.scale(0.25 * Math.sin(Math.min(1.0, age / 5.0) * Math.PI * 0.5))),
                    normal, radius * 0.61, age * 0.014, 0,
                    15392157, alpha * 0.40f);
            }
        }

        for (final Charge charge : charges.values()) {
            if (charge.value.target().distanceToSqr(camera) > 768.0 * 768.0) {
                continue;
            }
            final double age = charge.age(partial);
            // progress runs from 0 to 1 over chargeTicks and widens the seal from 0.55 of the
            // width to the full width.
            final double progress = Math.clamp(age / charge.value.chargeTicks(), 0.0, 1.0);
            // An open charge fades over the 8 ticks before chargeTicks + 48, its removal point in
            // tickGuarded. A closed charge fades over 8 ticks from the stop. With chargeTicks 40,
            // age 84 gives a fade of 0.5.
            final double fade = charge.closing < 0
                ? Math.clamp((charge.value.chargeTicks() + 48 - age)
                / 8.0, 0.0, 1.0)
                : 1.0 - Math.clamp((partial - charge.closing) / 8.0, 0.0, 1.0);
            // The charge also fades in over its first 5 ticks of age.
            final float alpha = (float) (Math.min(1.0, age / 5.0) * fade);
            final double radius = charge.value.width() * (0.55 + 0.45 * progress);
            for (final EarthSpikeVisuals.Source source : charge.value.sources()) {
                // A source that has launched a spike fades out over 6 ticks from its launch tick;
                // fully faded sources are skipped.
                final Long launched = charge.emitted.get(source.position());
                final float sourceAlpha = launched == null ? alpha
                    : alpha * (float) Math.clamp(
                    1.0 - (partial - launched) / 6.0, 0.0, 1.0);
                if (sourceAlpha <= 0.0f) {
                    continue;
                }
                final Vec3 center = source.position().subtract(camera);
                final Vec3 normal = source.normal();
                EarthSpikeGeometry.seal(seals, pose, center.add(normal.scale(0.045)), normal,
                    radius, age * 0.008, 0, 14269043, sourceAlpha * 0.75f);
                EarthSpikeGeometry.seal(seals, pose, center.add(normal.scale(0.085)), normal,
                    radius * 0.72, -age * 0.012, 1,
                    11065755, sourceAlpha * 0.65f);
            }
        }
        buffers.endBatch(EarthSpikeGeometry.SEALS);

        // The dust batch draws puffs that face the camera, built from the right and up axes of the
        // look vector; only spikes within 160 blocks are included.
        final VertexConsumer dust = buffers.getBuffer(EarthSpikeGeometry.MESH);
        final Vector3f lookVector = event.getCamera().getLookVector();
        final Vec3 look = new Vec3(lookVector.x(), lookVector.y(), lookVector.z());
        final Vec3 right = EarthSpikeShape.right(look);
        final Vec3 up = look.cross(right).normalize();
        for (final Spike spike : active) {
            final EarthSpikeVisuals.Spike value = spike.value;
            final double age = spike.age(partial);
            final double growth = spike.growth(partial);
            final double breakAge = spike.breakAge(partial);
            if (distance(value, camera) > 160.0 * 160.0) {
                continue;
            }
            if (breakAge >= 0.0) {
                // Twelve puffs along the broken length drift outward and upward. They grow in
                // radius and fade from alpha 0.22 to zero at breakAge 12.
                if (breakAge < 12.0 && spike.brokenGrowth() > 0.001) {
                    final Vec3 tip = value.to().subtract(value.from()).scale(spike.brokenGrowth());
                    final Vec3 forward = tip.normalize();
                    final Vec3 side = EarthSpikeShape.right(forward);
                    final Vec3 top = forward.cross(side).normalize();
                    for (int i = 0; i < 12; i++) {
                        final double t = (i + 0.5) / 12.0;
                        final double angle = i * 2.399963;
                        final Vec3 offset = side.scale(Math.cos(angle)).add(top.scale(Math.sin(angle)));
                        final Vec3 origin = value.from().subtract(camera).add(tip.scale(t))
                            .add(offset.scale(breakAge * 0.09)).add(0.0, breakAge * 0.025, 0.0);
                        final double radius = EarthSpikeShape.radiusAt(value.width(), t) * (0.35 + breakAge * 0.055);
                        EarthSpikeGeometry.dust(dust, pose, origin, right, up, radius,
                            i % 2 == 0 ? 11315617 : 8881793,
                            (float) ((1.0 - breakAge / 12.0) * 0.22));
                    }
                }
                continue;
            }
            if (growth < 0.001) {
                continue;
            }
            // Standing spikes puff dust at the base for their first 15 ticks. As life runs from 0
            // to 1, puffs spread outward and along the normal and grow larger, while alpha falls
            // from 0.13 to 0.
            final double life = Math.clamp(age / 15.0, 0.0, 1.0);
            final float alpha = (float) ((1.0 - life) * 0.13);
            final Vec3 origin = value.from().subtract(camera);
            final Vec3 side = EarthSpikeShape.right(value.surfaceNormal());
            final Vec3 top = value.surfaceNormal().cross(side).normalize();
            for (int i = 0; i < 6; i++) {
                final double angle = i * 2.399963;
                final Vec3 offset = side.scale(Math.cos(angle) * value.width() * (0.30 + life))
                    .add(top.scale(Math.sin(angle) * value.width() * (0.30 + life)))
                    .add(value.surfaceNormal().scale(0.20 + life * 0.70));
                EarthSpikeGeometry.dust(dust, pose, origin.add(offset), right, up,
                    value.width() * (0.12 + life * 0.35),
                    i % 2 == 0 ? 10062451 : 7497813, alpha);
            }
        }
        buffers.endBatch(EarthSpikeGeometry.MESH);
    }

    /**
     * Squared distance from the camera to the nearest point of the segment between from and to.
     * The projection onto the axis is clamped to 0..1, so a camera beyond the tip is measured to
     * the tip.
     */
    private static double distance(final EarthSpikeVisuals.Spike spike, final Vec3 camera) {
        final Vec3 axis = spike.to().subtract(spike.from());
        final double amount = Math.clamp(camera.subtract(spike.from()).dot(axis) / axis.lengthSqr(), 0.0, 1.0);
        final Vec3 nearest = spike.from().add(axis.scale(amount));
        return camera.distanceToSqr(nearest);
    }
}
