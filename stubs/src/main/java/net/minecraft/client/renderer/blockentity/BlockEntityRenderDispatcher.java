// Stand-in for Minecraft's BlockEntityRenderDispatcher: finds each block entity's renderer and runs it.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityRenderDispatcher {
    private final Minecraft minecraft;
    private Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers;

    public BlockEntityRenderDispatcher(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** (Re)makes every renderer from the registered providers. */
    public void reload() {
        renderers = BlockEntityRenderers.createEntityRenderers(new BlockEntityRendererProvider.Context(this, minecraft.getBlockRenderer(),
                minecraft.getItemRenderer(), minecraft.getEntityRenderDispatcher(), minecraft.getEntityModels(), minecraft.font));
    }

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        // Minecraft's dispatcher fills the renderer map when resources reload; this stub also
        // builds it on the first lookup.
        if (renderers == null) reload();
        return (BlockEntityRenderer<E>) renderers.get(blockEntity.getType());
    }

    /** Runs the block entity's renderer with the light at its position. */
    public <E extends BlockEntity> void render(E blockEntity, float partialTick, PoseStack pose, MultiBufferSource buffers) {
        BlockEntityRenderer<E> renderer = getRenderer(blockEntity);
        // Minecraft also skips a block entity whose type rejects its block state or whose
        // renderer's shouldRender test fails from the camera position; this stub checks only for a
        // renderer and a level.
        if (renderer == null || !blockEntity.hasLevel()) return;
        int light = LevelRenderer.getLightColor(blockEntity.getLevel(), blockEntity.getBlockPos());
        renderer.render(blockEntity, partialTick, pose, buffers, light, OverlayTexture.NO_OVERLAY);
    }
}
