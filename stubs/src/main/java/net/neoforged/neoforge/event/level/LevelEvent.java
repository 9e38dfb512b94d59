// Stand-in for net.neoforged.neoforge.event.level.LevelEvent, which can't be had here.
package net.neoforged.neoforge.event.level;

public class LevelEvent {
    public static class Load {
    }
    public static class Unload {
    }
}
