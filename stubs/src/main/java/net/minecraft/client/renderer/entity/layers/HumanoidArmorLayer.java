// Stand-in for Minecraft's HumanoidArmorLayer: poses the inner and outer armour models like the wearer and draws each worn armour piece (drawing does nothing here).
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Shows only the wearer's parts for each filled armour slot, in the order chest, legs, feet, head,
 * and uses the inner model for legs. Unlike Minecraft's, it draws nothing: it applies no textures,
 * trims or glint, does not check whether the item is armour for that slot, and ignores the model
 * manager.
 */
public class HumanoidArmorLayer<T extends LivingEntity, M extends HumanoidModel<T>, A extends HumanoidModel<T>> extends RenderLayer<T, M> {
    private final A innerModel;
    private final A outerModel;

    public HumanoidArmorLayer(RenderLayerParent<T, M> renderer, A innerModel, A outerModel, ModelManager modelManager) {
        super(renderer);
        this.innerModel = innerModel;
        this.outerModel = outerModel;
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int packedLight, T entity, float limbSwing, float limbSwingAmount,
            float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        renderArmorPiece(pose, buffers, entity, EquipmentSlot.CHEST, packedLight, outerModel, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
        renderArmorPiece(pose, buffers, entity, EquipmentSlot.LEGS, packedLight, innerModel, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
        renderArmorPiece(pose, buffers, entity, EquipmentSlot.FEET, packedLight, outerModel, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
        renderArmorPiece(pose, buffers, entity, EquipmentSlot.HEAD, packedLight, outerModel, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
    }

    private void renderArmorPiece(PoseStack pose, MultiBufferSource buffers, T entity, EquipmentSlot slot, int packedLight, A model,
            float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        ItemStack stack = entity.getItemBySlot(slot);
        if (stack.isEmpty()) return;
        getParentModel().copyPropertiesTo(model);
        model.setAllVisible(false);
        switch (slot) {
            case HEAD -> {
                model.head.visible = true;
                model.hat.visible = true;
            }
            case CHEST -> {
                model.body.visible = true;
                model.rightArm.visible = true;
                model.leftArm.visible = true;
            }
            case LEGS -> {
                model.body.visible = true;
                model.rightLeg.visible = true;
                model.leftLeg.visible = true;
            }
            case FEET -> {
                model.rightLeg.visible = true;
                model.leftLeg.visible = true;
            }
            default -> {
            }
        }
    }
}
