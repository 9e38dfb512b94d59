// Stand-in for net.minecraft.world.level.block.LeavesBlock, which can't be had here.
package net.minecraft.world.level.block;

public class LeavesBlock {
}
