// Stand-in for net.minecraft.client.ToggleKeyMapping, which can't be had here.
package net.minecraft.client;

public class ToggleKeyMapping {
}
