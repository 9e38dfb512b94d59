/*
 * Suppresses toast drawing: while ConcordClient.cinematicActive() is true, the HEAD injection
 * cancels ToastComponent.render, so nothing in the toast area is drawn that frame. Drawing resumes
 * on the first frame where the check is false.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.arts.client.newspells.ConcordClient;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.ToastComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ToastComponent.class)
public abstract class ConcordToastMixin {

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void concordToasts(GuiGraphics graphics, CallbackInfo ci) {
        if (ConcordClient.cinematicActive()) {
            ci.cancel();
        }
    }
}
