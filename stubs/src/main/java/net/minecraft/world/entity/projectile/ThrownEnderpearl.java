// Stand-in for net.minecraft.world.entity.projectile.ThrownEnderpearl, which can't be had here.
package net.minecraft.world.entity.projectile;

public class ThrownEnderpearl {
}
