// Stand-in for net.minecraft.client.renderer.culling.Frustum, which can't be had here.
package net.minecraft.client.renderer.culling;

public class Frustum {
}
