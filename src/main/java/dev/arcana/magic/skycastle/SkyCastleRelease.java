package dev.arcana.magic.skycastle;

/**
 * Release switch for the Sky Castle; currently off.
 */
public final class SkyCastleRelease {
	/**
	 * Compile-time constant; code guarded by it is left out while it is false.
	 */
	public static final boolean ENABLED = false;

	private SkyCastleRelease() {}
}
