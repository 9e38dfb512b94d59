package dev.arcana.animation.api;

/** How an animation's body translation may move its entity. */
public enum RootMotionMode {
	/** The body bone keeps its place; the animation cannot move the entity. */
	NONE,
	/** The body may move on screen only; the entity stays where it is. */
	VISUAL_ONLY,
	/** The server reads the body's motion from the animation file and moves the entity itself. */
	SERVER_VALIDATED
}
