// Stand-in for net.minecraft.world.item.ArmorMaterial, which can't be had here.
package net.minecraft.world.item;

public class ArmorMaterial {
    public static class Layer {
    }
}
