/*
 * Reports an effect's handle, its play and pause flags, its age, attachment state and transform at
 * one moment, and why it ended.
 */
package dev.arcana.vfx.api;

/** Point-in-time state of an effect. */
public record EffectSnapshot(EffectHandle handle, boolean playing, boolean paused, int ageTicks,
		boolean attachmentReady, String attachment, EffectTransform transform, EffectSnapshot.EndReason endReason) {
	public enum EndReason {
		COMPLETED, STOPPED, LIFETIME, ENTITY_REMOVED, LEVEL_UNLOADED,
		RESOURCE_RELOAD, ENGINE_CLEARED, BONE_UNAVAILABLE
	}
}
