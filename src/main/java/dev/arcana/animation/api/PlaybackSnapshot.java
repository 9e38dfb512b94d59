package dev.arcana.animation.api;

/** Point-in-time state of a playback; endReason stays null while it plays. */
public record PlaybackSnapshot(PlaybackHandle handle, String animationId, boolean playing, boolean fadingOut,
		float animationTicks, float durationTicks, float speed, boolean loop, PlaybackEndReason endReason) {
	/** Played share of the animation, 0 to 1. */
	public float progress() {
		// A zero or negative duration gives 0 instead of dividing. For example, 30 ticks of 20
		// clamps to 1.
		return durationTicks <= 0 ? 0 : Math.clamp(animationTicks / durationTicks, 0, 1);
	}
}
