// Stand-in for net.minecraft.world.level.levelgen.GenerationStep, which can't be had here.
package net.minecraft.world.level.levelgen;

public class GenerationStep {
    public static class Carving {
    }
}
