package dev.arcana.animation.api;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A bone's world pose as captured while its entity was drawn: the render frame it came from and
 * whether that was the first-person pass.
 */
public record BoneTransform(Vec3 position, Quaternionf orientation, Vector3f scale, long frame, boolean firstPerson) {}
