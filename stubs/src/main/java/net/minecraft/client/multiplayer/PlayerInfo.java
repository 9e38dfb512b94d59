// Stand-in for net.minecraft.client.multiplayer.PlayerInfo, which can't be had here.
package net.minecraft.client.multiplayer;

public class PlayerInfo {
}
