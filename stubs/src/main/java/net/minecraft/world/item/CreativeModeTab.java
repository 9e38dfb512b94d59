// Stand-in for net.minecraft.world.item.CreativeModeTab, which can't be had here.
package net.minecraft.world.item;

public class CreativeModeTab {
    public static class Output {
    }
    public static class TabVisibility {
    }
}
