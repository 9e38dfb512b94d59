// Stand-in for net.minecraft.client.renderer.entity.EntityRenderDispatcher, which can't be had here.
package net.minecraft.client.renderer.entity;

public class EntityRenderDispatcher {
}
