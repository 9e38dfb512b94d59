package dev.arcana.animation.pal.mixin;

import dev.arcana.animation.pal.HumanoidAnimationHooks;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Poses non-player humanoids from their Arcana animation: the parts are reset before vanilla's
 * setupAnim and the animated bones applied after it. Players are left to the animation library.
 */
@Mixin(HumanoidModel.class)
public abstract class HumanoidModelAnimationMixin {
    /**
     * Reset at the head, so vanilla's setupAnim starts from clean parts rather than the animated
     * pose left over from the previous draw.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("HEAD"))
    private void arcana$resetAnimated(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                                      float netHeadYaw, float headPitch, CallbackInfo callback) {
        HumanoidAnimationHooks.reset(entity, (HumanoidModel<?>) (Object) this);
    }

    /**
     * Applied at the tail, so animated bones override the walking and looking pose vanilla just
     * set.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void arcana$applyAnimated(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                                      float netHeadYaw, float headPitch, CallbackInfo callback) {
        HumanoidAnimationHooks.apply(entity, (HumanoidModel<?>) (Object) this);
    }
}
