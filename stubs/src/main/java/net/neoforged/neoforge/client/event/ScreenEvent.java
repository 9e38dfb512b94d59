// Stand-in for net.neoforged.neoforge.client.event.ScreenEvent, which can't be had here.
package net.neoforged.neoforge.client.event;

public class ScreenEvent {
    public static class Render {
        public static class Post {
        }
        public static class Pre {
        }
    }
}
