/*
 * Keeps a player mounted while SoulConcord.co reports true for them. The HEAD injection answers
 * wantsToStopRiding with false before the vanilla check runs, so the dismount input has no effect,
 * and otherwise vanilla decides.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.arts.newspells.SoulConcord;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
public abstract class ConcordRiderMixin {

    @Inject(method = "wantsToStopRiding", at = @At("HEAD"), cancellable = true)
    private void concordStays(CallbackInfoReturnable<Boolean> cir) {
        if (SoulConcord.co((Player) (Object) this)) {
            cir.setReturnValue(false);
        }
    }
}
