/*
 * Range-checks each optional numeric override on construction; colorArgb is never range-checked.
 */
package dev.arcana.vfx.api;

/**
 * Runtime parameter overrides for an emitter. Each non-null numeric value is range-checked.
 */
public record ParticleParameters(Float emissionPerTick, Float speed, Float lifetimeTicks,
		Float size, Integer colorArgb) {
	public ParticleParameters {
		range(emissionPerTick, 0F, 100F, "emissionPerTick");
		range(speed, -100F, 100F, "speed");
		range(lifetimeTicks, 1F, 1_200F, "lifetimeTicks");
		range(size, 0.001F, 20F, "size");
	}

	private static void range(Float value, float min, float max, String name) {
		// Null skips the check, NaN and infinities fail isFinite, and both bounds are inclusive,
		// so size 0.001 passes but 0 throws.
		if (value != null && (!Float.isFinite(value) || value < min || value > max)) {
			throw new IllegalArgumentException(name + " must be finite and in " + min + ".." + max);
		}
	}
}
