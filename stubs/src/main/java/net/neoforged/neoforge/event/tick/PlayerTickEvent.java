// Stand-in for net.neoforged.neoforge.event.tick.PlayerTickEvent, which can't be had here.
package net.neoforged.neoforge.event.tick;

public class PlayerTickEvent {
    public static class Post {
    }
    public static class Pre {
    }
}
