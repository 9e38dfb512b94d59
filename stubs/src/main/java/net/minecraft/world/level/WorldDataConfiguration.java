// Stand-in for Minecraft's WorldDataConfiguration: the data packs a world turns on and off.
package net.minecraft.world.level;

import java.util.List;

public record WorldDataConfiguration(List<String> enabledPacks, List<String> disabledPacks) {
    public static final WorldDataConfiguration DEFAULT = new WorldDataConfiguration(List.of("vanilla"), List.of());
}
