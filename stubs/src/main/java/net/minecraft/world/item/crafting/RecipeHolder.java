// Stand-in for net.minecraft.world.item.crafting.RecipeHolder, which can't be had here.
package net.minecraft.world.item.crafting;

public class RecipeHolder<T> {
}
