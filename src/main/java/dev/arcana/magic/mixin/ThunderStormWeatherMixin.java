package dev.arcana.magic.mixin;

import dev.arcana.magic.thunderstorm.client.ThunderStormClient;
import dev.arcana.util.Guard;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * On the client, raises the level's rain and thunder values to the Thunder Storm's own
 * levels whenever the storm's are higher.
 */
@Mixin(Level.class)
public abstract class ThunderStormWeatherMixin {

    /**
     * Runs at RETURN so the vanilla rain level is computed first; the storm can only raise it,
     * never lower it. Server levels are left untouched.
     */
    @Inject(method = "getRainLevel", at = @At("RETURN"), cancellable = true)
    private void arcana$stormRain(float partialTick, CallbackInfoReturnable<Float> cir) {
        try {

            // Guarded: a failure in the effect is reported instead of propagating.
            if (!((Object) this instanceof ClientLevel)
                    || !Guard.enter("Thunder Storm (effects)")) {
                return;
            }

            float storm = ThunderStormClient.rainLevel(partialTick);
            // Taking the larger value keeps real rain stronger than the storm. For example,
            // vanilla 0.8 with storm 0.5 stays 0.8.
            if (storm > cir.getReturnValue()) cir.setReturnValue(storm);
        }
        catch (Throwable failure) {
            // Any throwable is swallowed here so a storm effect failure cannot break the level's
            // weather query; the vanilla value stands.
            Guard.caught("Thunder Storm (effects)", failure);
        }
    }

    /**
     * Same rule as rain: client levels only, applied after vanilla, and it only ever raises the
     * thunder level.
     */
    @Inject(method = "getThunderLevel", at = @At("RETURN"), cancellable = true)
    private void arcana$stormThunder(float partialTick, CallbackInfoReturnable<Float> cir) {
        try {

            // Guarded: a failure in the effect is reported instead of propagating.
            if (!((Object) this instanceof ClientLevel)
                    || !Guard.enter("Thunder Storm (effects)")) {
                return;
            }
            float storm = ThunderStormClient.thunderLevel(partialTick);
            if (storm > cir.getReturnValue()) cir.setReturnValue(storm);
        }
        catch (Throwable failure) {
            Guard.caught("Thunder Storm (effects)", failure);
        }
    }
}
