/*
 * Single client-side registry of running Photon effects, keyed by instance UUID. The start methods
 * check the current level and a cap of 256 instances before creating a PhotonEffectInstance, and
 * later calls look it up by handle. PhotonClientBootstrap drives tick, frame and clear; each
 * effect that ends is destroyed, and its final snapshot is kept in a bounded recent map, so status
 * can still answer after the effect stops. Every entry point except activeCount and debug requires
 * the client thread.
 */
package dev.arcana.vfx.photon;

import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.fx.FXHelper;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction3;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleRuntime;
import com.mojang.logging.LogUtils;

import dev.arcana.animation.api.BonePoseSource;
import dev.arcana.util.Identifiers;
import dev.arcana.vfx.api.EffectHandle;
import dev.arcana.vfx.api.EffectOptions;
import dev.arcana.vfx.api.EffectSnapshot;
import dev.arcana.vfx.api.EffectTransform;
import dev.arcana.vfx.api.ParticleParameters;
import dev.arcana.vfx.api.VFXService;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class PhotonVFXService implements VFXService {
    public static final PhotonVFXService INSTANCE = new PhotonVFXService();
    /**
     * Insertion order lets tick visit effects oldest first and lets the recent map drop its oldest
     * snapshot first.
     */
    private final Map<UUID, PhotonEffectInstance> active = new LinkedHashMap<>();
    private final Map<UUID, EffectSnapshot> recent = new LinkedHashMap<>();
    private boolean debug;
    /**
     * Each bone instance receives this source when it starts, which is why setBoneSource refuses
     * to replace it while any effect is active.
     */
    private BonePoseSource boneSource;

    private PhotonVFXService() {}

    @Override public List<String> effects() {requireThread(); return FXHelper.listAllFX().stream().map(ResourceLocation::toString).toList();}
    @Override public EffectHandle play(String effectId, EffectTransform transform, EffectOptions options) {return start(null, null, effectId, transform, options);}
    /**
     * Starts a world-fixed effect whose executor uses a RandomSource created from seed; unlike
     * start, it writes no debug log.
     */
    public EffectHandle playSeeded(String effectId, EffectTransform transform, EffectOptions options, long seed) {
        requireThread(); Identifiers.requireId(effectId); ClientLevel level = Minecraft.getInstance().level;
        if (level == null || active.size() >= 256) throw new IllegalStateException("Photon effect capacity is unavailable");
        FX fx = FXHelper.getFX(ResourceLocation.parse(effectId)); if (fx == null || fx.getFxData().objects().isEmpty()) throw new IllegalArgumentException("Missing or empty Photon effect: " + effectId);
        EffectHandle handle = new EffectHandle(UUID.randomUUID(), effectId); active.put(handle.instanceId(), new PhotonEffectInstance(handle, fx, level, null, null, null, transform, options, seed)); return handle;
    }
    /**
     * Plays a caller-supplied FX instead of loading one by id; sceneId only has to pass requireId
     * and becomes the handle's label.
     */
    public EffectHandle playAuthored(String sceneId, FX fx, EffectTransform transform, EffectOptions options) {
        requireThread(); Identifiers.requireId(sceneId); ClientLevel level = Minecraft.getInstance().level;
        if (level == null || active.size() >= 256) throw new IllegalStateException("Photon effect capacity is unavailable");
        EffectHandle handle = new EffectHandle(UUID.randomUUID(), sceneId); active.put(handle.instanceId(), new PhotonEffectInstance(handle, Objects.requireNonNull(fx), level, null, null, null, transform, options)); return handle;
    }
    @Override public EffectHandle attachToEntity(Entity entity, String effectId, EffectTransform transform, EffectOptions options) {
        Objects.requireNonNull(entity, "entity"); return start(entity, null, effectId, transform, options);
    }
    @Override public EffectHandle attachToBone(LivingEntity entity, String bone, String effectId, EffectTransform transform, EffectOptions options) {
        Objects.requireNonNull(entity, "entity");
        // Bone names are 1 to 128 letters, digits, underscores, dots or hyphens: "hand_r" passes,
        // while "" and "left arm" fail.
        if (bone == null || !bone.matches("[a-zA-Z0-9_.-]{1,128}")) throw new IllegalArgumentException("Invalid marker bone name");
        if (boneSource == null) throw new IllegalStateException("No animated bone transform source registered");
        return start(entity, bone, effectId, transform, options);
    }

    public void setBoneSource(BonePoseSource source) {
        requireThread(); if (!active.isEmpty()) throw new IllegalStateException("Cannot replace the bone source during playback");
        boneSource = Objects.requireNonNull(source, "source");
    }

    private EffectHandle start(Entity entity, String bone, String effectId, EffectTransform transform, EffectOptions options) {
        requireThread(); Identifiers.requireId(effectId); Objects.requireNonNull(transform, "transform"); Objects.requireNonNull(options, "options");
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) throw new IllegalStateException("Enter a world before playing effects");
        // An attachment entity must be present in the same client level, or it would end as
        // ENTITY_REMOVED on its first tick.
        if (entity != null && (entity.isRemoved() || entity.level() != level)) throw new IllegalArgumentException("Attachment entity is not in the current client world");
        if (active.size() >= 256) throw new IllegalStateException("Arcana effect instance limit reached (256)");
        FX fx = FXHelper.getFX(ResourceLocation.parse(effectId)); if (fx == null || fx.getFxData().objects().isEmpty()) throw new IllegalArgumentException("Missing or empty Photon effect: " + effectId);
        EffectHandle handle = new EffectHandle(UUID.randomUUID(), effectId);
        // The instance is built before put, so a constructor that throws leaves active unchanged.
        active.put(handle.instanceId(), new PhotonEffectInstance(handle, fx, level, entity, bone, boneSource, transform, options));
        if (debug) LogUtils.getLogger().info("[Arcana] VFX started {} instance={}", effectId, handle.instanceId());
        return handle;
    }

    @Override public boolean stop(EffectHandle handle) {
        // stop destroys the effect and removes it at once, while release leaves it in active until
        // tick sees it finish or 1200 ticks pass.
        requireThread(); PhotonEffectInstance instance = find(handle); if (instance == null) return false;
        finish(instance, EffectSnapshot.EndReason.STOPPED); active.remove(handle.instanceId()); return true;
    }
    public boolean release(EffectHandle handle) {requireThread(); PhotonEffectInstance instance = find(handle); if (instance == null) return false; instance.release(); return true;}
    /**
     * Returns false for an unknown handle or for an effect whose timeline player is not empty.
     */
    @Override public boolean pause(EffectHandle handle, boolean paused) {requireThread(); PhotonEffectInstance instance = find(handle); return instance != null && instance.pause(paused);}
    /**
     * NaN, infinities and values outside 0 to 1 are rejected before any lookup.
     */
    public boolean opacity(EffectHandle handle, float opacity) {requireThread(); if (!Float.isFinite(opacity) || opacity < 0F || opacity > 1F) throw new IllegalArgumentException("Effect opacity must be within 0..1"); PhotonEffectInstance instance = find(handle); if (instance == null) return false; instance.opacity(opacity); return true;}
    @Override public boolean updateTransform(EffectHandle handle, EffectTransform transform) {requireThread(); Objects.requireNonNull(transform, "transform"); PhotonEffectInstance instance = find(handle); if (instance == null) return false; instance.updateTransform(transform); return true;}

    @Override
    public boolean setParticleParameters(EffectHandle handle, String emitterName, ParticleParameters parameters) {
        requireThread(); Objects.requireNonNull(parameters, "parameters"); PhotonEffectInstance instance = find(handle); if (instance == null) return false;
        List<IFXObject> matches = instance.runtime.findObjects(emitterName);
        // The name must match exactly one object, and that object must be a particle emitter; each
        // null field in parameters leaves its current value in place.
        if (matches.size() != 1 || !(matches.getFirst() instanceof ParticleEmitter emitter)) throw new IllegalArgumentException("Expected one particle emitter named " + emitterName);
        ParticleRuntime runtime = emitter.runtime();
        if (parameters.emissionPerTick() != null) runtime.emission.emissionRate.set(NumberFunction.constant(parameters.emissionPerTick()));
        if (parameters.speed() != null) runtime.startSpeed.set(NumberFunction.constant(parameters.speed()));
        if (parameters.lifetimeTicks() != null) runtime.startLifetime.set(NumberFunction.constant(parameters.lifetimeTicks()));
        // A single size is applied to all three axes.
        if (parameters.size() != null) runtime.startSize.set(new NumberFunction3(parameters.size(), parameters.size(), parameters.size()));
        if (parameters.colorArgb() != null) runtime.startColor.set(NumberFunction.color(parameters.colorArgb()));
        return true;
    }

    @Override public Optional<EffectSnapshot> status(EffectHandle handle) {
        requireThread(); PhotonEffectInstance instance = find(handle);
        // A live instance gives a fresh snapshot with a null reason; otherwise the last recorded
        // snapshot is used, and the whole handle must equal the stored one, not just its UUID.
        EffectSnapshot snapshot = instance != null ? instance.snapshot(null) : handle == null ? null : recent.get(handle.instanceId());
        return snapshot == null || !snapshot.handle().equals(handle) ? Optional.empty() : Optional.of(snapshot);
    }

    public void tick() {
        // Nothing ticks while the game is paused, so age, lifetime and the missing-bone count
        // stand still.
        requireThread(); if (Minecraft.getInstance().isPaused()) return;
        Iterator<PhotonEffectInstance> iterator = active.values().iterator();
        while (iterator.hasNext()) {
            PhotonEffectInstance instance = iterator.next(); EffectSnapshot.EndReason reason = instance.tick();
            // Removal goes through the iterator so that the map can be changed during the loop.
            if (reason != null) {finish(instance, reason); iterator.remove();}
        }
    }

    public void clear(EffectSnapshot.EndReason reason) {
        // Each effect is finished, and so recorded in recent, before the map is emptied.
        requireThread(); active.values().forEach(instance -> finish(instance, reason)); active.clear();
    }

    public void frame(DeltaTracker delta) {
        requireThread();
        for (PhotonEffectInstance instance : active.values()) if (instance.bone != null) {
            // Only bone effects need per-frame work; the partial tick follows the entity's frozen
            // state in the level's tick rate manager.
            instance.frame(delta.getGameTimeDeltaPartialTick(!instance.level.tickRateManager().isEntityFrozen(instance.entity)));
        }
    }

    public int activeCount() {return active.size();}
    public void debug(boolean value) {debug = value;}

    private void finish(PhotonEffectInstance instance, EffectSnapshot.EndReason reason) {
        // After the 129th snapshot is stored, the oldest entry is dropped, keeping at most 128.
        instance.runtime.destroy(true); recent.put(instance.handle.instanceId(), instance.snapshot(reason));
        while (recent.size() > 128) recent.remove(recent.keySet().iterator().next());
        if (debug) LogUtils.getLogger().info("[Arcana] VFX ended {} reason={}", instance.handle.instanceId(), reason);
    }

    private PhotonEffectInstance find(EffectHandle handle) {
        PhotonEffectInstance instance = handle == null ? null : active.get(handle.instanceId());
        // Returns null when the stored handle differs from the given one, even if their UUIDs
        // match.
        return instance == null || !instance.handle.equals(handle) ? null : instance;
    }

    private static void requireThread() {if (!Minecraft.getInstance().isSameThread()) throw new IllegalStateException("VFXService must run on the Minecraft client thread");}
}
