package dev.arcana.magic.lucifer.client;

import dev.arcana.magic.lucifer.Lucifer;

import net.minecraft.world.phys.Vec3;

/** Per-entity derived animation state, stashed on the entity so the animatable stays stateless. */
final class LuciferLook {
    /** last-seen counter values, so a change restarts the clip exactly once */
    long release = Long.MIN_VALUE;
    long blink = Long.MIN_VALUE;
    boolean flying;
    double speed;
    /** the palms' world positions, captured from the model's hand bones each frame */
    Vec3 palmRight;
    Vec3 palmLeft;

    // --- casting state read by the cast effects ---
    /** last-seen spell, -1 for none */
    int spell = -1;
    /** game time the current cast began */
    long castStart;
    /** negative while still gathering */
    double castStopped = -1D;
    double beat;

    /**
     * Lazily attaches one LuciferLook per entity and reuses it afterwards.
     */
    static LuciferLook of(Lucifer lucifer) {
        if (lucifer.look instanceof LuciferLook look) return look;
        LuciferLook fresh = new LuciferLook();
        lucifer.look = fresh;
        return fresh;
    }

    /** Movement read: planar distance plus half the vertical, eased, with hysteresis on the fly flag. */
    void tick(Lucifer lucifer) {
        // a jump of more than a few blocks in one tick is a teleport, not movement
        double moved = Math.hypot(lucifer.getX() - lucifer.xo, lucifer.getZ() - lucifer.zo)
                + Math.abs(lucifer.getY() - lucifer.yo) * 0.5D;
        // Teleport ticks are skipped entirely, so neither speed nor flying changes.
        if (moved > 4D) return;
        speed = speed * 0.8D + moved * 0.2D;
        // Flying starts above 0.10 and stops below 0.05; the gap keeps the flag from flickering
        // near one threshold.
        if (flying ? speed < 0.05D : speed > 0.10D) flying = !flying;
    }
}
