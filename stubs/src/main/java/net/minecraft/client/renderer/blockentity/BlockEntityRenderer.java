// Stand-in for net.minecraft.client.renderer.blockentity.BlockEntityRenderer, which can't be had here.
package net.minecraft.client.renderer.blockentity;

public interface BlockEntityRenderer<T> {
}
