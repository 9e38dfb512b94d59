// Stand-in for Minecraft's TextureManager: the textures registered by location (atlases are made on first use).
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final Map<String, Integer> prefixRegister = new HashMap<>();

    public synchronized void register(ResourceLocation path, AbstractTexture texture) {
        AbstractTexture old = byPath.put(path, texture);
        if (old != null && old != texture) old.close();
    }

    /** Registers a dynamic texture under a fresh location made from the name. */
    public synchronized ResourceLocation register(String name, DynamicTexture texture) {
        int n = prefixRegister.merge(name, 1, Integer::sum);
        ResourceLocation path = ResourceLocation.withDefaultNamespace(String.format(Locale.ROOT, "dynamic/%s_%d", name, n));
        register(path, texture);
        return path;
    }

    public synchronized AbstractTexture getTexture(ResourceLocation path) {
        // An unknown path gives null here, whereas the game's manager creates, registers and
        // returns a new texture for it.
        return byPath.get(path);
    }

    public synchronized TextureAtlas getAtlas(ResourceLocation location) {
        AbstractTexture texture = byPath.get(location);
        if (texture instanceof TextureAtlas atlas) return atlas;
        TextureAtlas atlas = new TextureAtlas(location);
        byPath.put(location, atlas);
        return atlas;
    }

    public synchronized void release(ResourceLocation path) {
        AbstractTexture texture = byPath.remove(path);
        if (texture != null) texture.close();
    }
}
