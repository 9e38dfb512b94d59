/*
 * Derives Explosion Shot numbers from mastery and evolution, each clamped first (mastery to 0..10,
 * evolution tier to 0..2). Also defines the damage falloff, the radius test and the
 * protected-block list that ExplosionShotBlast applies.
 */
package dev.arcana.magic.explosionshot;

public final class ExplosionShotBalance {
	public static final String SPELL = "arcana:explosion_shot";
	public static final double BASE_DAMAGE = 16, RANGE = 64;
	public static final int LIFETIME = 100;
	public static final float MAX_RADIUS = 8.4F;

	private ExplosionShotBalance() {}

	public static int level(int mastery) { return Math.clamp(mastery, 0, 10); }
	public static int tier(int evolution) { return Math.clamp(evolution, 0, 2); }
	/**
	 * At mastery 10 and tier 2 the multiplier is 1.5 * 2.8 = 4.2, so damage returns 16 * 4.2 =
	 * 67.2; mastery -5 clamps and behaves as 0.
	 */
	public static double damageMultiplier(int mastery, int evolution) { return (1 + 0.05 * level(mastery)) * switch (tier(evolution)) { case 1 -> 1.7; case 2 -> 2.8; default -> 1; }; }
	public static double damage(int mastery, int evolution) { return BASE_DAMAGE * damageMultiplier(mastery, evolution); }
	public static double speed(int mastery) { return 1.3 * (1 + 0.02 * level(mastery)); }
	public static double scale(int evolution) { return switch (tier(evolution)) { case 1 -> 1.45; case 2 -> 2.0; default -> 1; }; }
	public static float diameter(int mastery, int evolution) { return (float) (0.45 * (1 + 0.04 * level(mastery)) * scale(evolution)); }
	/**
	 * Peaks at (3 + 1.2) * 2.0 = 8.4 for mastery 10 and tier 2, which matches MAX_RADIUS.
	 */
	public static float radius(int mastery, int evolution) { return (float) ((3 + 0.12 * level(mastery)) * scale(evolution)); }

	public static double falloff(double distance, double radius) {
		if (!Double.isFinite(distance) || !Double.isFinite(radius) || radius <= 0 || distance < 0 || distance > radius)
			return 0;
		// Falls linearly from 1 at the centre to 0.15 at the edge. For distance 1.5 and radius 3
		// it gives 1 - 0.85 * 0.5 = 0.575; anything past the edge, negative or non-finite yields
		// 0.
		return 1 - 0.85 * distance / radius;
	}

	public static boolean insideRadius(double localX, double localY, double localZ, double radius) {
		return Double.isFinite(localX) && Double.isFinite(localY) && Double.isFinite(localZ)
				&& Double.isFinite(radius) && radius > 0 && radius <= MAX_RADIUS
				&& localX * localX + localY * localY + localZ * localZ <= (double) radius * radius;
	}

	public static boolean protectedBlock(String id, int evolution) {
		// Bedrock and ancient debris are protected at every tier, obsidian and crying obsidian
		// only below tier 2. Because && binds tighter than ||, the tier test applies only to the
		// obsidian pair.
		return "minecraft:bedrock".equals(id) || "minecraft:ancient_debris".equals(id)
				|| tier(evolution) < 2 && ("minecraft:obsidian".equals(id) || "minecraft:crying_obsidian".equals(id));
	}
}
