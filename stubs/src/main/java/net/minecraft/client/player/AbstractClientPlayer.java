// Stand-in for net.minecraft.client.player.AbstractClientPlayer, which can't be had here.
package net.minecraft.client.player;

public class AbstractClientPlayer {
}
