package dev.arcana.animation.api;

import dev.arcana.animation.events.AnimationEventRouter;

import java.util.Collection;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;

/**
 * Plays registered animations on entities and controls them through handles. Control methods
 * return false rather than throw when the handle no longer addresses a running playback.
 */
public interface AnimationService extends BonePoseSource {
	boolean supports(LivingEntity entity);
	void register(AnimationDefinition definition);
	Collection<AnimationDefinition> definitions();
	PlaybackHandle play(LivingEntity entity, String animationId, AnimationOptions options);
	boolean stop(PlaybackHandle handle);
	boolean cancel(PlaybackHandle handle);
	boolean seek(PlaybackHandle handle, float animationTick);
	boolean setSpeed(PlaybackHandle handle, float speed);
	Optional<PlaybackSnapshot> status(PlaybackHandle handle);
	AnimationEventRouter events();
	Optional<BoneTransform> getBoneTransform(LivingEntity entity, String bone, float partialTick);

	/**
	 * A handle with no status counts as not playing, so a stale handle gives false rather than an
	 * error.
	 */
	default boolean isPlaying(PlaybackHandle handle) {
		return status(handle).map(PlaybackSnapshot::playing).orElse(false);
	}
}
