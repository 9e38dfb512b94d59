// Stand-in for Minecraft's GenerationStep: the stages of world generation.
package net.minecraft.world.level.levelgen;

public final class GenerationStep {
    private GenerationStep() {
    }

    public enum Carving {
        AIR,
        LIQUID
    }
}
