// Stand-in for net.minecraft.client.KeyboardHandler, which can't be had here.
package net.minecraft.client;

public class KeyboardHandler {
}
