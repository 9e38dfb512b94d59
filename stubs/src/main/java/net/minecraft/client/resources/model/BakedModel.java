// Stand-in for Minecraft's BakedModel (with NeoForge's additions): a model's quads per face, particle sprite and render types.
package net.minecraft.client.resources.model;

import java.util.List;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * The game's interface also declares lighting, transform and override methods; here only quads and
 * the particle sprite are required.
 */
public interface BakedModel {
    List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random);

    TextureAtlasSprite getParticleIcon();

    default List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType renderType) {
        return getQuads(state, side, random);
    }

    default TextureAtlasSprite getParticleIcon(ModelData data) {
        return getParticleIcon();
    }

    default Iterable<RenderType> getRenderTypes(BlockState state, RandomSource random, ModelData data) {
        return List.of(ItemBlockRenderTypes.getChunkRenderType(state));
    }
}
