// Stand-in for net.neoforged.neoforge.client.event.ClientTickEvent, which can't be had here.
package net.neoforged.neoforge.client.event;

public class ClientTickEvent {
    public static class Post {
    }
    public static class Pre {
    }
}
