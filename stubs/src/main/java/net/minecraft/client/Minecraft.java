// Stand-in for net.minecraft.client.Minecraft, which can't be had here.
package net.minecraft.client;

public class Minecraft {
}
