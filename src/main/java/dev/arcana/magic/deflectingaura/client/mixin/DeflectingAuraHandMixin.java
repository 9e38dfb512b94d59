package dev.arcana.magic.deflectingaura.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.arcana.magic.deflectingaura.client.DeflectingAuraLayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * {@link PlayerRenderer#renderHand} is the vanilla first-person arm draw.
 * The shell is drawn here while the transform the arm was drawn under is
 * still active; it is skipped while the animation library's first-person
 * pass draws the arms.
 */
@Mixin(PlayerRenderer.class)
public abstract class DeflectingAuraHandMixin {
    /**
     * TAIL runs after the arm is drawn, while its transform is still on the pose stack.
     */
    @Inject(method = "renderHand", at = @At("TAIL"))
    private void arcana$deflectingHand(PoseStack pose, MultiBufferSource buffers, int light,
                                       AbstractClientPlayer player, ModelPart arm, ModelPart sleeve,
                                       CallbackInfo callback) {
        PlayerRenderer renderer = (PlayerRenderer) (Object) this;
        // Any arm that is not the model's right arm is treated as the left.
        HumanoidArm side = arm == ((PlayerModel<AbstractClientPlayer>) renderer.getModel()).rightArm
                ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
        DeflectingAuraLayer.vanillaHand(pose, buffers, player, arm, side,
                Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
    }
}
