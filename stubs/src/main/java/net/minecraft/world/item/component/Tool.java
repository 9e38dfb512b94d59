// Stand-in for net.minecraft.world.item.component.Tool, which can't be had here.
package net.minecraft.world.item.component;

public class Tool {
    public static class Rule {
    }
}
