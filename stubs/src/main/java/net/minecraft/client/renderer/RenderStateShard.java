// Stand-in for net.minecraft.client.renderer.RenderStateShard, which can't be had here.
package net.minecraft.client.renderer;

public class RenderStateShard {
    public static class EmptyTextureStateShard {
    }
    public static class LayeringStateShard {
    }
    public static class ShaderStateShard {
    }
    public static class TextureStateShard {
    }
    public static class TransparencyStateShard {
    }
}
