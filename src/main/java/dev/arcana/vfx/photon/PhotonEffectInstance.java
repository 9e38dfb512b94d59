/*
 * Wraps one Photon FX runtime as a placed effect and also serves as its executor, so Photon asks
 * it for the level, the random source and pose updates. The constructor applies loop and
 * simulation-space overrides, then emits at once unless the effect follows a bone; a bone effect
 * waits for the first frame where its bone pose is available. World and entity effects compute
 * their pose in updatePose, bone effects in frame, and both send only changed values to the
 * runtime root through applyPose. The service calls tick once per client tick, and it returns an
 * end reason or null to keep running.
 */
package dev.arcana.vfx.photon;

import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.fx.FXRuntime;
import com.lowdragmc.photon.client.fx.IEffectExecutor;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.client.gameobject.emitter.Emitter;
import com.lowdragmc.photon.client.gameobject.emitter.IParticleEmitter;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleConfig;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;

import dev.arcana.animation.api.BonePoseSource;
import dev.arcana.vfx.api.EffectHandle;
import dev.arcana.vfx.api.EffectOptions;
import dev.arcana.vfx.api.EffectSnapshot;
import dev.arcana.vfx.api.EffectTransform;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

final class PhotonEffectInstance implements IEffectExecutor {
    final EffectHandle handle;
    final FXRuntime runtime;
    final Level level;
    final Entity entity;
    final EffectOptions options;
    final String bone;
    final BonePoseSource boneSource;
    /**
     * position, rotation and scale hold the resolved pose; the local fields hold the caller's
     * offset, applied relative to the origin, the entity or the bone.
     */
    final Vector3f position = new Vector3f();
    final Quaternionf rotation = new Quaternionf();
    final Vector3f scale = new Vector3f(1F);
    final Vector3f localPosition = new Vector3f();
    final Quaternionf localRotation = new Quaternionf();
    final Vector3f localScale = new Vector3f(1F);
    /**
     * The applied fields mirror what was last sent to runtime.root, so components that have not
     * changed are not sent again.
     */
    private final Vector3f rotatedOffset = new Vector3f(), appliedPosition = new Vector3f(), appliedScale = new Vector3f();
    private final Quaternionf appliedRotation = new Quaternionf();
    /**
     * boneSeenSinceTick is set by any frame with a ready bone and cleared by each tick, which
     * counts the ticks without one in missingBoneTicks.
     */
    private boolean applied, emitted, boneReady, boneSeenSinceTick;
    private int missingBoneTicks;
    int age;
    boolean paused;
    private boolean released;
    private int releasedAge;
    /**
     * Holds each emitter's colour from before the first opacity call, so opacity scales that
     * colour instead of compounding: 0.5 followed by 0.5 leaves alpha at half, not a quarter.
     */
    private final Map<IParticleEmitter, Vector4f> authoredColors = new IdentityHashMap<>();
    /**
     * Null when no seed is given; getRandomSource then falls back to the executor's default.
     */
    private final RandomSource seededRandom;

    PhotonEffectInstance(EffectHandle handle, FX fx, Level level, Entity entity, String bone, BonePoseSource boneSource, EffectTransform transform, EffectOptions options) {
        this(handle, fx, level, entity, bone, boneSource, transform, options, null);
    }

    PhotonEffectInstance(EffectHandle handle, FX fx, Level level, Entity entity, String bone, BonePoseSource boneSource, EffectTransform transform, EffectOptions options, Long seed) {
        this.handle = handle; this.level = level; this.entity = entity; this.options = options; this.bone = bone; this.boneSource = boneSource; this.seededRandom = seed == null ? null : RandomSource.create(seed);
        runtime = fx.createRuntime(options.simulationSpace() != EffectOptions.SimulationSpace.AUTHORED);
        for (IFXObject object : runtime.fxData.objects()) {
            if (object instanceof ParticleEmitter particle) {
                // A non-AUTHORED space forces each particle emitter to Local or World; any other
                // emitter type rejects a loop or space override with an exception, and the
                // exception aborts construction.
                if (options.simulationSpace() != EffectOptions.SimulationSpace.AUTHORED) particle.config.setSimulationSpace(options.simulationSpace() == EffectOptions.SimulationSpace.LOCAL ? ParticleConfig.Space.Local : ParticleConfig.Space.World);
            } else if (object instanceof Emitter && (options.loop() != EffectOptions.LoopMode.AUTHORED || options.simulationSpace() != EffectOptions.SimulationSpace.AUTHORED)) {
                throw new UnsupportedOperationException("Loop/space overrides currently support particle emitters; use authored settings for other emitter types");
            }
        }
        updateTransform(transform);
        // Bone effects are not emitted here, because their pose is unknown until frame copies the
        // bone.
        if (bone == null) emit();
    }

    private void emit() {
        runtime.emit(this); emitted = true;
        // Looping is set on each particle emitter's runtime after emitting; AUTHORED leaves the
        // effect's own setting.
        for (IFXObject object : runtime.fxData.objects()) if (object instanceof ParticleEmitter particle && options.loop() != EffectOptions.LoopMode.AUTHORED) particle.runtime().looping.set(options.loop() == EffectOptions.LoopMode.LOOP);
        applyState();
    }

    public Level getLevel() {return level;}
    @Override public RandomSource getRandomSource() {return seededRandom == null ? IEffectExecutor.super.getRandomSource() : seededRandom;}

    void updateTransform(EffectTransform transform) {
        localPosition.set((float) transform.position().x, (float) transform.position().y, (float) transform.position().z);
        localRotation.set(transform.rotation()); localScale.set(transform.scale());
        updatePose(1F);
    }

    /**
     * Returns at once for bone effects. A living entity turns the offset by its interpolated body
     * yaw with no pitch, while other entities also pitch; for example, offset (0,0,1) on an entity
     * at yaw 90° becomes about (-1,0,0). The local rotation is applied after the entity rotation,
     * and scale is never affected by the entity.
     */
    void updatePose(float partialTick) {
        if (bone != null) return;
        if (entity == null) {
            position.set(localPosition); rotation.set(localRotation);
        } else {
            float yaw = (entity instanceof LivingEntity living ? Mth.rotLerp(partialTick, living.yBodyRotO, living.yBodyRot) : Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot())) * Mth.DEG_TO_RAD;
            float pitch = entity instanceof LivingEntity ? 0F : Mth.lerp(partialTick, entity.xRotO, entity.getXRot()) * Mth.DEG_TO_RAD;
            rotation.rotationYXZ(-yaw, pitch, 0F); rotation.transform(localPosition, rotatedOffset);
            position.set((float) Mth.lerp(partialTick, entity.xo, entity.getX()), (float) Mth.lerp(partialTick, entity.yo, entity.getY()), (float) Mth.lerp(partialTick, entity.zo, entity.getZ())).add(rotatedOffset);
            rotation.mul(localRotation);
        }
        scale.set(localScale); applyPose();
    }

    void frame(float partialTick) {
        if (bone == null) return;
        // The cast holds because bone effects are only started through attachToBone, which takes a
        // LivingEntity; copyBonePose fills position, rotation and scale and reports whether the
        // bone was available.
        boneReady = boneSource.copyBonePose((LivingEntity) entity, bone, partialTick, position, rotation, scale);
        if (boneReady) {
            boneSeenSinceTick = true;
            // The offset is scaled by the bone scale and then rotated, so it stays fixed in the
            // bone's frame: at bone scale 2, offset (0,1,0) lands 2 units along the bone's up
            // axis.
            rotatedOffset.set(localPosition).mul(scale); rotation.transform(rotatedOffset); position.add(rotatedOffset);
            rotation.mul(localRotation); scale.mul(localScale); applyPose(); if (!emitted) emit();
        }
        // This also runs when the pose is missing, so a bone that disappears hides the effect and
        // freezes its time.
        applyState();
    }

    private void applyPose() {
        // Uses exact float equality, so any change, however small, is sent.
        if (!applied || !position.equals(appliedPosition)) runtime.root.updatePos(appliedPosition.set(position));
        if (!applied || !rotation.equals(appliedRotation)) runtime.root.updateRotation(appliedRotation.set(rotation));
        if (!applied || !scale.equals(appliedScale)) runtime.root.updateScale(appliedScale.set(scale));
        applied = true;
    }

    private void applyState() {
        boolean ready = bone == null || boneReady;
        // A time scale of 0 freezes the effect while it is paused or still waiting for its bone.
        runtime.root.setSelfVisible(ready); runtime.root.setSelfTimeScale(paused || !ready ? 0F : 1F);
    }

    /**
     * Per-tick updates react only to the root object, while per-frame updates react to every
     * object; both go through updatePose.
     */
    public void updateFXObjectTick(IFXObject object) {if (object == runtime.root) updatePose(1F);}
    public void updateFXObjectFrame(IFXObject object, float partialTicks) {updatePose(partialTicks);}

    /**
     * The checks run in a fixed order: level, entity, missing bone, release, completion, engine
     * clear, lifetime. Age counts only unpaused ticks, so lifetimeTicks 100 ends the effect on the
     * 100th unpaused tick; a value of 0 or less means no limit.
     */
    EffectSnapshot.EndReason tick() {
        if (Minecraft.getInstance().level != level) return EffectSnapshot.EndReason.LEVEL_UNLOADED;
        if (entity != null && (entity.isRemoved() || entity.level() != level || entity instanceof LivingEntity living && !living.isAlive())) return EffectSnapshot.EndReason.ENTITY_REMOVED;
        // After 40 consecutive ticks with no ready frame, the effect ends as BONE_UNAVAILABLE.
        if (bone != null) {missingBoneTicks = boneSeenSinceTick ? 0 : missingBoneTicks + 1; boneSeenSinceTick = false; if (missingBoneTicks >= 40) return EffectSnapshot.EndReason.BONE_UNAVAILABLE;}
        // A released effect waits for its runtime to finish, for at most 1200 ticks, and then
        // reports STOPPED.
        if (released) return runtime.isFinished() || ++releasedAge > 1200 ? EffectSnapshot.EndReason.STOPPED : null;
        if (emitted && runtime.isFinished()) return EffectSnapshot.EndReason.COMPLETED;
        if (emitted && !runtime.isValid()) return EffectSnapshot.EndReason.ENGINE_CLEARED;
        if (!paused) age++;
        return options.lifetimeTicks() > 0 && age >= options.lifetimeTicks() ? EffectSnapshot.EndReason.LIFETIME : null;
    }

    /**
     * Repeat calls do nothing; this destroy passes false, whereas the service's finish passes
     * true.
     */
    void release() {if (!released) {released = true; runtime.destroy(false);}}
    /**
     * Returns false and changes nothing when the runtime's timeline player is not empty.
     */
    boolean pause(boolean value) {if (!runtime.timelinePlayer.isEmpty()) return false; paused = value; applyState(); return true;}

    void opacity(float value) {
        for (IFXObject object : runtime.fxData.objects()) if (object instanceof IParticleEmitter emitter) {
            Vector4f base = authoredColors.computeIfAbsent(emitter, ignored -> new Vector4f(emitter.getRGBAColor()));
            emitter.setRGBAColor(new Vector4f(base.x, base.y, base.z, base.w * value));
        }
    }

    EffectSnapshot snapshot(EffectSnapshot.EndReason reason) {
        // A null reason means the effect is still live; the attachment reads "world",
        // "entity:<uuid>" or "entity:<uuid>/bone:<name>".
        return new EffectSnapshot(handle, reason == null, paused, age, bone == null || boneReady, entity == null ? "world" : "entity:" + entity.getUUID() + (bone == null ? "" : "/bone:" + bone), new EffectTransform(new Vec3(position.x, position.y, position.z), rotation, scale), reason);
    }
}
