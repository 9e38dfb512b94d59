package dev.arcana.magic.mixin;

import dev.arcana.util.Guard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** On the client, rain that only the thunder storm effect shows doesn't count as being in rain. */
@Mixin(net.minecraft.world.entity.Entity.class) public abstract class ThunderStormRainCheckMixin {
    /**
     * Server-side levels always return early, so the server's rain logic stays untouched.
     */
    @Inject(method = "isInRain", at = @At("HEAD"), cancellable = true)
    private void arcana$stormRainIsNotReal(CallbackInfoReturnable<Boolean> cir) {
        try {
            // Level type is tested before the guard so non-client calls never reach the guard.
            if (!(((net.minecraft.world.entity.Entity) (Object) this).level()
                    instanceof net.minecraft.client.multiplayer.ClientLevel level)
                    || !Guard.enter("Thunder Storm (effects)")) return;
            // A rainLevel above 0.2 is treated as real weather.
            if (level.rainLevel <= 0.2f
                    && dev.arcana.magic.thunderstorm.client.ThunderStormClient.rainLevel(1) > 0f)
                cir.setReturnValue(false);
        } catch (Throwable failed) { Guard.caught("Thunder Storm (effects)", failed); }
    }
}
