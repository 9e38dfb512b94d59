/*
 * Makes redstone signal queries answer the maximum strength of 15 at any position that
 * HumanBattery.powers accepts. This covers the plain signal read, the direct signal read and the
 * control-input read.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.utility.HumanBattery;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.SignalGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Positions powered by a human battery read as full signal strength. */
@Mixin(SignalGetter.class)
interface HumanBatterySignalMixin {
    /**
     * One injector covers both getSignal and getDirectSignal, which share the position and
     * direction parameters. The direction is ignored, so the battery reports full power toward
     * every side.
     */
    @Inject(method = {"getSignal", "getDirectSignal"}, at = @At("HEAD"), cancellable = true)
    private void arcana$battery(BlockPos pos, Direction source, CallbackInfoReturnable<Integer> result) {
        if (HumanBattery.powers((SignalGetter) this, pos)) result.setReturnValue(15);
    }

    @Inject(method = "getControlInputSignal", at = @At("HEAD"), cancellable = true)
    private void arcana$batteryControl(BlockPos pos, Direction source, boolean self, CallbackInfoReturnable<Integer> result) {
        // Only calls with self set to false are overridden. With self set to true, the vanilla
        // value is returned unchanged.
        if (!self && HumanBattery.powers((SignalGetter) this, pos)) result.setReturnValue(15);
    }
}
