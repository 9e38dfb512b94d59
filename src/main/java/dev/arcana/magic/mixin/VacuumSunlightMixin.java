package dev.arcana.magic.mixin;

import dev.arcana.magic.realms.SpaceEnvironment;
import dev.arcana.magic.realms.client.SpaceLight;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Direction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * In vacuum dimensions, shaded faces and normals take their shade from the sun direction
 * via {@link SpaceLight#shade}, for both the {@code Direction} form of {@code getShade}
 * and the {@code (FFFZ)F} form.
 */
@Mixin(ClientLevel.class)
abstract class VacuumSunlightMixin {

    @Inject(method = "getShade(Lnet/minecraft/core/Direction;Z)F", at = @At("HEAD"), cancellable = true)
    private void arcana$sunlitFace(Direction direction, boolean shade, CallbackInfoReturnable<Float> result) {

        // Calls with shading off keep vanilla's result. So do non-vacuum dimensions.
        if (!shade || !SpaceEnvironment.vacuum(((ClientLevel) (Object) this).dimension())) return;
        result.setReturnValue(SpaceLight.shade(direction.getStepX(), direction.getStepY(), direction.getStepZ()));
    }

    /**
     * remap is false because this overload is not in the game's mapped names, so its name must be
     * used exactly as written.
     */
    @Inject(method = "getShade(FFFZ)F", at = @At("HEAD"), cancellable = true, remap = false)
    private void arcana$sunlitNormal(float x, float y, float z, boolean shade,
                                     CallbackInfoReturnable<Float> result) {

        if (!shade || !SpaceEnvironment.vacuum(((ClientLevel) (Object) this).dimension())) return;
        // The normal is passed unchanged, so any normalisation is left to SpaceLight.shade.
        result.setReturnValue(SpaceLight.shade(x, y, z));
    }
}
