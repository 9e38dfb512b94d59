// Stand-in for net.minecraft.world.entity.RelativeMovement, which can't be had here.
package net.minecraft.world.entity;

public class RelativeMovement {
}
