/*
 * Two injections into the vanilla mouse handler read the shared input lock from TimeStopClient.
 * Camera turning is held whether or not a screen is open, while clicks and scrolling are held only
 * when no screen is open, so menus still take the mouse.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.client.TimeStopClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.util.SmoothDouble;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While input is locked, camera turning is suppressed and accumulated mouse movement is
 * cleared; with no screen open, button presses and scrolling are dropped as well and the
 * pressed and scroll state is reset.
 */
@Mixin(MouseHandler.class)
public abstract class TimeStopMouseMixin {

    @Shadow @Final private Minecraft minecraft;
    @Shadow @Final private SmoothDouble smoothTurnX;
    @Shadow @Final private SmoothDouble smoothTurnY;
    @Shadow private double accumulatedDX;
    @Shadow private double accumulatedDY;

    @Shadow private double accumulatedScrollX;
    @Shadow private double accumulatedScrollY;

    @Shadow private boolean isLeftPressed;
    @Shadow private boolean isMiddlePressed;
    @Shadow private boolean isRightPressed;

    @Inject(method = "turnPlayer", at = @At("HEAD"), cancellable = true)
    private void arcana$holdCamera(double elapsed, CallbackInfo ci) {

        if (!TimeStopClient.inputLocked()) return;

        // Clearing both deltas and resetting both smoothers before cancelling discards movement
        // gathered during the lock, so it is not carried into the first turn after the lock ends.
        accumulatedDY = 0.0;
        accumulatedDX = 0.0;
        smoothTurnX.reset();
        smoothTurnY.reset();
        ci.cancel();
    }

    /**
     * One handler serves both onPress and onScroll, so it takes only the callback and ignores
     * their differing arguments.
     */
    @Inject(method = {"onPress", "onScroll"}, at = @At("HEAD"), cancellable = true)
    private void arcana$holdMouse(CallbackInfo ci) {

        if (TimeStopClient.inputLocked() && minecraft.screen == null) {
            // Scroll totals and all three pressed flags are cleared, so a button held when the
            // lock began does not stay down.
            accumulatedScrollY = 0.0;
            accumulatedScrollX = 0.0;

            isRightPressed = false;
            isMiddlePressed = false;
            isLeftPressed = false;
            ci.cancel();
        }
    }
}
