// Stand-in for net.minecraft.world.entity.animal.camel.Camel, which can't be had here.
package net.minecraft.world.entity.animal.camel;

public class Camel {
}
