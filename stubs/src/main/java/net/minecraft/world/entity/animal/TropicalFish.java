// Stand-in for net.minecraft.world.entity.animal.TropicalFish, which can't be had here.
package net.minecraft.world.entity.animal;

public class TropicalFish {
    public static class Variant {
    }
}
