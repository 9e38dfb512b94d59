// Stand-in for Minecraft's ItemCooldowns: per-item use cooldowns counted in ticks.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, Instance> cooldowns = new IdentityHashMap<>();
    private int tickCount;

    public boolean isOnCooldown(Item item) { return getCooldownPercent(item, 0.0F) > 0.0F; }

    /** How much of the cooldown is left (1 just started, 0 none). */
    public float getCooldownPercent(Item item, float partialTick) {
        Instance c = cooldowns.get(item);
        if (c == null) return 0.0F;
        float total = c.endTime - c.startTime;
        float left = c.endTime - (tickCount + partialTick);
        return Math.max(0.0F, Math.min(1.0F, left / total));
    }

    public void tick() {
        tickCount++;
        cooldowns.values().removeIf(c -> c.endTime <= tickCount);
    }

    /**
     * Unlike Minecraft's ItemCooldowns, starting or ending a cooldown runs no start or end hook,
     * so nothing outside this object is told.
     */
    public void addCooldown(Item item, int ticks) {
        if (ticks > 0) cooldowns.put(item, new Instance(tickCount, tickCount + ticks));
    }

    private record Instance(int startTime, int endTime) {
    }
}
