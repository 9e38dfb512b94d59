/*
 * Presents server-synchronized ability casts on the client. State packets arrive at state(), are
 * filtered by per-instance revision, and update or create Active entries that own an animation
 * playback, an optional outgoing playback and a charge VFX handle. tick() counts down lingering
 * entries, drops casts whose caster is gone and calls update() to start playback and attach or
 * remove charge effects. Ray packets are deduplicated in ray(), queued, and drawn by frame() as
 * beam, impact and sound. The maps, the ray queue and the bone scratch vectors are plain mutable
 * fields shared by every method, and clear() discards all of them.
 */
package dev.arcana.ability.client;

import com.mojang.logging.LogUtils;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.api.AbilityState;
import dev.arcana.animation.api.AnimationOptions;
import dev.arcana.animation.api.PlaybackHandle;
import dev.arcana.animation.api.PlaybackSnapshot;
import dev.arcana.animation.events.AnimationCue;
import dev.arcana.animation.pal.PalAnimationService;
import dev.arcana.integration.ClientPresentationBridge;
import dev.arcana.magic.antimagic.AntiMagic;
import dev.arcana.magic.cosmic.CosmicBalance;
import dev.arcana.magic.fire.FireSpells;
import dev.arcana.magic.king.KingBalance;
import dev.arcana.magic.meteor.MeteorBalance;
import dev.arcana.magic.pressure.PressureBalance;
import dev.arcana.network.AbilityPackets;
import dev.arcana.vfx.api.EffectHandle;
import dev.arcana.vfx.api.EffectOptions;
import dev.arcana.vfx.api.EffectSnapshot;
import dev.arcana.vfx.api.EffectTransform;
import dev.arcana.vfx.photon.PhotonVFXService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A single shared instance with no locking; every field below is read and written by the public
 * methods without synchronization.
 */
public final class ClientAbilityRuntime {
    public static final ClientAbilityRuntime INSTANCE = new ClientAbilityRuntime();

    private static final PalAnimationService ANIMATIONS = PalAnimationService.INSTANCE;
    private static final PhotonVFXService VFX = PhotonVFXService.INSTANCE;
    /**
     * Keyed by cast instance, so one caster can have several entries at once; latest() picks among
     * them by highest revision.
     */
    private final Map<UUID, Active> active = new HashMap<>();
    /**
     * Keyed by caster, so each caster holds at most one lingering entry; a newer one replaces and
     * blends out the older.
     */
    private final Map<UUID, Active> lingering = new HashMap<>();
    private static final int LINGER_TICKS = 5;
    /**
     * Insertion-ordered, so the cap in state() evicts the instance first seen, not the one least
     * recently updated.
     */
    private final Map<UUID, Long> revisions = new LinkedHashMap<>();
    /**
     * Holds "instance:eventIndex" keys so a repeated ray event is shown once; capped at 512 with
     * the oldest key evicted.
     */
    private final LinkedHashSet<String> raysSeen = new LinkedHashSet<>();
    /**
     * Filled by ray() and drained by frame(); once 128 rays are queued, further rays are dropped
     * until the next frame.
     */
    private final List<AbilityPackets.Ray> pendingRays = new ArrayList<>();
    /**
     * Scratch outputs for copyBonePose in frame(), overwritten for each ray instead of allocated.
     */
    private final Vector3f bonePosition = new Vector3f();
    private final Quaternionf boneRotation = new Quaternionf();
    private final Vector3f boneScale = new Vector3f();

    private ClientAbilityRuntime() {}

    /** The local player's latest active cast, or the zero UUID when there is none. */
    public UUID localInstance() {
        LocalPlayer player = Minecraft.getInstance().player;
        // A null ability matches casts of any ability.
        Active entry = player == null ? null : latest(player.getUUID(), null);
        return entry == null ? new UUID(0, 0) : entry.state.instance();
    }

    /**
     * The caster's latest active cast; falls back to a completed looping cast
     * that is still lingering for a few ticks.
     */
    public AbilityPackets.State current(UUID caster) {
        Active entry = latest(caster, null);
        if (entry == null) entry = this.lingering.get(caster);
        return entry == null ? null : entry.state;
    }

    /** Server-synchronized presentation clock, interpolated between ability ticks. */
    public float clock(AbilityPackets.State state) {
        return time(state);
    }

    /**
     * Scans every active entry on each call; the caster must match, and the ability must too
     * unless it is null.
     */
    private Active latest(UUID caster, String ability) {
        return this.active.values().stream()
                .filter(e -> e.state.caster().equals(caster) && (ability == null || ability.equals(e.state.ability())))
                .max(Comparator.comparingLong(e -> e.state.revision()))
                .orElse(null);
    }

    /**
     * Unlike current(UUID), this never falls back to a lingering cast.
     */
    public AbilityPackets.State current(UUID caster, String ability) {
        Active e = latest(caster, ability);
        return e == null ? null : e.state;
    }

    public void state(AbilityPackets.State message) {
        // Unknown instances default to -1, so their first revision of 0 or more is accepted; for
        // example, with 3 stored, a late revision 2 or a repeated 3 is ignored.
        if (message.revision() <= this.revisions.getOrDefault(message.instance(), -1L)) return;
        // Beyond 4096 tracked instances the oldest is forgotten, so a stale packet for it would be
        // accepted again.
        this.revisions.put(message.instance(), message.revision());
        while (this.revisions.size() > 4096) this.revisions.remove(this.revisions.keySet().iterator().next());

        Active prior = this.active.get(message.instance());
        // A terminal state removes the cast; terminal packets for casts never seen here change
        // nothing except the stored revision.
        if (message.state().terminal()) {
            if (prior != null) {
                this.active.remove(message.instance());
                // Only a COMPLETED looping cast whose animation tick reached its duration lingers,
                // for example tick 40 of duration 40; a cancelled or shorter cast is blended out
                // at once.
                if (message.state() == AbilityState.COMPLETED
                        && prior.state.visuals().loopAnimation() && message.animationTick() >= message.duration()) {
                    prior.state = message;
                    prior.lingerTicks = LINGER_TICKS;
                    Active replaced = this.lingering.put(message.caster(), prior);
                    if (replaced != null) stop(replaced, true);
                } else {
                    stop(prior, true);
                }
            }
            return;
        }

        // Same instance: only the state is replaced, and the existing playback and charge handles
        // are kept.
        if (prior != null && prior.state.instance().equals(message.instance())) {
            prior.state = message;
        } else {
            // With no active entry for this instance, a lingering cast of the same caster is the
            // candidate to hand its playback on.
            boolean finished = prior == null;
            Active previous = finished ? this.lingering.remove(message.caster()) : prior;
            if (previous != null && continues(previous, message)) {
                // Keep the previous cast's looping playback running for the new cast.
                previous.state = message;
                prior = previous;
                // Moving the opening playback to outgoing clears playback, so update() starts the
                // main animation and cancels the held opening pose then.
                if (previous.opening && !message.opening()) {
                    previous.outgoing = previous.playback;
                    previous.playback = null;
                    previous.opening = false;
                }
            } else {
                // A lingering predecessor is blended out; a replaced active one is passed blend
                // false.
                if (previous != null) stop(previous, finished);
                prior = new Active(message);
            }
            this.active.put(message.instance(), prior);
        }
        try {
            update(prior);
            // Speed is clamped, so a server speed of 6 plays at 4 and 0.05 at 0.1.
            if (prior.playback != null && ANIMATIONS.isPlaying(prior.playback)) {
                ANIMATIONS.setSpeed(prior.playback, Math.clamp(message.speed(), 0.1F, 4.0F));
                if (!message.visuals().loopAnimation()) {
                    // Example: expected 20 with the playback at 16 differs by 4 and seeks to 20,
                    // while 18 is left alone; once expected reaches the duration no seek happens.
                    float expected = time(message);
                    // orElseThrow throws a RuntimeException when no snapshot exists, which the
                    // catch below handles like any other failure.
                    PlaybackSnapshot current = ANIMATIONS.status(prior.playback).orElseThrow();
                    // Snap to the server clock only on large drift.
                    if (expected < message.duration()
                            && Math.abs(current.animationTicks() - expected) > 3f) {
                        ANIMATIONS.seek(prior.playback, expected);
                    }
                }
            }
        } catch (RuntimeException failure) {
            // The revision stays recorded, so the same packet cannot restart the failed cast.
            failed(prior, failure);
            this.active.remove(message.instance());
        }
    }

    /**
     * Reacts only to VFX cues from a tracked playback whose name equals the cast's charge event,
     * so the charge effect can be attached at that point in the animation.
     */
    public void cue(AnimationCue cue) {
        if (cue.playback() == null || cue.type() != AnimationCue.Type.VFX) return;
        Active entry = this.active.values().stream().filter(e -> cue.playback().equals(e.playback)).findFirst().orElse(null);
        if (entry != null && cue.playback().equals(entry.playback) && cue.name().equals(entry.state.visuals().chargeEvent()))
            try {
                update(entry);
            } catch (RuntimeException failure) {
                failed(entry, failure);
            }
    }

    /**
     * Does nothing while there is no level or the game is paused, so linger and missing-caster
     * counts only advance on running ticks.
     */
    public void tick() {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.isPaused()) return;
        Iterator<Active> iterator = this.lingering.values().iterator();
        while (iterator.hasNext()) {
            Active entry = iterator.next();
            // With LINGER_TICKS of 5, the entry counts down 4, 3, 2, 1, 0 and is blended out on
            // the fifth running tick.
            if (--entry.lingerTicks <= 0) {
                stop(entry, true);
                iterator.remove();
            }
        }
        iterator = this.active.values().iterator();
        while (iterator.hasNext()) {
            Active entry = iterator.next();
            try {
                Entity entity = client.level.getEntity(entry.state.entityId());
                // Entity ids can point at a different or dead entity, so the living player must
                // also carry the caster's UUID.
                if (!(entity instanceof AbstractClientPlayer player) || !entity.getUUID().equals(entry.state.caster()) || !player.isAlive()) {
                    // Drop the cast after 100 ticks without its living caster.
                    if (++entry.missingEntityTicks > 100) {
                        stop(entry, false);
                        iterator.remove();
                    }
                    continue;
                }
                // Resetting here means the 100-tick limit needs consecutive ticks without the
                // caster.
                entry.missingEntityTicks = 0;
                update(entry);
            } catch (RuntimeException failure) {
                failed(entry, failure);
                iterator.remove();
            }
        }
    }

    /**
     * Returns quietly when the caster entity is not the expected player, leaving the entry for
     * tick() to age out.
     */
    private void update(Active entry) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !(level.getEntity(entry.state.entityId()) instanceof AbstractClientPlayer player) || !player.getUUID().equals(entry.state.caster()))
            return;
        float clock = time(entry.state);
        // Playback is created only while none exists and the clock is before the duration; the
        // magicule-charge case in effortless() never gets one.
        if (entry.playback == null && clock < entry.state.duration() && !effortless(entry.state)) {
            ANIMATIONS.register(entry.state.animation());
            AbilityDefinition.Presentation visuals = entry.state.visuals();
            // The opening pose is used only when the state asks for it and the visuals define one.
            entry.opening = entry.state.opening() && !visuals.opening().isEmpty();
            // These abilities use shorter blend-in and blend-out times.
            boolean fastBlend = entry.state.ability().equals("arcana:fireball")
                    || FireSpells.fastBlend(entry.state.ability())
                    || entry.state.ability().equals("arcana:air_slashes");
            if (entry.outgoing != null) ANIMATIONS.cancel(entry.outgoing);
            // Each cast gets its own layer named by instance; an opening is held and never looped,
            // and blends are 1 in and 2 out for the fast abilities, 4 and 4 otherwise, with 8 out
            // for an opening.
            entry.playback = ANIMATIONS.play(player,
                    entry.opening ? visuals.opening() : entry.state.animation().id(),
                    AnimationOptions.builder()
                            .layer("arcana:abilities/" + entry.state.instance())
                            .priority(1000).speed(Math.clamp(entry.state.speed(), 0.1F, 4.0F))
                            .rootMotion(entry.state.rootMotion()).loop(visuals.loopAnimation() && !entry.opening)
                            .hold(entry.opening).blendIn(fastBlend ? 1 : 4).blendOut(entry.opening ? 8 : fastBlend ? 2 : 4).build());
            entry.outgoing = null;
            // Seeking to the interpolated clock lets a cast first seen partway through start at
            // the right frame.
            if (clock > 0) ANIMATIONS.seek(entry.playback, clock);
        }

        // True only for abilities not excluded below and while the clock is in [chargeTick,
        // releaseTick); with 5 and 15, clock 4.9 and 15 are outside and 5 is inside.
        boolean charging = !FireSpells.ownsCharge(entry.state.ability())
                && !entry.state.ability().equals("arcana:earth_prison")
                && !entry.state.ability().equals("arcana:fireball")
                && !entry.state.ability().equals("arcana:tornado")
                && !entry.state.ability().equals("arcana:summon_player")
                && !entry.state.ability().equals("arcana:rift_travel")
                && !entry.state.ability().equals("arcana:explosion_shot")
                && !entry.state.ability().equals("arcana:beaming_sky")
                && !entry.state.ability().equals("arcana:thunder_storm")
                && !MeteorBalance.isSpell(entry.state.ability())
                && !entry.state.ability().equals("arcana:earth_spike")
                && !entry.state.ability().equals("arcana:homing_light")
                && !entry.state.ability().equals("arcana:magicule_charge")
                && !PressureBalance.SPELLS.contains(entry.state.ability())
                && !CosmicBalance.SPELLS.contains(entry.state.ability())
                && !entry.state.ability().equals("arcana:cavern_illumination")
                && !entry.state.ability().equals("arcana:phoenix_mark")
                && !entry.state.ability().equals("arcana:butterfly_aegis")
                && !entry.state.ability().equals("arcana:telekinesis")
                && !entry.state.ability().equals("arcana:gale_pulse")
                && !entry.state.ability().equals("arcana:cultivation_chamber")
                && !KingBalance.SPELLS.contains(entry.state.ability())
                && !AntiMagic.isTechnique(entry.state.ability())
                && clock >= entry.state.chargeTick() && clock < entry.state.releaseTick();
        // A charge that ended because its bone was unavailable is forgotten so a later update can
        // attach it again.
        if (entry.charge != null && VFX.status(entry.charge)
                .map(snapshot -> snapshot.endReason() == EffectSnapshot.EndReason.BONE_UNAVAILABLE)
                .orElse(false)) entry.charge = null;
        // Attaching requires a playing animation, because the effect is bound to that playback and
        // the marker bone.
        if (charging && entry.charge == null && entry.playback != null && ANIMATIONS.isPlaying(entry.playback))
            entry.charge = ClientPresentationBridge.bindings().attach(entry.playback, player, entry.state.visuals().marker(), entry.state.visuals().charge(), EffectTransform.identity(), EffectOptions.authored());
        else if (!charging && entry.charge != null) {
            VFX.stop(entry.charge);
            entry.charge = null;
        }
    }

    /** Terminal states keep their final tick; otherwise extrapolate at most 40 ticks past the server update. */
    private static float time(AbilityPackets.State state) {
        // Example: animationTick 10, speed 1.5, serverTick 100 and game time 104 give 10 + 4 × 1.5
        // = 16, capped at the duration; a game time below serverTick counts as 0 elapsed.
        ClientLevel level = Minecraft.getInstance().level;
        if (state.state().terminal()) return Math.min(state.duration(), state.animationTick());
        long elapsed = level == null ? 0L : Math.clamp(level.getGameTime() - state.serverTick(), 0, 40);
        return Math.min(state.duration(), state.animationTick() + elapsed * state.speed());
    }

    /**
     * Dedupes per instance and event index, so replays of one ray are ignored even if the cast is
     * unknown.
     */
    public void ray(AbilityPackets.Ray message) {
        String key = message.instance() + ":" + message.eventIndex();
        if (!this.raysSeen.add(key)) return;
        while (this.raysSeen.size() > 512) this.raysSeen.remove(this.raysSeen.iterator().next());
        // The ray marks the release; stop the cast's charge effect.
        Active entry = this.active.get(message.instance());
        if (entry != null && entry.state.instance().equals(message.instance()) && entry.charge != null) {
            VFX.stop(entry.charge);
            entry.charge = null;
        }
        // Queued whether or not the cast is tracked here; only the charge stop above needs the
        // active entry.
        if (this.pendingRays.size() < 128) this.pendingRays.add(message);
    }

    /**
     * Runs each frame; rays queued since the last frame are drawn once and then discarded.
     */
    public void frame(DeltaTracker delta) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || this.pendingRays.isEmpty()) return;
        for (AbilityPackets.Ray ray : this.pendingRays)
            try {
                Vec3 origin = ray.origin();
                Player player = client.level.getPlayerByUUID(ray.caster());
                // When the caster's marker bone pose is available at this partial tick, it
                // replaces the packet origin, so the beam starts at the animated hand or marker.
                if (player != null && ANIMATIONS.copyBonePose(player, ray.marker(), delta.getGameTimeDeltaPartialTick(!client.level.tickRateManager().isEntityFrozen(player)), this.bonePosition, this.boneRotation, this.boneScale))
                    origin = new Vec3(this.bonePosition.x, this.bonePosition.y, this.bonePosition.z);
                Vec3 direction = ray.end().subtract(origin);
                double length = direction.length();
                // Near-zero lengths are skipped to avoid dividing by zero when normalizing; the
                // impact and sound still play.
                if (length > 0.001D) {
                    // The beam is authored along +Z, rotated onto the ray and stretched on Z; a
                    // ray from (0,0,0) to (0,0,5) keeps identity rotation with Z scale 5.
                    Quaternionf rotation = new Quaternionf().rotationTo(
                            new Vector3f(0, 0, 1),
                            new Vector3f((float) (direction.x / length), (float) (direction.y / length), (float) (direction.z / length)));
                    VFX.play(ray.beam(), new EffectTransform(origin, rotation, new Vector3f(1, 1, (float) length)), EffectOptions.lasting(6));
                }
                if (ray.hit()) VFX.play(ray.impact(), EffectTransform.at(ray.end()), EffectOptions.authored());
                // Unknown sound ids yield no sound; volume is 0.7, with pitch 1 for bolt_release
                // and 1.5 for all others.
                SoundEvent sound = BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse(ray.sound()));
                if (sound != null)
                    client.level.playLocalSound(origin.x, origin.y, origin.z, sound, SoundSource.PLAYERS, .7f, ray.sound().equals("arcana:bolt_release") ? 1f : 1.5f, false);
            } catch (RuntimeException failure) {
                LogUtils.getLogger().error("[Arcana] Ability ray presentation failed", failure);
            }
        // Cleared even after failures, so a failed ray is logged once and never retried.
        this.pendingRays.clear();
    }

    private static boolean effortless(AbilityPackets.State state) {
        // Magicule charge at tier 1 or higher plays no cast animation.
        return state.tier() >= 1 && state.ability().equals("arcana:magicule_charge");
    }

    /**
     * Handover is allowed only into a non-opening state of the same looping ability whose playback
     * is still playing.
     */
    private static boolean continues(Active previous, AbilityPackets.State next) {
        return !next.opening() && previous.state.visuals().loopAnimation() && previous.state.ability().equals(next.ability())
                && previous.playback != null && ANIMATIONS.isPlaying(previous.playback);
    }

    /**
     * blend chooses cancel over stop for the main playback; outgoing is always cancelled and the
     * charge effect always stopped.
     */
    private static void stop(Active entry, boolean blend) {
        if (entry.playback != null) {
            if (blend) ANIMATIONS.cancel(entry.playback);
            else ANIMATIONS.stop(entry.playback);
        }
        if (entry.outgoing != null) ANIMATIONS.cancel(entry.outgoing);
        if (entry.charge != null) VFX.stop(entry.charge);
    }

    /**
     * Stops without blend before logging, so a broken cast leaves no animation or effect running.
     */
    private static void failed(Active entry, RuntimeException failure) {
        stop(entry, false);
        LogUtils.getLogger().error("[Arcana] Ability presentation failed for {}", entry.state.ability(), failure);
    }

    /**
     * Stops every cast without blend and forgets revision and ray history, so later packets for
     * old instances are accepted again.
     */
    public void clear() {
        this.active.values().forEach(entry -> stop(entry, false));
        this.lingering.values().forEach(entry -> stop(entry, false));
        this.active.clear();
        this.lingering.clear();
        this.revisions.clear();
        this.pendingRays.clear();
        this.raysSeen.clear();
    }

    /**
     * Per-cast presentation state: the latest accepted packet plus the handles it currently owns.
     */
    private static final class Active {
        AbilityPackets.State state;
        PlaybackHandle playback;
        EffectHandle charge;
        /**
         * Consecutive running ticks without a valid caster; the cast is dropped after 100.
         */
        int missingEntityTicks;
        /**
         * Remaining ticks while in the lingering map; unused while active.
         */
        int lingerTicks;
        /**
         * True while the held opening pose is playing instead of the main animation.
         */
        boolean opening;
        /**
         * The opening playback being replaced; cancelled when update() starts the next playback,
         * or by stop().
         */
        PlaybackHandle outgoing;
        Active(AbilityPackets.State state) { this.state = state; }
    }
}
