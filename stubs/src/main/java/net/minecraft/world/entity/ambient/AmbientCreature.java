// Stand-in for net.minecraft.world.entity.ambient.AmbientCreature, which can't be had here.
package net.minecraft.world.entity.ambient;

public class AmbientCreature {
}
