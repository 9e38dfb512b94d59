// Stand-in for net.minecraft.world.CompoundContainer, which can't be had here.
package net.minecraft.world;

public class CompoundContainer {
}
