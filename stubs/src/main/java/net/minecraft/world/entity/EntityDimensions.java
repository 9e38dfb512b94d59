// Stand-in for net.minecraft.world.entity.EntityDimensions, which can't be had here.
package net.minecraft.world.entity;

public class EntityDimensions {
}
