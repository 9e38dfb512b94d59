/*
 * Receives Flame Emperor visual payloads from the server, keeps them in small bounded client-side
 * tables, ages and prunes them once per running game tick, and redraws all of them every frame.
 * receive files Charge, Flight, Seal, Impact and Scatter payloads by instance id, while Stop and
 * End only stamp when a charge or flight finished. tickGuarded expires entries, grows flight
 * trails, starts charges for casters seen only through their cast state and spends a shared
 * particle budget. draw hands every entry to Ctx, which sorts geometry into a near and a far Batch
 * and flushes both in one fixed material order. Every age is ticks minus a received, stopped or
 * ended stamp, and any change of level object clears all tables.
 */
package dev.arcana.magic.flameemperor.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.ability.client.ClientAbilityRuntime;
import dev.arcana.magic.fire.client.FireDebug;
import dev.arcana.magic.fire.client.FireGeometry;
import dev.arcana.magic.fire.client.FireHands;
import dev.arcana.magic.fire.client.FireSounds;
import dev.arcana.magic.flameemperor.FlameEmperorBalance;
import dev.arcana.magic.flameemperor.FlameEmperorShape;
import dev.arcana.magic.flameemperor.FlameEmperorVisuals;
import dev.arcana.network.AbilityPackets;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Client-side presentation of the Flame Emperor ability: charges, flights, seals and
 * impact effects received from the server, drawn each frame from
 * {@code clock = ticks + partialTick}.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class FlameEmperorClient {

    /**
     * Label passed to every Guard and GuardClient call, so all guarded entry points of this class
     * share one feature name.
     */
    private static final String FEATURE = "Flame Emperor (effects)";

    // --- lifecycles and caps ---------------------------------------------------
    private static final int MAX_CHARGES = 8;
    /**
     * Per-table caps. When a new instance arrives at a cap, the oldest inserted map entry is
     * evicted first, while EFFECTS drops from its head instead.
     */
    private static final int MAX_FLIGHTS = 16;
    private static final int MAX_SEALS = 16;
    private static final int MAX_EFFECTS = 32;
    /**
     * Reset to zero at the start of each tick and counted up by spark. Sparks spawned by receive
     * between ticks draw on the same counter, so at most 48 particles are added per tick from all
     * sources together.
     */
    private static final int PARTICLES = 48;        // per-tick budget across ALL emitters
    /**
     * pick compares camera distance minus an item's size against this value. For example, a sun
     * 100 blocks away with size 6 gives 94, which is under 96, so it joins the near batch.
     */
    private static final double NEAR = 96.0;        // mesh layer below; far plane above
    /**
     * Packed RGB tints handed to FireGeometry calls. Several entries repeat the same value under
     * different names.
     */
    private static final int HALO = 0xFF7A2A;
    private static final int HEART = 0xFFF1C2;
    private static final int TONGUE = 0xFFCF7A;
    private static final int CROWN_A = 0xFFC36A;
    private static final int CROWN_B = 0xFFE9A8;
    private static final int FLARE = 0xFFE0A0;
    private static final int EMBER_A = 0xFFE9A8;
    private static final int EMBER_B = 0xFFA54A;
    private static final int DEEP = 0xDF420F;
    private static final int CHAR = 0x4E1712;
    private static final int PLASMA_RIM = 0xFF7A2A;
    private static final int PLASMA_FACE = 0xFFC060;

    /**
     * Mutable per-instance charge state. stopped and stopReason stay at -1 until a Stop arrives or
     * a Flight of the same instance launches. After that the charge is drawn for 4 more ticks
     * (reason 0) or collapses over 12 (any other reason).
     */
    private static final class Charge {
        final UUID instance; UUID caster; FlameEmperorVisuals.Charge payload;
        /**
         * received is the tick of the latest update. A charge started by tickGuarded from a cast
         * state has no payload, and its diameter and tier come from FlameEmperorBalance instead.
         */
        long received; double diameter; int tier; long stopped = -1; int stopReason = -1;
        Vec3 lastCenter; // resolved by the latest frame for Flight's convergence seed
        /**
         * Drawn radius after collapse and first-person anchoring. Charge sparks use it each tick,
         * and flight blends toward it during the handover.
         */
        double lastRadius;
        Charge(UUID instance) { this.instance = instance; }
    }

    /**
     * trail holds tick-aligned positions, newest first, added only while the flight is live. ended
     * and last freeze the orb at the End position.
     */
    private static final class Flight {
        final UUID instance; FlameEmperorVisuals.Flight payload; long received;
        final java.util.ArrayDeque<Vec3> trail = new java.util.ArrayDeque<>();
        Vec3 last; long ended = -1; int endReason = -1;
        Flight(UUID instance) { this.instance = instance; }
    }

    /**
     * Seals and effects are immutable snapshots. Their age is always ticks minus received.
     */
    private record Seal(FlameEmperorVisuals.Seal value, long received) {}
    /**
     * value is an Impact or a Scatter; receive adds no other payload type here.
     */
    private record Effect(CustomPacketPayload value, long received) {}

    /**
     * LinkedHashMap keeps insertion order, so keySet().iterator().next() is the oldest instance.
     * Re-putting an existing key keeps its place, so the eviction order follows first arrival, not
     * the latest update.
     */
    private static final java.util.Map<UUID, Charge> CHARGES = new java.util.LinkedHashMap<>();
    private static final java.util.Map<UUID, Flight> FLIGHTS = new java.util.LinkedHashMap<>();
    private static final java.util.Map<UUID, Seal> SEALS = new java.util.LinkedHashMap<>();
    /**
     * FIFO of effects. Drawing and expiry both walk it from oldest to newest.
     */
    private static final java.util.ArrayDeque<Effect> EFFECTS = new java.util.ArrayDeque<>();
    /**
     * Level seen by the last current() call. It becomes null after clear, so the next call adopts
     * whatever level is live.
     */
    private static ClientLevel level;
    /**
     * Client tick counter that advances only in tickGuarded, when the game is unpaused and running
     * normally. clear never resets it, so it keeps growing across sessions.
     */
    private static long ticks;
    private static int particles;
    private static int lastImpactKind = -1; // last received impact kind, for debug

    private FlameEmperorClient() {}

    // --- lifecycle -----------------------------------------------------------

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Work is deferred with enqueueWork. After it runs, server payloads reach receive, and
        // FireDebug can pull the snapshot from debug under the flame_emperor key.
        event.enqueueWork(() -> {
            FlameEmperorVisuals.clientReceiver(FlameEmperorClient::receive);
            FireDebug.register("flame_emperor", FlameEmperorClient::debug);
        });
    }

    /**
     * Drops every table on logout so nothing from the old session is aged or drawn in the next
     * one.
     */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        Guard.always(FEATURE, FlameEmperorClient::clear);
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        // On each resource reload, clear is scheduled on the client thread through
        // Minecraft.execute. The tick and render handlers touch these collections on that same
        // thread.
        event.registerReloadListener((ResourceManagerReloadListener) (manager) ->
                Minecraft.getInstance().execute(() -> Guard.always(FEATURE, FlameEmperorClient::clear)));
    }

    /**
     * Empties every table and forgets the level. ticks, particles and lastImpactKind are left as
     * they are.
     */
    private static void clear() {
        CHARGES.clear();
        FLIGHTS.clear();
        SEALS.clear();
        EFFECTS.clear();
        level = null;
    }

    /**
     * Compares level objects by identity, so any swap of the client level clears every table
     * before the new level is adopted. receive, tickGuarded and draw all call this first, and its
     * result says whether a level exists.
     */
    private static boolean current() {
        ClientLevel now = Minecraft.getInstance().level;
        if (level != now) {
            Guard.always(FEATURE, FlameEmperorClient::clear);
            level = now;
        }
        return level != null;
    }

    /**
     * World position of the main camera. receive, tickGuarded and spark use it as the distance
     * origin.
     */
    private static Vec3 camera() {
        return Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
    }

    // --- receive ---------------------------------------------------------------

    private static void receive(CustomPacketPayload payload) {
        // Nothing is kept without a level or while the feature is off. Each case below also
        // rejects payloads from another dimension, and the spawning cases reject anything more
        // than 768 blocks from the camera.
        if (!current() || Guard.off(FEATURE)) return;
        ResourceLocation dim = level.dimension().location();
        Vec3 cam = camera();
        switch (payload) {
            case FlameEmperorVisuals.Charge v -> {
                if (!dim.equals(v.dimension()) || cam.distanceTo(v.eye()) > 768) return;
                // Update-or-create: a repeated Charge payload refreshes the same entry. A new
                // instance at the cap evicts the oldest charge before it is inserted.
                Charge c = CHARGES.get(v.instance());
                if (c == null) {
                    if (CHARGES.size() >= MAX_CHARGES) CHARGES.remove(CHARGES.keySet().iterator().next());
                    c = new Charge(v.instance());
                    CHARGES.put(v.instance(), c);
                }
                // received is restamped on every payload, so progress extrapolates from the latest
                // elapsed value rather than the first.
                c.caster = v.caster();
                c.payload = v;
                c.received = ticks;
                c.diameter = v.diameter();
                c.tier = v.tier();
            }
            case FlameEmperorVisuals.Stop v -> {
                if (!dim.equals(v.dimension())) return;
                Charge c = CHARGES.get(v.instance());
                // Only the first stop is recorded; a later Stop or Flight leaves the stamp and
                // reason unchanged.
                if (c != null && c.stopped < 0) { c.stopped = ticks; c.stopReason = v.reason(); }
                // Only nonzero reasons, which charge draws as a 12-tick collapse, get a puff of
                // eight smoke particles. spark still applies its own 64-block and budget limits to
                // them.
                if (v.reason() != 0 && cam.distanceTo(v.at()) < 64) {
                    for (int i = 0; i < 8; i++) spark(ParticleTypes.LARGE_SMOKE, v.at(), dir(i).scale(0.1));
                }
            }
            case FlameEmperorVisuals.Flight v -> {
                if (!dim.equals(v.dimension()) || cam.distanceTo(v.position()) > 768) return;
                Flight f = FLIGHTS.get(v.instance());
                // The first snapshot of an instance creates the flight, evicting the oldest one at
                // the cap. Later snapshots only replace the payload and stamp, so the accumulated
                // trail survives.
                if (f == null) {
                    if (FLIGHTS.size() >= MAX_FLIGHTS) FLIGHTS.remove(FLIGHTS.keySet().iterator().next());
                    f = new Flight(v.instance());
                    FLIGHTS.put(v.instance(), f);
                    // The charge of the same instance stops and becomes this flight.
                    Charge c = CHARGES.get(v.instance());
                    // Stopping with reason 0 keeps the charge drawn for 4 more ticks. Meanwhile
                    // flight eases the orb out of the charge's lastCenter.
                    if (c != null && c.stopped < 0) { c.stopped = ticks; c.stopReason = 0; }
                }
                f.payload = v;
                f.received = ticks;
            }
            case FlameEmperorVisuals.Seal v -> {
                if (!dim.equals(v.dimension()) || cam.distanceTo(v.center()) > 768) return;
                // The oldest seal is evicted whenever the table is full, before the new record is
                // put.
                if (SEALS.size() >= MAX_SEALS) SEALS.remove(SEALS.keySet().iterator().next());
                // A repeated Seal for the same instance replaces the record and restarts its age,
                // which restarts the shrinking inner circle.
                SEALS.put(v.instance(), new Seal(v, ticks));
            }
            case FlameEmperorVisuals.Impact v -> {
                if (!dim.equals(v.dimension()) || cam.distanceTo(v.position()) > 768) return;
                if (v.kind() == 0) SEALS.remove(v.instance()); // the main impact consumes its seal
                // Every accepted impact is queued, including kind 1; only the sound below skips
                // kind 1.
                effect(v);
                lastImpactKind = v.kind();
                // Sounds play between 64 and 384 blocks, and volume falls linearly with distance.
                // At 192 blocks the volume is 1.2 × (1 − 0.5) = 0.6. Closer than 64 blocks,
                // particles are spawned instead of the sound.
                double d = cam.distanceTo(v.position());
                if (v.kind() != 1 && d > 64 && d < 384) {
                    FireSounds.local(v.position(),
                            v.kind() == 2 ? "flame_emperor_supernova" : "flame_emperor_impact",
                            (float) (1.2 * (1.0 - d / 384.0)), 1.0f, 384);
                }
                if (d < 64) {
                    // 20 lava and 12 smoke would use 32 of the 48-per-tick budget. The smoke sits
                    // on a ring of 0.4 × radius and drifts upward.
                    for (int i = 0; i < 20; i++) spark(ParticleTypes.LAVA, v.position(), Vec3.ZERO);
                    for (int i = 0; i < 12; i++) spark(ParticleTypes.LARGE_SMOKE, v.position().add(dir(i).scale(v.radius() * 0.4)), new Vec3(0, 0.15, 0));
                }
            }
            case FlameEmperorVisuals.Scatter v -> {
                // Scatter is checked only for dimension, not for distance, before it is queued.
                if (dim.equals(v.dimension())) effect(v);
            }
            case FlameEmperorVisuals.End v -> {
                if (!dim.equals(v.dimension())) return;
                Flight f = FLIGHTS.get(v.instance());
                // The first End freezes the orb at the given position. flight stops drawing reason
                // 0 at once, while other reasons shrink over 8 ticks.
                if (f != null && f.ended < 0) { f.ended = ticks; f.endReason = v.reason(); f.last = v.position(); }
                if (v.reason() != 0) {
                    // A nonzero reason also removes this instance's seal. With reason 0 the seal
                    // is left for the main Impact of kind 0 to remove.
                    SEALS.remove(v.instance());
                    if (cam.distanceTo(v.position()) < 64) {
                        for (int i = 0; i < 6; i++) spark(ParticleTypes.LARGE_SMOKE, v.position(), dir(i).scale(0.1));
                    }
                }
            }
            default -> {}
        }
    }

    /**
     * Bounded FIFO: the oldest effects fall off the head until there is room, then the new one is
     * stamped with the current tick.
     */
    private static void effect(CustomPacketPayload v) {
        while (EFFECTS.size() >= MAX_EFFECTS) EFFECTS.removeFirst();
        EFFECTS.addLast(new Effect(v, ticks));
    }

    // --- tick ------------------------------------------------------------------

    @SubscribeEvent
    public static void clientTick(ClientTickEvent.Post event) {
        // Runs the per-tick work through Guard.run under FEATURE.
        Guard.run(FEATURE, FlameEmperorClient::tickGuarded);
    }

    private static void tickGuarded() {
        Minecraft mc = Minecraft.getInstance();
        // While paused or while the level's tick rate manager reports not running normally, ticks
        // does not advance. Every age stays frozen, and nothing expires.
        if (!current() || mc.isPaused() || !level.tickRateManager().runsNormally()) return;
        ticks++;
        // Fresh particle budget for this tick and for any payloads received before the next one.
        particles = 0;

        // Stopped charges are dropped after 4 ticks following a handover and 12 following a
        // collapse, which matches the draw windows in charge. An unstopped charge is kept for at
        // least 60 ticks, then only while FireHands still reports a flame_emperor cast for its
        // caster.
        CHARGES.values().removeIf(c -> {
            if (c.stopped >= 0) return ticks - c.stopped > (c.stopReason == 0 ? 4 : 12);
            // a charge that never stopped is dropped once its caster no longer casts
            return ticks - c.received > 60 && FireHands.cast(c.caster, "arcana:flame_emperor") == null;
        });
        // An ended flight stays 10 ticks, covering its 8-tick shrink. A live flight with no fresh
        // snapshot for 24 ticks is dropped.
        FLIGHTS.values().removeIf(f -> f.ended >= 0 ? ticks - f.ended > 10 : ticks - f.received > 24);
        // A seal is kept for its travel time plus 20 ticks, unless an Impact or End removes it
        // sooner.
        SEALS.values().removeIf(s -> ticks - s.received() > s.value().travelTicks() + 20);
        // Lifetimes come from life(), measured from the tick the effect was queued.
        EFFECTS.removeIf(e -> ticks - e.received() > life(e.value()));

        // --- orbs: snapshots + age; trails are client-accumulated --------------
        for (Flight f : FLIGHTS.values()) {
            // Ended flights stop growing their trail. flightPos with partial 0 gives the
            // tick-aligned position, which is pushed to the front so the trail stays newest first.
            if (f.ended >= 0) continue;
            Vec3 pos = flightPos(f, 0);
            f.trail.addFirst(pos);
            while (f.trail.size() > (f.payload.tier() == 0 ? 20 : 24)) f.trail.removeLast();
            // Three flames per tick on the orb's surface, thrown backward at a tenth of the
            // velocity. Adding ticks to the index walks them around the 16 fixed directions.
            if (camera().distanceTo(pos) < 64) {
                for (int i = 0; i < 3; i++) spark(ParticleTypes.FLAME,
                        pos.add(dir(i + (int) ticks).scale(f.payload.diameter() * 0.5)), f.payload.velocity().scale(-0.1));
            }
        }

        // --- suns: start a charge for casters seen through their cast state ---
        for (var player : level.players()) {
            // A charge can start without any Charge payload. Any loaded player whose cast state is
            // for flame_emperor and whose instance is not yet tracked as a charge or flight
            // qualifies.
            AbilityPackets.State state = FireHands.cast(player.getUUID(), "arcana:flame_emperor");
            if (state == null || CHARGES.containsKey(state.instance()) || FLIGHTS.containsKey(state.instance())) continue;
            if (player.distanceTo(mc.player) > 768) continue;
            // Players beyond 768 blocks of the local player, and casts whose runtime clock has
            // reached 140, are skipped. The loop stops outright once the charge table is full,
            // without evicting.
            if (ClientAbilityRuntime.INSTANCE.clock(state) >= 140.0F) continue;
            if (CHARGES.size() >= MAX_CHARGES) break;
            Charge c = new Charge(state.instance());
            c.caster = player.getUUID(); c.received = ticks;
            // With no payload, tier and diameter come from FlameEmperorBalance, with 0 passed as
            // the diameter's first argument. progress will then rely on the cast state, since
            // payload stays null.
            c.tier = FlameEmperorBalance.tier(state.tier());
            c.diameter = FlameEmperorBalance.diameter(0, c.tier);
            CHARGES.put(state.instance(), c);
        }
        for (Charge c : CHARGES.values()) {
            // lastCenter is only set once a frame has drawn the charge, so sparks start after the
            // first frame. Stopped charges and charges beyond 64 blocks emit nothing.
            if (c.stopped >= 0 || c.lastCenter == null || camera().distanceTo(c.lastCenter) > 64) continue;
            if (firstPerson(c)) continue; // no sparks in the caster's own first-person view
            // One flame per tick and one lava every third tick, placed on the drawn radius in a
            // direction that cycles with ticks.
            spark(ParticleTypes.FLAME, c.lastCenter.add(dir((int) ticks).scale(c.lastRadius)), new Vec3(0, 0.05, 0));
            if (ticks % 3 == 0) spark(ParticleTypes.LAVA, c.lastCenter.add(dir((int) ticks + 7).scale(c.lastRadius)), Vec3.ZERO);
        }
        for (Effect e : EFFECTS) {
            // A main impact (kind 0) within 64 blocks trails one rising smoke particle per tick
            // during its first 40 ticks.
            if (e.value() instanceof FlameEmperorVisuals.Impact v && v.kind() == 0
                    && ticks - e.received() < 40 && camera().distanceTo(v.position()) < 64) {
                spark(ParticleTypes.LARGE_SMOKE, v.position().add(dir((int) ticks).scale(v.radius() * 0.5)), new Vec3(0, 0.12, 0));
            }
        }
    }

    /**
     * Lifetime in ticks before tickGuarded drops an effect: Impact kind 1 lives 40, kind 2 lives
     * 90, and any other kind 110. A Scatter with firstDelay 10, gap 3 and 5 starts lives 10 + 15 +
     * 2 = 27. Anything else lives 20.
     */
    private static int life(CustomPacketPayload v) {
        if (v instanceof FlameEmperorVisuals.Impact i) {
            return switch (i.kind()) {
                case 1 -> 40;
                case 2 -> 90;
                default -> 110;
            };
        }
        if (v instanceof FlameEmperorVisuals.Scatter s) return s.firstDelay() + s.gap() * s.starts().size() + 2;
        return 20;
    }

    /**
     * True only for the local player's own charge while the camera is first person. In that case
     * the sun is re-anchored, dimmed, and stripped of crowns, embers and sparks.
     */
    private static boolean firstPerson(Charge c) {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && mc.player.getUUID().equals(c.caster)
                && mc.options.getCameraType().isFirstPerson();
    }

    /** 0..1 charge progress from the caster's cast state when it matches this instance,
     *  else from the last payload's elapsed ticks, interpolated by partial tick. */
    private static double progress(Charge c, float partial) {
        // Used only while the live cast state belongs to this instance. Progress is the clock's
        // position between chargeTick and releaseTick, and max(1, …) avoids a zero divisor when
        // they coincide. For example, chargeTick 10, releaseTick 110 and clock 60 give 0.5.
        AbilityPackets.State state = FireHands.cast(c.caster, "arcana:flame_emperor");
        if (state != null && state.instance().equals(c.instance)) {
            double clock = ClientAbilityRuntime.INSTANCE.clock(state);
            return Math.clamp((clock - state.chargeTick())
                    / Math.max(1, state.releaseTick() - state.chargeTick()), 0, 1);
        }
        // A charge with neither a matching cast state nor a payload reads 0. Otherwise progress is
        // measured after a lead-in cue of 4 × chargeTicks / 140. With chargeTicks 140 the cue is
        // 4, so elapsed 4 reads 0 and elapsed 74 reads 70 / 136 ≈ 0.51.
        if (c.payload == null) return 0;
        double cue = 4 * c.payload.chargeTicks() / 140.0;
        return Math.clamp((c.payload.elapsed() + (ticks - c.received) + partial - cue)
                / Math.max(1, c.payload.chargeTicks() - cue), 0, 1);
    }

    /** Extrapolates from the last snapshot for at most six ticks; holds the end
     *  position once the flight has ended. */
    private static Vec3 flightPos(Flight f, float partial) {
        // A snapshot 10 ticks old is drawn at position + 6 × velocity, not 10 ×, so a stale orb
        // stops rather than drifting on.
        if (f.ended >= 0 && f.last != null) return f.last;
        double dt = Math.min(6, (ticks - f.received) + partial);
        return f.payload.position().add(f.payload.velocity().scale(dt));
    }

    // --- camera jolt ------------------------------------------------------------

    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        // Camera shake summed over all recent impacts and added to the angles computed so far.
        Guard.run(FEATURE, () -> {
            // level is checked because effects may still be queued while the level field is null.
            if (EFFECTS.isEmpty() || level == null) return;
            double scale = Minecraft.getInstance().options.screenEffectScale().get();
            // A screen effect scale of 0 disables the shake entirely; other values scale the
            // amplitude linearly.
            if (scale <= 0) return;
            Vec3 cam = event.getCamera().getPosition();
            // Absolute clock used as the oscillation phase, so all impacts oscillate on the same
            // time base.
            double c = ticks + event.getPartialTick();
            double yaw = 0;
            double pitch = 0;
            double roll = 0;
            for (Effect e : EFFECTS) {
                // Kind 1 impacts never shake the camera.
                if (!(e.value() instanceof FlameEmperorVisuals.Impact v)
                        || v.kind() == 1) continue;
                double a = (ticks - e.received()) + event.getPartialTick();
                double d = cam.distanceTo(v.position());
                double reach = 3.0f * v.radius();
                // Each impact shakes for 12 ticks within three times its radius, and amplitude
                // falls linearly with both distance and age. Tier 0, radius 10, camera 15 blocks
                // away, age 3 and scale 1 give 1.2 × 1.0 × 0.5 × 0.75 = 0.45, so yaw swings by up
                // to 0.27.
                if (a < 0 || a >= 12 || d >= reach) continue;
                // v.tier() indexes a three-entry multiplier array here, so it must be 0, 1 or 2.
                double A = 1.2 * new double[]{1.0, 1.15, 1.3}[v.tier()]
                        * (1.0 - d / reach) * (1.0 - a / 12.0) * scale;
                // Only yaw is offset by the impact's seed. Pitch and roll keep the same phase
                // across all impacts, so those components add in step.
                yaw += A * 0.6 * Math.sin(1.9 * c + v.seed());
                pitch += A * 0.8 * Math.sin(2.3 * c);
                roll += A * 0.5 * Math.sin(1.7 * c);
            }
            event.setYaw(event.getYaw() + (float) yaw);
            event.setPitch(event.getPitch() + (float) pitch);
            event.setRoll(event.getRoll() + (float) roll);
        });
    }

    @SubscribeEvent
    public static void fov(ComputeFovModifierEvent event) {
        Guard.run(FEATURE, () -> {
            Minecraft mc = Minecraft.getInstance();
            // Only the local player's own FOV is touched; events for other players return early.
            if (event.getPlayer() != mc.player || mc.player == null) return;
            AbilityPackets.State state = FireHands.cast(mc.player.getUUID(), "arcana:flame_emperor");
            // While charging, the field of view never narrows.
            if (state != null && ClientAbilityRuntime.INSTANCE.clock(state) < state.releaseTick()) {
                // After release, or without a matching cast, the modifier passes through
                // untouched. While charging, widening values also pass through unchanged.
                event.setNewFovModifier(Math.max(event.getNewFovModifier(), 1.0f));
            }
        });
    }

    // --- rendering (near batch first, then the far plane) ----------------------

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Drawing happens once per frame, at the stage after particles; every other stage returns
        // immediately.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        // GuardClient.draw runs the frame's drawing under FEATURE with the event's pose stack.
        GuardClient.draw(FEATURE, event.getPoseStack(), () -> draw(event));
    }

    /**
     * Fixed flush order shared by both batches: MESH first and GLOW last. This order holds
     * regardless of which shape added its geometry first.
     */
    private static final java.util.List<RenderType> ORDER = java.util.List.of(
            FireGeometry.Materials.MESH, FireGeometry.Materials.SHEET,
            FireGeometry.Materials.SEAL_OUTER, FireGeometry.Materials.SEAL_INNER,
            FireGeometry.Materials.FLAME_ADD, FireGeometry.Materials.FIRE_ADD,
            FireGeometry.Materials.PLASMA, FireGeometry.Materials.SHEET_ADD,
            FireGeometry.Materials.EMBER, FireGeometry.Materials.GLOW);

    /**
     * Defers drawing: add stores a callback under its render type, and flush replays them layer by
     * layer in ORDER. The map is pre-filled from ORDER, so only render types listed there may be
     * added.
     */
    private static final class Batch {
        final java.util.Map<RenderType, java.util.List<java.util.function.Consumer<VertexConsumer>>> layers =
                new java.util.LinkedHashMap<>();
        Batch() { for (RenderType t : ORDER) layers.put(t, new java.util.ArrayList<>()); }
        void add(RenderType t, java.util.function.Consumer<VertexConsumer> d) { layers.get(t).add(d); }
        boolean empty() { return layers.values().stream().allMatch(java.util.List::isEmpty); }
        void flush(MultiBufferSource.BufferSource buffers) {
            for (var e : layers.entrySet()) {
                if (e.getValue().isEmpty()) continue;
                // Each non-empty layer gets its buffer once, every callback writes into it, and
                // endBatch submits that layer before the next one starts.
                VertexConsumer v = buffers.getBuffer(e.getKey());
                for (var d : e.getValue()) d.accept(v);
                buffers.endBatch(e.getKey());
            }
        }
    }

    private static void draw(RenderLevelStageEvent event) {
        if (!current() || Guard.off(FEATURE)) return;
        Minecraft mc = Minecraft.getInstance();
        // One partial tick is taken for the whole frame, so every shape in this frame shares the
        // same interpolation point.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        Quaternionf rotation = event.getCamera().rotation();
        Matrix4f m = event.getPoseStack().last().pose();
        // Shared animation clock for every shape in this frame, in ticks plus the partial tick.
        double clock = ticks + partial;
        Batch near = new Batch();
        Batch far = new Batch();
        Ctx ctx = new Ctx(m, cam, rotation, clock, partial);

        // Charges are drawn before flights so each charge's lastCenter and lastRadius are current
        // when flight reads them for the handover.
        for (Charge c : CHARGES.values()) ctx.charge(c, near, far);
        for (Flight f : FLIGHTS.values()) ctx.flight(f, near, far);
        for (Seal s : SEALS.values()) ctx.seal(s, near, far);
        for (Effect e : EFFECTS) ctx.effect(e, near, far);

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // The near batch is flushed first; the far batch is flushed inside FireGeometry.farPlane.
        if (!near.empty()) near.flush(buffers);
        // Items beyond NEAR are drawn on the far plane.
        if (!far.empty()) FireGeometry.farPlane(() -> far.flush(buffers));
    }

    /** All per-frame drawing parameters in one place, with the shapes composed per state. */
    private record Ctx(Matrix4f m, Vec3 cam, Quaternionf rotation, double clock, float partial) {
        /**
         * All geometry is emitted relative to the camera position.
         */
        Vec3 rel(Vec3 world) { return world.subtract(cam); }

        /**
         * Uses the distance to the nearest part of an item of the given size. A sun 100 blocks
         * away with size 6 gives 94, so it goes to near.
         */
        Batch pick(Vec3 at, double size, Batch near, Batch far) {
            return cam.distanceTo(at) - size < NEAR ? near : far;
        }

        // --- the sun: fireball mesh + plasma shell + tongues + halos ----------
        void sun(Batch b, Vec3 center, double radius, int tier, double heat, Vec3 heading,
                 double alpha, int seed, boolean fp, double charge) {
            // The radius is clamped so the sphere stays about 1.2 blocks short of the camera. A
            // sun of radius 5 seen from 3 blocks away is drawn at radius max(0.3, 1.8) = 1.8.
            double r = Math.min(radius, Math.max(0.3, cam.distanceTo(center) - 1.2));
            if (r <= 0.01 || alpha <= 0.01) return;
            Vec3 c = rel(center);
            double d = cam.distanceTo(center);
            // Mesh resolution drops with distance: 12×24 under 96 blocks, 8×16 under 192, and 6×12
            // beyond.
            int lat = d < 96 ? 12 : d < 192 ? 8 : 6;
            int lon = lat * 2;
            // white core grows with heat, capped at 0.60; tier 2 starts whitening earlier
            float white = (float) Math.clamp(tier == 2 ? (heat - 0.70) / 0.30 * 0.60
                    : (heat - 0.85) / 0.15 * 0.60, 0, 0.60);
            b.add(FireGeometry.Materials.MESH, v -> FireGeometry.fireball(v, m, c,
                    new Vec3(r, r, r), clock, (float) alpha, (int) (clock * 1.4),
                    lat, lon, 0.06, white));
            // Plasma shell just past the skin, brighter with charge; dimmer in first person.
            if (d < 384) {
                // The shell is skipped from 384 blocks on. At charge 0 it has 0.35 of the alpha,
                // rising to the full alpha at charge 1.
                b.add(FireGeometry.Materials.PLASMA, v -> FireGeometry.plasma(v, m, c, 1.08 * r, clock,
                        (float) ((0.35 + 0.65 * charge) * alpha * (fp ? 0.7 : 1.0)), 8, 16,
                        PLASMA_RIM, PLASMA_FACE));
            }
            // Tongues: two extra when moving, swept back against the heading.
            int tongues = FlameEmperorBalance.TONGUES[tier] + (heading != null ? 2 : 0);
            // Tongues are drawn only within 192 blocks and never in first person.
            if (d < 192 && !fp) {
                b.add(FireGeometry.Materials.FIRE_ADD, v -> {
                    for (int i = 0; i < tongues; i++) {
                        // Spreads the tongues evenly over the sphere. With a heading, each
                        // direction is pulled 1.3 × heading backward and renormalised.
                        Vec3 n = fib(i, tongues);
                        if (heading != null) n = n.subtract(heading.scale(1.3)).normalize();
                        double flicker = 0.8 + 0.2 * Math.sin(clock * 0.7 + i * 1.9);
                        // Stationary at charge 1 with flicker 1, a tongue is r long. When moving,
                        // the same tongue is 1.3 r.
                        double len = r * (0.45 + 0.55 * charge) * flicker * (heading != null ? 1.3 : 1.0);
                        // Rooted just inside the skin so the tongue rises out of the core.
                        Vec3 base = c.add(n.scale(0.82 * r));
                        Vec3 side = FireGeometry.perpendicular(n).scale(r * (0.26 + 0.08 * (i % 3)) * 0.5);
                        FireGeometry.quad(v, m, base.add(n.scale(len * 0.5)), side, n.scale(len * 0.5),
                                (int) (clock * 1.3) + i, 8, TONGUE, (float) ((0.55 + 0.35 * charge) * alpha));
                    }
                });
            }
            // Halos: grow and pulse with charge, capped relative to the sun's radius.
            double beat = 0.85 + 0.15 * Math.sin(clock * (0.35 + 1.1 * charge));
            b.add(FireGeometry.Materials.GLOW, v -> {
                // In first person the halo is fixed at 1.4 r. Otherwise it is capped at 2 r when
                // stationary and 3.4 r when moving. At charge 1 and beat 1 a stationary halo asks
                // for 3.8 r but is drawn at 2 r.
                double halo = fp ? 1.4 * r
                        : Math.min(r * (3.0 + 0.8 * charge) * beat, (heading != null ? 3.4 : 2.0) * r);
                FireGeometry.billboard(v, m, c, rotation, halo, halo, 0, 0, 1,
                        PLASMA_RIM, (float) (fp ? 0.30 * alpha : Math.min(0.70, (0.25 + 0.45 * charge) * beat) * alpha));
                // Inner heart glow at 1.25 r; its alpha rises from 0.35 to 0.85 of the alpha as
                // the charge fills.
                FireGeometry.billboard(v, m, c, rotation, 1.25 * r, 1.25 * r, 0, 0, 1,
                        HEART, (float) ((0.35 + 0.5 * charge) * alpha));
            });
        }

        // Up to three crown bands on tilted, spinning axes around the sun.
        void crowns(Batch b, Vec3 center, double r, int count, double pop, double alpha) {
            // count must not exceed 3, because radii and tilts hold three entries. charge passes
            // at most 1 + tier, and flight passes tier + 1.
            Vec3 c = rel(center);
            b.add(FireGeometry.Materials.SHEET_ADD, v -> {
                double[] radii = {1.22, 1.38, 1.55};
                double[] tilts = {18, -12, 8}; // axis tilt in degrees
                for (int i = 0; i < count; i++) {
                    double tilt = Math.toRadians(tilts[i]);
                    double spin = clock * (i % 2 == 0 ? 0.06 : -0.06);
                    // Alternate crowns spin in opposite directions.
                    Vec3 n = new Vec3(Math.sin(tilt) * Math.cos(spin), Math.cos(tilt),
                            Math.sin(tilt) * Math.sin(spin));
                    FireGeometry.band(v, m, c, n, radii[i] * r * pop, 0.05 * r, spin,
                            i % 2 == 0 ? CROWN_A : CROWN_B, (float) (0.8 * alpha), 40, 1.0);
                }
            });
        }

        // Satellite suns on a horizontal ring around the center, with a small vertical wobble.
        void court(Batch b, Vec3 center, double orbit, double sr, int n, double phase,
                   double alpha, int tier) {
            // Satellites are spaced 2π / n apart, starting at phase. sin(2a) makes the ring rise
            // and dip twice per circuit, by at most 12% of the orbit.
            for (int i = 0; i < n; i++) {
                double a = phase + 2 * Math.PI * i / n;
                Vec3 at = center.add(Math.cos(a) * orbit, Math.sin(a * 2.0) * orbit * 0.12,
                        Math.sin(a) * orbit);
                // Satellite suns use a fixed heat of 0.5 and charge of 0.8, and have no heading,
                // so they get no swept tongues.
                sun(b, at, sr, tier, 0.5, null, alpha, i, false, 0.8);
            }
        }

        // --- the charge: sun on the casting point, then emitters --------------

        void charge(Charge c, Batch near, Batch far) {
            Minecraft mc = Minecraft.getInstance();
            var player = FlameEmperorClient.level.getPlayerByUUID(c.caster);
            // p drives both size and brightness. sunRadius maps it against half the charge's
            // diameter.
            double p = progress(c, partial);
            double R = c.diameter / 2.0;
            double r = FlameEmperorBalance.sunRadius(p, R);
            double collapse = 1.0;
            // Reason 0 keeps the sun unchanged for 4 ticks, overlapping the flight's ease-in.
            // Other reasons shrink it by (1 − t / 12)², for example to 0.25 at t = 6.
            if (c.stopped >= 0) {
                double t = (ticks - c.stopped) + partial;
                if (c.stopReason == 0) {
                    if (t > 4) return; // handed over to the flight
                } else {
                    if (t > 12) return;
                    collapse = Math.pow(1.0 - t / 12.0, 2);
                }
            }
            boolean fp = firstPerson(c);
            double drawn = r * collapse;
            Vec3 center;
            double fade = 1.0;
            if (player == null) {
                // The caster is not loaded; use the latest snapshot.
                if (c.payload == null) return;
                // With no loaded caster and no payload, nothing is drawn; lastCenter then keeps
                // its previous value.
                center = FlameEmperorShape.sunCenter(c.payload.eye(), c.payload.yaw(), 2.0 * r);
            } else if (fp) {
                Vec3 look = player.getViewVector(partial);
                // In first person the sun is anchored in front of the camera, and its drawn radius
                // and fade come from the anchor rather than from r.
                FlameEmperorShape.Anchor a = FlameEmperorShape.firstPersonAnchor(cam, look, 0.45 * r);
                center = a.at();
                drawn = a.radius() * collapse;
                fade = a.fade();
            } else {
                Vec3 eye = player.getEyePosition(partial);
                var right = FireHands.position(player, "right_hand");
                var left = FireHands.position(player, "left_hand");
                // Both hand positions are needed, and the caster must be within 64 blocks of the
                // local player; otherwise the sun is placed from eye and yaw. With r = 1 and eyes
                // at y 65, the center is never below y 66.45.
                if (right.isPresent() && left.isPresent() && player.distanceTo(mc.player) < 64) {
                    Vec3 mid = right.get().lerp(left.get(), 0.5);
                    // Held above the hands, and never lower than just above the eyes.
                    center = mid.add(0, r - 0.05, 0);
                    center = new Vec3(center.x, Math.max(center.y, eye.y + 0.45 + r), center.z);
                } else {
                    center = FlameEmperorShape.sunCenter(eye, player.getYRot(), 2.0 * r);
                }
            }
            // Effectively final copy of the drawn radius for the lambdas below.
            double dr = drawn;
            // Recorded every frame for tickGuarded's sparks and for flight's handover.
            c.lastCenter = center;
            c.lastRadius = dr;
            // Picked with three times the drawn radius to allow for the halos around the sun.
            Batch b = pick(center, drawn * 3.0, near, far);
            sun(b, center, drawn, c.tier, p, null, fade, c.instance.hashCode(), fp, p);
            if (!fp) {
                // One crown per quarter of progress, capped at 1 + tier. p = 0.6 gives floor(2.4)
                // = 2 crowns for tier 1, but only 1 for tier 0.
                int crowns = Math.min(1 + c.tier, (int) Math.floor(p / 0.25));
                if (crowns > 0) crowns(b, center, drawn, crowns, 1.0, fade);
                if (c.tier >= 1 && p >= 0.55) {
                    int n = FlameEmperorBalance.satellites(c.tier);
                    // Satellites light up from p 0.55, one more every 0.05. p = 0.66 lights
                    // floor(2.2) + 1 = 3, but never more than satellites(tier).
                    int lit = Math.min(n, (int) Math.floor((p - 0.55) / 0.05) + 1);
                    court(b, center, 1.55 * drawn, 0.09 * c.diameter, lit, clock * 0.09, fade, c.tier);
                }
                // Embers spiralling in toward the sun while it charges.
                int embers = 28 + 10 * c.tier;
                Vec3 cc = rel(center);
                if (p < 0.95 && cam.distanceTo(center) < 192) {
                    b.add(FireGeometry.Materials.EMBER, v -> {
                        for (int i = 0; i < embers; i++) {
                            // Each ember runs from radius 3.2 dr + 2 at phase 0 in to dr at phase
                            // 1. Its alpha follows sin(π × phase), so it fades in and out instead
                            // of popping.
                            double phase = frac(clock * 0.03 + i * 0.618); // one rise ~ 33 ticks
                            double rad = (2.2 * dr + 2.0) * (1.0 - phase) + dr;
                            // Spaces the embers by the golden angle, and each one also turns four
                            // radians over its rise.
                            double a = i * 2.39996 + phase * 4.0;
                            Vec3 at = cc.add(Math.cos(a) * rad, fib(i, embers).y * rad * 0.6, Math.sin(a) * rad);
                            FireGeometry.billboard(v, m, at, rotation, 0.12, 0.12, 0, 0, 1,
                                    i % 5 == 0 ? EMBER_A : EMBER_B, (float) (Math.sin(Math.PI * phase) * (0.5 + 0.5 * p)));
                        }
                    });
                }
                // Ground seal at the caster's feet and a glow disc under the sun, both growing with the charge.
                if (player != null) {
                    Vec3 feet = rel(player.getPosition(partial).add(0, 0.03, 0));
                    // The foot seal's half-size grows from 3.2 at p 0 to 4.5 at p 1, and its alpha
                    // from 0 to 0.55.
                    double gr = 3.2 + 1.3 * p;
                    b.add(FireGeometry.Materials.SEAL_OUTER, v -> flat(v, feet, gr, clock * 0.02,
                            (int) (clock * 0.45), 0xFF5A1E, (float) (0.55 * p)));
                    // Sits at the caster's foot height but directly below the sun, with a radius
                    // of 1.8 × dr.
                    double groundY = player.getY();
                    Vec3 disc = new Vec3(center.x, groundY + 0.05, center.z);
                    b.add(FireGeometry.Materials.GLOW, v -> FireGeometry.disc(v, m, rel(disc),
                            new Vec3(0, 1, 0), 1.8 * dr, 20, 0xFF6A1A, (float) (0.35 * p), 0xFF6A1A, 0.0F));
                }
                if (p > 0.88) { // flare near full charge
                    // f runs 0 to 1 over p 0.88 to 1. At p = 1 the flare is 8 dr wide, 0.3 dr tall
                    // and at alpha 0.6.
                    double f = (p - 0.88) / 0.12;
                    Vec3 cc2 = rel(center);
                    b.add(FireGeometry.Materials.GLOW, v -> FireGeometry.billboard(v, m, cc2,
                            rotation, dr * (2.0 + 6.0 * f), 0.30 * dr,
                            0, 0, 1, FLARE, (float) (0.60 * f)));
                }
            }
            // The flash is sized from r, not the collapsed radius, so it stays at 2 r while its
            // alpha falls from 0.8 to 0 over the 12 ticks.
            if (c.stopped >= 0 && c.stopReason != 0) {
                // Flash while the charge collapses without launching.
                double t = ((ticks - c.stopped) + partial) / 12.0f;
                Vec3 cc = rel(center);
                b.add(FireGeometry.Materials.GLOW, v -> FireGeometry.billboard(v, m, cc, rotation,
                        r * 2.0, r * 2.0, 0, 0, 1, HEART, (float) (0.8 * (1 - t))));
            }
        }

        // --- the orb: the sun moving + a ribbon trail ---------------------------

        void flight(Flight f, Batch near, Batch far) {
            FlameEmperorVisuals.Flight v = f.payload;
            double D = v.diameter();
            Vec3 pos = flightPos(f, partial);
            double shrink = 1.0;
            // An End with reason 0 stops drawing at once. Any other reason shrinks the orb over 8
            // ticks, for example to half size at t = 4.
            if (f.ended >= 0) {
                if (f.endReason == 0) return;
                double t = (ticks - f.ended) + partial; // 8-tick shrink
                if (t > 8) return;
                shrink = 1.0 - t / 8.0;
            }
            // A near-zero velocity falls back to heading +Z so normalize never sees a zero vector.
            Vec3 heading = v.velocity().lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : v.velocity().normalize();
            Batch b = pick(pos, D * 2.0, near, far);
            Charge charge = CHARGES.get(f.instance);
            // For the first four ticks the orb starts at the charge's last centre and radius
            // and eases toward the snapshot, unless the two are more than six blocks apart.
            double k = 0.0;
            // During the first four ticks of age the orb is pulled toward the charge's lastCenter
            // by k. Age 0, one tick since arrival and partial 0 give k = (1 − 1/4)² = 0.5625. The
            // radius then blends 56% of the charge's radius with 44% of 0.5 × D × shrink.
            if (charge != null && charge.lastCenter != null && v.age() <= 4) {
                k = Math.pow(Math.max(0f, 1f - ((v.age() + (ticks - f.received)) + partial) / 4f), 2);
                Vec3 off = charge.lastCenter.subtract(v.position());
                if (off.length() < 6.0) pos = pos.add(off.scale(k)); else k = 0.0;
            }
            double r = 0.5 * D * shrink * (1.0 - k) + (charge != null ? charge.lastRadius : 0.5 * D) * k;
            int tier = v.tier();
            // Our own flight in first person: keep the sun from filling the view.
            Minecraft mc = Minecraft.getInstance();
            // Our own flight in first person is limited to 0.55 × its camera distance, so at 4
            // blocks the radius is at most 2.2.
            if (mc.player != null && mc.player.getUUID().equals(v.caster())
                    && mc.options.getCameraType().isFirstPerson()) {
                r = Math.min(r, 0.55 * cam.distanceTo(pos));
            }
            // Heat is fixed at 0.9, so the white core only grows on tier 2 suns.
            sun(b, pos, r, tier, 0.9, heading, 1.0, v.seed(), false, 1.0); // charge done: brightest
            crowns(b, pos, r, tier + 1, 1.0, 1.0);
            if (tier >= 1) {
                int n = FlameEmperorBalance.satellites(tier);
                // the travelling court along the shared curve
                for (int i = 0; i < n; i++) {
                    // Each satellite follows courtPoint using the same age and seed, so all
                    // clients that share the snapshot place it alike.
                    sun(b, FlameEmperorShape.courtPoint(pos, heading, D,
                            v.age() + (ticks - f.received) + partial, i, n, v.seed()), 0.09 * D, tier, 0.5, null, 1.0, i, false, 0.8);
                }
            }
            // A copy of the trail for the lambda, newest first. The ribbon starts at the
            // interpolated head and steps back through the samples.
            ArrayList<Vec3> samples = new ArrayList<>(f.trail); // newest first
            Vec3 head = pos;
            // Width and alpha taper toward the tail. With 20 samples, segment 10 has t0 = 0.5,
            // giving width 0.48 D × 0.5^1.1 ≈ 0.22 D and alpha 0.55 × 0.5^1.5 ≈ 0.19.
            if (samples.size() > 1 && cam.distanceTo(pos) < 384) {
                b.add(FireGeometry.Materials.SHEET_ADD, v2 -> {
                    Vec3 prev = head;
                    for (int i = 0; i < samples.size(); i++) {
                        Vec3 s = samples.get(i);
                        double t0 = (double) i / samples.size(), t1 = (double) (i + 1) / samples.size();
                        double w0 = 0.48 * D * Math.pow(1.0 - t0, 1.1), w1 = 0.48 * D * Math.pow(1.0 - t1, 1.1);
                        double a0 = 0.55 * Math.pow(1.0 - t0, 1.5), a1 = 0.55 * Math.pow(1.0 - t1, 1.5);
                        FireGeometry.streak(v2, m, rel(prev), rel(s), w0, w1, 0xFFB15E, (float) a0, 0xFF712A, (float) a1);
                        prev = s;
                    }
                });
            }
            // Ground glow under the orb, fading with height.
            BlockPos bp = BlockPos.containing(pos);
            // Ground glow is drawn only in loaded chunks within 192 blocks, measured down to the
            // heightmap top.
            if (FlameEmperorClient.level.hasChunkAt(bp) && cam.distanceTo(pos) < 192) {
                double groundY = FlameEmperorClient.level.getHeight(
                        Heightmap.Types.MOTION_BLOCKING, bp.getX(), bp.getZ());
                double h = pos.y - groundY;
                // The glow is drawn only when the orb is 0 to 24 blocks above the ground. At 12
                // blocks its radius is 0.45 D and its alpha 0.175.
                if (h > 0 && h < 24) {
                    Vec3 at = rel(new Vec3(pos.x, groundY + 0.05, pos.z));
                    double sr = 0.9 * D * (1.0 - h / 24.0);
                    b.add(FireGeometry.Materials.GLOW, v2 -> FireGeometry.disc(v2, m, at, new Vec3(0, 1, 0), sr,
                            24, 0xFF6A1A, (float) (0.35 * (1.0 - h / 24.0)), 0xFF6A1A, 0.0F));
                }
            }
        }

        // --- the seal: the inner circle shrinks as the flight approaches -------

        void seal(Seal s, Batch near, Batch far) {
            FlameEmperorVisuals.Seal v = s.value();
            double a = (ticks - s.received()) + partial;
            // eta runs 0 to 1 over the travel time, and max(1, …) allows a travel time of 0.
            double eta = Math.clamp(a / Math.max(1, v.travelTicks()), 0, 1);
            double in = Math.min(1.0, a / 4.0); // fades in over four ticks
            Vec3 n = v.normal().normalize();
            Vec3 at = rel(v.center().add(n.scale(0.06))); // lifted off the surface
            // Sorted by the seal's radius, so a large seal stays near until its edge passes 96
            // blocks.
            Batch b = pick(v.center(), v.radius(), near, far);
            // Outer circle: slowly turning, with alpha pulsing between 0.4 and 0.7 once faded in.
            b.add(FireGeometry.Materials.SEAL_OUTER, vc -> disc(vc, at, n, v.radius(),
                    clock * 0.01, (int) (clock * 0.45), 0xFF5A1E,
                    (float) ((0.55 + 0.15 * Math.sin(clock * 0.6)) * in)));
            // The inner circle sits 0.01 above the outer one and turns the other way. It shrinks
            // to a quarter of the radius as eta reaches 1.
            b.add(FireGeometry.Materials.SEAL_INNER, vc -> disc(vc, at.add(n.scale(0.01)), n,
                    v.radius() * (1.0 - 0.75 * eta), -clock * 0.015, (int) (clock * 0.6),
                    FLARE, (float) (0.7 * in)));
        }

        // --- effects ------------------------------------------------------------

        void effect(Effect e, Batch near, Batch far) {
            double a = (ticks - e.received()) + partial;
            if (e.value() instanceof FlameEmperorVisuals.Impact v) {
                // Every impact kind is sorted with 2.6 × its radius, which covers its widest
                // rings.
                Batch b = pick(v.position(), v.radius() * 2.6, near, far);
                switch (v.kind()) {
                    case 1 -> satellite(b, v, a);
                    case 2 -> supernova(b, v, a);
                    default -> main(b, v, a);
                }
            } else if (e.value() instanceof FlameEmperorVisuals.Scatter v) {
                // Every sun starts its flight when the effect arrives, and sun i lands at
                // firstDelay + gap × i, so later suns travel more slowly. With firstDelay 10 and
                // gap 3, sun 2 is halfway at age 8.
                for (int i = 0; i < v.starts().size(); i++) {
                    double delay = v.firstDelay() + v.gap() * i;
                    double s = a / delay;
                    if (s >= 1.0) continue;
                    Vec3 from = v.starts().get(i), to = v.targets().get(i);
                    // 4 h s (1 − s) peaks at h when s = 0.5. Targets 20 blocks away peak 10 blocks
                    // above the straight line.
                    double h = 0.5 * from.distanceTo(to); // parabolic arc height
                    Vec3 at = from.lerp(to, s).add(0, 4.0 * h * s * (1 - s), 0);
                    // Scatter suns use 2 × sunRadius + 0.8 as their radius and face from start to
                    // target.
                    sun(pick(at, 4, near, far), at, v.sunRadius() * 2 + 0.8, v.tier(), 0.6,
                            to.subtract(from).normalize(), 1.0, i, false, 0.8);
                }
            }
        }

        /**
         * The heightmap top is accepted only if it is above the minimum build height, no more than
         * 1 block above the impact, and at most R + 2 below it. For an impact at y 70 with R 4,
         * tops from 64 to 71 are used.
         */
        double floor(Vec3 at, double R) {
            // Falls back to the impact height when the column is unloaded or the ground is out of reach.
            BlockPos pos = BlockPos.containing(at);
            if (!FlameEmperorClient.level.hasChunkAt(pos)) return at.y;
            int top = FlameEmperorClient.level.getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
            return top > FlameEmperorClient.level.getMinBuildHeight() && top <= at.y + 1.0
                    && at.y - top <= R + 2.0 ? top : at.y;
        }

        void main(Batch b, FlameEmperorVisuals.Impact v, double a) {
            double R = v.radius();
            Vec3 at = rel(v.position());
            int tier = v.tier();
            double floorY = floor(v.position(), R);
            // An impact counts as grounded when the payload says so or when a floor was found
            // below it; otherwise it is drawn as an airburst.
            boolean onGround = v.grounded() || floorY < v.position().y - 0.01;
            Vec3 ground = rel(new Vec3(v.position().x, floorY, v.position().z));
            b.add(FireGeometry.Materials.GLOW, vc -> {
                // The core flash grows from half to full R over 3 ticks and is gone by tick 6. The
                // halo lasts 10 ticks, and the ground glow cools and fades over 100.
                if (a < 6) FireGeometry.billboard(vc, m, at, rotation, R * (0.5 + 0.5 * Math.min(1, a / 3.0)),
                        R * (0.5 + 0.5 * Math.min(1, a / 3.0)), 0, 0, 1, HEART, (float) (1.0 - a / 6.0));
                if (a < 10) FireGeometry.billboard(vc, m, at, rotation, 2.2 * R, 2.2 * R,
                        0, 0, 1, HALO, (float) (0.6 * (1.0 - a / 10.0)));
                if (a < 100) FireGeometry.disc(vc, m, ground.add(0, 0.1, 0),
                        new Vec3(0, 1, 0), 0.8 * R, 32, FireGeometry.lerp(HALO, 0x96260E, a / 100.0),
                        (float) (0.55 * (1.0 - a / 100.0)), 0x96260E, 0.0F);
            });
            if (a < 14) {
                // The dome widens with the square root of age over 8 ticks, stays opaque for 6
                // ticks and fades out by tick 14.
                double xz = R * (0.3 + 0.7 * Math.sqrt(Math.min(1.0, a / 8.0)));
                double y = 0.55 * xz;
                double alpha = a < 6 ? 1.0 : 1.0 - (a - 6.0) / 8.0;
                // flattened dome sitting slightly below the impact point
                Vec3 dome = at.subtract(0, 0.1 * R, 0);
                b.add(FireGeometry.Materials.MESH, vc -> FireGeometry.fireball(vc, m, dome,
                        new Vec3(xz, y, xz), clock, (float) alpha, (int) clock, 12, 24, 0.08,
                        (float) Math.max(0, 0.6 - a / 10.0)));
                b.add(FireGeometry.Materials.PLASMA, vc -> FireGeometry.plasma(vc, m, dome, xz * 1.04,
                        clock, (float) alpha, 8, 16, PLASMA_RIM, PLASMA_FACE));
            }
            b.add(FireGeometry.Materials.SHEET_ADD, vc -> {
                // Two expanding shock bands; the second starts 2 ticks later at 0.8 of the size.
                // Each widens with the square root of age and thins as it fades over 12 ticks.
                if (a < 12) FireGeometry.band(vc, m, at.subtract(0, 0.5, 0), new Vec3(0, 1, 0),
                        R * (0.2 + 1.4 * Math.sqrt(a / 12.0)), 0.08 * R * (1.0 - a / 12.0) + 0.2, 0,
                        CROWN_A, (float) (0.8 * (1.0 - a / 12.0)), 64, 1.0);
                double a2 = a - 2.0;
                if (a2 >= 0 && a2 < 12) FireGeometry.band(vc, m, at.subtract(0, 0.5, 0), new Vec3(0, 1, 0),
                        0.8 * R * (0.2 + 1.4 * Math.sqrt(a2 / 12.0)), 0.06 * R * (1.0 - a2 / 12.0) + 0.2, 0,
                        0xFF792D, (float) (0.7 * (1.0 - a2 / 12.0)), 64, 1.0);
            });
            if (onGround) {
                // Rising flame column topped by a drifting, cooling cap.
                double grow = FlameEmperorClient.easeOutCubic(Math.clamp((a - 4.0) / 20.0, 0.0, 1.0));
                double h = 1.6 * R * grow;
                double col = R * (0.22 + 0.08 * grow);
                double alpha = a < 36 ? 0.85 : Math.max(0.0, 0.85 * (1.0 - (a - 36.0) / 14.0));
                if (h > 0.1 && alpha > 0) {
                    b.add(FireGeometry.Materials.FLAME_ADD, vc -> {
                        FireGeometry.flame(vc, m, ground, clock, col, h, 12, 8, clock * 0.05, 0.3,
                                (int) (clock * 1.3), 0xFF8A3A, (int) (255 * alpha), 0.15);
                        FireGeometry.flame(vc, m, ground, clock + 3.0, 0.12 * R, h * 1.05, 10, 6, -clock * 0.08, 0.2,
                                (int) (clock * 1.3) + 4, 0xFFD27A, (int) (255 * alpha), 0.0);
                    });
                }
                // The cap appears from age 8, reaches full size by 24 and then climbs 0.2 blocks
                // per tick. It shifts colour from age 16 to 56, and its alpha reaches 0 at 56.
                double s = Math.sqrt(Math.clamp((a - 8.0) / 16.0, 0.0, 1.0));
                if (s > 0 && a < 56) {
                    double rise = Math.max(0.0, a - 24.0) * 0.2;
                    Vec3 cap = ground.add(0, h + 0.25 * R * s + rise, 0);
                    int rgb = FireGeometry.lerp(0xFFA63C, 0x7A3A22, Math.clamp((a - 16.0) / 40.0, 0.0, 1.0));
                    double alpha2 = 0.9 * (1.0 - Math.max(0.0, a - 24.0) / 32.0);
                    b.add(FireGeometry.Materials.PLASMA, vc -> FireGeometry.plasma(vc, m, cap, 0.45 * R * s,
                            clock, (float) Math.max(0.0, alpha2), 8, 16, rgb, PLASMA_FACE));
                    b.add(FireGeometry.Materials.MESH, vc -> FireGeometry.fireball(vc, m, cap,
                            new Vec3(0.45 * R * s, 0.22 * R * s, 0.45 * R * s), clock,
                            (float) Math.max(0.0, alpha2), (int) clock, 10, 20, 0.08, 0.0F));
                }
            } else if (a < 12) {
                // airburst: an expanding plasma shell
                double shell = 1.4 * R * a / 12.0;
                b.add(FireGeometry.Materials.PLASMA, vc -> FireGeometry.plasma(vc, m, at, shell, clock,
                    (float) (1.0 - a / 12.0), 10, 20, PLASMA_RIM, PLASMA_FACE));
            }
            // debris embers: seeded directions, ballistic drift and fade
            if (a < 50 && cam.distanceTo(v.position()) < 384) {
                int n = 64 + 32 * tier;
                java.util.Random seeds = new java.util.Random(v.seed());
                double[][] d = new double[n][5];
                for (double[] s : d) {
                    s[0] = seeds.nextDouble() * Math.PI * 2;
                    s[1] = 0.3 + 0.6 * seeds.nextDouble();
                    s[2] = 0.5 + 0.7 * seeds.nextDouble();
                    s[3] = 30 + 20 * seeds.nextDouble();
                    s[4] = seeds.nextDouble();
                }
                b.add(FireGeometry.Materials.EMBER, vc -> {
                    for (int i = 0; i < n; i++) {
                        double[] s = d[i];
                        if (a > s[3]) continue;
                        Vec3 p = at.add(Math.cos(s[0]) * s[1] * a, s[2] * a - 0.02 * a * a,
                                Math.sin(s[0]) * s[1] * a);
                        FireGeometry.billboard(vc, m, p, rotation, 0.18, 0.18, 0, 0, 1,
                                s[4] < 0.3 ? EMBER_A : EMBER_B, (float) (1.0 - a / s[3]));
                    }
                });
            }
            // A scorch seal on the ground fades over 60 ticks.
            if (a < 60) b.add(FireGeometry.Materials.SEAL_OUTER, vc -> flat(vc, ground.add(0, 0.08, 0),
                    0.9 * R, clock * 0.005, (int) (clock * 0.45), 0xFF5A1E, (float) (0.65 * (1.0 - a / 60.0))));
            // Collapse: a fireball shrinking into the crater centre over 30 ticks.
            if (v.collapseTicks() > 0 && a >= 10 && a < 40) {
                double t = (a - 10.0) / 30.0;
                double hr = 0.5 * R * Math.pow(1.0 - t, 1.5) + 0.06 * R;
                b.add(FireGeometry.Materials.MESH, vc -> FireGeometry.fireball(vc, m,
                        at.add(0, hr * 0.5, 0), new Vec3(hr, hr, hr), clock, 1.0f,
                        (int) clock, 10, 20, 0.06, (float) Math.min(1.0, t + 0.4)));
                b.add(FireGeometry.Materials.SEAL_INNER, vc -> flat(vc, ground.add(0, 0.12, 0),
                        R * (1.2 - 1.1 * t), -clock * 0.03, (int) (clock * 0.6), FLARE,
                        (float) (0.7 * (1.0 - t))));
            }
        }

        /** Satellite impact: a small fireball, one ring, one flame and a flash, sized to its radius. */
        void satellite(Batch b, FlameEmperorVisuals.Impact v, double a) {
            // A satellite impact is sized from its own radius and anchored at the impact point
            // rather than on the ground.
            double r = v.radius();
            Vec3 at = rel(v.position());
            if (a < 14) {
                // The fireball reaches full size at tick 4, then fades out by 14.
                double xz = r * (0.3 + 0.7 * Math.min(1.0, a / 4.0));
                double alpha = a < 4 ? 1.0 : 1.0 - (a - 4.0) / 10.0;
                b.add(FireGeometry.Materials.MESH, vc -> FireGeometry.fireball(vc, m, at,
                        new Vec3(xz, 0.6 * xz, xz), clock, (float) alpha, (int) clock, 8, 16, 0.08, 0.0F));
            }
            if (a < 8) b.add(FireGeometry.Materials.SHEET_ADD, vc -> FireGeometry.band(vc, m, at.add(0, 0.1, 0),
                    new Vec3(0, 1, 0), r * (1.0 + 0.8 * a / 8.0), 0.15 * r * (1.0 - a / 8.0) + 0.1,
                    0, CROWN_A, (float) (0.8 * (1.0 - a / 8.0)), 40, 1.0));
            // The flame starts at tick 3, reaches 1.2 r by tick 14 and is gone by 36.
            if (a >= 3 && a < 36) {
                double h = 1.2 * r * FlameEmperorClient.easeOutCubic(Math.min(1.0, (a - 3.0) / 11.0));
                double alpha = a < 14 ? 0.85 : 0.85 * (1.0 - (a - 14.0) / 22.0);
                b.add(FireGeometry.Materials.FLAME_ADD, vc -> FireGeometry.flame(vc, m, at, clock,
                        0.3 * r, h, 10, 6, clock * 0.05, 0.30, (int) (clock * 1.3),
                        0xFF8A3A, (int) (255 * alpha), 0.15));
            }
            if (a < 6) b.add(FireGeometry.Materials.GLOW, vc -> FireGeometry.billboard(vc, m, at, rotation,
                    2.0 * r, 2.0 * r, 0, 0, 1, HEART, (float) (1.0 - a / 6.0)));
        }

        /** Supernova impact: a rising pillar of nested tubes, a flattened fireball, a ring and a high flash. */
        void supernova(Batch b, FlameEmperorVisuals.Impact v, double a) {
            double R = v.radius();
            // w works out to 0.22 × R and sets the pillar widths.
            double w = 0.22 * R / 0.55 * 0.55;
            Vec3 at = rel(v.position());
            // The pillar reaches its full 40 blocks above the impact within 3 ticks, rooted 2
            // blocks below it.
            double grow = Math.min(1.0, a / 3.0);
            // full strength for 13 ticks, then fades out over 16
            double fade = a < 13 ? 1.0 : Math.max(0.0, 1.0 - (a - 13.0) / 16.0);
            if (fade > 0) {
                Vec3 from = at.subtract(0, 2, 0), to = at.add(0, 40 * grow, 0);
                b.add(FireGeometry.Materials.SHEET_ADD, vc -> {
                    // Three nested tubes, from a wide dim outer tube to a thin bright core,
                    // turning at different rates.
                    FireGeometry.tube(vc, m, from, to, 1.8 * w, clock * 0.1, DEEP, (float) (0.12 * fade));
                    FireGeometry.tube(vc, m, from, to, 0.44 * w, -clock * 0.1, HEART, (float) (0.92 * fade));
                    FireGeometry.tube(vc, m, from, to, 0.18 * w, clock * 0.2, 0xFFFFFF, (float) (fade));
                });
                // Rotating colour bands along the pillar.
                b.add(FireGeometry.Materials.PLASMA, vc -> FireGeometry.tube(vc, m, from, to, w,
                        clock * 0.22, 0xFFAD2A, (float) (0.52 * fade), 12,
                        (float) (-clock * 0.35), (float) (10 - clock * 0.35)));
            }
            if (a < 14) {
                // The flattened fireball grows with the square root of age over 8 ticks and fades
                // out by tick 14.
                double xz = R * (0.3 + 0.7 * Math.sqrt(Math.min(1.0, a / 8.0)));
                double alpha = a < 6 ? 1.0 : 1.0 - (a - 6.0) / 8.0;
                b.add(FireGeometry.Materials.MESH, vc -> FireGeometry.fireball(vc, m, at,
                        new Vec3(xz, 0.55 * xz, xz), clock, (float) alpha, (int) clock,
                        12, 24, 0.08, 0.5F)); // whiter core
            }
            if (a < 12) b.add(FireGeometry.Materials.SHEET_ADD, vc -> FireGeometry.band(vc, m,
                    at.subtract(0, 0.4, 0), new Vec3(0, 1, 0),
                    R * (1.0 + 1.6 * Math.sqrt(a / 12.0)), 0.10 * R * (1.0 - a / 12.0) + 0.2,
                    0, HEART, (float) (1.0 - a / 12.0), 64, 1.0));
            // The flash floats 6 blocks above the impact, taller than it is wide, and is gone
            // after 8 ticks.
            if (a < 8) b.add(FireGeometry.Materials.GLOW, vc -> FireGeometry.billboard(vc, m,
                    at.add(0, 6, 0), rotation, 2.0 * R, 3.0 * R, 0, 0, 1, HEART, (float) (1.0 - a / 8.0)));
        }

        // --- flat emitter shapes ------------------------------------------------

        void flat(VertexConsumer v, Vec3 center, double half, double spin, int frame,
                  int rgb, float alpha) {
            // Draws a horizontal square of half-size half, turned by spin about the vertical.
            // right and up stay perpendicular and equal in length. Zero alpha or size draws
            // nothing.
            if (alpha <= 0f || half <= 0) return;
            Vec3 right = new Vec3(Math.cos(spin) * half, 0, Math.sin(spin) * half);
            Vec3 up = new Vec3(-Math.sin(spin) * half, 0, Math.cos(spin) * half);
            FireGeometry.quad(v, m, center, right, up, frame, 8, rgb, alpha);
        }

        void disc(VertexConsumer v, Vec3 center, Vec3 normal, double half, double spin,
                  int frame, int rgb, float alpha) {
            if (alpha <= 0f || half <= 0) return;
            // Builds two perpendicular in-plane axes from the normal, then rotates them by spin,
            // so the quad lies flat on any surface the normal describes.
            Vec3 a = FireGeometry.perpendicular(normal);
            Vec3 across = normal.cross(a).normalize();
            Vec3 right = a.scale(Math.cos(spin) * half).add(across.scale(Math.sin(spin) * half));
            Vec3 up = across.scale(Math.cos(spin) * half).subtract(a.scale(Math.sin(spin) * half));
            FireGeometry.quad(v, m, center, right, up, frame, 8, rgb, alpha);
        }
    }

    // --- shared vector helpers -------------------------------------------------

    private static Vec3 fib(int i, int n) {
        // Point i of n on a unit sphere: y is evenly spaced from near 1 to near −1, and the
        // azimuth steps by the golden angle. With n = 16, i = 0 gives y = 1 − 1/16 = 0.9375.
        double y = 1.0 - 2.0 * (i + 0.5) / n;
        double r = Math.sqrt(Math.max(0.0, 1.0 - y * y));
        double a = i * 2.39996;
        return new Vec3(Math.cos(a) * r, y, Math.sin(a) * r);
    }

    /**
     * floorMod maps any integer, including negative ones, into the same 16 directions.
     */
    private static Vec3 dir(int i) { return fib(Math.floorMod(i, 16), 16); }

    /**
     * Fractional part, always in [0, 1), including for negative input.
     */
    private static double frac(double v) { return v - Math.floor(v); }

    /**
     * The input is clamped to 0..1 first. For example, x = 0.5 gives 1 − 0.125 = 0.875.
     */
    static double easeOutCubic(double x) {
        double t = 1.0 - Math.clamp(x, 0.0, 1.0);
        return 1.0 - t * t * t;
    }

    private static void spark(ParticleOptions type, Vec3 at, Vec3 v) {
        // A spark is silently dropped when there is no level, when this tick's budget is spent, or
        // when it is more than 64 blocks from the camera.
        if (level == null || particles >= PARTICLES || at.distanceTo(camera()) > 64) return;
        particles++;
        level.addParticle(type, at.x, at.y, at.z, v.x, v.y, v.z);
    }

    private static Object debug() {
        // Snapshot of table sizes, the last impact kind and the tick counter, in insertion order
        // for FireDebug.
        java.util.LinkedHashMap<String, Object> result = new java.util.LinkedHashMap<>();
        result.put("charges", CHARGES.size());
        result.put("flights", FLIGHTS.size());
        result.put("seals", SEALS.size());
        result.put("effects", EFFECTS.size());
        result.put("lastImpactKind", lastImpactKind);
        result.put("ticks", ticks);
        return result;
    }
}
