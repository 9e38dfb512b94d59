// Stand-in for net.minecraft.world.ContainerHelper, which can't be had here.
package net.minecraft.world;

public class ContainerHelper {
}
