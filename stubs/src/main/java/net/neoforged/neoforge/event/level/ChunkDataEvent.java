// Stand-in for net.neoforged.neoforge.event.level.ChunkDataEvent, which can't be had here.
package net.neoforged.neoforge.event.level;

public class ChunkDataEvent {
    public static class Load {
    }
    public static class Save {
    }
}
