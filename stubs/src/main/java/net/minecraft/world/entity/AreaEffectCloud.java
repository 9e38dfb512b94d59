// Stand-in for net.minecraft.world.entity.AreaEffectCloud, which can't be had here.
package net.minecraft.world.entity;

public class AreaEffectCloud {
}
