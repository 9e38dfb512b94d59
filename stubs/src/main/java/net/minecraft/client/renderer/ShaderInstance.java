// Stand-in for Minecraft's ShaderInstance: a named shader program and its uniforms' values; nothing is compiled.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final VertexFormat vertexFormat;
    private final Map<String, AbstractUniform> uniforms = new HashMap<>();

    /**
     * Nothing is read from resources, so no IOException comes, unlike Minecraft.
     */
    public ShaderInstance(ResourceProvider resources, ResourceLocation name, VertexFormat vertexFormat) throws IOException {
        this.name = name.toString();
        this.vertexFormat = vertexFormat;
    }

    /** The uniform by that name (made on first use, as the program declares none here). */
    public AbstractUniform safeGetUniform(String uniformName) {
        synchronized (uniforms) {
            return uniforms.computeIfAbsent(uniformName, n -> new AbstractUniform());
        }
    }

    @Override
    public void close() {
        uniforms.clear();
    }
}
