// Stand-in for Minecraft's ServerLevelData: a server world's weather state and timers, writable.
package net.minecraft.world.level.storage;

public interface ServerLevelData extends LevelData {
    void setRaining(boolean raining);

    void setThundering(boolean thundering);

    void setClearWeatherTime(int time);

    void setRainTime(int time);

    void setThunderTime(int time);
}
