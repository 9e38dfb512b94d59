// Stand-in for net.minecraft.client.renderer.entity.LivingEntityRenderer, which can't be had here.
package net.minecraft.client.renderer.entity;

public class LivingEntityRenderer<T, U> {
}
