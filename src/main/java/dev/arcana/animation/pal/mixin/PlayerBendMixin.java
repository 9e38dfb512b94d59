/*
 * Injects at the tail of PlayerModel.setupAnim, so PlayerBendIsolation.apply runs only after
 * vanilla has posed the limbs for the frame. It receives the entity and this model.
 */
package dev.arcana.animation.pal.mixin;

import dev.arcana.animation.pal.PlayerBendIsolation;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Bends the player model's limbs and their clothing layers after they are posed for the frame. */
@Mixin(PlayerModel.class)
public abstract class PlayerBendMixin {
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void arcana$bend(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                             float netHeadYaw, float headPitch, CallbackInfo callback) {
        // The double cast turns the mixin instance into the PlayerModel it is merged into; a
        // direct cast between these unrelated classes would not compile.
        PlayerBendIsolation.apply(entity, (PlayerModel<?>) (Object) this);
    }
}
