// Stand-in for net.minecraft.world.LockCode, which can't be had here.
package net.minecraft.world;

public class LockCode {
}
