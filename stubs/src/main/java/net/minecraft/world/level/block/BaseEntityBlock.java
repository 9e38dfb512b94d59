// Stand-in for net.minecraft.world.level.block.BaseEntityBlock, which can't be had here.
package net.minecraft.world.level.block;

public class BaseEntityBlock {
}
