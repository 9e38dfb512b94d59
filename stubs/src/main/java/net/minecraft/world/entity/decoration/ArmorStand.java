// Stand-in for net.minecraft.world.entity.decoration.ArmorStand, which can't be had here.
package net.minecraft.world.entity.decoration;

public class ArmorStand {
}
