// Stand-in for Minecraft's ServerScoreboard: the server's scoreboard (teams and scores live in Scoreboard).
package net.minecraft.server;

public class ServerScoreboard {
    private final MinecraftServer server;

    public ServerScoreboard(MinecraftServer server) {
        this.server = server;
    }
}
