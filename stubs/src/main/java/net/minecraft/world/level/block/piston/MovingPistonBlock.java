// Stand-in for net.minecraft.world.level.block.piston.MovingPistonBlock, which can't be had here.
package net.minecraft.world.level.block.piston;

public class MovingPistonBlock {
}
