// Stand-in for net.minecraft.client.resources.DefaultPlayerSkin, which can't be had here.
package net.minecraft.client.resources;

public class DefaultPlayerSkin {
}
