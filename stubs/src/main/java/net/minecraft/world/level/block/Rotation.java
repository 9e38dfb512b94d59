// Stand-in for net.minecraft.world.level.block.Rotation, which can't be had here.
package net.minecraft.world.level.block;

public enum Rotation {
    ;
}
