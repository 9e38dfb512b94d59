// Stand-in for net.minecraft.world.entity.animal.allay.Allay, which can't be had here.
package net.minecraft.world.entity.animal.allay;

public class Allay {
}
