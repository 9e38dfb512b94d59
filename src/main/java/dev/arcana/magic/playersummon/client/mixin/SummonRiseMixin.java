/*
 * Each time LivingEntityRenderer.setupRotations finishes, this hands the entity's pose stack to
 * PlayerSummonClient.riseModel, which can push one more transform onto it before the model is
 * drawn. Which entities are moved, and how far, is decided there.
 */
package dev.arcana.magic.playersummon.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.arcana.magic.playersummon.client.PlayerSummonClient;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Draws a summoned player rising out of the ground at its emergence site. */
@Mixin(LivingEntityRenderer.class)
public abstract class SummonRiseMixin {
    /**
     * Injecting at TAIL puts the added transform after the body rotation, so it acts in the
     * entity's already rotated frame; the bob, body yaw and scale arguments are captured only to
     * match the target signature.
     */
    @Inject(method = "setupRotations(Lnet/minecraft/world/entity/LivingEntity;Lcom/mojang/blaze3d/vertex/PoseStack;FFFF)V",
            at = @At("TAIL"))
    private void arcana$summonRise(LivingEntity entity, PoseStack pose, float bob, float yBodyRot, float partialTick,
                                   float scale, CallbackInfo callback) {
        // The partial tick is passed so the rise can be placed between game ticks.
        PlayerSummonClient.riseModel(entity, pose, partialTick);
    }
}
