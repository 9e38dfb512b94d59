/*
 * Makes wardens skip any entity that BlockMimicAggro reports as hidden, answering canTargetEntity
 * with false before vanilla's own checks run.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.blockmimic.BlockMimicAggro;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.warden.Warden;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Warden.class)
public abstract class WardenBlockMimicMixin {

    /** A warden cannot target an entity that is hidden as a block. */
    @Inject(method = "canTargetEntity", at = @At("HEAD"), cancellable = true)
    private void arcana$ignoreBlock(Entity target, CallbackInfoReturnable<Boolean> cir) {

        // When the target is not hidden the return value is left unset and the vanilla targeting
        // rules decide.
        if (BlockMimicAggro.hidden(target)) cir.setReturnValue(false);
    }
}
