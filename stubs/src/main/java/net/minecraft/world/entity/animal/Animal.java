// Stand-in for net.minecraft.world.entity.animal.Animal, which can't be had here.
package net.minecraft.world.entity.animal;

public class Animal {
}
