// Stand-in for net.minecraft.client.renderer.ShaderInstance, which can't be had here.
package net.minecraft.client.renderer;

public class ShaderInstance {
}
