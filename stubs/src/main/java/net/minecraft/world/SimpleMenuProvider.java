// Stand-in for net.minecraft.world.SimpleMenuProvider, which can't be had here.
package net.minecraft.world;

public class SimpleMenuProvider {
}
