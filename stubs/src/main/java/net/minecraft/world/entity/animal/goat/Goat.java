// Stand-in for net.minecraft.world.entity.animal.goat.Goat, which can't be had here.
package net.minecraft.world.entity.animal.goat;

public class Goat {
}
