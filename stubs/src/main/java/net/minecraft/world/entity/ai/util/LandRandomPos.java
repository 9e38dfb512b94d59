// Stand-in for net.minecraft.world.entity.ai.util.LandRandomPos, which can't be had here.
package net.minecraft.world.entity.ai.util;

public class LandRandomPos {
}
