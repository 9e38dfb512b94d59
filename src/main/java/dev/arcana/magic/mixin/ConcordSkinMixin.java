/*
 * Passes every skin that getSkin is about to return through ConcordAvatar.skin and returns that
 * result instead. The override is unconditional, so ConcordAvatar.skin sees the vanilla skin and
 * must hand it back unchanged when it has nothing to apply.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.arts.client.newspells.ConcordAvatar;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractClientPlayer.class)
public abstract class ConcordSkinMixin {

    @Inject(method = "getSkin", at = @At("RETURN"), cancellable = true)
    private void concordSkin(CallbackInfoReturnable<PlayerSkin> cir) {
        cir.setReturnValue(ConcordAvatar.skin(
                (AbstractClientPlayer) (Object) this, cir.getReturnValue()));
    }
}
