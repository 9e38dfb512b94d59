/*
 * Cancels a flowing fluid's tick before it does anything when the level is a server level and
 * KingTide.managed reports the position, so vanilla spreading and draining leave those positions
 * alone.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.king.KingTide;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips vanilla fluid ticks at positions managed by the king's tide. */
@Mixin(FlowingFluid.class)
public abstract class KingTideFluidMixin {
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void arcana$tide(Level level, BlockPos pos, FluidState state, CallbackInfo callback) {
        // Client-side levels never match the ServerLevel pattern, so there the tick always runs
        // normally.
        if (level instanceof ServerLevel server && KingTide.managed(server, pos)) callback.cancel();
    }
}
