// Stand-in for net.minecraft.world.level.portal.DimensionTransition, which can't be had here.
package net.minecraft.world.level.portal;

public class DimensionTransition {
}
