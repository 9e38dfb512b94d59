// Stand-in for net.minecraft.world.entity.Display, which can't be had here.
package net.minecraft.world.entity;

public class Display {
    public static class BlockDisplay {
    }
    public static class ItemDisplay {
    }
}
