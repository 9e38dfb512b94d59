// Stand-in for net.minecraft.world.level.StructureManager, which can't be had here.
package net.minecraft.world.level;

public class StructureManager {
}
