// Stand-in for net.minecraft.world.entity.animal.Pufferfish, which can't be had here.
package net.minecraft.world.entity.animal;

public class Pufferfish {
}
