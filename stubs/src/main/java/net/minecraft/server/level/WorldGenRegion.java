// Stand-in for net.minecraft.server.level.WorldGenRegion, which can't be had here.
package net.minecraft.server.level;

public class WorldGenRegion {
}
