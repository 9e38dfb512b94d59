// Stand-in for net.minecraft.core.Vec3i, which can't be had here.
package net.minecraft.core;

public class Vec3i {
}
