/*
 * Keeps the 32 newest event maps in a synchronized queue, recording only while the arcana.dev
 * property is true, and returns unmodifiable list snapshots.
 */
package dev.arcana.dev.control;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;

public final class CombatTrace {
	private static final ArrayDeque<Map<String, Object>> EVENTS = new ArrayDeque<>();

	public static synchronized void record(Map<String, Object> event) {
		if (!Boolean.getBoolean("arcana.dev")) return;
		EVENTS.addLast(event);
		while (EVENTS.size() > 32) EVENTS.removeFirst();
	}

	public static synchronized List<Map<String, Object>> snapshot() {
		return List.copyOf(EVENTS);
	}
}
