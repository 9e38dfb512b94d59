/*
 * Tracks visual effects pinned to an entity's bones during an animation playback and stops them
 * when that playback ends, so neither service has to know about the other. The constructor
 * subscribes to the animation service's end events. attach records each new effect handle under
 * its playback, stop removes and stops that list, and close unsubscribes and then stops every
 * effect still recorded. The end-event callback and the public methods all share one plain HashMap
 * that has no locking.
 */
package dev.arcana.integration;

import dev.arcana.animation.api.AnimationService;
import dev.arcana.animation.api.PlaybackHandle;
import dev.arcana.vfx.api.EffectHandle;
import dev.arcana.vfx.api.EffectOptions;
import dev.arcana.vfx.api.EffectTransform;
import dev.arcana.vfx.api.VFXService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

/** Keeps Animation and Photon composable without creating a dependency between them. */
public final class AnimationVFXBindings implements AutoCloseable {
	private final AnimationService animations;
	private final VFXService effects;
	/**
	 * An entry is created on the first attach for a playback, removed by stop, and emptied for all
	 * playbacks by close.
	 */
	private final Map<PlaybackHandle, List<EffectHandle>> attached = new HashMap<>();
	private final AutoCloseable subscription;

	public AnimationVFXBindings(AnimationService animations, VFXService effects) {
		this.animations = animations;
		this.effects = effects;
		// The returned subscription is kept so close can detach the listener. Each ended playback
		// stops the effects attached to it.
		this.subscription = animations.events().onEnded(event -> stop(event.handle()));
	}

	public EffectHandle attach(PlaybackHandle playback, LivingEntity entity, String bone, String effectId,
			EffectTransform transform, EffectOptions options) {
		// Effects are only recorded against a playback that belongs to this entity and is still
		// playing.
		if (!playback.entityId().equals(entity.getUUID()) || !animations.isPlaying(playback))
			throw new IllegalArgumentException("Attachment must belong to an active playback on this entity");
		List<EffectHandle> handles = attached.computeIfAbsent(playback, ignored -> new ArrayList<>());
		// Drops handles whose effect is no longer playing or has no status at all, since an empty
		// Optional counts as finished. This way the cap below counts only effects that are still
		// live.
		handles.removeIf(handle -> effects.status(handle).map(status -> !status.playing()).orElse(true));
		// With 32 effects still playing, the 33rd attach throws before any effect is started.
		if (handles.size() >= 32) throw new IllegalStateException("Too many effects attached to one playback");
		EffectHandle handle = effects.attachToBone(entity, bone, effectId, transform, options);
		handles.add(handle);
		return handle;
	}

	public void stop(PlaybackHandle playback) {
		List<EffectHandle> handles = attached.remove(playback);
		// Null means nothing was attached or the list was already stopped, so calling stop again
		// does nothing.
		if (handles != null) handles.forEach(effects::stop);
	}

	@Override
	public void close() throws Exception {
		// Unsubscribing first keeps an end event from calling stop while the map is being walked
		// and cleared.
		subscription.close();
		attached.values().forEach(handles -> handles.forEach(effects::stop));
		attached.clear();
	}
}
