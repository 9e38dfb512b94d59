/*
 * Each time LivingEntityRenderer.setupRotations finishes, this hands the entity's pose stack to
 * PrisonCaptureClient.transformEntity, which can shrink or regrow the model as it is drawn. Which
 * entities are affected and by how much is decided there.
 */
package dev.arcana.magic.prison.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.arcana.magic.prison.client.PrisonCaptureClient;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Shrinks an entity being crushed into a prison, and regrows it on release, as it is drawn. */
@Mixin(LivingEntityRenderer.class)
public abstract class PrisonCrushMixin {
    /**
     * TAIL places the transform after vanilla's body rotation, so it applies in the entity's
     * rotated frame; bob, body yaw and scale are captured only to match the target signature.
     */
    @Inject(method = "setupRotations(Lnet/minecraft/world/entity/LivingEntity;Lcom/mojang/blaze3d/vertex/PoseStack;FFFF)V",
            at = @At("TAIL"))
    private void arcana$prisonCrush(LivingEntity entity, PoseStack pose, float bob, float yBodyRot, float partialTick,
                                    float scale, CallbackInfo callback) {
        // The partial tick lets the crush or regrowth be placed between game ticks.
        PrisonCaptureClient.transformEntity(entity, pose, partialTick);
    }
}
