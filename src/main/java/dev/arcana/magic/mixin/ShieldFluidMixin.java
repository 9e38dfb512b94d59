/*
 * Vetoes fluid spread at the head of FlowingFluid.canSpreadTo by asking ShieldTerrain.crossesIn
 * whether the step from one position to the next enters a shield; a true answer returns false and
 * skips the stock rules.
 */
package dev.arcana.magic.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Stops flowing fluids from spreading into a shield. Only checked when the getter is a real
 *  Level. */
@Mixin(net.minecraft.world.level.material.FlowingFluid.class) abstract class ShieldFluidMixin {
    @Inject(method = "canSpreadTo", at = @At("HEAD"), cancellable = true)
    private void arcana$protectFlow(net.minecraft.world.level.BlockGetter world,
            BlockPos from, net.minecraft.world.level.block.state.BlockState source, Direction direction,
            BlockPos to, net.minecraft.world.level.block.state.BlockState target,
            FluidState fluidState,
            Fluid fluid, CallbackInfoReturnable<Boolean> cir) {
        // Only the from and to positions feed the shield test; the states, direction and fluid
        // arguments are ignored.
        if (world instanceof net.minecraft.world.level.Level level
                && dev.arcana.magic.shield.ShieldTerrain.crossesIn(level, from, to))
            cir.setReturnValue(false);
    }
}
