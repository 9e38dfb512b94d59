// Stand-in for net.minecraft.client.multiplayer.resolver.ServerAddress, which can't be had here.
package net.minecraft.client.multiplayer.resolver;

public class ServerAddress {
}
