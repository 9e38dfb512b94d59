// Stand-in for net.minecraft.world.entity.projectile.ThrownPotion, which can't be had here.
package net.minecraft.world.entity.projectile;

public class ThrownPotion {
}
