// Stand-in for net.minecraft.client.renderer.entity.WitherSkullRenderer, which can't be had here.
package net.minecraft.client.renderer.entity;

public class WitherSkullRenderer {
}
