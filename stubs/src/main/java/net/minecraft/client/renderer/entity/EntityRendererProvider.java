// Stand-in for net.minecraft.client.renderer.entity.EntityRendererProvider, which can't be had here.
package net.minecraft.client.renderer.entity;

public class EntityRendererProvider {
    public static class Context {
    }
}
