// Stand-in for net.minecraft.world.level.material.MapColor, which can't be had here.
package net.minecraft.world.level.material;

public class MapColor {
}
