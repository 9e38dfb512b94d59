/*
 * Declares the effect API: play, attachToEntity and attachToBone each return a handle, and the
 * other calls take that handle to stop, pause, move, tune emitters or query an effect.
 */
package dev.arcana.vfx.api;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Plays, attaches and controls visual effects through handles.
 */
public interface VFXService {
	List<String> effects();

	EffectHandle play(String continuumId, EffectTransform transform, EffectOptions options);
	EffectHandle attachToEntity(Entity entity, String continuumId, EffectTransform offset, EffectOptions options);
	EffectHandle attachToBone(LivingEntity entity, String boneName, String continuumId,
			EffectTransform offset, EffectOptions options);

	boolean stop(EffectHandle handle);
	boolean pause(EffectHandle handle, boolean paused);
	boolean updateTransform(EffectHandle handle, EffectTransform transform);
	boolean setParticleParameters(EffectHandle handle, String emitterName, ParticleParameters parameters);
	/**
	 * Returns an Optional, so a handle may yield no snapshot.
	 */
	Optional<EffectSnapshot> status(EffectHandle handle);
}
