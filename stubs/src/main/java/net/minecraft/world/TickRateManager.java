// Stand-in for Minecraft's TickRateManager: the game's tick rate and freeze state.
package net.minecraft.world;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class TickRateManager {
    private float tickrate = 20.0F;
    private long nanosecondsPerTick = 50_000_000L;
    private boolean frozen;
    private int frozenTicksToRun;

    public TickRateManager() {}

    public float tickrate() { return tickrate; }

    public boolean runsNormally() { return !frozen || frozenTicksToRun > 0; }

    /**
     * This is always false here, because frozen is never set. Minecraft also spares entities that
     * carry a player passenger.
     */
    public boolean isEntityFrozen(Entity entity) { return !runsNormally() && !(entity instanceof Player); }
}
