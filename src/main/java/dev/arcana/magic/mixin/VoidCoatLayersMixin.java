package dev.arcana.magic.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;

import dev.arcana.magic.arts.client.disguise.DisguiseClient;
import dev.arcana.magic.arts.client.disguise.VoidCoatLayer;
import dev.arcana.magic.naming.client.CollarLayer;
import dev.arcana.util.Guard;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Hides render layers on a disguised player where the disguise covers them, and swaps
 * covered arms to the end-portal render type in the first-person pass.
 */
@Mixin(LivingEntityRenderer.class)
public abstract class VoidCoatLayersMixin {

    /** Skips a layer's render call when {@link #hidden} says the disguise covers it. */
    @WrapOperation(
            method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;"
                    + "Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/layers/RenderLayer;"
                    + "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;"
                    + "ILnet/minecraft/world/entity/Entity;FFFFFF)V"))
    private void arcana$voidCoat(RenderLayer<?, ?> layer, PoseStack pose, MultiBufferSource buffers,
                                 int light, Entity entity, float limbSwing, float limbSwingAmount,
                                 float partialTick, float ageInTicks, float netHeadYaw, float headPitch,
                                 Operation<Void> original) {
        // Only players can be disguised; layers on any other entity always render.
        if (entity instanceof Player player && hidden(layer, player)) return;
        original.call(layer, pose, buffers, light, entity,
                limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
    }

    /**
     * In the first-person pass, a disguised player whose right or left arm is covered is
     * drawn with the end-portal render type; otherwise the original render type is kept.
     */
    @ModifyReturnValue(
            method = "getRenderType(Lnet/minecraft/world/entity/LivingEntity;ZZZ)Lnet/minecraft/client/renderer/RenderType;",
            at = @At("RETURN"))
    private RenderType arcana$voidCoatArms(RenderType original, LivingEntity entity,
                                           boolean visible, boolean translucent, boolean glowing) {
        try {
            // Non-players, a null render type and third-person passes keep the original type. The
            // cheap checks run before entering the guard.
            if (original == null || !(entity instanceof Player player)
                    || !FirstPersonMode.isFirstPersonPass()) {
                return original;
            }
            if (!Guard.enter("Disguise (effects)")) return original;
            if (DisguiseClient.coverage(player.getUUID()) <= 0.0) return original;
            // Covering either arm is enough, and the render type then applies to the whole
            // first-person model, both arms alike.
            if (!DisguiseClient.covers(player, DisguiseClient.Part.RIGHT_ARM)
                    && !DisguiseClient.covers(player, DisguiseClient.Part.LEFT_ARM)) {
                return original;
            }
            // While any arm is covered, the end-portal type replaces even a translucent or glowing
            // type from vanilla.
            return RenderType.endPortal();
        }
        catch (Throwable failure) {
            Guard.caught("Disguise (effects)", failure);
            // On failure the vanilla render type is kept.
            return original;
        }
    }

    /**
     * Whether a layer is hidden on this player. Head layers (custom head and collar)
     * follow head coverage; any other layer follows body coverage.
     */
    private static boolean hidden(RenderLayer<?, ?> layer, Player player) {
        try {
            // A refused guard or a failure both count as not hidden, so errors leave layers
            // visible.
            if (!Guard.enter("Disguise (effects)")) return false;
            if (DisguiseClient.coverage(player.getUUID()) <= 0.0) return false;
            // The coat layer itself, held items and armour are never hidden here.
            if (layer instanceof VoidCoatLayer || layer instanceof ItemInHandLayer
                    || layer instanceof HumanoidArmorLayer) {
                // These layers are excluded here because each one is handled elsewhere. Armour is
                // skipped per slot by the armour mixin.
                return false;
            }
            // Any unknown layer, including ones from other mods, follows body coverage.
            return layer instanceof CustomHeadLayer || layer instanceof CollarLayer
                    ? DisguiseClient.covers(player, DisguiseClient.Part.HEAD)
                    : DisguiseClient.covers(player, DisguiseClient.Part.BODY);
        }
        catch (Throwable t) {
            Guard.caught("Disguise (effects)", t);
            return false;
        }
    }
}
