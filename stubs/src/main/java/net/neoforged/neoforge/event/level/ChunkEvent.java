// Stand-in for net.neoforged.neoforge.event.level.ChunkEvent, which can't be had here.
package net.neoforged.neoforge.event.level;

public class ChunkEvent {
    public static class Load {
    }
}
