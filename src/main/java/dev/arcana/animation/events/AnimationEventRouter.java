package dev.arcana.animation.events;

import dev.arcana.animation.api.PlaybackSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Queues animation cues and playback ends and hands them to listeners on flush, so listeners run
 * after the service has finished its own changes. A failing listener is reported and the others
 * still run.
 */
public final class AnimationEventRouter {
	private final Consumer<Throwable> failures;
	/**
	 * Copy-on-write lists let a listener subscribe or unsubscribe during delivery without
	 * disturbing the loop in progress.
	 */
	private final List<Consumer<AnimationCue>> cueListeners = new CopyOnWriteArrayList<>();
	private final List<Consumer<PlaybackSnapshot>> endListeners = new CopyOnWriteArrayList<>();
	/**
	 * Not synchronized, so emit, ended and flush must come from one thread.
	 */
	private final List<Runnable> pending = new ArrayList<>();

	public AnimationEventRouter(Consumer<Throwable> failures) {
		this.failures = failures;
	}

	/** Subscribes to cues; closing the result unsubscribes. */
	public AutoCloseable onCue(Consumer<AnimationCue> listener) {
		cueListeners.add(listener);
		return () -> cueListeners.remove(listener);
	}

	/** Subscribes to playback ends; closing the result unsubscribes. */
	public AutoCloseable onEnded(Consumer<PlaybackSnapshot> listener) {
		endListeners.add(listener);
		return () -> endListeners.remove(listener);
	}

	public void emit(AnimationCue cue) {
		pending.add(() -> deliver(cueListeners, cue));
	}

	public void ended(PlaybackSnapshot snapshot) {
		pending.add(() -> deliver(endListeners, snapshot));
	}

	/** Delivers everything queued, in order, including what listeners queue while it runs. */
	public void flush() {
		// Size is read on every pass, so entries queued by listeners during the flush run in this
		// same flush. A for-each loop would throw ConcurrentModificationException.
		for (int i = 0; i < pending.size(); i++) pending.get(i).run();
		pending.clear();
	}

	private <T> void deliver(List<Consumer<T>> listeners, T value) {
		for (Consumer<T> listener : listeners) {
			try {
				listener.accept(value);
			} catch (RuntimeException error) {
				failures.accept(error);
			}
		}
	}
}
