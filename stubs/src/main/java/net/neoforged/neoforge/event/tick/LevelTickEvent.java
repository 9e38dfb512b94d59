// Stand-in for net.neoforged.neoforge.event.tick.LevelTickEvent, which can't be had here.
package net.neoforged.neoforge.event.tick;

public class LevelTickEvent {
    public static class Post {
    }
}
