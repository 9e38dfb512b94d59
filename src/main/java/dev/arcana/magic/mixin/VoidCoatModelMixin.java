/*
 * After vanilla sets the player model's part visibility, switches off every part the disguise
 * covers. Injecting at the tail matters because setModelProperties assigns visibility itself, so
 * earlier changes would be overwritten.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.arts.client.disguise.DisguiseClient;
import dev.arcana.util.Guard;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hides the player model's parts (and their outer skin layers) that the disguise
 * currently covers.
 */
@Mixin(PlayerRenderer.class)
public abstract class VoidCoatModelMixin {

    @Inject(method = "setModelProperties", at = @At("TAIL"))
    private void arcana$voidCoat(AbstractClientPlayer player, CallbackInfo ci) {
        try {

            // Guarded: a failure in the effect is reported instead of propagating.
            if (!Guard.enter("Disguise (effects)")
                    || DisguiseClient.coverage(player.getUUID()) <= 0) {
                return;
            }

            // The cast through Object lets this class, which does not extend PlayerRenderer, reach
            // the renderer's model.
            PlayerModel<AbstractClientPlayer> model = ((PlayerRenderer) (Object) this).getModel();

            // Each part is hidden on its own, so parts uncover one at a time.
            if (DisguiseClient.covers(player, DisguiseClient.Part.HEAD)) {
                // Each part is hidden together with its outer skin layer, for example hat with
                // head, so the overlay is not left floating.
                model.head.visible = false;
                model.hat.visible = false;
            }
            if (DisguiseClient.covers(player, DisguiseClient.Part.BODY)) {
                model.body.visible = false;
                model.jacket.visible = false;
            }
            if (DisguiseClient.covers(player, DisguiseClient.Part.RIGHT_ARM)) {
                model.rightArm.visible = false;
                model.rightSleeve.visible = false;
            }
            if (DisguiseClient.covers(player, DisguiseClient.Part.LEFT_ARM)) {
                model.leftArm.visible = false;
                model.leftSleeve.visible = false;
            }
            // One legs part hides both legs and both pants layers together, while the two arms are
            // checked separately.
            if (DisguiseClient.covers(player, DisguiseClient.Part.LEGS)) {
                model.rightLeg.visible = false;
                model.rightPants.visible = false;
                model.leftLeg.visible = false;
                model.leftPants.visible = false;
            }
        }
        catch (Throwable failure) {
            // Any failure is reported to Guard, and the parts already switched off stay hidden for
            // this draw.
            Guard.caught("Disguise (effects)", failure);
        }
    }
}
