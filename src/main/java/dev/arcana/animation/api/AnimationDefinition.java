package dev.arcana.animation.api;

import dev.arcana.util.Identifiers;

/**
 * A registered animation: its id and the player animation assets played in first and third
 * person.
 */
public record AnimationDefinition(String id, String firstPersonAnimation, String thirdPersonAnimation) {
	/**
	 * Every id passes the same check as the animation id, so a bad asset name fails when the
	 * definition is built, not when it plays.
	 */
	public AnimationDefinition {
		requireId(id);
		requireId(firstPersonAnimation);
		requireId(thirdPersonAnimation);
	}

	/** One asset, named like the animation, serves both views. */
	public static AnimationDefinition shared(String id) {
		return new AnimationDefinition(id, id, id);
	}

	public static String requireId(String id) {
		return Identifiers.requireId(id);
	}
}
