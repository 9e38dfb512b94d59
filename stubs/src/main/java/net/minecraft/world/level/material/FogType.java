// Stand-in for net.minecraft.world.level.material.FogType, which can't be had here.
package net.minecraft.world.level.material;

public class FogType {
}
