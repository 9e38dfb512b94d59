// Stand-in for net.minecraft.world.entity.ambient.Bat, which can't be had here.
package net.minecraft.world.entity.ambient;

public class Bat {
}
