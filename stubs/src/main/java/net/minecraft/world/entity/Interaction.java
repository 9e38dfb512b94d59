// Stand-in for net.minecraft.world.entity.Interaction, which can't be had here.
package net.minecraft.world.entity;

public class Interaction {
}
