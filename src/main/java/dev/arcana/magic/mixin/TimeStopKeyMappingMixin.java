package dev.arcana.magic.mixin;

import dev.arcana.magic.client.TimeStopClient;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While input is locked by a time stop, every key mapping reads as released and its
 * queued clicks are discarded.
 */
@Mixin(KeyMapping.class)
public abstract class TimeStopKeyMappingMixin {

    /**
     * Clearing the shadowed queue stops clicks pressed during the lock from firing once input
     * unlocks.
     */
    @Shadow private int clickCount;

    /**
     * Both queries are answered false at HEAD, so held keys read as released even if they were
     * down before the lock began.
     */
    @Inject(method = {"isDown", "consumeClick"}, at = @At("HEAD"), cancellable = true)
    private void arcana$ignoreHeldKeys(CallbackInfoReturnable<Boolean> cir) {

        if (TimeStopClient.inputLocked()) {
            clickCount = 0;
            cir.setReturnValue(false);
        }
    }
}
