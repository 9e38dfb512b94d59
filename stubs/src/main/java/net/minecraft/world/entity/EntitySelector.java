// Stand-in for net.minecraft.world.entity.EntitySelector, which can't be had here.
package net.minecraft.world.entity;

public class EntitySelector {
}
