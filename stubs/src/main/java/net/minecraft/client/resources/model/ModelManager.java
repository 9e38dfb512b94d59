// Stand-in for Minecraft's ModelManager: the baked models by id; no model files are read here, so unknown ids get the missing model (no quads).
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class ModelManager {
    private final Map<ModelResourceLocation, BakedModel> bakedRegistry = new HashMap<>();
    private final Set<ModelResourceLocation> additional = new HashSet<>();
    private BakedModel missingModel;

    public synchronized BakedModel getModel(ModelResourceLocation id) {
        return bakedRegistry.getOrDefault(id, getMissingModel());
    }

    /** Extra models mods asked for: they are known, but there are no model files to bake them from, so they stay missing. */
    public synchronized void registerAdditional(Set<ModelResourceLocation> models) {
        additional.addAll(models);
    }

    public synchronized BakedModel getMissingModel() {
        if (missingModel == null) {
            TextureAtlasSprite sprite = Minecraft.getInstance().getTextureManager().getAtlas(TextureAtlas.LOCATION_BLOCKS)
                    .getSprite(ResourceLocation.withDefaultNamespace("missingno"));
            missingModel = new BakedModel() {
                @Override
                public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
                    // Empty in this stub; Minecraft's missing model is a cube with quads on every
                    // face.
                    return List.of();
                }

                @Override
                public TextureAtlasSprite getParticleIcon() {
                    return sprite;
                }
            };
        }
        return missingModel;
    }
}
