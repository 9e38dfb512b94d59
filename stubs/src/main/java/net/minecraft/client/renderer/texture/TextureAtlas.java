// Stand-in for Minecraft's TextureAtlas: sprites stitched into one texture; each sprite asked for gets the next 16x16 slot.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    private static final int SIZE = 1024;
    private static final int SLOT = 16;
    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new LinkedHashMap<>();

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
    }

    public synchronized TextureAtlasSprite getSprite(ResourceLocation name) {
        // Any name gets a new 16x16 slot here, while the game's atlas returns its missing sprite
        // for names it did not stitch.
        return sprites.computeIfAbsent(name, n -> {
            int slot = sprites.size();
            int perRow = SIZE / SLOT;
            int x = slot % perRow * SLOT;
            int y = slot / perRow * SLOT;
            return new TextureAtlasSprite(location, n, x, y, SLOT, SLOT, SIZE, SIZE);
        });
    }
}
