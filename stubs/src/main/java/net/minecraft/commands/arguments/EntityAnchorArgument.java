// Stand-in for net.minecraft.commands.arguments.EntityAnchorArgument, which can't be had here.
package net.minecraft.commands.arguments;

public class EntityAnchorArgument {
    public static class Anchor {
    }
}
