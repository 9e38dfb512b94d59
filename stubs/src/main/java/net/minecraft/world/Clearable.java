// Stand-in for net.minecraft.world.Clearable, which can't be had here.
package net.minecraft.world;

public class Clearable {
}
