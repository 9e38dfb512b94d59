package dev.arcana.animation.api;

/** Why a playback stopped playing. */
public enum PlaybackEndReason {
	/**
	 * Reported as a snapshot's endReason; a snapshot still playing carries null.
	 */
	COMPLETED, STOPPED, CANCELLED, REPLACED, ENTITY_REMOVED, RESOURCE_RELOAD
}
