// Stand-in for net.minecraft.world.phys.AABB, which can't be had here.
package net.minecraft.world.phys;

public class AABB {
}
