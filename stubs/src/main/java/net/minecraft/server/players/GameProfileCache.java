// Stand-in for net.minecraft.server.players.GameProfileCache, which can't be had here.
package net.minecraft.server.players;

public class GameProfileCache {
}
