// Stand-in for net.minecraft.world.level.block.HangingRootsBlock, which can't be had here.
package net.minecraft.world.level.block;

public class HangingRootsBlock {
}
