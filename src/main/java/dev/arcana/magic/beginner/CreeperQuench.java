/*
 * Stops a creeper that is lit, swelling or counting down through the Access interface cast onto
 * the creeper, and writes an expiry game time into its persistent data that sealed() compares with
 * the current time.
 */
package dev.arcana.magic.beginner;

import dev.arcana.text.Refusal;

import net.minecraft.world.entity.monster.Creeper;

/** Quenches a lit creeper and records how long it stays sealed. */
public final class CreeperQuench {
	public static final String SOAKED = "ArcanaQuenchSoaked", SEALED = "ArcanaQuenchUntil";
	public static boolean ready(Creeper creeper) {
		return creeper.isAlive() && (creeper.isIgnited() || creeper.getSwellDir() > 0 || ((Access) creeper).arcana$fuse() > 0);
	}
	public static void apply(Creeper creeper, int tier) {
		if (!ready(creeper)) throw Refusal.of("arcana.beginner.refusal.quench_not_ready");
		var access = (Access) creeper; access.arcana$quench();
		if (tier >= 1) creeper.getPersistentData().putBoolean(SOAKED, true);
		// Tier 2 seals for 120 ticks and lower tiers for 10, so tier 2 at game time 1000 gives
		// 1120; tier 1 and up also set the soaked flag.
		creeper.getPersistentData().putLong(SEALED, creeper.level().getGameTime() + (tier >= 2 ? 120 : 10));
	}
	public static boolean sealed(Creeper creeper) {
		// A creeper never quenched has no stored time, reads 0 and counts as not sealed.
		return creeper.getPersistentData().getLong(SEALED) > creeper.level().getGameTime();
	}
	private CreeperQuench() {}
	public interface Access { void arcana$quench(); int arcana$fuse(); }
}
