/*
 * Runs at the head of each armour piece draw and cancels it when a disguised player's coat covers
 * the matching body part. Guard decides whether the effect may run and receives any throwable, so
 * a failing disguise check leaves the armour drawn.
 */
package dev.arcana.magic.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.arcana.magic.arts.client.disguise.DisguiseClient;
import dev.arcana.util.Guard;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips drawing an armour piece on a disguised player when the disguise covers the body
 * part of that slot.
 */
@Mixin(HumanoidArmorLayer.class)
public abstract class VoidCoatArmorMixin {

    /**
     * The full descriptor selects the overload whose parameters match this handler's list.
     */
    @Inject(
            method = "renderArmorPiece(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;"
                    + "Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/EquipmentSlot;I"
                    + "Lnet/minecraft/client/model/HumanoidModel;FFFFFF)V",
            at = @At("HEAD"), cancellable = true)
    private void arcana$voidCoat(PoseStack pose, MultiBufferSource buffers, LivingEntity entity,
                                 EquipmentSlot slot, int light, HumanoidModel<?> model,
                                 float swing, float amount, float partial,
                                 float age, float yaw, float pitch, CallbackInfo ci) {
        try {

            // Guarded: a failure in the effect is reported instead of propagating.
            if (!(entity instanceof Player player)
                    || !Guard.enter("Disguise (effects)")) {
                return;
            }

            // A coverage of zero or below means no disguise is showing, so every piece is drawn
            // without consulting the part mapping.
            if (DisguiseClient.coverage(player.getUUID()) <= 0) return;

            // HEAD maps to the head part, CHEST to the body, and both LEGS and FEET to the legs
            // part. Other slots map to null and are never hidden. For example, boots on a player
            // whose legs are covered are skipped.
            DisguiseClient.Part part = switch (slot) {
                case HEAD -> DisguiseClient.Part.HEAD;
                case CHEST -> DisguiseClient.Part.BODY;
                case LEGS, FEET -> DisguiseClient.Part.LEGS;
                default -> null;
            };
            if (part != null && DisguiseClient.covers(player, part)) ci.cancel();
        }
        catch (Throwable failure) {
            // Reporting instead of rethrowing lets the vanilla armour draw go on after a failure.
            Guard.caught("Disguise (effects)", failure);
        }
    }
}
