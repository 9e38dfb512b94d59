// Stand-in for net.minecraft.world.phys.Vec3, which can't be had here.
package net.minecraft.world.phys;

public class Vec3 {
}
