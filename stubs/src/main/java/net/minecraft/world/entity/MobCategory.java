// Stand-in for net.minecraft.world.entity.MobCategory, which can't be had here.
package net.minecraft.world.entity;

public class MobCategory {
}
