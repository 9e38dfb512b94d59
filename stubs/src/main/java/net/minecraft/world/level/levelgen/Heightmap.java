// Stand-in for net.minecraft.world.level.levelgen.Heightmap, which can't be had here.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types {
        ;
    }
}
