// Stand-in for Minecraft's CriteriaTriggers: the vanilla advancement triggers the mod fires.
package net.minecraft.advancements;

import net.minecraft.advancements.critereon.EnchantedItemTrigger;

public final class CriteriaTriggers {
    public static final EnchantedItemTrigger ENCHANTED_ITEM = new EnchantedItemTrigger();

    private CriteriaTriggers() {}
}
