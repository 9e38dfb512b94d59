// Stand-in for net.minecraft.client.renderer.FogRenderer, which can't be had here.
package net.minecraft.client.renderer;

public class FogRenderer {
    public static class FogMode {
    }
}
