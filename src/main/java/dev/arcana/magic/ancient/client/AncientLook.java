package dev.arcana.magic.ancient.client;

import dev.arcana.magic.ancient.EchoMoth;
import dev.arcana.magic.ancient.SculkRevenant;

import net.minecraft.world.entity.Mob;

/** The client's per-mob state, never saved: smoothed speed with hysteresis for moving and
    running, the dissolve guard, the next mote time, and the last clip played. */
final class AncientLook {
	long restarted = Long.MIN_VALUE;
	// the last blow a flinch played, by the tick it began: a flinch replays only for a NEW blow.
	int lastHurt = Integer.MIN_VALUE;
	boolean moving;
	boolean running;
	double speed;
	boolean dissolved;
	long nextMote = Long.MIN_VALUE;
	String clip = "";

	static AncientLook of(final Mob mob) {
		// Any mob that is not a revenant is cast to EchoMoth, so only these two kinds may be
		// passed.
		final Object look = mob instanceof SculkRevenant r ? r.look : ((EchoMoth) mob).look;
		if (look instanceof final AncientLook held) return held;
		final AncientLook fresh = new AncientLook();
		if (mob instanceof final SculkRevenant r) r.look = fresh;
		else ((EchoMoth) mob).look = fresh;
		return fresh;
	}

	void tick(final Mob mob) {
		// vertical travel counts only for the moth
		final double dy = mob instanceof EchoMoth ? mob.getY() - mob.yo : 0.0;
		final double moved = Math.sqrt(Math.pow(mob.getX() - mob.xo, 2) + dy * dy + Math.pow(mob.getZ() - mob.zo, 2));
		// Exponential smoothing: each tick closes 35% of the gap to the distance just moved.
		this.speed += (moved - this.speed) * 0.35;
		// Separate on and off thresholds stop the state flickering when speed hovers near one
		// value.
		if (this.moving ? this.speed < 0.008 : this.speed > 0.02) this.moving = !this.moving;
		if (this.running ? this.speed < 0.08 : this.speed > 0.1) this.running = !this.running;
	}
}
