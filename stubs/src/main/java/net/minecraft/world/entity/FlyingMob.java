// Stand-in for net.minecraft.world.entity.FlyingMob, which can't be had here.
package net.minecraft.world.entity;

public class FlyingMob {
}
