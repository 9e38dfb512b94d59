// Stand-in for Minecraft's EnchantedItemTrigger: fired when a player enchants an item; counts the enchantments per player.
package net.minecraft.advancements.critereon;

import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class EnchantedItemTrigger {
    private final Map<ServerPlayer, Integer> fired = new WeakHashMap<>();

    /** No stand-in advancement listens for this trigger; it keeps how often each player fired it. */
    public synchronized void trigger(ServerPlayer player, ItemStack stack, int levels) {
        fired.merge(player, 1, Integer::sum);
    }
}
