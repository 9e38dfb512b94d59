/*
 * Adds a call to BeaconCelebrations.beaconTick after each beacon block entity tick, passing the
 * server level, position and beacon.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.phenomena.BeaconCelebrations;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BeaconBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BeaconBlockEntity.class)
public abstract class BeaconCelebrationMixin {
    /**
     * The vanilla beacon tick is static, so this injector is static and receives the same
     * arguments.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private static void arcana$celebrate(Level level, BlockPos pos, BlockState state,
            BeaconBlockEntity beacon, CallbackInfo callback) {
        // The tick runs on both sides; only server levels reach the celebration code.
        if (level instanceof ServerLevel server) {
            BeaconCelebrations.beaconTick(server, pos, beacon);
        }
    }
}
