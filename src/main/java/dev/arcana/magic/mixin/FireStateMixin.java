/*
 * Intercepts the static fire-state lookup at its start and returns White Fire's default state
 * whenever the block directly beneath the queried position passes WhiteFireBlock's survival check;
 * in every other case the normal lookup runs.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.cosmos.MeteorContent;
import dev.arcana.magic.cosmos.WhiteFireBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Returns White Fire from the fire-state lookup when the block below can hold it. */
@Mixin(BaseFireBlock.class)
abstract class FireStateMixin {
    @Inject(method = "getState", at = @At("HEAD"), cancellable = true)
    private static void arcana$whiteFire(BlockGetter level, BlockPos pos, CallbackInfoReturnable<BlockState> result) {
        // While MeteorContent.WHITE_FIRE is null, the lookup is left untouched. Setting a return
        // value on the cancellable callback skips the rest of the original method.
        if (MeteorContent.WHITE_FIRE != null && WhiteFireBlock.canSurviveOn(level.getBlockState(pos.below()))) {
            result.setReturnValue(MeteorContent.WHITE_FIRE.defaultBlockState());
        }
    }
}
