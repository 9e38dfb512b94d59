// Stand-in for net.minecraft.world.entity.Mob, which can't be had here.
package net.minecraft.world.entity;

public class Mob {
}
