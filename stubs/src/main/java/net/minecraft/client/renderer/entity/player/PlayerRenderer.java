// Stand-in for Minecraft's PlayerRenderer: the player model (wide or slim) with armour, held-item and head layers, posed from the player's skin settings and held items.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.common.NeoForge;

public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public PlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel<>(context.bakeLayer(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER), slim), 0.5F);
        addLayer(new HumanoidArmorLayer<>(this, new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)), Minecraft.getInstance().getModelManager()));
        // The game's player renderer uses PlayerItemInHandLayer instead of this generic layer, and
        // also adds arrow, ears, cape, elytra, parrot, spin-attack and bee-stinger layers. This
        // stub adds only armour, held items and the head.
        addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
        addLayer(new CustomHeadLayer<>(this, context.getModelSet(), context.getItemInHandRenderer()));
    }

    @Override
    public void render(AbstractClientPlayer player, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers,
            int packedLight) {
        setModelProperties(player);
        if (NeoForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(player, this, partialTick, pose, buffers, packedLight)).isCanceled()) return;
        super.render(player, entityYaw, partialTick, pose, buffers, packedLight);
        NeoForge.EVENT_BUS.post(new RenderPlayerEvent.Post(player, this, partialTick, pose, buffers, packedLight));
    }

    /** Shows the model parts the player shows, sets crouching and the arm poses from the held items. */
    private void setModelProperties(AbstractClientPlayer player) {
        PlayerModel<AbstractClientPlayer> model = getModel();
        if (player.isSpectator()) {
            model.setAllVisible(false);
            model.head.visible = true;
            model.hat.visible = true;
            return;
        }
        // The game then shows or hides the hat, jacket, sleeve and trouser overlays from the
        // player's skin-customisation settings. This stub leaves every part visible.
        model.setAllVisible(true);
        model.crouching = player.isCrouching();
        HumanoidModel.ArmPose main = getArmPose(player, InteractionHand.MAIN_HAND);
        HumanoidModel.ArmPose off = getArmPose(player, InteractionHand.OFF_HAND);
        if (player.getMainArm() == HumanoidArm.RIGHT) {
            model.rightArmPose = main;
            model.leftArmPose = off;
        } else {
            model.rightArmPose = off;
            model.leftArmPose = main;
        }
    }

    private static HumanoidModel.ArmPose getArmPose(AbstractClientPlayer player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only EMPTY or ITEM here. The game also picks poses such as bow, crossbow, spyglass,
        // blocking or spear-throwing from the item's use.
        return stack.isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
    }

    @Override
    public ResourceLocation getTextureLocation(AbstractClientPlayer player) {
        return player.getSkin().texture();
    }

    public void renderRightHand(PoseStack pose, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player) {
        renderHand(pose, buffers, packedLight, player, getModel().rightArm, getModel().rightSleeve);
    }

    public void renderLeftHand(PoseStack pose, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player) {
        renderHand(pose, buffers, packedLight, player, getModel().leftArm, getModel().leftSleeve);
    }

    /** The first-person arm: the model is posed at rest and only the arm and its sleeve are drawn. */
    private void renderHand(PoseStack pose, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player, ModelPart arm,
            ModelPart sleeve) {
        PlayerModel<AbstractClientPlayer> model = getModel();
        FirstPersonMode.setFirstPersonPass(true);
        try {
            renderArm(pose, buffers, packedLight, player, model, arm, sleeve);
        } finally {
            FirstPersonMode.setFirstPersonPass(false);
        }
    }

    private void renderArm(PoseStack pose, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player,
            PlayerModel<AbstractClientPlayer> model, ModelPart arm, ModelPart sleeve) {
        setModelProperties(player);
        model.attackTime = 0.0F;
        model.crouching = false;
        model.swimAmount = 0.0F;
        model.setupAnim(player, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        arm.xRot = 0.0F;
        ResourceLocation skin = player.getSkin().texture();
        arm.render(pose, buffers.getBuffer(RenderType.entitySolid(skin)), packedLight, OverlayTexture.NO_OVERLAY);
        sleeve.xRot = 0.0F;
        sleeve.render(pose, buffers.getBuffer(RenderType.entityTranslucent(skin)), packedLight, OverlayTexture.NO_OVERLAY);
    }
}
