// Stand-in for net.minecraft.server.players.PlayerList, which can't be had here.
package net.minecraft.server.players;

public class PlayerList {
}
