// Stand-in for Minecraft's Ingredient: which item stacks a recipe slot (or repair) accepts.
package net.minecraft.world.item.crafting;

import java.util.Arrays;
import java.util.function.Predicate;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * Unlike Minecraft's Ingredient, whose EMPTY accepts an empty stack, test here rejects every empty
 * stack, so EMPTY accepts nothing.
 */
public class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(new ItemStack[0], null);
    private final ItemStack[] items;
    private final TagKey<Item> tag;

    private Ingredient(ItemStack[] items, TagKey<Item> tag) {
        this.items = items;
        this.tag = tag;
    }

    public static Ingredient of(ItemStack... stacks) {
        ItemStack[] kept = Arrays.stream(stacks).filter(s -> !s.isEmpty()).map(ItemStack::copy).toArray(ItemStack[]::new);
        return kept.length == 0 ? EMPTY : new Ingredient(kept, null);
    }

    public static Ingredient of(ItemLike... items) {
        ItemStack[] stacks = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) stacks[i] = new ItemStack(items[i]);
        return of(stacks);
    }

    public boolean test(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        if (tag != null) return stack.is(tag);
        for (ItemStack s : items) if (s.is(stack.getItem())) return true;
        return false;
    }
}
