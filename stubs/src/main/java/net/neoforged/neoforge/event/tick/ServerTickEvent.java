// Stand-in for net.neoforged.neoforge.event.tick.ServerTickEvent, which can't be had here.
package net.neoforged.neoforge.event.tick;

public class ServerTickEvent {
    public static class Post {
    }
    public static class Pre {
    }
}
