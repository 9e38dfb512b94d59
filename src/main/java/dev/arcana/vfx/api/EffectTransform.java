/*
 * Places an effect root by position, rotation and scale, validated on construction so every
 * instance is finite and within range. The rotation is stored normalised, and rotation and scale
 * are copied both on the way in and in their accessors, so callers never share those vectors with
 * the record.
 */
package dev.arcana.vfx.api;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Validated transform for an effect root; rotation and scale are defensively copied. */
public record EffectTransform(Vec3 position, Quaternionf rotation, Vector3f scale) {
	public EffectTransform {
		position = Objects.requireNonNull(position, "position");
		rotation = Objects.requireNonNull(rotation, "rotation");
		scale = Objects.requireNonNull(scale, "scale");
		// Each coordinate must be finite with a magnitude of at most 30,000,000, and NaN fails
		// isFinite.
		if (!Double.isFinite(position.x) || !Double.isFinite(position.y)
				|| !Double.isFinite(position.z) || Math.abs(position.x) > 30_000_000
				|| Math.abs(position.y) > 30_000_000 || Math.abs(position.z) > 30_000_000) {
			throw new IllegalArgumentException("Effect position must be finite and inside Minecraft's world bounds");
		}
		// A near-zero quaternion is rejected because normalising it gives no usable direction.
		if (!rotation.isFinite() || rotation.lengthSquared() < 1.0e-8F) throw new IllegalArgumentException("Effect rotation must be a finite nonzero quaternion");
		if (!scale.isFinite() || scale.x <= 0F || scale.y <= 0F || scale.z <= 0F
				|| scale.x > 256F || scale.y > 256F || scale.z > 256F) {
			throw new IllegalArgumentException("Effect scale components must be in 0..256, excluding zero");
		}
		// The copies are made after validation, and normalising stores (0,0,0,2) as (0,0,0,1).
		rotation = new Quaternionf(rotation).normalize();
		scale = new Vector3f(scale);
	}

	public static EffectTransform at(Vec3 position) {
		return new EffectTransform(position, new Quaternionf(), new Vector3f(1F));
	}

	/** An unrotated, unscaled transform at the origin. */
	public static EffectTransform identity() {
		return at(Vec3.ZERO);
	}

	public Quaternionf rotation() { return new Quaternionf(rotation); }
	public Vector3f scale() { return new Vector3f(scale); }
}
