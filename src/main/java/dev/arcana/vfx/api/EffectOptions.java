/*
 * Holds the lifetime override and the loop and simulation-space modes for one playback; AUTHORED
 * defers a mode to the asset.
 */
package dev.arcana.vfx.api;

import java.util.Objects;

/**
 * Requested runtime behavior for a playback. A lifetime of zero uses the asset's lifetime.
 */
public record EffectOptions(int lifetimeTicks, EffectOptions.LoopMode loop,
		EffectOptions.SimulationSpace simulationSpace) {
	public enum LoopMode { AUTHORED, ONCE, LOOP }
	public enum SimulationSpace { AUTHORED, LOCAL, WORLD }

	public EffectOptions {
		// Both bounds are inclusive, so 0 and 72000 pass while -1 or 72001 throw.
		if (lifetimeTicks < 0 || lifetimeTicks > 72_000) {
			throw new IllegalArgumentException("Effect lifetime must be 0..72000 ticks; zero uses the asset's lifetime");
		}
		loop = Objects.requireNonNull(loop, "loop");
		simulationSpace = Objects.requireNonNull(simulationSpace, "simulationSpace");
	}

	public static EffectOptions authored() {
		return new EffectOptions(0, LoopMode.AUTHORED, SimulationSpace.AUTHORED);
	}

	/**
	 * Goes through the constructor, so out-of-range ticks throw, and lasting(0) equals authored().
	 */
	public static EffectOptions lasting(int ticks) {
		return new EffectOptions(ticks, LoopMode.AUTHORED, SimulationSpace.AUTHORED);
	}
}
