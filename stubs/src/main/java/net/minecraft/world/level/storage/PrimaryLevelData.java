// Stand-in for Minecraft's PrimaryLevelData: the save's own data (name, weather and its timers), kept in fields.
package net.minecraft.world.level.storage;

public class PrimaryLevelData implements ServerLevelData, WorldData {
    private final String levelName;
    private boolean raining;
    private boolean thundering;
    private int clearWeatherTime;
    private int rainTime;
    private int thunderTime;

    public PrimaryLevelData(String levelName) {
        this.levelName = levelName;
    }

    @Override public String getLevelName() { return levelName; }
    @Override public ServerLevelData overworldData() { return this; }
    @Override public boolean isRaining() { return raining; }
    @Override public boolean isThundering() { return thundering; }
    @Override public void setRaining(boolean raining) { this.raining = raining; }
    @Override public void setThundering(boolean thundering) { this.thundering = thundering; }
    @Override public void setClearWeatherTime(int time) { this.clearWeatherTime = time; }
    @Override public void setRainTime(int time) { this.rainTime = time; }
    @Override public void setThunderTime(int time) { this.thunderTime = time; }

    // One tick of the weather timers: a clear spell holds the sky clear; a rain or thunder timer ends its weather.
    public void tickWeather() {
        // Here a timer at zero only ends weather; Minecraft toggles it and draws a new random
        // timer.
        if (clearWeatherTime > 0) {
            clearWeatherTime--;
            raining = false;
            thundering = false;
            return;
        }
        if (rainTime > 0 && --rainTime == 0) raining = false;
        if (thunderTime > 0 && --thunderTime == 0) thundering = false;
    }
}
