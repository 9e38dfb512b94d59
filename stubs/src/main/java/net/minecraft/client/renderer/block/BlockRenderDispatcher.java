// Stand-in for Minecraft's BlockRenderDispatcher: finds a block state's model; drawing a block does nothing here.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class BlockRenderDispatcher {
    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();

    public ModelBlockRenderer getModelRenderer() {
        return modelRenderer;
    }

    /** The model of the state's block ("<block id>#" variant). */
    public BakedModel getBlockModel(BlockState state) {
        // Every state of a block gets the same model here, keyed with an empty variant, while
        // Minecraft looks up the model for the state's own property variant.
        return Minecraft.getInstance().getModelManager()
                .getModel(new ModelResourceLocation(BuiltInRegistries.BLOCK.getKey(state.getBlock()), ""));
    }

    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int packedLight, int packedOverlay) {
        renderSingleBlock(state, pose, buffers, packedLight, packedOverlay, ModelData.EMPTY, null);
    }

    /**
     * Empty in this stub; Minecraft's dispatcher draws the state's model into the buffers for its
     * render types.
     */
    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int packedLight, int packedOverlay,
            ModelData modelData, RenderType renderType) {
    }
}
