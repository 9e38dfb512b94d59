// Stand-in for net.minecraft.world.food.FoodProperties, which can't be had here.
package net.minecraft.world.food;

public class FoodProperties {
    public static class Builder {
    }
}
