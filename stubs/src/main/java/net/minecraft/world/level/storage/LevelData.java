// Stand-in for Minecraft's LevelData: a world's weather flags as saved with it.
package net.minecraft.world.level.storage;

public interface LevelData {
    boolean isRaining();

    boolean isThundering();
}
