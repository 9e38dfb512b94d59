// Stand-in for Minecraft's FlyingAnimal: an animal that flies.
package net.minecraft.world.entity.animal;

public interface FlyingAnimal {
}
