// Stand-in for net.minecraft.client.player.RemotePlayer, which can't be had here.
package net.minecraft.client.player;

public class RemotePlayer {
}
