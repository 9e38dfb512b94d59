// Stand-in for Minecraft's TickRateManager: the game's tick rate and freeze state.
package net.minecraft.world;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class TickRateManager {
    public static final float MIN_TICKRATE = 1.0F;
    private float tickrate = 20.0F;
    private long nanosecondsPerTick = 50_000_000L;
    private boolean frozen;
    private int frozenTicksToRun;

    public TickRateManager() {}

    public float tickrate() { return tickrate; }

    public long nanosecondsPerTick() { return nanosecondsPerTick; }

    public void setTickRate(float rate) {
        tickrate = Math.max(rate, MIN_TICKRATE);
        nanosecondsPerTick = (long) (1.0E9 / tickrate);
    }

    public boolean isFrozen() { return frozen; }

    public void setFrozen(boolean frozen) { this.frozen = frozen; }

    /** Lets a frozen game run this many more ticks. */
    public boolean stepGameIfPaused(int ticks) {
        if (!frozen) return false;
        frozenTicksToRun = ticks;
        return true;
    }

    /** Counts one tick; a frozen game uses up its stepped ticks. */
    public void tick() {
        if (frozen && frozenTicksToRun > 0) frozenTicksToRun--;
    }

    public boolean runsNormally() { return !frozen || frozenTicksToRun > 0; }

    public boolean isEntityFrozen(Entity entity) { return !runsNormally() && !(entity instanceof Player); }
}
