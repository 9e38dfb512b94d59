// Stand-in for net.minecraft.world.item.Item, which can't be had here.
package net.minecraft.world.item;

public class Item {
    public static class Properties {
    }
    public static class TooltipContext {
    }
}
