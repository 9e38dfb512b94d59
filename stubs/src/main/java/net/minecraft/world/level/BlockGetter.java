// Stand-in for net.minecraft.world.level.BlockGetter, which can't be had here.
package net.minecraft.world.level;

public class BlockGetter {
}
