// Stand-in for net.minecraft.client.MouseHandler, which can't be had here.
package net.minecraft.client;

public class MouseHandler {
}
