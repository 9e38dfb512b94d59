// Stand-in for Minecraft's ServerAddress: a host and port parsed from "host[:port]".
package net.minecraft.client.multiplayer.resolver;

public record ServerAddress(String host, int port) {
    private static final int DEFAULT_PORT = 25565;

    public static ServerAddress parseString(String address) {
        int colon = address.lastIndexOf(':');
        if (colon > 0 && address.indexOf(':') == colon) {
            try {
                return new ServerAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
            } catch (NumberFormatException e) {
                // A port that is not a number keeps the whole text as the host here; Minecraft's
                // returns its invalid address instead.
                return new ServerAddress(address, DEFAULT_PORT);
            }
        }
        return new ServerAddress(address, DEFAULT_PORT);
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
