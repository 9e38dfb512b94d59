/*
 * Holds the settings of one playback as an immutable record. Its compact constructor rejects a bad
 * layer id, a speed outside 0.1 to 4, negative blend ticks or a null root motion mode. Builder
 * keeps mutable defaults and takes chained setters without checking them. build() hands every
 * field to that constructor, so all validation happens there.
 */
package dev.arcana.animation.api;

import dev.arcana.util.Identifiers;

import java.util.Objects;

/**
 * How one playback runs: its layer slot and priority, speed, looping, mirroring, the views it shows
 * in, blend ticks, whether it may be cancelled or replaced, and its root motion.
 */
public record AnimationOptions(String layer, int priority, float speed, boolean loop, boolean hold, boolean mirrored,
		boolean firstPersonEnabled, boolean thirdPersonEnabled, int blendInTicks, int blendOutTicks,
		boolean interruptible, RootMotionMode rootMotionMode) {
	/**
	 * Priority and the boolean flags are not checked, so any int priority is accepted, including a
	 * negative one.
	 */
	public AnimationOptions {
		Identifiers.requireId(layer);
		requireSpeed(speed);
		// Zero ticks is allowed, meaning no blend.
		if (blendInTicks < 0 || blendOutTicks < 0) throw new IllegalArgumentException("Blend ticks must not be negative");
		Objects.requireNonNull(rootMotionMode, "rootMotionMode");
	}

	/** Playback speed must be finite and within 0.1 to 4. */
	public static void requireSpeed(float speed) {
		// The isFinite test is needed because NaN makes both range comparisons false. The bounds
		// are inclusive, so 0.1F and 4.0F pass.
		if (!Float.isFinite(speed) || speed < 0.1F || speed > 4.0F)
			throw new IllegalArgumentException("Animation speed must be in 0.1..4");
	}

	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {
		/**
		 * These defaults give a non-looping, interruptible playback at speed 1 in both views, with
		 * priority 0, no blending and no root motion.
		 */
		private String layer = "arcana:default";
		private int priority;
		private float speed = 1;
		private boolean loop;
		private boolean hold;
		private boolean mirrored;
		private boolean firstPerson = true;
		private boolean thirdPerson = true;
		private int blendIn;
		private int blendOut;
		private boolean interruptible = true;
		private RootMotionMode rootMotion = RootMotionMode.NONE;

		private Builder() {
		}

		/**
		 * The setters only store their value; for example, speed(5) is kept until build() throws.
		 */
		public Builder layer(String value) { layer = value; return this; }
		public Builder priority(int value) { priority = value; return this; }
		public Builder speed(float value) { speed = value; return this; }
		public Builder loop(boolean value) { loop = value; return this; }
		public Builder hold(boolean value) { hold = value; return this; }
		public Builder mirrored(boolean value) { mirrored = value; return this; }
		public Builder firstPerson(boolean value) { firstPerson = value; return this; }
		public Builder thirdPerson(boolean value) { thirdPerson = value; return this; }
		public Builder blendIn(int ticks) { blendIn = ticks; return this; }
		public Builder blendOut(int ticks) { blendOut = ticks; return this; }
		public Builder interruptible(boolean value) { interruptible = value; return this; }
		public Builder rootMotion(RootMotionMode value) { rootMotion = value; return this; }

		public AnimationOptions build() {
			return new AnimationOptions(layer, priority, speed, loop, hold, mirrored, firstPerson, thirdPerson,
					blendIn, blendOut, interruptible, rootMotion);
		}
	}
}
