// Stand-in for net.minecraft.client.Screenshot, which can't be had here.
package net.minecraft.client;

public class Screenshot {
}
