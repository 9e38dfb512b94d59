// Stand-in for net.minecraft.world.food.FoodData, which can't be had here.
package net.minecraft.world.food;

public class FoodData {
}
