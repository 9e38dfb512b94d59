// Stand-in for Minecraft's ItemRenderer: draws items in the world and in hands; drawing does nothing here.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexMultiConsumer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Unlike Minecraft's, both renderStatic methods and renderModelLists have empty bodies, so nothing
 * is drawn. getFoilBufferDirect still layers the glint buffer over the item buffer as the library
 * does.
 */
public class ItemRenderer {
    private final BlockEntityWithoutLevelRenderer blockEntityRenderer;

    public ItemRenderer(BlockEntityWithoutLevelRenderer blockEntityRenderer) {
        this.blockEntityRenderer = blockEntityRenderer;
    }

    public BlockEntityWithoutLevelRenderer getBlockEntityRenderer() {
        return blockEntityRenderer;
    }

    /** The item's buffer, with the enchantment glint drawn over it when the item has foil. */
    public static VertexConsumer getFoilBufferDirect(MultiBufferSource buffers, RenderType type, boolean noEntity, boolean withGlint) {
        return withGlint ? VertexMultiConsumer.create(buffers.getBuffer(RenderType.entityGlintDirect()), buffers.getBuffer(type))
                : buffers.getBuffer(type);
    }

    public void renderStatic(ItemStack stack, ItemDisplayContext context, int packedLight, int packedOverlay, PoseStack pose,
            MultiBufferSource buffers, Level level, int seed) {
        renderStatic(null, stack, context, false, pose, buffers, level, packedLight, packedOverlay, seed);
    }

    public void renderStatic(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose,
            MultiBufferSource buffers, Level level, int packedLight, int packedOverlay, int seed) {
    }

    public void renderModelLists(BakedModel model, ItemStack stack, int packedLight, int packedOverlay, PoseStack pose, VertexConsumer buffer) {
    }
}
