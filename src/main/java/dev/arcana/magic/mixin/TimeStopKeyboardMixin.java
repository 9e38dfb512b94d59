package dev.arcana.magic.mixin;

import dev.arcana.magic.client.TimeStopClient;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drops key events while input is locked and no screen is open. Escape (key code 256)
 * still goes through.
 */
@Mixin(KeyboardHandler.class)
public abstract class TimeStopKeyboardMixin {

    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
    private void arcana$holdKeys(long window, int key, int scanCode, int action, int modifiers,
                                 CallbackInfo ci) {

        // Events are dropped only while no screen is open, so menus still take typing. Escape is
        // let through so the pause menu stays reachable.
        if (TimeStopClient.inputLocked()
                && Minecraft.getInstance().screen == null
                && key != 256) ci.cancel();
    }
}
