// Stand-in for net.minecraft.world.entity.OwnableEntity, which can't be had here.
package net.minecraft.world.entity;

public interface OwnableEntity {
}
