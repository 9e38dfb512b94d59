package dev.arcana.util;

import com.mojang.logging.LogUtils;

import dev.arcana.text.ArcanaText;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

/**
 * Runs named features so that a failure in one of them is logged and reported instead of
 * propagating.
 *
 * <p>Failures are logged in full and told to operators, the single-player owner and the affected
 * player, with repeats rate-limited. A feature that fails too often within a short window is
 * switched off until {@link #reset()} is called.
 */
public final class Guard {
	private static final Logger LOG = LogUtils.getLogger();

	/**
	 * Three counted failures inside one WINDOW trip a feature: with failures at 0 ms, 4 000 ms and
	 * 9 000 ms the third switches it off, while one at 10 001 ms after the first opens a new
	 * window instead.
	 */
	private static final int TRIP = 3;
	private static final long WINDOW = 10_000L;
	/**
	 * After a line has been told or logged, repeats of the same feature stay silent in chat and
	 * are shortened in the log for this many milliseconds.
	 */
	private static final long QUIET = 30_000L;

	/**
	 * One entry per feature id, created on first failure and kept until the process ends; reset()
	 * clears flags but never removes entries.
	 */
	private static final Map<String, Fault> FAULTS = new ConcurrentHashMap<>();

	private static volatile MinecraftServer server;

	/** Shows a failure line when no server thread is reporting; set on the client by {@link GuardClient#install()}. */
	public static volatile Consumer<Component> client = line -> { };

	private Guard() {
	}

	/** Runs {@code body} under {@code feature}; returns false when it failed or is switched off. */
	public static boolean run(String feature, Runnable body) {
		try {
			// enter() sits inside the try so a poisoned feature's deliberate throw is recorded
			// like any other failure.
			if (!enter(feature)) {
				return false;
			}
			body.run();
			return true;
		} catch (Throwable failure) {
			caught(feature, failure, null);
			return false;
		}
	}

	/** As {@link #run(String, Runnable)}, and tells {@code player} too. */
	public static boolean run(String feature, ServerPlayer player, Runnable body) {
		try {
			if (!enter(feature)) {
				return false;
			}
			body.run();
			return true;
		} catch (Throwable failure) {
			caught(feature, failure, player);
			return false;
		}
	}

	/**
	 * Runs {@code body} even when the feature is switched off. Failures are recorded but never
	 * switch the feature off.
	 */
	public static boolean always(String feature, ServerPlayer player, Runnable body) {
		try {
			// The result is ignored so the body runs even when tripped; a poisoned feature still
			// throws here and lands in recovered().
			enter(feature);
			body.run();
			return true;
		} catch (Throwable failure) {
			recovered(feature, failure, player);
			return false;
		}
	}

	public static boolean always(String feature, Runnable body) {
		return always(feature, null, body);
	}

	/**
	 * Runs {@code body} every time; when it fails, the failure is recorded without switching the
	 * feature off and {@code safe} is run in its place.
	 */
	public static void rule(String feature, Runnable body, Runnable safe) {
		try {
			enter(feature);
			body.run();
		} catch (Throwable failure) {
			recovered(feature, failure, null);
			// The fallback gets its own try so a failing fallback is recorded too and never
			// escapes to the caller.
			try {
				safe.run();
			} catch (Throwable again) {
				recovered(feature, again, null);
			}
		}
	}

	/** Marks a feature as about to run; false when it is switched off. */
	public static boolean enter(String feature) {
		Fault fault = FAULTS.get(feature);
		if (fault != null && fault.tripped) {
			return false;
		}
		// Poisoning only takes effect while the arcana.dev system property is "true"; otherwise
		// registered prefixes are inert.
		if (!POISONED.isEmpty() && Boolean.getBoolean("arcana.dev")) {
			for (String poisoned : POISONED) {
				if (feature.startsWith(poisoned)) {
					throw new IllegalStateException("Deliberate test failure in " + feature);
				}
			}
		}
		return true;
	}

	/** True when {@code feature} has failed too often and is being skipped until the next reset. */
	public static boolean off(String feature) {
		Fault fault = FAULTS.get(feature);
		return fault != null && fault.tripped;
	}

	/** Records a failure that counts towards switching the feature off. */
	public static void caught(String feature, Throwable failure) {
		caught(feature, failure, null);
	}

	public static void caught(String feature, Throwable failure, ServerPlayer player) {
		record(feature, failure, player, true);
	}

	/** Records a failure that never switches the feature off. */
	public static void recovered(String feature, Throwable failure, ServerPlayer player) {
		record(feature, failure, player, false);
	}

	private static void record(String feature, Throwable failure, ServerPlayer player, boolean canTrip) {
		// OutOfMemoryError and its siblings describe the machine rather than this feature.
		if (failure instanceof VirtualMachineError && !(failure instanceof StackOverflowError)) {
			throw (VirtualMachineError) failure;
		}
		long now = System.currentTimeMillis();
		// All counters are updated under the per-feature lock so concurrent failures of one
		// feature cannot lose increments or trip twice.
		Fault fault = FAULTS.computeIfAbsent(feature, key -> new Fault());

		boolean firstOfItsKind;
		boolean tell;
		boolean log;
		boolean tripped = false;
		int total;
		synchronized (fault) {
			fault.total++;
			total = fault.total;

			// The window is fixed, not sliding: it restarts only when a failure arrives more than
			// WINDOW after the window began.
			if (now - fault.windowStart > WINDOW) {
				fault.windowStart = now;
				fault.inWindow = 0;
			}
			fault.inWindow++;
			// Only the first trip sets the local flag, so the "switched off" log and chat line
			// appear once per trip.
			if (canTrip && !fault.tripped && fault.inWindow >= TRIP) {
				fault.tripped = true;
				tripped = true;
			}

			String kind = signature(failure);
			// A new class-and-top-frame pair gets a full stack trace; repeats of the same pair log
			// only a short description.
			firstOfItsKind = fault.seen.add(kind);
			fault.last = describe(failure);

			// A trip is always told, even inside the quiet period.
			tell = tripped || now - fault.toldAt > QUIET;
			if (tell) {
				fault.toldAt = now;
			}
			log = firstOfItsKind || tripped || now - fault.loggedAt > QUIET;
			if (log) {
				fault.loggedAt = now;
			}
		}

		if (firstOfItsKind) {
			LOG.error("[Arcana] {} failed; skipped it and carried on", feature, failure);
		} else if (log) {
			LOG.error("[Arcana] {} failed again ({} times so far): {}",
					feature, total, describe(failure));
		}
		if (tripped) {
			LOG.error("[Arcana] {} kept failing and is switched off until the world is next loaded",
					feature);
		}

		if (!tell) {
			return;
		}
		// The chat line is built outside the lock; translation can fail and must not hold the
		// feature's lock while doing so.
		Component line;
		try {
			line = ArcanaText.tr("arcana.guard.line",
							ArcanaText.tr(tripped ? "arcana.guard.off"
									: canTrip ? "arcana.guard.skipped" : "arcana.guard.reset",
							Component.literal(feature), failure.getClass().getSimpleName())
							.withStyle(ChatFormatting.GRAY))
					.withStyle(ChatFormatting.GOLD);
		} catch (Throwable translation) {
			// The chat line could not be built; the log entry above remains.
			return;
		}
		tell(line, player);
	}

	/**
	 * On the server thread, sends the line to the affected player, the single-player owner and
	 * operators; elsewhere hands it to {@link #client}.
	 */
	private static void tell(Component line, ServerPlayer player) {
		try {
			MinecraftServer host = server;
			// Players are only touched from the server thread; any other thread, including the
			// client's, goes through the client hook.
			if (host != null && host.isSameThread()) {
				for (ServerPlayer candidate : host.getPlayerList().getPlayers()) {
					if (candidate == player || host.isSingleplayerOwner(candidate.getGameProfile())
							|| host.getProfilePermissions(candidate.getGameProfile()) >= 2) {
						candidate.sendSystemMessage(line);
					}
				}
			} else {
				client.accept(line);
			}
		} catch (Throwable ignored) {
			// Reporting must never fail the caller; the log entry is the record.
		}
	}

	private static String signature(Throwable failure) {
		StackTraceElement[] trace = failure.getStackTrace();
		// A throwable with an empty stack trace is keyed by its class name alone.
		return failure.getClass().getName() + (trace.length == 0 ? "" : "@" + trace[0]);
	}

	private static String describe(Throwable failure) {
		String message = failure.getMessage();
		if (message == null || message.isBlank()) {
			return failure.getClass().getSimpleName();
		}
		return failure.getClass().getSimpleName() + ": "
				+ (message.length() > 90 ? message.substring(0, 90) + "..." : message);
	}

	/** Switches every feature back on and clears its failure window. */
	public static void reset() {
		// total, seen and loggedAt survive a reset, so repeat counts and first-of-kind stack
		// traces carry across worlds.
		for (Fault fault : FAULTS.values()) {
			synchronized (fault) {
				fault.tripped = false;
				fault.inWindow = 0;
				fault.toldAt = 0L;
			}
		}
	}

	public static void server(MinecraftServer value) {
		server = value;
	}

	private static final Set<String> POISONED = ConcurrentHashMap.newKeySet();

	/**
	 * Makes every guarded feature whose id begins with {@code prefix} fail on entry, when the
	 * {@code arcana.dev} system property is set. An empty prefix clears all prefixes and resets.
	 */
	public static void poison(String prefix) {
		// Passing an empty string is the only way to clear prefixes, and it also switches every
		// feature back on.
		if (prefix.isEmpty()) {
			POISONED.clear();
			reset();
			return;
		}
		POISONED.add(prefix);
	}

	/** The failure state of every feature, plus any poisoned prefixes. */
	public static Map<String, Object> debug() {
		LinkedHashMap<String, Object> result = new LinkedHashMap<>();
		// Copied into a TreeMap so the report is sorted by feature id and unaffected by concurrent
		// insertions.
		for (Map.Entry<String, Fault> entry : new TreeMap<>(FAULTS).entrySet()) {
			Fault fault = entry.getValue();
			synchronized (fault) {
				result.put(entry.getKey(), Map.of(
						"total", fault.total,
						"off", fault.tripped,
						"last", fault.last));
			}
		}
		if (!POISONED.isEmpty()) {
			result.put("#poisoned", List.copyOf(POISONED));
		}
		return result;
	}

	private static final class Fault {
		int total;
		int inWindow;
		long windowStart;
		long toldAt;
		long loggedAt;
		/**
		 * Volatile because enter() and off() read it without taking the lock.
		 */
		volatile boolean tripped;
		String last = "";
		final Set<String> seen = new HashSet<>();
	}
}
