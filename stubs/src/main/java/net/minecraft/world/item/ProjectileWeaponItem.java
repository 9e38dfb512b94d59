// Stand-in for net.minecraft.world.item.ProjectileWeaponItem, which can't be had here.
package net.minecraft.world.item;

public class ProjectileWeaponItem {
}
