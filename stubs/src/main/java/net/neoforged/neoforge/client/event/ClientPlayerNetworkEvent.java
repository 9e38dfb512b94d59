// Stand-in for net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent, which can't be had here.
package net.neoforged.neoforge.client.event;

public class ClientPlayerNetworkEvent {
    public static class Clone {
    }
    public static class LoggingIn {
    }
    public static class LoggingOut {
    }
}
