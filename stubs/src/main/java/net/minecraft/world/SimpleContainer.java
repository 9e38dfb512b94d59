// Stand-in for net.minecraft.world.SimpleContainer, which can't be had here.
package net.minecraft.world;

public class SimpleContainer {
}
