// Stand-in for net.minecraft.world.entity.Leashable, which can't be had here.
package net.minecraft.world.entity;

public class Leashable {
}
