// Stand-in for net.minecraft.world.entity.ai.util.DefaultRandomPos, which can't be had here.
package net.minecraft.world.entity.ai.util;

public class DefaultRandomPos {
}
