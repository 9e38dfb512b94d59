// Stand-in for Minecraft's ModelBlockRenderer: pushes a block model's quads (culled faces skipped when asked) into a vertex sink at the block's light.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class ModelBlockRenderer {
    public void tesselateBlock(Level level, BakedModel model, BlockState state, BlockPos pos, PoseStack pose, VertexConsumer buffer,
            boolean checkSides, RandomSource random, long seed, int packedOverlay, ModelData modelData, RenderType renderType) {
        // One light value serves every face here, unlike Minecraft, which lights each face from
        // its neighbour and may smooth it with ambient occlusion.
        int light = LevelRenderer.getLightColor(level, pos);
        for (Direction side : Direction.values()) {
            random.setSeed(seed);
            // Only an air neighbour leaves a face drawn here; Minecraft asks the block whether the
            // face should render.
            if (checkSides && !level.getBlockState(pos.relative(side)).isAir()) continue;
            for (BakedQuad quad : model.getQuads(state, side, random, modelData, renderType)) {
                buffer.putBulkData(pose.last(), quad, 1.0F, 1.0F, 1.0F, 1.0F, light, packedOverlay, true);
            }
        }
        random.setSeed(seed);
        for (BakedQuad quad : model.getQuads(state, null, random, modelData, renderType)) {
            buffer.putBulkData(pose.last(), quad, 1.0F, 1.0F, 1.0F, 1.0F, light, packedOverlay, true);
        }
    }
}
