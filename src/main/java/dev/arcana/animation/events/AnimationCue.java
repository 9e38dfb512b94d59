package dev.arcana.animation.events;

import dev.arcana.animation.api.AnimationDefinition;
import dev.arcana.animation.api.PlaybackHandle;

/**
 * A named point in an animation that a playback reached: a gameplay event, a sound or a visual
 * effect. Playback is null for cues read from a file outside any playback; locator names the bone
 * a visual effect is placed at, or is empty.
 */
public record AnimationCue(PlaybackHandle playback, Type type, String name, float animationTick, String locator) {
	public enum Type { EVENT, SOUND, VFX }

	public AnimationCue {
		if (type == null) throw new IllegalArgumentException("Animation cue needs a type");
		AnimationDefinition.requireId(name);
		if (!Float.isFinite(animationTick) || animationTick < 0)
			throw new IllegalArgumentException("Animation cue tick must be finite and not negative");
		// A null locator becomes empty, so readers can test isEmpty without a null check.
		locator = locator == null ? "" : locator;
	}

	/**
	 * Reads a timeline instruction: "vfx:&lt;id&gt;", "sound:&lt;id&gt;" or "event:&lt;id&gt;"; a bare id is
	 * an event. A trailing semicolon and surrounding blanks are ignored.
	 */
	public static AnimationCue instruction(PlaybackHandle playback, String instruction, float animationTick) {
		if (instruction == null) throw new IllegalArgumentException("Animation instruction is missing");
		String text = instruction.strip();
		// Only one trailing semicolon is removed: " vfx:smoke; " becomes "vfx:smoke".
		if (text.endsWith(";")) text = text.substring(0, text.length() - 1).strip();
		Type type = Type.EVENT;
		int colon = text.indexOf(':');
		// A leading colon or an unknown prefix keeps the whole text as an event name, so "foo:bar"
		// is the event "foo:bar". Matching is lowercase only: "VFX:x" stays an event.
		if (colon > 0) {
			String kind = text.substring(0, colon);
			for (Type candidate : Type.values()) {
				if (candidate.name().toLowerCase(java.util.Locale.ROOT).equals(kind)) {
					type = candidate;
					// The name after the colon is not stripped again, so "vfx: smoke" keeps its
					// blank for the id check.
					text = text.substring(colon + 1);
					break;
				}
			}
		}
		return new AnimationCue(playback, type, text, animationTick, "");
	}
}
