// Stand-in for net.minecraft.client.renderer.RenderType, which can't be had here.
package net.minecraft.client.renderer;

public class RenderType {
    public static class CompositeState {
        public static class CompositeStateBuilder {
        }
    }
}
