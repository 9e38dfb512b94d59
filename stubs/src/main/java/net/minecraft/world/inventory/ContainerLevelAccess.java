// Stand-in for net.minecraft.world.inventory.ContainerLevelAccess, which can't be had here.
package net.minecraft.world.inventory;

public class ContainerLevelAccess {
}
