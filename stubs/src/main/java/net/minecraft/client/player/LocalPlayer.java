// Stand-in for net.minecraft.client.player.LocalPlayer, which can't be had here.
package net.minecraft.client.player;

public class LocalPlayer {
}
