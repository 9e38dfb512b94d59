// Stand-in for Minecraft's WorldPreset: a kind of world to create (the stand-in knows normal and superflat).
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.world.level.levelgen.WorldDimensions;

public record WorldPreset(boolean flat) {
    public WorldDimensions createWorldDimensions() {
        return new WorldDimensions(flat);
    }
}
