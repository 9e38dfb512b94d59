// Stand-in for net.minecraft.client.GraphicsStatus, which can't be had here.
package net.minecraft.client;

public class GraphicsStatus {
}
