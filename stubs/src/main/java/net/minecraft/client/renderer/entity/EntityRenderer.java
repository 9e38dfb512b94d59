// Stand-in for net.minecraft.client.renderer.entity.EntityRenderer, which can't be had here.
package net.minecraft.client.renderer.entity;

public class EntityRenderer<T> {
}
