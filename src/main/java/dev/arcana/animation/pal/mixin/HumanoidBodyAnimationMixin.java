package dev.arcana.animation.pal.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.arcana.animation.pal.HumanoidAnimationHooks;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Moves the whole body of an animated non-player humanoid by its body bone, once the renderer has
 * turned the pose stack to the body's facing and before the model is flipped into model space.
 */
@Mixin(LivingEntityRenderer.class)
public abstract class HumanoidBodyAnimationMixin {
    /**
     * At the tail of setupRotations the body facing is applied but the model-space flip is not.
     * The descriptor must match the vanilla signature exactly, or the injection does not apply.
     */
    @Inject(method = "setupRotations(Lnet/minecraft/world/entity/LivingEntity;Lcom/mojang/blaze3d/vertex/PoseStack;FFFF)V",
            at = @At("TAIL"))
    private void arcana$animatedBody(LivingEntity entity, PoseStack pose, float bob, float yBodyRot, float partialTick,
                                     float scale, CallbackInfo callback) {
        HumanoidAnimationHooks.body(entity, partialTick, pose);
    }
}
