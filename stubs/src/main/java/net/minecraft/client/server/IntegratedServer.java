// Stand-in for net.minecraft.client.server.IntegratedServer, which can't be had here.
package net.minecraft.client.server;

public class IntegratedServer {
}
