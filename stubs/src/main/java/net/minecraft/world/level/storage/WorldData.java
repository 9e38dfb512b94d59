// Stand-in for Minecraft's WorldData: what a save knows about itself (its name, the overworld's data).
package net.minecraft.world.level.storage;

public interface WorldData {
    String getLevelName();

    ServerLevelData overworldData();
}
