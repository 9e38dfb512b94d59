// Stand-in for net.neoforged.neoforge.network.PacketDistributor, which can't be had here.
package net.neoforged.neoforge.network;

public class PacketDistributor {
}
