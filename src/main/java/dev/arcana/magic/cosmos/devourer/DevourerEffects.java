/*
 * Sends the devourer's visual effects to clients as ArtsVisuals messages under style 979, where
 * the part constant picks which effect plays.
 */
package dev.arcana.magic.cosmos.devourer;

import dev.arcana.magic.arts.ArtsVisuals;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/** Visual effects the devourer sends to clients. */
public final class DevourerEffects {

	public static final int STYLE = 979;
	public static final int WAKE = 0;
	public static final int FUNNEL = 1;
	public static final int ERUPT = 2;
	public static final int SLAM = 3;
	public static final int QUAKE = 4;
	public static final int CRUMBLE = 5;

	private DevourerEffects() {
	}

	/**
	 * Each call draws a fresh seed from the level's random for its message.
	 */
	static void effect(ServerLevel level, int part, Vec3 at, double radius,
			int duration, Vec3 vector) {
		ArtsVisuals.make(level, STYLE)
				.part(part)
				.at(at)
				.vector(vector)
				.radius(radius)
				.duration(duration)
				.seed(level.random.nextInt())
				.send();
	}

	/**
	 * Anchors at the first joint and sends every joint as a point with a fixed radius of 64; an
	 * empty array fails on joints[0].
	 */
	static void crumble(ServerLevel level, Vec3[] joints, int duration) {
		ArtsVisuals.make(level, STYLE)
				.part(CRUMBLE)
				.at(joints[0])
				.points(List.of(joints))
				.radius(64)
				.duration(duration)
				.seed(level.random.nextInt())
				.send();
	}
}
