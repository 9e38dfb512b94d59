package dev.arcana.magic.candy.client;

import dev.arcana.magic.candy.CandyCritter;

/**
 * What a critter is doing right now, worked out from its movement and kept on the entity
 * itself so every client-side reader sees the same state.
 */
final class CandyLook {

    long restarted = Long.MIN_VALUE;
    int lastHurt = Integer.MIN_VALUE;
    /** Whether it is walking. */
    boolean moving;
    /** Whether it is going fast. */
    boolean hurrying;
    /** Smoothed horizontal speed, so a single jittery tick does not flip a pose. */
    double speed;
    /** 0 fresh, building to 1 while it is on fire. */
    double toast;
    /** Whether it has already burst into crumbs. */
    boolean crumbled;
    /** Game time the snail last laid sugar - rate-limited so a walking critter makes a trail, not paint. */
    long sugarAt = -1000L;

    static CandyLook of(CandyCritter critter) {
        // The state lives on the entity, so it is created on first use and lost with the entity.
        if (critter.look instanceof CandyLook look) {
            return look;
        }
        CandyLook look = new CandyLook();
        critter.look = look;
        return look;
    }

    void tick(CandyCritter critter, double walk, double hurry) {
        double moved = Math.hypot(critter.getX() - critter.xo, critter.getZ() - critter.zo);
        // Moves 35% of the way to this tick's horizontal distance each tick.
        speed += (moved - speed) * 0.35D;
        // Two thresholds, not one: a critter nudging a block has to actually give up on
        // walking, and a single bar makes it strobe between the two poses forever.
        if (moving ? speed < walk * 0.25D : speed > walk * 0.45D) {
            moving = !moving;
        }
        // Same idea for hurrying: starts above hurry, stops below 80% of it.
        if (hurrying ? speed < hurry * 0.80D : speed > hurry) {
            hurrying = !hurrying;
        }
        if (critter.isOnFire()) {
            // Builds 0.02 per burning tick, so 50 ticks to full; it never goes back down.
            toast = Math.min(1.0D, toast + 0.02D);
        }
    }
}
