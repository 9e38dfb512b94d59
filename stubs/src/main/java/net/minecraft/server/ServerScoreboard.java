// Stand-in for Minecraft's ServerScoreboard: the server's scoreboard (teams and scores live in Scoreboard).
package net.minecraft.server;

import net.minecraft.world.scores.Scoreboard;

/**
 * Nothing is sent to players here, unlike the game.
 */
public class ServerScoreboard extends Scoreboard {
    private final MinecraftServer server;

    public ServerScoreboard(MinecraftServer server) {
        this.server = server;
    }
}
