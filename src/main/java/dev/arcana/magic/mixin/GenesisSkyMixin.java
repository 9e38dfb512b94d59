/*
 * After the thunder level is computed, and on client levels only, replaces it with the Genesis
 * dusk value for the same partial tick if that value is larger. The sky therefore never gets less
 * stormy than dusk asks for.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.rebirth.genesis.client.GenesisSky;
import dev.arcana.util.Guard;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** On the client, raises the thunder level to the Genesis dusk level when that is higher. */
@Mixin(Level.class)
public abstract class GenesisSkyMixin {
    @Inject(method = "getThunderLevel", at = @At("RETURN"), cancellable = true)
    private void arcana$genesisDusk(float partialTick, CallbackInfoReturnable<Float> result) {
        try {
            // Server levels, and calls that Guard.enter refuses, keep the vanilla value.
            if (!((Object) this instanceof ClientLevel) || !Guard.enter("Genesis (effects)")) return;
            float dusk = GenesisSky.dusk(partialTick);
            if (dusk > result.getReturnValue()) result.setReturnValue(dusk);
        } catch (Throwable failure) {
            // Any failure, including one thrown by GenesisSky.dusk, is caught and handed to
            // Guard.caught under the same label, and the original return value is kept.
            Guard.caught("Genesis (effects)", failure);
        }
    }
}
