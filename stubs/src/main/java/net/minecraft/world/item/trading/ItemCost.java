// Stand-in for Minecraft's ItemCost: an item and count a trade asks for.
package net.minecraft.world.item.trading;

import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public record ItemCost(Holder<Item> item, int count, ItemStack itemStack) {
    public ItemCost(ItemLike item) { this(item, 1); }

    public ItemCost(ItemLike item, int count) { this(item.asItem().builtInRegistryHolder(), count, new ItemStack(item, count)); }

    /**
     * Only the item is matched here; Minecraft's also checks the cost's required data components.
     */
    public boolean test(ItemStack stack) { return stack.is(item) && !stack.isEmpty(); }
}
