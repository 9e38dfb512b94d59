// Stand-in for Minecraft's PostChain: a post-processing effect's name, size and uniform values; processing draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class PostChain implements AutoCloseable {
    private final ResourceLocation name;
    private final RenderTarget screenTarget;
    private final Map<String, float[]> uniforms = new HashMap<>();
    private int screenWidth;
    private int screenHeight;

    public PostChain(TextureManager textureManager, ResourceProvider resources, RenderTarget screenTarget, ResourceLocation name)
            throws IOException {
        this.name = name;
        this.screenTarget = screenTarget;
        this.screenWidth = screenTarget.width;
        this.screenHeight = screenTarget.height;
    }

    public void resize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    public void setUniform(String uniformName, float value) {
        uniforms.put(uniformName, new float[] {value});
    }

    /**
     * Draws nothing in this stub, whereas Minecraft's PostChain runs each pass of the effect into
     * its render targets.
     */
    public void process(float partialTick) {
    }

    @Override
    public void close() {
        uniforms.clear();
        screenWidth = 0;
        screenHeight = 0;
    }
}
