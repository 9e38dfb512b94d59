// Stand-in for Minecraft's WorldDimensions: the dimensions a new world is made with (here whether its terrain is superflat).
package net.minecraft.world.level.levelgen;

public record WorldDimensions(boolean flat) {
}
