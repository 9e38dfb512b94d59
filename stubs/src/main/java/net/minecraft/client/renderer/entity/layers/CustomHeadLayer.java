// Stand-in for Minecraft's CustomHeadLayer: draws a non-armour item worn on the head (skulls, blocks) at the head.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HeadedModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Draws any head-slot item through the item-in-hand renderer at the head. Unlike Minecraft's, it
 * ignores the model set, has no skull-block path and does not skip armour.
 */
public class CustomHeadLayer<T extends LivingEntity, M extends EntityModel<T> & HeadedModel> extends RenderLayer<T, M> {
    private final ItemInHandRenderer itemInHandRenderer;

    public CustomHeadLayer(RenderLayerParent<T, M> renderer, EntityModelSet modelSet, ItemInHandRenderer itemInHandRenderer) {
        super(renderer);
        this.itemInHandRenderer = itemInHandRenderer;
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int packedLight, T entity, float limbSwing, float limbSwingAmount,
            float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        ItemStack stack = entity.getItemBySlot(EquipmentSlot.HEAD);
        if (stack.isEmpty()) return;
        pose.pushPose();
        getParentModel().getHead().translateAndRotate(pose);
        pose.translate(0.0F, -0.25F, 0.0F);
        pose.scale(0.625F, -0.625F, -0.625F);
        itemInHandRenderer.renderItem(entity, stack, ItemDisplayContext.HEAD, false, pose, buffers, packedLight);
        pose.popPose();
    }
}
