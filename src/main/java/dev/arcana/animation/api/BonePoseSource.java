package dev.arcana.animation.api;

import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Gives effects the current world pose of an animated bone. */
public interface BonePoseSource {
	/** Writes the bone's world position, rotation and scale into the given values; false when the bone has no pose now. */
	boolean copyBonePose(LivingEntity entity, String bone, float partialTick, Vector3f position, Quaternionf rotation, Vector3f scale);
}
