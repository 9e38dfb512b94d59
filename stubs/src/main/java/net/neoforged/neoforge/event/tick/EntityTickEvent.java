// Stand-in for net.neoforged.neoforge.event.tick.EntityTickEvent, which can't be had here.
package net.neoforged.neoforge.event.tick;

public class EntityTickEvent {
    public static class Post {
    }
    public static class Pre {
    }
}
