/*
 * Hooks the end of GameRenderer.renderLevel so the time-stop post effect is drawn after the world,
 * once per rendered level.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.client.TimeStopPost;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class TimeStopPostMixin {

    /**
     * Renders the time-stop post effect once the level has been drawn.
     */
    @Inject(method = "renderLevel", at = @At("TAIL"))
    private void arcana$stoppedWorld(DeltaTracker tracker, CallbackInfo ci) {

        // The effect receives the frame's partial tick from the delta tracker, for interpolation
        // between game ticks.
        TimeStopPost.render(tracker.getGameTimeDeltaPartialTick(false));
    }
}
