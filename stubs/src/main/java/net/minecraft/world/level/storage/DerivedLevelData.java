// Stand-in for Minecraft's DerivedLevelData: the data of a non-overworld level, read through to the overworld's and not writable.
package net.minecraft.world.level.storage;

public class DerivedLevelData implements ServerLevelData {
    private final ServerLevelData wrapped;

    public DerivedLevelData(WorldData worldData, ServerLevelData wrapped) {
        this.wrapped = wrapped;
    }

    @Override public boolean isRaining() { return wrapped.isRaining(); }
    @Override public boolean isThundering() { return wrapped.isThundering(); }
    @Override public void setRaining(boolean raining) { }
    @Override public void setThundering(boolean thundering) { }
    @Override public void setClearWeatherTime(int time) { }
    @Override public void setRainTime(int time) { }
    @Override public void setThunderTime(int time) { }
}
