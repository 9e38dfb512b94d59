package dev.arcana.magic.rebirth;

/**
 * The seven movements of the ceremony, in order.
 */
public enum RebirthBeat {
	ANCHOR,
	RISE,
	READING,
	SHATTER,
	EMPTINESS,
	NAMING,
	DESCENT;

	/**
	 * Cached once so of() does not copy the values array on each call.
	 */
	private static final RebirthBeat[] ORDER = values();

	public static RebirthBeat of(final int ordinal) {
		// Out-of-range ordinals clamp to ANCHOR or DESCENT rather than throwing.
		return ORDER[Math.clamp(ordinal, 0, ORDER.length - 1)];
	}

	public static int count() {
		return ORDER.length;
	}
}
