/*
 * Turns seal, pillar and stop messages from FirePillarVisuals into client effects. Seals are keyed
 * by cast id and pillars by pillar id, in bounded insertion-ordered static maps. Each client tick
 * advances a local tick counter, eases seal points toward their latest targets, drops stale or
 * finished entries, and fires one-shot sounds and particle bursts as pillars reach fixed ages. The
 * camera event adds shake from young columns. The after-particles render stage builds a Frame that
 * draws seals, hand flames and the nearest pillars, sending those 96 or more blocks away through
 * FireGeometry's far-plane pass. All state is wiped on logout, on resource reload, or whenever
 * current() sees the client level change.
 */
package dev.arcana.magic.firepillar.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.ability.client.ClientAbilityRuntime;
import dev.arcana.magic.fire.client.FireDebug;
import dev.arcana.magic.fire.client.FireGeometry;
import dev.arcana.magic.fire.client.FireHands;
import dev.arcana.magic.fire.client.FireSounds;
import dev.arcana.magic.firepillar.FirePillarVisuals;
import dev.arcana.network.AbilityPackets;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Client-side effects for the fire pillar: seals, columns, lances, hand flames,
 * particles, sounds and camera shake. Nearby pillars are drawn first; distant
 * ones go through the far-plane pass.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class FirePillarClient {
    /**
     * Name passed to every Guard and GuardClient call, so all of this feature's handlers share one
     * switch and one error label.
     */
    private static final String FEATURE = "Fire Pillar (effects)";
    /**
     * Caps on the maps and on drawing. A full map evicts its oldest inserted key, because a
     * LinkedHashMap iterates in insertion order. DRAW_PILLARS limits how many pillars are drawn
     * per frame, nearest first.
     */
    private static final int MAX_SEALS = 16, MAX_PILLARS = 48, DRAW_PILLARS = 24;
    /**
     * Upper bound on remembered stopped casts. Entries also expire 120 ticks after they are
     * stamped.
     */
    private static final int MAX_STOPPED = 256;
    /**
     * SKIP_GRACE is both how far past due an unerupted slot may run before it counts as skipped
     * and how many ticks a skipped slot takes to fade. CLOSE_TICKS is the fade length after a stop
     * (seals are kept twice as long). PARTICLES is the per-tick spawn budget that spark()
     * enforces.
     */
    private static final int SKIP_GRACE = 6, CLOSE_TICKS = 4, PARTICLES = 40;
    /**
     * Distance in blocks that splits pillars into the near and far-plane passes. Seal slots beyond
     * it lose their flame, cracks and embers.
     */
    private static final double FAR_PASS = 96;

    /** Effect colours (RGB). */
    private static final int OUTER = 0xFF7A2A, AMBER = 0xFFAD2A, GOLD = 0xFFD369,
        PALE = 0xFFEDA7, CREAM = 0xFFF1C2, ORANGE = 0xFF7316, RED = 0xDF420F,
        CHAR = 0x96260E, TONGUE = 0xFFCF7A, EMBER_A = 0xFFE9A8, EMBER_B = 0xFFA54A;

    /**
     * Client copy of one cast's seal. target holds the latest server points, and shown eases
     * toward it each tick. The three-slot arrays are indexed by slot bit (0..2), not by position
     * in shown. A value of -1 in any timestamp means the event has not happened yet.
     */
    private static final class Seal {
        final UUID cast, owner;
        /**
         * Both arrays have one entry per set bit in slots. seal() replaces target on every update,
         * but replaces shown only on a snap.
         */
        Vec3[] target, shown;
        /**
         * These fields mirror the latest server message field for field. lockAt is kept but not
         * read here; releaseAt and elapsed drive progress().
         */
        int slots, skipped, tier, flags, lockAt, releaseAt, elapsed;
        float radius;
        /**
         * lockedAt, releasedAt and closing are local tick stamps taken the first time the lock
         * flag, the release flag or a stop is seen. serverTick starts at Long.MIN_VALUE so the
         * first message always passes the ordering check.
         */
        long received, updated, lockedAt = -1, releasedAt = -1, closing = -1, serverTick = Long.MIN_VALUE;
        /**
         * Set once progress reaches 0.45, so the rumble sound plays only once per seal.
         */
        boolean rumbled;
        /**
         * Local tick at which a column pillar was first seen for each slot. Set in pillar().
         */
        final long[] erupted = {-1, -1, -1};
        /**
         * Local tick at which the server first reported each slot as skipped. Set in seal().
         */
        final long[] skippedAt = {-1, -1, -1};

        /**
         * Copies only the identity fields; seal() fills in the rest immediately after
         * construction.
         */
        Seal(FirePillarVisuals.Seal v) {
            cast = v.cast();
            owner = v.owner();
        }
    }

    /**
     * Client copy of one pillar. kind 0 is a column tied to a seal slot and kind 1 is a lance.
     */
    private static final class Pillar {
        /**
         * Latest server snapshot. It is replaced on every update that is not older than the
         * current one.
         */
        FirePillarVisuals.Pillar value;
        /**
         * received anchors age extrapolation. updated drives the 400-tick staleness cut. closing
         * is the local tick of a stop, or -1.
         */
        long received, updated, closing = -1;
        /**
         * One-shot markers set by tickGuarded at ages 0, 3, 7 and 23, so each sound and burst
         * fires once per pillar.
         */
        boolean ruptured, erupted, roared, faded;
        /**
         * Ground-hugging path from the caster or the seal's first point to the column base. It
         * stays null for lances and for columns whose seal was not known.
         */
        Vec3[] fuse;
    }

    /**
     * Keyed by cast id. Insertion order decides which seal is evicted at MAX_SEALS.
     */
    private static final Map<UUID, Seal> SEALS = new LinkedHashMap<>();
    /**
     * Keyed by pillar id, not cast id, so one cast can own several entries.
     */
    private static final Map<UUID, Pillar> PILLARS = new LinkedHashMap<>();
    /**
     * Cast ids that were stopped, mapped to the local tick of the stop. While present, seal() and
     * pillar() ignore that cast, so late packets cannot bring it back.
     */
    private static final Map<UUID, Long> STOPPED = new LinkedHashMap<>();
    /**
     * Local tick at which each sound name last played. sound() reads it to throttle, and
     * tickGuarded prunes entries older than three ticks.
     */
    private static final Map<String, Long> SOUNDS = new HashMap<>();
    /**
     * The level the current state belongs to. current() compares it with the live level.
     */
    private static ClientLevel level;
    /**
     * Local clock that advances only on unpaused, normal-rate client ticks. Every timestamp in the
     * maps uses this clock. clear() does not reset it, so it only grows.
     */
    private static long ticks;
    /**
     * Particles spawned in the current tick. It is reset at the start of each tick.
     */
    private static int particles;

    /**
     * Static-only holder; no instances.
     */
    private FirePillarClient() {}

    /**
     * Wires the network receivers and the debug provider once the client is set up.
     */
    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Deferred through enqueueWork so the registration runs on the main thread, not on a
        // parallel setup worker.
        event.enqueueWork(() -> {
            FirePillarVisuals.clientReceivers(FirePillarClient::seal, FirePillarClient::pillar, FirePillarClient::stop);
            // The debug snapshot is published under "fire_pillar".
            FireDebug.register("fire_pillar", FirePillarClient::debug);
        });
    }

    /**
     * Leaving a server drops every seal, pillar, stop and sound stamp.
     */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        Guard.always(FEATURE, FirePillarClient::clear);
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        // The reload callback runs off-thread, so the clear is scheduled with execute onto the
        // client thread, where the tick and render handlers read these maps.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> Minecraft.getInstance().execute(() -> Guard.always(FEATURE, FirePillarClient::clear)));
    }

    /**
     * Empties all four maps and forgets the level. The next current() call adopts the live level
     * afresh.
     */
    private static void clear() {
        SEALS.clear();
        PILLARS.clear();
        STOPPED.clear();
        SOUNDS.clear();
        // Nulling level makes spark() a no-op until current() runs again.
        level = null;
    }

    /**
     * Entry check used by every message and by tick and draw. A level change, whether a new world,
     * a new dimension or a disconnect, wipes all state before the new level is recorded. Returns
     * false when no level is loaded.
     */
    private static boolean current() {
        ClientLevel now = Minecraft.getInstance().level;
        if (level != now) {
            Guard.always(FEATURE, FirePillarClient::clear);
            level = now;
        }
        return level != null;
    }

    /**
     * Applies one seal update. Stale, foreign-dimension, stopped or distant casts are dropped.
     * Otherwise the message creates or refreshes the entry and stamps the local tick of the first
     * lock, release and per-slot skip it reports.
     */
    private static void seal(FirePillarVisuals.Seal v) {
        // Guard.off and the dimension test keep messages for another world or a disabled feature
        // out of the maps.
        if (!current() || Guard.off(FEATURE) || !level.dimension().location().equals(v.dimension())
            || STOPPED.containsKey(v.cast())) {
            return;
        }
        // Seals whose first point is more than 176 blocks from the camera are ignored. An existing
        // entry for such a seal is then no longer refreshed and expires after 60 ticks.
        if (camera().distanceTo(v.points().getFirst()) > 176) return;
        Seal s = SEALS.get(v.cast());
        if (s == null) {
            // At MAX_SEALS the oldest inserted seal is evicted to make room.
            if (SEALS.size() >= MAX_SEALS) SEALS.remove(SEALS.keySet().iterator().next());
            SEALS.put(v.cast(), s = new Seal(v));
            // The placing sound plays only when a cast is first seen, not on later updates.
            sound(v.points().getFirst(), "fire_pillar_seal", 1, 1, 64);
        }
        // Out-of-order packets are dropped. An equal serverTick still applies.
        if (v.serverTick() < s.serverTick) return;
        Vec3[] points = v.points().toArray(Vec3[]::new);
        // Snap means shown jumps straight to the new points. This happens on the first update,
        // when the point count changes, when lock bit 1 turns on, or (next line) when any point is
        // more than 8 blocks from where it is shown. Otherwise only target moves, and the tick
        // lerp closes the gap: a 4-block move is shown at 2.2, then 1.21 blocks behind.
        boolean snap = s.shown == null || s.shown.length != points.length || ((v.flags() & 1) != 0 && (s.flags & 1) == 0);
        for (int i = 0; !snap && i < points.length; i++) snap = s.shown[i].distanceTo(points[i]) > 8;
        s.target = points;
        if (snap) s.shown = points.clone();
        // Only the first message with each flag stamps the time. A later message with the bit
        // cleared does not undo the stamp.
        if ((v.flags() & 1) != 0 && s.lockedAt < 0) s.lockedAt = ticks;
        if ((v.flags() & 2) != 0 && s.releasedAt < 0) s.releasedAt = ticks;
        // For each slot bit newly reported as skipped, stamps the time and puffs smoke once.
        for (int i = 0; i < 3; i++)
            if ((v.skipped() & (1 << i)) != 0 && s.skippedAt[i] < 0) { s.skippedAt[i] = ticks; smoke(s, i); }
        s.slots = v.slots();
        s.skipped = v.skipped();
        s.tier = v.tier();
        s.flags = v.flags();
        s.lockAt = v.lockAt();
        s.releaseAt = v.releaseAt();
        s.elapsed = v.elapsed();
        s.radius = v.radius();
        // received anchors progress() extrapolation, and updated is what the 60-tick staleness
        // test reads.
        s.received = ticks;
        s.updated = ticks;
        // Stored last so the ordering check compares against this message from now on.
        s.serverTick = v.serverTick();
    }

    /**
     * Applies one pillar update. It uses the same stop, dimension and ordering filters as seal(),
     * with a horizontal reach of 288 blocks measured to the pillar base.
     */
    private static void pillar(FirePillarVisuals.Pillar v) {
        if (!current() || Guard.off(FEATURE) || !level.dimension().location().equals(v.dimension())
            || STOPPED.containsKey(v.cast())) {
            return;
        }
        if (horizontal(camera(), v.base()) > 288) return;
        Pillar p = PILLARS.get(v.pillar());
        if (p == null) {
            // At MAX_PILLARS the oldest inserted pillar is evicted.
            if (PILLARS.size() >= MAX_PILLARS) PILLARS.remove(PILLARS.keySet().iterator().next());
            p = new Pillar();
            PILLARS.put(v.pillar(), p);
            // A new column marks its seal slot as erupted, which begins that slot's 9-tick
            // burst-and-fade in each(), and builds the fuse path from the seal. A new lance
            // instead plays the launch sound at once.
            if (v.kind() == 0) {
                Seal s = SEALS.get(v.cast());
                if (s != null) {
                    // v.index() is the slot bit, so it indexes erupted directly.
                    s.erupted[v.index()] = ticks;
                    p.fuse = fuse(s, v);
                }
            } else sound(v.base(), "fire_pillar_launch", 1, 1.2f, 160);
        } else if (v.serverTick() < p.value.serverTick()) return;
        // received is reset with each snapshot, so age() restarts its extrapolation from the new
        // server age.
        p.value = v;
        p.received = ticks;
        p.updated = ticks;
    }

    /**
     * Records a stop for a cast and starts the close fade of its seal and pillars. Unlike seal()
     * and pillar(), it has no Guard.off check.
     */
    private static void stop(FirePillarVisuals.Stop v) {
        if (!current() || !level.dimension().location().equals(v.dimension())) {
            return;
        }
        // Oldest stop is evicted at MAX_STOPPED.
        if (STOPPED.size() >= MAX_STOPPED) STOPPED.remove(STOPPED.keySet().iterator().next());
        // Re-stopping a cast refreshes its time. The entry is forgotten 120 ticks later, after
        // which that cast id is accepted again.
        STOPPED.put(v.cast(), ticks);
        Seal s = SEALS.get(v.cast());
        // The close starts only once, and every shown point puffs smoke.
        if (s != null && s.closing < 0) {
            s.closing = ticks;
            for (int i = 0; i < s.shown.length; i++) smoke(s, i);
        }
        // Every pillar of the cast starts its 4-tick close. Pillars already closing keep their
        // first stamp.
        for (Pillar p : PILLARS.values()) if (p.value.cast().equals(v.cast()) && p.closing < 0) p.closing = ticks;
    }

    /**
     * Runs after each client tick, with failures contained by Guard.run.
     */
    @SubscribeEvent
    public static void clientTick(ClientTickEvent.Post event) {
        Guard.run(FEATURE, FirePillarClient::tickGuarded);
    }

    /**
     * One tick of simulation. It prunes timed-out entries, eases seal points, emits seal
     * particles, fires the pillar one-shots at their ages, keeps column particles going, and
     * finally spawns hand sparks.
     */
    private static void tickGuarded() {
        Minecraft mc = Minecraft.getInstance();
        // When the game is paused or the tick rate is not normal, ticks does not advance, so every
        // age and fade freezes with it.
        if (!current() || mc.isPaused() || !level.tickRateManager().runsNormally()) {
            return;
        }
        ticks++;
        particles = 0;
        // Stops are forgotten after 120 ticks; sound stamps after 3 ticks, matching the throttle
        // in sound().
        STOPPED.values().removeIf(t -> ticks - t > 120);
        SOUNDS.values().removeIf(t -> ticks - t > 3);
        Vec3 eye = camera();
        for (Iterator<Seal> it = SEALS.values().iterator(); it.hasNext(); ) {
            Seal s = it.next();
            // A closing seal lives for 2 × CLOSE_TICKS = 8 ticks. Any other seal is removed after
            // 60 ticks without an update, or once finished() reports every slot done.
            if (s.closing >= 0 ? ticks - s.closing > CLOSE_TICKS * 2 : ticks - s.updated > 60 || finished(s)) {
                it.remove();
                continue;
            }
            // Exponential easing: each tick removes 45% of the remaining gap between shown and
            // target.
            for (int i = 0; i < s.shown.length; i++) s.shown[i] = s.shown[i].lerp(s.target[i], 0.45);
            double p = progress(s, 0);
            // progress passes 0.45 once, so the rumble plays at most once per seal.
            if (!s.rumbled && p >= 0.45) {
                s.rumbled = true;
                sound(s.shown[0], "fire_pillar_rumble", 1, 1, 48);
            }
            // Closing seals and seals whose first point is beyond 64 blocks get no particles.
            if (s.closing >= 0 || s.shown[0].distanceTo(eye) > 64) continue;
            for (int k = 0; k < s.shown.length; k++) {
                // k is the position in shown, and index is the slot bit that position belongs to.
                int index = index(s, k);
                // Slots that are skipped or already erupted stop emitting.
                if (skipped(s, index) || s.erupted[index] >= 0) continue;
                Vec3 at = s.shown[k];
                // A small flame every other tick, circling at 70% of the radius.
                if (ticks % 2 == 0) spark(ParticleTypes.SMALL_FLAME, around(at, s.radius * 0.7, k), 0, 0.03, 0);
                // Once past half progress, a lava drip when ticks % 6 equals k. Each slot
                // therefore drips on its own tick of the six.
                if (p > 0.5 && ticks % 6 == k) spark(ParticleTypes.LAVA, at, 0, 0, 0);
                double due = due(s, index);
                // Two lava sparks during the three ticks before a slot is due. For example, a slot
                // with index 1 released at tick 100 has due = ticks − 106, so it bursts at ticks
                // 103, 104 and 105.
                if (due >= -3 && due < 0) {
                    spark(ParticleTypes.LAVA, around(at, s.radius * 0.5, k + 1), 0, 0, 0);
                    spark(ParticleTypes.LAVA, around(at, s.radius * 0.5, k + 2), 0, 0, 0);
                }
            }
        }
        for (Iterator<Pillar> it = PILLARS.values().iterator(); it.hasNext(); ) {
            Pillar p = it.next();
            FirePillarVisuals.Pillar v = p.value;
            // Age at this tick with no partial-tick offset.
            double age = age(p, 0);
            // A closing pillar dies after 4 ticks. Otherwise a column dies after age 73, any other
            // kind after age 12, or either after 400 ticks without an update.
            boolean death = p.closing >= 0 ? ticks - p.closing > CLOSE_TICKS
                : age > (v.kind() == 0 ? 73 : 12)
                || ticks - p.updated > 400;
            if (death) {
                it.remove();
                continue;
            }
            // Lances have no tick-side effects; they exist only to be drawn.
            if (v.kind() != 0) continue;
            double H = v.height();
            // Horizontal distance from the camera, used to gate particle bursts at 48 and 64
            // blocks.
            double near = horizontal(eye, v.base());
            // On the first tick a column is seen, the rupture sound plays, with pitch raised by
            // 0.08 per slot index. A lava and flame burst follows when the column is within 64
            // blocks.
            if (!p.ruptured) {
                p.ruptured = true;
                sound(v.base(), "fire_pillar_rupture", 1, 1 + 0.08f * v.index(), 96);
                if (near < 64) {
                    for (int i = 0; i < 20; i++) {
                        // The first 12 sparks are still lava, and the last 8 are flames rising at
                        // 0.12.
                        spark(i < 12 ? ParticleTypes.LAVA : ParticleTypes.FLAME,
                            around(v.base(), v.radius() * 0.8, i), 0, i < 12 ? 0 : 0.12, 0);
                    }
                }
            }
            // Age 3 is when shells, plasma and shockwaves begin in the Frame, so the launch sound
            // and flash line up with the visible eruption.
            if (!p.erupted && age >= 3) {
                p.erupted = true;
                // Pitch drops 0.08 per tier, so larger tiers sound deeper.
                sound(v.base().add(0, H, 0), "fire_pillar_launch", 1, 1 - 0.08f * v.tier(), 160);
                if (near < 48) spark(ParticleTypes.FLASH, v.base().add(0, 1, 0), 0, 0, 0);
                if (near < 64) {
                    // Samples the block half a block below the column's buried bottom (base minus
                    // sink). Debris is spawned only if that chunk is loaded and the block is not
                    // air.
                    BlockPos below = BlockPos.containing(v.base().x, v.base().y - v.sink() - 0.5, v.base().z);
                    if (level.hasChunkAt(below)) {
                        BlockState state = level.getBlockState(below);
                        if (!state.isAir()) {
                            for (int i = 0; i < 10; i++) {
                                spark(new BlockParticleOption(ParticleTypes.BLOCK, state),
                                    around(v.base(), v.radius(), i), 0, 0.3, 0);
                            }
                        }
                    }
                }
            }
            // Age 7 is when the column reaches full height and width. The roar plays from its
            // middle.
            if (!p.roared && age >= 7) {
                p.roared = true;
                sound(v.base().add(0, H / 2, 0), "fire_pillar_roar", 1, 1 + 0.1f * v.index(), 128);
            }
            // Age 23 is when fade() starts rising, so the fade sound and smoke mark the start of
            // collapse.
            if (!p.faded && age >= 23) {
                p.faded = true;
                sound(v.base().add(0, H / 2, 0), "fire_pillar_fade", 0.9f, 1, 96);
                if (near < 64) {
                    for (int i = 0; i < 6; i++) {
                        spark(ParticleTypes.LARGE_SMOKE, around(v.base().add(0, H * 0.5, 0), v.radius() * 0.6, i), 0, 0.05, 0);
                    }
                }
            }
            // Continuous particles only for columns within 64 blocks.
            if (near >= 64) continue;
            if (age >= 7 && age < 23) {
                double a = ticks * 0.7;
                // A flame climbs the column in a spiral. The height fraction is the fractional
                // part of ticks × 0.37, so it wraps from top to bottom about every 2.7 ticks.
                double y = v.base().y + H * ((ticks * 0.37) % 1.0);
                spark(ParticleTypes.FLAME, new Vec3(v.base().x + Math.cos(a) * v.radius(), y,
                    v.base().z + Math.sin(a) * v.radius()), 0, 0.08, 0);
                if (ticks % 4 == 0) spark(ParticleTypes.LAVA, v.base(), 0, 0, 0);
                if (ticks % 5 == 0) spark(ParticleTypes.CAMPFIRE_COSY_SMOKE, v.base().add(0, H, 0), 0, 0.05, 0);
                // Capped columns shed smoke just under the beam top.
                if (v.capped() && ticks % 4 == 0) for (int i = 0; i < 2; i++) {
                    spark(ParticleTypes.LARGE_SMOKE, around(v.base().add(0, v.beam() - 0.3, 0), v.radius(), i), 0, 0, 0);
                }
            } else if (age >= 23 && age < 35 && ticks % 3 == 0) {
                spark(ParticleTypes.CAMPFIRE_COSY_SMOKE, v.base().add(0, 0.5, 0), 0, 0.04, 0);
            }
        }
        // Hand sparks come last, after all seal and pillar particles have used up the budget.
        hands(mc);
    }

    /**
     * Particle sparks at the hands of other nearby players who are casting the fire pillar.
     * Players seen in first person are skipped, since the Frame draws smaller flames for them
     * instead.
     */
    private static void hands(Minecraft mc) {
        if (mc.player == null) {
            return;
        }
        for (AbstractClientPlayer player : level.players()) {
            if (player.distanceTo(mc.player) > 64 || FireHands.firstPersonView(player)) continue;
            AbilityPackets.State stateCast = FireHands.cast(player.getUUID(), "arcana:fire_pillar");
            if (stateCast == null) continue;
            // Cast clock of the player's ability state. Sparks appear only while it is between 4
            // and 36, and p ramps from 0 to 1 across that window.
            double c = ClientAbilityRuntime.INSTANCE.clock(stateCast);
            double p = Math.clamp((c - 4) / 32, 0, 1);
            if (c < 4 || c > 36) continue;
            for (String bone : new String[]{"right_hand", "left_hand"}) {
                FireHands.position(player, bone).ifPresent(at -> {
                    // The per-hand spawn chance rises from 25% to 75% as p grows.
                    if (Math.random() < 0.25 + 0.5 * p) {
                        spark(ParticleTypes.SMALL_FLAME, at, 0, 0.02, 0);
                    }
                });
            }
        }
    }

    /**
     * Adds camera shake from young columns near the camera. Each column contributes damped sine
     * waves on pitch, yaw and roll.
     */
    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        Guard.run(FEATURE, () -> {
            if (PILLARS.isEmpty() || level == null) return;
            // The player's screen-effect setting scales the shake, and 0 turns it off.
            double scale = Minecraft.getInstance().options.screenEffectScale().get();
            if (scale <= 0) return;
            Vec3 eye = event.getCamera().getPosition();
            float partial = (float) event.getPartialTick();
            double pitch = 0, yaw = 0, roll = 0;
            for (Pillar p : PILLARS.values()) {
                FirePillarVisuals.Pillar v = p.value;
                // Only live columns shake the camera. Lances and closing pillars are skipped.
                if (v.kind() != 0 || p.closing >= 0) continue;
                double a = age(p, partial);
                // u counts ticks since eruption (age 3). Shake lasts from u = 0 until u reaches 8,
                // and only within 32 blocks.
                double u = a - 3;
                double d = eye.distanceTo(v.base());
                if (u < 0 || u >= 8 || d >= 32) continue;
                // Amplitude is 1.6 for tier 2 and 0.9 otherwise, times a squared distance falloff.
                // For example, tier 0 at 16 blocks with scale 1 gives 0.9 × 0.25 = 0.225.
                double A = (v.tier() == 2 ? 1.6 : 0.9) * Math.pow(1 - d / 32, 2) * scale;
                // Squared decay over the 8 ticks. At u = 4 it is 0.25.
                double k = Math.pow(1 - u / 8, 2);
                // The slot index plus the low three bits of the pillar id give each pillar its own
                // phase, so overlapping shakes do not add up in step.
                double seed = v.index() * 1.3 + (v.pillar().getLeastSignificantBits() & 7);
                pitch += A * Math.sin(2.6 * u + seed) * k;
                yaw += 0.6 * A * Math.sin(2.1 * u + 1.7 * seed) * k;
                roll += 0.45 * A * Math.sin(3.3 * u) * k;
            }
            // The sums are clamped, so several columns together move pitch and yaw by at most 2.5
            // and roll by at most 1.2.
            event.setPitch(event.getPitch() + (float) Math.clamp(pitch, -2.5, 2.5));
            event.setYaw(event.getYaw() + (float) Math.clamp(yaw, -2.5, 2.5));
            event.setRoll(event.getRoll() + (float) Math.clamp(roll, -1.2, 1.2));
        });
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Draws once per frame, after particles.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        // GuardClient receives the pose stack along with the drawing callback.
        GuardClient.draw(FEATURE, event.getPoseStack(), () -> draw(event));
    }

    /**
     * A pillar paired with its camera distance for this frame. Columns use horizontal distance and
     * lances full 3D distance. The value drives sorting, level of detail and every distance cut in
     * the Frame.
     */
    private record View(Pillar pillar, double distance) {}

    /**
     * Builds the frame. All pillars are sorted by View distance and the nearest DRAW_PILLARS are
     * kept, then split at FAR_PASS. Seals and hands are drawn first, then the near pillars, then
     * the far ones.
     */
    private static void draw(RenderLevelStageEvent event) {
        if (!current() || Guard.off(FEATURE)) return;
        Minecraft mc = Minecraft.getInstance();
        Vec3 cam = event.getCamera().getPosition();
        Quaternionf rotation = event.getCamera().rotation();
        Matrix4f matrix = event.getPoseStack().last().pose();
        // Fraction of the current tick, added to ticks for smooth animation between ticks.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        List<View> views = PILLARS.values().stream()
            .map(p -> new View(p, p.value.kind() == 0 ? horizontal(cam, p.value.base()) : cam.distanceTo(p.value.base())))
            .sorted(Comparator.comparingDouble(View::distance)).limit(DRAW_PILLARS).toList();
        List<View> near = views.stream().filter(v -> v.distance < FAR_PASS).toList();
        List<View> far = views.stream().filter(v -> v.distance >= FAR_PASS).toList();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // clock is the single animation time shared by every layer in this frame.
        Frame frame = new Frame(buffers, matrix, cam, rotation, ticks + partial, partial);
        frame.seals();
        frame.hands(mc);
        frame.pillars(near);
        // Far pillars are drawn inside FireGeometry.farPlane, and only when there are any.
        if (!far.isEmpty()) FireGeometry.farPlane(() -> frame.pillars(far));
    }

    /** One frame of geometry. Each layer is one material: one buffer, one flush. */
    private record Frame(MultiBufferSource.BufferSource buffers, Matrix4f m, Vec3 cam, Quaternionf rotation,
                         double clock, float partial) {

        /**
         * Gets the buffer for one material, lets body write vertices, then flushes that material
         * immediately. Layers are therefore drawn in the order they are called, and later layers
         * cover earlier ones.
         */
        void layer(RenderType type, Consumer<VertexConsumer> body) {
            body.accept(buffers.getBuffer(type));
            buffers.endBatch(type);
        }

        /**
         * The pose matrix is camera-relative, so every world position must be shifted by the
         * camera before it is emitted.
         */
        Vec3 rel(Vec3 world) {
            return world.subtract(cam);
        }

        // ------------------------------------------------------------ seal

        void seals() {
            // Seals that have not yet received points are skipped.
            List<Seal> seals = SEALS.values().stream().filter(s -> s.shown != null).toList();
            if (seals.isEmpty()) return;
            // Every seal layer runs each() again and draws one shape per visible slot. The outer
            // disc grows from 60% to 100% of 1.45 × radius as progress eases in.
            layer(FireGeometry.Materials.SEAL_OUTER, v -> each(seals, (s, k, at, p, lambda, alpha, scale, ring, spin, bright, flash, hexFlash, prime, far) ->
                flat(v, at.add(0, 0.04, 0),
                    1.45 * s.radius * (0.6 + 0.4 * easeOutCubic(p)) * scale,
                    clock * 0.02, (int) (clock * 0.5), OUTER, (float) ((0.25 + 0.25 * p) * alpha))));
            // Main rune ring. It spins opposite to the outer disc, turns three times faster during
            // the lock flash, and is tinted gold while the flash lasts.
            layer(FireGeometry.Materials.SEAL, v -> each(seals, (s, k, at, p, lambda, alpha, scale, ring, spin, bright, flash, hexFlash, prime, far) ->
                flat(v, at.add(0, 0.05, 0),
                    1.05 * s.radius * ring * scale, -clock * 0.035 * spin,
                    (int) (clock * 0.6), flash > 0 ? GOLD : AMBER, (float) Math.min(1, (0.5 + 0.5 * p) * alpha * bright))));
            // Inner hex fades in between progress 0.45 and 0.75, reaching 0.9 opacity. It swells
            // by 8% and turns pale during its hexFlash.
            layer(FireGeometry.Materials.SEAL_INNER, v -> each(seals, (s, k, at, p, lambda, alpha, scale, ring, spin, bright, flash, hexFlash, prime, far) -> {
                double hex = smoothstep(0.45, 0.75, p) * 0.9;
                if (hex > 0) {
                    flat(v, at.add(0, 0.06, 0),
                        0.75 * s.radius * scale * (1 + 0.08 * hexFlash),
                        clock * 0.05, 0, hexFlash > 0 ? PALE : GOLD, (float) (hex * alpha));
                }
            }));
            // Additive copy of the ring that brightens with progress and with the lock flash.
            layer(FireGeometry.Materials.SEAL_ADD, v -> each(seals, (s, k, at, p, lambda, alpha, scale, ring, spin, bright, flash, hexFlash, prime, far) ->
                flat(v, at.add(0, 0.07, 0),
                    1.05 * s.radius * ring * scale, -clock * 0.035 * spin,
                    (int) (clock * 0.6), AMBER,
                    (float) Math.min(1, (0.35 * p + 0.4 * flash) * alpha * bright))));
            // Ground cracks grow from 0.4 to 1.8 radius as progress rises. They are skipped for
            // far slots.
            layer(FireGeometry.Materials.SHEET_ADD, v -> each(seals, (s, k, at, p, lambda, alpha, scale, ring, spin, bright, flash, hexFlash, prime, far) -> {
                if (far) return;
                cracks(v, at.add(0, 0.08, 0), s.cast, s.tier,
                    s.radius * (0.4 + 1.4 * p) * scale, 0.06 + 0.04 * p, ORANGE, GOLD, (float) ((0.5 + 0.5 * p) * alpha));
            }));
            // Flames rise only after lock, since lambda is 0 before then. Their height ramps from
            // 0.2 to 1.0 over 8 ticks, and priming slots jump to 1.2.
            layer(FireGeometry.Materials.FLAME_ADD, v -> each(seals, (s, k, at, p, lambda, alpha, scale, ring, spin, bright, flash, hexFlash, prime, far) -> {
                if (lambda <= 0 || far) return;
                double h = prime ? 1.2 : 0.2 + 0.8 * lambda;
                FireGeometry.flame(v, m, at, clock, 0.95 * s.radius * scale, h, 12, 3, clock * 0.05,
                    0.3, (int) (clock * 0.8), OUTER, (int) (150 * lambda * alpha), 0.85);
            }));
            layer(FireGeometry.Materials.EMBER, v -> each(seals, (s, k, at, p, lambda, alpha, scale, ring, spin, bright, flash, hexFlash, prime, far) -> {
                if (far) return;
                // From 6 embers at progress 0 up to 16 at full progress.
                int n = (int) (6 + 10 * p);
                for (int i = 0; i < n; i++) {
                    // Each ember rises from the disc to 1.8 × radius and wraps back to the bottom.
                    // Offsets of 0.618 spread their phases, and the last 30% of the climb fades
                    // out: h = 0.85 gives alpha 0.5.
                    double h = frac(clock * 0.02 + i * 0.618);
                    double a = i * 2.4 + clock * 0.04;
                    double r = s.radius * (0.3 + 0.6 * frac(i * 0.37));
                    Vec3 at2 = at.add(Math.cos(a) * r, h * 1.8 * s.radius, Math.sin(a) * r);
                    FireGeometry.billboard(v, m, at2, rotation, 0.08, 0.08, 0, 0, 1,
                        i % 2 == 0 ? EMBER_A : EMBER_B, (float) (alpha * Math.min(1, (1 - h) / 0.3)));
                }
            }));
            layer(FireGeometry.Materials.GLOW, v -> each(seals, (s, k, at, p, lambda, alpha, scale, ring, spin, bright, flash, hexFlash, prime, far) -> {
                // Glow size grows from 0.6 to 1.8 × radius with progress, with a 12% pulse.
                double size = s.radius * (0.6 + 1.2 * p) * (1 + 0.12 * Math.sin(clock * 0.5)) * scale;
                FireGeometry.billboard(v, m, at.add(0, 0.3, 0), rotation,
                    size, size, 0, 0, 1, OUTER, (float) ((0.25 + 0.35 * p) * alpha * bright));
            }));
        }

        /**
         * Per-slot values computed by each() and passed to every seal layer. slot is the position
         * in shown, not the slot bit.
         */
        @FunctionalInterface
        private interface SealDraw {
            void draw(Seal seal, int slot, Vec3 at, double progress, double lambda, double alpha, double scale,
                      double ring, double spin, double bright, double flash, double hexFlash,
                      boolean prime, boolean far);
        }

        /**
         * Computes the animation state of every seal slot for one layer and calls draw for each
         * slot still visible. Slots that have faded out, or whose alpha is at most 0.005, are
         * skipped.
         */
        void each(List<Seal> seals, SealDraw draw) {
            for (Seal s : seals) {
                for (int k = 0; k < s.shown.length; k++) {
                    int index = index(s, k);
                    Vec3 at = rel(s.shown[k]);
                    boolean far = s.shown[k].distanceTo(cam) > FAR_PASS;
                    // Progress is shared by every slot of a seal, but it is recomputed per slot
                    // with the frame's partial tick.
                    double p = progress(s, partial);
                    // Lock intensity ramps from 0 to 1 over 8 ticks after the lock was first seen.
                    double lambda = s.lockedAt < 0 ? 0 : Math.min(1, (ticks - s.lockedAt + partial) / 8.0);
                    double alpha = 1, scale = 1, ring = 1, spin = 1, bright = 1, flash = 0, hexFlash = 0;
                    boolean prime = false;
                    // Before lock, every slot after the first is drawn at 80% opacity.
                    if (s.lockedAt < 0 && k > 0) alpha *= 0.8;
                    if (s.lockedAt >= 0) {
                        double t = ticks - s.lockedAt + partial;
                        // Lock flash lasts 4 ticks as a sine half-wave that peaks at t = 2. At the
                        // peak the ring is 25% larger, and during the flash it spins three times
                        // faster.
                        if (t < 4) {
                            flash = Math.sin(Math.PI * t / 4);
                            ring = 1 + 0.25 * flash;
                            spin = 3;
                        }
                        // The hex flash is staggered 2 ticks per slot index and lasts 3 ticks.
                        // Slot 2, for example, flashes from t = 4 to t = 7.
                        double h = t - 2 * index;
                        if (h >= 0 && h < 3) hexFlash = 1 - h / 3;
                    }
                    // After a stop, alpha falls linearly to 0 over CLOSE_TICKS.
                    if (s.closing >= 0) alpha *= Math.max(0, 1 - (ticks - s.closing + partial) / (double) CLOSE_TICKS);
                    if (skipped(s, index)) {
                        // A slot skipped without a server stamp starts fading SKIP_GRACE ticks
                        // after its due time, which is when skipped() starts reporting it. A
                        // stamped slot fades from its stamp. Either way it shrinks by 30% and
                        // vanishes after SKIP_GRACE ticks.
                        double t = s.skippedAt[index] < 0 ? ticks - s.releasedAt - (index * 6 + 6) + partial
                            : ticks - s.skippedAt[index] + partial;
                        if (t >= SKIP_GRACE) continue;
                        alpha *= 1 - Math.max(0, t) / SKIP_GRACE;
                        scale *= 1 - 0.3 * Math.max(0, t) / SKIP_GRACE;
                        hexFlash = 0;
                    } else if (s.erupted[index] >= 0) {
                        double t = ticks - s.erupted[index] + partial;
                        if (t >= 9) continue;
                        scale *= t < 3 ? 1 + 0.25 * t / 3 : 1.25;
                        alpha *= t < 3 ? 1 : 1 - (t - 3) / 6;
                        bright = 1.3;
                    } else if (s.releasedAt >= 0) {
                        double due = due(s, index) + partial;
                        if (due >= -3 && due < 0) {
                            prime = true;
                            ring *= 0.8;
                            bright = 1.6;
                        }
                    }
                    // Far slots never draw flames.
                    if (far) lambda = 0;
                    if (alpha <= 0.005) continue;
                    draw.draw(s, k, at, p, lambda, alpha, scale, ring, spin, bright, flash, hexFlash, prime, far);
                }
            }
        }

        /**
         * Horizontal quad centred on center and rotated by spin about the vertical axis. half is
         * the half-width along each side, and nothing is drawn when half or alpha is not positive.
         */
        void flat(VertexConsumer v, Vec3 center, double half, double spin, int frame, int rgb, float alpha) {
            if (alpha <= 0 || half <= 0) return;
            Vec3 s = new Vec3(Math.cos(spin) * half, 0, Math.sin(spin) * half);
            Vec3 t = new Vec3(-Math.sin(spin) * half, 0, Math.cos(spin) * half);
            FireGeometry.quad(v, m, center, s, t, frame, 8, rgb, alpha);
        }

        /**
         * Radial cracks made of three tapering segments each: 12 for tier 2, 9 for tier 1, 7
         * otherwise. Angles and bends come from bit fields of the seed's high word, so a given
         * seed always gives the same pattern from frame to frame.
         */
        void cracks(VertexConsumer v, Vec3 center, UUID seed, int tier, double length, double width,
                    int glow, int core, float alpha) {
            int n = tier == 2 ? 12 : tier == 1 ? 9 : 7;
            long bits = seed.getMostSignificantBits();
            for (int i = 0; i < n; i++) {
                // Even spacing plus an offset of up to ±0.25 radians taken from five bits of the
                // seed.
                double a = i * Math.PI * 2 / n + (((bits >> (i * 5)) & 31) / 31.0 - 0.5) * 0.5;
                Vec3 prev = center;
                for (int j = 1; j <= 3; j++) {
                    // Each segment bends by up to ±0.175 radians from three more bits.
                    double jit = (((bits >> (i * 7 + j * 3)) & 7) / 7.0 - 0.5) * 0.35;
                    Vec3 next = center.add(Math.cos(a + jit) * length * j / 3, 0,
                        Math.sin(a + jit) * length * j / 3);
                    // A glow line tapers to 0.95, 0.7 and 0.45 of width along the three segments.
                    // A thin core line runs just above it so the two do not fight for depth.
                    FireGeometry.line(v, m, prev, next, width * (1.2 - j * 0.25), glow, alpha);
                    FireGeometry.line(v, m, prev.add(0, 0.005, 0), next.add(0, 0.005, 0), 0.025, core, alpha);
                    prev = next;
                }
            }
        }

        // ----------------------------------------------------------- hands

        void hands(Minecraft mc) {
            if (mc.player == null) return;
            // Index i of list pairs with index i of sizes. The sizes entry is {size, height
            // stretch, progress}.
            ArrayList<Vec3[]> list = new ArrayList<>(); // {rel} for a hand flame, {rel, null} for the origin fireball
            ArrayList<double[]> sizes = new ArrayList<>();
            for (Player player : level.players()) {
                if (player.distanceTo(mc.player) > 64) continue;
                AbilityPackets.State state = FireHands.cast(player.getUUID(), "arcana:fire_pillar");
                if (state == null) continue;
                // Same cast clock as the particle pass. Drawing starts at clock 4 and continues 6
                // ticks past 36, so the flames can shrink away after the cast.
                double c = ClientAbilityRuntime.INSTANCE.clock(state);
                double p = Math.clamp((c - 4) / 32, 0, 1);
                double after = c - 36;
                if (c < 4 || after >= 6) continue;
                boolean fp = FireHands.firstPersonView(player);
                // Hand flame size eases from 0.16 to 0.36 and drops to 22% in first person. After
                // clock 36 it shrinks to zero over 4 ticks; once it is no larger than 0.01 it is
                // no longer added.
                double s = (0.16 + 0.2 * easeOutCubic(p)) * (fp ? 0.22 : 1)
                    * (after > 0 ? Math.max(0, 1 - after / 4) : 1);
                // Height stretch rises from 1 to 2.3 between progress 0.62 and 0.95.
                double k = 1 + 1.3 * smoothstep(0.62, 0.95, p);
                for (String bone : new String[]{"right_hand", "left_hand"}) {
                    Optional<Vec3> at = FireHands.position(player, bone);
                    if (at.isPresent() && s > 0.01) { list.add(new Vec3[] {rel(at.get())}); sizes.add(new double[] {s, k, p}); }
                }
                Optional<Vec3> seed = FireHands.position(player, "spell_origin");
                // Fireball radius at the spell origin grows from 0.04 to 0.14 by progress 0.55,
                // then vanishes by 0.7. For example, p = 0.55 gives 0.14 and p = 0.7 gives 0.
                double r = (0.04 + 0.1 * easeOutCubic(Math.min(1, p / 0.55))) * (1 - smoothstep(0.55, 0.7, p))
                    * (fp ? 0.25 : 1);
                if (seed.isPresent() && r > 0.005) { list.add(new Vec3[] {rel(seed.get()), null}); sizes.add(new double[] {r, 0, p}); }
            }
            if (list.isEmpty()) return;
            layer(FireGeometry.Materials.FIRE, v -> { // crossed flame quads above each hand
                for (int i = 0; i < list.size(); i++) {
                    // Only hand entries (length 1) draw tongues.
                    if (list.get(i).length != 1) continue;
                    Vec3 at = list.get(i)[0];
                    double s = sizes.get(i)[0], k = sizes.get(i)[1];
                    Vec3 c = at.add(0, 0.7 * s * k, 0);
                    for (int j = 0; j < 2; j++) {
                        // Two quads at right angles. Adding i to the angle turns each hand's pair
                        // differently.
                        double a = j * Math.PI / 2 + i;
                        // The frame offset of 4 × i keeps each hand's animation out of step with
                        // the others.
                        FireGeometry.quad(v, m, c, new Vec3(Math.cos(a) * 0.55 * s, 0, Math.sin(a) * 0.55 * s),
                            new Vec3(0, 0.9 * s * k, 0), (int)(clock * 1.5) + 4 * i, 8, TONGUE, 0.9f);
                    }
                }
            });
            layer(FireGeometry.Materials.MESH, v -> {
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).length != 2) continue;
                    // The fireball pulses by 8%, and the pulse quickens as progress grows.
                    double r = sizes.get(i)[0] * (1 + 0.08 * Math.sin(clock * (0.5 + sizes.get(i)[2])));
                    FireGeometry.fireball(v, m, list.get(i)[0], new Vec3(r, r, r), clock, 1, (int) clock);
                }
            });
            layer(FireGeometry.Materials.GLOW, v -> {
                for (int i = 0; i < list.size(); i++) {
                    Vec3 at = list.get(i)[0];
                    double s = sizes.get(i)[0], p = sizes.get(i)[2];
                    if (list.get(i).length == 2) {
                        // Fireballs get one wide glow. Hands get a soft outer glow and a cream
                        // core, both stronger as progress rises.
                        FireGeometry.billboard(v, m, at, rotation, 4 * s, 4 * s, 0, 0, 1, OUTER, 0.5f);
                    } else { //hand glow
                        FireGeometry.billboard(v, m, at, rotation, 1.6 * s, 1.6 * s, 0, 0, 1, OUTER, (float) (0.45 + 0.35 * p));
                        FireGeometry.billboard(v, m, at, rotation, 0.6 * s, 0.6 * s, 0, 0, 1, CREAM, (float) (0.6 * p));
                    }
                }
            });
        }

        // -------------------------------------------------------- pillars

        void pillars(List<View> views) {
            // Splits the views into columns (kind 0) and lances (kind 1), then draws eight
            // material layers in a fixed order. Each layer covers every pillar before it flushes.
            if (views.isEmpty()) return;
            List<View> columns = views.stream().filter(v -> v.pillar.value.kind() == 0).toList();
            List<View> lances = views.stream().filter(v -> v.pillar.value.kind() == 1).toList();
            layer(FireGeometry.Materials.SHEET, v -> { // scorch disc and thrown rocks
                for (View w : columns) { scorch(v, w); rocks(v, w); }
            });
            layer(FireGeometry.Materials.FLAME, v -> { // outer shells
                for (View w : columns) shells(v, w, true);
            });
            layer(FireGeometry.Materials.FLAME_ADD, v -> { // inner shells, crown, ribbons and lance flames
                for (View w : columns) { shells(v, w, false); crown(v, w); ribbons(v, w); }
                for (View w : lances) lance(v, w);
            });
            layer(FireGeometry.Materials.PLASMA, v -> {
                for (View w : columns) plasma(v, w);
            });
            layer(FireGeometry.Materials.SHEET_ADD, v -> { // needle, beam core, shockwave, fuse, cracks and lance cores
                for (View w : columns) { needle(v, w); beamCore(v, w); shockwave(v, w); fuse(v, w); cracksAfter(v, w); }
                for (View w : lances) lanceCore(v, w);
            });
            layer(FireGeometry.Materials.FIRE_ADD, v -> {
                for (View w : columns) tongues(v, w);
            });
            layer(FireGeometry.Materials.EMBER, v -> {
                for (View w : columns) embers(v, w);
            });
            layer(FireGeometry.Materials.GLOW, v -> {
                for (View w : columns) halos(v, w);
            });
        }

        /**
         * Pillar age, interpolated by this frame's partial tick.
         */
        double a(View w) {
            return age(w.pillar, partial);
        }

        /**
         * Opacity factor for stopping: 1 until stopped, then linear down to 0 over CLOSE_TICKS.
         */
        double closing(View w) {
            return w.pillar.closing < 0 ? 1 : Math.max(0f, 1f - (ticks - w.pillar.closing + partial) / CLOSE_TICKS);
        }

        /**
         * Height factor: 0 before age 3, then easeOutBack to age 7, which briefly overshoots
         * (about 1.09 at age 5), then 1.
         */
        double grow(double a) {
            return a < 3 ? 0 : a < 7 ? easeOutBack((a - 3) / 4) : 1;
        }

        /**
         * Width factor: starts at 0.55 at age 3 and eases to 1 by age 7.
         */
        double width(double a) {
            return a < 3 ? 0 : a < 7
                ? 0.55 + 0.45 * easeOutCubic((a - 3) / 4) : 1;
        }

        /**
         * Collapse factor: 0 until age 23, then linear to 1 at age 33. Age 28 gives 0.5.
         */
        double fade(double a) {
            return Math.clamp((a - 23) / 10, 0, 1);
        }

        /**
         * True when the camera stands within 1.1 × radius of the axis and between the buried
         * bottom and the top. Shells and halos drop to 30% then, so they do not fill the screen.
         */
        boolean inside(View w) {
            FirePillarVisuals.Pillar v = w.pillar.value;
            double d = FirePillarClient.horizontal(cam, v.base());
            return d < 1.1 * v.radius() && cam.y > v.base().y - v.sink() && cam.y < v.base().y + v.height();
        }

        /**
         * Nested flame shells of the column. Outer shells use the blended FLAME layer and inner
         * ones the additive layer; which set is drawn depends on outer.
         */
        void shells(VertexConsumer v, View w, boolean outer) {
            FirePillarVisuals.Pillar pillar = w.pillar.value;
            double a = a(w);
            double f = fade(a);
            if (a < 3 || f >= 1) return;
            double R = pillar.radius(), H = pillar.height(), S = pillar.sink();
            double h = grow(a);
            double wd = width(a);
            double fadeAlpha = Math.pow(1 - f, 1.4) * closing(w);
            // While the column is at full size (age 7 to 23), its height wobbles by ±4%, with the
            // phase offset by slot index.
            double hold = a >= 7 && a < 23 ? 1 + 0.04 * Math.sin(clock * 0.7 + 2 * pillar.index()) : 1;
            // The column's bottom rises as it fades.
            double bottom = pillar.base().y - S + 0.55 * (H + S) * f * f;
            // Total span from bottom to top (height plus sink), shrunk to 55% at full fade.
            double height = (H + S) * h * hold * (1 - 0.45 * f);
            double radiusScale = wd * (1 - 0.65 * f);
            Vec3 base = rel(new Vec3(pillar.base().x, bottom, pillar.base().z));
            double inside = inside(w) ? 0.3 : 1;
            // LOD 2 (160 blocks or more) draws a single amber core flame. LOD 1 (64 to 160) uses
            // coarser meshes and drops the outer shells.
            int lod = w.distance >= 160 ? 2 : w.distance >= 64 ? 1 : 0;
            if (lod == 2) {
                if (!outer) FireGeometry.flame(v, m, base, clock, 0.62 * R * radiusScale, height, 6, 4, -clock * 0.3,
                    0.05, (int) (clock * 1.3), AMBER, (int) (242 * fadeAlpha), 0);
                return;
            }
            int sides = lod == 0 ? 12 : 8;
            int rows = lod == 0 ? 8 : 6;
            if (outer) {
                if (lod > 0) return;
                // Tier 2 columns get an extra charred shell outside the red one.
                if (pillar.tier() == 2) FireGeometry.flame(v, m, base, clock, 1.45 * R * radiusScale, height, sides, rows,
                    clock * 0.05, 0.18, (int) (clock * 1.3) + 1, CHAR, (int) (97 * fadeAlpha * inside), 0.6);
                FireGeometry.flame(v, m, base, clock, 1.18 * R * radiusScale, height * 1.02, sides, rows, clock * 0.08,
                    0.18, (int) (clock * 1.3), RED, (int) (140 * fadeAlpha * inside), 0.35);
            } else {
                // The main shell darkens from orange toward a deep red as the column fades.
                FireGeometry.flame(v, m, base, clock, R * radiusScale, height, sides, rows, -clock * 0.12,
                    0.18, (int) (clock * 1.3) + 3, FireGeometry.lerp(ORANGE, 0xC4300C, f),
                    (int) (217 * fadeAlpha * inside), 0.18);
                if (lod == 0) FireGeometry.flame(v, m, base, clock, 0.62 * R * radiusScale, height * 1.06, sides, rows,
                    clock * 0.2, 0.18, (int) (clock * 1.3) + 6, AMBER, (int) (230 * fadeAlpha), 0.05);
                FireGeometry.flame(v, m, base, clock, 0.30 * R * radiusScale, height * 1.1, sides, rows, -clock * 0.3,
                    0.18, (int) (clock * 1.3) + 8, PALE, (int) (242 * fadeAlpha), 0);
            }
        }

        /**
         * Glowing core tube from the buried bottom to the current top, plus a beam tube up to beam
         * height. The beam tube gets a faint red sheath within 64 blocks. Its radius and start
         * rule must match beamCore so the two stay aligned.
         */
        void plasma(VertexConsumer v, View w) {
            FirePillarVisuals.Pillar pillar = w.pillar.value;
            double a = a(w);
            double f = fade(a);
            if (a < 3 || f >= 1 || w.distance >= 160) return;
            double R = pillar.radius(), S = pillar.sink(), B = pillar.beam();
            // Beam ramp from 0 to 1 over the 4 ticks after eruption.
            double e = Math.min(1, (a - 3) / 4);
            double c = closing(w);
            double top = pillar.base().y - S + (pillar.height() + S) * grow(a) * (1 - 0.45 * f);
            Vec3 from = rel(new Vec3(pillar.base().x, pillar.base().y - S, pillar.base().z));
            Vec3 to = rel(new Vec3(pillar.base().x, top, pillar.base().z));
            // Texture range runs along the tube, scaled by length / 4, and scrolls with the clock.
            float vFrom = (float) (-clock * 0.12), vTo = (float) ((top - pillar.base().y + S) / 4 - clock * 0.12);
            FireGeometry.tube(v, m, from, to, 0.28 * R * width(a) * Math.pow(1 - f, 2),
                clock * 0.1, CREAM, (float) (0.9 * c), 12, vFrom, vTo);
            // Beam radius starts at 35% and reaches 45% of R, pulses by 7%, and shrinks
            // quadratically as the column fades.
            double rb = 0.45 * R * (0.35 + 0.65 * easeOutCubic(e)) * (1 + 0.07 * Math.sin(clock * 0.9 + pillar.index()))
                * Math.pow(1 - f, 2);
            // The beam bottom rises by 0.8 × beam × f² as it fades, so the beam pulls upward.
            Vec3 bFrom = rel(new Vec3(pillar.base().x, pillar.base().y - S + 0.8 * B * f * f, pillar.base().z));
            Vec3 bTo = rel(pillar.base().add(0, B, 0));
            float s0 = (float) (-clock * 0.35 / 4), s1 = (float) ((B + S) / 4 - clock * 0.35 / 4);
            if (w.distance < 64) FireGeometry.tube(v, m, bFrom, bTo, 1.8 * rb, clock * 0.22, RED,
                (float) (0.14 * c), 10, s0, s1);
            FireGeometry.tube(v, m, bFrom, bTo, rb, clock * 0.22, AMBER, (float) (0.52 * c), 10, s0, s1);
        }

        /**
         * Bright core of the beam, drawn at every distance. It repeats plasma's beam radius and
         * endpoints, with cream and white tubes at 44% and 18% of that radius.
         */
        void beamCore(VertexConsumer v, View w) {
            FirePillarVisuals.Pillar pillar = w.pillar.value;
            double a = a(w);
            double f = fade(a);
            if (a < 3 || f >= 1) return;
            double R = pillar.radius(), S = pillar.sink(), B = pillar.beam();
            double e = Math.min(1, (a - 3) / 4);
            double c = closing(w);
            double rb = 0.45 * R * (0.35 + 0.65 * easeOutCubic(e)) * (1 + 0.07 * Math.sin(clock * 0.9 + pillar.index()))
                * Math.pow(1 - f, 2);
            Vec3 bFrom = rel(new Vec3(pillar.base().x, pillar.base().y - S + 0.8 * B * f * f, pillar.base().z));
            Vec3 bTo = rel(pillar.base().add(0, B, 0));
            FireGeometry.tube(v, m, bFrom, bTo, 0.44 * rb, clock * 0.22, CREAM, (float) (0.92 * c));
            FireGeometry.tube(v, m, bFrom, bTo, 0.18 * rb, -clock * 0.22, 0xFFFFFF, (float) c);
        }

        /**
         * Pre-eruption needle. It reaches beam height over 2 ticks and fades between ages 3 and
         * 3.5. Within 64 blocks, ground cracks seeded by the pillar id grow to 2.2 × radius by age
         * 3.
         */
        void needle(VertexConsumer v, View w) {
            FirePillarVisuals.Pillar pillar = w.pillar.value;
            double a = a(w);
            if (a >= 3.5) return;
            double R = pillar.radius();
            double len = pillar.beam() * easeOutCubic(Math.min(1, a / 2.0));
            double fadeOut = a < 3 ? 1 : 1 - (a - 3) / 0.5;
            Vec3 from = rel(pillar.base().add(0, -pillar.sink(), 0));
            Vec3 to = rel(pillar.base().add(0, len, 0));
            FireGeometry.tube(v, m, from, to, 0.09 * R * 2.4, clock * 0.3, GOLD, (float) (0.55 * fadeOut * closing(w)));
            FireGeometry.tube(v, m, from, to, 0.09 * R, -clock * 0.3, 0xFFFFFF, (float) (fadeOut * closing(w)));
            if (w.distance < 64) cracks(v, rel(pillar.base().add(0, 0.06, 0)), pillar.pillar(), pillar.tier(),
                2.2 * R * Math.min(1, a / 3), 0.16, PALE, 0xFFFFFF, (float) closing(w));
        }

        /**
         * From age 3.5, takes over from needle()'s cracks at full 2.2 × radius. They pulse between
         * orange and amber until age 33, then cool toward dark over 40 ticks. Age 53, for example,
         * is halfway.
         */
        void cracksAfter(VertexConsumer v, View w) {
            FirePillarVisuals.Pillar pillar = w.pillar.value;
            double a = a(w);
            if (a < 3.5 || w.distance >= 64) return;
            double R = pillar.radius();
            double u = Math.clamp((a - 33) / 40, 0, 1);
            int rgb = a < 33 ? FireGeometry.lerp(ORANGE, AMBER, 0.5 + 0.5 * Math.sin(clock * 0.4))
                : FireGeometry.lerp(ORANGE, 0x5A1A0A, u);
            cracks(v, rel(pillar.base().add(0, 0.06, 0)), pillar.pillar(), pillar.tier(),
                2.2 * R, 0.10, rgb, a < 33 ? GOLD : rgb, (float) (0.8 * (1 - u) * closing(w)));
        }

        /**
         * Two ground rings from eruption to age 14. The first starts at 3 and spreads to 3.4 × R;
         * the second starts at 5 and spreads to 4.2 × R. Both thin and fade as they grow. Tier 2
         * doubles their width, and later slots get a 12% larger base radius.
         */
        void shockwave(VertexConsumer v, View w) {
            FirePillarVisuals.Pillar pillar = w.pillar.value;
            double a = a(w);
            if (a < 3 || a > 14) return;
            double R = pillar.radius() * (1 + 0.12 * pillar.index());
            double k = pillar.tier() == 2 ? 2 : 1;
            double c = closing(w);
            Vec3 at = rel(pillar.base().add(0, 0.06, 0));
            double s1 = easeOutCubic(Math.min(1, (a - 3) / 7));
            if (s1 < 1) FireGeometry.band(v, m, at, new Vec3(0, 1, 0), R * (1 + 2.4 * s1),
                k * (0.16 * R * (1 - s1) + 0.04), 0, GOLD, (float) (0.9 * (1 - s1) * c), 48, 1);
            double s2 = easeOutCubic(Math.clamp((a - 5) / 7, 0, 1));
            if (a >= 5 && s2 < 1) FireGeometry.band(v, m, at, new Vec3(0, 1, 0), R * (1 + 3.2 * s2),
                k * (0.16 * R * (1 - s2) + 0.04), 0, ORANGE, (float) (0.6 * (1 - s2) * c), 48, 1);
            // flash cross and ring at the beam top
            if (a < 8 && w.distance < 160) {
                double t = (a - 3) / 5;
                double arm = 5.5 * pillar.radius();
                Vec3 top = rel(pillar.base().add(0, pillar.beam(), 0));
                for (int i = 0; i < 4; i++) {
                    double ang = i * Math.PI / 2;
                    Vec3 dir = new Vec3(Math.cos(ang), 0, Math.sin(ang)).scale(arm);
                    FireGeometry.streak(v, m, top, top.add(dir), 0.09 * pillar.radius(), 0, CREAM,
                        (float) (0.9 * (1 - t) * c), CREAM, 0);
                }
                FireGeometry.streak(v, m, top, top.add(0, arm * 1.3, 0), 0.09 * pillar.radius(), 0, CREAM,
                    (float) (0.9 * (1 - t) * c), CREAM, 0);
                double s = Math.min(1, (a - 3) / 6);
                FireGeometry.band(v, m, top, new Vec3(0, 1, 0), pillar.radius() * (0.5 + 2.5 * s),
                    0.08 * pillar.radius(), 0, CREAM, (float) (0.8 * (1 - s) * c), 32, 1);
            }
            // Capped columns keep a turning amber band at the beam top until age 23.
            if (pillar.capped() && a < 23) {
                FireGeometry.band(v, m, rel(pillar.base().add(0, pillar.beam() - 0.05, 0)),
                    new Vec3(0, 1, 0), 2.2 * pillar.radius(), 0.15, clock * 0.1, AMBER, (float) (0.6 * c), 32, 1);
            }
        }

        /**
         * Amber flame crown at the column's current top, within 64 blocks. The top follows the
         * same formula as plasma.
         */
        void crown(VertexConsumer v, View w) {
            FirePillarVisuals.Pillar pillar = w.pillar.value;
            double a = a(w);
            double f = fade(a);
            if (a < 3 || f >= 1 || w.distance >= 64) return;
            double R = pillar.radius();
            double top = pillar.base().y - pillar.sink() + (pillar.height() + pillar.sink()) * grow(a) * (1 - 0.45 * f);
            FireGeometry.flame(v, m, rel(new Vec3(pillar.base().x, top - 0.3 * R, pillar.base().z)), clock,
                0.9 * R * width(a), 1.1 * R, 12, 4, clock * 0.1, 0.3, (int) (clock * 1.3) + 2,
                AMBER, (int) (180 * Math.pow(1 - f, 1.4) * closing(w)), 1);
        }

        /**
         * Six tongues ring the top and slowly turn. Capped columns also get six flat tongues
         * spinning the other way at beam height.
         */
        void tongues(VertexConsumer v, View w) {
            FirePillarVisuals.Pillar pillar = w.pillar.value;
            double a = a(w);
            double f = fade(a);
            if (a < 3 || f >= 1 || w.distance >= 64) return;
            double R = pillar.radius();
            double top = pillar.base().y - pillar.sink() + (pillar.height() + pillar.sink()) * grow(a) * (1 - 0.45 * f);
            double c = closing(w) * Math.pow(1 - f, 1.4);
            for (int i = 0; i < 6; i++) {
                double ang = i * Math.PI / 3 + clock * 0.03;
                Vec3 at = rel(new Vec3(pillar.base().x + Math.cos(ang) * 0.7 * R, top + 0.5 * R,
                    pillar.base().z + Math.sin(ang) * 0.7 * R));
                FireGeometry.quad(v, m, at, new Vec3(-Math.sin(ang) * 0.45 * R, 0, Math.cos(ang) * 0.45 * R),
                    new Vec3(0, 0.85 * R, 0), (int) (clock * 0.8) + 3 * i, 8, TONGUE, (float) (0.9 * c));
            }
            if (pillar.capped() && a < 23) for (int i = 0; i < 6; i++) {
                double ang = i * Math.PI / 3 - clock * 0.05;
                Vec3 at = rel(pillar.base().add(Math.cos(ang) * 0.9 * R, pillar.beam() - 0.1, Math.sin(ang) * 0.9 * R));
                FireGeometry.quad(v, m, at, new Vec3(Math.cos(ang) * 0.9 * R, 0, Math.sin(ang) * 0.9 * R),
                    new Vec3(-Math.sin(ang) * 0.5 * R, 0, Math.cos(ang) * 0.5 * R),
                    (int) (clock * 0.8) + i, 8, TONGUE, (float) (0.8 * c));
            }
        }

        /**
         * 2 + tier helical ribbons from age 7 to 33, within 64 blocks. Each has 24 segments, 1.35
         * turns and radius 1.28 × R.
         */
        void ribbons(VertexConsumer v, View w) {
            FirePillarVisuals.Pillar pillar = w.pillar.value;
            double a = a(w);
            if (a < 7 || a >= 33 || w.distance >= 64) return;
            double R = pillar.radius(), H = pillar.height(), S = pillar.sink();
            double f = fade(a);
            // unwind × 0.25 × span lifts the whole helix by f × span, so at full fade it has risen
            // one full column span.
            double unwind = f * 4; // the helix rises as it fades
            int n = 2 + pillar.tier();
            for (int k = 0; k < n; k++) {
                double phase = clock * 0.21 + k * Math.PI * 2 / n;
                Vec3 prev = null;
                for (int j = 0; j <= 24; j++) {
                    double t = j / 24.0;
                    double ang = phase + t * 1.35 * Math.PI * 2;
                    double y = pillar.base().y - S + t * 1.05 * (H + S) + unwind * (H + S) * 0.25;
                    Vec3 p = rel(new Vec3(pillar.base().x + Math.cos(ang) * 1.28 * R, y,
                        pillar.base().z + Math.sin(ang) * 1.28 * R));
                    if (prev != null) {
                        Vec3 right = new Vec3(0, 1, 0);
                        // Width tapers from 0.34 × R at the bottom to 0.12 × R at the top, then is
                        // halved as it is passed on.
                        double wA = (0.34 - 0.22 * ((j - 1) / 24.0)) * R;
                        double wB = (0.34 - 0.22 * t) * R;
                        FireGeometry.ribbon(v, m, prev, p, right, wA * 0.5, wB * 0.5,
                            FireGeometry.lerp(AMBER, RED, t), (float) ((1 - t) * 0.8 * (1 - f) * closing(w)),
                            (int) (clock * 1.3) + j, 10);
                    }
                    prev = p;
                }
            }
        }

        /**
         * Rising embers from age 7 to 31 within 64 blocks: 48 for tier 2, 32 for tier 1, 24
         * otherwise. Each ember's radius, speed and angle come from hash() of the pillar id, so
         * the pattern is stable from frame to frame.
         */
        void embers(VertexConsumer v, View w) {
            FirePillarVisuals.Pillar pillar = w.pillar.value;
            double a = a(w);
            if (a < 7 || a >= 31 || w.distance >= 64) return;
            double R = pillar.radius(), H = pillar.height();
            double size = Math.sqrt(R / 1.3);
            double fadeOut = a < 23 ? 1 : 1 - (a - 23) / 8;
            int n = pillar.tier() == 2 ? 48 : pillar.tier() == 1 ? 32 : 24;
            long bits = pillar.pillar().getLeastSignificantBits();
            for (int i = 0; i < n; i++) {
                double h1 = hash(bits, i, 1), h2 = hash(bits, i, 2), h3 = hash(bits, i, 3);
                double r = R * (0.25 + 1.1 * h1);
                double speed = 0.28 + 0.32 * h2; // 0.28..0.60 blocks per tick
                // Height wraps at 1.25 × H. The i × 0.37 × H offset spreads the embers up the
                // column.
                double y = (a * speed + i * 0.37 * H) % (H * 1.25);
                double ang = h3 * Math.PI * 2 + a * 0.06;
                double top = y / (H * 1.25);
                // Embers fade in the top 20% of their climb; top = 0.9 gives alpha 0.5. All of
                // them fade out together from age 23 to 31.
                double alpha = top > 0.8 ? (1 - top) / 0.2 : 1;
                Vec3 at = rel(pillar.base().add(Math.cos(ang) * r, y, Math.sin(ang) * r));
                double s = (0.07 + 0.08 * h2) * size;
                FireGeometry.billboard(v, m, at, rotation, s, s, 0, 0, 1, i % 2 == 0 ? EMBER_A : EMBER_B,
                    (float) (alpha * fadeOut * closing(w)));
            }
        }

        /**
         * Ten ballistic rocks thrown from the base until age 21, within 64 blocks, not for tier 2.
         * Launch radius, outward speed, upward speed and size come from hash() of the pillar id.
         */
        void rocks(VertexConsumer v, View w) {
            FirePillarVisuals.Pillar pillar = w.pillar.value;
            double a = a(w);
            if (pillar.tier() == 2 || a > 21 || w.distance >= 64) return;
            double R = pillar.radius();
            long bits = pillar.pillar().getMostSignificantBits();
            for (int i = 0; i < 10; i++) {
                double th = i * Math.PI * 2 / 10 + hash(bits, i, 0);
                double h1 = hash(bits, i, 1), h2 = hash(bits, i, 2), h3 = hash(bits, i, 3), h4 = hash(bits, i, 4);
                Vec3 radial = new Vec3(Math.cos(th), 0, Math.sin(th));
                // Flight time starts at age 1.
                double t = Math.max(0, a - 1);
                Vec3 pos = pillar.base().add(radial.scale(R * (0.3 + 0.6 * h1)))
                    .add(radial.scale((0.14 + 0.12 * h2) * t))
                    .add(0, (0.42 + 0.30 * h3) * t - 0.0275 * t * t, 0);
                // Rocks more than half a block below the base are no longer drawn.
                if (pos.y < pillar.base().y - 0.5) continue;
                FireGeometry.chunk(v, m, rel(pos), (0.12 + 0.10 * h4) * Math.sqrt(R / 1.3),
                    t * (0.2 + 0.3 * h2) + i, a < 6 ? 0xD8641E : 0x5A3A2C, (float) closing(w));
            }
        }

        /**
         * Scorched ground disc from age 7. It fades in over 8 ticks, then out over 40 ticks from
         * age 33, the same cooling curve as cracksAfter. Radius is 3.8 for tier 2, otherwise 1.5 ×
         * R.
         */
        void scorch(VertexConsumer v, View w) {
            FirePillarVisuals.Pillar pillar = w.pillar.value;
            double a = a(w);
            if (a < 7) return;
            double u = Math.clamp((a - 33) / 40, 0, 1);
            double c = closing(w);
            double fadeIn = Math.min(1, (a - 7) / 8);
            double radius = pillar.tier() == 2 ? 3.8 : 1.5 * pillar.radius();
            FireGeometry.disc(v, m, rel(pillar.base().add(0, 0.03, 0)), new Vec3(0, 1, 0), radius, 16,
                0xFF5A1A, (float) (0.5 * Math.pow(1 - u, 1.5) * c * fadeIn),
                0x1C0A06, (float) (0.45 * (1 - u) * c * fadeIn));
        }

        /**
         * Glow billboards. Before eruption a base glow brightens from 0.3 to 0.8. After eruption
         * there is a beam-top glow at any distance, a base glow within 160 blocks and a mid-column
         * glow within 64. Nothing is drawn from age 33.
         */
        void halos(VertexConsumer v, View w) {
            FirePillarVisuals.Pillar pillar = w.pillar.value;
            double a = a(w);
            double f = fade(a);
            double c = closing(w);
            double R = pillar.radius();
            if (a >= 33) return;
            double inside = inside(w) ? 0.3 : 1;
            if (a < 3) {
                FireGeometry.billboard(v, m, rel(pillar.base().add(0, 0.3, 0)), rotation, 2.5 * R, 2.5 * R, 0, 0, 1,
                    OUTER, (float) ((0.3 + 0.5 * a / 3) * c));
                return;
            }
            double k = Math.pow(1 - f, 1.4) * c;
            FireGeometry.billboard(v, m, rel(pillar.base().add(0, pillar.beam(), 0)), rotation, 1.8 * R, 1.8 * R, 0, 0, 1,
                CREAM, (float) (0.55 * k));
            if (w.distance >= 160) return;
            FireGeometry.billboard(v, m, rel(pillar.base().add(0, 0.4, 0)), rotation, 3.2 * R, 3.2 * R, 0, 0, 1,
                OUTER, (float) (0.65 * k * inside));
            if (w.distance < 64) FireGeometry.billboard(v, m, rel(pillar.base().add(0, pillar.height() * 0.5 * grow(a), 0)),
                rotation, 4 * R, 4 * R, 0, 0, 1, 0xFF9A3A, (float) (0.3 * k * inside));
        }

        /**
         * Draws the fuse path from its start. The head reaches the end by age 3 with easing, and
         * the line fades out between ages 3 and 11.
         */
        void fuse(VertexConsumer v, View w) {
            Vec3[] path = w.pillar.fuse;
            FirePillarVisuals.Pillar pillar = w.pillar.value;
            double a = a(w);
            if (path == null || path.length < 2 || a > 11) return;
            double head = easeOutCubic(Math.min(1, a / 3.0));
            double tail = a < 3 ? 1 : Math.max(0, 1 - (a - 3) / 8);
            double c = closing(w);
            int n = path.length - 1;
            // reach counts segments covered, including a fraction. With 4 segments and head 0.5,
            // reach is 2: segments 0 and 1 are drawn in full.
            double reach = head * n;
            for (int i = 0; i < n && i < reach; i++) {
                Vec3 from = rel(path[i]);
                Vec3 to = rel(path[i + 1]);
                double part = Math.min(1, reach - i);
                // The segment containing the head is cut short at the head's fraction.
                to = from.lerp(to, part);
                FireGeometry.line(v, m, from, to, 0.14, ORANGE, (float) (tail * c));
                FireGeometry.line(v, m, from.add(0, 0.01, 0), to.add(0, 0.01, 0), 0.05, GOLD, (float) (tail * c));
            }
        }

        /**
         * Lance flames along the lance's own axis. Length reaches full height over 2 ticks on a
         * 0.6 power curve. Between ages 6 and 12 opacity fades and the radius shrinks to 40%.
         */
        void lance(VertexConsumer v, View w) {
            FirePillarVisuals.Pillar pillar = w.pillar.value;
            double a = FirePillarClient.age(w.pillar, partial);
            if (a >= 12) return;
            double f = a < 6 ? 0 : (a - 6) / 6;
            double len = pillar.height() * Math.pow(Math.min(1, a / 2), 0.6);
            double alpha = Math.pow(1 - f, 1.4) * closing(w);
            double r = pillar.radius() * (1 - 0.6 * f);
            Vec3 base = rel(pillar.base());
            FireGeometry.flame(v, m, base, pillar.axis(), clock, r * 1.6, len, 10, 6, clock * 0.12,
                0.15, 0.035, (int) (clock * 1.3), ORANGE, (int) (217 * alpha), 0.18);
            FireGeometry.flame(v, m, base, pillar.axis(), clock, r * 0.7, len * 1.05, 10, 6, -clock * 0.3,
                0.1, 0.02, (int) (clock * 1.3) + 5, PALE, (int) (242 * alpha), 0);
        }

        /**
         * Three nested tubes along the lance axis. Timing and radius match lance().
         */
        void lanceCore(VertexConsumer v, View w) {
            FirePillarVisuals.Pillar pillar = w.pillar.value;
            double a = FirePillarClient.age(w.pillar, partial);
            if (a >= 12) return;
            double f = a < 6 ? 0 : (a - 6) / 6;
            double len = pillar.height() * Math.pow(Math.min(1, a / 2), 0.6);
            double alpha = Math.pow(1 - f, 1.4) * closing(w);
            double rb = pillar.radius() * (1 - 0.6 * f);
            Vec3 from = rel(pillar.base());
            Vec3 to = from.add(pillar.axis().scale(len));
            FireGeometry.tube(v, m, from, to, rb, clock * 0.2, AMBER, (float) (0.52 * alpha));
            FireGeometry.tube(v, m, from, to, 0.44 * rb, clock * 0.2, CREAM, (float) (0.92 * alpha));
            FireGeometry.tube(v, m, from, to, 0.18 * rb, -clock * 0.2, 0xFFFFFF, (float) alpha);
        }
    }

    // -------------------------------------------------------------- aux

    private static Vec3 camera() {
        // The tick handler has no camera event, so it reads the main camera directly for its
        // distance checks.
        return Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
    }

    /**
     * XZ distance, ignoring height. Used wherever a column should count as near regardless of how
     * tall it is.
     */
    private static double horizontal(Vec3 a, Vec3 b) {
        return Math.hypot(a.x - b.x, a.z - b.z);
    }

    /**
     * Server age at the last update, plus local ticks since then, plus partial. A pillar received
     * at age 10 on local tick 500 has age 13.5 at tick 503 with partial 0.5.
     */
    private static double age(Pillar p, float partial) {
        return p.value.age() + (ticks - p.received) + partial;
    }

    /**
     * Fraction of the release time that has passed: server elapsed plus local ticks since the
     * update. A releaseAt of 0 or less counts as complete. Elapsed 20, 5 ticks later, releaseAt 50
     * gives 0.5.
     */
    private static double progress(Seal s, float partial) {
        return s.releaseAt <= 0 ? 1 : Math.clamp((s.elapsed + (ticks - s.received) + partial) / s.releaseAt, 0, 1);
    }

    /**
     * Maps a position in shown to its slot bit by finding the k-th set bit among the low three
     * bits of slots. With slots 0b101, k = 0 gives 0 and k = 1 gives 2. Returns 0 when there are
     * fewer set bits.
     */
    private static int index(Seal s, int k) {
        int seen = 0;
        for (int i = 0; i < 3; i++) if ((s.slots & (1 << i)) != 0 && seen++ == k) return i;
        return 0;
    }

    /**
     * Ticks since a slot's due time, with slots staggered 6 ticks apart from release. Before
     * release it returns -1e9, so no window check on it can pass.
     */
    private static double due(Seal s, int index) {
        return s.releasedAt < 0 ? -1e9 : ticks - s.releasedAt - index * 6;
    }

    /**
     * A slot counts as skipped if the server says so, or if it is released, not erupted and more
     * than SKIP_GRACE ticks overdue.
     */
    private static boolean skipped(Seal s, int index) {
        return (s.skipped & (1 << index)) != 0
            || s.releasedAt >= 0 && s.erupted[index] < 0 && due(s, index) > SKIP_GRACE;
    }

    /**
     * True only once the seal is released and every slot's end animation is over. A stamped skip
     * must be SKIP_GRACE ticks old, an inferred skip 12 ticks past due (grace plus fade), and an
     * eruption 9 ticks old.
     */
    private static boolean finished(Seal s) {
        if (s.releasedAt < 0 || s.shown == null) return false;
        for (int k = 0; k < s.shown.length; k++) {
            int i = index(s, k);
            if (skipped(s, i)) {
                if (s.skippedAt[i] >= 0 ? ticks - s.skippedAt[i] < SKIP_GRACE : due(s, i) < 12) return false;
            } else if (s.erupted[i] < 0 || ticks - s.erupted[i] < 9) {
                return false;
            }
        }
        return true;
    }

    private static void smoke(Seal s, int k) {
        // Does nothing if shown is missing or k is out of range, so callers may pass any index.
        if (s.shown == null || k >= s.shown.length) return;
        for (int i = 0; i < 6; i++) spark(ParticleTypes.SMOKE, around(s.shown[k], s.radius * 0.6, i), 0, 0.04, 0);
    }

    /**
     * Spreads points round a circle by the golden angle (2.39996 rad) per i. The pattern rotates
     * with ticks and sits 0.1 above the point.
     */
    private static Vec3 around(Vec3 at, double r, int i) {
        double a = i * 2.39996 + ticks * 0.3;
        return at.add(Math.cos(a) * r, 0.1, Math.sin(a) * r);
    }

    private static void spark(ParticleOptions type, Vec3 at, double dx, double dy, double dz) {
        // Every spawn is dropped once PARTICLES have been used this tick.
        if (level == null || particles >= PARTICLES) return;
        particles++;
        level.addParticle(type, at.x, at.y, at.z, dx, dy, dz);
    }

    /**
     * Plays a sound at most once every 3 ticks per name. Different names are throttled separately,
     * so two pillars erupting together play one launch sound.
     */
    private static void sound(Vec3 at, String name, float volume, float pitch, double range) {
        Long last = SOUNDS.get(name);
        if (last != null && ticks - last < 3) return;
        SOUNDS.put(name, ticks);
        FireSounds.local(at, name, volume, pitch, range);
    }

    /**
     * Builds the fuse path for a new column. The first slot starts at the caster, if loaded and
     * within 96 blocks of the local player; later slots start at the seal's first point. Returns
     * null without a start.
     */
    private static Vec3[] fuse(Seal s, FirePillarVisuals.Pillar v) {
        Vec3 from;
        if (v.index() == 0) {
            Player owner = level.getPlayerByUUID(s.owner);
            from = owner == null || owner.distanceTo(Minecraft.getInstance().player) >= 96 ? null : owner.position();
        } else from = s.shown != null ? s.shown[0] : null;
        if (from == null) return null;
        Vec3 to = v.base();
        double length = horizontal(from, to);
        // About one point every 1.5 blocks, with 1 to 32 segments. A 10-block run gives 7 segments
        // and 8 points.
        int n = Math.clamp((int) Math.ceil(length / 1.5), 1, 32);
        ArrayList<Vec3> points = new ArrayList<>();
        for (int i = 0; i <= n; i++) {
            Vec3 p = from.lerp(to, i / (double) n);
            double y = p.y;
            BlockPos pos = BlockPos.containing(p.x, p.y + 1.5, p.z);
            // Scans four blocks down from 1.5 above each point, within loaded chunks, for a solid
            // block with open space above. It snaps to that block's top and keeps the
            // straight-line height when none is found.
            for (int k = 0; k < 4 && level.hasChunkAt(pos); k++, pos = pos.below()) {
                net.minecraft.world.phys.shapes.VoxelShape shape = level.getBlockState(pos)
                    .getCollisionShape(level, pos);
                if (!shape.isEmpty() && level.getBlockState(pos.above())
                    .getCollisionShape(level, pos.above()).isEmpty()) {
                    y = pos.getY() + shape.max(net.minecraft.core.Direction.Axis.Y);
                    break;
                }
            }
            Vec3 point = new Vec3(p.x, y + 0.05, p.z);
            // When the step from the previous point is more than 1.2 blocks, a corner point at the
            // previous height is added first, so the line climbs or drops as a step instead of a
            // slope.
            if (!points.isEmpty() && Math.abs(points.getLast().y - point.y) > 1.2)
                points.add(new Vec3(point.x, points.getLast().y, point.z));
            points.add(point);
        }
        return points.toArray(Vec3[]::new);
    }

    /**
     * Deterministic pseudo-random value in [0, 1) from bits, i and salt. The top 53 bits of the
     * mixed word become the fraction, so the same pillar always gives the same rocks and embers.
     */
    private static double hash(long bits, int i, int salt) {
        long h = bits * 0x9E3779B97F4A7C15L + i * 0xBF58476D1CE4E5B9L + salt * 0x94D049BB133111EBL;
        h ^= h >>> 31;
        h *= 9202493588570546565L;
        h ^= h >>> 27;
        return (h >>> 11) / (double) (1L << 53);
    }

    /**
     * Fractional part; negative inputs still give values in [0, 1).
     */
    private static double frac(double v) {
        return v - Math.floor(v);
    }

    /**
     * Input is clamped to [0, 1]; fast start, slow finish.
     */
    static double easeOutCubic(double x) {
        double t = 1 - Math.clamp(x, 0, 1);
        return 1 - t * t * t;
    }

    /**
     * Input is clamped to [0, 1]. The curve overshoots 1 before settling, which gives grow() its
     * bounce.
     */
    static double easeOutBack(double x) {
        double t = Math.clamp(x, 0, 1) - 1, c1 = 1.70158, c3 = c1 + 1;
        return 1 + c3 * t * t * t + c1 * t * t;
    }

    /**
     * Hermite ramp from 0 at a to 1 at b. With a = 0.45 and b = 0.75, x = 0.6 gives 0.5.
     */
    static double smoothstep(double a, double b, double x) {
        double t = Math.clamp((x - a) / (b - a), 0, 1);
        return t * t * (3 - 2 * t);
    }

    /**
     * Snapshot for the debug provider: each seal's flags, slots, skip bits, point count and
     * progress; counts of columns and lances; the newest eight stopped cast ids; and the local
     * tick.
     */
    private static Object debug() {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        ArrayList<Map<String, Object>> seals = new ArrayList<>();
        for (Seal s : SEALS.values()) {
            seals.add(Map.of("cast", s.cast.toString(), "flags", s.flags, "slots", s.slots,
                "skipped", s.skipped, "points", s.shown == null ? 0 : s.shown.length,
                "progress", progress(s, 0)));
        }
        result.put("seals", seals);
        result.put("pillars", PILLARS.values().stream().filter(p -> p.value.kind() == 0).count());
        result.put("lances", PILLARS.values().stream().filter(p -> p.value.kind() == 1).count());
        // Reversing insertion order puts the most recently added stops first.
        result.put("stopped", STOPPED.keySet().stream().map(UUID::toString).toList().reversed().stream().limit(8).toList());
        result.put("ticks", ticks);
        return result;
    }
}
