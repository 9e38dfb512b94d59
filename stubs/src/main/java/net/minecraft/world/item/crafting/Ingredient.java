// Stand-in for net.minecraft.world.item.crafting.Ingredient, which can't be had here.
package net.minecraft.world.item.crafting;

public class Ingredient {
}
